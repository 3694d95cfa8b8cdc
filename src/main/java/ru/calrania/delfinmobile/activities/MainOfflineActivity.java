/*
 * Shows the app's start screen while the device waits for a computer link, and reports link state
 * and messages from a local HTTP server. onCreate creates the shared server in Network.httpServer
 * on first entry only, and points Network's static address and port at it. A broadcast receiver
 * re-checks interface addresses on tethering and connectivity changes. Each resume installs a
 * Handler on the server, whose message codes update the status line, prepend log lines or open
 * other screens. Scanned barcodes only raise a notice, and the volume keys start camera
 * recognition.
 */
package ru.calrania.delfinmobile.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.httpserver.MyHTTPServer;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;

public class MainOfflineActivity extends AppCompatActivity implements MyBarcode.BarcodeListener
{
    private TextView textNetworkState;
    private TextView textLog;
    /**
     * Holds this only from a volume-key press to the next onPause, which copies it into
     * MyBarcode.barcodeListener so scans from the camera screen still reach here; at any other
     * pause it is null and the listener is cleared.
     */
    MyBarcode.BarcodeListener dummyListener = null;
    /**
     * Kept so onDestroy can unregister the same instance registered in onCreate.
     */
    private BroadcastReceiver tetheringReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_offline);

        String versionName = BuildConfig.VERSION_NAME;
        TextView textAppVersion = (TextView) findViewById(R.id.textAppVersion);
        textAppVersion.setText(String.format("Версия: %s ", versionName));

        textNetworkState = (TextView) findViewById(R.id.textNetworkState);
        textLog = (TextView) findViewById(R.id.textLog);

        registerTetheringReceiver();

        // The server sits in a static field, so it outlives this activity: a later onCreate reuses
        // it and the port read below stays the same.
        if (Network.httpServer == null) {
            Network.httpServer = new MyHTTPServer(getApplicationContext());
        }
        // The app's own requests (getdocrow, getlabelinfo, putdocrow) go to that server. Only the
        // statics change; the saved WMS settings stay as they are.
        Network.baseUrl = "127.0.0.1";
        // Read after the null check, so the port always belongs to the server instance actually
        // held in Network.httpServer.
        Network.port = Network.httpServer.getListeningPort();
    }

    // проверка на соединение через шнур. Принимать только те ip, которые относятся к этому соединению
    private void registerTetheringReceiver() {
        IntentFilter tetherFilter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
        tetherFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        // Registered in onCreate and removed in onDestroy, so the status line keeps updating while
        // the activity is stopped but not destroyed.
        registerReceiver(tetheringReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Set on the first matching address; the inner break and the check below end both
                // loops.
                boolean flagOk = false;
                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress()) {
                                // Only an exact text match of a non-loopback address with this
                                // fixed literal counts as connected; any other address leaves the
                                // flag false.
                                if ("192.168.42.129".contentEquals(inetAddress.getHostAddress())) {
                                    textNetworkState.setText("Сопряжено с компьютером");
                                    textNetworkState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
                                    flagOk = true;
                                    break;
                                }
                            }
                        }
                        if (flagOk) break;
                    }
                } catch (SocketException ex) {
                }
                if (!flagOk) {
                    // Runs on every broadcast with no matching address, so the server's command
                    // read mode is reset each time the link is found missing, not only on a
                    // change.
                    Network.httpServer.resetCommandsReadMode();
                    textNetworkState.setText("Отсутствует подключение к компьютеру, проверьте кабель и настройки Tethering (USB-модем). \u2699\ufe0f");
                    textNetworkState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorAccent, null));
                }
            }
        }, tetherFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(tetheringReceiver);
        super.onDestroy();
    }

    @Override
    public void onBarcode(String barcode) {
        // Clears earlier notices so only the newest scan is shown.
        Crouton.cancelAllCroutons();
        Crouton.makeText(this, "Вы для прикола отсканировали ШК " + barcode, Style.INFO).show();
    }

    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reclaims the shared listener, which other screens set for themselves while they are in
        // front.
        initOnBarcode();
        // мониторинг состояний после сопряжения
        Network.httpServer.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // New lines are inserted at index 0, so the newest entry stays at the top of the
                // log.
                StringBuilder s = new StringBuilder(textLog.getText());
                // Code 1 means the server is waiting for commands; msg.obj carries the status text
                // shown in the network line.
                if (msg.what == 1) {
                    s.insert(0, "Ждём команд оператора Дел&Фин\n");
                    textLog.setText(s);
                    textNetworkState.setText((String) msg.obj);
                    textNetworkState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorGood1, null));
                } else {
                    // Every other code logs msg.obj first. Code 2 then opens the document rows,
                    // code 3 replaces the whole log with msg.obj, and code 4 opens the APK
                    // updater; any other code only logs.
                    s.insert(0, msg.obj + "\n");
                    textLog.setText(s);
                    if (msg.what == 2) {
                        textNetworkState.setText("Отключено от Дел&Фин");
                        textNetworkState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
                        Intent intent = new Intent(MainOfflineActivity.this, DocRowsActivity.class);
                        startActivity(intent);
                    } else if (msg.what == 3) {
                        textNetworkState.setText("Отключено от Дел&Фин");
                        textNetworkState.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorPrimaryDark, null));
                        textLog.setText((String) msg.obj);
                    } else if (msg.what == 4) {
                        Intent intent = new Intent(MainOfflineActivity.this, ApkUpdaterActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });
        // Runs on every resume, after the new handler is in place on the server.
        Network.httpServer.readServerSharedPreferences();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After a volume key the listener stays this activity; otherwise it is nulled. The reset
        // below makes the next pause clear it unless a key is pressed again.
        MyBarcode.barcodeListener = dummyListener;
        dummyListener = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // If recognition does not start, the key falls through to the default handling, such as
        // changing the volume.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            dummyListener = this;
            if (CameraAPIActivityStarter.startRecognition(this)) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Opens the general system settings screen, from which tethering can be switched on.
     */
    public void onNetworkSettingsClick(View view) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_SETTINGS);
        startActivity(intent);
    }
}
