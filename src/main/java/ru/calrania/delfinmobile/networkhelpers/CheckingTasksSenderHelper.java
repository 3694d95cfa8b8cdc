/*
 * Posts a list of selected document ids to the processdocs method, together with the session
 * values from Vars, and reports success or a server error to a Handler. The handler is kept in a
 * static field that the response callback reads, so a newer call redirects the reply of an older
 * pending one. Parse and network failures show only an alert and send no message.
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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;

public class CheckingTasksSenderHelper {

    static Handler _handler;

    public static void sendcheckedtasks(final Activity activity, ArrayList<Integer> listId, Handler handler) {
        _handler=handler;


        String URL = Network.getRESTLink("processdocs");

        JSONObject jsonBody = new JSONObject();

        try {
            // Post-increment: this request carries the current shared counter, and the next
            // request gets the one after.
            jsonBody.put("reqNum", Vars.reqNum++);
            jsonBody.put("versionCode", BuildConfig.VERSION_CODE);
            jsonBody.put("iduser", Vars.iduser);
            jsonBody.put("idtask", Vars.selectedIdTask);
            jsonBody.put("idterminal", Vars.idTerminal);
            jsonBody.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonBody.put("idtask", Vars.selectedIdTask);
            jsonBody.put("idfunction", Vars.selectedIdFunction);
            // Ids are joined with commas and no spaces: [5, 12, 40] gives "5,12,40", and an empty
            // list gives an empty string.
            String strListId="";
            for (int i=0;i<listId.size();i++) {
                if (i>0) strListId+=",";
                strListId+=String.valueOf(listId.get(i));
            }
            jsonBody.put("listid", strListId);
        } catch (JSONException e) {
            // A failed put is only logged; the request is still sent.
            e.printStackTrace();
        }
        // Request a json response from the provided URL.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Runs before errorcode is read, for every reply that reaches this listener.
                ImportantMessageActivity.checkJSONResponse(activity, response);
                try {
                    // A positive errorcode is forwarded as what, with the server text in obj.
                    if (response.getInt("errorcode") > 0) {
                        Message msg = new Message();
                        msg.what = response.getInt("errorcode");
                        msg.obj = response.getString("errormessage");
                        _handler.sendMessage(msg);
                    } else {
                        JSONArray jsonarray = response.getJSONArray("data");
                        // throws if the response carries no data row
                        jsonarray.getJSONObject(0);
                        Message msg = new Message();
                        // Success is what=0 with no payload; zero and negative errorcodes both
                        // land here.
                        msg.what = 0;
                        _handler.sendMessage(msg);
                    }
                }  catch (JSONException e) {
                    // The handler is not told about a parse failure, so a caller waiting on it
                    // gets no message.
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка разбора JSON", Style.ALERT).show();
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures likewise show only the alert and send nothing to the handler.
                String mess="Сетевая ошибка ";
                if (error!=null) mess+=error.getMessage();
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, mess, Style.ALERT).show();
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, responseListener, errorListener);
        jsonObjectRequest.setRetryPolicy(Network.retryPolicy);

        // Add the request to the RequestQueue.
        Network.requestQueue.add(jsonObjectRequest);

    }
}
