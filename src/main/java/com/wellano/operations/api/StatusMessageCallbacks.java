/*
 * Holds a listener that receives a numeric status with its message.
 */
package com.wellano.operations.api;

public interface StatusMessageCallbacks {

    interface StatusMessageCallback {
        void onStatusMessage(int status, String statusMessage);
    }
}
