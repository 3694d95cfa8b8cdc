/*
 * Posts a getfilters request built from the session values in Vars and reports the outcome to a
 * caller-supplied Handler. The call stores the handler in a static field, builds the JSON body and
 * queues a Volley POST on Network.requestQueue with the shared retry policy. The reply listener
 * reads that field only when the reply arrives, so the message goes to whichever handler the most
 * recent call stored. A server error (errorcode above zero) shows an alert and is forwarded as its
 * code, success forwards the data array, and network or parse failures only show an alert.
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

public class GetFiltersHelper {
    /**
     * Overwritten by each call and read by the reply listener at reply time, not at request time.
     */
    private static Handler _handler;

    public static void getfilters(final Activity a, Handler h) {
        _handler = h;
        String url = Network.getRESTLink("getfilters");
        JSONObject req = new JSONObject();
        try {
            // Post-increment: the body carries the counter's current value and the shared counter
            // moves on, so if reqNum is 5 this request sends 5 and the next call of any helper
            // sends 6.
            req.put("reqNum", Vars.reqNum++);
            req.put("versionCode", BuildConfig.VERSION_CODE);

            req.put("iduser", Vars.iduser);
            req.put("idterminal", Vars.idTerminal);
            req.put("idmodule", Vars.ID_MODULE_DEFAULT);
            // The task id here comes from Vars.selectedModeIdTask, while the other helpers send
            // Vars.selectedIdTask.
            req.put("idtask", Vars.selectedModeIdTask);
            req.put("idfunction", Vars.selectedIdFunction);
            req.put("iddoc", Vars.selectedDocID);

        } catch (JSONException e) {
            // A failing put is only logged, and the request is still sent with the fields added up
            // to that point.
            e.printStackTrace();
        }
        Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs on every reply before errorcode is read, whatever the code turns out to be.
                ImportantMessageActivity.checkJSONResponse(a, response);
                try {
                    // Only a positive code counts as a failure; 0 or a negative value takes the
                    // success branch, and a missing key throws into the catch below.
                    if (response.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(a, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(a);
                        Message m = new Message();
                        // The handler tells the cases apart by what: the positive server code
                        // here, e.g. 3 with the message text in obj, against 0 with the data array
                        // below.
                        m.what = response.getInt("errorcode");
                        m.obj = response.getString("errormessage");
                        _handler.sendMessage(m);
                    } else {
                        Message m = new Message();
                        m.what = 0;
                        // A missing data key throws before the message is built, so the handler
                        // hears nothing in that case.
                        m.obj = response.getJSONArray("data");
                        _handler.sendMessage(m);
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
                // Network failures show an alert but send no message, so a caller waiting on the
                // handler gets nothing.
                String msg = (error != null) ? "Сетевая ошибка " + error.getMessage() : "Сетевая ошибка ";
                Crouton.cancelAllCroutons();
                Crouton.makeText(a, msg, Style.ALERT).show();
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, req, respListener, errListener);
        request.setRetryPolicy(Network.retryPolicy);
        // The call returns as soon as the request is queued; both listeners run later when Volley
        // delivers the result.
        Network.requestQueue.add(request);
    }

}
