/*
 * Sends one document row check to the server through checkdocrow, or through createnewtask when
 * asked, using a JSON body the caller has already filled. The method adds the request number, the
 * app version and any extra barcodes from ScanAdditionalBarcodesActivity to the caller's object,
 * then posts it through the shared Volley queue. A successful reply reaches the Handler as a
 * Message carrying the first row's errorlevel and message. Server, parse and network errors only
 * show an alert and send nothing to the handler.
 */
package ru.calrania.delfinmobile.networkhelpers;

import android.app.Activity;
import android.database.Cursor;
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
import ru.calrania.delfinmobile.activities.ScanAdditionalBarcodesActivity;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;

public class CheckDocRowHelper {

    public static void check(JSONObject jsonObject, final Activity activity, final Handler handler, boolean createNewTask, Cursor sheetCursor) {


        final String URL = Network.getRESTLink("checkdocrow");



        // createNewTask swaps the endpoint only; the body and the listeners stay the same.
        String reqUrl = (createNewTask) ? Network.getRESTLink("createnewtask") : URL;

        try {
            jsonObject.put("reqNum", Vars.reqNum++);
            jsonObject.put("versionCode", BuildConfig.VERSION_CODE);

            // A row id of "0" sends nothing and notifies no one. If the key is missing, getString
            // throws, the exception is logged and the request is still sent.
            if (jsonObject.getString("iddocrow").equals("0")) {
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Request a json response from the provided URL.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ImportantMessageActivity.checkJSONResponse(activity, response);
                try {
                    if (response.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                    } else {
                        JSONArray jsonarray = response.getJSONArray("data");
                        JSONObject o_data = jsonarray.getJSONObject(0);
                        Message msg = new Message();
                        // Example: a first row with errorlevel 2 and some message text gives
                        // what=2 and obj set to that text. An empty data array throws here and
                        // only shows the parse alert.
                        msg.what = o_data.getInt("errorlevel");
                        msg.obj = o_data.getString("message");

                        handler.sendMessage(msg);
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
                String mess="Сетевая ошибка ";
                if (error!=null) mess+=error.getMessage();
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, mess, Style.ALERT).show();
            }
        };


        //Добавляем привязанные штрихкоды
        for (int i=0;i<ScanAdditionalBarcodesActivity.additionalBarcodes.size();i++) {
            // Numbering starts at 2, so three extra barcodes become barcode2 to barcode4, and
            // barcode1 is never written here. This runs before the request is built because
            // JsonObjectRequest serialises the body when it is constructed.
            String tagBarcode = "barcode" + (i+2);
            try {jsonObject.put(tagBarcode, ScanAdditionalBarcodesActivity.additionalBarcodes.get(i));} catch (JSONException e) {e.printStackTrace();}
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, reqUrl, jsonObject, responseListener, errorListener);
        jsonObjectRequest.setRetryPolicy(Network.retryPolicy);

        // Add the request to the RequestQueue.
        Network.requestQueue.add(jsonObjectRequest);
    }


}
