/*
 * Fetches one customer's profile on the inherited executor and turns the data object in the reply
 * into an Engineer for the callback. A reply without a data object throws JSONException, which
 * goes to TestErrorActivity.Companion.showError, and the callback is then not called.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.EngineerCallbacks;
import com.wellano.operations.model.engineer.Engineer;
import com.wellano.operations.request.RequestAddressManager;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

public class EngineerApi extends BaseApi implements EngineerCallbacks {

    private static final EngineerApi instance = new EngineerApi();

    private EngineerApi() {}

    public static final EngineerApi getInstance() {
        return instance;
    }

    /**
     * Sends the customer id under the form field id to the customer info endpoint.
     */
    public void getEngineerInfo(final String customerId, final EngineerCallback callback) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/customer/selectInfo.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("id", customerId)
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {
                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            // No status check comes first; the data object in the reply is used
                            // whenever it is present.
                            Engineer engineer = new Engineer(jObject.getJSONObject("data"));
                            callback.onEngineerLoaded(engineer);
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
