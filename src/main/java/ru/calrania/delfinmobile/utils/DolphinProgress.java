/*
 * Builds and shows an untitled dialog or one with the given title, holding only an indeterminate
 * ProgressBar. The public call uses a default bar; MyProgressBar passes its own bar and a title.
 */
package ru.calrania.delfinmobile.utils;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.widget.ProgressBar;

public class DolphinProgress {
    public static AlertDialog show(Activity activity) {
        return show(activity, new ProgressBar(activity), null);
    }

    // A modal, already shown dialog around the progress bar; the caller dismisses it.
    static AlertDialog show(Activity activity, ProgressBar progressBar, String title) {
        progressBar.setIndeterminate(true);
        // Padding in pixels; at density 2.0, 24 dp gives 48 px on each side.
        int padding = DpPxConverter.dpToPx(24);
        progressBar.setPadding(padding, padding, padding, padding);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(progressBar)
                .setCancelable(false)
                .create();
        dialog.show();
        return dialog;
    }
}
