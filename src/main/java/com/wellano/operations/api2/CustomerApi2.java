/*
 * Registers a customer by posting a phone number, a password and an SMS verification code, with a
 * fixed type of "1", to the customer save endpoint. Unlike the BaseApi subclasses, it holds its
 * own HttpClient from HttpManager and makes the call on the caller's thread. On success the
 * callback gets the server's status and message plus the new customer id. On failure it gets -1
 * with the raw body.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.DetailResultCallbacks;
import com.wellano.operations.model.ResultBody;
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

public class CustomerApi2 implements DetailResultCallbacks {

    private static final CustomerApi2 INSTANCE = new CustomerApi2();
    /**
     * This is taken from HttpManager once, when the single instance is built, and is kept for that
     * instance's lifetime.
     */
    private HttpClient httpClient = HttpManager.getHttpClient();

    private CustomerApi2() {
    }

    public static final CustomerApi2 getInstance() {
        return INSTANCE;
    }

    /**
     * verifyCode is the SMS code the user typed, checked by the server.
     */
    public void registerCustomer(final String phone, final String password, final String verifyCode,
                                 final DetailResultCallback callback) {
        httpClient.post2(new HttpRequestParams() {
            @Override
            public RequestBody getBody() {
                return new FormBody.Builder()
                        .add("type", "1")
                        .add("phone", phone)
                        .add("password", password)
                        .add("verifyCode", verifyCode)
                        .build();
            }

            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/customer/save.json";
            }
        }, new ResponseCallback() {
            @Override
            public void onSuccess(int code, String body, Response response) {
                // ResultBody reads the status and the message from the body on its own, separately
                // from the id read below.
                ResultBody resultBody = new ResultBody(body);
                // The id stays empty when "data" is missing or is not an integer, but the callback
                // still fires with resultBody's status. For example, data 42 is passed on as "42".
                String customId = "";
                try {
                    JSONObject json = new JSONObject(body);
                    customId = String.valueOf(json.getInt("data"));
                } catch (JSONException e) {
                    TestErrorActivity.Companion.<JSONException>logError(e);
                    e.printStackTrace();
                }
                callback.onDetailResult(resultBody.getStatus(), resultBody.getMsg(), customId);
            }

            @Override
            public void onFailure(int code, String body, Response response) {
                // -1 stands in for a status here, and body carries whatever text the client handed
                // to onFailure.
                callback.onDetailResult(-1, body, "");
            }
        });
    }

}
