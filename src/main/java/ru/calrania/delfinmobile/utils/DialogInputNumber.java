package ru.calrania.delfinmobile.utils;

import android.app.Activity;
import android.os.Handler;
import android.text.InputType;

/**
 * Same contract as DialogInputString, with a digit keyboard for the missing part of a cell code.
 */
public class DialogInputNumber {
    public static void showDialog(Activity activity, String initialText, String title, Handler handler) {
        DialogInputString.showDialog(activity, initialText, title, handler, InputType.TYPE_CLASS_NUMBER);
    }
}
