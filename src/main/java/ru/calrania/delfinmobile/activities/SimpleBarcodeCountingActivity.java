/*
 * Counts scanned barcodes that pass a check. Each scan is sent alone to CheckBarcodesHelper, and
 * its handler either shows the error or adds one to the displayed total. The title is the name of
 * the current task from UserRights. The total lives only in this instance and starts at 0.
 */
package ru.calrania.delfinmobile.activities;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.database.UserRights;
import ru.calrania.delfinmobile.networkhelpers.CheckBarcodesHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;

public class SimpleBarcodeCountingActivity extends AppCompatActivity implements MyBarcode.BarcodeListener {

    /**
     * For example, three accepted scans and one rejected give 3.
     */
    private int countTotal = 0;
    private TextView textCountTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_barcode_counting);
        textCountTotal = (TextView) findViewById(R.id.textCountTotal);
        setTitle();
    }

    @Override
    public void onBarcode(String barcode) {
        // Each scan gets its own handler and nothing blocks new scans, so several checks may be
        // pending at once, and each successful one adds one.
        final Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // A reply with what > 0 is a rejection: msg.obj is shown as an alert and the total
                // is left unchanged.
                if (msg.what > 0) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(SimpleBarcodeCountingActivity.this, (String)msg.obj,
                            Style.ALERT).show();
                    Attention.attention(SimpleBarcodeCountingActivity.this);
                    return;
                }
                countTotal++;
                textCountTotal.setText(String.valueOf(countTotal));
            }
        };

        ArrayList<String> barcodes = new ArrayList<>();
        barcodes.add(barcode);
        CheckBarcodesHelper.checkbarcodes(this, barcodes, h);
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (CameraAPIActivityStarter.startRecognition(this))
                return true;
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setTitle() {
        // Takes the first UserRights row whose idtask equals Vars.selectedIdTask and appends a
        // space to its name. The title stays " " when no row matches.
        Cursor c = new UserRights(this).getCursor();
        c.moveToFirst();
        String t = " ";
        do {
            if (Vars.selectedIdTask == c.getInt(c.getColumnIndex("idtask"))) {
                t = c.getString(c.getColumnIndex("taskname")) + " ";
                break;
            }
        } while (c.moveToNext());
        c.close();
        ((TextView) findViewById(R.id.textTitle)).setText(t);
    }
}
