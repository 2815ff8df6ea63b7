/*
 * Holds a listener that receives a numeric status and a message.
 */
package com.wellano.operations.api;

public interface OperationResultCallbacks {

    interface OperationResultCallback {
        void onOperationResult(int status, String message);
    }
}
