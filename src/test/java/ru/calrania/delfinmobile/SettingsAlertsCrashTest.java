/*
 * Exercises the settings screen, server alerts and crash reporting against the test server held in
 * wms, whose JSON state the tests read and change while holding its lock. Settings are saved only
 * with the accepted password, and the device settings fetched from the server are then applied to
 * Vars and the preferences. A server error on that fetch must not be reported as applied. Further
 * tests follow an update download to the installer intent, an alert from display to being marked
 * read, and a main-thread crash through the app's handler to the report screen, which copies,
 * shares and uploads its log. Helpers find views by their text and read the app's preferences and
 * clipboard.
 */
package ru.calrania.delfinmobile;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.TimeUnit;

import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.ModesActivity;
import ru.calrania.delfinmobile.activities.OptionsActivity;
import ru.calrania.delfinmobile.activities.ReportFailActivity;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.DeviceUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class SettingsAlertsCrashTest extends AppTestBase {


    private static void tap(Activity a, String text) {
        // Clicks the view showing that text, searched for from the decor view down.
        byText(a.getWindow().getDecorView(), text).performClick();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static SharedPreferences prefs() {
        // The same preference file the tests check the saved settings in.
        return RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
    }

    private static String clip() {
        ClipboardManager cm = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Expects a clip to have been set; with no primary clip this throws.
        return cm.getPrimaryClip().getItemAt(0).getText().toString();
    }

    private OptionsActivity openOptions() throws Exception {
        // The settings screen is reached through the login screen's button, so each of these tests
        // starts there.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(main, "Настройки");
        return follow(OptionsActivity.class);
    }

    @Test
    public void settingsAreSavedOnlyWithThePasswordAndTheDeviceSettingsComeFromTheServer() throws Exception {
        // The server state is changed while holding its lock, as everywhere in this class.
        synchronized (wms.getState()) {
            wms.getState().getJSONObject("settings").put("smallscreen", 1);
        }
        // Cleared so that the later assertTrue shows the value came from the server's settings.
        Vars.smallscreen = false;
        OptionsActivity o = openOptions();
        assertEquals("127.0.0.1", ((EditText) o.findViewById(R.id.editBaseUrl)).getText().toString());
        type(o, R.id.editIdTerminal, "7");
        type(o, R.id.editNickname, "Основной");

        type(o, R.id.editPasswordOptions, "1111");
        tap(o, "Сохранить");
        waitFor(() -> shows(o, "Неправильный пароль"));
        // The wrong password saves nothing: idterminal keeps 1, not the typed 7.
        assertEquals(1, prefs().getInt("idterminal", 0));

        type(o, R.id.editPasswordOptions, "1357");
        tap(o, "Сохранить");
        waitFor(() -> shows(o, "Настройки сохранены"));
        assertEquals(7, prefs().getInt("idterminal", 0));
        // Advances the main looper 1.2 s so that the delayed device-settings request runs.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        waitFor(() -> shows(o, "Параметры устройства установлены с сервера WMS"));
        assertTrue(Vars.smallscreen);
        assertTrue(prefs().getBoolean("smallscreen", false));
        String hosts = prefs().getString("alternateHosts", "");
        // Entries are nickname;host;port; and the current host is saved first under the nickname
        // typed above.
        assertTrue(hosts, hosts.startsWith("Основной;127.0.0.1;" + wms.getPort() + ";"));
        assertTrue(hosts, hosts.contains("Склад 2;192.0.2.20;3145;"));
        // The stand-in grants no licence: the fields are shown as it gave them, empty.
        assertTrue(((TextView) o.findViewById(R.id.textLicenseInfo)).getText().toString().endsWith("Тип: \nДействует до: "));

        // A saved host is picked into the form.
        tap(o, "Выбрать");
        Dialog d = ShadowDialog.getLatestDialog();
        ShadowLooper.idleMainLooper();
        View row = byText(d.getWindow().getDecorView(), "Склад 2");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertEquals("192.0.2.20", ((EditText) o.findViewById(R.id.editBaseUrl)).getText().toString());
        assertEquals("3145", ((EditText) o.findViewById(R.id.editPort)).getText().toString());

        // The device id is shown, and copied on the second tap.
        String uid = DeviceUID.getDeviceUID(o);
        // The first tap shows the device id; the second copies it.
        tap(o, "Номер терминала");
        ShadowLooper.idleMainLooper();
        assertTrue(shows(o, uid));
        tap(o, "Номер терминала");
        ShadowLooper.idleMainLooper();
        assertTrue(shows(o, "Скопировано в буфер обмена"));
        assertEquals(uid, clip());
    }

    @Test
    public void aServerErrorOnTheDeviceSettingsIsNotReportedAsApplied() throws Exception {
        synchronized (wms.getState()) {
            wms.getState().remove("settings"); // the stand-in then answers getsetting with an error and no data
        }
        OptionsActivity o = openOptions();
        type(o, R.id.editPasswordOptions, "1357");
        tap(o, "Сохранить");
        waitFor(() -> shows(o, "Настройки сохранены"));
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        // The error text shown is the exception message from the failed fetch.
        waitFor(() -> shows(o, "Index 0 out of range"));
        // The applied message must not appear after the error.
        assertFalse(shows(o, "Параметры устройства установлены"));
    }

    @Test
    public void updateDownloadsTheApkAndHandsItToTheInstaller() throws Exception {
        OptionsActivity o = openOptions();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // past MyLocker's 3 s lock
        tap(o, "Обновить");
        // The host's permission dialogs: the user allows both. The system ends its pending request
        // before it hands on the answer, else the next request is answered at once with nothing.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(o).getLastRequestedPermission().requestedPermissions[0]);
        // Clears the activity's private pending-request flag before the first answer so that the
        // second permission request is actually made.
        ReflectionHelpers.setField(o, "mHasCurrentPermissionsRequest", false);
        o.onRequestPermissionsResult(789, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(o).getLastRequestedPermission().requestedPermissions[0]);
        o.onRequestPermissionsResult(790, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        final Intent[] install = new Intent[1];
        // Polls the started intents until one appears, expected to be the installer's.
        waitFor(() -> (install[0] = nextStarted()) != null);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install[0].getAction());
        assertEquals("content://ru.agilewms.mobile.provider/files/wms.apk", install[0].getData().toString());
        // The read grant lets the installer open the content URI.
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        byte[] served = Files.readAllBytes(new File(folder.getRoot(), "wms/wms.apk").toPath());
        // The saved apk must match, byte for byte, the file the server served from its folder.
        assertArrayEquals(served, Files.readAllBytes(new File(o.getFilesDir(), "wms.apk").toPath()));
    }

    @Test
    public void anAlertIsShownUntilReadAndThenNoLongerSent() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        type(main, R.id.editUserName, "1002");
        // Enter on the user field logs in as user 1002.
        main.findViewById(R.id.editUserName).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        follow(ModesActivity.class);
        // One second of main-looper time lets the alert check after login run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ImportantMessageActivity alert = follow(ImportantMessageActivity.class);
        assertEquals("Инвентаризация", ((TextView) alert.findViewById(R.id.textSubject)).getText().toString());
        assertTrue(shows(alert, "Сегодня в 15:00 инвентаризация зоны A"));
        assertEquals("02.06.2025 09:00:00", ((TextView) alert.findViewById(R.id.textDateSend)).getText().toString());

        alert.onBackPressed();
        // Back does not dismiss an alert that has not been read.
        assertFalse(alert.isFinishing());
        tap(alert, "Прочитано");
        waitFor(alert::isFinishing);
        JSONObject sent;
        synchronized (wms.getState()) {
            sent = wms.getState().getJSONArray("alerts").getJSONObject(0);
            // Repeat interval set to 0 before the second login, which checks whether a read alert
            // is sent again.
            wms.getState().put("alertrepeatseconds", 0);
        }
        // The server recorded the read and readby values sent when Прочитано was tapped.
        assertEquals(1, sent.getInt("read"));
        assertEquals(2, sent.getInt("readby"));

        type(main, R.id.editUserName, "1002");
        main.findViewById(R.id.editUserName).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        follow(ModesActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNull(nextStarted());
        // Nothing was started and deliveries stays 1, so the read alert was not delivered again.
        assertEquals(1, sent.getInt("deliveries"));
    }

    @Test
    public void aCrashOpensTheReportWhichIsCopiedSharedAndKeptByTheServer() throws Exception {
        OptionsActivity o = openOptions();
        // Saved before the crash; this is the handler the app installed for uncaught exceptions.
        Thread.UncaughtExceptionHandler appHandler = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeException crash = null;
        try {
            tap(o, "Сбой 1");
        } catch (RuntimeException e) {
            crash = e;
        }
        // The click's exception arrives wrapped twice, with the ArithmeticException as the
        // innermost cause.
        assertTrue(crash.getCause().getCause() instanceof ArithmeticException);
        // The main thread's uncaught exception goes to the app's handler; its System.exit is stopped so the test goes on.
        SecurityManager saved = System.getSecurityManager();
        // Allows everything except exit, which throws so that the handler's exit call comes back
        // as an exception carrying its status.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) { }
            @Override public void checkPermission(Permission perm, Object context) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            appHandler.uncaughtException(Thread.currentThread(), crash);
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 1", e.getMessage());
        } finally {
            // Restored in finally so later tests run under the original manager.
            System.setSecurityManager(saved);
        }

        // The handler started the send-log intent before it tried to exit.
        Intent sendLog = nextStarted();
        assertEquals("com.mydomain.SEND_LOG", sendLog.getAction());
        assertEquals(ReportFailActivity.class.getName(),
                o.getPackageManager().resolveActivity(sendLog, 0).activityInfo.name);
        // Built with that intent, as the system would start the resolved activity.
        ReportFailActivity report = Robolectric.buildActivity(ReportFailActivity.class, sendLog).setup().get();
        // The header, then logcat's dump (the stand-in in stubs/bin); copy, share and send carry what it shows.
        String log = ((TextView) report.findViewById(R.id.summtext)).getText().toString();
        assertTrue(log, log.startsWith("Android version: 35\nDevice: "));
        assertTrue(log, log.contains("\nApp version: 458\n"));
        assertTrue(log, log.contains("OptionsActivity")); // the app's log, as the screens went

        tap(report, "Копировать");
        assertEquals(log, clip());

        tap(report, "Поделиться");
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(log, share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

        tap(report, "Отправить");
        waitFor(() -> shows(report, "Отчёт принят"));
        String file;
        synchronized (wms.getState()) {
            // The server records the name of the stored upload.
            file = wms.getState().getJSONArray("crashreports").getJSONObject(0).getString("file");
        }
        // The stored file must equal the shown log, read as UTF-8.
        assertEquals(log, new String(Files.readAllBytes(new File(folder.getRoot(), "wms/" + file).toPath()), "UTF-8"));
    }
}
