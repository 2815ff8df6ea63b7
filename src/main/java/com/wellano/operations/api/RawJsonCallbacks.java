/*
 * Holds a listener that is given status, message and the unparsed JSON text; it may throw
 * JSONException.
 */
package com.wellano.operations.api;

import org.json.JSONException;

public interface RawJsonCallbacks {

    interface RawJsonResultCallback {
        void onRawJsonResult(int status, String statusMessage, String rawJson) throws JSONException;
    }
}
