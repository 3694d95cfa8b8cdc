/*
 * Asks the server, through the checkdoc method, to compare the selected document, then stores each
 * returned difference in the local DocDifs table and lets the user decide what to do next. check
 * shows a progress dialog and posts the request. On reply it either reports ERROR or fills the
 * table and opens a dialog over its cursor. showErrorDialog asks for confirmation first when the
 * first row carries a positive errorlevel, and showDiffsDialog lists the rows and offers two
 * buttons. The outcome reaches the caller through ICheckDocHelper, while the cursor passes from
 * dialog to dialog and is closed when the user leaves.
 */
package ru.calrania.delfinmobile.networkhelpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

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
import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.DocDifsAdapter;
import ru.calrania.delfinmobile.database.DocDifs;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.Attention;
import ru.calrania.delfinmobile.utils.DolphinProgress;

public class CheckDocHelper {

    /**
     * Static, so a second check started before the first replies replaces it, and both replies
     * then dismiss the newer dialog.
     */
    static private AlertDialog progress;

    public interface ICheckDocHelper {
        /**
         * ERROR comes from a server errorcode, a parse failure or a network error; CANCELLED from
         * backing out of either dialog; OPEN_DOC and CLOSE_DOC from the two buttons of the
         * differences dialog.
         */
        public enum Result {ERROR, CANCELLED, OPEN_DOC, CLOSE_DOC};
        void onCheckDocResult(Result result);
    }

    public static void check(final Activity activity, ICheckDocHelper docHelper) {
        progress = DolphinProgress.show(activity);
        // Resets the shared label selection before every check, whatever the outcome.
        Vars.selectedLabelIndex=-1;


        String URL = Network.getRESTLink("checkdoc");

        JSONObject jsonBody = new JSONObject();

        try {
            // Post-increment sends the current shared counter and advances it for the next
            // request.
            jsonBody.put("reqNum", Vars.reqNum++);
            jsonBody.put("versionCode", BuildConfig.VERSION_CODE);
            jsonBody.put("iduser", Vars.iduser);
            jsonBody.put("idterminal", Vars.idTerminal);
            jsonBody.put("idmodule", Vars.ID_MODULE_DEFAULT);
            jsonBody.put("idtask", Vars.selectedIdTask);
            jsonBody.put("idfunction", Vars.selectedIdFunction);
            jsonBody.put("iddoc", Vars.selectedDocID);
            } catch (JSONException e) {
            // A failed put is only logged; the request still goes out.
            e.printStackTrace();
        }
        // Request a json response from the provided URL.
        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Dismissed before anything is parsed, so the spinner closes on the error,
                    // success and parse-failure paths alike.
                    progress.dismiss();
                    // A positive errorcode leaves the local differences table untouched and
                    // reports ERROR after the alert and attention signal.
                    if (response.getInt("errorcode") > 0) {

                        Crouton.cancelAllCroutons();
                        Crouton.makeText(activity, response.getString("errormessage"), Style.ALERT).show();
                        Attention.attention(activity);
                        docHelper.onCheckDocResult(ICheckDocHelper.Result.ERROR);

                    } else {


                        DocDifs docDifs = new DocDifs(activity);
                        // Cleared first so the table holds only the rows of this reply.
                        docDifs.clearTable();
                        JSONArray jsonarray = response.getJSONArray("data");

                        // The caption depends only on the row count: zero rows give the
                        // no-differences text, and one or more rows give the differences-found
                        // text.
                        String strCaption = (jsonarray.length() == 0) ?
                                "Расхождений не найдено" :
                                "Найдены расхождения";

                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject o_data = jsonarray.getJSONObject(i);

                            // Missing fields do not throw: optInt gives 0, optDouble gives NaN and
                            // optString gives an empty string.
                            docDifs.addRecord(
                                    o_data.optInt("id"),
                                    o_data.optInt("idlabel"),
                                    o_data.optDouble("quantity"),
                                    o_data.optDouble("quantityfact"),
                                    o_data.optDouble("quantitydelta"),
                                    o_data.optDouble("price"),
                                    o_data.optString("fullname"),
                                    o_data.optString("code"),
                                    o_data.optString("barcode")
                            );

                        }

                        // The cursor is queried after all inserts, and from here on it belongs to
                        // the dialogs, which close it.
                        Cursor hDifsCursor = docDifs.getCursor();

                        // Example: an empty array opens the list directly. Rows whose first entry
                        // has errorlevel 2 first show that entry's message as a yes/no question. A
                        // first entry with errorlevel 0 opens the list with the differences
                        // caption.
                        if (jsonarray.length()==0) {
                            showDiffsDialog(hDifsCursor, activity, strCaption, docHelper);
                        } else {
                            if (jsonarray.getJSONObject(0).optInt("errorlevel") > 0) {
                                showErrorDialog(hDifsCursor, activity, jsonarray.getJSONObject(0).optString("message"), docHelper);
                            } else {
                                showDiffsDialog(hDifsCursor, activity, strCaption, docHelper);
                            }
                        }



                    }

                } catch (JSONException e) {
                    // Parse failures also report ERROR; the progress dialog was already dismissed
                    // at the top of the try block.
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(activity, "Ошибка разбора JSON", Style.ALERT).show();
                    docHelper.onCheckDocResult(ICheckDocHelper.Result.ERROR);
                    e.printStackTrace();
                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures also dismiss the spinner, show the error text and report ERROR.
                progress.dismiss();
                String mess="Сетевая ошибка ";
                if (error!=null) mess+=error.getMessage();
                Crouton.cancelAllCroutons();
                Crouton.makeText(activity, mess, Style.ALERT).show();
                docHelper.onCheckDocResult(ICheckDocHelper.Result.ERROR);
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, URL, jsonBody, responseListener, errorListener);
        jsonObjectRequest.setRetryPolicy(Network.retryPolicy);

        // Add the request to the RequestQueue.
        Network.requestQueue.add(jsonObjectRequest);
    }

    /**
     * "Yes" opens the differences list, using the error message as its caption. "No", Back or a
     * touch outside closes the cursor and reports CANCELLED.
     */
    private static void showErrorDialog(final Cursor hDifsCursor, final Activity activity, String strCaption, final ICheckDocHelper docHelper) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);


        // Add the buttons
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Yes passes the still-open cursor to the list dialog, which closes it on dismiss;
                // No closes it here. Button clicks dismiss rather than cancel, so the cancel
                // listener below adds no second result.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        showDiffsDialog(hDifsCursor, activity, strCaption, docHelper);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        hDifsCursor.close();
                        docHelper.onCheckDocResult(ICheckDocHelper.Result.CANCELLED);
                        break;
                }
            }
        };

        builder.setMessage(strCaption)
                .setPositiveButton("   Да   ", dialogClickListener)
                .setNegativeButton("   Нет   ", dialogClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        hDifsCursor.close();
                        docHelper.onCheckDocResult(ICheckDocHelper.Result.CANCELLED);
                    }
                })
                .show();

    }

    /**
     * Shows the differences from the cursor. Each way of closing reports exactly one result:
     * cancelling reports CANCELLED, and each button dismisses and then reports its own result.
     * The cursor is closed once the dialog is gone.
     */
    static void showDiffsDialog(final Cursor hDifsCursor, final Activity activity, String strCaption, final ICheckDocHelper docHelper) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final AlertDialog dialog;

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = layoutInflater.inflate(R.layout.layout_dialog_docdifs, null);

        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(linearLayoutManager);

        // The adapter reads rows from the cursor, so the cursor must stay open while the dialog is
        // visible.
        DocDifsAdapter adapter = new DocDifsAdapter(activity, hDifsCursor);
        recyclerView.setAdapter(adapter);

        dialogView.findViewById(R.id.layoutTableHeader).setBackgroundColor(ResourcesCompat.getColor(activity.getResources(), R.color.list_header, null));

        TextView textCaption = (TextView) dialogView.findViewById(R.id.textCaption);
        textCaption.setText(strCaption);


        builder.setView(dialogView);
        // Created before the button listeners are attached, because they capture this final
        // reference to dismiss it.
        dialog = builder.create();
        // An outside touch now cancels and takes the same path as Back.
        dialog.setCanceledOnTouchOutside(true);

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling also dismisses, so the dismiss listener below still closes the
                // cursor.
                docHelper.onCheckDocResult(ICheckDocHelper.Result.CANCELLED);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                hDifsCursor.close();
            }
        });

        dialogView.findViewById(R.id.buttonOpen).setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            // Button clicks call dismiss, not cancel, so
                                                                            // CANCELLED is not reported alongside OPEN_DOC.
                                                                            dialog.dismiss();
                                                                            docHelper.onCheckDocResult(ICheckDocHelper.Result.OPEN_DOC);
                                                                        }
                                                                    }

        );



        dialogView.findViewById(R.id.buttonNext).setOnClickListener(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {
                                                                            dialog.dismiss();
                                                                            // Same pattern as Open, reporting CLOSE_DOC.
                                                                            docHelper.onCheckDocResult(ICheckDocHelper.Result.CLOSE_DOC);
                                                                        }
                                                                    }

        );



        dialog.show();

    }
}
