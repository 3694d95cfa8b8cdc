/*
 * Asks the server to close the currently selected document through the closedoc method and reports
 * the outcome through ICloseDocHelper. The request body carries the session values from Vars. Each
 * reply path shown here shows a Crouton alert or notice and then makes one call to
 * onCloseDocResult.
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

public class CloseDocHelper {

    /**
     * docClosed is true only when the reply parses and its errorcode is zero or below; any failure
     * passes false.
     */
    public interface ICloseDocHelper {
        void onCloseDocResult(boolean docClosed);
    }

    public static void close(final Activity activity, final ICloseDocHelper docHelper) {


        String URL = Network.getRESTLink("closedoc");

        JSONObject jsonBody = new JSONObject();

        try {
            // Post-increment sends the current shared counter and advances it.
            jsonBody.put("reqNum", Vars.reqNum++);
            jsonBody.put("versionCode", BuildConfig.VERSION_CODE);
            jsonBody.put("iduser", Vars.iduser);
            jsonBody.put("idterminal", Vars.idTerminal);
            jsonBody.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonBody.put("idtask", Vars.selectedIdTask);
            jsonBody.put("idfunction", Vars.selectedIdFunction);
            jsonBody.put("iddoc", Vars.selectedDocID);
        } catch (JSONException e) {
            // A failed put is only logged, and the request still goes out.
            e.printStackTrace();
        }
        // Request a json response from the provided URL.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Called before errorcode is checked, for every reply that reaches this listener.
                ImportantMessageActivity.checkJSONResponse(activity , response);
                try {
                    // A positive errorcode shows the server's message with the attention signal
                    // and reports false.
                    if (response.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                        docHelper.onCloseDocResult(false);
                    } else {
                        // Existing croutons are cancelled first so that the confirmation replaces
                        // them rather than queueing behind them.
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, "Документ закрыт", Style.INFO).show();
                        docHelper.onCloseDocResult(true);
                    }
                }  catch (JSONException e) {
                    // A malformed reply counts as not closed.
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка разбора JSON", Style.ALERT).show();
                    e.printStackTrace();
                    docHelper.onCloseDocResult(false);
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error text is appended only when the VolleyError is non-null; the caller
                // gets false either way.
                String mess="Сетевая ошибка ";
                if (error!=null) mess+=error.getMessage();
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, mess, Style.ALERT).show();
                docHelper.onCloseDocResult(false);
            }
        };

        // POST with the shared retry policy; the callbacks run once the queue delivers the reply.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, responseListener, errorListener);
        jsonObjectRequest.setRetryPolicy(Network.retryPolicy);

        // Add the request to the RequestQueue.
        Network.requestQueue.add(jsonObjectRequest);

    }
}
