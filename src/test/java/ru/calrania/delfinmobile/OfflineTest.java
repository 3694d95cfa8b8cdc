package ru.calrania.delfinmobile;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import ru.calrania.delfinmobile.activities.ApkUpdaterActivity;
import ru.calrania.delfinmobile.activities.DocRowsActivity;
import ru.calrania.delfinmobile.activities.MainActivity;
import ru.calrania.delfinmobile.activities.MainOfflineActivity;
import ru.calrania.delfinmobile.database.OfflineDocRows;
import ru.calrania.delfinmobile.database.OfflineLabels;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The PC program drives the terminal over the app's own server on port 3145, as plain HTTP. */
public class OfflineTest extends AppTestBase {

    /**
     * Both products go into the catalogue in load, but only MILK has a row in the document.
     */
    private static final String MILK = "4600000000017", BREAD = "4600000000024";

    /** Starts the app with the offline choice saved, as a new process would. */
    private MainOfflineActivity startOffline() throws Exception {
        // commit writes synchronously, so the MainActivity built next already reads OFFLINE_MODE
        // as true and hands over to MainOfflineActivity.
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
                .putBoolean("OFFLINE_MODE", true).commit();
        Vars.OFFLINE_MODE = true;
        // Both flags are false while an unpacking runs, as the waits below rely on, so setting
        // them true starts with none running.
        OfflineDocRows._loaded = true;
        OfflineLabels._loaded = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        return follow(MainOfflineActivity.class);
    }

    /** One request of the PC program: GET when body is null, else POST with a UTF-8 JSON body. Returns code and text. */
    private static String[] pc(String path, String body) {
        return pc(path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static String[] pc(String path, byte[] body, String type) {
        try {
            // Each call opens a new connection. setDoOutput with a body makes HttpURLConnection
            // send a POST; with no body it sends a GET.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:3145" + path).openConnection();
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", type);
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            int code = c.getResponseCode();
            // For codes from 400 up, the text is in the error stream because getInputStream would
            // throw; the 500 refusals below are read this way.
            try (InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream()) {
                return new String[]{String.valueOf(code), new String(in.readAllBytes(), StandardCharsets.UTF_8)};
            }
        } catch (IOException e) {
            // Wrapping IOException unchecked lets pc be called inside waitFor lambdas and the
            // thread in the locked-database test.
            throw new UncheckedIOException(e);
        }
    }

    private static JSONObject label(int id, String code, String barcode, String name) throws Exception {
        // One catalogue entry with unit шт, default quantity 1, not weighed, empty artikul and
        // cells, and the three extra barcode fields empty.
        JSONObject l = new JSONObject().put("id", id).put("code", code).put("barcode", barcode).put("fullname", name)
                .put("ed", "шт").put("artikul", "").put("cells", "").put("defaultquantity", 1).put("isweight", 0);
        for (String k : new String[]{"barcode1", "barcode2", "barcode3"}) l.put(k, "");
        return l;
    }

    /** The PC's user 5, Иван, with the right to task 2 (Приёмка); its row pattern; its document: one row, milk, 5 wanted. */
    private static final String RIGHTS = "{\"user\":{\"id\":5,\"name\":\"Иван\"},\"data\":[{\"iduser\":5,\"idmodule\":1,\"idtask\":2,"
                    + "\"idfunction\":0,\"modulename\":\"Склад\",\"taskname\":\"Приёмка\",\"functionname\":\"-\"}]}",
            DOCROW_PATTERN = "{\"price\":0,\"guidrollback\":\"\",\"iscorrect\":0,\"quantity\":0,\"quantityfact\":0,\"mark\":\"\"}",
            MILK_ROW = "{\"data\":[{\"id\":1,\"idlabel\":7,\"quantity\":5,\"quantityfact\":0,\"price\":60,\"fullname\":\"Молоко\",\"code\":\"C7\","
                    + "\"barcode\":\"" + MILK + "\",\"guidrollback\":\"g1\",\"iscorrect\":0}]}";

    /** The PC's load sequence: hello, settings, rights, patterns, regexps, catalogue (milk, bread) and one row (milk, 5 wanted). */
    private void load() throws Exception {
        // The /hello reply is a JSON object that begins with activeDocument, so splitting at the
        // first comma checks that it is 0. It is 1 once a document is started and 0 again after
        // /clear.
        assertEquals("{\"activeDocument\":0", pc("/hello", "{\"message\":\"Дел&Фин на связи\"}")[1].split(",")[0]);
        pc("/put/settings", "{\"data\":[{\"camerascanner\":0,\"softkeyboard\":0}]}");
        pc("/put/userrights", RIGHTS);
        pc("/put/docrow_pattern", DOCROW_PATTERN);
        pc("/put/label_pattern", "{\"quantity\":0}");
        pc("/put/regexp/barcode_count", "[{\"regexp\":\"^01\\\\d(\\\\d{13})21\",\"defaultquantity\":1}]");
        pc("/put/labelinfo", new JSONObject().put("data", new JSONArray().put(label(7, "C7", MILK, "Молоко"))
                .put(label(8, "C8", BREAD, "Хлеб"))).toString());
        // The rows are sent only after the catalogue unpacking has finished.
        waitFor(() -> OfflineLabels._loaded);
        pc("/put/docrow", MILK_ROW);
    }

    private static JSONObject progress() {
        try {
            // The empty, non-null body makes pc send a POST. JSONException is rethrown unchecked
            // so progress can be called inside waitFor lambdas.
            return new JSONObject(pc("/get/unpackingprogress", "")[1]);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pcLoadsTheDataAndStartsTheDocument() throws Exception {
        MainOfflineActivity screen = startOffline();
        TextView log = screen.findViewById(R.id.textLog), state = screen.findViewById(R.id.textNetworkState);
        // With no PC connected, the connectivity broadcast makes the screen show its not-connected
        // state.
        screen.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE")); // the system's, on a link change
        waitFor(() -> state.getText().length() > 0);
        assertTrue(state.getText().toString().startsWith("Отсутствует подключение к компьютеру"));
        ViewGroup page = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the page opens the system settings.
        page.getChildAt(page.getChildCount() - 1).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
        // A GET of the root answers a greeting with the caller's IP, here the loopback.
        assertTrue(pc("/", null)[1].startsWith("Привет, я живой, твой IP=127.0.0.1"));

        load();
        // Once complete is 1, the state shows the hello message and the log holds one line per
        // loaded item, each ending in a newline.
        waitFor(() -> progress().optInt("complete") == 1);
        assertEquals("Дел&Фин на связи", state.getText().toString());
        for (String line : new String[]{"Загружены настройки терминала.", "Загружены права пользователя.", "Загружен шаблон строки документа",
                "Загружен шаблон товара для поиска", "Загружены регулярки", "Товары для поиска распакованы [2 шт.]", "Строки документа распакованы [1 шт.]"}) {
            assertTrue(line, log.getText().toString().contains(line + "\n"));
        }
        // camerascanner 0 in the pushed settings becomes false in Vars.
        assertEquals(false, Vars.camerascanner);

        // /start answers Starting and opens the document screen, whose title begins with the task
        // name from the rights.
        assertEquals("Starting", pc("/start", "{\"IdTask\":2,\"isNoLabels\":0}")[1]);
        DocRowsActivity doc = follow(DocRowsActivity.class);
        waitFor(() -> "1".contentEquals(((TextView) doc.findViewById(R.id.textViewRecordCount)).getText()));
        assertEquals("Приёмка строки документа", ((TextView) doc.findViewById(R.id.textTitle)).getText().toString());
    }

    @Test
    public void dataPushedBeforeTheOfflineScreenResumesIsTakenWithoutACrash() throws Exception {
        Throwable[] crash = new Throwable[1];
        // Uncaught exceptions on any thread are recorded instead of ending the run, so a crash in
        // a server or unpacking thread shows up in crash[0].
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        OfflineDocRows._loaded = true;
        OfflineLabels._loaded = true;
        // Created, so its server listens; not yet resumed, so the server has no handler to report to.
        Robolectric.buildActivity(MainOfflineActivity.class).create();
        pc("/hello", "{\"message\":\"Дел&Фин на связи\"}");
        // Each put answers at once with its name and three dots, while the unpacking goes on in
        // the background.
        assertEquals("labelinfo...", pc("/put/labelinfo", new JSONObject().put("data", new JSONArray().put(label(7, "C7", MILK, "Молоко"))).toString())[1]);
        assertEquals("docrow...", pc("/put/docrow", "{\"data\":[]}")[1]);
        waitFor(() -> progress().optInt("complete") == 1);
        Thread.sleep(500); // the unpacking threads send their message after they set the flags
        assertNull(crash[0]);
    }

    /** The doc row's fact as the terminal's list holds it, or -1 when the list has no such row. */
    private static double fact(int iddocrow) {
        Cursor c = Tables.getDocRows(RuntimeEnvironment.getApplication()).getCursorByID(iddocrow);
        try {
            // Reads the first matching row; finally closes the cursor on both paths.
            return c.moveToFirst() ? c.getDouble(c.getColumnIndex("quantityfact")) : -1;
        } finally {
            c.close();
        }
    }

    private DocRowsActivity startDocument() throws Exception {
        load();
        waitFor(() -> progress().optInt("complete") == 1);
        pc("/start", "{\"IdTask\":2,\"isNoLabels\":0}");
        DocRowsActivity doc = follow(DocRowsActivity.class);
        // fact(1) == 0 means the row from MILK_ROW is in the terminal's list with nothing counted
        // yet.
        waitFor(() -> fact(1) == 0);
        return doc;
    }

    @Test
    public void scansAddRowsThePcDownloadsThemAndClearsTheDocument() throws Exception {
        startOffline();
        DocRowsActivity doc = startDocument();
        // MILK matches row 1 and raises its fact to 1. BREAD has no row, so a new row 2 is added
        // from the catalogue.
        MyBarcode.barcodeListener.onBarcode(MILK);
        waitFor(() -> fact(1) == 1);
        MyBarcode.barcodeListener.onBarcode(BREAD);
        waitFor(() -> fact(2) == 1);
        assertEquals("2", ((TextView) doc.findViewById(R.id.textViewRecordCount)).getText().toString());

        // With a document started, hello reports activeDocument 1.
        assertTrue(pc("/hello", "{\"message\":\"Дел&Фин забирает\"}")[1].startsWith("{\"activeDocument\":1"));
        JSONArray rows = new JSONObject(pc("/download", "")[1]).getJSONArray("data");
        assertEquals(2, rows.length());
        // The download keeps both planned and counted quantities: milk 5 planned and 1 counted,
        // bread 0 planned and 1 counted.
        assertEquals("Молоко 5.0 1.0|Хлеб 0.0 1.0", rows.getJSONObject(0).getString("fullname") + " " + rows.getJSONObject(0).getDouble("quantity")
                + " " + rows.getJSONObject(0).getDouble("quantityfact") + "|" + rows.getJSONObject(1).getString("fullname") + " "
                + rows.getJSONObject(1).getDouble("quantity") + " " + rows.getJSONObject(1).getDouble("quantityfact"));

        // /clear ends the document: its screen finishes and hello reports 0 again.
        assertEquals("cleared", pc("/clear", "")[1]);
        waitFor(doc::isFinishing);
        assertTrue(pc("/hello", "{\"message\":\"?\"}")[1].startsWith("{\"activeDocument\":0"));
        // The terminal's WMS settings were not overwritten by the offline server's address.
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        assertEquals("127.0.0.1:" + wms.getPort(), prefs.getString("baseurl", null) + ":" + prefs.getInt("port", 0));
    }

    @Test
    public void pcPushesAnApkAndTheInstallerGetsItThroughTheFileProvider() throws Exception {
        startOffline();
        byte[] apk = "PK fake apk".getBytes(StandardCharsets.US_ASCII);
        // A hand-built multipart body: a part header naming the file wms2.apk, then the APK bytes,
        // then the closing boundary XyZ.
        byte[] head = ("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"wms2.apk\"\r\n"
                + "Content-Type: application/vnd.android.package-archive\r\n\r\n").getBytes(StandardCharsets.US_ASCII);
        byte[] tail = "\r\n--XyZ--\r\n".getBytes(StandardCharsets.US_ASCII);
        byte[] body = new byte[head.length + apk.length + tail.length];
        System.arraycopy(head, 0, body, 0, head.length);
        System.arraycopy(apk, 0, body, head.length, apk.length);
        System.arraycopy(tail, 0, body, head.length + apk.length, tail.length);
        // As every other command, the update is taken only after the PC has said hello.
        String[] early = pc("/update", body, "multipart/form-data; boundary=XyZ");
        assertEquals("500 Error: server not in read commands mode. Say hello before!", early[0] + " " + early[1]);
        // The refused upload wrote nothing to the destination path.
        assertFalse(Files.exists(Paths.get(ApkUpdaterActivity.getDestinationPath(RuntimeEnvironment.getApplication()))));
        pc("/hello", "{\"message\":\"Дел&Фин на связи\"}");
        assertEquals("update...", pc("/update", body, "multipart/form-data; boundary=XyZ")[1]);

        ApkUpdaterActivity updater = follow(ApkUpdaterActivity.class);
        // The updater asks for write and then read storage permission, one request at a time. Each
        // is granted by answering with that request's own code.
        for (String permission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}) {
            ShadowActivity.PermissionsRequest asked = shadowOf(updater).getLastRequestedPermission();
            assertEquals(permission, asked.requestedPermissions[0]);
            updater.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        // The install intent points at a content URI from the app's file provider and grants read
        // access to it, so the installer can read the saved file.
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://ru.agilewms.mobile.provider/files/wms2.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The saved file holds exactly the APK bytes, without the multipart framing.
        assertArrayEquals(apk, Files.readAllBytes(Paths.get(ApkUpdaterActivity.getDestinationPath(updater))));
        assertTrue(updater.isFinishing());
    }

    @Test
    public void aRestartReplaysTheStoredCommandsAndReopensTheStartedDocument() throws Exception {
        startOffline();
        startDocument();
        MyBarcode.barcodeListener.onBarcode(MILK);
        waitFor(() -> fact(1) == 1);

        // The process ends: the server goes, the statics start over.
        Network.httpServer.stop();
        Network.httpServer = null;
        // The base URL, selected task and user name are overwritten, so what the restarted screens
        // show has to come from the replay.
        Network.baseUrl = "203.0.113.10";
        Vars.selectedIdTask = 0;
        Vars.username = null;
        // The terminal's list is emptied, so what it shows after the restart comes from its own server.
        Tables.getDocRows(RuntimeEnvironment.getApplication()).clearTable();

        // On starting again, the offline screen replays the stored commands and the document
        // screen reopens with fact 1, the task title and the user name restored.
        MainOfflineActivity screen = startOffline();
        DocRowsActivity doc = follow(DocRowsActivity.class);
        waitFor(() -> fact(1) == 1);
        assertEquals("Приёмка строки документа", ((TextView) doc.findViewById(R.id.textTitle)).getText().toString());
        assertEquals("Иван", Vars.username);
        assertTrue(((TextView) screen.findViewById(R.id.textLog)).getText().toString().startsWith("Стартуем работу с документом."));
    }

    @Test
    public void theLoadRefusesCommandsOutOfTurnABrokenCatalogueCanBeSentAgainAndBrokenRowsLeaveNoDocument() throws Exception {
        MainOfflineActivity screen = startOffline();
        // Before hello, every command is refused with 500.
        String[] early = pc("/put/docrow", "{\"data\":[]}");
        assertEquals("500 Error: server not in read commands mode. Say hello before!", early[0] + " " + early[1]);
        pc("/hello", "{\"message\":\"Дел&Фин на связи\"}");

        // While the rows are taken in, /start waits: another writer holds the terminal's database meanwhile.
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("base.db"), null);
        // An open transaction on another connection to base.db keeps the terminal from writing the
        // rows, so their unpacking stays in progress.
        other.beginTransaction();
        JSONObject rows = new JSONObject().put("data", new JSONArray().put(new JSONObject().put("id", 1).put("idlabel", 7)
                .put("price", 60).put("fullname", "Молоко").put("code", "C7").put("barcode", MILK).put("guidrollback", "g").put("iscorrect", 0)));
        String[][] taken = new String[1][];
        // The put runs on its own thread so the test can go on while the unpacking is held.
        // taken[0] receives the reply, which is checked after join.
        Thread put = new Thread(() -> taken[0] = pc("/put/docrow", rows.toString()));
        put.start();
        // While the rows are unpacked, _loaded is false, progress reports 0 and /start answers
        // 503.
        waitFor(() -> !OfflineDocRows._loaded);
        assertEquals(0, progress().getInt("complete"));
        assertEquals("503", pc("/start", "{\"IdTask\":2,\"isNoLabels\":0}")[0]);
        // Ending the transaction lets the unpacking finish, and the put answers 200.
        other.endTransaction();
        put.join();
        assertEquals("200", taken[0][0]);
        waitFor(() -> progress().optInt("complete") == 1);

        pc("/put/labelinfo", "{\"data\":[{\"code\":\"C7\"}]}"); // no barcode, name and the rest
        // The broken catalogue still ends its unpacking, and a full one sent afterwards is taken.
        waitFor(() -> progress().optInt("complete") == 1);
        assertEquals("labelinfo...", pc("/put/labelinfo", new JSONObject().put("data", new JSONArray().put(label(7, "C7", MILK, "Молоко"))).toString())[1]);
        TextView log = screen.findViewById(R.id.textLog);
        // The unpacking thread's message may land before or after the "начинаем распаковку" one.
        waitFor(() -> log.getText().toString().contains("Товары для поиска распакованы [1 шт.]"));

        // The second row lacks its price: the first one is not kept as a document of its own.
        rows.getJSONArray("data").put(new JSONObject().put("id", 2).put("idlabel", 8).put("fullname", "Хлеб").put("code", "C8")
                .put("barcode", BREAD).put("guidrollback", "g2").put("iscorrect", 0));
        pc("/put/docrow", rows.toString());
        waitFor(() -> progress().optInt("complete") == 1);
        // After the failed rows, hello reports activeDocument 0 and the log counts 0 unpacked
        // rows, so the one good row was not kept either.
        assertTrue(pc("/hello", "{\"message\":\"Дел&Фин на связи\"}")[1].startsWith("{\"activeDocument\":0"));
        waitFor(() -> log.getText().toString().contains("Строки документа распакованы [0 шт.]"));
    }

    @Test
    public void aFreshTerminalWorksADocumentWithoutTheCatalogue() throws Exception {
        startOffline();
        // The PC sends the rows but no catalogue, and starts the document "without labels".
        pc("/hello", "{\"message\":\"Дел&Фин на связи\"}");
        pc("/put/userrights", RIGHTS);
        pc("/put/docrow_pattern", DOCROW_PATTERN);
        // The label pattern is a full empty label with quantity 0.
        pc("/put/label_pattern", label(0, "", "", "").put("quantity", 0).toString());
        pc("/put/docrow", MILK_ROW);
        waitFor(() -> progress().optInt("complete") == 1);
        // isNoLabels 1 starts the document without a catalogue.
        pc("/start", "{\"IdTask\":2,\"isNoLabels\":1}");
        follow(DocRowsActivity.class);
        waitFor(() -> fact(1) == 0);

        MyBarcode.barcodeListener.onBarcode(BREAD); // a new product: added under its barcode
        waitFor(() -> fact(2) == 1);
        pc("/hello", "{\"message\":\"Дел&Фин забирает\"}");
        // The document a new product was added to is still cleared by the usual hello and /clear.
        assertEquals("cleared", pc("/clear", "")[1]);
    }

    @Test
    public void aDocumentStartedWithNoRightsSentOpensUnderItsPlainTitle() throws Exception {
        startOffline();
        pc("/hello", "{\"message\":\"Дел&Фин на связи\"}");
        // The user is set but given no task, since data is empty.
        pc("/put/userrights", "{\"user\":{\"id\":5,\"name\":\"Иван\"},\"data\":[]}");
        pc("/put/docrow_pattern", DOCROW_PATTERN);
        pc("/put/docrow", MILK_ROW);
        waitFor(() -> progress().optInt("complete") == 1);
        pc("/start", "{\"IdTask\":2,\"isNoLabels\":1}");
        DocRowsActivity doc = follow(DocRowsActivity.class);
        waitFor(() -> "1".contentEquals(((TextView) doc.findViewById(R.id.textViewRecordCount)).getText()));
        // With no task name, the title is just the suffix with its leading space.
        assertEquals(" строки документа", ((TextView) doc.findViewById(R.id.textTitle)).getText().toString());
    }
}
