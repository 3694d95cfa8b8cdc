/*
 * Logs the terminal user in by code and device id and rebuilds the local table of permitted
 * modules, tasks and functions from the reply. The listener empties the UserRights table on each
 * reply before the error code is checked, then on success sets Vars.iduser and Vars.username from
 * the user object and inserts one record per data row. The result handler gets 1 once all rows are
 * stored and 0 for server errors, unreadable replies and network failures.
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.database.UserRights;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.DeviceUID;

public class GetUserRightsHelper {
    public static void getRights(final Activity a, final Handler resultHandler) {
        String url = Network.getRESTLink("getuserrights");
        JSONObject req = new JSONObject();
        try {
            // Post-increment: the body takes the current counter value and the shared counter
            // advances.
            req.put("reqNum", Vars.reqNum++);
            req.put("versionCode", BuildConfig.VERSION_CODE);

            req.put("idterminal", Vars.idTerminal);
            // The user is identified by Vars.usercode and the device id rather than iduser, which
            // this reply fills in.
            req.put("codeuser", Vars.usercode);
            req.put("deviceuid", DeviceUID.getDeviceUID(a));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Response.Listener<JSONObject> respListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ImportantMessageActivity.checkJSONResponse(a, response);
                // Emptied before errorcode is read, so a server error reply also leaves the table
                // empty; a network failure never reaches this listener and leaves the table as it
                // was.
                UserRights ur = new UserRights(a);
                ur.clearTable();
                try {
                    if (response.getInt("errorcode") > 0) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(a, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(a);
                        resultHandler.sendEmptyMessage(0);

                    } else {
                        //Вынимаем информацию о пользователе
                        JSONObject juser = response.getJSONObject("user");
                        // Set before the rows are parsed, so they keep the new values even if a
                        // later row fails.
                        Vars.iduser=juser.getInt("id");
                        Vars.username = juser.getString("name");

                        JSONArray ja = response.getJSONArray("data");
                        // Rows are stored one at a time; a bad row throws into the catch, leaving
                        // earlier rows in the table and later ones missing while the handler gets
                        // 0.
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject jo = ja.getJSONObject(i);
                            ur.addRecord(
                                    jo.getInt("iduser"),
                                    jo.getInt("idmodule"),
                                    jo.getInt("idtask"),
                                    jo.getInt("idfunction"),
                                    jo.getString("modulename"),
                                    jo.getString("taskname"),
                                    jo.getString("functionname"),
                                    jo.optInt("behaviour"),
                                    jo.optInt("noquantity"),
                                    jo.optInt("noquantityfact"),
                                    jo.optInt("noprice"),
                                    jo.optInt("nomark")
                            );
                        }
                        // Sent only after the loop completes; an empty data array still yields 1
                        // with an empty table.
                        resultHandler.sendEmptyMessage(1);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Crouton.cancelAllCroutons();
                    // Parse failures, including a missing user object, show the no-connection
                    // alert and report 0.
                    Crouton.makeText(a, "Нет связи", Style.ALERT).show();
                    resultHandler.sendEmptyMessage(0);
                }
            }
        };
        Response.ErrorListener errListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String msg = (error != null) ? "Сетевая ошибка " + error.getMessage() : "Сетевая ошибка ";
                Crouton.cancelAllCroutons();
                Crouton.makeText(a, msg, Style.ALERT).show();
                // Network failures also report 0, so the caller always learns the result on this
                // path.
                resultHandler.sendEmptyMessage(0);
            }
        };

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, req, respListener, errListener);
        request.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(request);

    }

}
