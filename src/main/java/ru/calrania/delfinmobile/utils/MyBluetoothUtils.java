package ru.calrania.delfinmobile.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

import ru.calrania.delfinmobile.receivers.MyBarcode;

/**
 * Static holder for one paired bluetooth SPP barcode reader: reads its codes line by line on a
 * background thread and posts each non-empty one to MyBarcode.barcodeListener through _handler.
 */
public class MyBluetoothUtils {
    static Activity _activity;
    static Handler _handler;

    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static BluetoothDevice device;
    private static BluetoothSocket socket;

    // Looks the device up by name among the paired ones; false if there is no such device.
    static boolean findBT(String name) {
        device = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) return false;
        try {
            for (BluetoothDevice d : adapter.getBondedDevices()) {
                if (name.equals(d.getName())) {
                    device = d;
                    return true;
                }
            }
        } catch (SecurityException e) {
            // no bluetooth permission: treated as not found
        }
        return false;
    }

    static void openBT() throws IOException {
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (device == null) throw new IOException("Bluetooth сканер не найден среди сопряжённых устройств");

        BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
        s.connect();
        socket = s;

        final BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream()));
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        final String code = line.trim();
                        if (code.length() == 0) continue;
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (MyBarcode.barcodeListener != null)
                                    MyBarcode.barcodeListener.onBarcode(code);
                            }
                        });
                    }
                } catch (IOException e) {
                    // socket closed
                }
            }
        }).start();
    }

    static boolean isConnected() {
        return socket != null && socket.isConnected();
    }
}
