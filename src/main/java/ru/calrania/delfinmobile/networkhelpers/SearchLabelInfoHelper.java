/*
 * Looks up a scanned label code on the server with a Volley POST, fills the local Labels table
 * from the reply and decides which row becomes the selected label. search builds the request from
 * Vars state. Its success listener either selects the only row or shows a chooser dialog. Either
 * way the pick passes through processFunction17 and setDocRowGUID before the caller's
 * ISearchLabelInfoHelper hears back. Static fields keep the last accepted reply between calls, so
 * restoreOldData can put the table back when function 17 refuses a different product. Replies
 * arrive in Volley listeners, so search returns before any result exists.
 */
package ru.calrania.delfinmobile.networkhelpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.activities.DocRowsActivity;
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.activities.MarksListActivity;
import ru.calrania.delfinmobile.activities.ScanAdditionalBarcodesActivity;
import ru.calrania.delfinmobile.adapters.LabelsAdapter;
import ru.calrania.delfinmobile.database.Labels;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.DolphinProgress;

/**
 * Helper around the "getlabelinfo" request. Its static fields outlive a single search: for task
 * function 17 they carry the last accepted code, the last accepted data array and its selected
 * row, the summed default quantity and the unit between scans, until clearFunction17Data() resets
 * part of them.
 */
public class SearchLabelInfoHelper {

    /**
     * For function 17, the code of the last accepted product. Null means nothing is locked, so the
     * next scan is accepted whatever its code. It is set only in processFunction17, which also
     * sets it back to null when the reply code is empty; clearFunction17Data() clears it too.
     */
    public static String _OldCode;
    /**
     * Whole data array of the last accepted reply; restoreOldData rebuilds the Labels table from
     * it. processFunction17 stores it in the same branch that sets _OldCode, so it is present
     * whenever a refusal needs it. clearFunction17Data() leaves it in place.
     */
    private static JSONArray _Olddata;
    /**
     * Row index within _Olddata that was selected when that data was accepted; it is copied back
     * into Vars.selectedLabelIndex after a refused scan.
     */
    private static int _OldIndex;
    /**
     * Running sum of defaultquantity over accepted function-17 scans: 2 then 3 gives 5. A record
     * without defaultquantity adds NaN through optDouble, and the sum stays NaN until
     * clearFunction17Data() sets it to 0. FAKE_DOCROW searches add nothing.
     */
    public static double _itemsQuantitySumma;
    /**
     * The ed field of the last accepted function-17 record. clearFunction17Data() does not clear
     * it.
     */
    public static String _ed;
    /**
     * Item height from the reply's params object. readParams resets it to 0 on every non-error
     * reply, so a reply without params or without itemheight leaves 0.
     */
    public static int _recyclerItemHeight;
    /**
     * The params.items array of the last reply. It is null when params or items is absent or items
     * is not an array, and readParams resets it on every non-error reply.
     */
    public static JSONArray _recyclerItemsParams;



    /**
     * Posts the scanned code and fills the Labels table from the reply. The caller hears back once
     * through slh. onSearchLabelInfoResult(false) comes on a server error, an empty reply, a JSON
     * failure, a network error, a cancelled choice or a product refused under function 17.
     * onHandled() comes when a record is marked
     * handled. Otherwise the result is reported directly or later by
     * ScanAdditionalBarcodesActivity.
     */
    public static void search(int searchMode, String code, boolean entireAssortment, final Activity activity, final SearchLabelInfoHelper.ISearchLabelInfoHelper slh) {

        // Whichever listener fires dismisses this dialog, and both check it for null first.
        final AlertDialog progress = DolphinProgress.show(activity);

        // Clearing the selection first means -1 stays when the request fails, the reply carries an
        // error, is empty or marks a record handled, or the chooser is cancelled. A refused
        // function-17 scan sets it back to the old index instead.
        Vars.selectedLabelIndex = -1;
        // Stored as given, FAKE_DOCROW included, so processFunction17 can still tell a fake
        // doc-row search apart even though the server receives ID_DOCROW.
        Vars.searchMode = searchMode;

        String urlRequest = Network.getRESTLink("getlabelinfo");
        JSONObject params = new JSONObject();
        try {
            // Post-increment: this request carries the current counter and the next search gets
            // one more. For example, 7 is sent and Vars.reqNum becomes 8.
            params.put("reqNum", Vars.reqNum++);
            params.put("versionCode", BuildConfig.VERSION_CODE);
            params.put("iduser", Vars.iduser);
            params.put("idterminal", Vars.idTerminal);
            params.put("idmodule", Vars.ID_MODULE_DEFAULT);
            params.put("idtask", Vars.selectedIdTask);
            params.put("idfunction", Vars.selectedIdFunction);
            params.put("iddoc", Vars.selectedDocID);
            params.put("iddocrow", Vars.selectedDocRowID);
            params.put("codelabel", code);
            // FAKE_DOCROW is only a client-side mode. The server is asked for an ID_DOCROW search,
            // while Vars.searchMode keeps the fake mode.
            if(searchMode == Vars.SEARCH_MODE.FAKE_DOCROW.getID()){
                params.put("mode", Vars.SEARCH_MODE.ID_DOCROW.getID());
            }else{
                params.put("mode", searchMode);
            }

            // When false, the key is left out entirely rather than sent as 0.
            if (entireAssortment){
                params.put("entireassortment", 1);
            }

            JSONArray lastBarcodesArray = new JSONArray();
            // Empty slots are skipped, so the array may be shorter than Vars.lastBarcodes or empty.
            for (int i = 0; i < Vars.lastBarcodes.length; i++) {
                if (Vars.lastBarcodes[i] != null) {
                    JSONObject jBarcode = new JSONObject();
                    jBarcode.put("barcode", Vars.lastBarcodes[i].barcode);
                    jBarcode.put("timestamp", Vars.lastBarcodes[i].timestamp);
                    jBarcode.put("reqNum", Vars.lastBarcodes[i].reqNum);
                    jBarcode.put("blocked", Vars.lastBarcodes[i].blocked);
                    lastBarcodesArray.put(jBarcode);
                }
            }
            params.put("lastBarcodes", lastBarcodesArray);

        } catch (JSONException e) {
            // If a put fails, the keys after it are skipped, but the request below is still sent
            // with the keys added so far.
            e.printStackTrace();
        }

        Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                // Runs before the progress dialog is dismissed and before errorcode is read, so it
                // sees every reply, error replies included.
                ImportantMessageActivity.checkJSONResponse(activity, response);

                try {
                    if (progress != null) {
                        progress.dismiss();
                    }

                    // getInt throws when errorcode is missing; that lands in the JSON-error branch
                    // at the bottom and reports false.
                    int errorCode = response.getInt("errorcode");
                    if (errorCode > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT)
                                .show();
                        Attention.attention(activity);
                        slh.onSearchLabelInfoResult(false);
                    } else {

                        // Runs for every non-error reply, so the recycler params are reset even
                        // when data turns out to be empty.
                        readParams(response);
                        // An empty or missing header_text keeps the previous
                        // DocRowsActivity._headerText.
                        if (response.optString("header_text").length() > 0)
                            DocRowsActivity._headerText = response
                                    .optString("header_text");

                        // data is required; a missing or non-array value throws into the
                        // JSON-error branch.
                        final JSONArray data = response.getJSONArray("data");
                        final Labels labels = Tables.getLabels(activity);
                        // The table is cleared before the empty check, so an empty reply leaves
                        // Labels empty rather than holding the previous search.
                        labels.clearTable();

                        if (data.length() == 0) {
                            Crouton.cancelAllCroutons();
                            Crouton.makeText(activity, "Сервер прислал пустой документ", Style.ALERT)
                                    .show();
                            Attention.shakeItBaby(activity);
                            Attention.soundAlarm(activity);
                            slh.onSearchLabelInfoResult(false);
                            return;
                        }

                        // Records enter the table in reply order, so a cursor position and a data
                        // index name the same record. processFunction17 and the chooser's click
                        // handler both rely on that.
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject record = data.getJSONObject(i);

                            // The flag is only ever set to true here; nothing in this file sets it
                            // back to false.
                            if (record.optInt("isnewdocrow") == 1) {
                                Vars.IsUpdatedRowIsNew = true;
                            }

                            // The callback fires at the first handled record. Records before it
                            // are already in the table, later ones are never read, and no row is
                            // selected.
                            if (record.optInt("handled") == 1) {
                                slh.onHandled();
                                return;
                            }

                            // Only a non-empty idfilter replaces Vars.newIdFilter, so the last
                            // record that carries one wins.
                            if (record.has("idfilter") && record.getString("idfilter").length() > 0)
                                Vars.newIdFilter = record.getString("idfilter");
                            // The getString and getInt fields (code, barcode, fullname, ed,
                            // barcode1 to barcode3, artikul, cells, isweight) are required, and a
                            // missing one throws into the JSON-error branch. The opt fields fall
                            // back to 0, to NaN for doubles or to an empty string, and the koef
                            // names fall back to the given text.
                            labels.addRecord(
                                    record.optInt("id"),
                                    record.getString("code"),

                                    record.getString("barcode"),
                                    record.optString("mark"),

                                    record.getString("fullname"),
                                    record.optInt("status"),
                                    record.getString("ed"),
                                    record.optDouble("price"),
                                    record.optInt("h1"),
                                    record.optInt("h2"),
                                    record.optInt("h3"),
                                    record.optInt("l1"),
                                    record.optInt("l2"),
                                    record.optInt("l3"),
                                    record.optInt("d1"),
                                    record.optInt("d2"),
                                    record.optInt("d3"),
                                    record.optInt("weight1"),
                                    record.optInt("weight2"),
                                    record.optInt("weight3"),
                                    record.getString("barcode1"),
                                    record.getString("barcode2"),
                                    record.getString("barcode3"),
                                    record.optString("barcode4"),
                                    record.optString("barcode5"),
                                    record.optString("barcode6"),
                                    record.optInt("koef1"),
                                    record.optInt("koef2"),
                                    record.optInt("koef3"),
                                    record.getString("artikul"),
                                    record.getString("cells"),
                                    record.optDouble("quantity"),
                                    record.optDouble("quantityfact"),
                                    record.optDouble("quantityflaw"),
                                    record.optInt("iddocrow"),
                                    record.optString("description"),
                                    record.optInt("collectexpiredate"),
                                    record.optDouble("defaultquantity"),
                                    record.getInt("isweight"),

                                    record.optInt("showdialog"),
                                    record.optInt("iseditprice"),
                                    record.optInt("scanbarcode"),
                                    record.optString("scanbarcodemessage"),

                                    record.optString("message"),
                                    record.optInt("hidedialog"),
                                    record.optString("koef1name", "---fallback---"),
                                    record.optString("koef2name", "---fallback---"),
                                    record.optString("koef3name", "---fallback---"),
                                    record.optInt("defaultkoefindex"),
                                    record.optString("isbn"),
                                    record.optString("yearofpubl"),
                                    record.optString("info"),
                                    record.optString("weburl"),
                                    record.optString("info1"),
                                    record.optString("info2"),
                                    record.optString("comment"),
                                    record.optString("storageareas"),
                                    record.optString("extinfo"),
                                    record.optString("extinfo2"),
                                    record.optString("info3"),
                                    record.optString("quantityverified"),
                                    record.optInt("itismark"),
                                    record.optInt("marked"),
                                    record.optInt("markrequired"),
                                    record.optString("scannedmark")
                            );

                            // Reset for each record, so after the loop _markinfo holds the last
                            // record's markinfo, or null if that record had none.
                            MarksListActivity._markinfo = null;
                            if (record.has("markinfo"))
                                MarksListActivity._markinfo = record.getJSONObject("markinfo");

                            // justAdd runs here only for a single-record reply. With several
                            // records it runs later, in the click handler, for the chosen one.
                            if (Vars.isCurrentTaskHasFunction(17)) {
                                if (data.length() == 1) {
                                    if (!MarksListActivity.justAdd(activity, record)) {
                                        slh.onSearchLabelInfoResult(false);
                                        return;
                                    }
                                }
                            }

                        }

                        // Cursor over the rows just added. With no handled record its count equals
                        // data.length(), which is at least 1 because the empty case returned
                        // earlier.
                        final Cursor cursor = labels.getCursor();

                        if (cursor.getCount() == 1) {

                            // A different product under function 17 is refused: the previous
                            // product's data and row are back, and the caller hears false.
                            if (!processFunction17(activity, data, 0)) {
                                slh.onSearchLabelInfoResult(false);
                                return;
                            }
                            // Index 0 is set only after processFunction17 accepts, because on
                            // refusal processFunction17 has already set the old index.
                            Vars.selectedLabelIndex = 0;

                            // setDocRowGUID moves the cursor to the selected row, so the
                            // scanbarcode and other columns read below come from that row.
                            setDocRowGUID(cursor, activity);

                            // When ScanAdditionalBarcodesActivity is already showing, the result
                            // goes straight back instead of starting that activity again.
                            if (ScanAdditionalBarcodesActivity.isForeground) {
                                slh.onSearchLabelInfoResult(true);
                            } else {
                                // scanbarcode 0 means no extra barcodes are needed. Any other
                                // value is passed on as the count ScanAdditionalBarcodesActivity
                                // should collect, and it receives slh for the final result.
                                if (cursor.getInt(cursor
                                        .getColumnIndex("scanbarcode")) == 0)
                                    slh.onSearchLabelInfoResult(true);
                                else {
                                    scanAdditionalBarcodes(slh, cursor
                                            .getString(cursor
                                                    .getColumnIndex("fullname")), cursor
                                            .getString(cursor
                                                    .getColumnIndex("barcode1")), cursor
                                            .getString(cursor
                                                    .getColumnIndex("weburl")), cursor
                                            .getInt(cursor
                                                    .getColumnIndex("scanbarcode")), cursor
                                            .getString(cursor
                                                    .getColumnIndex("scanbarcodemessage")), cursor
                                            .getInt(cursor.getColumnIndex("id")), cursor
                                                    .getString(cursor
                                                            .getColumnIndex("info3")));
                                }
                            }
                        } else {/*
							 * Если более одной позиции вернул сервер, то выводим
							 * диалог на экран
							 */

                            Attention.shakeItBaby(activity);
                            // Several rows need a choice from the user, so the device alerts
                            // before the chooser opens.
                            Attention.soundAlarm(activity);

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                            LayoutInflater inflater = activity
                                    .getLayoutInflater();
                            @SuppressLint("InflateParams") View dialogView = inflater
                                    .inflate(R.layout.layout_dialog_labels, null);

                            RecyclerView recList = dialogView
                                    .findViewById(R.id.recycler);

                            recList.setHasFixedSize(true);
                            RecyclerView.LayoutManager llm = new LinearLayoutManager(activity);
                            recList.setLayoutManager(llm);
                            // The adapter shows the same cursor that setDocRowGUID later
                            // positions, so the list rows and the selected index line up.
                            LabelsAdapter adapter = new LabelsAdapter(activity, cursor);
                            adapter.resetClicked();
                            recList.setAdapter(adapter);

                            dialogBuilder.setView(dialogView);

                            final AlertDialog alertDialog = dialogBuilder.create();

                            // Tapping outside counts as a cancel and reports false through the
                            // listener below. The dismiss() after a row click is not a cancel, so
                            // it does not fire that listener.
                            alertDialog.setCanceledOnTouchOutside(true);
                            alertDialog
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(
                                                DialogInterface dialog) {
                                            Crouton.cancelAllCroutons();
                                            Crouton.makeText(activity, "Отменено",
                                                    Style.INFO).show();
                                            slh.onSearchLabelInfoResult(false);
                                        }
                                    });

                            // The adapter passes the clicked row's position as msg.what, and that
                            // one index addresses both the cursor and the data array.
                            adapter.setItemClickHandler(new Handler() {

                                @Override
                                public void handleMessage(Message msg) {
                                    // Dismissed before any processing, so the chooser is gone
                                    // whatever processFunction17 decides.
                                    alertDialog.dismiss();

                                    Vars.selectedLabelIndex = msg.what;
                                    // Here processFunction17 runs before justAdd, so a refused
                                    // product is never added. On the single-row path justAdd
                                    // already ran inside the loop, before processFunction17.
                                    if (!processFunction17(activity, data,
                                            Vars.selectedLabelIndex)) {
                                        slh.onSearchLabelInfoResult(false);
                                        return;
                                    }

                                    // Runs only once processFunction17 has accepted the pick, and
                                    // positions the cursor on the chosen row for the column reads
                                    // below.
                                    setDocRowGUID(cursor, activity);

                                    if (Vars.isCurrentTaskHasFunction(17)) {
                                        JSONObject record;
                                        try {
                                            record = data
                                                    .getJSONObject(Vars.selectedLabelIndex);
                                        } catch (JSONException e) {
                                            return;
                                        }
                                        if (!MarksListActivity.justAdd(activity,
                                                record)) {
                                            slh.onSearchLabelInfoResult(false);
                                            return;
                                        }
                                    }

                                    // Same routing as the single-row path: a direct true result,
                                    // or a launch of ScanAdditionalBarcodesActivity when
                                    // scanbarcode is not 0.
                                    if (ScanAdditionalBarcodesActivity.isForeground) {
                                        slh.onSearchLabelInfoResult(true);
                                    } else {
                                        if (cursor.getInt(cursor
                                                .getColumnIndex("scanbarcode")) == 0)
                                            slh.onSearchLabelInfoResult(true);
                                        else {
                                            scanAdditionalBarcodes(
                                                    slh,
                                                    cursor.getString(cursor
                                                            .getColumnIndex("fullname")),
                                                    cursor.getString(cursor
                                                            .getColumnIndex("barcode1")),
                                                    cursor.getString(cursor
                                                            .getColumnIndex("weburl")),
                                                    cursor.getInt(cursor
                                                            .getColumnIndex("scanbarcode")),
                                                    cursor.getString(cursor
                                                            .getColumnIndex("scanbarcodemessage")),
                                                    cursor.getInt(cursor
                                                            .getColumnIndex("id")),
                                                    cursor.getString(cursor
                                                            .getColumnIndex("info3")));
                                        }
                                    }
                                }
                            });

                            // search has already returned by now; the answer comes from the cancel
                            // listener or the click handler.
                            alertDialog.show();

                        }

					/*
					 * Все варианты обработки результата скнирования предмета
					 * кончились выше - дальнейшей обработки нет
					 */

                    }
                } catch (JSONException e) {
                    // Any JSONException in the branches above lands here, including one thrown
                    // after the table was partly filled, and the caller hears false.
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка разбора JSON", Style.ALERT)
                            .show();
                    slh.onSearchLabelInfoResult(false);
                    e.printStackTrace();
                }
            }

            // Hands the selected row's details to ScanAdditionalBarcodesActivity through its
            // static fields and then starts it with a plain Intent that carries no extras. slh
            // goes along so that activity can deliver the result.
            private void scanAdditionalBarcodes(SearchLabelInfoHelper.ISearchLabelInfoHelper slh, String fullname,
                                                String barcode1, String weburl, int neededScanBarcodeCount,
                                                String scanbarcodemessage, int id, String info3) {
                ScanAdditionalBarcodesActivity.fullname = fullname;
                ScanAdditionalBarcodesActivity.barcode1 = barcode1;
                ScanAdditionalBarcodesActivity.info3 = info3;
                ScanAdditionalBarcodesActivity.weburl = weburl;
                ScanAdditionalBarcodesActivity.neededScanBarcodeCount = neededScanBarcodeCount;
                ScanAdditionalBarcodesActivity.scanbarcodemessage = scanbarcodemessage;
                ScanAdditionalBarcodesActivity.slh = slh;
                ScanAdditionalBarcodesActivity.id = id;

                Intent intent = new Intent(activity,
                        ScanAdditionalBarcodesActivity.class);
                activity.startActivity(intent);
            }
        };

        // Any Volley failure ends here with a false result, once Network.retryPolicy has run its
        // course.
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progress != null) {
                    progress.dismiss();
                }

                // The Volley error message, when there is one, is appended to this text for the
                // alert.
                String s = "Сетевая ошибка ";
                if (error != null)
                    s += error.getMessage();

                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, s, Style.ALERT).show();

                slh.onSearchLabelInfoResult(false);
            }
        };

        // The request runs asynchronously on Network.requestQueue, and search returns right after
        // enqueuing it.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST,
                urlRequest, params, successListener, errorListener);
        request.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(request);
    }

    /**
     * Rebuilds the Labels table from _Olddata with the same field mapping as search, so the table
     * again shows the last accepted product. _Olddata must already be set.
     */
    static void restoreOldData(Activity activity) {
        Labels labels = Tables.getLabels(activity);
        labels.clearTable();

        for (int i = 0; i < _Olddata.length(); i++) {
            JSONObject record = null;
            try {
                record = _Olddata.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // As in search, this can only set the flag to true.
            if (record.optInt("isnewdocrow") == 1) {
                Vars.IsUpdatedRowIsNew = true;
            }
            try {
                // The catch sits inside the loop, so a record missing a required field is left out
                // and the next record is still added.
                labels.addRecord(
                        record.optInt("id"), record.getString("code"), record
                                .getString("barcode"), record
                                .optString("mark"), record
                                .getString("fullname"), record
                                .optInt("status"), record.getString("ed"),
                        record.optDouble("price"), record.optInt("h1"), record
                                .optInt("h2"), record.optInt("h3"), record
                                .optInt("l1"), record.optInt("l2"), record
                                .optInt("l3"), record.optInt("d1"), record
                                .optInt("d2"), record.optInt("d3"), record
                                .optInt("weight1"), record.optInt("weight2"),
                        record.optInt("weight3"), record.getString("barcode1"),
                        record.getString("barcode2"), record
                                .getString("barcode3"), record
                                .optString("barcode4"), record
                                .optString("barcode5"), record
                                .optString("barcode6"), record.optInt("koef1"),
                        record.optInt("koef2"), record.optInt("koef3"), record
                                .getString("artikul"), record
                                .getString("cells"), record
                                .optDouble("quantity"), record
                                .optDouble("quantityfact"), record
                                .optDouble("quantityflaw"), record
                                .optInt("iddocrow"), record.optString("description"),
                        record.optInt("collectexpiredate"), record.optDouble("defaultquantity"),
                        record.getInt("isweight"), record.optInt("showdialog"),
                        record.optInt("iseditprice"), record.optInt("scanbarcode"),
                        record.optString("scanbarcodemessage"),
                        record.optString("message"), record.optInt("hidedialog"),
                        record.optString("koef1name", "---fallback---"),
                        record.optString("koef2name", "---fallback---"),
                        record.optString("koef3name", "---fallback---"),
                        record.optInt("defaultkoefindex"),
                        record.optString("isbn"), record.optString("yearofpubl"),
                        record.optString("info"), record.optString("weburl"), record.optString("info1"),
                        record.optString("info2"), record.optString("comment"),
                        record.optString("storageareas"), record.optString("extinfo"),
                        record.optString("extinfo2"), record.optString("info3"),
                        record.optString("quantityverified"), record.optInt("itismark"),
                        record.optInt("marked"), record.optInt("markrequired"),
                        record.optString("scannedmark")
                );
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only acts when the task has function 17. The first accepted scan stores its code. A later
     * scan with a different code removes that record from the marks list, raises an alert,
     * rebuilds the table from the previously accepted data, selects its row again and returns
     * false. A matching code replaces the stored data and adds to the quantity sum.
     */
    private static boolean processFunction17(Activity activity, JSONArray data,
                                          int selectedLabelIndex) {

        // Without function 17 every scan is accepted and none of the stored state changes.
        if (!Vars.isCurrentTaskHasFunction(17))
            return true;

        JSONObject record;
        try {
            // An index outside data counts as accepted.
            record = data.getJSONObject(selectedLabelIndex);
        } catch (JSONException e) {
            return true;
        }

        // The first scan (null _OldCode) and a scan with the same code take the accepting branch.
        // A record without a code reads as an empty string, so it is refused whenever a code is
        // locked.
        if (_OldCode != null
                && !_OldCode.equals(record.optString("code"))) {
            if (Vars.isCurrentTaskHasFunction(17)) {
                // Removes the newly scanned record from the marks list. On the single-row path
                // justAdd has already added it.
                MarksListActivity.remove(record);
            }
            Crouton.cancelAllCroutons();
            Crouton.makeText(activity,
                    "Отсканирован другой товар", Style.ALERT).show();
            Attention.shakeItBaby(activity);
            Attention.soundAlarm(activity);
            // The table is rebuilt before the index is set, so Vars.selectedLabelIndex points at a
            // row of the restored table.
            restoreOldData(activity);
            Vars.selectedLabelIndex = _OldIndex;
            return false;
        } else {
            // Stored even for FAKE_DOCROW searches, so a later refusal restores this data.
            _Olddata = data;
            _OldIndex = selectedLabelIndex;

            // A FAKE_DOCROW search replaces the data to restore, but not the locked code, the
            // quantity sum or the unit.
            if (Vars.searchMode != Vars.SEARCH_MODE.FAKE_DOCROW.getID()) {

                _OldCode = record.optString("code");
                // An empty code locks nothing, so the next scan is treated as the first again.
                if (_OldCode.length() == 0)
                    _OldCode = null;

                _itemsQuantitySumma += record
                        .optDouble("defaultquantity");

                _ed = record.optString("ed");

                // Only this accepting path shows the notice; a FAKE_DOCROW acceptance stays
                // silent.
                Crouton.makeText(activity, "Обработано", Style.INFO).show();
            }
        }
        return true;
    }

    /**
     * Resets both layout fields first, so values from an earlier reply never carry over. It then
     * copies params.items and params.itemheight when params exists.
     */
    private static void readParams(JSONObject response) {

        _recyclerItemHeight = 0;
        _recyclerItemsParams = null;

        if (!response.has("params"))
            return;

        try {
            JSONObject params = response.getJSONObject("params");
            _recyclerItemsParams = params.optJSONArray("items");
            _recyclerItemHeight = params.optInt("itemheight");
        } catch (JSONException e) {
            // A params value that is not an object throws here and leaves the reset values.
            e.printStackTrace();
        }
    }

    /**
     * Positions the cursor on Vars.selectedLabelIndex and leaves it there, because both callers
     * read more columns from it afterwards. It copies the row's doc-row id into Vars and sets the
     * two dialog flags, each true only for the value 1.
     */
    private static void setDocRowGUID(Cursor cursor, Activity activity) {
        cursor.moveToPosition(Vars.selectedLabelIndex);
        Vars.selectedDocRowID = cursor
                .getInt(cursor.getColumnIndex("iddocrow"));
        Vars.showDialogOnce = cursor.getInt(cursor
                .getColumnIndex("showdialog")) == 1;
        Vars.hideDialogOnce = cursor.getInt(cursor
                .getColumnIndex("hidedialog")) == 1;

        String message = cursor.getString(cursor.getColumnIndex("message"));
        // An empty message shows nothing; a non-empty one appears as a confirmation.
        if (message.length() > 0) {
            Crouton.makeText(activity, message, Style.CONFIRM).show();
        }

        // Looks up the doc row by the new id to fetch its guid. A null cursor or no match gives an
        // empty guid.
        Cursor c = Tables.getDocRows(activity).getCursorByID(
                Vars.selectedDocRowID);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            Vars.selectedRowGUID = c.getString(c.getColumnIndex("guid"));
        } else {
            Vars.selectedRowGUID = "";
        }
        // Only the lookup cursor is closed; the labels cursor passed in stays open for the caller.
        if (c != null) c.close();
    }

    /**
     * Unlocks the product for function 17 and zeroes the sum. _Olddata, _OldIndex and _ed are
     * kept, but with _OldCode null no refusal can occur, so the next scan is accepted as a new
     * product.
     */
    public static void clearFunction17Data() {
        _itemsQuantitySumma = 0;
        _OldCode = null;
    }

    /**
     * search reports through onSearchLabelInfoResult or onHandled; it never calls onNewFilter.
     */
    public interface ISearchLabelInfoHelper {
        void onNewFilter(int selectedIdFilter);

        /**
         * true is reported only after setDocRowGUID has run, so Vars.selectedLabelIndex,
         * Vars.selectedDocRowID and Vars.selectedRowGUID then describe the chosen label.
         */
        void onSearchLabelInfoResult(boolean haveData);

        /**
         * Called instead of a result when a reply record has handled set to 1.
         */
        void onHandled();
    }


}
