/*
 * Holds a listener that receives a numeric status and a message.
 */
package com.wellano.operations.api;

public interface SimpleResultCallbacks {

    interface SimpleResultCallback {
        void onSimpleResult(int status, String message);
    }
}
