/*
 * Each call makes a new SimpleDateFormat in the default locale and time zone, so callers never
 * share one instance across threads. The formats are ISO-style strings and day-first display
 * forms.
 */
package ru.calrania.delfinmobile.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MyDateFormatter {
    // Same shape the server sends ("yyyy-MM-ddTHH:mm:ss"), in the device's time zone.
    public static String formatDateToISO8601(Date date) {
        if (date == null) return null;
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }

    /**
     * Date part only, with no null check, unlike formatDateToISO8601.
     */
    public static String formatDateToISO8601Short(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static DateFormat dateFormatter() {
        return new SimpleDateFormat("dd.MM.yyyy");
    }

    public static SimpleDateFormat getSimpleDateFormatLong() {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    }
}
