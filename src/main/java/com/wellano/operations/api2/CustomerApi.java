/*
 * Sends customer password changes to the server and reports each outcome as a status code and a
 * message through OperationResultCallback. The forgotten-password call posts directly through the
 * inherited httpClient, while the reset call first queues its post on the inherited executor. Both
 * read status from the JSON reply. A parse failure goes to TestErrorActivity.Companion.showError
 * and skips the callback.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.OperationResultCallbacks;
import com.wellano.operations.request.RequestAddressManager;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

public class CustomerApi extends BaseApi implements OperationResultCallbacks {

    private static final CustomerApi instance = new CustomerApi();

    private CustomerApi() {}

    public static final CustomerApi getInstance() {
        return instance;
    }

    /**
     * 客户修改密码(忘记密码)：verifyCode is the SMS code the user typed, checked by the server
     */
    public void forgetPassword(final String phone, final String password, final String verifyCode,
                               final OperationResultCallback callback) {
        // Not wrapped in the executor, so post2 is invoked on whatever thread calls
        // forgetPassword.
        httpClient.post2(new HttpRequestParams() {

            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/customer/forgetPassword.json";
            }

            @Override
            public RequestBody getRequestBody() {
                return new FormBody.Builder()
                        .add("phone", phone)
                        .add("password", password)
                        .add("verifyCode", verifyCode)
                        .build();
            }
        }, new HttpCallbackAdapter() {
            @Override
            protected void onSuccess(int statusCode, String resultContent) {
                try {
                    JSONObject jObject = new JSONObject(resultContent);
                    // Status is passed through unchanged. optString keeps a missing msg from
                    // throwing, so the callback still runs when the reply carries only status.
                    callback.onOperationResult(jObject.getInt("status"), jObject.optString("msg"));
                } catch (JSONException e) {
                    TestErrorActivity.Companion.showError(e);
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Changes the password of the customer identified by id, sending the old and the new password
     * as form fields.
     */
    public void resetPassword(final String id, final String oldPassword, final String newPassword,
                              final OperationResultCallback callback) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/customer/resetPassword.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("id", id)
                                .add("oldPassword", oldPassword)
                                .add("newPassword", newPassword)
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {
                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            int status = jObject.getInt("status");
                            // Status 0 is reported with no message. Any other status requires msg,
                            // and a reply without it throws and skips the callback.
                            if (status == 0) {
                                callback.onOperationResult(status, null);
                            } else {
                                callback.onOperationResult(status, jObject.getString("msg"));
                            }
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.showError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
