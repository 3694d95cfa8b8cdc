/*
 * Opens the camera scanning screen when the camerascanner setting is on.
 */
package ru.calrania.delfinmobile.utils;

import android.app.Activity;
import android.content.Intent;

import ru.calrania.delfinmobile.activities.CameraAPIActivity;
import ru.calrania.delfinmobile.singletones.Vars;

public class CameraAPIActivityStarter {
    /**
     * Returns true only when the activity was started; with the setting off, nothing happens and
     * false is returned.
     */
    public static boolean startRecognition(Activity activity) {
        if (Vars.camerascanner) {
            Intent intent = new Intent(activity, CameraAPIActivity.class);
            activity.startActivity(intent);
            return true;
        }
        return false;
    }
}
