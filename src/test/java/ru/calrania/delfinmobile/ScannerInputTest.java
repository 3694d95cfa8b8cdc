/*
 * Drives the login screen with each kind of scanner input the app accepts (hardware scanner
 * broadcasts, the clipboard, the camera opened by the volume key, a bonded Bluetooth scanner and a
 * USB CDC scanner) and checks that a scanned code logs in. The USB scanner is simulated by a
 * Robolectric shadow of UsbDeviceConnection. That shadow reads the static usbScanner, which
 * scannersAsDeclared replaces before each test. Tests that need a scanner mode commit it to the
 * "Prefs" preferences before building MainActivity. assertLogsIn waits until ModesActivity is
 * started and only then compares Vars.usercode.
 */
package ru.calrania.delfinmobile;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import ru.calrania.delfinmobile.activities.CameraAPIActivity;
import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.ModesActivity;
import ru.calrania.delfinmobile.activities.OptionsActivity;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Vars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Codes from every kind of scanner reach the screen in front; here the login screen, where a code logs in. */
@Config(shadows = ScannerInputTest.UsbScannerConnection.class)
public class ScannerInputTest extends AppTestBase {

    /** The USB scanner the test plugs in: the codes it will send, whether it is still plugged in, its serial (if any). */
    static final class UsbScanner {
        /**
         * Each element is returned by one bulkTransfer read; for example "1001\r\n" comes back as
         * a single 6-byte transfer.
         */
        final BlockingQueue<byte[]> codes = new LinkedBlockingQueue<>();
        /**
         * Cleared in unplug, after which reads return -1 and getSerial and getRawDescriptors
         * return null for any connection still holding this scanner.
         */
        volatile boolean attached = true;
        /**
         * Set to null to simulate a scanner with no serial number; getSerial then returns null
         * even while attached.
         */
        volatile String serial = "SN0001";
    }

    /**
     * Static because Robolectric constructs the shadow itself, so a test cannot pass its scanner
     * in; each shadow copies whatever instance is current when it is created.
     */
    static UsbScanner usbScanner;

    /** The scanner's end of a UsbDeviceConnection: its serial and descriptors while plugged in, and reads of its bulk IN endpoint. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbScannerConnection extends ShadowUsbDeviceConnection {
        /**
         * Captured at construction, so a connection opened during an earlier test keeps that
         * test's scanner, not the one created for the next test.
         */
        private final UsbScanner scanner = usbScanner;

        @Implementation
        protected String getSerial() {
            return scanner.attached ? scanner.serial : null;
        }

        @Implementation
        protected byte[] getRawDescriptors() {
            // A non-null 18-byte array while attached; once unplugged it is null, like the serial.
            return scanner.attached ? new byte[18] : null;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // OUT transfers fall through to the default shadow behaviour; only reads from the
            // scanner are simulated.
            if (endpoint.getDirection() != UsbConstants.USB_DIR_IN) return super.bulkTransfer(endpoint, buffer, length, timeout);
            if (!scanner.attached) return -1;
            try {
                // A positive timeout polls for that many milliseconds and yields null if nothing
                // is queued; zero or a negative timeout blocks until the test adds a code.
                byte[] code = timeout > 0 ? scanner.codes.poll(timeout, TimeUnit.MILLISECONDS) : scanner.codes.take();
                // -1 marks a failed or timed-out transfer to the caller.
                if (code == null) return -1;
                // Copies the whole code regardless of the length argument; the codes queued here
                // are 6 bytes.
                System.arraycopy(code, 0, buffer, 0, code.length);
                return code.length;
            } catch (InterruptedException e) {
                // An interrupted read is reported as a failed transfer rather than rethrown.
                return -1;
            }
        }
    }

    @Before
    public void scannersAsDeclared() {
        // A fresh scanner for each test, created before any activity can open a connection that
        // captures it.
        usbScanner = new UsbScanner();
        // Vars is static, so the scanner flags and the logged-in user would otherwise carry over
        // between tests; each test starts camera-only with no user.
        Vars.camerascanner = true;
        Vars.clipboardscannermode = false;
        Vars.bluetoothscanner = false;
        Vars.vcomscanner = false;
        Vars.usercode = "";
        // Drops croutons left queued by earlier tests so that texts() sees only this test's
        // messages.
        Crouton.cancelAllCroutons();
    }

    @After
    public void unplug() {
        // The old scanner is marked unplugged before scannersAsDeclared replaces it, so
        // connections still holding it stop getting codes.
        usbScanner.attached = false;
        scannersAsDeclared();
    }

    @Test
    public void hardwareScannerBroadcastsLogIn() throws Exception {
        login();
        // Each pair is a broadcast action and the extra key that carries the scanned code.
        String[][] scanners = {{"DELFIN", "DATA"}, {"android.intent.ACTION_DECODE_DATA", "barcode_string"},
                {"com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST", "EXTRA_BARCODE_DECODING_DATA"}};
        for (String[] scanner : scanners) {
            // Cleared each round so that assertLogsIn cannot pass on the previous broadcast's
            // login.
            Vars.usercode = "";
            app().sendBroadcast(new Intent(scanner[0]).putExtra(scanner[1], "1001"));
            assertLogsIn("1001");
        }
    }

    @Test
    public void copiedTextLogsInOnlyInClipboardScannerMode() throws Exception {
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        login();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "1001"));
        // Runs pending main-thread work; with clipboard mode off the copied code must leave
        // usercode empty.
        ShadowLooper.idleMainLooper();
        assertEquals("", Vars.usercode);

        prefs().putBoolean("clipboardscannermode", true).commit();
        // A new login screen is built after the commit so that it starts with clipboard mode on.
        login();
        clipboard.setPrimaryClip(ClipData.newPlainText("", "1001"));
        assertLogsIn("1001");
    }

    @Test
    public void optionsScannerTestSendsXchengCodesToTheOptionsScreen() throws Exception {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        // Finds the button by its label and clicks it.
        for (View v : views(options)) if ("Тест сканера".equals(text(v))) v.performClick();
        waitFor(() -> texts(options).contains("Через 15 секунд запустится"));

        // Finds the background thread by a stack frame in OptionsActivity, because the test has no
        // other reference to it.
        Thread sender = appThread("ru.calrania.delfinmobile.activities.OptionsActivity");
        sender.interrupt(); // ends its 15 s wait early; the code catches that and goes on
        try {
            waitFor(() -> texts(options).contains("Вы для прикола отсканировали ШК 9710000007749"));
        } finally {
            // It sends forever; stopped here so that it can't scan into the tests that follow.
            sender.setUncaughtExceptionHandler((t, e) -> { });
            sender.stop();
        }
    }

    @Test
    public void volumeKeyScansWithTheCameraAndLogsIn() throws Exception {
        // Granted first so that the volume key can open the camera screen without a permission
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = login();
        // Volume down on the login screen is what starts the camera scan screen.
        main.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        main.pause();
        CameraAPIActivity scan = follow(CameraAPIActivity.class);
        SurfaceView preview = (SurfaceView) ((ViewGroup) scan.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric creates no surface on its own; calling surfaceCreated on every registered
        // callback is what starts the preview.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(preview.getHolder());
        // Reads the private camera field to reach its Robolectric shadow.
        Camera camera = ReflectionHelpers.getField(scan, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        shadowOf(camera).invokePreviewCallback(frame(null)); // pointed at no code
        ShadowLooper.idleMainLooper();
        // A frame with no readable code must leave the scan screen open.
        assertFalse(scan.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame("1001"));
        assertLogsIn("1001");
        assertTrue(scan.isFinishing());
        assertTrue(shadowOf(camera).isReleased());
        // After the scan the camera is released and the login screen is again the barcode
        // listener.
        assertSame(main.get(), MyBarcode.barcodeListener);
    }

    @Test
    public void pairedCr40SendsCodesThatLogIn() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The name set here appears in the connection message the test waits for.
        BluetoothDevice cr40 = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(cr40).setName("CR40_BT");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(cr40));
        prefs().putBoolean("bluetoothscanner", true).commit();
        MainActivity main = login().get();
        waitFor(() -> texts(main).contains("Bluetooth сканер CR40_BT подключён"));

        // Robolectric exposes the writing end of the socket's input stream; bytes written here are
        // what the app reads from the scanner.
        PipedOutputStream sent = shadowOf(cr40.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
        try {
            // The code ends with CR LF, the same framing the USB tests use.
            sent.write("1001\r\n".getBytes());
            sent.flush();
            assertLogsIn("1001");
        } finally {
            sent.close(); // the scanner hangs up: its reader sees the end of the stream
        }
    }

    @Test
    public void usbScannerIsReadOnceTheUserAllowsIt() throws Exception {
        UsbManager usb = (UsbManager) app().getSystemService(Context.USB_SERVICE);
        UsbDevice scanner = cdcScanner();
        shadowOf(usb).addOrUpdateUsbDevice(scanner, false);
        prefs().putBoolean("vcomscanner", true).commit();
        MainActivity main = login().get();
        ShadowLooper.idleMainLooper();
        // The device was added without permission, so the login screen reports that it cannot use
        // it.
        assertTrue(texts(main).contains("Нет разрешения для работы с USB устройством"));

        // The user allows it: the system grants and sends the app's PendingIntent with the grant filled in.
        shadowOf(usb).addOrUpdateUsbDevice(scanner, true);
        // FLAG_NO_CREATE returns the PendingIntent the app registered for this action, or null if
        // it never asked; assertNotNull proves the app requested permission.
        PendingIntent asked = PendingIntent.getBroadcast(app(), 0, new Intent("com.android.example.USB_PERMISSION"),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertNotNull(asked);
        // The device and the grant go in as fill-in extras, the way the system answers when the
        // user allows.
        asked.send(app(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, scanner).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        // Queued only after the grant; the shadow's read hands the code over whenever the app
        // polls or blocks for it.
        usbScanner.codes.add("1001\r\n".getBytes());
        assertLogsIn("1001");
    }

    @Test
    public void allowedUsbScannerIsReadFromTheStart() throws Exception {
        // Added with permission already granted, so the app can open the device without asking.
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(cdcScanner(), true);
        prefs().putBoolean("vcomscanner", true).commit();
        login();
        usbScanner.codes.add("1001\r\n".getBytes());
        assertLogsIn("1001");
    }

    @Test
    public void missingScannersShowTheirErrors() throws Exception {
        prefs().putBoolean("vcomscanner", true).commit();
        MainActivity main = login().get();
        ShadowLooper.idleMainLooper();
        // No USB device is registered in this test, so USB mode reports that no COM device was
        // found.
        assertTrue(texts(main).contains("Не найдено ни одного COM устройства"));

        prefs().putBoolean("vcomscanner", false).putBoolean("bluetoothscanner", true).commit();
        MainActivity again = login().get();
        // No bonded device is set here, so Bluetooth mode ends in the connection error, which
        // still names CR40_BT.
        waitFor(() -> texts(again).contains("Ошибка подключения bluetooth сканера CR40_BT"));
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences.Editor prefs() {
        // The preference file the tests commit scanner modes to before building the login screen.
        return app().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit();
    }

    private static ActivityController<MainActivity> login() {
        // setup runs create, start and resume.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** The code logged in: the login screen stored it and opened the modes of that user. */
    private static void assertLogsIn(String user) throws InterruptedException {
        // An array so that the lambda can change it.
        boolean[] opened = {false};
        waitFor(() -> {
            // Drains the started intents until a ModesActivity start is seen; other starts in
            // between, such as the camera screen, are skipped.
            for (Intent i = nextStarted(); i != null && !opened[0]; i = nextStarted())
                opened[0] = ModesActivity.class.getName().equals(i.getComponent().getClassName());
            return opened[0];
        });
        // Checked only after ModesActivity opens, so the stored code is the one the login used.
        assertEquals(user, Vars.usercode);
    }

    private static List<View> views(Activity activity) {
        // Breadth-first walk: children are appended to the list being iterated, so the index loop
        // reaches every view under the decor view, the decor view first.
        List<View> all = new ArrayList<>(Collections.singleton(activity.getWindow().getDecorView()));
        for (int n = 0; n < all.size(); n++)
            if (all.get(n) instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) all.get(n)).getChildCount(); i++) all.add(((ViewGroup) all.get(n)).getChildAt(i));
        return all;
    }

    private static String text(View v) {
        // null for views without text, so callers can skip them.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    /** The texts on the screen, croutons included. */
    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (View v : views(activity)) if (text(v) != null) texts.add(text(v));
        return texts;
    }

    private static Thread appThread(String inClass) throws InterruptedException {
        // Polls every 10 ms for up to 500 tries (about 5 s) for any thread with a frame in a class
        // whose name starts with inClass; nested and lambda classes share that prefix and match
        // too.
        for (int i = 0; i < 500; i++) {
            for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement e : t.getValue()) if (e.getClassName().startsWith(inClass)) return t.getKey();
            Thread.sleep(10);
        }
        throw new AssertionError("no thread of " + inClass);
    }

    /** A 640x480 NV21 preview frame, white, with a CODE_128 code level on the portrait screen (upright in the frame). */
    private static byte[] frame(String code) throws Exception {
        int width = 640, height = 480;
        // NV21 is a full Y plane of 640*480 = 307200 bytes followed by interleaved VU at a quarter
        // of that per channel, 153600 bytes, 460800 in all.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // Y of 255 is full brightness, so the frame is white.
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        // Chroma 128 is neutral, so the frame carries no colour.
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        if (code != null) {
            // The code is drawn 400 wide and 300 tall.
            BitMatrix bars = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 400, 300);
            for (int y = 0; y < bars.getHeight(); y++)
                for (int x = 0; x < bars.getWidth(); x++)
                    if (bars.get(x, y)) nv21[(40 + x) * width + 170 + y] = 0;
        }
        return nv21;
    }

    /** A USB CDC scanner: a communication interface, then a data interface whose first endpoint is bulk IN. */
    private static UsbDevice cdcScanner() {
        UsbInterface comm = new UsbInterface(0, 0, "CDC", UsbConstants.USB_CLASS_COMM, 2, 1);
        // Endpoint address 0x83 has bit 7 set, which makes it an IN endpoint.
        comm.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 10)});
        UsbInterface data = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // 0x81 is bulk IN, the endpoint the scanner's codes are read from; 0x02 is bulk OUT.
        data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "CDC", 0x80, 50);
        config.setInterfaces(new Parcelable[]{comm, data});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1eab, 0x1a06, UsbConstants.USB_CLASS_COMM, 0, 0, "Newland", "Scanner", "1.00",
                new UsbConfiguration[]{config}, "SN0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                // The same serial as UsbScanner's default, so device and connection agree unless a
                // test changes the connection's.
                return "SN0001";
            }
        });
    }

    @Test
    public void usbScannerWithoutASerialNumberIsReadToo() throws Exception {
        // Only the connection's serial is cleared; the device built by cdcScanner still reports
        // SN0001.
        usbScanner.serial = null;
        shadowOf((UsbManager) app().getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(cdcScanner(), true);
        prefs().putBoolean("vcomscanner", true).commit();
        login();
        usbScanner.codes.add("1001\r\n".getBytes());
        assertLogsIn("1001");
    }
}
