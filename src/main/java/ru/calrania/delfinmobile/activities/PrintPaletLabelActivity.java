/*
 * Lets the user identify a printer by scanning a code, then sends a label print job with a typed
 * count to that printer. A scan arrives through onBarcode, which asks GetPrinterHelper for the
 * printer. Its reply stores the printer id in idprinter, shows the printer name and enables the
 * print button. onPrintClick then reads the count and passes idprinter and the count to
 * PrintLabelHelper, whose success reply closes the screen.
 */
package ru.calrania.delfinmobile.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.networkhelpers.GetPrinterHelper;
import ru.calrania.delfinmobile.networkhelpers.PrintLabelHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.MyKeyboard;
import ru.calrania.delfinmobile.utils.MyLocker;

public class PrintPaletLabelActivity extends AppCompatActivity implements MyBarcode.BarcodeListener {

    /**
     * Printer id taken from arg1 of the printer reply; it stays -1 until a scan has been
     * recognised.
     */
    int idprinter=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_print_palet_label);
        Preferences.processSoftKeyboard(this);
    }

    @Override
    public void onBarcode(String code) {
        GetPrinterHelper.getPrinter(this, code, new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The reply carries the printer id in arg1 and the printer name as a String in
                // obj.
                idprinter=msg.arg1;
                Crouton.cancelAllCroutons();
                Crouton.makeText(PrintPaletLabelActivity.this, "Принтер опознан: "+(String)msg.obj, Style.INFO).show();
                TextView textPrinter = findViewById(R.id.textPrinter);
                textPrinter.setText((String)msg.obj);
                textPrinter.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
                findViewById(R.id.buttonPrint).setEnabled(true);
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, final KeyEvent event) {
        // Volume keys are consumed only when startRecognition returns true; otherwise they fall
        // through to the default handling.
        if ( (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN || keyCode==KeyEvent.KEYCODE_VOLUME_UP) && CameraAPIActivityStarter.startRecognition(this)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initOnBarcode() {
        // MyBarcode.barcodeListener is a single static slot, so whichever screen resumed last
        // receives the scans. Calling this from onResume reclaims the slot after another screen
        // has taken it.
        MyBarcode.barcodeListener=this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOnBarcode();
    }

    public void onPrintClick(View view)
    {
        // A false result from MyLocker.lock drops the click, so quick repeated taps do not each
        // start a print.
        if (!MyLocker.lock(1000))
            return;

        EditText editCount = findViewById(R.id.editCount);

        int count;

        try {
            // An empty field or text such as "12a" throws here and lands in the catch, while "-3"
            // parses and goes on to the print request.
            count = Integer.valueOf(editCount.getText().toString());
        } catch (Exception e)
        {
            editCount.requestFocus();
            editCount.selectAll();
            Crouton.cancelAllCroutons();
            Crouton.makeText(this, "Введите количество", Style.ALERT).show();
            return;
        }

        final Handler handlerPrintOk = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                Crouton.cancelAllCroutons();
                Crouton.makeText(PrintPaletLabelActivity.this, "Отправлено на печать", Style.CONFIRM).show();
                // Disabling the button blocks a second send during the one-second delay before the
                // screen closes.
                findViewById(R.id.buttonPrint).setEnabled(false);
                Handler handlerHideKeyboard = new Handler();
                handlerHideKeyboard.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyKeyboard.hideKeyboard(PrintPaletLabelActivity.this);
                        finish();
                    }
                }, 1000);
            }
        };

        PrintLabelHelper.printLabel(this, idprinter, count, handlerPrintOk);

    }
}
