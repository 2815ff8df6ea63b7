/*
 * Holds one shared validator that tests an input's whole current text against a pattern.
 */
package com.wellano.operations.api2;

import android.widget.EditText;

/**
 * Checks a mainland mobile number: 11 digits starting with 1.
 */
public class PhoneValidator {

    private static final PhoneValidator instance = new PhoneValidator();

    private PhoneValidator() {
    }

    public static final PhoneValidator getInstance() {
        return instance;
    }

    public boolean isPhoneValid(EditText input) {
        // The whole text must fit the pattern, so twelve digits fail.
        return input.getText().toString().matches("1\\d{10}");
    }
}
