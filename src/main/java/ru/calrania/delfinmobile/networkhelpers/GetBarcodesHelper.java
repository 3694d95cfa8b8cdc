/*
 * Asks the server for the barcodes of the selected document and label and hands the answer to the
 * caller's Handler. getbarcodes builds a JSON body from the session values in Vars plus the id of
 * the Labels row at Vars.selectedLabelIndex, then queues a POST through Network. On success,
 * readParams refreshes the public layout fields before the data array is posted. On a server error
 * code an alert is shown and the code and message are posted instead. The handler sits in a static
 * field, so the latest caller is the one that gets the answer.
 */
package ru.calrania.delfinmobile.networkhelpers;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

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
import ru.calrania.delfinmobile.database.Labels;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;

public class GetBarcodesHelper {
    /**
     * Layout hints from params.items of the latest successful response; readParams sets it to null
     * when the response has no such array.
     */
    public static JSONArray _recyclerItemsParams;
    /**
     * Item height from params.itemheight; 0 when it is absent.
     */
    public static int _recyclerItemHeight;

    /**
     * Set on each call and read only when the response arrives, so a second call made before then
     * redirects the first request's answer to the newer handler.
     */
    private static Handler _handler;

    public static void getbarcodes(final Activity activity, Handler handler) {
        _handler = handler;

        final String url = Network.getRESTLink("getbarcodes");
        JSONObject params = new JSONObject();
        try {
            // Sends the current counter value and then advances it, so the next request made by
            // any helper carries the next number.
            params.put("reqNum", Vars.reqNum++);
            params.put("versionCode", BuildConfig.VERSION_CODE);
            params.put("iduser", Vars.iduser);
            params.put("idterminal", Vars.idTerminal);
            params.put("idmodule", Vars.ID_MODULE_DEFAULT);
            params.put("idtask", Vars.selectedModeIdTask);
            params.put("idfunction", Vars.selectedIdFunction);
            params.put("iddoc", Vars.selectedDocID);
            Labels tableLabels = new Labels(activity);
            Cursor labelsListCursor = tableLabels.getCursor();
            // The label id comes from the Labels row at the selected index; for example, index 2
            // takes the id column of the third row.
            labelsListCursor.moveToPosition(Vars.selectedLabelIndex);
            params.put("idlabel", labelsListCursor.getInt(labelsListCursor.getColumnIndex("id")));
            labelsListCursor.close();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                ImportantMessageActivity.checkJSONResponse(activity, jsonObject);
                try {
                    // A missing or non-numeric errorcode throws and falls to the JSON catch below;
                    // zero or a negative value counts as success.
                    if (jsonObject.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, jsonObject.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);

                        // The handler gets what = the server's code and obj = its message, while
                        // success uses what = 0 with the data array, so callers tell the two apart
                        // by what.
                        Message msg = new Message();
                        msg.what = jsonObject.getInt("errorcode");
                        msg.obj = jsonObject.getString("errormessage");
                        _handler.sendMessage(msg);
                    } else {
                        // Runs before the message is sent so the handler already sees the layout
                        // fields of this response.
                        readParams(jsonObject);
                        Message msg = new Message();
                        msg.what = 0;
                        msg.obj = jsonObject.getJSONArray("data");
                        _handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    // Neither this path nor the network error listener posts to the handler; only
                    // the alert appears.
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка разбора JSON", Style.ALERT).show();
                    e.printStackTrace();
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
            }
        };

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, params,
                responseListener, errorListener);
        jsObjRequest.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(jsObjRequest);

    }

    private static void readParams(JSONObject mainjsobj) {
        _recyclerItemHeight = 0;
        _recyclerItemsParams = null;
        if (!mainjsobj.has("params")) {
            return;
        }
        try {
            JSONObject params = mainjsobj.getJSONObject("params");
            _recyclerItemsParams = params.optJSONArray("items");
            _recyclerItemHeight = params.optInt("itemheight");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
