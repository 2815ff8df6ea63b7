/*
 * Checks form input: two EditText fields or strings must match exactly, and a text must be 6 to 16
 * chars long, counted in UTF-16 units.
 */
package com.wellano.operations.api2;

import android.widget.EditText;

public class InputValidator {

    private static final InputValidator instance = new InputValidator();

    private InputValidator() {
    }

    public static final InputValidator getInstance() {
        return instance;
    }

    public boolean isSameText(EditText one, EditText two) {
        return isEqual(one.getText().toString(), two.getText().toString());
    }

    public boolean isEqual(String one, String two) {
        return one.equals(two);
    }

    public boolean isLengthValid(String input) {
        // Both ends are inclusive: 6 and 16 pass, while 5 and 17 fail.
        return input.length() >= 6 && input.length() <= 16;
    }

    public boolean isTextLengthValid(EditText input) {
        return isLengthValid(input.getText().toString());
    }
}
