/*
 * Holds a listener that receives a status, its message and an extra info string.
 */
package com.wellano.operations.api;

public interface DetailResultCallbacks {

    interface DetailResultCallback {
        void onDetailResult(int status, String statusMessage, String info);
    }
}
