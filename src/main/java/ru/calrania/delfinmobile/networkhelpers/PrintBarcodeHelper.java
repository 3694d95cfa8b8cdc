/*
 * Sends a print-barcode request as a JSON POST through the shared Volley queue. The body combines
 * the caller's barcode, label count, multiplier and label id with the session and selection fields
 * read from Vars. Server errors and JSON parse failures are shown as alert croutons. A successful
 * answer sends empty message 0 to the handler kept in the static _handler field. Because that
 * field is static, a request still pending when printbarcode is called again delivers its success
 * message to the newer handler.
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
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;

public class PrintBarcodeHelper {
    /**
     * Receives message 0 on success; every call to printbarcode replaces it.
     */
    static Handler _handler;
    public static void printbarcode(final Activity activity, String barcode, int labelNum, String multiplier, int idlabel, Handler handler){
        _handler=handler;
        String url= Network.getRESTLink("printbarcode");
        JSONObject jsonRequest=new JSONObject();
        try {
            // reqNum is post-incremented, so this request carries the current counter and the next
            // call gets the following value (5 here, then 6).
            jsonRequest.put("reqNum", Vars.reqNum++);
            jsonRequest.put("versionCode", BuildConfig.VERSION_CODE);
            jsonRequest.put("iduser", Vars.iduser);
            jsonRequest.put("idterminal", Vars.idTerminal);
            jsonRequest.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonRequest.put("idtask", Vars.selectedIdTask);
            jsonRequest.put("idfunction", Vars.selectedIdFunction);
            jsonRequest.put("idlabel", idlabel);
            jsonRequest.put("iddoc", Vars.selectedDocID);
            jsonRequest.put("iddocrow", Vars.selectedDocRowID);
            jsonRequest.put("barcode", barcode);
            jsonRequest.put("quantity", labelNum);
            jsonRequest.put("multiplier", multiplier);
        } catch (JSONException e) {
            // The stack trace is only printed, and the request is still sent with whichever fields
            // were put before the failure.
            e.printStackTrace();
        }


        Response.Listener<JSONObject> responseListener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // checkJSONResponse sees every response first, before errorcode is read or any
                // crouton is shown.
                ImportantMessageActivity.checkJSONResponse(activity, response);
                try {
                    // Only an errorcode above zero is treated as a server error; zero or negative
                    // falls through to success. A response without errorcode throws and ends in
                    // the parse-error crouton.
                    if(response.getInt("errorcode")>0){
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                        // Attention follows only server-reported errors, not network or parse
                        // errors.
                        Attention.attention(activity);
                    }else{

                        // The value is discarded; the call acts as a check, since a missing or
                        // empty data array throws JSONException and the handler is then not
                        // notified.
                        response.getJSONArray("data").getJSONObject(0);

                        _handler.sendEmptyMessage(0);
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
                // When error is null only this prefix is shown; otherwise Volley's message is
                // appended to it.
                String errmsg="Сетевая ошибка ";
                if(error!=null){
                    errmsg+=error.getMessage();
                }
                // Cancelling first keeps only the newest alert on screen.
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, errmsg, Style.ALERT).show();
            }
        };

        // The body is the jsonRequest built above, and Volley runs both listeners on the main
        // thread.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, responseListener, errorListener);

        jsObjRequest.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(jsObjRequest);
    }
}
