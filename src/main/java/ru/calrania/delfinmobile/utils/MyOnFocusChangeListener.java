package ru.calrania.delfinmobile.utils;

import android.view.View;
import android.widget.EditText;

public class MyOnFocusChangeListener implements View.OnFocusChangeListener {
    // A focused field gets its whole text selected, so typing replaces it.
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && v instanceof EditText) {
            final EditText editText = (EditText) v;
            editText.post(new Runnable() {
                @Override
                public void run() {
                    editText.selectAll();
                }
            });
        }
    }
}
