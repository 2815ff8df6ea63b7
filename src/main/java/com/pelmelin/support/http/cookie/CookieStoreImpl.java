/*
 * Keeps cookies for its own OkHttpClient in a plain map and list; clear empties both.
 */
package com.pelmelin.support.http.cookie;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

public class CookieStoreImpl implements CookieStore {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Map<HttpUrl, List<Cookie>> cookieMap = new HashMap<>();

    private List<Cookie> cookieList = new ArrayList<>();

    private OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {

        @Override
        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
            cookieMap.put(httpUrl, list);
            // Each response appends its cookies without removing earlier ones of the same name, so
            // repeats pile up until clear.
            cookieList.addAll(list);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
            List<Cookie> matched = new ArrayList<>();
            for (Cookie cookie : cookieList) {
                // Only matches is checked here, not expiry, so expired cookies still match.
                if (cookie.matches(httpUrl)) {
                    matched.add(cookie);
                }
            }
            return matched;
        }

    }).build();

    public void clear() {
        cookieMap.clear();
        cookieList.clear();
    }

}
