/*
 * Builds a POST body from the shared session values in Vars plus the given barcodes, queues it on
 * Network.requestQueue, and turns the reply into a Message for the caller's Handler. A server
 * error forwards its errorcode and text. A success reads the first data row and encodes its
 * outcome in arg1 as 776, 777 or 778. The handler sits in a static field that the callbacks read
 * only when the reply arrives, so a later call replaces the handler that an earlier pending
 * request will report to.
 */
package ru.calrania.delfinmobile.networkhelpers;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;

/**
 * Sends the scanned barcodes to the "checkbarcodes" REST method and passes the outcome to a
 * Handler as a Message; a network error comes as what=666 with its text.
 */
public class CheckBarcodesHelper {

    static Handler _handler;

    public static void checkbarcodes(final Activity activity, ArrayList<String> barcodes, Handler handler) {
        _handler=handler;


        String URL = Network.getRESTLink("checkbarcodes");

        JSONObject jsonBody = new JSONObject();

        try {
            // Post-increment sends the current counter and advances the value shared with the
            // other helpers, so consecutive requests carry consecutive numbers.
            jsonBody.put("reqNum", Vars.reqNum++);
            jsonBody.put("versionCode", BuildConfig.VERSION_CODE);
            jsonBody.put("iduser", Vars.iduser);
            jsonBody.put("idterminal", Vars.idTerminal);
            jsonBody.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonBody.put("idtask", Vars.selectedIdTask);
            jsonBody.put("idfunction", Vars.selectedIdFunction);
            jsonBody.put("iddoc", Vars.selectedDocID);
            jsonBody.put("iddocrow", Vars.selectedDocRowID);

            // Keys are numbered from 1: two barcodes give barcode1 and barcode2, and an empty list
            // adds none.
            for (int i=0;i<barcodes.size();i++) {
                jsonBody.put(("barcode"+(i+1)), barcodes.get(i));
            }

        } catch (JSONException e) {
            // A failed put is only logged; the request is still sent with the fields added so far.
            e.printStackTrace();
        }
        // Request a json response from the provided URL.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ImportantMessageActivity.checkJSONResponse(activity, response);
                try {
                    // Only a positive errorcode counts as failure; zero or a negative value falls
                    // through to the data branch.
                    if (response.getInt("errorcode") > 0) {
                        Message msg = new Message();
                        msg.what = response.getInt("errorcode");
                        msg.obj = response.getString("errormessage");
                        _handler.sendMessage(msg);
                    } else {
                        JSONArray jsonarray = response.getJSONArray("data");
                        // Only the first data row is read; an empty data array throws here and
                        // ends up as what=666.
                        JSONObject o_data = jsonarray.getJSONObject(0);
                        Message msg = new Message();
                        msg.what = 0;
                        boolean needextend=(o_data.optInt("needextend")==1);
                        boolean islabel = (o_data.optInt("islabel")==1);
                        // needextend wins over cells. If neither applies, arg1 stays 0 and obj
                        // stays null. A missing cells key throws and becomes what=666.
                        if (needextend) {
                            msg.arg1 = 776;
                            msg.obj = o_data.getString("message");
                        } else if (o_data.getString("cells").length() > 0) {
                            msg.arg1 = 777;
                            msg.obj = o_data.getString("cells");
                        }
                        // Checked last, so a label overrides 776 or 777 and reports the first
                        // scanned barcode instead.
                        if (islabel) {
                            msg.arg1 = 778;
                            msg.obj = barcodes.get(0);
                        }
                        _handler.sendMessage(msg);
                    }
            }  catch (JSONException e) {
                    Message msg = new Message();
                    msg.what = 666;
                    msg.obj = "Ошибка разбора JSON";
                    _handler.sendMessage(msg);
            }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String mess="Сетевая ошибка ";
                if (error!=null) mess+=error.getMessage();
                Message msg = new Message();
                msg.what = 666;
                msg.obj = mess;
                _handler.sendMessage(msg);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, responseListener, errorListener);
        jsonObjectRequest.setRetryPolicy(Network.retryPolicy);

        // Add the request to the RequestQueue.
        Network.requestQueue.add(jsonObjectRequest);

    }
}
