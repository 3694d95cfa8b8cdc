/*
 * Finds an attached USB communications-class device, picks a CDC data interface and a bulk IN
 * endpoint on it, and reads barcode text from it on a background thread. init stores the handler
 * and UsbManager in static fields that the read loops and usbReceiver share, so it must run before
 * any permission broadcast arrives. With permission already held, init opens the device and starts
 * reading at once. Without it, init requests permission, and usbReceiver opens the device and
 * starts its own loop when the grant broadcast arrives. Each read is posted to the handler,
 * stripped of CR, LF and NUL characters, and passed to MyBarcode.barcodeListener if it is
 * non-empty and a listener is set.
 */
package ru.calrania.delfinmobile.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.HashMap;
import java.util.Iterator;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import ru.calrania.delfinmobile.receivers.MyBarcode;

public class VCOM_Utils {
  /**
   * Thread on which decoded text reaches the listener; set by init before any read starts.
   */
  static Handler _handler;
  static UsbManager manager;
  /**
   * Shared by init and usbReceiver; the receiver replaces device and endpoint with its own
   * choices.
   */
  static UsbDevice device;
  static UsbEndpoint endpoint;
  static UsbDeviceConnection connection;



  private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
  /**
   * Completes the permission request made by init, using the manager and handler that init stored.
   */
  private static final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (ACTION_USB_PERMISSION.equals(action)) {
        synchronized (this) {
          device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
            if (device != null) {
              // Takes interface index 1 and its first endpoint, not the CDC data interface and
              // bulk IN endpoint that init selected.
              UsbInterface intf = device.getInterface(1);
              endpoint = intf.getEndpoint(0);
              connection = manager.openDevice(device);
              connection.claimInterface(intf, true);
              new Thread(new Runnable() {
                @Override
                public void run() {
                  while (true) {
                    final byte[] buffer = new byte[100];
                    // The returned length is not checked, so a buffer left all zeros strips to an
                    // empty string and is dropped at the length test.
                    connection.bulkTransfer(endpoint, buffer, 100, -1);
                    _handler.post(new Runnable() {
                      @Override
                      public void run() {
                        // Example: bytes "4607\r\n" followed by 94 zero bytes become "4607".
                        String s = new String(buffer).replace("\r", "").replace("\0", "").replace("\n", "");
                        if (s.length() > 0) {
                          if (MyBarcode.barcodeListener != null)
                            MyBarcode.barcodeListener.onBarcode(s);
                        }
                      }
                    });
                  }
                }
              }).start();
            }
          } else {
            // When permission is refused, the receiver registers itself again and asks the user
            // once more.
            PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
            IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
            context.registerReceiver(usbReceiver, filter);
            manager.requestPermission(device, permissionIntent);
          }
        }
      }
    }
  };


  /**
   * Each failed step shows an alert through runOnUiThread and returns without reading, so init
   * does not have to run on the UI thread.
   */
  public static void init(final Activity activity, Handler handler) {
    _handler = handler;
    manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
    device = null;
    HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
    String s = " ";
    Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
    // If several communications devices are found, the last one iterated is kept.
    while (deviceIterator.hasNext()) {
      UsbDevice aDevice = deviceIterator.next();
      s += " " + aDevice.getProductName() + " " + aDevice.getVendorId() + " " + aDevice.getProductId() + " " + aDevice.getDeviceName() + " " + aDevice.getManufacturerName() + " " + aDevice.getDeviceClass() + ";;;";
      if (aDevice.getDeviceClass() == UsbConstants.USB_CLASS_COMM) device = aDevice;
    }

    if (device == null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Crouton.makeText(activity, "Не найдено ни одного COM устройства", Style.ALERT).show();
        }
      });
      return;
    }

    UsbInterface usbInterface = null;
    // The last CDC data interface wins.
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface uf = device.getInterface(i);
      if (uf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) usbInterface = uf;
    }
    if (usbInterface == null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Crouton.makeText(activity, "Устройство не поддерживает CDC", Style.ALERT).show();
        }
      });
      return;
    }

    endpoint = null;
    // The last bulk IN endpoint wins.
    for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
      UsbEndpoint enp = usbInterface.getEndpoint(i);
      if (enp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && enp.getDirection() == UsbConstants.USB_DIR_IN) endpoint = enp;
    }
    if (endpoint == null) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Crouton.makeText(activity, "Не удалось найти подходящий endpoint", Style.ALERT).show();
        }
      });
      return;
    }

    // This path only requests permission and returns; usbReceiver starts reading once it is granted.
    if (!manager.hasPermission(device)) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Crouton.makeText(activity, "Нет разрешения для работы с USB устройством", Style.ALERT).show();
        }
      });
      // FLAG_MUTABLE lets the system add the device and the granted flag as extras, which
      // usbReceiver reads.
      PendingIntent permissionIntent = PendingIntent.getBroadcast(activity, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_MUTABLE);
      // Registering on the application context keeps the receiver from being tied to this
      // activity.
      activity.getApplicationContext().registerReceiver(usbReceiver, new IntentFilter(ACTION_USB_PERMISSION));
      manager.requestPermission(device, permissionIntent);
      return;
    }

    // Permission is already held here, so the device is opened directly and the read loop starts
    // without a broadcast.
    connection = manager.openDevice(device);
    connection.claimInterface(usbInterface, true);

    new Thread(new Runnable() {
      @Override
      public void run() {
        // The loop stops once the device is gone and its descriptors can't be read. getSerial()
        // can't tell: it is null from the start for a device without a serial number.
        while (connection.getRawDescriptors() != null) {

          byte[] barcodeData = new byte[63];
          // The 500 ms timeout makes the loop wake up regularly to recheck the descriptors; a
          // timeout or error returns len <= 0 and nothing is posted.
          int len = connection.bulkTransfer(endpoint, barcodeData, barcodeData.length, 500);
          if (len > 0) {
            _handler.post(new Runnable() {
              @Override
              public void run() {
                // The whole buffer is decoded, not just len bytes, and the unused zero bytes are
                // removed by the NUL replacement.
                String s = new String(barcodeData).replace("\r", "").replace("\0", "").replace("\n", "");
                if (s.length() > 0) {
                  if (MyBarcode.barcodeListener != null)
                    MyBarcode.barcodeListener.onBarcode(s);
                }
              }
            });
          }
        }
      }
    }).start();

  }


}
