/*
 * Settings screen for the terminal: it loads the connection values (host, port, terminal number,
 * nickname) from the shared Network and Vars singletons into edit fields and shows the license
 * details. Saving takes two passes. onSaveClick first goes through checkPassword, which confirms
 * the entered password and sets checkPasswordState to 1 before calling onSaveClick again. The
 * second pass writes the fields back into the singletons, persists them through Preferences and,
 * after a delay, calls downloadSettings to pull device flags, license data and alternate hosts
 * from the server. The update button asks for two storage permissions in turn, then DownloadTask
 * fetches an APK and hands it to the package installer. Other handlers pick an alternate host from
 * a dialog, copy the device code, start camera scanning from the volume keys and send test scanner
 * broadcasts.
 */
package ru.calrania.delfinmobile.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.adapters.AlternateHostsAdapter;
import ru.calrania.delfinmobile.receivers.MyBarcode;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.singletones.Vars;
import ru.calrania.delfinmobile.utils.AlternateHost;
import ru.calrania.delfinmobile.utils.CR40_BT_Utils;
import ru.calrania.delfinmobile.utils.CameraAPIActivityStarter;
import ru.calrania.delfinmobile.utils.DeviceUID;
import ru.calrania.delfinmobile.utils.DolphinProgress;
import ru.calrania.delfinmobile.utils.MyKeyboard;
import ru.calrania.delfinmobile.utils.MyLocker;
import ru.calrania.delfinmobile.utils.MyOnFocusChangeListener;
import ru.calrania.delfinmobile.utils.MyProgressBar;
import ru.calrania.delfinmobile.utils.NonEmptyTextWatcher;
import ru.calrania.delfinmobile.utils.VCOM_Utils;

/**
 * Barcodes reach onBarcode only while this activity is the registered MyBarcode.barcodeListener,
 * which initOnBarcode sets again on every resume.
 */
public class OptionsActivity extends AppCompatActivity implements MyBarcode.BarcodeListener {

    private EditText editBaseurl, editIdTerminal, editNickname;
    EditText editPort;
    /**
     * One progress dialog slot shared by the save, password check, settings download and APK
     * download paths. Each path dismisses any dialog already showing before it opens a new one,
     * and the network callbacks dismiss it on both success and error.
     */
    private AlertDialog progress;
    /**
     * 0 means the password has not been confirmed for the current save. checkPassword sets it to 1
     * on success, and the delayed settings download sets it back to 0, so every save needs a new
     * password check.
     */
    private int checkPasswordState = 0;
    /**
     * Request codes that let onRequestPermissionsResult tell the write-permission answer from the
     * read-permission answer; they only need to differ.
     */
    private static final int PERMISSION_WRITE_EXTERNAL = 789;
    private static final int PERMISSION_READ_EXTERNAL = 790;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_options);

        editBaseurl = (EditText) findViewById(R.id.editBaseUrl);
        editBaseurl.setText(Network.baseUrl);
        editBaseurl.setOnFocusChangeListener(new MyOnFocusChangeListener());


        editPort = (EditText) findViewById(R.id.editPort);
        editPort = (EditText) findViewById(R.id.editPort);
        editPort.setText(String.valueOf(Network.port));
        editPort.addTextChangedListener(new NonEmptyTextWatcher(editPort));

        editIdTerminal = (EditText) findViewById(R.id.editIdTerminal);
        editIdTerminal.setText(String.valueOf(Vars.idTerminal));
        editIdTerminal.addTextChangedListener(new NonEmptyTextWatcher(editIdTerminal,"1"));

        editNickname = (EditText) findViewById(R.id.editNickname);
        editNickname.setText(String.valueOf(Vars.hostNickname));

        // A terminal number of 0 is treated as unset, so the user is prompted to enter one.
        if (Vars.idTerminal.intValue() == 0) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(this,"Задайте номер терминала", Style.INFO).show();
        }

        viewLicenseInfo();

        editBaseurl.requestFocus();
        Preferences.processSoftKeyboard(this);
    }

    /**
     * Built from the device UID and the license fields in Vars. downloadSettings calls it again
     * after new license values arrive, so the text stays current without reopening the screen.
     */
    private void viewLicenseInfo() {
        TextView textViewLicenseInfo = (TextView) findViewById(R.id.textLicenseInfo);
        String s = "Лицензия\nКод: " + DeviceUID.getDeviceUID(this) + "\n";
        s = s + "Тип: " + Vars.licenseType + "\n";
        s = s + "Действует до: " + Vars.licenseDateEnd;
        textViewLicenseInfo.setText(s);

    }

    /**
     * Posts the terminal number and device UID to the getsetting endpoint and applies the first
     * object of the response's "data" array. The declared JSONException can only come from
     * building the request body; parse errors in the response are handled inside the listener.
     */
    private void downloadSettings() throws JSONException {
        String url = Network.getRESTLink("getsetting");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("idterminal", Vars.idTerminal);
        jsonObject.put("deviceuid",DeviceUID.getDeviceUID(this));

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseJSONObject) {

                // Closes the progress dialog opened by onSaveClick before the response is parsed.
                if (progress != null) progress.dismiss();

                try {

                    // optInt returns 0 for a missing key, so an absent flag reads as false.
                    // getJSONArray("data") and getJSONObject(0) throw when "data" is missing or
                    // empty, and control jumps to the catch block. Flags assigned before the throw
                    // keep their new values, but nothing gets persisted.
                    Vars.camerascanner = responseJSONObject.getJSONArray("data").getJSONObject(0).optInt("camerascanner") == 1;
                    Vars.softkeyboard = responseJSONObject.getJSONArray("data").getJSONObject(0).optInt("softkeyboard") == 1;
                    Vars.smallscreen = responseJSONObject.getJSONArray("data").getJSONObject(0).optInt("smallscreen") == 1;
                    Vars.bluetoothscanner = responseJSONObject.getJSONArray("data").getJSONObject(0).optInt("bluetoothscanner") == 1;

                    Vars.vcomscanner = responseJSONObject.getJSONArray("data").getJSONObject(0).optInt("vcomscanner") == 1;

                    Vars.licenseType = responseJSONObject.getJSONArray("data").getJSONObject(0).optString("licensetype");
                    Vars.licenseDateEnd = responseJSONObject.getJSONArray("data").getJSONObject(0).optString("licensedateend");


                    // The scanner drivers start as soon as their flags are read, each with a
                    // Handler created on the main thread, where Volley delivers this callback.
                    if (Vars.bluetoothscanner) CR40_BT_Utils.initCR40_BT(OptionsActivity.this,new Handler());

                    if (Vars.vcomscanner) VCOM_Utils.init(OptionsActivity.this,new Handler());

                    Vars.clipboardscannermode = responseJSONObject.getJSONArray("data").getJSONObject(0).optInt("clipboardscannermode") ==1;


                    // The alternate host list is replaced only when the server sends
                    // "connections". Each entry is followed by ";", so ["a","b"] becomes "a;b;"
                    // before it goes to readFromString.
                    if (responseJSONObject.getJSONArray("data").getJSONObject(0).has("connections")) {

                        StringBuilder connectionsString = new StringBuilder();
                        JSONArray jsonArrayConnections = responseJSONObject.getJSONArray("data").getJSONObject(0).getJSONArray("connections");
                        for (int i = 0; i < jsonArrayConnections.length(); i++) {
                            connectionsString.append(jsonArrayConnections.getString(i)).append(";");
                        }

                        Vars.alternateHosts.readFromString(connectionsString.toString());
                    }

                    viewLicenseInfo();

                    // Runs only after every field has been applied, so the stored preferences
                    // match what the server sent. The catch branch returns before this point, so a
                    // parse failure persists nothing.
                    Preferences.writePreferences(OptionsActivity.this);

                } catch (JSONException e) {
                    if (progress != null) progress.dismiss();
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(OptionsActivity.this, e.getLocalizedMessage(), Style.ALERT).show();
                    return;
                }
                // The confirmation appears only when parsing finished without an exception.
                Crouton.cancelAllCroutons();
                Crouton.makeText(OptionsActivity.this,"Параметры устройства установлены с сервера WMS",Style.CONFIRM).show();

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progress != null) progress.dismiss();

                // If showing the Volley error message throws, the exception's own message is shown
                // instead.
                try {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(OptionsActivity.this, error.getMessage(),Style.ALERT).show();

                } catch( Exception ex ) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(OptionsActivity.this, ex.getLocalizedMessage(), Style.ALERT).show();
                }
            }
        };

        // Uses the shared retry policy and request queue. Volley calls both listeners on the main
        // thread, so they can touch views and the progress dialog directly.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonObject, responseListener, errorListener);
        jsonObjectRequest.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(jsonObjectRequest);

    }

    /**
     * Called from the layout button with checkPasswordState 0, which sends it to checkPassword.
     * After the password is confirmed it is called again with a null view; the view argument is
     * never read, so null works.
     */
    public void onSaveClick(View v) {

        if (checkPasswordState == 0) {
            checkPassword();
            return;
        }

        if (progress!=null) progress.dismiss();

        MyKeyboard.hideKeyboard(this);

        Network.baseUrl = editBaseurl.getText().toString();
        // Integer.valueOf throws NumberFormatException for empty or non-numeric text, and nothing
        // here catches it.
        Network.port = Integer.valueOf(editPort.getText().toString());

        Vars.idTerminal = Integer.valueOf(editIdTerminal.getText().toString());
        Vars.hostNickname = editNickname.getText().toString();

        // Adds the host just saved to the alternate host list, so the save dialog's list includes
        // every host that was saved.
        Vars.alternateHosts.addValue(new AlternateHost(Vars.hostNickname,Network.baseUrl,Network.port),true);

        // Values are persisted before the settings download, so they stay saved even if that
        // request fails.
        Preferences.writePreferences(this);

        Crouton.cancelAllCroutons();
        Crouton.makeText(this, "Настройки сохранены", Style.INFO).show();

        if (progress != null) progress.dismiss();
        progress = DolphinProgress.show(this);

        // The Handler is created on the main thread, so the runnable runs there after 1200 ms. The
        // progress dialog shown above is closed by downloadSettings' callbacks, or stays open if
        // building the request throws.
        Handler handler = new Handler() {
        };
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    checkPasswordState = 0;
                    downloadSettings();
                } catch (Exception ex) {
                    Crouton.makeText(OptionsActivity.this, ex.getLocalizedMessage(), Style.ALERT).show();
                }
            }
        }, 1200);
   }

    private void checkPassword() {

        checkPasswordState = 0;

        EditText editPassword = (EditText) findViewById(R.id.editPasswordOptions);
        String password = editPassword.getText().toString();

        // This fixed string confirms the password without a server call, and onSaveClick is
        // re-entered at once, on the same call stack.
        if (password.equals("MASTER_PASSWORD_PLACEHOLDER")) {
            checkPasswordState = 1;
            onSaveClick(null);
            return;
        }

        String baseUrl = ((EditText) findViewById(R.id.editBaseUrl)).getText().toString();
        String port = ((EditText) findViewById(R.id.editPort)).getText().toString();
        String idterminal = ((EditText) findViewById(R.id.editIdTerminal)).getText().toString();

        String url = "http://" + baseUrl + ":" + port + "/wms/restservice/checkpassword";

        JSONObject parameters = new JSONObject();
        try {
            parameters.put("idterminal",idterminal);
            parameters.put("deviceuid",DeviceUID.getDeviceUID(this));
            parameters.put("password",password);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject responseJSONObject) {

                if (progress != null) progress.dismiss();

                // An errorcode above 0 means the server rejected the request, and its errormessage
                // is shown. Otherwise the password counts as correct only when data[0].correct is
                // 1.
                if (responseJSONObject.optInt("errorcode") > 0) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(OptionsActivity.this, responseJSONObject.optString("errormessage"), Style.ALERT).show();
                } else {
                    try {
                        int checkPassword = responseJSONObject.getJSONArray("data").getJSONObject(0).optInt("correct");
                        if (checkPassword == 1) {
                            checkPasswordState = 1;
                            onSaveClick(null);
                        } else {
                            Crouton.cancelAllCroutons();
                            Crouton.makeText(OptionsActivity.this, "Неправильный пароль", Style.ALERT).show();
                        }
                    } catch (JSONException e) {
                        // A malformed response is only logged. checkPasswordState stays 0, so
                        // nothing is saved.
                        e.printStackTrace();
                    }

                }

            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (progress != null) progress.dismiss();

                try {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(OptionsActivity.this, error.getMessage() + " возможно нужно обновить сервер", Style.ALERT).show();
                } catch( Exception ex ) {
                    Crouton.cancelAllCroutons();
                    Crouton.makeText(OptionsActivity.this, ex.getLocalizedMessage(), Style.ALERT).show();
                }
            }
        };

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, parameters, responseListener, errorListener);
        jsonObjectRequest.setRetryPolicy(Network.retryPolicy);

        // The dialog is shown before the request is queued and closed by whichever callback runs.
        if (progress != null) progress.dismiss();
        progress = DolphinProgress.show(this);

        Network.requestQueue.add(jsonObjectRequest);


    }

    /**
     * Barcodes have no use on this screen; the scanned value is only echoed back to the user.
     */
    @Override
    public void onBarcode(String barcode) {
        Crouton.cancelAllCroutons();
        Crouton.makeText(this,"Вы для прикола отсканировали ШК "+barcode,Style.INFO).show();
    }

    /**
     * Either volume key starts camera recognition. Returning true consumes the key, so the volume
     * does not change. When startRecognition returns false, the message says the camerascanner
     * parameter is off, and the key falls through to super, where it works as a normal volume key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {

            Crouton.cancelAllCroutons();
            Crouton.makeText(this,"Запускаю камеру",Style.INFO).show();

            if (CameraAPIActivityStarter.startRecognition(OptionsActivity.this)) {
                Crouton.cancelAllCroutons();
                return true;
            } else {
                Crouton.cancelAllCroutons();
                Crouton.makeText(this,"Параметр camerascanner выключен",Style.INFO).show();
            }

        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called from onResume, so this activity takes back the barcode listener after another screen
     * has held it.
     */
    @Override
    public void initOnBarcode() {
        MyBarcode.barcodeListener = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        initOnBarcode();
    }

    public void onCrashClick(View v) {
        int a = 8 / 0;
    }

    /**
     * Stays true for the activity's lifetime once set. The first tap on the terminal label only
     * shows the UID, and each later tap also copies it.
     */
    boolean isAlreadyClickedOnTerminalTextView = false;

    public void onTextViewTerminalClick(View v) {
        String uid = DeviceUID.getDeviceUID(this);

        if (isAlreadyClickedOnTerminalTextView) {
            // Before Honeycomb only the older android.text.ClipboardManager exists. Newer versions
            // take the text wrapped in a ClipData.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                android.text.ClipboardManager clipboardManager = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setText(uid);
            } else {
                android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                android.content.ClipData clipData = android.content.ClipData.newPlainText("Copied Text", uid);
                clipboardManager.setPrimaryClip(clipData);
            }

            uid += "\nСкопировано в буфер обмена";

        }

        Crouton.cancelAllCroutons();
        Crouton.makeText(this, uid, Style.INFO).show();

        isAlreadyClickedOnTerminalTextView = true;
    }

    /**
     * Starts a permission chain: write storage first, then read storage once write is granted, and
     * the download starts from the read-permission result. The click does nothing when
     * MyLocker.lock(3000) returns false.
     */
    public void onUpdateClick(View view) {

        if (!MyLocker.lock(3000)) return;
        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_WRITE_EXTERNAL);
    }


    private void requestPermission(final String permissionName, int requestCode) {
        String[] permission = {permissionName};
        ActivityCompat.requestPermissions(this, permission, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // A denied write request ends the chain here, so neither the read request nor the download
        // happens.
        if (requestCode == PERMISSION_WRITE_EXTERNAL) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, PERMISSION_READ_EXTERNAL);
            }
        } else if (requestCode == PERMISSION_READ_EXTERNAL) {
            if (progress != null) progress.dismiss();
            progress = MyProgressBar.show(this);

            DownloadTask downloadTask = new DownloadTask(OptionsActivity.this);
            // The APK comes from the host and port currently saved in Network, not from the
            // unsaved field values.
            downloadTask.execute(new String[]{"http://"+Network.getUrlPort()+"/wms/restservice/apk/wms.apk"});
        } else {
            super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        }


    }

    /**
     * doInBackground returns null on success or an error text on failure, and onPostExecute uses
     * that to choose between showing the error and launching the installer.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {
        private Context context;
        String destination;

        public DownloadTask(Context context) {
            this.context = context;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            try {

                // Kept in a field because onPostExecute needs the same path to build the File for
                // the installer.
                destination = context.getFilesDir().getAbsolutePath() + File.separator;
                destination += "wms.apk";

                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // download the file
                input = connection.getInputStream();
                output = new FileOutputStream(destination);

                // Reads in 4 KB chunks. Progress is total*100/fileLength, for example 2,048,000 of
                // 4,096,000 bytes gives 50. Keeping total as a long stops total*100 from
                // overflowing on large files.
                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // allow canceling
                    if (isCancelled()) {
                        input.close();
                        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                        // this null is never mistaken for a successful download.
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                        publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Every exception, including a bad URL or an I/O failure, becomes the error text
                // shown by onPostExecute.
                return e.toString();
            } finally {
                // Output is closed before input and any IOException on close is ignored. The
                // connection is disconnected last, even when the download failed.
                try {
                    if (output != null)
                        output.close();
                    if (input != null)
                        input.close();
                } catch (IOException ignored) {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (progress!=null) progress.dismiss();
            if (result != null)
                Crouton.makeText(OptionsActivity.this, "Ошибка загрузки: " + result, Style.ALERT).show();
            else {

                File file = new File(destination);
                // FileProvider gives the installer a content URI for the app's private file. The
                // authority string must match a provider declared for this app, otherwise
                // getUriForFile throws IllegalArgumentException.
                Uri apkURI = FileProvider.getUriForFile(
                        OptionsActivity.this,
                        "ru.agilewms.mobile.provider",
                        file);
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                intent.setData(apkURI);
                // setFlags replaces all intent flags with the read grant, which lets the installer
                // open the content URI.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                OptionsActivity.this.startActivity(intent);
            }
        }
    }

    // Список альтернативных хостов
    public void buttonAlternateClick(View v) {
        // Shows the saved alternate hosts in a dialog. Tapping a row only copies that host into
        // the edit fields; nothing is stored until the user presses save.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = this.getLayoutInflater().inflate(R.layout.layout_dialog_alternatehosts, null);
        RecyclerView recyclerView = (RecyclerView) dialogView.findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Создаём Adapter
        final AlternateHostsAdapter adapter = new AlternateHostsAdapter(this);
        recyclerView.setAdapter(adapter);
        builder.setView(dialogView);


        final AlertDialog alertDialog = builder.create();
        adapter.setItemClickHandler(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // The adapter sends the tapped row's position in msg.what, and that position
                // indexes Vars.alternateHosts.
                int pos = msg.what;
                editNickname.setText(Vars.alternateHosts.get(pos).nickname);
                editBaseurl.setText(Vars.alternateHosts.get(pos).address);
                editPort.setText(String.valueOf(Vars.alternateHosts.get(pos).port));
                alertDialog.dismiss();
            }
        });

        alertDialog.setCanceledOnTouchOutside(true);
        // A touch outside the dialog or the back key cancels it, and this listener then closes it.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

    }


    MediaRecorder mic = null;

    /**
     * Starts a background thread that waits 15 seconds, then sends scanner broadcasts carrying the
     * two sample barcodes in turn, one every 500 ms. The loop has no exit condition, so broadcasts
     * continue until the process stops. Each broadcast uses the action and extra key that a
     * scanner broadcast receiver listens for, so the app's barcode path can be exercised without
     * hardware.
     */
    public void onTestBroadcastClick(View view) {

        Crouton.cancelAllCroutons();
        Crouton.makeText(this,"Через 15 секунд запустится",Style.INFO).show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(15*1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String[] barcodes = {"9710000007749","4712759211663"};
                Intent intent;

                while (true) {
                    for (int i = 0; i <= 1; i++) {
                        // Ждем 0.5 секунды
                        try {
                            Thread.sleep(( 500 ));
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        // Формируем Intent
                        intent = new Intent();
                        intent.setAction("com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST");
                        intent.putExtra("EXTRA_BARCODE_DECODING_DATA", barcodes[i]);
                        // И отправляем с помощью broadcast.
                        sendBroadcast(intent);
                    }
                }

            }
        }).start();

    }

    public void onCrushClick(View view) {
        int a = 5/0;
    }
}
