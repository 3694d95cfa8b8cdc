/*
 * Serves as a crash report screen: on creation it dumps the system log, with a device and
 * app-version header, into a file in the app's data directory, reads that file back and shows it.
 * Each action uses the shown text: buttonClipboardClick copies it, onShareClick offers it to
 * another app, and onSendToServerClick posts it to the report_crush REST link through the shared
 * Volley queue. Back leaves the whole task where the platform allows.
 */
package ru.calrania.delfinmobile.activities;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.singletones.Network;
import ru.calrania.delfinmobile.singletones.Preferences;

public class ReportFailActivity extends AppCompatActivity {

    TextView output;
    /**
     * Holds the log read in onCreate and backs the text view; the buttons read the view, not this
     * builder.
     */
    private StringBuilder text = new StringBuilder();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the window does not close the screen.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_report_fail);

        output = (TextView) findViewById(R.id.summtext);

        // Null means writing the dump failed, and the text view then stays empty.
        final String fileName = extractLogToFile();
        if (fileName == null)
            return;

        BufferedReader br = null;
        try { // чтение лог файла в переменную
            br = new BufferedReader(new FileReader(fileName));
            String line;

            // readLine strips line endings, so each one is added back to keep the log's layout.
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // Lines read before the failure are still shown below.
            Toast.makeText(getApplicationContext(), "Error reading file!", Toast.LENGTH_LONG).show();
            e.printStackTrace();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ignored) {
                }
            }
        }

        output.setText(text);

    }

    private String extractLogToFile()
    {
        PackageManager manager = this.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e2) {
        }
        String model = Build.MODEL;
        // Prefixes the manufacturer unless the model already starts with it, case-sensitive:
        // MANUFACTURER "Maker" with MODEL "M100" gives "Maker M100", while MODEL "Maker M100"
        // stays unchanged.
        if (!model.startsWith(Build.MANUFACTURER))
            model = Build.MANUFACTURER + " " + model;
        String path = info.applicationInfo.dataDir + "/";
        String fileName = path + "delfinlogfile";
        File file = new File(fileName);

        FileWriter writer = null;
        InputStreamReader reader = null;
        try {
            // logcat -d dumps the buffered log and exits, so the read loop below reaches end of
            // stream; up to API 15 the dump is narrowed to the MyApp, dalvikvm and System.err tags
            // with every other tag silenced, and later versions take the whole log.
            reader = new InputStreamReader(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 ? (Runtime.getRuntime().exec(
                "logcat -d -v time MyApp:v dalvikvm:v System.err:v *:s")).getInputStream() : (Runtime
                .getRuntime().exec("logcat -d -v time")).getInputStream());
            writer = new FileWriter(file);

            writer.write("Android version: " + Build.VERSION.SDK_INT + "\n");
            writer.write("Device: " + model + "\n");
            writer.write("App version: " + (info == null ? "(null)" : info.versionCode) + "\n");

            // Copies in chunks of up to 10000 chars; read returns -1 at end of stream, which ends
            // the loop.
            char[] buffer = new char[10000];
            do {
                int n = reader.read(buffer, 0, buffer.length);
                if (n == -1)
                    break;
                writer.write(buffer, 0, n);
            } while (true);

            reader.close();
            writer.close();
            return fileName;
        } catch (IOException e) {
        }
        // Reached only after an IOException: both streams are closed quietly and null tells the
        // caller that no file is ready.
        try {
            if (writer != null)
                writer.close();
        } catch (IOException e1) {
        }
        try {
            if (reader != null)
                reader.close();
        } catch (IOException e1) {
        }
        return null;

    }

    // кнопка копирования в Clipboard
    public void buttonClipboardClick(View view) {
        CharSequence text = output.getText();
        // копирование в буфер обмена
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Before API 11 only the older text ClipboardManager exists, taking plain text; from
            // then on the content ClipboardManager takes a ClipData labelled "Copied Text".
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
         } else {
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("Copied Text", text);
            clipboard.setPrimaryClip(clip);
        }

    }

    // при нажатии кнопки "назад" закрываем все активити
    @SuppressLint("NewApi")
    @Override
    public void onBackPressed() {
        // finishAffinity closes every activity in the task and needs Jelly Bean; before it, Back
        // closes this screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            finishAffinity();
        else
            super.onBackPressed();
     }

    public void onShareClick(View view) {
        Intent share = new Intent(Intent.ACTION_SEND);
        CharSequence text = output.getText();
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, "Ошибка в Складской Логистике");
        share.putExtra(Intent.EXTRA_TEXT, text);

        // The chooser lists apps that accept a plain-text send, with the subject and the log
        // passed as extras.
        startActivity(Intent.createChooser(share, "Текст ошибки"));
    }

    public void onSendToServerClick(View v) {
        Preferences.readPreferences(this);
        final String url = Network.getRESTLink("report_crush");

        // The server's response body is shown as a confirmation; on failure the URL and the error
        // message are shown joined with no separator and are also printed to System.err.
        StringRequest httpPost = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(ReportFailActivity.this, response, Style.CONFIRM).show();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Crouton.cancelAllCroutons();
                        Crouton.makeText(ReportFailActivity.this, "Error: " + url + error.getMessage(), Style.ALERT).show();

                        System.err.println("Error: " + error.getMessage());
                        error.printStackTrace();
                    }
                }
        ) {

            // The body is the shown text as raw UTF-8 bytes, matching the content type below,
            // rather than form-encoded parameters.
            @Override
            public byte[] getBody() {
                try {
                    return output.getText().toString().getBytes("utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public String getBodyContentType() {
                return "text/plain; charset=utf-8";
            }

        };
        // Uses the retry policy and the request queue shared through Network.
        httpPost.setRetryPolicy(Network.retryPolicy);
        Network.requestQueue.add(httpPost);

    }
}
