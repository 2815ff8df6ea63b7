/*
 * Contract for sending HTTP requests. post2 and get build the request from HttpRequestParams,
 * while execute and executeAsync take a ready OkHttp Request; results come back through
 * ResponseCallback.
 */
package com.pelmelin.support.http;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.callback.ResponseCallback;

import okhttp3.Request;

public interface HttpClient {

    /**
     * 通过POST2 向服务端发送数据
     *
     * @param params   请求参数
     * @param callback HTTP请求结果回调
     */
    void post2(HttpRequestParams params, ResponseCallback callback);

    void get(HttpRequestParams params, ResponseCallback callback);

    void execute(Request req, ResponseCallback callback);

    void executeAsync(Request req, ResponseCallback callback);
}
