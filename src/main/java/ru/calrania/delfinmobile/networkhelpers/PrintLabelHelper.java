/*
 * Asks the server to print a number of labels on a chosen printer, as a JSON POST through the
 * shared Volley queue. The request adds idprinter and quantity to the session fields taken from
 * Vars. Server errors and parse failures appear as alert croutons. Only a successful answer with a
 * non-empty data array notifies the caller, by sending empty message 0 to the static _handler.
 * That handler is set on every call, so the most recent caller receives the success of any request
 * still in flight.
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

public class PrintLabelHelper {
    /**
     * Set by printLabel and read later inside the response listener, after the network round trip.
     */
    static Handler _handler;
    public static void printLabel(final Activity activity, int idprinter, int quantity, Handler handler){
        _handler=handler;
        String url= Network.getRESTLink("printlabel");
        JSONObject jsonRequest=new JSONObject();
        try {
            // Each call uses the current counter and advances it by one.
            jsonRequest.put("reqNum", Vars.reqNum++);
            jsonRequest.put("versionCode", BuildConfig.VERSION_CODE);
            jsonRequest.put("iduser", Vars.iduser);
            jsonRequest.put("idterminal", Vars.idTerminal);
            jsonRequest.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonRequest.put("idtask", Vars.selectedIdTask);
            jsonRequest.put("idfunction", Vars.selectedIdFunction);
            jsonRequest.put("idprinter", idprinter);
            jsonRequest.put("quantity", quantity);
        } catch (JSONException e) {
            // A failed put leaves the body partly filled, and it is still posted.
            e.printStackTrace();
        }


        Response.Listener<JSONObject> responseListener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs on every response, whatever its errorcode.
                ImportantMessageActivity.checkJSONResponse(activity, response);
                try {
                    // A positive errorcode comes with errormessage, which is shown as is; a
                    // missing errorcode lands in the catch below.
                    if(response.getInt("errorcode")>0){
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                    }else{

                        // Used only as a check: an absent or empty data array throws here, so
                        // _handler is skipped and the parse-error alert is shown.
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
                // A null error leaves just the prefix; network failures never reach _handler.
                String errmsg="Сетевая ошибка ";
                if(error!=null){
                    errmsg+=error.getMessage();
                }
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, errmsg, Style.ALERT).show();
            }
        };

        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, responseListener, errorListener);

        // The shared retry policy decides timeouts and repeats for this POST.
        jsObjRequest.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(jsObjRequest);
    }
}
