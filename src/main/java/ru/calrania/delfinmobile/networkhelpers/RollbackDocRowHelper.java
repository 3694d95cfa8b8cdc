/*
 * Asks the server's rollbackdocrow REST endpoint to undo one document row identified by its GUID,
 * using an asynchronous POST through the shared Network queue and retry policy. Unlike the label
 * helper, rollback builds its own JSON body from the shared request counter, the app version code
 * and the GUID. Each outcome shows a message and reports a boolean to the listener: server error,
 * parse error, network failure or success. Callers therefore get one callback for every response.
 */
package ru.calrania.delfinmobile.networkhelpers;

import android.app.Activity;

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

public class RollbackDocRowHelper {

    // отклик с результатом отката строки документа
    public interface IRollbackDocRowHelper {
        /**
         * Receives true only when the server replied with errorcode zero or below. False covers
         * server errors, unparsable replies and network failures.
         */
        public void onRollbackResult(boolean rollbackResult );
    }

    /**
     * Returns immediately after queuing the request, so the result is known only when the listener
     * fires.
     */
    public static void rollback(String strDocrowGuid, final Activity activity, final IRollbackDocRowHelper listener){
        String restUrl = Network.getRESTLink("rollbackdocrow");

        JSONObject jsonParams = new JSONObject();
        try {
            // The post-increment sends the current counter value and advances the shared counter
            // for the next request.
            jsonParams.put("reqNum", Vars.reqNum++);
            jsonParams.put("versionCode", BuildConfig.VERSION_CODE);
            jsonParams.put("guid", strDocrowGuid);
        } catch (JSONException e){
            e.printStackTrace();
        }


        Response.Listener<JSONObject> listenerJSON = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // проверяем сообщения с сервера
                ImportantMessageActivity.checkJSONResponse(activity, response);

                // проверяем код ошибки
                try {

                    // For example, errorcode 0 shows the info message and reports true. Errorcode
                    // 2 shows errormessage, alerts the user and reports false. A missing errorcode
                    // falls into the catch block.
                    if (response.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                        listener.onRollbackResult(false);
                    } else {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, "Откат операции успешен", Style.INFO).show();
                        listener.onRollbackResult(true);
                    }

                } catch (JSONException e) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка разбора JSON", Style.ALERT).show();
                    e.printStackTrace();
                    // Reporting false here still tells the caller the rollback did not succeed
                    // when the reply has no readable errorcode.
                    listener.onRollbackResult(false);
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String strError;
                if (error != null)
                    strError = "Сетевая ошибка " + error.getMessage();
                else
                    strError = "Сетевая ошибка ";
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, strError, Style.ALERT).show();
                // Without this call, a caller waiting on the rollback would never hear about
                // network failures.
                listener.onRollbackResult(false);
            }

        };

        JsonObjectRequest br = new JsonObjectRequest(Request.Method.POST, restUrl, jsonParams, listenerJSON, errorListener);
        br.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(br);

    }
}
