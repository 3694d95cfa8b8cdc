/*
 * Collects marks scanned for one document position until their quantities add up to the required
 * count, then hands them back to the caller. The state lives in static fields so callers can
 * prepare it before the activity exists. isNeedEnterMarks decides whether entry is needed and
 * stores the required quantity, and start queues the position's own mark and stores the handler
 * that later gets 1 on completion or 0 on cancel. Each scan is checked against a pending request
 * and duplicates, then looked up through GetMarkInfoHelper, whose reply on handlerBarcode adds the
 * mark and re-checks the totals. On completion the list is written as a "marks" array into
 * _jsonRequest.
 */
package ru.calrania.delfinmobile.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.MarksListArrayAdapter;
import ru.calrania.delfinmobile.networkhelpers.GetMarkInfoHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;

public class MarksListActivity extends AppCompatActivity implements MyBarcode.BarcodeListener
{
    /**
     * Set by start; receives 1 from done and 0 from onCancelClick.
     */
    static Handler backHandler = null;
    public static Cursor _cursor = null;
    public static JSONObject _jsonRequest;
    public static Activity _activity;
    private static int neededQuantity;
    /**
     * Marks survive between activity instances because this list is static; clear() or the
     * non-function-17 path of isNeedEnterMarks empties it.
     */
    public static boolean isCheck = false;

    public static ArrayList<MarkData> listMarks = new ArrayList<>(); // лист марок, кот. сканируют юзеры
    /**
     * Prepared by isNeedEnterMarks and appended by start; start on that path needs it set first.
     */
    static MarkData dummyMark;
    public static JSONObject _markinfo = null; // информация о последней считанной марке

    private RecyclerView recycler;

    private MarksListArrayAdapter mAdapter;
    private boolean _lockedInput,_lockedInputByAlert;

    public static void clear() {
        listMarks.clear();
    }

    /**
     * Решает, нужно ли открывать ввод марок для текущей позиции
     *
     * @param cursor текущая позиция
     * @param neededQuantity требуемоке кол-во марок
     * @return true, если ввод марок нужен
     */
    public static boolean isNeedEnterMarks(Cursor cursor, int neededQuantity) {
        // With function 17 the list is kept across positions: the answer is false only when the
        // list is empty and the row's "marked" is 0, otherwise the count is stored and the answer
        // is true without looking at the list size.
        if (Vars.isCurrentTaskHasFunction(17)) {
            if (listMarks.size() == 0) {
                if (cursor.getInt(cursor.getColumnIndex("marked")) == 0) {
                    return false;
                }
            }

            MarksListActivity.neededQuantity = neededQuantity;

            return true;
        }

        // Reaching here means function 17 is absent, so the list always starts empty for each
        // position.
        if (!Vars.isCurrentTaskHasFunction(17)) {
            listMarks.clear();
        }

        MarksListActivity.neededQuantity = neededQuantity;

        if (cursor.getInt(cursor.getColumnIndex("marked")) == 0) {
            return false;
        }
        // The row's own scanned mark becomes the first entry with the default quantity, or 0 when
        // "itismark" is 0; a zero entry is later dropped by checkErrors.
        dummyMark = new MarkData();
        dummyMark.mark = cursor.getString(cursor.getColumnIndex("scannedmark"));
        dummyMark.quantity = cursor.getInt(cursor.getColumnIndex("defaultquantity"));
        if (cursor.getInt(cursor.getColumnIndex("itismark")) == 0) {
            dummyMark.quantity = 0;
        }
        // Compares the count of entries, not their quantities; the list was just cleared, so this
        // is false only when neededQuantity is 0 or less.
        if (neededQuantity <= listMarks.size()) {
            return false;
        }

        return true;
    }

    public static void start(Activity act, Handler handler) {
        // Without function 17 the prepared row mark is queued here, so onResume may finish at
        // once: with neededQuantity 1 and defaultquantity 1 the total is 1/1 and done runs
        // immediately.
        if (!Vars.isCurrentTaskHasFunction(17)) {
            listMarks.add(dummyMark);
        }
        backHandler = handler;

        act.startActivity(new Intent(act,MarksListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marks_list);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(mLayoutManager);

        mAdapter = new MarksListArrayAdapter(this);
        recycler.setAdapter(mAdapter);
    }

    public static boolean remove(JSONObject jsonPosition)
    {
        // optString gives an empty string for a missing key, so a position without a scanned mark
        // removes nothing.
        String scannedMark = jsonPosition.optString("scannedmark");
        if (scannedMark == null || scannedMark.isEmpty()) return false;

        // Only the first entry with an equal mark is removed.
        Iterator<MarkData> it = listMarks.iterator();

        while (it.hasNext()) {
            MarkData next = it.next();
            if (scannedMark.equals(next.mark)) {
                it.remove();
                return true;
            }
        }

        return false;
    }

    public static boolean justAdd(Activity act, JSONObject jsonPosition)
    {
        // Rows that are not marked, or whose code is not itself a mark, count as handled and
        // return true without adding anything.
        boolean isMarked = jsonPosition.optInt("marked") != 0;
        if (!isMarked) return true;
        boolean isItMarked = jsonPosition.optInt("itismark") != 0;
        if (!isItMarked) return true;
        MarkData m = new MarkData();
        m.mark = jsonPosition.optString("scannedmark");
        m.quantity = jsonPosition.optInt("defaultquantity");
        Iterator<MarkData> it = listMarks.iterator();
        while (it.hasNext()) {
            MarkData next = it.next();
            // A duplicate mark shows an alert and returns false, leaving the list unchanged.
            if (next.mark.equals(m.mark)) {
                Crouton.cancelAllCroutons();
                Crouton.makeText(act, "Эта марка уже в списке", Style.ALERT).show();
                return false;
            }
        }
        listMarks.add(m);
        return true;
    }

    void checkErrors() {
        int total = getTotalQuantity();
        // тут проверяем перебор
        if (total > neededQuantity) {
            listMarks.remove(listMarks.size()-1);
            Attention.shakeItBaby(this);
            Attention.soundAlarm(this);
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Перебор!!!", Style.ALERT).show();
        }
        // если есть какие-то со значением колва = 0, то убираем из списка
        for (int i=listMarks.size()-1;i>=0;i--) {
            if (listMarks.get(i).quantity == 0) listMarks.remove(i);
        }
    }

    private void checkDone() {
        int total = getTotalQuantity();
        // Completion needs an exact match; a total below the requirement keeps the screen open.
        if (neededQuantity == total) {
            done();
        }
    }

    void done() {
        // The marks are written before the handler is notified, so the receiver of message 1 sees
        // them in _jsonRequest.
        addMarksToArray();
        backHandler.sendEmptyMessage(1);
        finish();
    }

    /**
     * The back key does nothing, so the screen can only be left through done or the cancel button,
     * and both notify backHandler.
     */
    @Override
    public void onBackPressed() {

    }

    private void addMarksToArray() {
        JSONArray marksArray = new JSONArray();
        try {
            for (int i=0;i<listMarks.size();i++) {
                JSONObject mark = new JSONObject();
                mark.put("mark", listMarks.get(i).mark);
                mark.put("quantity", listMarks.get(i).quantity);
                // добавляем поля из дополнительной информации о марке, если она есть
                if (_markinfo != null) {
                    Iterator<String> it = _markinfo.keys();
                    while (it.hasNext()) {
                        String field = it.next();
                        Object value = _markinfo.get(field);
                        mark.put(field, value);
                    }
                }
                marksArray.put(mark);
            }
            _jsonRequest.put("marks", marksArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    Handler handlerBarcode = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Any reply releases the input lock, but only code 1 adds a mark: the code from
            // msg.obj with the quantity from msg.arg1.
            _lockedInput = false;
            switch (msg.what) {
                case 1:
                    MarkData m = new MarkData();
                    m.mark = (String) msg.obj;
                    m.quantity = msg.arg1;

                    listMarks.add(m);

                    // Order matters: overflow and zero entries are removed before the header is
                    // shown and before the exact-total check.
                    checkErrors();
                    updateHeader();
                    checkDone();
                    break;
            }

        }
    };

    public boolean tryLockedInput()
    {
        // Check-and-set: false means no request or alert is pending and the caller now holds the
        // lock, which handlerBarcode releases.
        boolean flag = _lockedInput||_lockedInputByAlert;
        if (flag) return true;
        _lockedInput = true;
        return false;
    }

    @Override
    public void onBarcode(String code)
    {
        if (code == null)
            return;

        // A scan while a lookup is pending shows a single blocking alert; further scans are
        // ignored until it is dismissed, and the lookup lock itself stays set.
        if (tryLockedInput()) {
            if (_lockedInputByAlert)
                return;
            _lockedInputByAlert = true;
            Attention.shakeItBaby(MarksListActivity.this);
            Attention.soundAlarm(MarksListActivity.this);

            AlertDialog.Builder builder = new AlertDialog.Builder(MarksListActivity.this);

            builder.setTitle("Операция не проведена")
                    .setMessage("Сканируйте марку заново")
                    .setCancelable(false)
                    .setNegativeButton("Хорошо",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    _lockedInputByAlert = false;
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();

            return;
        }

        if (markInList(code)) {
            // The lock taken by tryLockedInput is released at once, since no lookup is sent for a
            // duplicate.
            _lockedInput = false;
            Attention.shakeItBaby(MarksListActivity.this);
            Attention.soundAlarm(MarksListActivity.this);

            AlertDialog.Builder builder = new AlertDialog.Builder(MarksListActivity.this);

            builder.setTitle("Операция не проведена")
                    .setMessage("Марка уже в списке")
                    .setCancelable(false)
                    .setNegativeButton("Хорошо",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    _lockedInputByAlert = false;
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
        else {
            int label_id = -1;
            try {
                // If "idlabel" is missing, the lookup is sent with -1.
                label_id = _jsonRequest.getInt("idlabel");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The reply arrives on handlerBarcode, which adds the mark and clears _lockedInput.
            GetMarkInfoHelper.getMarkInfo(this, label_id, code, handlerBarcode);
        }
    }

    // обход списка : есть ли вообще такая марка в списке
    private boolean markInList(String code) {
        boolean f = false;
        for (int i=0;i<listMarks.size();i++) {
            // Exact string match of the code against every entry.
            if (listMarks.get(i).mark.equals(code)) {
                f = true;
                break;
            }
        }
        return f;
    }

    @Override
    public void initOnBarcode()
    {
        MyBarcode.barcodeListener = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Unlike the start screen, no listener is kept across pauses here.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (CameraAPIActivityStarter.startRecognition(this)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOnBarcode();
        // Re-runs the checks because start may have queued the row's mark before this activity
        // existed.
        checkErrors();
        updateHeader();
        checkDone();
    }

    /**
     * Sums quantities, not entries, so one mark with quantity 3 counts as 3.
     */
    int getTotalQuantity() {
        int total = 0;
        for (int i=0;i<listMarks.size();i++) {
            total += listMarks.get(i).quantity;
        }
        return total;
    }

    void updateHeader() {
        TextView text = (TextView) findViewById(R.id.textCount);
        // For example, 3 of 5 required gives "Ввод марок 3/5".
        String count = "Ввод марок " + getTotalQuantity() + "/" + neededQuantity;
        text.setText(count);

        // Passes the same static list, so the adapter shows every change made here.
        mAdapter.setArray(listMarks);
    }

    public void onPassClick(View view) {
        // Reads the static _cursor, which the caller must have set and positioned on the current
        // row.
        Cursor cursor = _cursor;
        int markrequired = cursor.getInt(cursor.getColumnIndex("markrequired"));

        // A value of 1 blocks skipping; any other value finishes with whatever marks are
        // collected, even if fewer than required.
        if (markrequired == 1) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Ввод марок обязателен", Style.ALERT).show();
        } else {
            done();
        }
    }

    public static class MarkData
    {
        public String mark;
        public int quantity;
    }

    public void onCancelClick(View view) {
        // No marks are written to _jsonRequest, but the static list keeps its entries.
        backHandler.sendEmptyMessage(0);
        finish();
    }
}
