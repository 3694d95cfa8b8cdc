// A small working stand-in for the WMS server the app calls (http://<host>:<port>/wms/restservice/<resource>),
// for tests and runs. It is not the real server: it keeps its whole state in one JSON object loaded from
// the class path resource /wms-seed.json (stubs/data/wms-seed.json), computes every reply from that state
// and the request, and changes the state on every write, so later reads show it.
package wmsstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WmsStubServer {

    private static final String ROOT = "/wms/restservice/";

    /** Label keys the stub keeps for itself and never sends as getlabelinfo fields. */
    private static final List<String> LABEL_SERVER_KEYS = Arrays.asList(
            "barcodes", "stock", "checklevel", "checkmessage", "expirationvalue", "expirationed", "markinfo");

    /** Label keys the app reads with getString: they must always be present. */
    private static final List<String> LABEL_REQUIRED_STRINGS = Arrays.asList(
            "code", "barcode", "fullname", "ed", "barcode1", "barcode2", "barcode3", "artikul", "cells");

    private final int requestedPort;
    private final File filesDir;
    private final JSONObject state;
    private HttpServer server;
    private ExecutorService pool;
    boolean log;

    /** An application error: answered as HTTP 200 with errorcode > 0 and errormessage. */
    private static class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refusal(String message) {
            this(1, message);
        }

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One product found by a search, with what the search matched. */
    private static class Match {
        JSONObject label;
        int koefindex = -1;
        double quantity = Double.NaN;
        JSONObject mark;
        JSONObject row;

        Match(JSONObject label) {
            this.label = label;
        }
    }

    public WmsStubServer(int port, File filesDir) {
        this.requestedPort = port;
        this.filesDir = filesDir;
        try (InputStream in = WmsStubServer.class.getResourceAsStream("/wms-seed.json")) {
            if (in == null) {
                throw new IllegalStateException("wms-seed.json is not on the class path");
            }
            state = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot load wms-seed.json: " + e, e);
        }
    }

    public void start() {
        try {
            filesDir.mkdirs();
            File apk = new File(filesDir, "wms.apk");
            if (!apk.exists()) {
                Files.write(apk.toPath(), generatedApk());
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
            server.createContext(ROOT, this::handle);
            pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "wms-stub");
                    t.setDaemon(true);
                    return t;
                }
            });
            server.setExecutor(pool);
            server.start();
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the WMS stub: " + e, e);
        }
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** The live state; synchronize on it while reading it from another thread. */
    public JSONObject getState() {
        return state;
    }

    /** Arguments: [port] [filesDir]. Starts the stub and blocks. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3145;
        File dir = new File(args.length > 1 ? args[1] : "wms-stub-files");
        final WmsStubServer stub = new WmsStubServer(port, dir);
        stub.log = true;
        stub.start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                stub.stop();
            }
        });
        System.out.println("WMS stub on http://127.0.0.1:" + stub.getPort() + ROOT + " files in " + dir.getAbsolutePath());
        Thread.currentThread().join();
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String resource = path.length() > ROOT.length() ? path.substring(ROOT.length()) : "";
            byte[] body = readAll(ex.getRequestBody());
            if (log) {
                System.out.println("wms-stub: " + ex.getRequestMethod() + " " + resource + " "
                        + (body.length < 400 ? new String(body, StandardCharsets.UTF_8) : body.length + " bytes"));
            }
            if (resource.equals("apk/wms.apk")) {
                File apk = new File(filesDir, "wms.apk");
                if (!apk.isFile()) {
                    send(ex, 404, "text/plain; charset=utf-8", "no wms.apk".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
                }
                return;
            }
            if (resource.equals("report_crush")) {
                String text = saveCrashReport(body, String.valueOf(ex.getRemoteAddress()));
                send(ex, 200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (resource.startsWith("upload_defective/")) {
                JSONObject reply = savePhoto(resource.substring("upload_defective/".length()), body,
                        ex.getRequestHeaders().getFirst("Content-Type"));
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            String page;
            synchronized (state) {
                page = productPage(resource);
            }
            if (page != null) {
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject req;
            String text = new String(body, StandardCharsets.UTF_8).trim();
            try {
                req = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                send(ex, 200, "application/json; charset=utf-8",
                        error(666, "Ошибка разбора запроса: " + e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply;
            synchronized (state) {
                reply = answer(resource, req);
            }
            if (reply == null) {
                send(ex, 404, "text/plain; charset=utf-8", ("unknown resource " + resource).getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (log) {
                System.out.println("wms-stub:   -> errorcode " + reply.optInt("errorcode") + " " + reply.optString("errormessage"));
            }
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            String msg = "{\"errorcode\":666,\"errormessage\":" + JSONObject.quote("Внутренняя ошибка заглушки: " + e) + ",\"data\":[]}";
            send(ex, 200, "application/json; charset=utf-8", msg.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    /** The JSON resources. Returns null for an unknown resource. */
    private JSONObject answer(String resource, JSONObject req) throws JSONException {
        JSONObject top = new JSONObject();
        JSONArray data;
        JSONObject reply;
        try {
            switch (resource) {
                case "getuserrights": data = getUserRights(req, top); break;
                case "getsetting": data = getSetting(req); break;
                case "checkpassword": data = checkPassword(req); break;
                case "getdocs": data = getDocs(req); break;
                case "getfilters": data = getFilters(req); break;
                case "getdocrow": data = getDocRow(req, top); break;
                case "getlabelinfo": data = getLabelInfo(req, top); break;
                case "checkbarcodes": data = checkBarcodes(req); break;
                case "checkdocrow": data = checkDocRow(req); break;
                case "createnewtask": data = createNewTask(req); break;
                case "putdocrow": data = putDocRow(req); break;
                case "getmarkinfo": data = getMarkInfo(req); break;
                case "rollbackdocrow": data = rollbackDocRow(req); break;
                case "getdocparams": data = getDocParams(req); break;
                case "putdocparam": data = putDocParam(req, top); break;
                case "putlabelinfo": data = putLabelInfo(req); break;
                case "getbarcodes": data = getBarcodes(req); break;
                case "putbarcodes": data = putBarcodes(req); break;
                case "printbarcode": data = printBarcode(req); break;
                case "getnewlocalbarcode": data = getNewLocalBarcode(req); break;
                case "getprinter": data = getPrinter(req); break;
                case "printlabel": data = printLabel(req); break;
                case "checkdoc": data = checkDoc(req); break;
                case "closedoc": data = closeDoc(req); break;
                case "processdocs": data = processDocs(req); break;
                case "notifyalertreaded": data = notifyAlertReaded(req); break;
                default: return null;
            }
            reply = new JSONObject();
            reply.put("errorcode", 0);
            reply.put("errormessage", "");
            reply.put("data", data);
            Iterator<String> keys = top.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                reply.put(k, top.get(k));
            }
        } catch (Refusal r) {
            reply = error(r.code, r.getMessage());
        }
        // The app shows an alert only from these replies; others would use it up unseen.
        boolean carriesAlert = !(resource.equals("checkdoc") || resource.equals("notifyalertreaded")
                || resource.equals("getsetting") || resource.equals("checkpassword")
                || (resource.equals("getdocrow") && req.optInt("iddocrow") != 0));
        if (carriesAlert) {
            JSONObject user = resource.equals("getuserrights")
                    ? find(arr("users"), "code", req.optString("codeuser", "").trim())
                    : findById(arr("users"), "id", req.optInt("iduser", -1));
            attachAlert(reply, user);
        }
        return reply;
    }

    private static JSONObject error(int code, String message) {
        JSONObject o = new JSONObject();
        try {
            o.put("errorcode", code);
            o.put("errormessage", message);
            o.put("data", new JSONArray());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** Attaches the user's first unread alert, at most once per alertrepeatseconds. */
    private void attachAlert(JSONObject reply, JSONObject user) throws JSONException {
        if (user == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long repeat = state.optLong("alertrepeatseconds", 30) * 1000L;
        JSONArray alerts = arr("alerts");
        for (int i = 0; i < alerts.length(); i++) {
            JSONObject a = alerts.getJSONObject(i);
            int target = a.optInt("iduser");
            if (a.optInt("read") == 1 || (target != 0 && target != user.optInt("id"))) {
                continue;
            }
            if (now - a.optLong("lastsent") < repeat) {
                return;
            }
            JSONObject out = new JSONObject();
            out.put("message", a.optString("message"));
            out.put("guid", a.optString("guid"));
            out.put("subject", a.optString("subject"));
            out.put("datesend", a.optString("datesend"));
            reply.put("alert", out);
            a.put("lastsent", now);
            a.put("deliveries", a.optInt("deliveries") + 1);
            return;
        }
    }

    // ------------------------------------------------------------------ login, options

    private JSONArray getUserRights(JSONObject req, JSONObject top) throws Refusal, JSONException {
        String code = req.optString("codeuser", "").trim();
        JSONObject user = code.isEmpty() ? null : find(arr("users"), "code", code);
        if (user == null) {
            throw new Refusal("Пользователь с кодом «" + code + "» не найден");
        }
        JSONArray tasks = user.optJSONArray("tasks");
        JSONArray data = new JSONArray();
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            JSONObject task = findById(arr("tasks"), "id", tasks.getInt(i));
            if (task == null) {
                continue;
            }
            int idmodule = task.optInt("idmodule", 2);
            JSONObject module = findById(arr("modules"), "id", idmodule);
            JSONArray functions = task.optJSONArray("functions");
            for (int j = 0; functions != null && j < functions.length(); j++) {
                int f = functions.getInt(j);
                JSONObject row = new JSONObject();
                row.put("iduser", user.optInt("id"));
                row.put("idmodule", idmodule);
                row.put("idtask", task.optInt("id"));
                row.put("idfunction", f);
                row.put("modulename", module != null ? module.optString("name") : "");
                row.put("taskname", task.optString("name"));
                row.put("functionname", state.optJSONObject("functions").optString(String.valueOf(f), "Функция " + f));
                row.put("behaviour", task.optInt("behaviour"));
                row.put("noquantity", task.optInt("noquantity"));
                row.put("noquantityfact", task.optInt("noquantityfact"));
                row.put("noprice", task.optInt("noprice"));
                row.put("nomark", task.optInt("nomark"));
                data.put(row);
            }
        }
        if (data.length() == 0) {
            throw new Refusal("У пользователя «" + user.optString("name") + "» нет ни одной задачи");
        }
        JSONObject u = new JSONObject();
        u.put("id", user.optInt("id"));
        u.put("name", user.optString("name"));
        top.put("user", u);
        user.put("lastlogin", now());
        user.put("lastterminal", req.optInt("idterminal"));
        return data;
    }

    /** The device settings. No licence fields: the stub grants no licence. */
    private JSONArray getSetting(JSONObject req) throws Refusal, JSONException {
        JSONObject settings = state.optJSONObject("settings");
        JSONObject out = new JSONObject();
        Iterator<String> keys = settings.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (k.startsWith("license") || k.equals("connections")) {
                continue;
            }
            out.put(k, settings.get(k));
        }
        JSONArray conns = settings.optJSONArray("connections");
        if (conns != null) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < conns.length(); i++) {
                JSONObject c = conns.getJSONObject(i);
                list.put(c.optString("nickname") + ";" + c.optString("address") + ";" + c.optInt("port"));
            }
            out.put("connections", list);
        }
        return new JSONArray().put(out);
    }

    private JSONArray checkPassword(JSONObject req) throws Refusal, JSONException {
        boolean correct = req.optString("password", "").equals(state.optString("optionspassword"));
        return new JSONArray().put(new JSONObject().put("correct", correct ? 1 : 0));
    }

    // ------------------------------------------------------------------ documents

    private JSONArray getDocs(JSONObject req) throws Refusal, JSONException {
        int idtask = req.optInt("idtask");
        JSONObject task = findById(arr("tasks"), "id", idtask);
        if (task == null) {
            throw new Refusal("Задача " + idtask + " не найдена");
        }
        JSONObject user = findById(arr("users"), "id", req.optInt("iduser", -1));
        if (user != null && !intIn(user.optJSONArray("tasks"), idtask)) {
            throw new Refusal("Нет прав на задачу «" + task.optString("name") + "»");
        }
        String barcode = req.optString("barcode", "").trim();
        String idfilter = req.optString("idfilter", "");
        state.getJSONObject("filterchoice").put("docs:" + req.optInt("iduser") + ":" + idtask, idfilter);
        JSONObject filter = findFilter(idfilter, "docs", idtask);
        JSONArray data = new JSONArray();
        JSONArray docs = arr("documents");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (doc.optInt("idtask") != idtask || !doc.optString("status").equals("open")) {
                continue;
            }
            if (!barcode.isEmpty()) {
                if (barcode.equals(doc.optString("barcode")) || barcode.equals(doc.optString("ndoc"))) {
                    data.put(docJson(doc));
                }
            } else if (filter == null || docPasses(doc, filter)) {
                data.put(docJson(doc));
            }
        }
        if (!barcode.isEmpty() && data.length() == 0) {
            if (req.optInt("createnewdoc") != 1) {
                throw new Refusal("Документ «" + barcode + "» не найден");
            }
            if (user != null && !intIn(task.optJSONArray("functions"), 11)) {
                throw new Refusal("В задаче «" + task.optString("name") + "» нельзя создавать документы");
            }
            JSONObject doc = newDoc(task, barcode, "Создан по штрихкоду " + barcode);
            doc.put("createdby", req.optInt("iduser"));
            data.put(docJson(doc));
        }
        return data;
    }

    private JSONObject newDoc(JSONObject task, String barcode, String description) throws JSONException {
        int id = nextId("doc");
        JSONObject doc = new JSONObject();
        doc.put("id", id);
        doc.put("idtask", task.optInt("id"));
        doc.put("ndoc", String.valueOf(id));
        doc.put("barcode", barcode);
        doc.put("title", "<b>" + task.optString("name") + " №" + id + "</b>");
        doc.put("datedoc", now());
        doc.put("description", description);
        doc.put("status", "open");
        doc.put("functions", task.optString("docfunctions"));
        doc.put("header", "");
        doc.put("params", new JSONArray());
        doc.put("cell", "");
        doc.put("rows", new JSONArray());
        arr("documents").put(doc);
        return doc;
    }

    private JSONObject docJson(JSONObject doc) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", doc.optInt("id"));
        o.put("taskname", doc.optString("title"));
        o.put("datedoc", doc.optString("datedoc"));
        o.put("ndoc", doc.optString("ndoc"));
        double summa = 0;
        JSONArray rows = doc.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            summa += rows.getJSONObject(i).optDouble("price", 0) * rows.getJSONObject(i).optDouble("quantityfact", 0);
        }
        o.put("summa", String.format(Locale.ROOT, "%.2f", summa));
        o.put("description", doc.optString("description"));
        o.put("idtask", doc.optInt("idtask"));
        o.put("idfunction", doc.optInt("idfunction", 1));
        o.put("functions", doc.optString("functions"));
        Object options = doc.opt("options");
        o.put("options", options == null ? "" : options.toString());
        o.put("process_question", doc.optString("process_question"));
        o.put("background_color", doc.optInt("background_color"));
        return o;
    }

    private JSONArray getFilters(JSONObject req) throws Refusal, JSONException {
        int iddoc = req.optInt("iddoc");
        String scope = iddoc > 0 ? "rows" : "docs";
        int idtask = req.optInt("idtask");
        if (iddoc > 0) {
            idtask = needDoc(iddoc).optInt("idtask");
        }
        String current = state.getJSONObject("filterchoice")
                .optString(scope + ":" + req.optInt("iduser") + ":" + (iddoc > 0 ? iddoc : idtask), "");
        JSONArray data = new JSONArray();
        JSONArray filters = arr("filters");
        for (int i = 0; i < filters.length(); i++) {
            JSONObject f = filters.getJSONObject(i);
            if (!f.optString("scope").equals(scope) || (f.optInt("idtask") != 0 && f.optInt("idtask") != idtask)) {
                continue;
            }
            JSONObject o = new JSONObject();
            o.put("id", f.optString("id"));
            o.put("description", f.optString("description"));
            o.put("checked", f.optString("id").equals(current) ? 1 : 0);
            data.put(o);
        }
        return data;
    }

    private JSONObject findFilter(String id, String scope, int idtask) throws JSONException {
        if (id == null || id.isEmpty()) {
            return null;
        }
        JSONObject f = find(arr("filters"), "id", id);
        if (f == null || !f.optString("scope").equals(scope) || (f.optInt("idtask") != 0 && f.optInt("idtask") != idtask)) {
            return null;
        }
        return f;
    }

    private boolean docPasses(JSONObject doc, JSONObject filter) throws JSONException {
        boolean anyFact = false;
        JSONArray rows = doc.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            anyFact |= rows.getJSONObject(i).optDouble("quantityfact", 0) != 0;
        }
        String rule = filter.optString("rule");
        if (rule.equals("nofact")) {
            return !anyFact;
        }
        if (rule.equals("started")) {
            return anyFact;
        }
        return true;
    }

    private static boolean rowPasses(JSONObject row, JSONObject filter) {
        if (filter == null) {
            return true;
        }
        double plan = row.optDouble("quantity", 0);
        double fact = row.optDouble("quantityfact", 0);
        String rule = filter.optString("rule");
        if (rule.equals("undone")) {
            return plan > 0 && fact < plan;
        }
        if (rule.equals("done")) {
            return plan > 0 && fact >= plan;
        }
        if (rule.equals("extra")) {
            return plan <= 0;
        }
        return true;
    }

    private JSONArray getDocRow(JSONObject req, JSONObject top) throws Refusal, JSONException {
        int iddoc = req.optInt("iddoc");
        JSONObject doc = needDoc(iddoc);
        top.put("header_text", headerText(doc));
        int iddocrow = req.optInt("iddocrow");
        String idfilter = req.optString("idfilter", "");
        JSONObject filter = findFilter(idfilter, "rows", doc.optInt("idtask"));
        JSONArray data = new JSONArray();
        JSONArray rows = doc.getJSONArray("rows");
        if (iddocrow == 0) {
            state.getJSONObject("filterchoice").put("rows:" + req.optInt("iduser") + ":" + iddoc, idfilter);
            for (int i = 0; i < rows.length(); i++) {
                if (rowPasses(rows.getJSONObject(i), filter)) {
                    data.put(rowJson(rows.getJSONObject(i)));
                }
            }
            return data;
        }
        JSONObject row = findById(rows, "id", iddocrow);
        if (row != null) {
            JSONObject o = rowJson(row);
            if (!rowPasses(row, filter)) {
                o.put("ishidden", 1);
            }
            data.put(o);
        }
        return data;
    }

    private JSONObject rowJson(JSONObject row) throws JSONException {
        JSONObject label = findById(arr("labels"), "id", row.optInt("idlabel"));
        JSONObject o = new JSONObject();
        o.put("id", row.optInt("id"));
        o.put("idlabel", row.optInt("idlabel"));
        o.put("quantity", row.optDouble("quantity", 0));
        o.put("quantityfact", row.optDouble("quantityfact", 0));
        o.put("quantityflaw", row.optDouble("quantityflaw", 0));
        o.put("price", row.optDouble("price", label != null ? label.optDouble("price", 0) : 0));
        o.put("fullname", label != null ? label.optString("fullname") : "?");
        o.put("code", label != null ? label.optString("code") : "");
        // A product without a barcode has none in its rows: the field is left out, as a server leaves out a null.
        o.putOpt("barcode", label != null ? label.opt("barcode") : "");
        o.put("ed", label != null ? label.optString("ed") : "");
        o.put("mark", row.optString("mark"));
        o.put("guidrollback", row.optString("guidrollback"));
        o.put("iscorrect", isCorrect(row));
        o.put("altpricevalue", "");
        o.put("altquantityvalue", "");
        o.put("altquantityfactfalue", "");
        o.put("quantityverified", row.optString("quantityverified"));
        return o;
    }

    private static int isCorrect(JSONObject row) {
        if (row.optInt("iscancelled") == 1 || row.optDouble("quantityflaw", 0) > 0) {
            return 2;
        }
        double plan = row.optDouble("quantity", 0);
        return plan > 0 && row.optDouble("quantityfact", 0) == plan ? 1 : 0;
    }

    private String headerText(JSONObject doc) throws JSONException {
        List<String> parts = new ArrayList<>();
        if (!doc.optString("header").isEmpty()) {
            parts.add(doc.optString("header"));
        }
        JSONArray checked = doc.optJSONArray("params");
        List<String> names = new ArrayList<>();
        JSONArray params = arr("docparams");
        for (int i = 0; i < params.length(); i++) {
            if (intIn(checked, params.getJSONObject(i).optInt("id"))) {
                names.add(params.getJSONObject(i).optString("description"));
            }
        }
        if (!names.isEmpty()) {
            parts.add("<b>" + String.join(", ", names) + "</b>");
        }
        if (!doc.optString("cell").isEmpty()) {
            parts.add("Ячейка: " + doc.optString("cell"));
        }
        return String.join("<br>", parts);
    }

    private JSONArray getDocParams(JSONObject req) throws Refusal, JSONException {
        JSONObject doc = needDoc(req.optInt("iddoc"));
        JSONArray data = new JSONArray();
        JSONArray params = arr("docparams");
        for (int i = 0; i < params.length(); i++) {
            JSONObject p = params.getJSONObject(i);
            JSONObject o = new JSONObject();
            o.put("id", p.optInt("id"));
            o.put("description", p.optString("description"));
            o.put("checked", intIn(doc.optJSONArray("params"), p.optInt("id")) ? 1 : 0);
            data.put(o);
        }
        return data;
    }

    private JSONArray putDocParam(JSONObject req, JSONObject top) throws Refusal, JSONException {
        JSONObject doc = needOpenDoc(req.optInt("iddoc"));
        int idparam = req.optInt("idparam");
        if (findById(arr("docparams"), "id", idparam) == null) {
            throw new Refusal("Параметр " + idparam + " не найден");
        }
        JSONArray checked = doc.optJSONArray("params");
        if (checked == null) {
            checked = new JSONArray();
            doc.put("params", checked);
        }
        int at = indexOfInt(checked, idparam);
        if (at >= 0) {
            checked.remove(at);
        } else {
            checked.put(idparam);
        }
        top.put("header_text", headerText(doc));
        return new JSONArray();
    }

    private JSONArray checkDoc(JSONObject req) throws Refusal, JSONException {
        JSONObject doc = needDoc(req.optInt("iddoc"));
        JSONArray data = new JSONArray();
        int over = 0;
        JSONArray rows = doc.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            double plan = row.optDouble("quantity", 0);
            double fact = row.optDouble("quantityfact", 0);
            if (plan == fact) {
                continue;
            }
            if (fact > plan) {
                over++;
            }
            JSONObject r = rowJson(row);
            JSONObject o = new JSONObject();
            for (String k : new String[]{"id", "idlabel", "quantity", "quantityfact", "price", "fullname", "code", "barcode"}) {
                o.putOpt(k, r.opt(k));
            }
            o.put("quantitydelta", fact - plan);
            data.put(o);
        }
        if (over > 0) {
            data.getJSONObject(0).put("errorlevel", 1);
            data.getJSONObject(0).put("message", "Факт больше плана в строках: " + over + ". Продолжить?");
        }
        return data;
    }

    private JSONArray closeDoc(JSONObject req) throws Refusal, JSONException {
        JSONObject doc = needOpenDoc(req.optInt("iddoc"));
        doc.put("status", "closed");
        doc.put("closedby", req.optInt("iduser"));
        doc.put("closedat", now());
        return new JSONArray().put(new JSONObject().put("message", "Документ №" + doc.optString("ndoc") + " закрыт"));
    }

    /** Two body forms: iddoc (long press on the list) or listid "3,17,42" (documents checking). */
    private JSONArray processDocs(JSONObject req) throws Refusal, JSONException {
        List<JSONObject> docs = new ArrayList<>();
        if (req.has("listid")) {
            for (String s : req.optString("listid").split(",")) {
                if (s.trim().isEmpty()) {
                    continue;
                }
                try {
                    docs.add(needOpenDoc(Integer.parseInt(s.trim())));
                } catch (NumberFormatException e) {
                    throw new Refusal("Неверный номер документа «" + s + "»");
                }
            }
            if (docs.isEmpty()) {
                throw new Refusal("Не выбран ни один документ");
            }
        } else {
            docs.add(needOpenDoc(req.optInt("iddoc")));
        }
        List<String> numbers = new ArrayList<>();
        for (JSONObject doc : docs) {
            doc.put("status", "processed");
            doc.put("processedby", req.optInt("iduser"));
            doc.put("processedat", now());
            numbers.add(doc.optString("ndoc"));
        }
        String msg = docs.size() == 1 ? "Документ №" + numbers.get(0) + " обработан"
                : "Обработано документов: " + docs.size() + " (" + String.join(", ", numbers) + ")";
        return new JSONArray().put(new JSONObject().put("message", msg).put("count", docs.size()));
    }

    // ------------------------------------------------------------------ products

    private JSONArray getLabelInfo(JSONObject req, JSONObject top) throws Refusal, JSONException {
        int mode = req.optInt("mode", 1);
        String code = req.optString("codelabel", "").trim();
        if (code.isEmpty()) {
            throw new Refusal("Пустой код для поиска");
        }
        JSONObject doc = docContext(req);
        if (doc != null) {
            top.put("header_text", headerText(doc));
        }
        JSONArray labels = arr("labels");
        List<Match> found = new ArrayList<>();
        if (mode == 3) {
            JSONObject row = doc == null ? null : findById(doc.getJSONArray("rows"), "id", req.optInt("iddocrow"));
            if (row == null && doc != null) {
                JSONArray rows = doc.getJSONArray("rows");
                for (int i = 0; i < rows.length() && row == null; i++) {
                    JSONObject l = findById(labels, "id", rows.getJSONObject(i).optInt("idlabel"));
                    if (l != null && code.equals(l.optString("code"))) {
                        row = rows.getJSONObject(i);
                    }
                }
            }
            JSONObject label = row == null ? null : findById(labels, "id", row.optInt("idlabel"));
            if (label == null) {
                throw new Refusal("Строка документа не найдена");
            }
            Match m = new Match(label);
            m.row = row;
            found.add(m);
        } else if (mode == 1) {
            found = byBarcode(code);
            if (found.isEmpty()) {
                JSONObject l = find(labels, "code", code);
                if (l != null) {
                    found.add(new Match(l));
                }
            }
            if (found.isEmpty() && doc != null && find(arr("cells"), "barcode", code) != null) {
                // A cell scanned inside a document: the server takes it as the document's current cell.
                needOpenDoc(doc.optInt("id")).put("cell", find(arr("cells"), "barcode", code).optString("name"));
                top.put("header_text", headerText(doc));
                return new JSONArray().put(new JSONObject().put("handled", 1));
            }
        } else if (mode == 0 || mode == 2) {
            String needle = code.toLowerCase(Locale.ROOT);
            for (int i = 0; i < labels.length(); i++) {
                JSONObject l = labels.getJSONObject(i);
                boolean hit = mode == 2 ? l.optString("artikul").toLowerCase(Locale.ROOT).contains(needle)
                        : code.equals(String.valueOf(l.optInt("id"))) || code.equals(l.optString("code"))
                        || l.optString("fullname").toLowerCase(Locale.ROOT).contains(needle);
                if (hit && (doc == null || req.optInt("entireassortment") == 1
                        || !rowsOfLabel(doc, l.optInt("id")).isEmpty())) {
                    found.add(new Match(l));
                }
            }
        } else {
            throw new Refusal("Неизвестный режим поиска " + mode);
        }
        if (found.isEmpty()) {
            throw new Refusal("Товар «" + code + "» не найден" + (doc != null && mode != 1 ? " в документе" : ""));
        }
        JSONArray data = new JSONArray();
        for (Match m : found) {
            if (m.mark != null && !m.mark.optString("usedby").isEmpty()) {
                throw new Refusal("Марка " + code + " уже использована");
            }
            if (doc == null || m.row != null) {
                data.put(labelRecord(m, m.row, doc == null ? 0 : m.row.optInt("id"), false, doc == null));
                continue;
            }
            List<JSONObject> rows = rowsOfLabel(doc, m.label.optInt("id"));
            if (rows.isEmpty()) {
                if (doc.optInt("onlyplanned") == 1) {
                    continue;
                }
                data.put(labelRecord(m, null, reserveRow(doc, m.label.optInt("id")), true, false));
            }
            for (JSONObject row : rows) {
                data.put(labelRecord(m, row, row.optInt("id"), false, false));
            }
        }
        if (data.length() == 0) {
            throw new Refusal("Товара «" + found.get(0).label.optString("fullname") + "» нет в документе");
        }
        return data;
    }

    /** The document a request is about, if it names one of its own task (stale ids are ignored). */
    private JSONObject docContext(JSONObject req) throws JSONException {
        JSONObject doc = findById(arr("documents"), "id", req.optInt("iddoc", 0));
        if (doc == null || (req.has("idtask") && req.optInt("idtask") != doc.optInt("idtask"))) {
            return null;
        }
        return doc;
    }

    private List<Match> byBarcode(String code) throws JSONException {
        List<Match> found = new ArrayList<>();
        JSONArray labels = arr("labels");
        for (int i = 0; i < labels.length(); i++) {
            JSONObject l = labels.getJSONObject(i);
            Match m = null;
            if (code.equals(l.optString("barcode"))) {
                m = new Match(l);
            }
            for (int k = 1; k <= 6 && m == null; k++) {
                if (code.equals(l.optString("barcode" + k))) {
                    m = new Match(l);
                    if (k <= 3 && l.optInt("koef" + k) > 0) {
                        m.koefindex = k;
                        m.quantity = l.optInt("koef" + k);
                    }
                }
            }
            JSONArray list = l.optJSONArray("barcodes");
            for (int k = 0; list != null && k < list.length() && m == null; k++) {
                if (code.equals(list.getJSONObject(k).optString("barcode"))) {
                    m = new Match(l);
                    m.koefindex = 0;
                    m.quantity = list.getJSONObject(k).optDouble("multiplier", 1);
                }
            }
            if (m != null) {
                found.add(m);
            }
        }
        JSONObject mark = find(arr("marks"), "code", code);
        if (mark != null) {
            JSONObject l = findById(labels, "id", mark.optInt("idlabel"));
            if (l != null) {
                Match m = new Match(l);
                m.mark = mark;
                m.koefindex = 0;
                m.quantity = mark.optInt("quantity", 1);
                found.add(m);
            }
        }
        return found;
    }

    /** One getlabelinfo record: the label's own fields plus where it falls in the document. */
    private JSONObject labelRecord(Match m, JSONObject row, int iddocrow, boolean isNew, boolean catalogue) throws JSONException {
        JSONObject l = m.label;
        JSONObject rec = new JSONObject();
        Iterator<String> keys = l.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (!LABEL_SERVER_KEYS.contains(k)) {
                rec.put(k, l.get(k));
            }
        }
        for (String k : LABEL_REQUIRED_STRINGS) {
            rec.put(k, l.optString(k));
        }
        rec.put("isweight", l.optInt("isweight"));
        rec.put("price", row != null ? row.optDouble("price", l.optDouble("price", 0)) : l.optDouble("price", 0));
        if (l.optInt("marked") == 1) {
            JSONObject info = l.optJSONObject("markinfo");
            rec.put("markinfo", info != null ? info : new JSONObject());
        }
        rec.put("iddocrow", iddocrow);
        if (isNew) {
            rec.put("isnewdocrow", 1);
        }
        rec.put("quantity", row != null ? row.optDouble("quantity", 0) : catalogue ? l.optDouble("stock", 0) : 0);
        rec.put("quantityfact", row != null ? row.optDouble("quantityfact", 0) : 0);
        rec.put("quantityflaw", row != null ? row.optDouble("quantityflaw", 0) : 0);
        if (row != null && !row.optString("comment").isEmpty()) {
            rec.put("comment", row.optString("comment"));
        }
        rec.put("defaultkoefindex", m.koefindex >= 0 ? m.koefindex : l.optInt("defaultkoefindex"));
        rec.put("defaultquantity", !Double.isNaN(m.quantity) ? m.quantity : l.optDouble("defaultquantity", 1));
        rec.put("mark", "");
        if (m.mark != null) {
            rec.put("mark", m.mark.optString("code"));
            rec.put("scannedmark", m.mark.optString("code"));
            rec.put("itismark", 1);
        }
        return rec;
    }

    private List<JSONObject> rowsOfLabel(JSONObject doc, int idlabel) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray rows = doc.getJSONArray("rows");
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optInt("idlabel") == idlabel) {
                out.add(rows.getJSONObject(i));
            }
        }
        return out;
    }

    /** A row id held for a product the document has no row for yet; the same until a put uses it. */
    private int reserveRow(JSONObject doc, int idlabel) throws JSONException {
        JSONObject res = state.getJSONObject("reservations");
        String key = doc.optInt("id") + ":" + idlabel;
        if (!res.has(key)) {
            res.put(key, nextId("docrow"));
        }
        return res.getInt(key);
    }

    private int reservedLabel(int iddoc, int iddocrow) throws JSONException {
        JSONObject res = state.getJSONObject("reservations");
        Iterator<String> keys = res.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            if (res.getInt(k) == iddocrow && k.startsWith(iddoc + ":")) {
                return Integer.parseInt(k.substring(k.indexOf(':') + 1));
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------ writes on rows

    private JSONArray putDocRow(JSONObject req) throws Refusal, JSONException {
        String guid = req.optString("guid", "");
        if (guid.isEmpty()) {
            throw new Refusal("Нет guid операции");
        }
        if (findOperation(guid) != null) {
            return new JSONArray().put(new JSONObject().put("guid", guid).put("repeated", 1));
        }
        if (!req.has("iddoc") && !req.has("idlabel")) {
            return linkStorages(req, guid);
        }
        JSONObject doc = needOpenDoc(req.optInt("iddoc"));
        int iddocrow = req.optInt("iddocrow");
        JSONObject row = iddocrow > 0 ? findById(doc.getJSONArray("rows"), "id", iddocrow) : null;
        boolean created = row == null;
        if (created) {
            int idlabel = req.optInt("idlabel");
            if (idlabel <= 0) {
                idlabel = reservedLabel(doc.optInt("id"), iddocrow);
            }
            JSONObject label = findById(arr("labels"), "id", idlabel);
            if (label == null) {
                throw new Refusal("Товар " + idlabel + " не найден");
            }
            if (doc.optInt("onlyplanned") == 1) {
                throw new Refusal("Товара «" + label.optString("fullname") + "» нет в документе");
            }
            row = new JSONObject();
            row.put("id", iddocrow > 0 ? iddocrow : nextId("docrow"));
            row.put("idlabel", idlabel);
            row.put("quantity", 0);
            row.put("quantityfact", 0);
            row.put("quantityflaw", 0);
            row.put("price", label.optDouble("price", 0));
        }
        JSONObject label = findById(arr("labels"), "id", row.optInt("idlabel"));
        double q = req.optDouble("quantity", 0);
        double qf = req.optDouble("quantityflaw", 0);
        if (Double.isNaN(q) || Double.isNaN(qf)) {
            throw new Refusal("Неверное количество");
        }
        boolean correction = req.optInt("iscorrection") == 1;
        double fact = row.optDouble("quantityfact", 0);
        double flaw = row.optDouble("quantityflaw", 0);
        double newFact = correction ? q : fact + q;
        double newFlaw = correction ? qf : flaw + qf;
        if (newFact < 0 || newFlaw < 0) {
            throw new Refusal("Количество не может стать отрицательным (было " + num(fact) + ")");
        }
        JSONArray marks = req.optJSONArray("marks");
        List<JSONObject> usedMarks = new ArrayList<>();
        for (int i = 0; marks != null && i < marks.length(); i++) {
            String code = marks.getJSONObject(i).optString("mark");
            if (code.isEmpty()) {
                continue;
            }
            JSONObject mark = find(arr("marks"), "code", code);
            if (mark == null) {
                throw new Refusal("Марка " + code + " не найдена");
            }
            if (!mark.optString("usedby").isEmpty()) {
                throw new Refusal("Марка " + code + " уже использована");
            }
            if (mark.optInt("idlabel") != row.optInt("idlabel")) {
                throw new Refusal("Марка " + code + " принадлежит другому товару");
            }
            usedMarks.add(mark);
        }

        JSONObject op = new JSONObject();
        op.put("guid", guid);
        op.put("kind", "putdocrow");
        op.put("iddoc", doc.optInt("id"));
        op.put("iddocrow", row.optInt("id"));
        op.put("idlabel", row.optInt("idlabel"));
        op.put("iduser", req.optInt("iduser"));
        op.put("idterminal", req.optInt("idterminal"));
        op.put("idtask", req.optInt("idtask"));
        op.put("quantity", q);
        op.put("quantityflaw", qf);
        op.put("iscorrection", correction ? 1 : 0);
        op.put("deltafact", newFact - fact);
        op.put("deltaflaw", newFlaw - flaw);
        op.put("createdrow", created ? 1 : 0);
        JSONObject before = new JSONObject();
        for (String k : new String[]{"price", "comment", "expiredate", "iscancelled", "mark", "guidrollback"}) {
            before.put(k, row.has(k) ? row.get(k) : "");
        }
        op.put("before", before);
        op.put("time", now());
        op.put("reqNum", req.optInt("reqNum"));
        op.put("rolledback", 0);

        row.put("quantityfact", newFact);
        row.put("quantityflaw", newFlaw);
        if (req.has("price") && label != null && label.optInt("iseditprice") == 1) {
            row.put("price", req.optDouble("price", row.optDouble("price", 0)));
        }
        for (String k : new String[]{"expiredate", "comment"}) {
            if (req.has(k)) {
                row.put(k, req.optString(k));
            }
        }
        if (req.has("iscancelled")) {
            row.put("iscancelled", req.optInt("iscancelled"));
        }
        JSONArray extra = new JSONArray();
        for (int k = 2; req.has("barcode" + k); k++) {
            extra.put(req.optString("barcode" + k));
        }
        if (extra.length() > 0) {
            JSONArray rowExtra = row.optJSONArray("extrabarcodes");
            if (rowExtra == null) {
                rowExtra = new JSONArray();
                row.put("extrabarcodes", rowExtra);
            }
            for (int k = 0; k < extra.length(); k++) {
                rowExtra.put(extra.getString(k));
            }
            op.put("extrabarcodes", extra);
        }
        JSONArray opMarks = new JSONArray();
        for (JSONObject mark : usedMarks) {
            mark.put("usedby", guid);
            mark.put("iddoc", doc.optInt("id"));
            mark.put("iddocrow", row.optInt("id"));
            opMarks.put(mark.optString("code"));
        }
        op.put("marks", opMarks);
        if (opMarks.length() > 0) {
            row.put("mark", opMarks.getString(opMarks.length() - 1));
        } else if (!req.optString("mark").isEmpty()) {
            row.put("mark", req.optString("mark"));
        }
        row.put("guidrollback", guid);
        if (created) {
            doc.getJSONArray("rows").put(row);
            state.getJSONObject("reservations").remove(doc.optInt("id") + ":" + row.optInt("idlabel"));
        }
        arr("operations").put(op);
        return new JSONArray().put(new JSONObject().put("guid", guid).put("iddocrow", row.optInt("id"))
                .put("quantityfact", newFact));
    }

    /** putdocrow from the linking screen: barcode1 a temporary storage, barcode2 a permanent one. */
    private JSONArray linkStorages(JSONObject req, String guid) throws Refusal, JSONException {
        String tempCode = req.optString("barcode1", "").trim();
        String permCode = req.optString("barcode2", "").trim();
        JSONObject temp = find(arr("cells"), "barcode", tempCode);
        JSONObject perm = find(arr("cells"), "barcode", permCode);
        if (temp == null || !temp.optString("kind").equals("temp")) {
            throw new Refusal("«" + tempCode + "» не временная ячейка");
        }
        if (perm == null || !perm.optString("kind").equals("permanent")) {
            throw new Refusal("«" + permCode + "» не постоянная ячейка");
        }
        JSONObject op = new JSONObject();
        op.put("guid", guid);
        op.put("kind", "link");
        op.put("temp", tempCode);
        op.put("permanent", permCode);
        op.put("before", temp.optString("linkedto"));
        op.put("iduser", req.optInt("iduser"));
        op.put("idtask", req.optInt("idtask"));
        op.put("time", now());
        op.put("rolledback", 0);
        temp.put("linkedto", permCode);
        arr("links").put(new JSONObject().put("guid", guid).put("temp", tempCode).put("permanent", permCode)
                .put("iduser", req.optInt("iduser")).put("time", now()));
        arr("operations").put(op);
        return new JSONArray().put(new JSONObject().put("guid", guid)
                .put("message", temp.optString("name") + " → " + perm.optString("name")));
    }

    private JSONObject findOperation(String guid) throws JSONException {
        JSONArray ops = arr("operations");
        for (int i = 0; i < ops.length(); i++) {
            if (guid.equals(ops.getJSONObject(i).optString("guid"))) {
                return ops.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray rollbackDocRow(JSONObject req) throws Refusal, JSONException {
        String guid = req.optString("guid", "");
        JSONObject op = guid.isEmpty() ? null : findOperation(guid);
        if (op == null) {
            throw new Refusal("Операция «" + guid + "» не найдена");
        }
        if (op.optInt("rolledback") == 1) {
            throw new Refusal("Операция уже отменена");
        }
        op.put("rolledback", 1);
        op.put("rolledbackat", now());
        if (op.optString("kind").equals("link")) {
            JSONObject temp = find(arr("cells"), "barcode", op.optString("temp"));
            if (temp != null && temp.optString("linkedto").equals(op.optString("permanent"))) {
                temp.put("linkedto", op.optString("before"));
            }
            removeWhere(arr("links"), "guid", guid);
            return new JSONArray().put(new JSONObject().put("guid", guid));
        }
        JSONObject doc = findById(arr("documents"), "id", op.optInt("iddoc"));
        JSONObject row = doc == null ? null : findById(doc.getJSONArray("rows"), "id", op.optInt("iddocrow"));
        JSONArray marks = op.optJSONArray("marks");
        for (int i = 0; marks != null && i < marks.length(); i++) {
            JSONObject mark = find(arr("marks"), "code", marks.getString(i));
            if (mark != null && guid.equals(mark.optString("usedby"))) {
                mark.put("usedby", "");
                mark.remove("iddoc");
                mark.remove("iddocrow");
            }
        }
        if (row == null) {
            return new JSONArray().put(new JSONObject().put("guid", guid));
        }
        row.put("quantityfact", row.optDouble("quantityfact", 0) - op.optDouble("deltafact", 0));
        row.put("quantityflaw", row.optDouble("quantityflaw", 0) - op.optDouble("deltaflaw", 0));
        JSONArray extra = op.optJSONArray("extrabarcodes");
        JSONArray rowExtra = row.optJSONArray("extrabarcodes");
        for (int i = 0; extra != null && rowExtra != null && i < extra.length(); i++) {
            int at = indexOfString(rowExtra, extra.getString(i));
            if (at >= 0) {
                rowExtra.remove(at);
            }
        }
        // The newest operation on the row that is still live becomes the row's rollback guid.
        JSONObject latest = null;
        JSONArray ops = arr("operations");
        for (int i = 0; i < ops.length(); i++) {
            JSONObject o = ops.getJSONObject(i);
            if (o.optString("kind").equals("putdocrow") && o.optInt("rolledback") == 0
                    && o.optInt("iddoc") == op.optInt("iddoc") && o.optInt("iddocrow") == op.optInt("iddocrow")) {
                latest = o;
            }
        }
        if (guid.equals(row.optString("guidrollback"))) {
            JSONObject before = op.getJSONObject("before");
            for (String k : new String[]{"price", "comment", "expiredate", "iscancelled", "mark"}) {
                if (before.opt(k) != null && !before.optString(k).isEmpty()) {
                    row.put(k, before.get(k));
                } else if (!k.equals("price")) {
                    row.remove(k);
                }
            }
        }
        row.put("guidrollback", latest != null ? latest.optString("guid") : "");
        if (latest == null && op.optInt("createdrow") == 1) {
            removeWhere(doc.getJSONArray("rows"), "id", String.valueOf(row.optInt("id")));
        }
        return new JSONArray().put(new JSONObject().put("guid", guid));
    }

    /** checkdocrow: errorlevel 0 go on, 1 ask the user, 2 refuse; computed from the label and the row. */
    private JSONArray checkDocRow(JSONObject req) throws Refusal, JSONException {
        JSONObject doc = findById(arr("documents"), "id", req.optInt("iddoc"));
        JSONObject row = doc == null ? null : findById(doc.getJSONArray("rows"), "id", req.optInt("iddocrow"));
        int idlabel = row != null ? row.optInt("idlabel") : req.optInt("idlabel");
        JSONObject label = findById(arr("labels"), "id", idlabel);
        int level = 0;
        String message = "";
        double q = req.optDouble("quantity", 0);
        double newFact = req.optInt("iscorrection") == 1 ? q : (row != null ? row.optDouble("quantityfact", 0) : 0) + q;
        double plan = row != null ? row.optDouble("quantity", 0) : 0;
        if (doc == null || !doc.optString("status").equals("open")) {
            level = 2;
            message = "Документ закрыт или не найден";
        } else if (label == null) {
            level = 2;
            message = "Товар не найден";
        } else if (row == null && doc.optInt("onlyplanned") == 1) {
            level = 2;
            message = "Товара «" + label.optString("fullname") + "» нет в документе";
        } else if (newFact < 0) {
            level = 2;
            message = "Количество не может стать отрицательным";
        } else if (label.optInt("checklevel") > 0) {
            level = label.optInt("checklevel");
            message = label.optString("checkmessage");
        } else if (plan > 0 && newFact > plan) {
            level = 1;
            message = "План " + num(plan) + ", станет " + num(newFact) + ". Продолжить?";
        } else if (row == null) {
            level = 1;
            message = "Товара «" + label.optString("fullname") + "» нет в плане. Добавить?";
        }
        return new JSONArray().put(new JSONObject().put("errorlevel", level).put("message", message));
    }

    /** createnewtask: a new document (task newtaskidtask of the row's task) for the row's product. */
    private JSONArray createNewTask(JSONObject req) throws Refusal, JSONException {
        String guid = req.optString("guid", "");
        JSONArray made = arr("newtasks");
        for (int i = 0; i < made.length(); i++) {
            if (!guid.isEmpty() && guid.equals(made.getJSONObject(i).optString("guid"))) {
                return new JSONArray().put(new JSONObject().put("errorlevel", 0)
                        .put("message", "Задание №" + made.getJSONObject(i).optInt("iddoc") + " уже создано"));
            }
        }
        JSONObject from = findById(arr("documents"), "id", req.optInt("iddoc"));
        JSONObject row = from == null ? null : findById(from.getJSONArray("rows"), "id", req.optInt("iddocrow"));
        int idlabel = row != null ? row.optInt("idlabel") : req.optInt("idlabel");
        JSONObject label = findById(arr("labels"), "id", idlabel);
        if (from == null || label == null) {
            return new JSONArray().put(new JSONObject().put("errorlevel", 2).put("message", "Документ или товар не найден"));
        }
        JSONObject fromTask = findById(arr("tasks"), "id", from.optInt("idtask"));
        JSONObject task = findById(arr("tasks"), "id", fromTask.optInt("newtaskidtask", fromTask.optInt("id")));
        double q = req.optDouble("quantity", 0);
        JSONObject doc = newDoc(task, "", "По документу №" + from.optString("ndoc") + ": " + label.optString("fullname"));
        doc.put("header", "Основание: " + stripTags(from.optString("title")));
        JSONObject newRow = new JSONObject();
        newRow.put("id", nextId("docrow"));
        newRow.put("idlabel", idlabel);
        newRow.put("quantity", q > 0 ? q : 1);
        newRow.put("quantityfact", 0);
        newRow.put("quantityflaw", 0);
        newRow.put("price", label.optDouble("price", 0));
        doc.getJSONArray("rows").put(newRow);
        made.put(new JSONObject().put("guid", guid).put("iddoc", doc.optInt("id")).put("fromdoc", from.optInt("id"))
                .put("iduser", req.optInt("iduser")).put("time", now()));
        return new JSONArray().put(new JSONObject().put("errorlevel", 0)
                .put("message", "Создано задание «" + task.optString("name") + "» №" + doc.optInt("id")));
    }

    // ------------------------------------------------------------------ marks, extra barcodes

    private JSONArray getMarkInfo(JSONObject req) throws Refusal, JSONException {
        String code = req.optString("mark", "").trim();
        JSONObject mark = find(arr("marks"), "code", code);
        if (mark == null) {
            throw new Refusal("Марка " + code + " не найдена");
        }
        int idlabel = req.optInt("idlabel", -1);
        if (idlabel > 0 && mark.optInt("idlabel") != idlabel) {
            throw new Refusal("Марка " + code + " принадлежит другому товару");
        }
        if (!mark.optString("usedby").isEmpty()) {
            throw new Refusal("Марка " + code + " уже использована");
        }
        return new JSONArray().put(new JSONObject().put("mark", code).put("idlabel", mark.optInt("idlabel"))
                .put("defaultquantity", mark.optInt("quantity", 1)));
    }

    /**
     * Extra barcodes (ScanAdditionalBarcodesActivity) or one scan (SimpleBarcodeCountingActivity, behaviour 24).
     * The seed's barcodechecks decide first (answer extend = 776, cells = 777, label = 778, accept, refuse);
     * otherwise a storage cell gives 777, a product barcode 778 on the extra screen and a count on the counting
     * screen, a serial already recorded or an unknown barcode while counting is refused.
     */
    private JSONArray checkBarcodes(JSONObject req) throws Refusal, JSONException {
        List<String> codes = new ArrayList<>();
        for (int k = 1; req.has("barcode" + k); k++) {
            codes.add(req.optString("barcode" + k).trim());
        }
        if (codes.isEmpty()) {
            throw new Refusal("Нет штрихкодов");
        }
        JSONObject task = findById(arr("tasks"), "id", req.optInt("idtask"));
        boolean counting = task != null && task.optInt("behaviour") == 24;
        JSONObject answer = new JSONObject().put("cells", "").put("needextend", 0).put("islabel", 0);
        for (String code : codes) {
            JSONObject rule = checkRule(code);
            if (rule != null && rule.optString("answer").equals("refuse")) {
                throw new Refusal(rule.optString("message", "Штрихкод " + code + " не принят"));
            }
        }
        String first = codes.get(0);
        JSONObject rule = checkRule(first);
        String kind = rule != null ? rule.optString("answer") : "";
        if (counting) {
            List<Match> found = byBarcode(first);
            if (!kind.equals("accept") && found.isEmpty()) {
                throw new Refusal("Штрихкод " + first + " не найден");
            }
            JSONObject count = null;
            JSONArray counts = arr("counts");
            for (int i = 0; i < counts.length(); i++) {
                JSONObject c = counts.getJSONObject(i);
                if (c.optInt("idtask") == req.optInt("idtask") && c.optInt("iduser") == req.optInt("iduser")
                        && c.optString("barcode").equals(first)) {
                    count = c;
                }
            }
            if (count == null) {
                count = new JSONObject().put("idtask", req.optInt("idtask")).put("iduser", req.optInt("iduser"))
                        .put("barcode", first).put("idlabel", found.isEmpty() ? 0 : found.get(0).label.optInt("id"))
                        .put("count", 0);
                counts.put(count);
            }
            count.put("count", count.optInt("count") + 1);
            count.put("time", now());
            answer.put("count", count.optInt("count"));
            return new JSONArray().put(answer);
        }
        if (kind.equals("extend")) {
            answer.put("needextend", 1);
            answer.put("message", rule.optString("message", "Допишите штрихкод"));
            return new JSONArray().put(answer);
        }
        if (kind.equals("label") || (kind.isEmpty() && !byBarcode(first).isEmpty())) {
            answer.put("islabel", 1);
            return new JSONArray().put(answer);
        }
        String cells = kind.equals("cells") ? rule.optString("cells") : "";
        for (int i = 0; i < codes.size() && cells.isEmpty() && kind.isEmpty(); i++) {
            JSONObject cell = find(arr("cells"), "barcode", codes.get(i));
            if (cell != null) {
                cells = cell.optString("name");
            }
        }
        if (!cells.isEmpty()) {
            JSONObject label = labelOfRow(req.optInt("iddoc"), req.optInt("iddocrow"));
            if (label != null) {
                label.put("cells", cells);
            }
            answer.put("cells", cells);
            return new JSONArray().put(answer);
        }
        if (!kind.equals("accept")) {
            JSONArray docs = arr("documents");
            for (int i = 0; i < docs.length(); i++) {
                JSONArray rows = docs.getJSONObject(i).getJSONArray("rows");
                for (int j = 0; j < rows.length(); j++) {
                    for (String code : codes) {
                        if (indexOfString(rows.getJSONObject(j).optJSONArray("extrabarcodes"), code) >= 0) {
                            throw new Refusal("Штрихкод " + code + " уже учтён в документе №"
                                    + docs.getJSONObject(i).optString("ndoc"));
                        }
                    }
                }
            }
        }
        return new JSONArray().put(answer);
    }

    private JSONObject checkRule(String code) throws JSONException {
        JSONArray rules = arr("barcodechecks");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            if ((r.has("barcode") && code.equals(r.optString("barcode")))
                    || (r.has("prefix") && code.startsWith(r.optString("prefix")))) {
                return r;
            }
        }
        return null;
    }

    private JSONObject labelOfRow(int iddoc, int iddocrow) throws JSONException {
        JSONObject doc = findById(arr("documents"), "id", iddoc);
        if (doc == null) {
            return null;
        }
        JSONObject row = findById(doc.getJSONArray("rows"), "id", iddocrow);
        int idlabel = row != null ? row.optInt("idlabel") : reservedLabel(iddoc, iddocrow);
        return findById(arr("labels"), "id", idlabel);
    }

    // ------------------------------------------------------------------ product data and barcodes

    private JSONArray putLabelInfo(JSONObject req) throws Refusal, JSONException {
        JSONObject label = findById(arr("labels"), "id", req.optInt("idlabel"));
        if (label == null) {
            throw new Refusal("Товар " + req.optInt("idlabel") + " не найден");
        }
        List<String> barcodeKeys = Arrays.asList("barcode", "barcode1", "barcode2", "barcode3", "barcode4", "barcode5", "barcode6");
        for (String k : barcodeKeys) {
            String b = req.optString(k, "").trim();
            if (req.has(k) && !b.isEmpty()) {
                JSONObject owner = barcodeOwner(b);
                if (owner != null && owner != label) {
                    throw new Refusal("Штрихкод " + b + " уже есть у товара «" + owner.optString("fullname") + "»");
                }
            }
        }
        if (req.has("barcode") && req.optString("barcode").trim().isEmpty()) {
            throw new Refusal("Основной штрихкод не может быть пустым");
        }
        JSONObject changed = new JSONObject();
        String oldMain = label.optString("barcode");
        for (String k : barcodeKeys) {
            if (req.has(k)) {
                label.put(k, req.optString(k).trim());
                changed.put(k, req.optString(k).trim());
            }
        }
        if (req.has("barcode") && !oldMain.equals(label.optString("barcode"))) {
            JSONArray list = label.optJSONArray("barcodes");
            for (int i = 0; list != null && i < list.length(); i++) {
                if (oldMain.equals(list.getJSONObject(i).optString("barcode"))) {
                    list.getJSONObject(i).put("barcode", label.optString("barcode"));
                }
            }
        }
        for (String k : new String[]{"h1", "l1", "d1", "weight1", "koef1", "expirationvalue", "expirationed"}) {
            if (req.has(k)) {
                int v = req.optInt(k, -1);
                if (v < 0) {
                    throw new Refusal("Неверное значение " + k + ": " + req.optString(k));
                }
                label.put(k, v);
                changed.put(k, v);
            }
        }
        for (String k : new String[]{"isbn", "yearofpubl"}) {
            if (req.has(k)) {
                label.put(k, req.optString(k));
                changed.put(k, req.optString(k));
            }
        }
        arr("labeledits").put(new JSONObject().put("idlabel", label.optInt("id")).put("guid", req.optString("guid", ""))
                .put("iduser", req.optInt("iduser")).put("changed", changed).put("time", now()));
        return new JSONArray().put(new JSONObject().put("idlabel", label.optInt("id")));
    }

    /** The label holding a barcode anywhere (main, packaging, extra or barcode list), or null. */
    private JSONObject barcodeOwner(String b) throws JSONException {
        for (Match m : byBarcode(b)) {
            if (m.mark == null) {
                return m.label;
            }
        }
        return null;
    }

    private JSONArray getBarcodes(JSONObject req) throws Refusal, JSONException {
        JSONObject label = findById(arr("labels"), "id", req.optInt("idlabel"));
        if (label == null) {
            throw new Refusal("Товар " + req.optInt("idlabel") + " не найден");
        }
        JSONArray data = new JSONArray();
        JSONArray list = label.optJSONArray("barcodes");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject b = list.getJSONObject(i);
            data.put(new JSONObject().put("idbarcode", b.optInt("idbarcode")).put("barcode", b.optString("barcode"))
                    .put("multiplier", b.optDouble("multiplier", 1)).put("name", b.optString("name")).put("isdeleted", 0));
        }
        return data;
    }

    private JSONArray putBarcodes(JSONObject req) throws Refusal, JSONException {
        JSONObject label = findById(arr("labels"), "id", req.optInt("idlabel"));
        if (label == null) {
            throw new Refusal("Товар " + req.optInt("idlabel") + " не найден");
        }
        JSONArray rows = req.optJSONArray("data");
        if (rows == null) {
            throw new Refusal("Нет списка штрихкодов");
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            if (r.optInt("isdeleted") == 1) {
                continue;
            }
            if (r.optInt("isinserted") == 1) {
                JSONObject owner = barcodeOwner(r.optString("barcode").trim());
                if (owner != null && owner != label) {
                    throw new Refusal("Штрихкод " + r.optString("barcode") + " уже есть у товара «" + owner.optString("fullname") + "»");
                }
            }
            if ((r.optInt("isinserted") == 1 || r.optInt("ismodified") == 1) && !(r.optDouble("multiplier", 0) > 0)) {
                throw new Refusal("Неверный множитель «" + r.optString("multiplier") + "» у " + r.optString("barcode"));
            }
        }
        JSONArray list = label.optJSONArray("barcodes");
        if (list == null) {
            list = new JSONArray();
            label.put("barcodes", list);
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            String barcode = r.optString("barcode").trim();
            JSONObject have = r.optInt("idbarcode") > 0 ? findById(list, "idbarcode", r.optInt("idbarcode")) : null;
            if (have == null) {
                have = find(list, "barcode", barcode);
            }
            if (r.optInt("isdeleted") == 1) {
                if (have != null) {
                    list.remove(indexOf(list, have));
                }
            } else if (r.optInt("isinserted") == 1 && !barcode.isEmpty()) {
                if (have == null) {
                    have = new JSONObject().put("idbarcode", nextId("barcode")).put("barcode", barcode).put("name", r.optString("name"));
                    list.put(have);
                }
                have.put("multiplier", r.optDouble("multiplier", 1));
            } else if (r.optInt("ismodified") == 1 && have != null) {
                have.put("multiplier", r.optDouble("multiplier", 1));
            }
        }
        arr("labeledits").put(new JSONObject().put("idlabel", label.optInt("id")).put("iduser", req.optInt("iduser"))
                .put("barcodes", list.length()).put("time", now()));
        return new JSONArray().put(new JSONObject().put("idlabel", label.optInt("id")).put("count", list.length()));
    }

    private JSONArray getNewLocalBarcode(JSONObject req) throws Refusal, JSONException {
        String prefix = state.optString("localbarcodeprefix", "200");
        String barcode;
        do {
            String body = prefix + String.format(Locale.ROOT, "%0" + (12 - prefix.length()) + "d", nextId("localbarcode"));
            barcode = body + ean13Check(body);
        } while (barcodeOwner(barcode) != null || find(arr("localbarcodes"), "barcode", barcode) != null);
        arr("localbarcodes").put(new JSONObject().put("barcode", barcode).put("iduser", req.optInt("iduser")).put("time", now()));
        return new JSONArray().put(new JSONObject().put("barcode", barcode));
    }

    private static int ean13Check(String twelve) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += (twelve.charAt(i) - '0') * (i % 2 == 0 ? 1 : 3);
        }
        return (10 - sum % 10) % 10;
    }

    // ------------------------------------------------------------------ printers

    private JSONArray getPrinter(JSONObject req) throws Refusal, JSONException {
        String barcode = req.optString("barcode", "").trim();
        JSONObject p = find(arr("printers"), "barcode", barcode);
        if (p == null) {
            throw new Refusal("Принтер «" + barcode + "» не найден");
        }
        return new JSONArray().put(new JSONObject().put("idprinter", p.optInt("idprinter")).put("name", p.optString("name")));
    }

    private JSONArray printLabel(JSONObject req) throws Refusal, JSONException {
        JSONObject p = findById(arr("printers"), "idprinter", req.optInt("idprinter", -1));
        if (p == null) {
            throw new Refusal("Принтер не выбран: отсканируйте его штрихкод");
        }
        int copies = req.optInt("quantity");
        if (copies <= 0) {
            throw new Refusal("Количество этикеток должно быть больше нуля");
        }
        JSONObject job = printJob(p, "palletlabel", copies, req);
        return new JSONArray().put(job);
    }

    private JSONArray printBarcode(JSONObject req) throws Refusal, JSONException {
        JSONObject p = findById(arr("printers"), "idprinter", state.optInt("defaultprinter"));
        if (p == null) {
            throw new Refusal("Не задан принтер для штрихкодов");
        }
        int copies = req.optInt("quantity");
        if (copies <= 0) {
            throw new Refusal("Количество этикеток должно быть больше нуля");
        }
        String barcode = req.optString("barcode", "").trim();
        JSONObject owner = barcodeOwner(barcode);
        if (barcode.isEmpty() || (owner != null && owner.optInt("id") != req.optInt("idlabel"))) {
            throw new Refusal("Штрихкод «" + barcode + "» не принадлежит этому товару");
        }
        JSONObject job = printJob(p, "barcode", copies, req);
        job.put("barcode", barcode);
        job.put("multiplier", req.optString("multiplier"));
        job.put("idlabel", req.optInt("idlabel"));
        return new JSONArray().put(job);
    }

    /** The printer is a plain stand-in: the job is logged to stdout and kept in the state's printjobs. */
    private JSONObject printJob(JSONObject printer, String kind, int copies, JSONObject req) throws JSONException {
        JSONObject job = new JSONObject();
        job.put("idjob", nextId("job"));
        job.put("kind", kind);
        job.put("idprinter", printer.optInt("idprinter"));
        job.put("printer", printer.optString("name"));
        job.put("copies", copies);
        job.put("iduser", req.optInt("iduser"));
        job.put("idterminal", req.optInt("idterminal"));
        job.put("idtask", req.optInt("idtask"));
        job.put("iddoc", req.optInt("iddoc"));
        job.put("iddocrow", req.optInt("iddocrow"));
        job.put("time", now());
        arr("printjobs").put(job);
        System.out.println("wms-stub PRINT job " + job.optInt("idjob") + " on «" + printer.optString("name") + "»: "
                + kind + (req.has("barcode") ? " " + req.optString("barcode") : "") + " x" + copies
                + " (user " + req.optInt("iduser") + ")");
        return job;
    }

    // ------------------------------------------------------------------ alerts, files

    private JSONArray notifyAlertReaded(JSONObject req) throws Refusal, JSONException {
        JSONObject a = find(arr("alerts"), "guid", req.optString("guid", ""));
        if (a != null) {
            a.put("read", 1);
            a.put("readby", req.optInt("iduser"));
            a.put("readat", now());
        }
        return new JSONArray();
    }

    private String saveCrashReport(byte[] body, String from) throws IOException, JSONException {
        File dir = new File(filesDir, "crush");
        dir.mkdirs();
        String name;
        synchronized (state) {
            name = "crush-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date())
                    + "-" + (arr("crashreports").length() + 1) + ".txt";
            Files.write(new File(dir, name).toPath(), body);
            arr("crashreports").put(new JSONObject().put("file", "crush/" + name).put("size", body.length)
                    .put("from", from).put("time", now()));
        }
        return "Отчёт принят: " + name;
    }

    private JSONObject savePhoto(String rawName, byte[] body, String contentType) throws IOException, JSONException {
        String name = rawName.replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.isEmpty() || name.startsWith(".")) {
            name = "photo_" + System.currentTimeMillis() + ".jpg";
        }
        byte[] bytes = multipartFile(body, contentType);
        File dir = new File(filesDir, "defective");
        dir.mkdirs();
        synchronized (state) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(bytes);
            }
            // The name is <task>_<mode task>_<doc>_<doc row>_<yyyyMMdd>_<HHmmss>.jpg.
            String[] parts = name.split("_");
            JSONObject photo = new JSONObject().put("file", "defective/" + name).put("size", bytes.length).put("time", now());
            if (parts.length >= 4) {
                photo.put("idtask", parts[0]).put("iddoc", parts[2]).put("iddocrow", parts[3]);
            }
            arr("photos").put(photo);
            JSONObject reply = new JSONObject().put("errorcode", 0).put("errormessage", "");
            reply.put("data", new JSONArray().put(new JSONObject().put("file", name).put("size", bytes.length)));
            return reply;
        }
    }

    /** The first part's bytes of a multipart/form-data body, or the whole body if it is not one. */
    private static byte[] multipartFile(byte[] body, String contentType) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return body;
        }
        String boundary = contentType.substring(at + 9).split(";")[0].trim().replace("\"", "");
        int start = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
        int head = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        if (head < 0) {
            return body;
        }
        int end = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), head + 4);
        return Arrays.copyOfRange(body, head + 4, end < 0 ? body.length : end);
    }

    /** The page a product's weburl points at, or null when the path is no product's weburl. */
    private String productPage(String resource) throws JSONException {
        JSONArray labels = arr("labels");
        JSONObject l = null;
        for (int i = 0; i < labels.length() && l == null; i++) {
            String url = labels.getJSONObject(i).optString("weburl");
            int q = url.indexOf('?');
            url = (q >= 0 ? url.substring(0, q) : url).replaceFirst("^/+", "");
            if (!url.isEmpty() && url.equals(resource)) {
                l = labels.getJSONObject(i);
            }
        }
        if (l == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(html(l.optString("fullname")))
                .append("</title></head><body><h1>").append(html(l.optString("fullname"))).append("</h1><table>");
        String[][] fields = {{"Код", "code"}, {"Артикул", "artikul"}, {"Штрихкод", "barcode"}, {"Единица", "ed"},
                {"Цена", "price"}, {"Ячейки", "cells"}, {"Остаток", "stock"}, {"Описание", "description"}};
        for (String[] f : fields) {
            sb.append("<tr><th>").append(f[0]).append("</th><td>").append(html(l.optString(f[1]))).append("</td></tr>");
        }
        sb.append("</table><h2>В открытых документах</h2><ul>");
        JSONArray docs = arr("documents");
        for (int i = 0; i < docs.length(); i++) {
            JSONObject doc = docs.getJSONObject(i);
            if (!doc.optString("status").equals("open")) {
                continue;
            }
            for (JSONObject row : rowsOfLabel(doc, l.optInt("id"))) {
                sb.append("<li>").append(html(stripTags(doc.optString("title")))).append(": план ")
                        .append(num(row.optDouble("quantity", 0))).append(", факт ")
                        .append(num(row.optDouble("quantityfact", 0))).append("</li>");
            }
        }
        return sb.append("</ul></body></html>").toString();
    }

    // ------------------------------------------------------------------ small helpers

    private JSONArray arr(String key) throws JSONException {
        JSONArray a = state.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            state.put(key, a);
        }
        return a;
    }

    private int nextId(String name) throws JSONException {
        JSONObject ids = state.optJSONObject("nextid");
        if (ids == null) {
            ids = new JSONObject();
            state.put("nextid", ids);
        }
        int id = ids.optInt(name, 1);
        ids.put(name, id + 1);
        return id;
    }

    private JSONObject needDoc(int iddoc) throws Refusal, JSONException {
        JSONObject doc = findById(arr("documents"), "id", iddoc);
        if (doc == null) {
            throw new Refusal("Документ " + iddoc + " не найден");
        }
        return doc;
    }

    private JSONObject needOpenDoc(int iddoc) throws Refusal, JSONException {
        JSONObject doc = needDoc(iddoc);
        if (!doc.optString("status").equals("open")) {
            throw new Refusal("Документ №" + doc.optString("ndoc") + " уже "
                    + (doc.optString("status").equals("closed") ? "закрыт" : "обработан"));
        }
        return doc;
    }

    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(key) && o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject findById(JSONArray a, String key, int id) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(key) && o.optInt(key) == id) {
                return o;
            }
        }
        return null;
    }

    private static void removeWhere(JSONArray a, String key, String value) {
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString(key).equals(value)) {
                a.remove(i);
            }
        }
    }

    private static int indexOf(JSONArray a, Object o) {
        for (int i = 0; i < a.length(); i++) {
            if (a.opt(i) == o) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfInt(JSONArray a, int v) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optInt(i, Integer.MIN_VALUE) == v) {
                return i;
            }
        }
        return -1;
    }

    private static int indexOfString(JSONArray a, String v) {
        for (int i = 0; a != null && i < a.length(); i++) {
            if (v.equals(a.optString(i))) {
                return i;
            }
        }
        return -1;
    }

    private static boolean intIn(JSONArray a, int v) {
        return indexOfInt(a, v) >= 0;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date());
    }

    private static String num(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static String stripTags(String s) {
        return s.replaceAll("<[^>]*>", "");
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** A small zip standing in for the client build served at apk/wms.apk. */
    private static byte[] generatedApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("README.txt"));
            zip.write(("Placeholder for the client build served by the WMS stub, made "
                    + now() + ". Put a real wms.apk in the stub's files folder to serve it instead.\n")
                    .getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
