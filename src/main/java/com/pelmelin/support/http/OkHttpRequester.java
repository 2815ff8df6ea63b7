/*
 * Sends HTTP requests through one OkHttpClient with an in-memory cookie jar. Each request method
 * enqueues its call, and on a reply the body is read to a string on the OkHttp thread. onSuccess
 * is then posted to the main looper with the status code, whatever that code is. On an I/O error a
 * ConnectException is broadcast app-wide and onFailure is posted with code -1. clear empties the
 * jar's state.
 */
package com.pelmelin.support.http;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelmelin.support.application.YApplication;
import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.callback.ResponseCallback;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpRequester implements HttpClient {

    /**
     * OkHttp calls onResponse and onFailure on a background thread, so onSuccess and onFailure are
     * posted here to run on the UI thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // OkHttp saves and loads cookies on its dispatcher threads, several at a time: both hold up to
    // concurrent use, and the list is read from a snapshot while it changes.
    private Map<HttpUrl, List<Cookie>> cookieMap = new ConcurrentHashMap<>();

    /**
     * Holds all cookies the jar sends, for every host; loadForRequest filters it for each request.
     */
    private List<Cookie> cookieList = new CopyOnWriteArrayList<>();

    /**
     * When a server is slow to connect or to reply, either 25-second timeout ends in fail with
     * code -1.
     */
    private OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {

        @Override
        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
            // Keeps only the latest list for each exact URL; a later response from the same URL
            // overwrites it.
            cookieMap.put(httpUrl, list);
            // A cookie sent again (same name, domain and path) replaces the one kept before.
            for (Cookie cookie : list) {
                for (Cookie kept : cookieList) {
                    // Example: a kept cookie named sid for domain a and path / is removed when the
                    // response sets sid for domain a and path /, whatever its value; a sid with
                    // path /api stays.
                    if (kept.name().equals(cookie.name()) && kept.domain().equals(cookie.domain()) && kept.path().equals(cookie.path())) {
                        // Removing inside the loop throws no ConcurrentModificationException.
                        cookieList.remove(kept);
                    }
                }
            }
            // These are added after the removals, so the new cookies take the place of the old
            // ones.
            cookieList.addAll(list);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
            List<Cookie> matched = new ArrayList<>();
            for (Cookie cookie : cookieList) {
                // an expired cookie is not sent
                if (cookie.expiresAt() > System.currentTimeMillis() && cookie.matches(httpUrl)) {
                    matched.add(cookie);
                }
            }
            return matched;
        }

    }).connectTimeout(25, TimeUnit.SECONDS).readTimeout(25, TimeUnit.SECONDS).build();

    /**
     * Calls still in flight may save cookies from their responses after this runs.
     */
    public void clear() {
        cookieMap.clear();
        cookieList.clear();
    }

    @Override
    public void post2(HttpRequestParams requestParams, final ResponseCallback callback) {
        Request request = new Request.Builder().url(requestParams.getUrl()).post(requestParams.getBody()).build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // On the OkHttp thread the broadcast goes out first, and then fail queues
                // onFailure for the main thread.
                OkHttpRequester.this.onConnectFailure(e);
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, off the main thread, because string() blocks on I/O and
                // the body can be read only once.
                final String body = response.body().string();
                // onSuccess runs on the UI thread for any status, 4xx and 5xx included, so callers
                // must check httpCode.
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onSuccess(response.code(), body, response);
                    }
                });
            }
        });
    }

    @Override
    public void get(HttpRequestParams requestParams, final ResponseCallback callback) {
        // No method is set, so OkHttp sends a GET using only getUrl(); any query must already be
        // part of that URL.
        Request request = new Request.Builder().url(requestParams.getUrl()).build();
        client.newCall(request).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                OkHttpRequester.this.onConnectFailure(e);
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String body = response.body().string();
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onSuccess(response.code(), body, response);
                    }
                });
            }
        });
    }

    @Override
    public void execute(Request req, final ResponseCallback callback) {
        // Enqueues req the same way executeAsync does, so this returns at once and the callback
        // runs later on the UI thread.
        client.newCall(req).enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                OkHttpRequester.this.onConnectFailure(e);
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String body = response.body().string();
                mainHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        callback.onSuccess(response.code(), body, response);
                    }
                });
            }
        });
    }

    @Override
    public void executeAsync(Request req, final ResponseCallback callback) {
        client.newCall(req).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                OkHttpRequester.this.onConnectFailure(e);
                fail(callback, e);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String body = response.body().string();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(response.code(), body, response);
                    }
                });
            }
        });
    }

    /**
     * Tells the caller that no reply came, on the UI thread like a reply.
     */
    private static void fail(final ResponseCallback callback, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Code -1 marks that no HTTP reply came, and the Response is null; String.valueOf
                // turns a null message into the text null, so output is never null.
                callback.onFailure(-1, String.valueOf(e.getMessage()), null);
            }
        });
    }

    /**
     * Only ConnectException sends the broadcast; timeouts and other I/O errors reach just the
     * callback.
     */
    private void onConnectFailure(Exception e) {
        if (e instanceof ConnectException) {
            // Any receiver registered for this action hears it; the intent carries no extras.
            Intent intent = new Intent("Action::com.pelmelin.support.http.Request::ConnectException");
            YApplication.getInstance().sendBroadcast(intent);
        }
    }

}
