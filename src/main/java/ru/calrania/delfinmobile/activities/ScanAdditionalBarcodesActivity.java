/*
 * Collects a set number of extra barcodes for one label record, checks them as a batch and reports
 * the outcome to the static listener slh. The caller fills the static fields (fullname, id,
 * barcode1, info3, weburl, neededScanBarcodeCount, scanbarcodemessage, slh) before starting the
 * activity, and onCreate reads them along with the Labels row whose id matches. Codes from the
 * MyBarcode receiver, the edit field and the storage-area buttons all pass through onBarcode,
 * where a lock flag admits one code at a time. processMX then adds the code, and once enough codes
 * are collected it sends the list to CheckBarcodesHelper. The handler reply decides whether to
 * reset, ask for more input, update the record, run a search or finish.
 */
package ru.calrania.delfinmobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.AdditionalBarcodesAdapter;
import ru.calrania.delfinmobile.adapters.AdditionalBarcodesInfoAdapter;
import ru.calrania.delfinmobile.adapters.ParamsApplier;
import ru.calrania.delfinmobile.database.Labels;
import ru.calrania.delfinmobile.networkhelpers.CheckBarcodesHelper;
import ru.calrania.delfinmobile.networkhelpers.SearchLabelInfoHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.DialogInputNumber;
import ru.calrania.delfinmobile.utils.DialogInputString;
import ru.calrania.delfinmobile.utils.MyLocker;

public class ScanAdditionalBarcodesActivity extends AppCompatActivity
        implements MyBarcode.BarcodeListener {
    /**
     * Wraps the static additionalBarcodes list; processMX adds to it and clears it through
     * getArray().
     */
    AdditionalBarcodesAdapter mAdapter = null;
    AdditionalBarcodesInfoAdapter mAdapterInfo = null;
    public static ArrayList<String> additionalBarcodes = new ArrayList<String>();
    public static SearchLabelInfoHelper.ISearchLabelInfoHelper slh = null;
    private RecyclerView recyclerView;
    private RecyclerView recyclerInfo;
    /**
     * Compared with == after each add, so the batch check fires exactly when the list reaches this
     * size; with 0 it never fires, because the list already holds at least one code at that point.
     */
    public static int neededScanBarcodeCount = 0;
    public static String scanbarcodemessage = null;
    /**
     * True between onResume and onPause.
     */
    public static boolean isForeground = false;
    public static String fullname;
    public static int id = 0;
    public static String barcode1 = null;
    public static String info3;
    public static String weburl = "";
    private TextView textScannedCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_additional_barcodes);

        ParamsApplier.applyParams(this, (ConstraintLayout) findViewById(R.id.mainLayout),
                SearchLabelInfoHelper._recyclerItemsParams);

        // Static list, so codes left from an earlier session would otherwise count toward
        // neededScanBarcodeCount.
        additionalBarcodes.clear();
        ((TextView) findViewById(R.id.tvCaption)).setText(scanbarcodemessage);
        TextView t = (TextView) findViewById(R.id.textTovarName);
        t.setText(fullname);
        t = (TextView) findViewById(R.id.textBarcode1);
        t.setText(Html.fromHtml(barcode1));
        // Collapsed to 1 px height instead of GONE when there is no first barcode; the same trick
        // hides the counter and close button below.
        if (barcode1.length() == 0)
            t.getLayoutParams().height = 1;
        textScannedCount = (TextView) findViewById(R.id.textScannedCount);
        // The scanned-quantity counter is shown only when the current task has function 17.
        if (!Vars.isCurrentTaskHasFunction(17)) {
            textScannedCount.setVisibility(View.INVISIBLE);
            textScannedCount.getLayoutParams().height = 1;
        }
        updatetextScannedCount();
        if (!Vars.isCurrentTaskHasFunction(13)) {
            findViewById(R.id.buttonCloseMX).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonCloseMX).getLayoutParams().height = 1;
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new AdditionalBarcodesAdapter(this, additionalBarcodes);
        recyclerView.setAdapter(mAdapter);
        recyclerInfo = (RecyclerView) findViewById(R.id.recyclerInfo);
        recyclerInfo.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        recyclerInfo.setLayoutManager(mLayoutManager);

        // Walks every Labels row looking for the one whose id equals the static id. The loop stops
        // early only when that row has non-empty info.
        Cursor c = new Labels(this).getCursor();
        c.moveToFirst();

        do {
            if (c.getInt(c.getColumnIndex("id")) == id) {
                String cell = c.getString(c.getColumnIndex("storageareas"));
                if (!cell.isEmpty()) {
                    try {
                        // Expects {"buttons":[{"caption":…,"barcode":…},…]}. Each entry becomes a
                        // button of width 0 and weight 1, so all buttons share the row equally. A
                        // malformed entry ends the loop, and the buttons added before it stay.
                        JSONObject jo = new JSONObject(cell);
                        JSONArray buttons = jo.optJSONArray("buttons");
                        for (int i = 0; i < buttons.length(); i++) {
                            LinearLayout l = (LinearLayout)findViewById(R.id.layoutStorageAreaButtons);
                            Button btn = new Button(this);
                            btn.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                            btn.setText(buttons.getJSONObject(i).getString("caption"));
                            btn.setTag(buttons.getJSONObject(i).getString("barcode"));
                            // The button's tag holds its barcode; a click puts it in the edit
                            // field and submits it like manual entry.
                            btn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    EditText e = (EditText)findViewById(R.id.editBarcode);
                                    e.setText((String)view.getTag());
                                    buttonAddBarcodeClick(view);
                                }
                            });
                            l.addView(btn);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The info column, when non-empty, feeds the second list through
                // AdditionalBarcodesInfoAdapter.
                String info = c.getString(c.getColumnIndex("info"));
                if (!info.isEmpty()) {
                    mAdapterInfo = new AdditionalBarcodesInfoAdapter(this, info);
                    recyclerInfo.setAdapter(mAdapterInfo);
                    mAdapterInfo.notifyDataSetChanged();
                    break;
                }
            }
        } while (c.moveToNext());
        c.close();

        t = (TextView) findViewById(R.id.textInfo3);
        t.setText(Html.fromHtml(info3));

        // The web button is removed entirely when no URL was supplied.
        if (weburl.length() == 0)
            findViewById(R.id.buttonWeb).setVisibility(View.GONE);
    }

    /**
     * Uses the "0.#" format, so a sum of 12.0 shows as "12" and 2.5 shows as "2.5".
     */
    private void updatetextScannedCount() {
        textScannedCount.setText("Отсканировано: " +
                new DecimalFormat("0.#").format(SearchLabelInfoHelper._itemsQuantitySumma));
    }

    @Override
    public void onBackPressed() {
        // Back means cancel: function-17 data and the barcodes collected so far are cleared and
        // the caller is told false.
        SearchLabelInfoHelper.clearFunction17Data();
        additionalBarcodes.clear();
        slh.onSearchLabelInfoResult(false);
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // MyBarcode holds a single static listener that other activities also overwrite, so it is
        // reclaimed on every resume.
        initOnBarcode();
        isForeground = true;
    }

    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    /**
     * _lockedInput is held while one code is being processed. _lockedInputByAlert is held while
     * the rescan alert is open, so scans arriving during the alert are dropped silently.
     */
    private boolean _lockedInput, _lockedInputByAlert;
    /**
     * Returns true when either flag is set. Otherwise it takes _lockedInput and returns false, and
     * whoever processes the code must release it later.
     */
    public boolean tryLockedInput() {
        boolean r = _lockedInput || _lockedInputByAlert;
        if (r)
            return true;
        _lockedInput = true;
        return r;
    }

    @Override
    public void onBarcode(final String barcode) {
        if (barcode == null) return;
        // Busy path: the first rejected scan vibrates, sounds and opens a modal dialog asking to
        // rescan that code. Codes shorter than 2 characters appear as "КОРОТКИЙ".
        if (tryLockedInput()) {
            if (_lockedInputByAlert)
                return;
            _lockedInputByAlert = true;
            Attention.shakeItBaby(this);
            Attention.soundAlarm(this);
            String mes = barcode;
            if (mes == null) mes = "ЭТО NULL";
            if (mes.length() < 2) mes = "КОРОТКИЙ";
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle("Операция не проведена")
                    .setMessage("Сканируйте данный ШК заново! " + mes)
                    .setCancelable(false)
                    .setNegativeButton("Хорошо",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    // Only the alert flag is released here; _lockedInput stays
                                    // until the code in progress finishes.
                                    _lockedInputByAlert = false;
                                }
                            });
            b.create().show();
            return;
        }

        processMX(barcode);
    }

    private void processMX(String barcode) {
        if (checkRegular(barcode)) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Попадание под регулярку", Style.INFO).show();
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The lock must be released before resubmitting, or onBarcode would see it and
                    // raise the rescan alert. A what of -1 (dialog cancelled) leaves the text in
                    // the field.
                    _lockedInput = false;
                    if (msg.what == -1)
                        return;
                    String stringFromDialogInput = (String) msg.obj;
                    EditText e = (EditText) findViewById(R.id.editBarcode);
                    e.setText(e.getText().toString() + stringFromDialogInput);
                    e.setSelection(e.getText().length());
                    buttonAddBarcodeClick(null);
                }
            };
            EditText e = (EditText) findViewById(R.id.editBarcode);
            e.setText(barcode);
            e.setSelection(e.getText().length());
            DialogInputNumber.showDialog(this, "", "Дополните уровень", handler);
            return;
        }

        // For example, with neededScanBarcodeCount 2, the first scan only releases the lock, and
        // the second sends both codes for checking. The lock stays held until the reply arrives.
        mAdapter.getArray().add(barcode);
        mAdapter.notifyDataSetChanged();
        if (neededScanBarcodeCount == mAdapter.getArray().size()) {
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // A reply with what > 0 is an error. The whole list is cleared, so every code
                    // must be scanned again, and msg.obj is shown as an alert.
                    if (msg.what > 0) {
                        _lockedInput = false;
                        mAdapter.getArray().clear();
                        mAdapter.notifyDataSetChanged();
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(ScanAdditionalBarcodesActivity.this,
                                (String) msg.obj, Style.ALERT).show();
                        Attention.attention(ScanAdditionalBarcodesActivity.this);
                        return;
                    }
                    // With arg1 776, the first collected code moves into the edit field and the
                    // list is cleared. A text dialog then asks for more input, which is appended
                    // and resubmitted as in the pattern path, while msg.obj is shown as info.
                    if (msg.arg1 == 776) {
                        Handler handler = new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                _lockedInput = false;
                                if (msg.what == -1)
                                    return;
                                String stringFromDialogInput = (String) msg.obj;
                                EditText e = (EditText) findViewById(R.id.editBarcode);
                                e.setText(e.getText().toString() + stringFromDialogInput);
                                e.setSelection(e.getText().length());
                                buttonAddBarcodeClick(null);
                            }
                        };
                        EditText e = (EditText) findViewById(R.id.editBarcode);
                        e.setText(mAdapter.getArray().get(0));
                        e.setSelection(e.getText().length());
                        mAdapter.getArray().clear();
                        mAdapter.notifyDataSetChanged();
                        Preferences.processSoftKeyboard(ScanAdditionalBarcodesActivity.this);
                        DialogInputString.showDialog(ScanAdditionalBarcodesActivity.this,
                                "", "", handler);
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(ScanAdditionalBarcodesActivity.this,
                                (String) msg.obj, Style.INFO).show();
                        return;
                    }
                    // With arg1 777, msg.obj is stored into the "cells" field of this label's row,
                    // and execution falls through to finish and report success.
                    if (msg.arg1 == 777) {
                        _lockedInput = false;
                        new Labels(ScanAdditionalBarcodesActivity.this).updateRecordField(id, "cells", (String)msg.obj);
                    }
                    // With arg1 778, the list is cleared and msg.obj is searched as a barcode. The
                    // activity stays open, and the lock is released and the counter refreshed only
                    // when the search result arrives.
                    if (msg.arg1 == 778) {
                        mAdapter.getArray().clear();
                        mAdapter.notifyDataSetChanged();
                        SearchLabelInfoHelper.ISearchLabelInfoHelper searchListener =
                                new SearchLabelInfoHelper.ISearchLabelInfoHelper() {
                            @Override
                            public void onSearchLabelInfoResult(boolean _ok) {
                                _lockedInput = false;
                                updatetextScannedCount();
                            }

                            @Override
                            public void onNewFilter(int newFilter) {
                            }

                            @Override
                            public void onHandled() {
                            }
                        };
                        SearchLabelInfoHelper.search(Vars.SEARCH_MODE.CODE_BARCODE.getID(),
                                (String) msg.obj, false, ScanAdditionalBarcodesActivity.this, searchListener);
                        return;
                    }
                    // Any other reply closes the screen and reports success to slh.
                    finish();
                    slh.onSearchLabelInfoResult(true);
                }
            };
            CheckBarcodesHelper.checkbarcodes(this, mAdapter.getArray(), handler);
        } else
            _lockedInput = false;
    }

    private boolean checkRegular(String barcode) {
        // The ^…$ anchors make find() match only the whole string: digits, dot, digits, dot,
        // digits, and a trailing dot.
        Pattern p = Pattern.compile("^\\d+\\.\\d+\\.\\d+\\.$");
        Matcher m = p.matcher(barcode);
        return m.find();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A volume key starts camera recognition when startRecognition returns true; otherwise the
        // key gets its default handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (CameraAPIActivityStarter.startRecognition(this))
                return true;
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener = this;
    }

    public void buttonAddBarcodeClick(View view) {
        EditText e = (EditText) findViewById(R.id.editBarcode);
        String barcode = e.getText().toString();
        // The field is cleared before onBarcode, so a collected code does not linger; the pattern
        // path refills it itself.
        if (barcode.length() == 0) return;

        e.getText().clear();
        onBarcode(barcode);
    }

    /**
     * Finishes and reports success without checking the codes collected so far.
     */
    public void buttonCloseMXClick(View view) {
        finish();
        slh.onSearchLabelInfoResult(true);
    }

    public void onWebClick(View v) {
        // The click is ignored when MyLocker.lock(1000) returns false. WebActivity reads its URL
        // from a static field, so that field is set before starting it.
        if (!MyLocker.lock(1000))
            return;
        WebActivity.weburl = Network.getRESTLink(weburl);
        startActivity(new Intent(this, WebActivity.class));
    }

    /**
     * Feeds a fixed code through onBarcode, as a scan would.
     */
    public void onTestClick(View v) {
        onBarcode("4712759211663");
    }
}
