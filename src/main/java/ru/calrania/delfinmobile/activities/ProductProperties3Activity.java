/*
 * Shows the barcodes linked to one label in a list and lets the user add, delete, re-multiply and
 * print them, then saves the whole list in one request. onCreate reads the label id and name from
 * the Labels cursor, and fillBarcodes loads the list through GetBarcodesHelper. The adapter is
 * created only when that reply arrives, so scans and saves are ignored until then. Edits mark rows
 * in the adapter's JSON with isinserted, ismodified or isdeleted and set isChanged. onSaveClick
 * sends the adapter data through PutBarcodesHelper, and the three row handlers receive the row
 * position in arg1 from the adapter.
 */
package ru.calrania.delfinmobile.activities;

import android.content.DialogInterface;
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
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.BarcodesAdapter;
import ru.calrania.delfinmobile.adapters.ParamsApplier;
import ru.calrania.delfinmobile.database.Labels;
import ru.calrania.delfinmobile.networkhelpers.GetBarcodesHelper;
import ru.calrania.delfinmobile.networkhelpers.GetNewLocalBarcodeHelper;
import ru.calrania.delfinmobile.networkhelpers.PrintBarcodeHelper;
import ru.calrania.delfinmobile.networkhelpers.PutBarcodesHelper;
import ru.calrania.delfinmobile.networkhelpers.SearchLabelInfoHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.DialogInputString;
import ru.calrania.delfinmobile.utils.MyKeyboard;
import ru.calrania.delfinmobile.utils.MyLocker;

public class ProductProperties3Activity extends AppCompatActivity implements MyBarcode.BarcodeListener {

    /**
     * Id of the label at Vars.selectedLabelIndex, sent with saves and prints.
     */
    private int idlabel;
    private RecyclerView recycler;
    private BarcodesAdapter adapter;
    /**
     * Set by every add, delete or multiplier edit; onBackPressed uses it to warn once before edits
     * are lost.
     */
    private boolean isChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_properties3);

        // Layout parameters come from a static field of SearchLabelInfoHelper and are applied to
        // the main layout before the views are read.
        ParamsApplier.applyParams(this, (ConstraintLayout) findViewById(R.id.mainLayout), SearchLabelInfoHelper._recyclerItemsParams);

        Labels labels = new Labels(this);
        Cursor cursor = labels.getCursor();

        cursor.moveToPosition(Vars.selectedLabelIndex);

        ((TextView)findViewById(R.id.textTovarName)).setText(Html.fromHtml(cursor.getString(cursor.getColumnIndex("fullname"))));

        idlabel = cursor.getInt(cursor.getColumnIndex("id"));
        // The cursor is needed here only for the name and id, so it is closed at once, unlike the
        // edit screen that keeps its cursor open.
        cursor.close();

        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(mLayoutManager);                   // Итеммы
        fillBarcodes();
        MyKeyboard.hideKeyboard(this);
    }

    private void fillBarcodes()
    {
        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // A refused request carries its message text in obj; the screen stays without a list.
                if (msg.what != 0)
                    return;
                // On success, obj holds the JSONArray of barcode rows that backs the adapter.
                JSONArray barcodes = (JSONArray)msg.obj;
                adapter = new BarcodesAdapter(ProductProperties3Activity.this, barcodes);
                recycler.setAdapter(adapter);
                adapter.notifyDataSetChanged();

                // The row handlers are fields created with the activity, so they already exist
                // when this reply attaches them.
                adapter.setHandlerOnDeleteClick(handlerDelete);
                adapter.setHandlerOnMultiplierClick(handlerMultiplier);
                adapter.setHandlerOnPrintClick(handlerPrint);
            }
        };
        GetBarcodesHelper.getbarcodes(this, handler);
    }

    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener=this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        initOnBarcode();
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        //включить распознавалку штрих-кодов
        if ( (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP) && CameraAPIActivityStarter.startRecognition(this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBarcode(String barcode) {
        // Before the list has arrived there is nothing to add the barcode to.
        if (adapter == null)
            return;
        // A scanned barcode enters the list as a new row with idbarcode 0, multiplier 1, an empty
        // name and isinserted 1, handed to the adapter's insertOrEditNode.
        isChanged = true;
        JSONObject row = new JSONObject();
        try {
            row.put("idbarcode", 0);
            row.put("barcode", barcode);
            row.put("multiplier", 1);
            row.put("name", "");
            row.put("isinserted", 1);
            adapter.insertOrEditNode(row);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void onSaveClick(View view)
    {
        if (adapter == null)
            return;
        // A false result from MyLocker.lock with 3000 drops the click, guarding against repeated
        // save taps.
        if (!MyLocker.lock(3000))
            return;

        Handler handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Only a success closes the screen; a refusal (shown by the helper) keeps the edits.
                if (msg.what == 0)
                    ProductProperties3Activity.this.finish();
            }
        };
        // The whole array is sent, including rows that are only flagged as deleted, so the flags
        // carry what changed.
        PutBarcodesHelper.putbarcodes(this, handler, idlabel, adapter.getData());
    }


    //кнока с запросом нового БШ
    public void onNewLocalBarcodeClick(View v)
    {
        // Only the positive button requests a barcode. The reply text goes through onBarcode just
        // like a scan, so it becomes an inserted row.
        final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Handler handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            onBarcode((String)msg.obj);
                        }
                    };
                    GetNewLocalBarcodeHelper.getNewLocalBarcode(ProductProperties3Activity.this, handler);
                }
            }
        };

        new AlertDialog.Builder(ProductProperties3Activity.this).
                setMessage("Получить новый локальный штрихкод?").
                setPositiveButton("   Получить   ", dialogListener).
                setNegativeButton("   Отмена   ", dialogListener).
                show();
    }

    private Handler handlerDelete = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // arg1 is the row position in the adapter's array.
            int pos = msg.arg1;
            String question = "Удалить ";
            JSONObject jo = null;
            try {
                jo = adapter.getData().getJSONObject(pos);
                question = "Удалить " + jo.getString("barcode") + " x " + jo.getString("multiplier");
            } catch (JSONException e) {
            }
            // A row already flagged as deleted is left alone, so no second confirmation is shown
            // for it.
            if (jo.optInt("isdeleted") == 1)
                return;
            question += "?";
            final JSONObject finalJo = jo;
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        try
                        {
                            // The row is flagged rather than removed, so it stays in the array
                            // that is sent on save.
                            finalJo.put("isdeleted", 1);
                            adapter.insertOrEditNode(finalJo);
                            isChanged=true;
                        } catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            };

            new AlertDialog.Builder(ProductProperties3Activity.this).
                    setMessage(question).
                    setPositiveButton("   Удалить   ", dialogListener).
                    setNegativeButton("   Отмена   ", dialogListener).
                    show();
        }
    };


    private Handler handlerMultiplier = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            int pos = msg.arg1;
            String multiplier = "";
            JSONObject jo = null;
            try {
                jo = adapter.getData().getJSONObject(pos);
                multiplier = jo.getString("multiplier");
            } catch (JSONException e) {
            }
            // Rows flagged as deleted cannot have their multiplier changed.
            if (jo.optInt("isdeleted") == 1)
                return;

            final String sOld = multiplier;
            final JSONObject finalJo = jo;

            Handler handlerMultiplierInput = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    try {
                        // A what of -1 from the input dialog is treated as cancel and changes
                        // nothing.
                        if (msg.what==-1)
                            return;
                        String res = (String)msg.obj;
                        // validates that the input is a number
                        Float.valueOf(res);

                        // Text that is not a number throws in the check above and is ignored by
                        // the catch below. Unchanged text returns here, but the comparison is on
                        // strings, so "1.0" entered over an old "1" still counts as a change.
                        if (res.equals(sOld))
                            return;


                        // ismodified marks an existing row for the save, and isChanged arms the
                        // back-press warning.
                        finalJo.put("ismodified", 1);
                        finalJo.put("multiplier", res);
                        adapter.insertOrEditNode(finalJo);
                        isChanged=true;
                    } catch (Exception g) {}
                }
            };
            DialogInputString.showDialog(ProductProperties3Activity.this, multiplier, "Множитель", handlerMultiplierInput);
        }
    };

    Handler handlerPrint = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            final Handler handlerPrintOk = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(ProductProperties3Activity.this, "Отправлено на печать", Style.CONFIRM).show();
                }
            };

            // arg1 is the row position; the barcode and multiplier are captured here for the print
            // request.
            int pos = msg.arg1;
            String barcode = null, multiplier = null;
            JSONObject jo = null;
            try {
                jo = adapter.getData().getJSONObject(pos);
                barcode = jo.getString("barcode");
                multiplier = jo.getString("multiplier");
            } catch (JSONException e) {
            }

            final String finalBarcode = barcode;
            final String finalMultiplier = multiplier;

            Handler handlerQuantityInput = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    if (msg.what==-1)
                        return;

                    // The quantity must be a whole number: "3" is passed on as 3. "2.5" passes the
                    // float check, but Integer.valueOf throws and the empty catch drops it with no
                    // message.
                    try {
                        String qString = (String)msg.obj;
                        Float.valueOf(qString);
                        int qInt = Integer.valueOf(qString);
                        // idlabel is sent with the barcode and multiplier. handlerPrintOk only
                        // shows a confirmation and leaves the screen open.
                        PrintBarcodeHelper.printbarcode(ProductProperties3Activity.this, finalBarcode, qInt, finalMultiplier, idlabel, handlerPrintOk);
                    } catch (Exception g) {}
                }
            };
            // The quantity dialog is pre-filled with 1.
            DialogInputString.showDialog(ProductProperties3Activity.this, "1", "Укажите количество", handlerQuantityInput);
        }
    };


    @Override
    public void onBackPressed()
    {
        // The first Back with unsaved edits only warns and clears the flag, so a second Back
        // leaves without saving. Any new edit re-arms the warning.
        if (isChanged)
        {
            isChanged = false;
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Данные были изменены. Нажмите СОХРАНИТЬ для сохранения, или НАЗАД ещё раз, чтобы не сохранять", Style.INFO).show();
        } else
        {
            super.onBackPressed();
        }
    }
}
