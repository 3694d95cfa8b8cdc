/*
 * Shows the DolphinProgress dialog with a horizontal-style bar, which DolphinProgress makes
 * indeterminate, and the title "Загрузка...".
 */
package ru.calrania.delfinmobile.utils;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

public class MyProgressBar {
    public static AlertDialog show(Activity activity) {
        return DolphinProgress.show(activity,
                new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal), "Загрузка...");
    }
}
