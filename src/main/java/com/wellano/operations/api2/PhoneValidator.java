package com.wellano.operations.api2;

import android.widget.EditText;

public class PhoneValidator {

    private static final PhoneValidator instance = new PhoneValidator();

    private PhoneValidator() {
    }

    public static final PhoneValidator getInstance() {
        return instance;
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public boolean isPhoneValid(EditText phone) {
        return phone.getText().toString().matches("1\\d{10}");
    }

    public boolean isValidPhone(EditText phone) {
        return isPhoneValid(phone);
    }
}
