/*
 * Asks the server for the details of a scanned mark and tells the caller, through a Handler,
 * whether it failed or what default quantity goes with the mark. A progress dialog is shown before
 * the request is queued and dismissed in both the reply listener and the network-error listener.
 * The handler gets what 1 with the mark in obj and the default quantity in arg1, or what 0 after
 * an alert for a server error, an empty data array, unreadable JSON or a network failure.
 */
package ru.calrania.delfinmobile.networkhelpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;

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
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.DolphinProgress;

public class GetMarkInfoHelper {
    public static void getMarkInfo (final Activity a, int idlabel, final String mark, final Handler handler) {
        // Shown before the body is built and captured by both listeners, each of which dismisses
        // it.
        final AlertDialog progress = DolphinProgress.show(a);

        String url = Network.getRESTLink("getmarkinfo");
        JSONObject req = new JSONObject();
        try {
            req.put("reqNum", Vars.reqNum++);
            req.put("versionCode", BuildConfig.VERSION_CODE);

            req.put("iduser", Vars.iduser);
            req.put("idterminal", Vars.idTerminal);
            req.put("idmodule", Vars.ID_MODULE_DEFAULT);
            req.put("idtask", Vars.selectedIdTask);
            req.put("idfunction", Vars.selectedIdFunction);
            req.put("iddoc",Vars.selectedDocID);
            req.put("iddocrow",Vars.selectedDocRowID);
            // idlabel and mark are the only per-call values; everything else is session state read
            // from Vars at call time.
            req.put("idlabel", idlabel);
            req.put("mark", mark);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ImportantMessageActivity.checkJSONResponse(a, response);
                try {
                    // Dismissed before any field is read, so a parse failure below still closes
                    // the dialog.
                    progress.dismiss();
                    if (response.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(a, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(a);
                        // A server error reaches the handler as what 0 with no payload; the error
                        // text goes only to the alert.
                        handler.sendEmptyMessage(0);
                    } else {
                        JSONArray ja = response.getJSONArray("data");
                        // An empty array is treated as a failure: alert, vibration and sound, then
                        // what 0, and the return skips the success branch.
                        if (ja.length() == 0) {
                            Crouton.cancelAllCroutons();
                            Crouton.makeText(a, "Сервер прислал пустой документ", Style.ALERT).show();
                            Attention.shakeItBaby(a);
                            Attention.soundAlarm(a);
                            handler.sendEmptyMessage(0);
                            return;
                        }
                        if(ja.length()>0) {
                            // Only the first row is read; any further rows are ignored.
                            JSONObject jo = ja.getJSONObject(0);
                            Message msg = new Message();
                            msg.what=1;
                            msg.obj = mark;
                            // For a row {"defaultquantity":10} the handler gets what 1, arg1 10
                            // and the scanned mark in obj; if the key is missing or not a number,
                            // getInt throws and the catch sends what 0 instead.
                            msg.arg1 = jo.getInt("defaultquantity");
                            handler.sendMessage(msg);
                        }
                    }

                } catch (JSONException e) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(a, "Ошибка разбора JSON", Style.ALERT).show();
                    // Malformed replies also end in what 0, so the caller is not left waiting.
                    handler.sendEmptyMessage(0);
                    e.printStackTrace();
                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures close the dialog as well and end with what 0.
                progress.dismiss();
                String msg = (error != null) ? "Сетевая ошибка " + error.getMessage() : "Сетевая ошибка ";
                Crouton.cancelAllCroutons();
                Crouton.makeText(a, msg, Style.ALERT).show();
                handler.sendEmptyMessage(0);
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, req, respListener, errListener);
        request.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(request);
    }

}
