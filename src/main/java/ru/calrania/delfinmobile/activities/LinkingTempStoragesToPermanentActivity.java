/*
 * Collects two different barcodes, typed or scanned, and saves them as one row through
 * PutDocRowHelper. A scan fills the focused field and moves focus to the other field. Enter,
 * either in a field or at activity level, triggers the save. The volume keys start camera
 * recognition. On success the layout fades out and the activity closes; on failure both buttons
 * are enabled again.
 */
package ru.calrania.delfinmobile.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.networkhelpers.PutDocRowHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AnimUtils;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.MyKeyboard;
import ru.calrania.delfinmobile.utils.MyLocker;

public class LinkingTempStoragesToPermanentActivity extends AppCompatActivity
        implements MyBarcode.BarcodeListener, PutDocRowHelper.IPutDocRowHelper {


    EditText editBarcode1;
    EditText editBarcode2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_linking_temp_storages_to_permanent);

        editBarcode1 = (EditText)findViewById(R.id.editBarcode1);
        editBarcode2 = (EditText)findViewById(R.id.editBarcode2);

        editBarcode1.setOnKeyListener(saveKeyListener);
        editBarcode2.setOnKeyListener(saveKeyListener);

    }

    public void onClearClick(View view) {
        editBarcode1.setText("");
        editBarcode2.setText("");
        editBarcode1.requestFocus();

    }

    public void onSaveClick(View view) {
        // When MyLocker.lock(1000) returns false the save request is dropped without any message.
        if (!MyLocker.lock(1000)) {
            return;
        }

        // The comparison is exact: "A1" with "A1" is rejected, but "A1" with "a1" passes.
        if ((editBarcode1.getText().toString().length()==0)
        ||(editBarcode2.getText().toString().length()==0)
        || (editBarcode1.getText().toString().equals(editBarcode2.getText().toString()))){
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Штрихкоды не должны быть пустыми или одинаковыми", Style.ALERT).show();
            return;
        }

        // Both buttons stay disabled while the request runs; only onPutDocRowFail enables them
        // again, since success closes the screen.
        findViewById(R.id.button7).setEnabled(false);
        findViewById(R.id.button8).setEnabled(false);
        MyKeyboard.hideKeyboard(this);

        JSONObject row = new JSONObject();
        try {
            row.put("iduser", Vars.iduser);
            row.put("idterminal", Vars.idTerminal);
            row.put("idmodule", Vars.ID_MODULE_DEFAULT);
            row.put("idtask", Vars.selectedModeIdTask);
            row.put("barcode1", editBarcode1.getText().toString());
            row.put("barcode2", editBarcode2.getText().toString());

            // A new random guid is made on every save attempt, including a retry after failure.
            row.put("guid", UUID.randomUUID().toString());

            PutDocRowHelper.put(row, this, this,null);

        } catch (JSONException e) {
            // If building the row fails, no callback runs, so both buttons stay disabled.
            e.printStackTrace();
        }
    }

    /**
     * Fills the focused field and moves focus to the other field. Example: focus in field 2, a
     * scan fills field 2 and focus goes to field 1. With no field focused, field 1 is filled and
     * focus moves to field 2.
     */
    @Override
    public void onBarcode(String barcode) {

        EditText editCurrent = null;

        if (editBarcode1.isFocused()) {
            editCurrent = editBarcode1;
        }
        if (editBarcode2.isFocused()) {
            editCurrent = editBarcode2;
        }

        if (editCurrent == null) {
            editBarcode1.requestFocus();
            editCurrent = editBarcode1;
        }
        editCurrent.setText(barcode);
        if (editBarcode1.isFocused()) {
            editBarcode2.requestFocus();
        } else {
            editBarcode1.requestFocus();
        }
    }

    /**
     * Called from onResume, so returning to this screen makes it the receiver of scans again.
     */
    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener = this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If startRecognition returns false, the key falls through to default handling.
        if ( (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
            if (CameraAPIActivityStarter.startRecognition(this)) {
                return true;
            }
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            onSaveClick(null);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOnBarcode();
    }

    @Override
    public void onPutDocRowSuccess() {

        AnimUtils.fadeOutAndHide(findViewById(R.id.mainlayout), 500);

        Crouton.cancelAllCroutons();
        Crouton.makeText(this, "Сохранено", Style.CONFIRM).show();

        // finish() runs 800 ms later, after the 500 ms fade has ended.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        },800);

    }

    @Override
    public void onPutDocRowFail() {
        findViewById(R.id.button7).setEnabled(true);
        findViewById(R.id.button8).setEnabled(true);
    }

    /**
     * Enter is consumed on both key down and key up, but only key down saves. The activity's
     * onKeyDown therefore never also sees that Enter, so one press saves once.
     */
    private View.OnKeyListener saveKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    onSaveClick(null);
                }
                return true;
            }
            return false;
        }
    };
}
