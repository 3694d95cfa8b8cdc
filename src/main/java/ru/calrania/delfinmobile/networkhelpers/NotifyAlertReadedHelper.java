/*
 * Tells the server that the alert identified by a guid has been read, and signals a Handler when
 * the server accepts it. The handler is kept in a static field that each call overwrites and the
 * reply listener reads, so the signal goes to the most recent caller's handler. Only a reply with
 * errorcode 0 or below sends the empty message 0; server errors, unreadable replies and network
 * failures show an alert instead.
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

import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;

public class NotifyAlertReadedHelper {
    /**
     * Package-private, replaced on each call and read only when the reply arrives.
     */
    static Handler _handler;
    public static void notify(final Activity a, String guid, Handler h) {
        _handler = h;
        String url = Network.getRESTLink("notifyalertreaded");
        JSONObject req = new JSONObject();
        try {
            // Post-increment: the body takes the current counter value and the shared counter
            // advances.
            req.put("reqNum", Vars.reqNum++);
            req.put("versionCode", BuildConfig.VERSION_CODE);

            req.put("iduser", Vars.iduser);
            req.put("idterminal", Vars.idTerminal);
            req.put("idmodule", Vars.ID_MODULE_DEFAULT);
            req.put("idtask",Vars.selectedIdTask);
            req.put("idfunction", Vars.selectedIdFunction);
            // A null guid removes the key, so the body is sent without it.
            req.put("guid", guid);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The reply is not passed to ImportantMessageActivity.checkJSONResponse before
                // errorcode is read.
                try {
                    if (response.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(a, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(a);

                    } else {
                        // Message 0 means success here, since every failure path sends nothing.
                        _handler.sendEmptyMessage(0);
                    }
                } catch (JSONException e) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(a, "Ошибка разбора JSON", Style.ALERT).show();
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures show an alert only; the handler gets no message.
                String msg = (error != null) ? "Сетевая ошибка " + error.getMessage() : "Сетевая ошибка ";
                Crouton.cancelAllCroutons();
                Crouton.makeText(a, msg, Style.ALERT).show();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, req, respListener, errListener);
        request.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(request);

    }

}
