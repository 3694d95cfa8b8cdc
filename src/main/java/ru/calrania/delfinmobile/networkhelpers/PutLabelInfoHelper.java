/*
 * Sends label information to the server's putlabelinfo REST endpoint as an asynchronous POST. The
 * caller supplies the JSON body, and put adds a request number from the shared counter in Vars and
 * the app version code to it. The request goes through the shared Network queue and retry policy.
 * Each reply goes first to ImportantMessageActivity for server messages, and then its errorcode
 * field decides between an alert and the listener's success callback.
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

public class PutLabelInfoHelper {

    final public static String PUTLABELINFO = "putlabelinfo";

    // IPutLabelInfoHelper - отклик об успешной записи информации о метке
    public interface IPutLabelInfoHelper {
        public void onPutLabelInfoSuccess();
    }

    /**
     * Changes the caller's jsonParams in place and returns at once. The outcome arrives later
     * through the Volley callbacks.
     */
    public static void put (JSONObject jsonParams, final Activity activity, final IPutLabelInfoHelper listener) {

        String restUrl = Network.getRESTLink(PUTLABELINFO);

            // дополняем переданный извне jsonParams необходимыми полями для отправки
            try {
                // The post-increment sends the current counter value and then advances the shared
                // counter, so the next request gets the following number.
                jsonParams.put("reqNum", Vars.reqNum++);
                jsonParams.put("versionCode", BuildConfig.VERSION_CODE);
            } catch (JSONException e1) {
            }


            Response.Listener<JSONObject> listenerJSON = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // проверяем сообщения с сервера
                    ImportantMessageActivity.checkJSONResponse(activity, response);

                    // проверяем код ошибки
                    try {

                        // For example, errorcode 0 calls the listener and errorcode 3 shows
                        // errormessage. A missing errorcode throws JSONException and lands in the
                        // parse-error branch.
                        if (response.getInt("errorcode") > 0) {
                            // Cancelling first keeps only the newest message on screen.
                            Crouton.cancelAllCroutons();
                            Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                            Attention.attention(activity);
                        } else {
                            listener.onPutLabelInfoSuccess();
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
                public void onErrorResponse(VolleyError error) {
                    String strError;
                    // A null error still produces the prefix-only message instead of failing on
                    // getMessage.
                    if (error != null)
                        strError = "Сетевая ошибка " + error.getMessage();
                    else
                        strError = "Сетевая ошибка ";
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, strError, Style.ALERT).show();
                }

            };

            JsonObjectRequest br = new JsonObjectRequest(Request.Method.POST, restUrl, jsonParams, listenerJSON, errorListener);
            br.setRetryPolicy(Network.retryPolicy);
            Network.requestQueue.add(br);



    }
}
