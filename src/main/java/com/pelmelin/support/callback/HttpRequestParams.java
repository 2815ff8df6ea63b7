package com.pelmelin.support.callback;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * One request: its url and, for a POST, its body. A request overrides getBody or getRequestBody.
 */
public abstract class HttpRequestParams {

    public abstract String getUrl();

    public RequestBody getBody() {
        return getRequestBody();
    }

    public RequestBody getRequestBody() {
        return new FormBody.Builder().build();
    }
}
