/*
 * Connects a Bluetooth barcode scanner through MyBluetoothUtils and reports the outcome as a
 * Crouton message.
 */
package ru.calrania.delfinmobile.utils;

import android.app.Activity;
import android.os.Handler;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;

public class CR40_BT_Utils {
    public static void initCR40_BT(final Activity activity, Handler handler) {
        // The activity and handler go into MyBluetoothUtils's static fields before findBT and
        // openBT run.
        MyBluetoothUtils._activity = activity;
        MyBluetoothUtils._handler = handler;
        // The device is looked up under one name first and, if that is not found, under a second
        // name.
        boolean found = MyBluetoothUtils.findBT("CR40_BT");
        if (!found)
            found = MyBluetoothUtils.findBT("C barcode scanner");
        try {
            MyBluetoothUtils.openBT();
            // Both messages are posted through the handler, so they are shown on its thread. On
            // IOException, all pending Croutons are cancelled before the error message appears.
            if (MyBluetoothUtils.isConnected())
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Crouton.makeText(activity, "Bluetooth сканер CR40_BT подключён", Style.CONFIRM).show();
                    }
                });
        } catch (IOException e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка подключения bluetooth сканера CR40_BT", Style.ALERT).show();
                    e.printStackTrace();
                }
            });
        }
    }
}
