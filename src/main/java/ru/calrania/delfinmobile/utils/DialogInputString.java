/*
 * Shows a text-entry dialog filled with initialText, all of it selected, and reports the outcome
 * to a Handler. DialogInputNumber reaches the package-private overload with a digit input type.
 */
package ru.calrania.delfinmobile.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;

public class DialogInputString {
    public static void showDialog(Activity activity, String initialText, String title, Handler handler) {
        showDialog(activity, initialText, title, handler, InputType.TYPE_CLASS_TEXT);
    }

    /**
     * OK sends what=0 with the entered String in obj; cancel, back or a touch outside sends
     * what=-1. The handler is called exactly once.
     */
    static void showDialog(Activity activity, String initialText, String title, final Handler handler, int inputType) {
        final EditText editText = new EditText(activity);
        editText.setInputType(inputType);
        editText.setText(initialText);
        editText.selectAll();

        // A one-element array gives both anonymous listeners a flag they can change. The dismiss
        // listener also runs after OK closes the dialog. OK sets the flag first, so that later
        // dismissal sends nothing more.
        final boolean[] reported = { false };
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(editText)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reported[0] = true;
                        handler.sendMessage(handler.obtainMessage(0, editText.getText().toString()));
                    }
                })
                .setNegativeButton("Отмена", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (reported[0]) return;
                        reported[0] = true;
                        handler.sendEmptyMessage(-1);
                    }
                })
                .create();
        dialog.show();
        // Focus is requested after show, so the field takes the keys at once.
        editText.requestFocus();
    }
}
