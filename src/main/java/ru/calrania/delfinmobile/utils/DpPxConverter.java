/*
 * Converts dp to whole pixels with the system density; 24 dp at density 1.5 gives 36 px.
 */
package ru.calrania.delfinmobile.utils;

import android.content.res.Resources;

public class DpPxConverter {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
