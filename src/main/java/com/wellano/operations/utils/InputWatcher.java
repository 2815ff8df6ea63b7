/*
 * Attaches an anonymous TextWatcher to an EditText and passes the complete text to the callback
 * after every edit. The watcher is never returned, so callers cannot remove it.
 */
package com.wellano.operations.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reports the text of an input each time it changes.
 */
public class InputWatcher {

    public interface Callback2 {
        void onPhoneChanged(String phone);
    }

    public static void watch(EditText input, final Callback2 callback) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs once the edit is applied, so the callback gets the final text, and "" when
                // the input is cleared.
                callback.onPhoneChanged(s.toString());
            }
        });
    }
}
