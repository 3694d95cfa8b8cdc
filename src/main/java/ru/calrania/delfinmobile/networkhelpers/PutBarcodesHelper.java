/*
 * Uploads a JSON array of barcodes for one label of the selected document as the data field of a
 * POST to putbarcodes. The caller's handler, stored in the static _handler, receives a message for
 * every parsed response. On a server error, what holds the errorcode and obj holds the
 * errormessage, which is also shown as an alert; on success, what is 0 with no obj. Network errors
 * and parse failures only show a crouton and send no message. A second call before the first
 * response arrives redirects the first result to the second caller's handler.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;

public class PutBarcodesHelper {
    /**
     * Overwritten on each putbarcodes call and read when the response arrives.
     */
    private static Handler _handler;
    public static void putbarcodes(final Activity activity, Handler callback,
                                   int idLabel, JSONArray barcodes){
        _handler=callback;
        String url= Network.getRESTLink("putbarcodes");
        JSONObject jsonRequest=new JSONObject();
        try {
            // The counter is consumed here, so each call has a distinct reqNum.
            jsonRequest.put("reqNum", Vars.reqNum++);
            jsonRequest.put("versionCode", BuildConfig.VERSION_CODE);
            jsonRequest.put("iduser", Vars.iduser);
            jsonRequest.put("idterminal", Vars.idTerminal);
            jsonRequest.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonRequest.put("idtask", Vars.selectedIdTask);
            jsonRequest.put("idfunction", Vars.selectedIdFunction);
            jsonRequest.put("iddoc", Vars.selectedDocID);
            jsonRequest.put("idlabel", idLabel);
            jsonRequest.put("data", barcodes);

        } catch (JSONException e) {
            // Printed only; the POST still goes out.
            e.printStackTrace();
        }


        Response.Listener<JSONObject> responseListener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Every response is passed to checkJSONResponse before any branching.
                ImportantMessageActivity.checkJSONResponse(activity, response);
                try {
                    if(response.getInt("errorcode")>0){
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                        Message msg=new Message();
                        // what carries the positive errorcode itself, so the handler can tell a
                        // server error from success (0). For example errorcode 3 arrives as what=3
                        // with the text in obj.
                        msg.what=response.getInt("errorcode");
                        msg.obj=response.getString("errormessage");
                        _handler.sendMessage(msg);
                    }else{
                        // Success sends what=0 and leaves obj null; nothing from data is read.
                        Message msg=new Message();
                        msg.what=0;
                        _handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    // A response without errorcode or errormessage ends here, and the handler gets
                    // no message.
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка разбора JSON", Style.ALERT).show();
                    e.printStackTrace();
                }


            }
        };

        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error gives just the prefix; the handler is never told about network
                // failures.
                String errmsg="Сетевая ошибка ";
                if(error!=null){
                    errmsg+=error.getMessage();
                }
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, errmsg, Style.ALERT).show();
            }
        };





        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, responseListener, errorListener);

        // Shares the global retry policy and request queue with the other helpers.
        jsObjRequest.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(jsObjRequest);
    }
}
