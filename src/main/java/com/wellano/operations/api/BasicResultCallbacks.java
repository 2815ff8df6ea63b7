/*
 * Holds one listener that receives a numeric status and its message.
 */
package com.wellano.operations.api;

public interface BasicResultCallbacks {

    interface BasicResultCallback {
        void onBasicResult(int status, String statusMessage);
    }
}
