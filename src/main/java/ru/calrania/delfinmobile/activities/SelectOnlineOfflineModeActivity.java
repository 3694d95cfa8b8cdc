/*
 * Sets Vars.OFFLINE_MODE from the tapped button's tag, persists it with
 * Preferences.writePreferences and closes the screen.
 */
package ru.calrania.delfinmobile.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import ru.calrania.delfinmobile.R;
import ru.calrania.delfinmobile.singletones.Preferences;
import ru.calrania.delfinmobile.singletones.Vars;

public class SelectOnlineOfflineModeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_online_offline_mode);
    }

    public void onModeClick(View v) {
        // A tag of "offline" in any case gives true; any other tag, including null, gives false.
        Vars.OFFLINE_MODE = "offline".equalsIgnoreCase((String)v.getTag()) ? true : false;
        Preferences.writePreferences(this);
        finish();
    }
}
