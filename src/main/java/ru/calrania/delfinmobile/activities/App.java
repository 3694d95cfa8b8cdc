/*
 * Application-wide setup that runs once per process, before any activity. It installs a crash
 * handler that opens a log-sending screen and then kills the process. It also creates the shared
 * Volley queue and photo sender held in static fields of Network. Barcodes from several sources go
 * to whatever listener MyBarcode.barcodeListener holds at that moment. Clipboard changes count
 * only while Vars.clipboardscannermode is set. Three broadcast receivers each match their own
 * intent action and extra key. They are registered on the application context and not
 * unregistered, so they last as long as the process.
 */
package ru.calrania.delfinmobile.activities;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.android.volley.toolbox.Volley;

import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.DefectivePhotosSender;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        // Becomes the default for every thread without its own handler, replacing any earlier
        // default.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                handleUncaughtException(thread, e);
            } });

        // Network.requestQueue and defectivePhotosSender are ready before the first activity
        // starts, since Application.onCreate runs first.
        Network.requestQueue = Volley.newRequestQueue(this);

        Network.defectivePhotosSender = new DefectivePhotosSender(this);

        ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
        cm.addPrimaryClipChangedListener(new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                if (MyBarcode.barcodeListener != null) {
                    if (Vars.clipboardscannermode) {
                        ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                        // getText is null for an empty clip, so such changes are dropped rather
                        // than passed on.
                        if (cm.getText() != null) MyBarcode.barcodeListener.onBarcode(cm.getText().toString());
                    }
                }
            }
        });

        initUrovo();
        initxcheng();
        initNikolay();
    }

    private void initNikolay() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String barcodeStr = intent.getStringExtra("DATA");
                // The receiver runs on the main thread, so this Handler uses the main looper and
                // hands the barcode over on a later turn of that loop. barcodeStr is null if the
                // intent lacks the extra, and the listener gets that null.
                new Handler().post(new Runnable(){
                    @Override
                    public void run() {
                        if (MyBarcode.barcodeListener != null) {
                            MyBarcode.barcodeListener.onBarcode(barcodeStr);
                        }
                    }
                });
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // Matches the custom "DELFIN" action and reads the barcode from the "DATA" extra.
        intentFilter.addAction("DELFIN");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void initUrovo() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String barcodeStr = intent.getStringExtra("barcode_string");
                new Handler().post(new Runnable(){
                    @Override
                    public void run() {
                        if (MyBarcode.barcodeListener != null) {
                            MyBarcode.barcodeListener.onBarcode(barcodeStr);
                        }
                    }
                });
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.ACTION_DECODE_DATA");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    private void initxcheng() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String barcodeStr = intent.getStringExtra("EXTRA_BARCODE_DECODING_DATA");
                new Handler().post(new Runnable(){
                    @Override
                    public void run() {
                        if (MyBarcode.barcodeListener != null) {
                            MyBarcode.barcodeListener.onBarcode(barcodeStr);
                        }
                    }
                });
            }
        };
        // Matches this scanner broadcast action and reads the barcode from the
        // "EXTRA_BARCODE_DECODING_DATA" extra.
        IntentFilter intentFilter = new IntentFilter("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST");
        intentFilter.addAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST");
        registerReceiver(broadcastReceiver, intentFilter);
    }

    public boolean isUIThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * The trace is printed first. The log screen is then started on the main thread, directly when
     * already there and otherwise by posting to the main looper.
     */
    public void handleUncaughtException(Thread thread, Throwable e) {
        e.printStackTrace();

        if (isUIThread()) {
            invokeLogActivity();
        }
        else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    invokeLogActivity();
                }
            });
        }
    }

    private void invokeLogActivity() {
        Intent intent = new Intent();
        intent.setAction("com.mydomain.SEND_LOG");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // required when starting from Application
        startActivity(intent);

        // Ends the process with status 1 right after handing the launch request to the system, so
        // the crashed app does not keep running.
        System.exit(1); // kill off the crashed app
    }


}
