/*
 * Downloads the document list for the selected task into the local Tasks table and reports to a
 * Handler with 1 once the table is filled and 0 on any error. getDocs sends session values from
 * Vars, including a scanned barcode and a flag for creating a new document. On success the
 * listener first refreshes the public layout fields through readParams. It then clears and refills
 * Tasks inside the callback itself, without a separate thread, before sending the message.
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
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.database.Tasks;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;

public class GetDocsHelper {
    /**
     * True when params.onecolumnview is 1. readParams does not reset it, so it keeps its earlier
     * value when a response has no params.
     */
    public static boolean _onecolumnview;
    /**
     * Layout hints from params.items; reset to null on each successful response.
     */
    public static JSONArray _recyclerItemsParams;
    /**
     * Item height from params.itemheight; 0 when absent.
     */
    public static int _recyclerItemHeight;

    public static void getDocs(final Activity activity, final Handler resultHandler) {
        final String url = Network.getRESTLink("getdocs");
        JSONObject params = new JSONObject();
        try {
            params.put("reqNum", Vars.reqNum++);
            params.put("versionCode", BuildConfig.VERSION_CODE);
            // iddoc 0 and idfunction 1 are fixed for this list request, while the row helpers send
            // the selected values.
            params.put("iddoc", 0);
            params.put("idtask", Vars.selectedModeIdTask);
            params.put("idmodule", Vars.ID_MODULE_DEFAULT);
            params.put("idfunction", 1);
            params.put("idterminal", Vars.idTerminal);
            params.put("iduser", Vars.iduser);
            params.put("barcode", Vars.selectedDocBarcode);
            params.put("createnewdoc", Vars.createNewDoc);
            params.put("idfilter", Vars.selectedTaskFilterId);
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
                        Crouton.makeText(activity, jsonObject.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                        resultHandler.sendEmptyMessage(0);
                    } else {
                        readParams(jsonObject);
                        Tasks tasks = new Tasks(activity);
                        // The table is emptied before parsing, so a parse error part-way leaves
                        // only the rows added before the failing element, and 0 is sent.
                        tasks.clearTable();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        // For example, three elements give three addRecord calls and then message
                        // 1; an empty array leaves the table empty and still sends 1.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonDoc = jsonArray.getJSONObject(i);
                            // taskname, datedoc, ndoc, summa, description, idtask and idfunction
                            // are required and throw when missing; the other keys fall back to an
                            // empty string or 0.
                            tasks.addRecord(jsonDoc.getInt("id"), jsonDoc.getString("taskname"),
                                    jsonDoc.getString("datedoc"), jsonDoc.getString("ndoc"),
                                    jsonDoc.getString("summa"), jsonDoc.getString("description"),
                                    jsonDoc.getInt("idtask"), jsonDoc.getInt("idfunction"),
                                    jsonDoc.optString("functions"), jsonDoc.optString("options"),
                                    jsonDoc.optString("process_question"), jsonDoc.optInt("background_color"));
                        }
                        resultHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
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
                resultHandler.sendEmptyMessage(0);
            }
        };

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                responseListener, errorListener);
        jsObjRequest.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(jsObjRequest);
    }

    private static void readParams(JSONObject mainjsobj) {
        // Height and items are reset first, so a response without params clears the hints of the
        // previous one.
        _recyclerItemHeight = 0;
        _recyclerItemsParams = null;
        if (!mainjsobj.has("params")) {
            return;
        }
        try {
            JSONObject params = mainjsobj.getJSONObject("params");
            _recyclerItemsParams = params.optJSONArray("items");
            _recyclerItemHeight = params.optInt("itemheight");
            // Any value other than 1, or a missing key, gives false.
            _onecolumnview = params.optInt("onecolumnview") == 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
