/*
 * Asks the server to process the selected document (Vars.selectedDocID) through a JSON POST to the
 * processdocs endpoint. On success the message field of the first element of data is shown as an
 * info crouton, and the optional refreshHandler gets empty message 0. Server errors, parse
 * failures and network errors produce alert croutons instead. Unlike the print helpers, the
 * handler here is a final parameter captured by each request's listener, so concurrent calls keep
 * their own handlers.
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

public class ProcessDocsHelper {


 /**
  * refreshHandler may be null; the confirmation crouton is still shown.
  */
 public static void process(final Activity activity, final Handler refreshHandler){




    String url= Network.getRESTLink("processdocs");
    JSONObject jsonRequest=new JSONObject();
    try {
     // Post-increment: this request gets the current number, and the stored counter moves one past
     // it.
     jsonRequest.put("reqNum", Vars.reqNum++);
        jsonRequest.put("versionCode", BuildConfig.VERSION_CODE);
        jsonRequest.put("iduser", Vars.iduser);
        jsonRequest.put("idterminal", Vars.idTerminal);
        jsonRequest.put("idmodule", Vars.ID_MODULE_DEFAULT);
        jsonRequest.put("idtask", Vars.selectedIdTask);
        jsonRequest.put("idfunction", Vars.selectedIdFunction);
        jsonRequest.put("iddoc", Vars.selectedDocID);
    } catch (JSONException e) {
        e.printStackTrace();
    }


    Response.Listener<JSONObject> responseListener=new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            // Every response passes through checkJSONResponse before its errorcode is examined.
            ImportantMessageActivity.checkJSONResponse(activity, response);
            try {
                // Errorcode greater than zero is a server error; zero or below is success.
                if(response.getInt("errorcode")>0){
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                    Attention.attention(activity);
                }else{

                    // Only the first element of data is read; an empty or missing array, or a
                    // missing message, throws and shows the parse-error alert.
                    JSONObject jsonObject = response.getJSONArray("data").getJSONObject(0);

                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, jsonObject.getString("message"), Style.INFO).show();

                    // Null is allowed and skips the refresh; the info crouton is already shown by
                    // then.
                    if(refreshHandler!=null){
                        refreshHandler.sendEmptyMessage(0);
                    }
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
            // A null error shows only the prefix; otherwise Volley's message follows it.
            String errmsg="Сетевая ошибка ";
            if(error!=null){
                errmsg+=error.getMessage();
            }
            Crouton.cancelAllCroutons();
            Crouton.makeText(activity, errmsg, Style.ALERT).show();
        }
    };

    JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, responseListener, errorListener);

    // Uses the app-wide retry policy and queue.
    jsObjRequest.setRetryPolicy(Network.retryPolicy);
    Network.requestQueue.add(jsObjRequest);
}


}
