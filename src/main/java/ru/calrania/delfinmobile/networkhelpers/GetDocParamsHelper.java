/*
 * Fetches the parameters of the selected document and passes them to the caller's Handler.
 * getdocparams fills a JSON body from Vars and queues a POST through Network. The response
 * listener then posts either the server's error code with its message, or what = 0 with the data
 * array. Network failures and responses that cannot be parsed only show an alert and post nothing.
 */
package ru.calrania.delfinmobile.networkhelpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;

public class GetDocParamsHelper {

    /**
     * Replaced on every call and read when the response arrives, so the latest caller receives the
     * answer.
     */
    private static Handler _handler;

    public static void getdocparams(final Activity activity, Handler handler) {
        _handler = handler;

        final String url = Network.getRESTLink("getdocparams");
        JSONObject params = new JSONObject();
        try {
            // Sends the current counter value and increments it for the next request.
            params.put("reqNum", Vars.reqNum++);
            params.put("versionCode", BuildConfig.VERSION_CODE);
            params.put("iduser", Vars.iduser);
            params.put("idterminal", Vars.idTerminal);
            params.put("idmodule", Vars.ID_MODULE_DEFAULT);
            // Uses Vars.selectedIdTask, while the barcode request sends Vars.selectedModeIdTask.
            params.put("idtask", Vars.selectedIdTask);
            params.put("idfunction", Vars.selectedIdFunction);
            params.put("iddoc", Vars.selectedDocID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                ImportantMessageActivity.checkJSONResponse(activity, jsonObject);
                try {
                    // A missing errorcode throws and lands in the catch below; only values above
                    // zero are treated as errors.
                    if (jsonObject.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, jsonObject.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                        // what carries the server code, which is always above zero here, so it
                        // never collides with the success value 0.
                        Message msg = new Message();
                        msg.what = jsonObject.getInt("errorcode");
                        msg.obj = jsonObject.getString("errormessage");
                        _handler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 0;
                        // A missing data array throws here, so the alert is shown and the handler
                        // receives nothing.
                        msg.obj = jsonObject.getJSONArray("data");
                        _handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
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

}
