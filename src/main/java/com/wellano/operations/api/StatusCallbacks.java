/*
 * Holds StatusCallback, which CustomerUpdateApi uses to report an update result.
 */
package com.wellano.operations.api;

public interface StatusCallbacks {

    interface StatusCallback {
        void onStatus(int status, String statusMessage);
    }


}
