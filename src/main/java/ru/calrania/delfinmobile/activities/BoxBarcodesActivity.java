/*
 * Edits up to three barcodes for one label row and sends them to the server. onCreate opens a
 * Labels cursor, moves it to Vars.selectedLabelIndex and fills the text views and three barcode
 * fields from that row. The cursor stays open because save reads the label id from it, and
 * onDestroy closes it. Three radio buttons choose which field is active, and scans go only to the
 * checked one. Save combines Vars session fields with the three field values into JSON for
 * PutLabelInfoHelper. On success the layout fades and the screen finishes after 800 ms.
 */
package ru.calrania.delfinmobile.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.database.Labels;
import ru.calrania.delfinmobile.networkhelpers.PutLabelInfoHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AnimUtils;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.MyKeyboard;

public class BoxBarcodesActivity extends AppCompatActivity implements MyBarcode.BarcodeListener, PutLabelInfoHelper.IPutLabelInfoHelper {

    private Labels labels;

    private TextView textFullName;
    private TextView textArtikul;
    private TextView textCode;
    private TextView textKoefs;
    /**
     * Parallel arrays: radioButtons[i] controls editBarcodes[i], both filled in onCreate.
     */
    private RadioButton[] radioButtons = { null, null, null };
    private EditText[] editBarcodes = { null, null, null };

    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_box_barcodes);

        labels = new Labels(this);
        cursor = labels.getCursor();
        // Vars.selectedLabelIndex must be a valid row; if it is out of range, the getString calls
        // below throw.
        cursor.moveToPosition(Vars.selectedLabelIndex);
        
        textFullName = (TextView) findViewById(R.id.textFullName);
        textFullName.setText(cursor.getString(cursor.getColumnIndex("fullname")));
        textArtikul = (TextView) findViewById(R.id.textArtikulCaption);
        textArtikul.setText(cursor.getString(cursor.getColumnIndex("artikul")));
        textCode = (TextView) findViewById(R.id.textCode);
        textCode.setText(cursor.getString(cursor.getColumnIndex("code")));
        textKoefs = (TextView) findViewById(R.id.textKoefs);
        // Shown as "koef1/koef2/koef3", e.g. columns 1, 12 and 144 give "1/12/144".
        textKoefs.setText(cursor.getString(cursor.getColumnIndex("koef1")) + "/" + cursor.getString(cursor.getColumnIndex("koef2")) + "/" + cursor.getString(cursor.getColumnIndex("koef3")));

        radioButtons[0] = (RadioButton) findViewById(R.id.radioButton1);
        radioButtons[1] = (RadioButton) findViewById(R.id.radioButton2);
        radioButtons[2] = (RadioButton) findViewById(R.id.radioButton3);
        editBarcodes[0] = (EditText) findViewById(R.id.editBarcode1);
        editBarcodes[1] = (EditText) findViewById(R.id.editBarcode2);
        editBarcodes[2] = (EditText) findViewById(R.id.editBarcode3);
        editBarcodes[0].setText(cursor.getString(cursor.getColumnIndex("barcode1")));
        editBarcodes[1].setText(cursor.getString(cursor.getColumnIndex("barcode2")));
        editBarcodes[2].setText(cursor.getString(cursor.getColumnIndex("barcode3")));

        radioButtons[0].setChecked(true);
        // The first field starts focused with its text selected, so a scan or typed input replaces
        // it.
        editBarcodes[0].requestFocus(); editBarcodes[0].selectAll();

        for (int i = 0; i < radioButtons.length; i++) {
            radioButtons[i].setOnFocusChangeListener(new RadioButtonFocusChangeListener());
        }

        Preferences.processSoftKeyboard(this);
    }

    /**
     * Turns focus moves, for example from hardware keys, into clicks on the radio button. hasFocus
     * is not checked, so it fires on gaining and on losing focus.
     */
    private class RadioButtonFocusChangeListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            RadioButton radioButton = (RadioButton)v;
            radioButton.callOnClick();
        }
    }

    @Override
    public void onBarcode(String barcode) {
        // Writes into every checked field; onRadioClick keeps exactly one checked, and selecting
        // the text lets the next scan overwrite it.
        for (int i = 0; i < radioButtons.length; i++) {
            if (radioButtons[i].isChecked()) {
                editBarcodes[i].setText(barcode);
                editBarcodes[i].selectAll();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (CameraAPIActivityStarter.startRecognition(this)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener = this;
    }

    @Override
    protected void onResume() {
        super.onResume();

        initOnBarcode();
    }

    public void buttonSaveClick(View view) {
        MyKeyboard.hideKeyboard(this);

        JSONObject data = new JSONObject();
        try {
            data.put("iduser", Vars.iduser);
            data.put("idterminal", Vars.idTerminal);
            data.put("idmodule", Vars.ID_MODULE_DEFAULT);
            data.put("idtask", Vars.selectedIdTask);
            data.put("idfunction", Vars.selectedIdFunction);
            data.put("iddoc", Vars.selectedDocID);
            data.put("iddocrow", Vars.selectedDocRowID);
            // The cursor is still at the selected row, so this is that label's id.
            data.put("idlabel", cursor.getInt(cursor.getColumnIndex("id")));
            data.put("barcode1", editBarcodes[0].getText().toString());
            data.put("barcode2", editBarcodes[1].getText().toString());
            data.put("barcode3", editBarcodes[2].getText().toString());
            data.put("guid", Vars.selectedRowGUID);
            // The activity is both the context and the callback, and onPutLabelInfoSuccess runs
            // when the server accepts the data.
            PutLabelInfoHelper.put(data, this,this);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onRadioClick(View view) {
        for (int i = 0; i < radioButtons.length; i++) {
            // Compares by identity with the clicked view, so only that radio stays checked and
            // only its field is enabled and focused. For example, clicking radioButton2 disables
            // fields 1 and 3 and selects field 2.
            radioButtons[i].setChecked(radioButtons[i] == view);
            editBarcodes[i].setEnabled(radioButtons[i].isChecked());
            if (radioButtons[i].isChecked()) {
                editBarcodes[i].requestFocus(); editBarcodes[i].selectAll();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed here because buttonSaveClick reads from the cursor for as long as the screen
        // lives.
        cursor.close();
    }

    @Override
    public void onPutLabelInfoSuccess() {
        AnimUtils.fadeOutAndHide(findViewById(R.id.mainlayout), 500);
        Crouton.cancelAllCroutons();
        Crouton.makeText(this, "Сохранено", Style.CONFIRM).show();
        // Disabling save stops a second submission during the 500 ms fade, and finish runs at 800
        // ms, after the fade ends.
        findViewById(R.id.buttonSaveAdd).setEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 800);

    }

}
