package ru.calrania.delfinmobile.httpserver;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.activities.ApkUpdaterActivity;
import ru.calrania.delfinmobile.database.OfflineDocRows;
import ru.calrania.delfinmobile.database.OfflineLabels;
import ru.calrania.delfinmobile.database.UserRights;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.DeviceUID;

/**
 * Overrides only serve, so every request goes through one method; NanoHTTPD serves connections on
 * their own threads, and the instance fields below are shared by those threads and by the
 * unpacking threads.
 */
public class MyHTTPServer  extends NanoHTTPD {
    /**
     * Receives status Message objects; every send site checks for null, so messages are dropped
     * until setHandler is called. The what values used are 1 to 4, or left at the default 0.
     */
    private Handler handler = null;
    /**
     * Set only by serverProcessStart from the isNoLabels field of the start request, where 1 means
     * true; when true, getlabelinfo refuses search by code and turns an unknown scanned barcode
     * into a new product record.
     */
    private boolean isNoLabels;
    /**
     * Application context used for preferences, the local table helpers, the device id and the
     * vibration and sound alerts.
     */
    private final Context context;
    /**
     * Gate for the command routes: set true by /hello, set false by serverProcessStart (live
     * /start and preference replay alike), by /clear and by resetCommandsReadMode.
     */
    private boolean serverCommandsReadMode = false;
    /**
     * Created lazily by readServerSharedPreferences; savePref and deletePref use it directly, so
     * commands that store data depend on that method having run first.
     */
    private SharedPreferences prefs = null;
    /**
     * Row template set by /put/docrow_pattern or replay. cursorRecordToJsonByPattern copies it and
     * fills in column values, and new rows in putdocrow start from a copy. Its keys supply values
     * such as price, guidrollback and iscorrect, which addRecord and updateRecord calls read with
     * throwing getters.
     */
    private JSONObject jsonDocrowPattern;
    /**
     * Product template set by /put/label_pattern. It shapes every lookup result and, in no-labels
     * mode, is copied to build the new product. That copy is read with throwing getters for ed,
     * barcode1 to barcode3, artikul, cells, defaultquantity and isweight, so those keys must be
     * present.
     */
    private JSONObject jsonLabelPattern;
    /**
     * Ordered barcode-extraction expressions, each with a default quantity, replaced as a whole by
     * serverProcessRegexp; getlabelinfo tries them in list order on codes longer than 20
     * characters and stops at the first match.
     */
    private ArrayList<Vars.PatternQuantity> listRegexpBarcodes = new ArrayList<>();


    /**
     * Binds and starts listening during construction, with NanoHTTPD's socket read timeout and
     * daemon threads, so the server does not keep the process alive. An IOException while starting
     * is only printed, and the object is still returned.
     */
    public MyHTTPServer(Context context) {
        // Установка порта
        super(3145);  // Номер порта можно поменять
        this.context = context;  // Сохранение контекста приложения (для доступа к ресурсам и службам Android)
        try {
            start(SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Streams source into destination in 1024-byte chunks, creating or truncating the destination.
     * The nested finally blocks close the output before the input, and they close the input even
     * when opening the output throws. Errors reach the caller.
     */
    public static void copyFile(File source, File destination) throws IOException {
        // Открываем файл источник
        InputStream in = new FileInputStream(source);
        try {
            // Создаем файл назначения
            OutputStream out = new FileOutputStream(destination);
            try {
                // Создаем буфер для чтения
                byte[] buffer = new byte[1024];
                int length;
                // Читаем данные из источника и записываем в файл назначения
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
            } finally {
                // Закрываем файл назначения
                out.close();
            }
        } finally {
            // Закрываем файл источник
            in.close();
        }
    }

    /**
     * Does its work only on the first call, because it both creates prefs and replays the saved
     * commands; later calls do nothing. Settings and user rights are replayed before the start
     * request, since serverProcessStart reads task flags from the UserRights table that
     * serverProcessUserRights refills.
     */
    public void readServerSharedPreferences(){
        // читаем настройки сохраненные в shared preferences
        if (prefs == null) {
            prefs = context.getSharedPreferences("httpserversharedpreferences", Context.MODE_PRIVATE);
            // Each replayed handler saves its input again, writing back the same value. A
            // JSONException in one entry is printed and skips every entry after it, so a bad saved
            // settings value also stops rights, templates, expressions and start from being
            // restored.
            try {
                // settings
                if (prefs.contains("settings")) {
                    serverProcessSettings(prefs.getString("settings", ""));
                }

                // userrights
                if (prefs.contains("userrights")) {
                    serverProcessUserRights(prefs.getString("userrights", ""));
                }

                // docrow_pattern
                if (prefs.contains("docrow_pattern")) {
                    serverProcessDocRowPattern(prefs.getString("docrow_pattern", ""));
                }

                // regexp
                if (prefs.contains("regexp")) {
                    serverProcessRegexp(prefs.getString("regexp", ""));
                }

                // label_pattern
                if (prefs.contains("label_pattern")) {
                    serverProcessLabelPattern(prefs.getString("label_pattern", ""));
                }

                // start
                if (prefs.contains("start")) {
                    // Replaying start sets the task, the no-labels flag and the task flags, sends
                    // what=2 if a handler is set, and leaves command mode off, exactly as a live
                    // /start does.
                    serverProcessStart(prefs.getString("start", ""));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Reports whether the local row table holds any rows. Any exception while opening or counting
     * the cursor clears the row table and yields false, so /hello still answers with
     * activeDocument 0.
     */
    public boolean isActiveDocument(){
        try{
            Cursor cursor = new OfflineDocRows(context).getCursor();
            boolean activeDocument = cursor.getCount()>0;
            cursor.close();
            return activeDocument;
        } catch (Exception ex){
            new OfflineDocRows(context).clearTable();
            return false;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Lets code outside the server close command mode; after this, the command routes answer 500
     * until a new /hello.
     */
    public void resetCommandsReadMode() {
        this.serverCommandsReadMode = false;
    }

    @Override
    public Response serve(IHTTPSession session) {

        if (session.getMethod() == Method.POST) {
            try {

                Log.w("MYAPP", session.getUri());

                // Handled before the generic body parse because this body is a multipart upload:
                // NanoHTTPD writes each uploaded file to a temporary file and puts its path in the
                // map under the form field name. The body is parsed before the command-mode check.
                if ("/update".compareToIgnoreCase(session.getUri()) == 0) {
                    // принимаем запрос на update apk
                    Map<String, String> files = new HashMap<>();
                    try {
                        session.parseBody(files);  // Тело POST запроса
                    } catch (IOException e) {
                        e.printStackTrace();
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error: " + e.getMessage());
                    } catch (ResponseException e) {
                        e.printStackTrace();
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error: " + e.getMessage());
                    }

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    // The upload must use the form field named file; otherwise fileLocation is
                    // null and building the File fails.
                    String fileLocation = files.get("file");

                    File file = new File(fileLocation);

                    // копируем файл
                    try {
                        // Copies the temporary upload to the path ApkUpdaterActivity chooses, then
                        // sends what=4. The text reply is returned whether or not a handler is
                        // set.
                        String destinationFilePath = ApkUpdaterActivity.getDestinationPath(context);
                        File destinationFile = new File(destinationFilePath);
                        copyFile(file, destinationFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error: " + e.getMessage());
                    }

                    // посылаем команду на обновление
                    if (handler!=null){
                        Message message = new Message();
                        message.what = 4;
                        message.obj = "Обновление приложения...";
                        handler.sendMessage(message);
                    }
                   return newFixedLengthResponse("update...");
                }

                // Чтение тела POST запроса
                HashMap<String, String> files = new HashMap<>();
                // For a non-multipart POST, NanoHTTPD puts the raw body under the key postData;
                // for an empty body it stays null, which is only logged here.
                session.parseBody(files);  // Тело POST запроса
                String postData = files.get("postData");
                if (postData==null) {
                    Log.w("MYAPP", "empty post body");
                } else {
                    Log.w("MYAPP", postData);
                }

                // hello
                if ("/hello".compareToIgnoreCase(session.getUri()) == 0) {

                    if (handler!=null){
                        Message message = new Message();
                        message.what = 1;
                        message.obj = new JSONObject(postData).getString("message");
                        handler.sendMessage(message);
                    }

                    serverCommandsReadMode = true;

                    if (isActiveDocument()) {
                        return newFixedLengthResponse("{\"activeDocument\":1, \"deviceuid\": \"" + DeviceUID.getDeviceUID(context) + "\"}");
                    } else {
                        return newFixedLengthResponse("{\"activeDocument\":0, \"deviceuid\": \"" + DeviceUID.getDeviceUID(context) + "\"}");
                    }
                }



                // start
                if ("/start".compareToIgnoreCase(session.getUri()) == 0) {

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    if (!OfflineLabels._loaded) {
                        return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, NanoHTTPD.MIME_PLAINTEXT, "Подождите пока распакуется json с товарами!");
                    }

                    if (!OfflineDocRows._loaded) {
                        return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, NanoHTTPD.MIME_PLAINTEXT, "Подождите пока распакуется json со строками документа!");
                    }

                    serverProcessStart(postData);

                    return newFixedLengthResponse("Starting");

                }

                // clear
                if ("/clear".compareToIgnoreCase(session.getUri()) == 0) {
                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }
                    new OfflineDocRows(context).clearTable();
                    new OfflineLabels(context).updateAllRecordsField("quantityfact", "0");
                    deletePref("start");

                    if (handler!=null){
                        Message message = new Message();
                        message.what = 3;
                        message.obj = "Ждём команд оператора Дел&Фин\nДокумент очищен";
                        handler.sendMessage(message);
                    }
                    serverCommandsReadMode = false;
                    return newFixedLengthResponse("cleared");
                }


                // put/settings
                if ("/put/settings".compareToIgnoreCase(session.getUri()) == 0) {

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    // Settings and user rights are applied synchronously; a JSON error in the body
                    // surfaces as a 500 from the outer catch after the raw body has already been
                    // saved.
                    serverProcessSettings(postData);

                    return newFixedLengthResponse("settings...");

                }

                // put/userrights
                if ("/put/userrights".compareToIgnoreCase(session.getUri()) == 0) {

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    serverProcessUserRights(postData);

                    return newFixedLengthResponse("user rights...");

                }

                // put/docrow
                if ("/put/docrow".compareToIgnoreCase(session.getUri()) == 0) {

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    // The previous row unpacking must have finished. serverProcessDocRow empties
                    // the table and returns at once, leaving parsing to a background thread, so
                    // this reply does not mean the rows are stored yet; progress is read through
                    // /get/unpackingprogress.
                    if (!OfflineDocRows._loaded) {
                        return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, NanoHTTPD.MIME_PLAINTEXT, "Подождите пока распакуется json со строками документа!");
                    }

                    serverProcessDocRow(postData);

                    return newFixedLengthResponse("docrow...");

                }

                // put/docrow_pattern
                if ("/put/docrow_pattern".compareToIgnoreCase(session.getUri()) == 0) {

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    serverProcessDocRowPattern(postData);

                    return newFixedLengthResponse("docrow_pattern...");

                }

                // put/label_pattern
                if ("/put/label_pattern".compareToIgnoreCase(session.getUri()) == 0) {

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    serverProcessLabelPattern(postData);

                    return newFixedLengthResponse("label_pattern...");

                }

                // wms/restservice/getdocrow  обновить все строки табчасти документа
                if ("/wms/restservice/getdocrow".compareToIgnoreCase(session.getUri()) == 0) {

                    // Answers without the command-mode gate. iddocrow 0 returns every row; any
                    // other value returns only the row with that id. Each row is shaped by the row
                    // template.
                    return newFixedLengthResponse( serverProcessGetDocRow(postData) );

                }

                // put/labelinfo
                if ("/put/labelinfo".compareToIgnoreCase(session.getUri()) == 0) {

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    // Same pattern as /put/docrow: it waits for the previous product unpacking,
                    // then empties the product table and parses the new list in the background.
                    if (!OfflineLabels._loaded) {
                        return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, NanoHTTPD.MIME_PLAINTEXT, "Подождите пока распакуется json с товарами!");
                    }

                    serverProcessLabelInfo(postData);

                    return newFixedLengthResponse("labelinfo...");

                }

                // get/unpackingprogress
                if ("/get/unpackingprogress".compareToIgnoreCase(session.getUri()) == 0) {
                    // Reports complete 1 once both loaded flags are set. Otherwise it reports the
                    // counters of the pending side: the rows when products are already loaded, the
                    // products otherwise. Example: products loaded and rows at 40 of 200 give max
                    // 200, current 40, complete 0. Row progress counts from 0 and product progress
                    // from 1.
                    try {
                        JSONObject jsonResponse = new JSONObject();
                        jsonResponse.put("max", 0);
                        jsonResponse.put("current", 0);
                        if (OfflineLabels._loaded & OfflineDocRows._loaded) {
                            jsonResponse.put("complete", 1);
                        } else {
                            jsonResponse.put("complete", 0);
                            if (OfflineLabels._loaded) {
                                jsonResponse.put("max", OfflineDocRows._UploadingMax);
                                jsonResponse.put("current", OfflineDocRows._UploadingCurrent);
                            } else {
                                jsonResponse.put("max", OfflineLabels._UploadingMax);
                                jsonResponse.put("current", OfflineLabels._UploadingCurrent);
                            }
                        }
                        return newFixedLengthResponse(jsonResponse.toString());
                    } catch (Exception ex) {
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, ex.getMessage());
                    }
                }

                // wms/restservice/getlabelinfo
                if ("/wms/restservice/getlabelinfo".compareToIgnoreCase(session.getUri()) == 0) {
                    // codeLabel и mode
                    String codeLabel = new JSONObject(postData).getString("codelabel");
                    // Looks up a scanned or typed code and returns candidate products, each tagged
                    // with the row it would go into (iddocrow, isnewdocrow). It runs without
                    // command mode, and its checks come in order: search restrictions, repeated
                    // marks, mark parsing, the task 13 and 14 rule, the checking-task path, then
                    // the product search and the no-labels fallback.
                    int mode = new JSONObject(postData).getInt("mode");

                    // в режиме без справочника товаров блочим поиск по ID_DOCROW
                    if (isNoLabels && mode==Vars.SEARCH_MODE.ID_DOCROW.getID()) {
                        JSONObject jsonResponse= new JSONObject();
                        jsonResponse.put("errorcode", 666);
                        jsonResponse.put("errormessage", "В режиме \"без справочника товаров\" можно только сканировать");
                        return newFixedLengthResponse(jsonResponse.toString());
                    }

                    // если задание "только сканирование", блочим ввод кода и наименования
                    if (mode==Vars.SEARCH_MODE.ID_DOCROW.getID() && Vars.numsTasksChecking.contains(Vars.selectedIdTask)) {
                        JSONObject jsonResponse= new JSONObject();
                        jsonResponse.put("errorcode", 666);
                        jsonResponse.put("errormessage", "Только сканирование");
                        return newFixedLengthResponse(jsonResponse.toString());
                    }

                    // задание "подборщик по маркам"
                    double codeQuantity = -1;

                    // Compares the whole scanned text with the mark column before any barcode is
                    // cut from it. On a hit, the reply is an error and the device vibrates and
                    // sounds.
                    if (Vars.numsTasksSearchMark.contains(Vars.selectedIdTask) && !Vars.numsTasksChecking.contains(Vars.selectedIdTask)) {

                        // это упрощенное задание, с отборщиком по маркам. Проверим, а есть ли ЭТА марка среди документа, если да, то больше ничего не делаем, сообщаем об ошибке
                        Cursor curDocRowMark = new OfflineDocRows(context).getCursorByFieldValue("mark", codeLabel);

                        boolean markFound = (curDocRowMark.getCount()>0);

                        curDocRowMark.close();

                        if (markFound) {
                            JSONObject jsonResponse= new JSONObject();
                            jsonResponse.put("errorcode", 666);
                            jsonResponse.put("errormessage", "Эта марка уже есть в документе.");

                            Attention.shakeItBaby(context);
                            Attention.soundAlarm(context);

                            return newFixedLengthResponse(jsonResponse.toString());
                        }

                    }

                    // выделяем штрихкод из codeLabel
                    String barcode = codeLabel;
                    String mark = "";
                    boolean isMark = false;
                    // Only codes longer than 20 characters are treated as marks. The whole text is
                    // kept as mark, and the first expression that finds a match replaces barcode
                    // with its first capture group and sets the quantity suggestion to that
                    // expression's default. Each expression therefore needs a capturing group. If
                    // none matches, barcode stays the whole text and isMark stays false.
                    if (codeLabel.length()>20) {
                        mark = codeLabel;

                        // вырезаем штрихкод из марки
                        for (int i = 0; i < listRegexpBarcodes.size(); i++) {
                            Matcher matcher = listRegexpBarcodes.get(i).pattern.matcher(barcode);

                            if (matcher.find()) {
                                barcode = matcher.group(1);
                                codeQuantity = listRegexpBarcodes.get(i).defaultQuantity;
                                Log.w("MYAPP", "mark found, barcode = "+barcode);
                                isMark = true;
                                break;
                            }
                        }
                    }

                    // проверим, если тип 13 или 14 и марки нет, то запрещаем сканировать ШК
                    if ((Vars.selectedIdTask == 13 || Vars.selectedIdTask == 14) && !isMark) {
                        JSONObject jsonResponse= new JSONObject();
                        jsonResponse.put("errorcode", 661);
                        jsonResponse.put("errormessage", "Запрещено сканировать ШК: \""+barcode+"\"");

                        Attention.shakeItBaby(context);
                        Attention.soundAlarm(context);

                        return newFixedLengthResponse(jsonResponse.toString());
                    }

                    // надо проверить, а есть ли уже такая марка в документе, и выдать ошибку - "марка уже отсканирована"
                    if (Vars.numsTasksChecking.contains(Vars.selectedIdTask)) {
                        Cursor curDocRowMark = new OfflineDocRows(context).getCursorByFieldValue("barcode", barcode);
                        try {
                            if (!curDocRowMark.moveToFirst()) {
                                JSONObject jsonResponse= new JSONObject();
                                jsonResponse.put("errorcode", 666);
                                jsonResponse.put("errormessage", "Этой марки нет в документе");

                                Attention.shakeItBaby(context);
                                Attention.soundAlarm(context);

                                return newFixedLengthResponse(jsonResponse.toString());
                            }
                            // quantityfact is read as an int, so a fact of 0.5 reads as 0 and
                            // still passes this check.
                            int quantityFact = curDocRowMark.getInt(curDocRowMark.getColumnIndex("quantityfact"));
                            Log.w("MYAPP", "kill "+quantityFact);
                            if (quantityFact>0) {
                                JSONObject jsonResponse= new JSONObject();
                                jsonResponse.put("errorcode", 666);
                                jsonResponse.put("errormessage", "Эту марку уже сканировали");

                                Attention.shakeItBaby(context);
                                Attention.soundAlarm(context);

                                return newFixedLengthResponse(jsonResponse.toString());
                            }

                            int iddocrow = curDocRowMark.getInt(curDocRowMark.getColumnIndex("id"));
                            int idlabel = curDocRowMark.getInt(curDocRowMark.getColumnIndex("idlabel"));

                            new OfflineDocRows(context).updateRecordField(iddocrow, "mark", mark);

                            JSONObject jsonResponse= new JSONObject();
                            JSONArray data = new JSONArray();
                            jsonResponse.put("data", data);
                            jsonResponse.put("errorcode", 0);
                            jsonResponse.put("errormessage", "");

                            // The row cursor is shaped with the product template; id is then
                            // overwritten with the product id and code with the row id, and
                            // defaultquantity is fixed at 1 for this answer.
                            JSONObject labelInfo = cursorRecordToJsonByPattern(curDocRowMark, jsonLabelPattern);
                            labelInfo.put("isnewdocrow", 0);
                            labelInfo.put("mark", mark);
                            labelInfo.put("id", idlabel);
                            labelInfo.put("code", iddocrow);
                            labelInfo.put("fullname", "");
                            labelInfo.put("barcode", barcode);
                            labelInfo.put("iddocrow", iddocrow);
                            labelInfo.put("defaultquantity", 1);

                            data.put(labelInfo);

                            return newFixedLengthResponse(jsonResponse.toString());
                        } finally {
                            curDocRowMark.close();
                        }
                    }

                    // теперь погнали искать метки
                    Cursor curLabel;
                    JSONObject jsonResponse= new JSONObject();
                    JSONArray data = new JSONArray();

                    OfflineLabels offlineLabels = new OfflineLabels(context);

                    // режем по ШК
                    curLabel = null;
                    // Searches products by barcode. A 13-character barcode that starts with 2 and
                    // finds nothing is retried on its first six characters, and on a hit
                    // characters 7 to 10 become the quantity suggestion. Example: 2123456001234
                    // searches 212345, and 0012 yields 12.0, replacing any default taken from an
                    // expression.
                    if (mode==Vars.SEARCH_MODE.CODE_BARCODE.getID()) {
                        curLabel = offlineLabels.getCursorByKeyValue("barcode", barcode);
                        if (curLabel.getCount()==0 && barcode.length()==13 && barcode.charAt(0)=='2') {
                            curLabel.close();
                            curLabel = offlineLabels.getCursorByKeyValue("barcode", barcode.substring(0, 6));
                            if (curLabel.getCount() > 0) {
                                codeQuantity = Double.valueOf(barcode.substring(7, 11));
                            }
                        }

                        if (curLabel.getCount() > 0) {
                            curLabel.moveToFirst();

                            // Every matching product becomes an entry. In search-mark tasks, each
                            // is offered as a new row with an id from getGenerator. In other tasks
                            // the first row already holding that product is reused when there is
                            // one, otherwise a new id comes from getGenerator.
                            do {

                                JSONObject labelInfo = cursorRecordToJsonByPattern(curLabel, jsonLabelPattern);
                                if (Vars.numsTasksSearchMark.contains(Vars.selectedIdTask)) {
                                    labelInfo.put("isnewdocrow", 1);
                                    labelInfo.put("iddocrow", new OfflineDocRows(context).getGenerator("id"));
                                } else {
                                    int idlabel = labelInfo.getInt("id");
                                    Cursor curDocRow = new OfflineDocRows(context).getCursorByIdLabel(idlabel);

                                    if (curDocRow.moveToFirst()) {
                                        labelInfo.put("isnewdocrow", 0);
                                        labelInfo.put("iddocrow", curDocRow.getInt(curDocRow.getColumnIndex("id")));
                                    } else {
                                        labelInfo.put("isnewdocrow", 1);
                                        labelInfo.put("iddocrow", new OfflineDocRows(context).getGenerator("id"));
                                    }

                                    curDocRow.close();
                                }
                                labelInfo.put("mark", mark);

                                // The suggestion is written only when it was set above -1;
                                // otherwise the entry keeps the defaultquantity that came from the
                                // template or the product table.
                                if (codeQuantity>-1) {
                                    labelInfo.put("defaultquantity", codeQuantity);
                                }

                                data.put(labelInfo);

                            } while (curLabel.moveToNext());

                        }

                    }

                    // режем по коду
                    if (mode==Vars.SEARCH_MODE.ID_DOCROW.getID()) {
                        // Search by code uses the same text as barcode (the whole input unless an
                        // expression cut it), takes only the first matching product, and applies
                        // no quantity suggestion.
                        curLabel = offlineLabels.getCursorByKeyValue("code", barcode);
                        if (curLabel.getCount()>0) {
                            curLabel.moveToFirst();
                            JSONObject labelInfo = cursorRecordToJsonByPattern(curLabel, jsonLabelPattern);

                            // надо проверить, а есть такой товар в строках документа
                            int idlabel = labelInfo.getInt("id");
                            Cursor curDocRow = new OfflineDocRows(context).getCursorByIdLabel(idlabel);
                            if (curDocRow.moveToFirst()) {
                                labelInfo.put("isnewdocrow", 0);
                                labelInfo.put("iddocrow", curDocRow.getInt(curDocRow.getColumnIndex("id")));
                            } else {
                                labelInfo.put("isnewdocrow", 1);
                                labelInfo.put("iddocrow", new OfflineDocRows(context).getGenerator("id"));
                            }
                            curDocRow.close();
                            labelInfo.put("mark", mark);

                            data.put(labelInfo);
                        }
                    }

                    // закроем курсор
                    if (curLabel!=null) curLabel.close();

                    // проверим сформировали ли мы данные
                    if (data.length()>0) {
                        // Reached with an empty array whenever nothing matched, including for any
                        // mode value other than the two searched above.
                        jsonResponse.put("errorcode", 0);
                        jsonResponse.put("errormessage", "");
                    } else {
                        if (isNoLabels) {
                            // The new product is a copy of the product template with a generated
                            // id, code equal to that id, a name built from the barcode, and a row
                            // id from getGenerator. It is written to the product table, so a later
                            // barcode search finds it there.
                            JSONObject newLabel = new JSONObject(jsonLabelPattern.toString());
                            int generator = offlineLabels.getGenerator("id");

                            Log.w("myapp", "isNoLabels, generator = " + generator);

                            newLabel.put("id", generator);
                            newLabel.put("code", generator);
                            newLabel.put("fullname", "ШК " + barcode);
                            newLabel.put("barcode", barcode);
                            newLabel.put("iddocrow", new OfflineDocRows(context).getGenerator("id"));

                            Log.w("MYAPP", "generator for docrow = "+newLabel.getString("iddocrow"));

                            newLabel.put("isnewdocrow", 1);
                            newLabel.put("mark", mark);

                            if (codeQuantity>-1) {
                                newLabel.put("defaultquantity", codeQuantity);
                            }

                            // добавляем этот ШК как новый в базу товаров
                            data.put(newLabel);
                            offlineLabels.addRecord(
                                    newLabel.optInt("id"),
                                    newLabel.getString("code"),
                                    newLabel.getString("barcode"),
                                    newLabel.optString("mark"),
                                    newLabel.getString("fullname"),
                                    newLabel.optInt("status"),
                                    newLabel.getString("ed"),
                                    newLabel.optDouble("price"),
                                    newLabel.optInt("h1"),
                                    newLabel.optInt("h2"),
                                    newLabel.optInt("h3"),
                                    newLabel.optInt("l1"),
                                    newLabel.optInt("l2"),
                                    newLabel.optInt("l3"),
                                    newLabel.optInt("d1"),
                                    newLabel.optInt("d2"),
                                    newLabel.optInt("d3"),
                                    newLabel.optInt("weight1"),
                                    newLabel.optInt("weight2"),
                                    newLabel.optInt("weight3"),
                                    newLabel.getString("barcode1"),
                                    newLabel.getString("barcode2"),
                                    newLabel.getString("barcode3"),
                                    newLabel.optInt("koef1"),
                                    newLabel.optInt("koef2"),
                                    newLabel.optInt("koef3"),
                                    newLabel.getString("artikul"),
                                    newLabel.getString("cells"),
                                    newLabel.optInt("quantity"),
                                    newLabel.optInt("quantityfact"),
                                    newLabel.optInt("quantityflaw"),
                                    newLabel.optInt("iddocrow"),
                                    newLabel.optString("description"),
                                    newLabel.optInt("collectexpiredate"),
                                    newLabel.getDouble("defaultquantity"),
                                    newLabel.getInt("isweight"),
                                    newLabel.optInt("showdialog"),
                                    newLabel.optInt("iseditprice"),
                                    newLabel.optInt("scanbarcode"),
                                    newLabel.optString("scanbarcodemessage"));

                            jsonResponse.put("errorcode", 0);
                            jsonResponse.put("errormessage", "");
                        } else {
                            // Nothing found and no-labels mode off: errorcode 666 with a message,
                            // plus the vibration and sound alert.
                            jsonResponse.put("errorcode", 666);
                            jsonResponse.put("errormessage", "Товар не найден");

                            Attention.shakeItBaby(context);
                            Attention.soundAlarm(context);
                        }
                    }

                    // ПЕРЕСОРТИРОВКА data
                    JSONArray sortedData = sortedLabelsByQuantityJsonArrayData(data);

                    jsonResponse.put("data", sortedData);

                    // Возврат данных в браузер
                    Log.w("MYAPP", jsonResponse.toString());
                    return newFixedLengthResponse(jsonResponse.toString());
                }

                // wms/restservice/putdocrow
                if ("/wms/restservice/putdocrow".compareToIgnoreCase(session.getUri()) == 0) {

                    // Records a counted quantity for one row without the command-mode gate.
                    // idlabel, iddocrow, code, quantity, fullname, mark and barcode1 are required,
                    // and a missing one gives a 500; iscorrection is optional, and only the value
                    // 1 turns it on.
                    JSONObject jsonRequest = new JSONObject(postData);

                    // вот что ожидается
                    // idlabel, iddocrow, code, quantity, iscorrection, fullname, mark, barcode1

                    int idlabel = jsonRequest.getInt("idlabel");
                    int iddocrow = jsonRequest.getInt("iddocrow");
                    String code = jsonRequest.getString("code");
                    double quantity = jsonRequest.getDouble("quantity");
                    boolean iscorrection = jsonRequest.optInt("iscorrection")==1;
                    String fullname = jsonRequest.getString("fullname");
                    String mark = jsonRequest.getString("mark");
                    String barcode1 = jsonRequest.getString("barcode1");

                    boolean found = false;
                    OfflineDocRows odrows = new OfflineDocRows(context);
                    Cursor curDocRow = odrows.getCursorByID(iddocrow);
                    try {
                        // An existing row is rebuilt from the cursor through the row template,
                        // changed, and written back with updateRecord; then the product's
                        // quantityfact is set to that row's new fact.
                        if (curDocRow.getCount() > 0) {
                            curDocRow.moveToFirst();
                            found = true;

                            JSONObject docrow = cursorRecordToJsonByPattern(curDocRow, jsonDocrowPattern);
                            docrow.put("isnewdocrow", 0);

                            // корректировка заменяет факт, иначе прибавляем количество
                            if (iscorrection) {
                                docrow.put("quantityfact", quantity);
                            } else {
                                // Example: fact 3 plus quantity 2 gives 5; fact 3 plus quantity -5
                                // gives -2, which is answered with an error before anything is
                                // written. A correction stores quantity as given, without this
                                // sign check.
                                double qf = docrow.getDouble("quantityfact");
                                qf = qf + quantity;
                                if (qf < 0) {
                                    JSONObject jsonResponse = new JSONObject();
                                    jsonResponse.put("errorcode", 666);
                                    jsonResponse.put("errormessage", "Отрицательные величины у нас запрещены");
                                    return newFixedLengthResponse(jsonResponse.toString());
                                }
                                docrow.put("quantityfact", qf);
                            }
                            odrows.updateRecord(
                                    docrow.getInt("id"),
                                    docrow.getInt("idlabel"),
                                    docrow.optDouble("quantity"),
                                    docrow.optDouble("quantityfact"),
                                    docrow.getDouble("price"),
                                    docrow.getString("fullname"),
                                    docrow.getString("code"),
                                    docrow.getString("barcode"),
                                    docrow.optString("mark"),
                                    docrow.getString("guidrollback"),
                                    docrow.getString("guidrollback"),
                                    docrow.getInt("iscorrect")
                            );

                            // Обновим остаток в OfflineLabels
                            OfflineLabels offlineLabels = new OfflineLabels(context);
                            // Overwrites rather than adds: the product's quantityfact becomes this
                            // row's fact, in text form.
                            offlineLabels.updateRecordField(docrow.getInt("idlabel"), "quantityfact", docrow.optString("quantityfact"));
                        }
                    } finally {
                        curDocRow.close();
                    }

                    // An unknown row is created. A negative quantity is rejected first; iddocrow 0
                    // takes an id from getGenerator, and any other unknown value is used as the
                    // new id as it is. The row starts from a copy of the row template, so fields
                    // the request lacks, such as price, come from the template.
                    if (!found) {
                        // строка не найдена; iddocrow=0 означает новую строку
                        if (quantity<0) {
                            JSONObject jsonResponse = new JSONObject();
                            jsonResponse.put("errorcode", 666);
                            jsonResponse.put("errormessage", "Отрицательные величины, кстати, запрещены");
                            return newFixedLengthResponse(jsonResponse.toString());
                        }
                        int generator = iddocrow;
                        if (iddocrow == 0) {
                            generator = odrows.getGenerator("id");
                        }

                        Log.w("myapp", "!found, generator = " + generator);

                        JSONObject docrow = new JSONObject(jsonDocrowPattern.toString());

                        docrow.put("id", generator );
                        docrow.put("iddocrow", generator );

                        // Обновляем всю информацию по товары
                        docrow.put("idlabel", idlabel );
                        docrow.put("quantityfact", quantity );
                        docrow.put("isnewdocrow", 1 );
                        docrow.put("fullname", fullname );
                        docrow.put("code", code );
                        docrow.put("barcode", barcode1 );
                        docrow.put("mark", mark );

                        odrows.addRecord(
                                docrow.getInt("id"),
                                docrow.getInt("idlabel"),
                                docrow.optDouble("quantity"),
                                docrow.optDouble("quantityfact"),
                                docrow.getDouble("price"),
                                docrow.getString("fullname"),
                                docrow.getString("code"),
                                docrow.getString("barcode"),
                                docrow.optString("mark"),
                                docrow.getString("guidrollback"),
                                docrow.getString("guidrollback"),
                                docrow.getInt("iscorrect")
                        );

                        // Обновим остаток в OfflineLabels
                        OfflineLabels offlineLabels = new OfflineLabels(context);
                        offlineLabels.updateRecordField(docrow.getInt("idlabel"), "quantityfact", docrow.optString("quantityfact"));

                    }

                    return newFixedLengthResponse("{\"errorcode\":\"0\",\"errormessage\":\"\"}");

                }

                // put/regexp/barcode_count
                if ("/put/regexp/barcode_count".compareToIgnoreCase(session.getUri()) == 0) {

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    // The body is a JSON array of objects, each with a regexp string and an
                    // integer defaultquantity.
                    serverProcessRegexp(postData);

                    return newFixedLengthResponse("regexp...");

                }

                // download
                if ("/download".compareToIgnoreCase(session.getUri()) == 0) {

                    if (!serverCommandsReadMode){
                        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, NanoHTTPD.MIME_PLAINTEXT, "Error: server not in read commands mode. Say hello before!");
                    }

                    // Returns every stored row in the same form as getdocrow with iddocrow 0;
                    // command mode stays open afterwards.
                    return newFixedLengthResponse(serverProcessDownload());

                }

                // Возврат данных в браузер
                return newFixedLengthResponse("Request body = " + postData + " uri= "+session.getUri());

            } catch (IOException | ResponseException | JSONException ex) {
                // В случае ошибки
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error: " + ex.getMessage());
            }
        } else {
            // Ответ на GET запрос
            return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "Привет, я живой, твой IP=" + session.getRemoteIpAddress());
        }
    }

    // ==========
    // ФУНКЦИИ
    // ==========

    private JSONArray sortedLabelsByQuantityJsonArrayData(JSONArray data) {

        // сортируем метки по quantity по убыванию
        JSONArray sortedData = new JSONArray();

        // Selection sort by descending quantity. Each pass scans all entries for the largest
        // quantity not yet taken, appends it and marks it kill=true on the input object; the loop
        // ends on a pass that finds nothing. Ties keep input order because only a strictly larger
        // value replaces the pick. Example: quantities 2, 5, 2 come out as 5, the first 2, the
        // second 2.
        if (data.length()==0) return sortedData;

        boolean complete=false;
        while (!complete) {
            JSONObject labelSorted = null;
            // Floor for each pass: an entry whose quantity is -100000 or lower is never picked and
            // does not appear in the result.
            double q = -100000;
            try {
                complete = true;
                for (int i = 0; i < data.length(); i++) {
                    JSONObject labelInfo = data.getJSONObject(i);
                    // есть мы ещё не пихнули этот тип записи в наш новый массив
                    if (!labelInfo.optBoolean("kill") && labelInfo.getDouble("quantity") > q) {
                        complete = false;
                        q = labelInfo.getDouble("quantity");
                        labelSorted = labelInfo;
                    }
                }
                if (labelSorted != null) {
                    sortedData.put(labelSorted);
                    // убьем запись, чтоб больше его не брать
                    labelSorted.put("kill", true);
                }
            } catch (JSONException e) {
                // An entry without a numeric quantity stops the sort, and only the entries
                // appended before it are returned.
                e.printStackTrace();
                break;
            }

        }
        return sortedData;
    }

    /**
     * Sends an informational message with what left at 0, then reuses serverProcessGetDocRow with
     * iddocrow 0, so the reply holds every stored row.
     */
    private String serverProcessDownload() throws JSONException {
        // нагло зафигачим строки документа по всем товарам
        JSONObject jsonRequest = new JSONObject();
        jsonRequest.put("iddocrow", 0);
        if (handler!=null){
            Message message = new Message();
            message.obj = "Дел&Фин забрал документ.";
            handler.sendMessage(message);
        }
        return serverProcessGetDocRow(jsonRequest.toString());
    }

    /**
     * Saves the raw request first, then reads IdTask and isNoLabels, both required integers, into
     * shared state. The task flags in Vars are refreshed only when UserRights holds a row for that
     * task; otherwise they keep their previous values. Command mode is closed at the end, so a
     * start ends the command session.
     */
    private void serverProcessStart(String postData) throws JSONException {
        savePref("start", postData);

        JSONObject jsonRequest= new JSONObject(postData);
        Vars.selectedIdTask = jsonRequest.getInt("IdTask");
        isNoLabels = jsonRequest.getInt("isNoLabels")==1;
        // прочитаем тут же права для задания
        Cursor cursorTask = new UserRights(context).getCursorByField("idtask", Vars.selectedIdTask);
        if (cursorTask.moveToFirst()) {
            Vars.isTaskNoQuantity = (cursorTask.getInt(cursorTask.getColumnIndex("noquantity"))==1);
            Vars.isTaskNoQuantityFact = (cursorTask.getInt(cursorTask.getColumnIndex("noquantityfact"))==1);
            Vars.isTaskNoPrice = (cursorTask.getInt(cursorTask.getColumnIndex("noprice"))==1);
            Vars.isTaskNoMark = (cursorTask.getInt(cursorTask.getColumnIndex("nomark"))==1);
        }
        cursorTask.close();
        // текст
        if (handler!=null){
            Message message = new Message();
            message.what = 2;
            message.obj = "Стартуем работу с документом.";
            handler.sendMessage(message);
        }
        serverCommandsReadMode = false;
    }

    /**
     * data is placed in the response before it is filled; org.json keeps the array by reference,
     * so rows added later still appear in the output. An id with no row gives an empty data array
     * with errorcode 0.
     */
    private String serverProcessGetDocRow(String postData) throws JSONException {
        JSONObject jsonRequest= new JSONObject(postData);
        int iddocrow = jsonRequest.getInt("iddocrow");

        JSONObject jsonResponse= new JSONObject();
        jsonResponse.put("errorcode", 0);
        jsonResponse.put("errormessage", "");

        JSONArray data = new JSONArray();
        jsonResponse.put("data", data);

        Cursor curDocRow;
        if (iddocrow==0) {
            curDocRow = new OfflineDocRows(context).getCursor();
        } else {
            curDocRow = new OfflineDocRows(context).getCursorByID(iddocrow);
        }
        if (curDocRow.moveToFirst()) {
            do {
                data.put(cursorRecordToJsonByPattern(curDocRow, jsonDocrowPattern));
            } while (curDocRow.moveToNext());
        }
        curDocRow.close();

        return jsonResponse.toString();
    }

    /**
     * Sets the loaded flag to false and empties the table on the request thread, so once the
     * response is sent the old rows are gone. The background thread then inserts each element of
     * data. The parse and the insert loop run off the request thread, so /put/docrow answers
     * before any row is stored.
     */
    private void serverProcessDocRow(final String postData) {
        OfflineDocRows._loaded = false;
        OfflineDocRows._UploadingCurrent = 0;
        final OfflineDocRows odr = new OfflineDocRows(context);
        odr.clearTable();

        // запускаем парсинг в фоновом потоке, чтоб не задерживать ответ севрера
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray data = new JSONObject(postData).getJSONArray("data");
                    // current is the index of the row being added, so during the loop it runs from
                    // 0 to max minus one.
                    OfflineDocRows._UploadingMax = data.length();
                    for (int i = 0; i < data.length(); i++) {
                        OfflineDocRows._UploadingCurrent = i;
                        JSONObject docrow = data.getJSONObject(i);
                        odr.addRecord(
                                docrow.getInt("id"),
                                docrow.getInt("idlabel"),
                                docrow.optDouble("quantity"),
                                docrow.optDouble("quantityfact"),
                                docrow.getDouble("price"),
                                docrow.getString("fullname"),
                                docrow.getString("code"),
                                docrow.getString("barcode"),
                                docrow.optString("mark"),
                                docrow.getString("guidrollback"),
                                docrow.getString("guidrollback"),
                                docrow.getInt("iscorrect")
                        );
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A row without a required field stops the unpacking: the rows taken so far are
                    // dropped, so no partly filled document is reported as active or started.
                    odr.clearTable();
                }
                // Set after the try/catch, so waiting /start and /put/docrow calls are released
                // whether parsing succeeded or failed; the message reports the rows actually left
                // in the table.
                OfflineDocRows._loaded = true;
                Message msg = new Message();
                Cursor curDocRow = odr.getCursor();
                msg.obj = "Строки документа распакованы [" + curDocRow.getCount() + " шт.]";
                curDocRow.close();
                if (handler!=null) handler.sendMessage(msg);
            }
        }).start();
        // Sent right after the thread starts, so it can reach the handler after the thread's own
        // completion message.
        if (handler!=null){
            Message message = new Message();
            message.obj = "Загружен json со строками документа, начинаю распаковку...";
            handler.sendMessage(message);
        }
    }

    /**
     * apply writes asynchronously; prefs must already exist, having been created by
     * readServerSharedPreferences.
     */
    private void savePref(String key, String value) {
        // Сохранение в настройки
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * Same precondition as savePref: prefs must already have been created by
     * readServerSharedPreferences.
     */
    private void deletePref(String key) {
        // Удаление из настроек
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Every flag comes from the first element of data. A missing key reads as 0 and so as false,
     * while a missing or empty data array throws JSONException after the body has already been
     * saved.
     */
    private void serverProcessSettings(String postData) throws JSONException {
        savePref("settings", postData);
        JSONObject jsonRequest = new JSONObject(postData);
        Vars.camerascanner = jsonRequest.getJSONArray("data").getJSONObject(0).optInt("camerascanner") == 1;
        Vars.softkeyboard = jsonRequest.getJSONArray("data").getJSONObject(0).optInt("softkeyboard") == 1;
        Vars.smallscreen = jsonRequest.getJSONArray("data").getJSONObject(0).optInt("smallscreen") == 1;
        Vars.clipboardscannermode = jsonRequest.getJSONArray("data").getJSONObject(0).optInt("clipboardscannermode") == 1;
        Vars.bluetoothscanner = jsonRequest.getJSONArray("data").getJSONObject(0).optInt("bluetoothscanner") == 1;
        Vars.vcomscanner = jsonRequest.getJSONArray("data").getJSONObject(0).optInt("vcomscanner") == 1;
        if (handler!=null){
            Message message = new Message();
            message.obj = "Загружены настройки терминала.";
            handler.sendMessage(message);
        }
    }

    /**
     * Empties the rights table before reading user and data. A body without user, or with a bad
     * entry, therefore leaves the table empty or only partly filled. In each entry the ids and
     * names are required, while behaviour and the no* flags default to 0.
     */
    private void serverProcessUserRights(String postData) throws JSONException {
        savePref("userrights", postData);
        JSONObject jsonRequest = new JSONObject(postData);
        UserRights userRights = new UserRights(context);

        // очистим таблицу прав
        userRights.clearTable();

        // прочитаем данные
        JSONObject user = jsonRequest.getJSONObject("user");
        Vars.iduser = user.getInt("id");
        Vars.username = user.getString("name");

        JSONArray data = jsonRequest.getJSONArray("data");

        for (int i = 0; i < data.length(); i++) {
            JSONObject jsonRights = data.getJSONObject(i);
            // iduser, idmodule, idtask, idfunction, modulename, taskname, functionname, behaviour, noquantity, noquantityfact, noprice, nomark

            userRights.addRecord(
                    jsonRights.getInt("iduser"),
                    jsonRights.getInt("idmodule"),
                    jsonRights.getInt("idtask"),
                    jsonRights.getInt("idfunction"),
                    jsonRights.getString("modulename"),
                    jsonRights.getString("taskname"),
                    jsonRights.getString("functionname"),
                    jsonRights.optInt("behaviour"),
                    jsonRights.optInt("noquantity"),
                    jsonRights.optInt("noquantityfact"),
                    jsonRights.optInt("noprice"),
                    jsonRights.optInt("nomark")
            );
        }

        if (handler!=null){
            Message message = new Message();
            message.obj = "Загружены права пользователя.";
            handler.sendMessage(message);
        }
    }

    /**
     * Replaces the row template used by every later row response and every new row in putdocrow.
     */
    private void serverProcessDocRowPattern(String postData) throws JSONException {
        savePref("docrow_pattern", postData);
        jsonDocrowPattern = new JSONObject(postData);
        if (handler!=null){
            Message message = new Message();
            message.obj = "Загружен шаблон строки документа";
            handler.sendMessage(message);
        }
    }

    private void serverProcessRegexp(String postData) throws JSONException {
        savePref("regexp", postData);
        // The list is reassigned before the loop, so an error in, say, the third element leaves
        // only the first two expressions in use.
        JSONArray regexps = new JSONArray(postData);
        listRegexpBarcodes = new ArrayList<>();

        for (int i = 0; i < regexps.length(); i++) {
            JSONObject regexpObj = regexps.getJSONObject(i);
            listRegexpBarcodes.add(new Vars.PatternQuantity( Pattern.compile(regexpObj.getString("regexp")), regexpObj.getInt("defaultquantity")));
        }

        if (handler!=null){
            Message message = new Message();
            message.obj = "Загружены регулярки";
            handler.sendMessage(message);
        }

    }

    private void serverProcessLabelPattern(String postData) throws JSONException {
        savePref("label_pattern", postData);
        // Replaces the product template used by later lookups and by no-labels product creation.
        jsonLabelPattern = new JSONObject(postData);
        if (handler!=null){
            Message message = new Message();
            message.obj = "Загружен шаблон товара для поиска";
            handler.sendMessage(message);
        }
    }

    /**
     * Sets the product loaded flag to false and empties the product table on the request thread,
     * then inserts the elements of data in the background; current counts from 1 to max. On a
     * parse error the products already inserted stay, the loaded flag is still set so waiting
     * requests go on, and no count message is sent.
     */
    private void serverProcessLabelInfo(final String postData) {
        OfflineLabels._loaded = false;
        OfflineLabels._UploadingCurrent = 0;
        final OfflineLabels ofl = new OfflineLabels(context);
        ofl.clearTable();

        // запускаем парсинг в фоновом потоке, чтоб не задерживать ответ севрера
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray data = new JSONObject(postData).getJSONArray("data");

                    OfflineLabels._UploadingMax = data.length();
                    for (int i = 0; i < data.length(); i++) {
                        OfflineLabels._UploadingCurrent = i + 1;
                        JSONObject label = data.getJSONObject(i);

                        // Each product needs code, barcode, fullname, ed, barcode1 to barcode3,
                        // artikul, cells, defaultquantity and isweight. Other fields fall back
                        // through opt getters: 0 for integers, NaN for price and empty text for
                        // strings.
                        ofl.addRecord(
                                label.optInt("id"),
                                label.getString("code"),
                                label.getString("barcode"),
                                label.optString("mark"),
                                label.getString("fullname"),
                                label.optInt("status"),
                                label.getString("ed"),
                                label.optDouble("price"),
                                label.optInt("h1"),
                                label.optInt("h2"),
                                label.optInt("h3"),
                                label.optInt("l1"),
                                label.optInt("l2"),
                                label.optInt("l3"),
                                label.optInt("d1"),
                                label.optInt("d2"),
                                label.optInt("d3"),
                                label.optInt("weight1"),
                                label.optInt("weight2"),
                                label.optInt("weight3"),
                                label.getString("barcode1"),
                                label.getString("barcode2"),
                                label.getString("barcode3"),
                                label.optInt("koef1"),
                                label.optInt("koef2"),
                                label.optInt("koef3"),
                                label.getString("artikul"),
                                label.getString("cells"),
                                label.optInt("quantity"),
                                label.optInt("quantityfact"),
                                label.optInt("quantityflaw"),
                                label.optInt("iddocrow"),
                                label.optString("description"),
                                label.optInt("collectexpiredate"),
                                label.getDouble("defaultquantity"),
                                label.getInt("isweight"),
                                label.optInt("showdialog"),
                                label.optInt("iseditprice"),
                                label.optInt("scanbarcode"),
                                label.optString("scanbarcodemessage")
                        );
                    }
                    OfflineLabels._loaded = true;

                    Message msg = new Message();
                    Cursor curLabels = ofl.getCursor();
                    msg.obj = "Товары для поиска распакованы [" + curLabels.getCount() + " шт.]";
                    curLabels.close();
                    if (handler!=null) handler.sendMessage(msg);

                } catch (JSONException e) {
                    e.printStackTrace();
                    OfflineLabels._loaded = true;
                }
            }
        }).start();
        if (handler!=null){
            Message message = new Message();
            message.obj = "Загружен json с товарами, начинаем распаковку...";
            handler.sendMessage(message);
        }
    }


    // преобразование строки в JSON объект
    JSONObject cursorRecordToJsonByPattern(Cursor cursor, JSONObject jsonRecord) throws JSONException {
        // Round-trips the template through its text to get a copy, so the shared template is not
        // changed. Each integer, float or string column of the cursor's current row then
        // overwrites or adds the key of the same name. Null and blob columns keep the template
        // value. Example: template {price:0, mark:""} and a row with price 12.5 and a null mark
        // give {price:12.5, mark:""}.
        JSONObject joRecord = new JSONObject(jsonRecord.toString());

        String name;
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            name = cursor.getColumnName(i);
            if (cursor.getType(i) == Cursor.FIELD_TYPE_INTEGER) {
                joRecord.put(name, cursor.getInt(i));
            }
            if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) {
                joRecord.put(name, cursor.getDouble(i));
            }
            if (cursor.getType(i) == Cursor.FIELD_TYPE_STRING) {
                joRecord.put(name, cursor.getString(i));
            }
        }

        return joRecord;
    }

}
