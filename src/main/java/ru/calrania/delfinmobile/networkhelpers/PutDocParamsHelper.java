/*
 * Sets one parameter of the selected document by posting its id as idparam to the putdocparam
 * endpoint. The result goes back to the handler kept in the static _handler. A server error
 * arrives as what=errorcode with the errormessage in obj, and is also shown as an alert. Success
 * arrives as what=0 with the response's top-level header_text in obj. Network errors and parse
 * failures only show a crouton. Because _handler is static, the latest call's handler receives the
 * results of all responses still pending.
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

public class PutDocParamsHelper {
    /**
     * Assigned on each putdocparams call and used by that call's response listener.
     */
    private static Handler _handler;
    public static void putdocparams(final Activity activity, int value_id,
                                    Handler callback){
        _handler=callback;
        String url= Network.getRESTLink("putdocparam");
        JSONObject jsonRequest=new JSONObject();
        try {
            // Post-increment, so consecutive calls send consecutive request numbers.
            jsonRequest.put("reqNum", Vars.reqNum++);
            jsonRequest.put("versionCode", BuildConfig.VERSION_CODE);
            jsonRequest.put("iduser", Vars.iduser);
            jsonRequest.put("idterminal", Vars.idTerminal);
            jsonRequest.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonRequest.put("idtask", Vars.selectedIdTask);
            jsonRequest.put("idfunction", Vars.selectedIdFunction);
            jsonRequest.put("iddoc", Vars.selectedDocID);
            // value_id goes out under the key idparam.
            jsonRequest.put("idparam", value_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        Response.Listener<JSONObject> responseListener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs for every response, including error ones, before errorcode is read.
                ImportantMessageActivity.checkJSONResponse(activity, response);
                try {
                    if(response.getInt("errorcode")>0){
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                        Message msg=new Message();
                        // The positive errorcode becomes what; for errorcode 2 the handler sees
                        // what=2 and the text in obj.
                        msg.what=response.getInt("errorcode");
                        msg.obj=response.getString("errormessage");
                        _handler.sendMessage(msg);
                    }else{
                        Message msg=new Message();
                        msg.what=0;
                        // header_text is read from the top level of the response, not from data;
                        // if it is absent, the catch shows the parse error and the handler gets
                        // nothing.
                        msg.obj=response.getString("header_text");
                        _handler.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка разбора JSON", Style.ALERT).show();
                    e.printStackTrace();
                }


            }
        };

        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A null error shows only the prefix; the handler is not messaged on network
                // failure.
                String errmsg="Сетевая ошибка ";
                if(error!=null){
                    errmsg+=error.getMessage();
                }
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, errmsg, Style.ALERT).show();
            }
        };


        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, responseListener, errorListener);

        // The same shared retry policy and queue as the other helpers.
        jsObjRequest.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(jsObjRequest);
    }
}
