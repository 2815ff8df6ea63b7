/*
 * Asks the server to send an SMS verification code to a phone number and reports back through an
 * ErrorMessageCallback. It uses its own HttpClient from HttpManager and calls from the caller's
 * thread. On a successful reply the code is read from data.code. A parse failure or a transport
 * failure is reported as -1 with an empty string.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.ErrorMessageCallbacks;
import com.wellano.operations.request.RequestAddressManager;
import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.callback.ResponseCallback;
import com.pelmelin.support.http.HttpClient;
import com.pelmelin.support.http.HttpManager;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsApi implements ErrorMessageCallbacks {

    private static final SmsApi INSTANCE = new SmsApi();
    private HttpClient httpClient = HttpManager.getHttpClient();

    private SmsApi() {
    }

    public static final SmsApi getInstance() {
        return INSTANCE;
    }

    public void sendSms(final String phone, final ErrorMessageCallback callback) {
        httpClient.post2(new HttpRequestParams() {
            @Override
            public RequestBody getBody() {
                return new FormBody.Builder()
                        .add("phone", phone)
                        .build();
            }

            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/utils/sendSMS.json";
            }
        }, new ResponseCallback() {
            @Override
            public void onSuccess(int code, String body, Response response) {
                try {
                    JSONObject json = new JSONObject(body);
                    // The first argument is the HTTP code from the client, not a status from the
                    // body. optString gives "" when "code" is absent, but a missing "data" object
                    // throws and leads to the catch.
                    callback.onErrorMessage(code, json.getJSONObject("data").optString("code"));
                } catch (JSONException e) {
                    TestErrorActivity.Companion.<JSONException>logError(e);
                    e.printStackTrace();
                    // The callback is made here as well, so a malformed reply still produces one
                    // call, with -1.
                    callback.onErrorMessage(-1, "");
                }
            }

            @Override
            public void onFailure(int code, String body, Response response) {
                callback.onErrorMessage(-1, "");
            }
        });
    }
}
