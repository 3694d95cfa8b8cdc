/*
 * Screen that waits for a single barcode and returns it to the caller as the result intent's data
 * URI, then closes. On each resume it makes itself the global barcode listener so scanner and
 * clipboard input reach it. The volume keys can start camera recognition instead.
 */
package ru.calrania.delfinmobile.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;

public class BarcodeInputActivity extends AppCompatActivity implements MyBarcode.BarcodeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcode_input);

        ImageView imageView = (ImageView) findViewById(R.id.imageView);
        // The drawable's resource id is put into an android.resource URI string for Glide to load.
        Glide.with(this).load(Uri.parse("android.resource://"+R.class.getPackage().getName()+"/" + R.drawable.barcodescanner80x80).toString()).into(imageView);
    }

    @Override
    public void onBarcode(String barcode) {
        // Null arrives when a broadcast lacks its barcode extra. It is ignored, so the screen
        // keeps waiting.
        if (barcode == null) return;

        Intent intent = new Intent();
        intent.setData(Uri.parse(barcode));
        setResult(RESULT_OK, intent);
        finish();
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
            // The key is consumed only if recognition actually started; otherwise the normal
            // volume handling runs.
            if (CameraAPIActivityStarter.startRecognition(this)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
