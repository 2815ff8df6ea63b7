/*
 * Holds a listener that receives a numeric status with its message string.
 */
package com.wellano.operations.api;

public interface ErrorMessageCallbacks {

    interface ErrorMessageCallback {
        void onErrorMessage(int status, String statusMessage);
    }
}
