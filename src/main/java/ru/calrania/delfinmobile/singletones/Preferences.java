/*
 * Persists app settings in the private SharedPreferences file "Prefs" by copying values between it
 * and the static fields of Network and Vars. readPreferences loads each key, using the field's
 * current value as the default when the key is absent. It then starts support for whichever
 * Bluetooth or VCOM scanner is enabled. writePreferences stores the same fields back, and
 * processSoftKeyboard shows or hides the keyboard according to the softkeyboard flag.
 */
package ru.calrania.delfinmobile.singletones;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import ru.calrania.delfinmobile.utils.CR40_BT_Utils;
import ru.calrania.delfinmobile.utils.MyKeyboard;
import ru.calrania.delfinmobile.utils.VCOM_Utils;

public class Preferences {
    private static final Preferences ourInstance = new Preferences();

    private static final String APP_PREFERENCES = "Prefs";

    /**
     * Reads and writes go through the same file name, so keys written by writePreferences are the
     * ones readPreferences finds.
     */
    private static SharedPreferences getPreferences(Activity activity) {
        return activity.getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void readPreferences(final Activity activity) {
        SharedPreferences sharedPreferences = getPreferences(activity);

        // Each missing key leaves its field unchanged, so on a fresh install the port stays 3145.
        Network.baseUrl = sharedPreferences.getString("baseurl", Network.baseUrl);
        Network.port = sharedPreferences.getInt("port", Network.port);

        Vars.hostNickname = sharedPreferences.getString("hostNickname", Vars.hostNickname);

        // When the key is missing, an empty string is passed to readFromString.
        Vars.alternateHosts.readFromString( sharedPreferences.getString("alternateHosts", "") );

        Vars.idTerminal = sharedPreferences.getInt("idterminal", Vars.idTerminal);

        Vars.camerascanner = sharedPreferences.getBoolean("camerascanner", Vars.camerascanner);
        Vars.softkeyboard = sharedPreferences.getBoolean("softkeyboard", Vars.softkeyboard);
        Vars.smallscreen = sharedPreferences.getBoolean("smallscreen", Vars.smallscreen);
        Vars.clipboardscannermode = sharedPreferences.getBoolean("clipboardscannermode", Vars.clipboardscannermode);
        Vars.bluetoothscanner = sharedPreferences.getBoolean("bluetoothscanner", Vars.bluetoothscanner);
        Vars.vcomscanner = sharedPreferences.getBoolean("vcomscanner", Vars.vcomscanner);

        Vars.licenseType = sharedPreferences.getString("licenseType", Vars.licenseType);
        Vars.licenseDateEnd = sharedPreferences.getString("licenseDateEnd", Vars.licenseDateEnd);

        if (Vars.bluetoothscanner) {
            // The Handler is created before the worker thread starts because new Handler() binds
            // to the calling thread's Looper. The worker thread has no Looper of its own.
            final Handler h = new Handler();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    CR40_BT_Utils.initCR40_BT(activity, h);
                }
            }).start();
        }
        // Unlike the Bluetooth scanner, the VCOM scanner is initialised synchronously on the
        // calling thread.
        if (Vars.vcomscanner)
            VCOM_Utils.init(activity, new Handler());

        // OFFLINE_MODE is assigned only when the key has been stored, so a null value means "never
        // set" and survives a read.
        if (sharedPreferences.contains("OFFLINE_MODE")) Vars.OFFLINE_MODE = sharedPreferences.getBoolean("OFFLINE_MODE", false);
    }

    public static void writePreferences(Activity activity) {
        SharedPreferences sharedPreferences = getPreferences(activity);
        SharedPreferences.Editor ed = sharedPreferences.edit();

        ed.putString("baseurl", Network.baseUrl);
        ed.putInt("port", Network.port);
        ed.putString("hostNickname", Vars.hostNickname);

        ed.putString("alternateHosts", Vars.alternateHosts.writeToString() );

        ed.putInt("idterminal", Vars.idTerminal);

        ed.putBoolean("camerascanner", Vars.camerascanner);
        ed.putBoolean("softkeyboard", Vars.softkeyboard);
        ed.putBoolean("smallscreen", Vars.smallscreen);
        ed.putBoolean("clipboardscannermode", Vars.clipboardscannermode);
        ed.putBoolean("bluetoothscanner", Vars.bluetoothscanner);
        ed.putBoolean("vcomscanner", Vars.vcomscanner);

        ed.putString("licenseType", Vars.licenseType);
        ed.putString("licenseDateEnd", Vars.licenseDateEnd);

        // A null OFFLINE_MODE is not written, which keeps the key absent, so the next read leaves
        // the field null again.
        if (Vars.OFFLINE_MODE != null) ed.putBoolean("OFFLINE_MODE", Vars.OFFLINE_MODE);

        // apply commits asynchronously and reports no success or failure.
        ed.apply();
    }

    public static void processSoftKeyboard(final Activity activity) {
        if (Vars.softkeyboard) {
            // Showing the keyboard is delayed by 500 ms, while hiding it happens immediately.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MyKeyboard.showKeyboard(activity);
                }
            }, 500);
        }
        else MyKeyboard.hideKeyboard(activity);
    }
}
