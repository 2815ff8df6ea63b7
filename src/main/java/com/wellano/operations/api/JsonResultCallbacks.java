/*
 * Holds a listener that receives status, message and the parsed JSONObject reply.
 */
package com.wellano.operations.api;

import org.json.JSONObject;

public interface JsonResultCallbacks {

    interface JsonResultCallback {
        void onJsonResult(int status, String statusMessage, JSONObject res);
    }
}
