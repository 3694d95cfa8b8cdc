/*
 * Loads document rows from the server into the local DocRows table and reports to a Handler with
 * what = 1 for success and 0 for failure. getRows asks for every row, clears the table and refills
 * it. updateSelectedRow asks only for Vars.selectedDocRowID and updates or deletes that one row.
 * Both parse the rows on a new thread, and the handler message is sent only after the table writes
 * end. Both also store the response's header_text in DocRowsActivity._headerText, and getRows
 * refreshes the public layout fields through readParams.
 */
package ru.calrania.delfinmobile.networkhelpers;

import android.app.Activity;
import android.os.Handler;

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
import ru.calrania.delfinmobile.activities.DocRowsActivity;
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.database.DocRows;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;

public class GetDocRowHelper {
    /**
     * Layout hints from params.items of the last successful getRows response; null when absent.
     * updateSelectedRow leaves this field unchanged.
     */
    public static JSONArray _recyclerItemsParams;
    /**
     * Item height from params.itemheight; 0 when absent.
     */
    public static int _recyclerItemHeight;

    /**
     * Each outcome shown below ends in exactly one message to resultHandler: 0 for a server error,
     * a JSON problem or a network failure, and 1 once every row has been stored.
     */
    public static void getRows(final Activity activity, final Handler resultHandler) {

        final String url = Network.getRESTLink("getdocrow");
        JSONObject params = new JSONObject();
        try {
            params.put("reqNum", Vars.reqNum++);
            params.put("versionCode", BuildConfig.VERSION_CODE);
            params.put("iddoc", Vars.selectedDocID);
            params.put("idtask", Vars.selectedIdTask);
            params.put("idmodule", Vars.ID_MODULE_DEFAULT);
            params.put("idfunction", Vars.selectedIdFunction);
            // Zero asks for all rows of the document instead of a single one.
            params.put("iddocrow", 0);
            params.put("idterminal", Vars.idTerminal);
            params.put("iduser", Vars.iduser);
            params.put("idfilter", Vars.selectedDocFilterId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                ImportantMessageActivity.checkJSONResponse(activity, jsonObject);
                try {
                    if (jsonObject.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        try {
                            Crouton.makeText(activity, jsonObject.getString("errormessage"), Style.ALERT).show();
                            Attention.attention(activity);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Sent even when the message text cannot be read, so the caller is still
                        // told the request failed.
                        resultHandler.sendEmptyMessage(0);
                    } else {
                        readParams(jsonObject);
                        final DocRows rows = Tables.getDocRows(activity);
                        // The table is emptied here, before the worker thread starts, so the old
                        // rows are gone even if parsing fails later.
                        rows.clearTable();
                        // optString yields an empty string when header_text is missing.
                        DocRowsActivity._headerText = jsonObject.optString("header_text");
                        // The rows are written on their own thread and the handler is the only way
                        // back, so the caller should read the table only after message 1 or 0
                        // arrives.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonRow = jsonArray.getJSONObject(i);
                                        // Keys read with get are required and throw when absent,
                                        // which ends the loop; keys read with opt fall back to NaN
                                        // for the doubles and to an empty string for the strings.
                                        rows.addRecord(jsonRow.getInt("id"), jsonRow.getInt("idlabel"),
                                                jsonRow.optDouble("quantity"), jsonRow.optDouble("quantityfact"),
                                                jsonRow.getDouble("price"), jsonRow.getString("fullname"),
                                                jsonRow.getString("code"), jsonRow.getString("barcode"),
                                                jsonRow.optString("mark"), jsonRow.getString("guidrollback"),
                                                jsonRow.getInt("iscorrect"),
                                                jsonRow.optString("altpricevalue"), jsonRow.optString("altquantityvalue"),
                                                jsonRow.optString("altquantityfactfalue"), jsonRow.optString("ed"),
                                                jsonRow.optString("quantityverified")
                                        );
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Parsing stopped part-way: the table is incomplete, so this is
                                    // an error. Rows added before the failing element stay.
                                    resultHandler.sendEmptyMessage(0);
                                    return;
                                }
                                resultHandler.sendEmptyMessage(1);
                            }
                        }).start();
                    }
                } catch (JSONException e) {
                    // Reached when errorcode is missing or not a number, because the other JSON
                    // reads either have their own catch or run on the worker thread.
                    e.printStackTrace();
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, e.getLocalizedMessage(), Style.ALERT).show();
                    resultHandler.sendEmptyMessage(0);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String msg;
                if (volleyError != null)
                    msg = "Сетевая ошибка " + volleyError.getMessage();
                else
                    msg = "Сетевая ошибка ";
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, msg, Style.ALERT).show();
                // The network failure also reports 0, so the caller hears about it the same way as
                // a server error.
                resultHandler.sendEmptyMessage(0);
            }
        };

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                responseListener, errorListener);
        jsObjRequest.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(jsObjRequest);
    }

    private static void readParams(JSONObject mainjsobj) {
        // Both fields are reset first, so a response without params clears the previous hints
        // instead of keeping them.
        _recyclerItemHeight = 0;
        _recyclerItemsParams = null;
        if (!mainjsobj.has("params")) {
            return;
        }
        try {
            JSONObject params = mainjsobj.getJSONObject("params");
            _recyclerItemsParams = params.optJSONArray("items");
            // optInt gives 0 when itemheight is absent or not numeric.
            _recyclerItemHeight = params.optInt("itemheight");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes one row, Vars.selectedDocRowID, in DocRows and reports 1 or 0 as getRows does. The
     * body has no reqNum or versionCode, so Vars.reqNum is left unchanged. This path also skips
     * checkJSONResponse, the attention signal and readParams.
     */
    public static void updateSelectedRow(final Activity activity, final Handler resultHandler) {
        final String url = Network.getRESTLink("getdocrow");

        JSONObject params = new JSONObject();
        try {
            params.put("iddoc", Vars.selectedDocID);
            params.put("idtask", Vars.selectedIdTask);
            params.put("idmodule", Vars.ID_MODULE_DEFAULT);
            params.put("idfunction", Vars.selectedIdFunction);
            // A nonzero row id asks for that single row.
            params.put("iddocrow", Vars.selectedDocRowID);
            params.put("idterminal", Vars.idTerminal);
            params.put("iduser", Vars.iduser);
            params.put("idfilter", Vars.selectedDocFilterId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    if (jsonObject.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        try {
                            Crouton.makeText(activity, jsonObject.getString("errormessage"), Style.ALERT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        resultHandler.sendEmptyMessage(0);
                    } else {

                        // The table is not cleared here; only the selected row is touched.
                        final DocRows rows = Tables.getDocRows(activity);
                        DocRowsActivity._headerText = jsonObject.optString("header_text");

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    // An empty answer or a hidden row means the row is no longer shown
                                    if (jsonArray.length() == 0)
                                        rows.deleteByIdDocRow(Vars.selectedDocRowID);
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject jsonRow = jsonArray.getJSONObject(i);
                                        // Deletion always uses Vars.selectedDocRowID, whatever id
                                        // the element carries, while updateRecord uses the
                                        // element's own id. For example, with selected row 7 and
                                        // data [{"id":7,"ishidden":1}], row 7 is removed; with
                                        // ishidden 0 and the required fields present, it is
                                        // rewritten.
                                        if (jsonRow.optInt("ishidden") == 1) {
                                            rows.deleteByIdDocRow(Vars.selectedDocRowID);
                                        } else {
                                            rows.updateRecord(jsonRow.getInt("id"),
                                                    jsonRow.getInt("idlabel"),
                                                    jsonRow.optDouble("quantity"),
                                                    jsonRow.optDouble("quantityfact"),
                                                    jsonRow.getDouble("price"),
                                                    jsonRow.getString("fullname"),
                                                    jsonRow.getString("code"),
                                                    jsonRow.getString("barcode"),
                                                    jsonRow.optString("mark"),
                                                    jsonRow.getString("guidrollback"),
                                                    jsonRow.getInt("iscorrect"),
                                                    jsonRow.optString("altpricevalue"), jsonRow.optString("altquantityvalue"),
                                                    jsonRow.optString("altquantityfactfalue"), jsonRow.optString("ed"),
                                                    jsonRow.optString("quantityverified")
                                            );
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // Parsing stopped part-way: the row was not refreshed.
                                    resultHandler.sendEmptyMessage(0);
                                    return;
                                }
                                // Sent after the update or delete.
                                resultHandler.sendEmptyMessage(1);
                            }
                        }).start();
                    }
                } catch (JSONException e) {
                    // Reached when errorcode is missing or not a number.
                    e.printStackTrace();
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, e.getLocalizedMessage(), Style.ALERT).show();
                    resultHandler.sendEmptyMessage(0);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                String msg;
                if (volleyError != null)
                    msg = "Сетевая ошибка " + volleyError.getMessage();
                else
                    msg = "Сетевая ошибка ";
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, msg, Style.ALERT).show();
                // A network failure reports 0 as well, so the caller gets one message on every
                // outcome.
                resultHandler.sendEmptyMessage(0);
            }
        };

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url,
                params, responseListener, errorListener);
        jsObjRequest.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(jsObjRequest);
    }
}
