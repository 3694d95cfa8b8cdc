/*
 * Shows a server alert that must be acknowledged. checkJSONResponse takes a server answer, and if
 * it holds an "alert" object it copies the text, guid, subject and formatted send time into static
 * fields. One second later it opens this activity, whose onCreate reads those statics. The statics
 * must therefore be filled before the activity starts. Pressing OK reports the guid through
 * NotifyAlertReadedHelper and closes the screen when any reply arrives.
 */
package ru.calrania.delfinmobile.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.networkhelpers.NotifyAlertReadedHelper;
import ru.calrania.delfinmobile.utils.MyDateFormatter;

public class ImportantMessageActivity extends AppCompatActivity {

    TextView textImportantMessage;
    TextView textSubject;
    TextView textDateSend;

    /**
     * Shared between the static checkJSONResponse and the activity instance; they hold only the
     * most recent alert.
     */
    static String _importantmessage;
    static String _guid;
    static String _subject;
    static String _datesend;

    /**
     * A missing key or an unparsable date throws into the catch, so no screen opens; fields
     * already assigned before the failure keep their new values.
     */
    public static void checkJSONResponse(final Context context, JSONObject answer) {
        try {
            JSONObject alert = answer.optJSONObject("alert");
            if (alert == null) {
                return;
            }
            _importantmessage = alert.getString("message");
            _guid = alert.getString("guid");
            _subject = alert.getString("subject");
            // Removing "Z" and "T" turns an ISO-style stamp into "yyyy-MM-dd HH:mm:ss". It is then
            // parsed in UTC when it ended in "Z", else in the device's default zone. parse()
            // ignores trailing text such as fractional seconds.
            String s = alert.getString("datesend").replace("Z","").replace("T"," ");
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (alert.getString("datesend").endsWith("Z")) parser.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = parser.parse(s);
            _datesend = MyDateFormatter.getSimpleDateFormatLong().format(date);

            // new Handler() binds to the calling thread's Looper, so this must run on a thread
            // that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(context,ImportantMessageActivity.class);
                    context.startActivity(i);
                }
            },1000);
        } catch (Exception e) {
            e.getMessage();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_important_message);

        textImportantMessage = (TextView)findViewById(R.id.textImportantMessage);

        textImportantMessage.setText(_importantmessage);

        textSubject = (TextView)findViewById(R.id.textSubject);

        // Only the subject is passed through Html.fromHtml, so markup in it is rendered; the
        // message body is shown as plain text.
        textSubject.setText(Html.fromHtml(_subject));

        textDateSend = (TextView)findViewById(R.id.textDateSend);

        textDateSend.setText(_datesend);

    }

    public void onOkClick(View view) {
        Handler h = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Closes on any reply, whatever msg.what says.
                finish();
            }
        };
        NotifyAlertReadedHelper.notify(this,_guid, h);
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed, so the OK button is the only way out.
        return;
    }
}
