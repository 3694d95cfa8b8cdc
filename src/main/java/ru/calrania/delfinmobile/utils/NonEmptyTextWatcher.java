/*
 * Keeps an EditText from staying empty: once its text is cleared, the field is refilled with a
 * default, "0" unless another one is given.
 */
package ru.calrania.delfinmobile.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class NonEmptyTextWatcher implements TextWatcher {
    /**
     * A watcher is bound to one field and must be added to that same field.
     */
    private EditText editText;
    private String defaultText;

    public NonEmptyTextWatcher(EditText editText) {
        this(editText, "0");
    }

    public NonEmptyTextWatcher(EditText editText, String defaultText) {
        this.editText = editText;
        this.defaultText = defaultText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An emptied field gets the default back, selected so the next key replaces it.
        if (s.length() == 0) {
            // setText runs this watcher again, and that second pass finds non-empty text and does
            // nothing.
            editText.setText(defaultText);
            editText.selectAll();
        }
    }
}
