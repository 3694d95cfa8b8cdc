/*
 * Lazily builds one DocRows and one Labels helper per process and returns the same instance
 * afterwards. Each holds only the application context, so no activity is kept alive.
 */
package ru.calrania.delfinmobile.database;

import android.content.Context;

public class Tables {

    private static DocRows _docrows;
    private static Labels _labels;

    public static DocRows getDocRows(Context context) {
        if (_docrows == null) {
            _docrows = new DocRows(context.getApplicationContext());
        }
        return _docrows;
    }

    public static Labels getLabels(Context context) {
        if (_labels == null) {
            _labels = new Labels(context.getApplicationContext());
        }
        return _labels;
    }

}
