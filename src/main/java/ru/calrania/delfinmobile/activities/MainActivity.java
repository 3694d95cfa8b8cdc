/*
 * Login screen that takes a user code, either typed and confirmed with Enter or scanned, stores it
 * in Vars.usercode and downloads the user's rights. On a successful download it clears the field
 * and opens ModesActivity. onResume first routes away: to mode selection while Vars.OFFLINE_MODE
 * is null, to the offline screen when it is true, and to options when Vars.idTerminal is 0. The
 * barcode listener is registered on resume, and onPause replaces it with dummyListener.
 */
package ru.calrania.delfinmobile.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.networkhelpers.GetUserRightsHelper;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AnimUtils;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.DolphinProgress;

public class MainActivity extends AppCompatActivity implements MyBarcode.BarcodeListener {

    private EditText editUsername;
    private AlertDialog progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Preferences.readPreferences(this);
        setContentView(R.layout.activity_main);

        TextView tv;
        tv = (TextView)findViewById(R.id.textAppVersion);
        // Example: VERSION_NAME "1.2" and VERSION_CODE 7 give "Версия: 1.2:7 ".
        tv.setText(String.format("Версия: %s ", BuildConfig.VERSION_NAME + ":" + BuildConfig.VERSION_CODE));

        editUsername = (EditText)findViewById(R.id.editUserName);

        final ImageView imageExample = (ImageView)findViewById(R.id.imageExample);

        editUsername.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        authorize(editUsername.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        fadeOutAndHideImage(imageExample);

    }

    /**
     * The dialog is dismissed on any reply; a reply with what 0 leaves the user on this screen
     * with the code still typed.
     */
    private void downloadUserRights() {
        // progress dialog: blocks view !!!!
        progress = DolphinProgress.show(this);

        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                progress.dismiss();
                if (msg.what != 0) {
                    //success
                    onSuccessAuthorization();
                }
            }
        };
        GetUserRightsHelper.getRights(this, h);
    }

    private void onSuccessAuthorization() {
        editUsername.setText("");
        startActivity(new Intent(this, ModesActivity.class));
    }

    private void fadeOutAndHideImage(final View img)
    {
        // With the soft keyboard option set, the image is hidden at once; otherwise it starts a
        // 1500 ms fade after 1000 ms.
        if (Vars.softkeyboard) {
            img.setVisibility(View.INVISIBLE);
        } else {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AnimUtils.fadeOutAndHide(img, 1500);
                }
            }, 1000);

        }
    }

    private void authorize(String usercode)
    {
        Vars.usercode = usercode;
        downloadUserRights();

    }

    public void onOptionsClick(View view) {
        startActivity(new Intent(this, OptionsActivity.class));
    }


    @Override
    public void onBarcode(String barcode) {
        authorize(barcode);
    }

    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // OFFLINE_MODE is a three-state Boolean. While it is null, this activity stays underneath
        // the selection screen, so onResume runs these checks again on return; when it is true,
        // this activity finishes.
        if (Vars.OFFLINE_MODE == null) {
            startActivity(new Intent(this, SelectOnlineOfflineModeActivity.class));
            return;
        }
        if (Vars.OFFLINE_MODE) {
            startActivity(new Intent(this, MainOfflineActivity.class));
            finish();
            return;
        }
        initOnBarcode();

        editUsername.requestFocus();
        Preferences.processSoftKeyboard(this);

        // When Vars.idTerminal is 0, the options screen opens on every resume until that value
        // changes.
        if (0 == Vars.idTerminal) {
            onOptionsClick(null);
        }

    }

    /**
     * Set to this only by a volume key press, so that onPause keeps this activity as the scan
     * receiver while camera recognition runs. On any other pause the listener becomes null. The
     * field is cleared on each pause, so the hand-over covers one pause only.
     */
    MyBarcode.BarcodeListener dummyListener = null;

    @Override
    protected void onPause() {
        super.onPause();
        MyBarcode.barcodeListener = dummyListener;
        dummyListener = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ( (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP)){
            dummyListener = this;
            if (CameraAPIActivityStarter.startRecognition(this)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
