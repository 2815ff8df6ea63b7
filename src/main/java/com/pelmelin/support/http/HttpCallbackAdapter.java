/*
 * Adapts the three-argument ResponseCallback to two-argument hooks and drops the OkHttp Response;
 * subclasses override only the hooks they need, and both are empty by default.
 */
package com.pelmelin.support.http;

import com.pelmelin.support.callback.ResponseCallback;

import okhttp3.Response;

public class HttpCallbackAdapter implements ResponseCallback {

    @Override
    public void onSuccess(int httpCode, String output, Response response) {
        onSuccess(httpCode, output);
    }

    @Override
    public void onFailure(int httpCode, String output, Response response) {
        onError(httpCode, output);
    }

    protected void onSuccess(int httpCode, String output) {
    }

    protected void onError(int httpCode, String output) {
    }

}
