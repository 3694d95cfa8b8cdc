/*
 * Builds and posts one document row to the putdocrow endpoint. putSelectedLabel reads the label at
 * Vars.selectedLabelIndex from the labels table and fills the row fields, negating the default
 * quantity in DECREASE mode. It then either calls put directly or first starts MarksListActivity.
 * In that case the request, activity and cursor are handed over through MarksListActivity's static
 * fields, and put is called from a handler when marks entry ends. put stamps the request number
 * and version, refuses a row whose iddocrow reads "0", and appends barcodes collected by
 * ScanAdditionalBarcodesActivity as barcode2, barcode3 and so on. It then posts the row and
 * reports success or failure through IPutDocRowHelper.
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

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.BuildConfig;
import ru.calrania.delfinmobile.activities.ImportantMessageActivity;
import ru.calrania.delfinmobile.activities.MarksListActivity;
import ru.calrania.delfinmobile.activities.ScanAdditionalBarcodesActivity;
import ru.calrania.delfinmobile.database.Tables;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;

/**
 * Posts one document row: putSelectedLabel builds the row from the selected label, put sends it.
 */
public class PutDocRowHelper {
    /**
     * jsonRequest must already hold the row fields, including iddocrow, as putSelectedLabel or the
     * marks screen leaves them; put adds to the same object in place.
     */
    public static void put(JSONObject jsonRequest, final Activity activity, final IPutDocRowHelper iPutDocRowHelper, final Cursor cursor){
        String url= Network.getRESTLink("putdocrow");
        try {
            // The counter advances even when the iddocrow check below rejects the row, so a
            // rejected row still consumes a request number.
            jsonRequest.put("reqNum", Vars.reqNum++);
            jsonRequest.put("versionCode", BuildConfig.VERSION_CODE);
            // getString converts a numeric value to text, so a row id stored as the number 0 or
            // the string "0" is both rejected here. The rejection calls onPutDocRowFail and sends
            // no request. If iddocrow is missing, the JSONException is caught below and the row is
            // posted anyway.
            if(jsonRequest.getString("iddocrow").equals("0")){
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, "Ошибка, iddocrow=0", Style.ALERT).show();
                iPutDocRowHelper.onPutDocRowFail();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener=new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Every response passes through checkJSONResponse before the errorcode test.
                ImportantMessageActivity.checkJSONResponse(activity, response);
                try {
                    // A positive errorcode reports failure and leaves the collected marks and
                    // extra barcodes in place.
                    if(response.getInt("errorcode")>0){
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                        iPutDocRowHelper.onPutDocRowFail();
                    }else{
                        // The success callback runs before the collected marks and extra barcodes
                        // are cleared; they belong to this row only.
                        iPutDocRowHelper.onPutDocRowSuccess();
                        // On failure or parse error these collections are not cleared, so they are
                        // still present for the next put.
                        MarksListActivity.clear();
                        ScanAdditionalBarcodesActivity.additionalBarcodes.clear();
                    }
                } catch (JSONException e) {
                    // A response that cannot be parsed calls neither callback method.
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка разбора JSON", Style.ALERT).show();
                    e.printStackTrace();
                }


            }
        };

        Response.ErrorListener errorListener=new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures show only this crouton and call neither callback method.
                String errmsg="Сетевая ошибка ";
                if(error!=null){
                    errmsg+=error.getMessage();
                }
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, errmsg, Style.ALERT).show();
            }
        };

        // Other barcodes
        for(int i = 0; i < ScanAdditionalBarcodesActivity.additionalBarcodes.size(); i++){
            // Extras follow barcode1 set in putSelectedLabel: two extra barcodes become "barcode2" and
            // "barcode3".
            String key = "barcode" + (i+2);
            try {
                jsonRequest.put(key, ScanAdditionalBarcodesActivity.additionalBarcodes.get(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // JsonObjectRequest turns jsonRequest into the body when it is constructed, so the extra
        // barcodes must be put before this line.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, jsonRequest, responseListener, errorListener);

        jsObjRequest.setRetryPolicy(Network.retryPolicy);
        // The shared retry policy applies, and the response arrives later on the main thread.
        Network.requestQueue.add(jsObjRequest);
    }

    /**
     * Reads the selected label and hands off either to put or to the marks screen; the callback is
     * reached through put or the marks handler.
     */
    public static void putSelectedLabel(final Activity activity, final IPutDocRowHelper iPutDocRowHelper){
        // The labels cursor is positioned at Vars.selectedLabelIndex, and every field below is
        // read from that row.
        Cursor cursor =  Tables.getLabels(activity).getCursor();
        cursor.moveToPosition(Vars.selectedLabelIndex);
        float quant = cursor.getFloat(cursor.getColumnIndex("defaultquantity"));

        // In DECREASE mode the default quantity is negated, e.g. 2.0 becomes -2.0, and the
        // negative value is sent as quantity.
        if(Vars.showproductdialog_mode==Vars.SHOWPRODUCTDIALOG_MODE.DECREASE){
            quant*=-1;
        }

        JSONObject jsonRequest=new JSONObject();
        try {
            jsonRequest.put("iduser", Vars.iduser);
            jsonRequest.put("idterminal", Vars.idTerminal);
            jsonRequest.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonRequest.put("idtask", Vars.selectedIdTask);
            jsonRequest.put("idfunction", Vars.selectedIdFunction);
            jsonRequest.put("iddoc", Vars.selectedDocID);
            jsonRequest.put("iddocrow", Vars.selectedDocRowID);
            jsonRequest.put("barcode1", cursor.getString(cursor.getColumnIndex("barcode")));
            jsonRequest.put("mark", cursor.getString(cursor.getColumnIndex("mark")));
            jsonRequest.put("code", cursor.getString(cursor.getColumnIndex("code")));
            jsonRequest.put("fullname", cursor.getString(cursor.getColumnIndex("fullname")));
            jsonRequest.put("idlabel", cursor.getInt(cursor.getColumnIndex("id")));
            jsonRequest.put("price", cursor.getDouble(cursor.getColumnIndex("price")));
            jsonRequest.put("quantityflaw", cursor.getInt(cursor.getColumnIndex("quantityflaw")));
            // A new random guid is made per putSelectedLabel call; the marks path later sends this
            // same object, so it keeps the same guid.
            jsonRequest.put("guid", UUID.randomUUID().toString());
            jsonRequest.put("koefindex",cursor.getString(cursor.getColumnIndex("defaultkoefindex")));
            jsonRequest.put("quantity", quant);

            // The quantity is truncated to int for the marks decision: 1.5 becomes 1, and -2.7
            // becomes -2.
            if(MarksListActivity.isNeedEnterMarks(cursor, (int)quant)){
                // The handler reads these static fields when its message arrives, so whatever they
                // hold at that moment is what put sends.
                MarksListActivity._activity = activity;
                MarksListActivity._cursor = cursor;
                MarksListActivity._jsonRequest = jsonRequest;
                MarksListActivity.start(activity, new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        // what=1 sends the row with the stored request; any other value reports
                        // failure without a request.
                        if(msg.what==1){
                            PutDocRowHelper.put(MarksListActivity._jsonRequest,
                                    MarksListActivity._activity,
                                    iPutDocRowHelper,
                                    MarksListActivity._cursor);
                        }else{
                            iPutDocRowHelper.onPutDocRowFail();
                        }
                    }
                });
                // The return keeps the row from also being sent directly while marks are being
                // entered.
                return;
            }

            PutDocRowHelper.put(jsonRequest, activity, iPutDocRowHelper,  cursor);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback for one row submission. put calls onPutDocRowSuccess when errorcode is not
     * positive. It calls onPutDocRowFail for a rejected iddocrow, a positive errorcode or an
     * abandoned marks entry.
     */
    public interface IPutDocRowHelper{
        public void onPutDocRowSuccess();
        public void onPutDocRowFail();
    }
}
