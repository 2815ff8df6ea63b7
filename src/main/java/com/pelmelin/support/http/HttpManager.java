/*
 * Holds one process-wide HttpClient, backed by OkHttpRequester, and one CookieStore; clearAll
 * empties the cookies kept by both.
 */
package com.pelmelin.support.http;

import com.pelmelin.support.http.cookie.CookieStore;
import com.pelmelin.support.http.cookie.CookieStoreImpl;

public class HttpManager {

    private static final HttpClient httpClient = new OkHttpRequester();

    private static final CookieStore cookieStore = new CookieStoreImpl();

    public static final HttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * The casts rely on the fields keeping these concrete types; any other type would throw
     * ClassCastException here.
     */
    public static final void clearAll() {
        ((OkHttpRequester) httpClient).clear();
        ((CookieStoreImpl) cookieStore).clear();
    }

}
