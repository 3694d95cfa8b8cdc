/*
 * Edits a stored label's barcode, ISBN, year and koef1 value and sends the changes to the server.
 * onCreate positions a cursor from Labels at Vars.selectedLabelIndex and fills the fields. That
 * cursor stays open until onDestroy because buttonSaveClick compares each field against it, so
 * only changed values are sent. Barcodes from a scanner, the camera or the new-local-barcode
 * request all go through onBarcode into the barcode field. PutLabelInfoHelper reports success
 * through onPutLabelInfoSuccess, which closes the screen, and another button opens
 * ProductProperties3Activity.
 */
package ru.calrania.delfinmobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.database.Labels;
import ru.calrania.delfinmobile.networkhelpers.GetNewLocalBarcodeHelper;
import ru.calrania.delfinmobile.networkhelpers.PutLabelInfoHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AnimUtils;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.MyKeyboard;

public class ProductProperties2Activity extends AppCompatActivity implements MyBarcode.BarcodeListener, PutLabelInfoHelper.IPutLabelInfoHelper {

    private Labels labels;
    /**
     * Stays open for the whole life of the activity, positioned on the edited label, and is closed
     * in onDestroy.
     */
    private Cursor cursor;

    private EditText editBarcode;
    private EditText editISBN;
    private EditText editYear;
    private EditText editStandard;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_properties2);

        labels = new Labels(this);
        cursor = labels.getCursor();

        // Vars.selectedLabelIndex must already be set by the calling screen; every read below uses
        // that row.
        cursor.moveToPosition(Vars.selectedLabelIndex);

        editBarcode = findViewById(R.id.editBarcode);
        editISBN = findViewById(R.id.editISBN);
        editYear = findViewById(R.id.editYear);
        editStandard = findViewById(R.id.editStandard);

        editBarcode.setText(cursor.getString(cursor.getColumnIndex("barcode")));
        editISBN.setText(cursor.getString(cursor.getColumnIndex("isbn")));
        // The field named editStandard shows and edits the koef1 column.
        editStandard.setText(cursor.getString(cursor.getColumnIndex("koef1")));
        editYear.setText(cursor.getString(cursor.getColumnIndex("yearofpubl")));

        Preferences.processSoftKeyboard(this);

        //Если в задании проставлена отметка «Кнопка БШ»– то исключить кнопка «Новый БШ» из процесса сканирования
        if (Vars.isCurrentTaskHasFunction(14)) {
            findViewById(R.id.buttonNewLocalBarcode).setVisibility(View.INVISIBLE);
            findViewById(R.id.buttonNewLocalBarcode).setEnabled(false);}
    }

    public void buttonSaveClick(View view)
    {
        // Invalid input stops here, before the keyboard is hidden, so the user can correct the
        // focused field.
        if (!checkData())
            return;

        MyKeyboard.hideKeyboard(this);

        JSONObject param = new JSONObject();
        try
        {
            param.put("iduser", Vars.iduser);
            param.put("idterminal", Vars.idTerminal);
            param.put("idmodule", Vars.ID_MODULE_DEFAULT);
            param.put("idtask", Vars.selectedIdTask);
            param.put("idfunction", Vars.selectedIdFunction);
            param.put("iddoc", Vars.selectedDocID);
            param.put("iddocrow", Vars.selectedDocRowID);
            // The ids for user, terminal, module, task, function, document, document row and label
            // are sent on every save, changed fields or not.
            param.put("idlabel", cursor.getInt(cursor.getColumnIndex("id")));

            // Each field is added only when its text differs from the stored value. For example,
            // changing only the year from 2001 to 2002 sends yearofpubl and leaves out barcode,
            // isbn and koef1.
            if (!cursor.getString(cursor.getColumnIndex("barcode")).contentEquals(editBarcode.getText().toString()))
                param.put("barcode", editBarcode.getText().toString());
            if (!cursor.getString(cursor.getColumnIndex("isbn")).contentEquals(editISBN.getText().toString()))
                param.put("isbn", editISBN.getText().toString());
            if (!cursor.getString(cursor.getColumnIndex("yearofpubl")).contentEquals(editYear.getText().toString()))
                param.put("yearofpubl", editYear.getText().toString());
            if (!cursor.getString(cursor.getColumnIndex("koef1")).contentEquals(editStandard.getText().toString()))
                param.put("koef1", editStandard.getText().toString());

            // The guid is read from a static field of ProductQuantityActivity.
            param.put("guid", ProductQuantityActivity.pregeneratedGUID);

            PutLabelInfoHelper.put(param, ProductProperties2Activity.this, ProductProperties2Activity.this);
        } catch (JSONException e)
        {
            // A JSON failure is only logged: nothing is sent and no message is shown.
            e.printStackTrace();
        }
    }

    private boolean checkData()
    {
        // An empty year is accepted. A non-empty one must parse as an integer, so "2019" passes
        // while "19a" or "20.5" is rejected.
        if (editYear.getText().toString().length()>0)
        {
            try
            {
                Integer.valueOf(editYear.getText().toString());
            } catch (Exception e)
            {
                editYear.requestFocus();
                editYear.selectAll();
                Crouton.cancelAllCroutons();
                Crouton.makeText(this, "Год введён некорректно", Style.ALERT).show();
                return false;
            }
        }

        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();

        initOnBarcode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cursor.close();
    }

    @Override
    public void onPutLabelInfoSuccess() {
        // The confirmation stays visible while the layout fades over 500 ms, and the screen closes
        // after 800 ms. The save-add button is disabled so it cannot be pressed again in that gap.
        AnimUtils.fadeOutAndHide(findViewById(R.id.mainlayout), 500);
        Crouton.cancelAllCroutons();
        Crouton.makeText(this, "Сохранено", Style.CONFIRM).show();
        findViewById(R.id.buttonSaveAdd).setEnabled(false);
        Handler handlerFinish = new Handler();
        handlerFinish.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 800);
    }

    @Override
    public void onBarcode(String code) {
        // A scan only replaces the field text; nothing is saved until the save button is pressed.
        editBarcode.setText(code);
        editBarcode.requestFocus();
        Attention.shakeItBaby(this);
        Attention.soundAlarm(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        if ( (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP) && CameraAPIActivityStarter.startRecognition(this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initOnBarcode() {
        // MyBarcode.barcodeListener is one static slot. Reclaiming it in onResume makes scans
        // reach this screen again after returning from ProductProperties3Activity.
        MyBarcode.barcodeListener=this;
    }

    //кнока с запросом нового БШ
    public void onNewLocalBarcodeClick(View v)
    {
        // One listener serves both dialog buttons, and only the positive one requests a barcode.
        // The reply text is fed to onBarcode as if it had been scanned.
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
                    GetNewLocalBarcodeHelper.getNewLocalBarcode(ProductProperties2Activity.this, handler);
                }
            }
        };

        new AlertDialog.Builder(ProductProperties2Activity.this).
                setMessage("Получить новый локальный штрихкод?").
                setPositiveButton("   Получить   ", dialogListener).
                setNegativeButton("   Отмена   ", dialogListener).
                show();
    }

    /*кнопка «Прочие параметры»*/
    public void onProductProperties3Click(View v)
    {
        startActivity(new Intent(this, ProductProperties3Activity.class));
    }
}
