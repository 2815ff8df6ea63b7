/*
 * Registers a device code for a customer by posting both values to the device save endpoint from
 * the inherited executor. It then reports the server's status, and on failure its message, through
 * StatusMessageCallback.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.StatusMessageCallbacks;
import com.wellano.operations.request.RequestAddressManager;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

public class DeviceApi extends BaseApi implements StatusMessageCallbacks {

    private static final DeviceApi instance = new DeviceApi();

    private DeviceApi() {}

    public static final DeviceApi getInstance() {
        return instance;
    }

    public void saveDevice(final String customerId,final String deviceCode, final StatusMessageCallback callback) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/crm_device/save.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        // The server field is named devicecode, all lower case, although the
                        // parameter is deviceCode.
                        return new FormBody.Builder()
                                .add("customerId", customerId)
                                .add("devicecode", deviceCode)
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {
                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            int status = jObject.getInt("status");
                            // Success is status 0 and sends a null message. Other statuses need
                            // msg in the reply; without it getString throws and no callback runs.
                            if (status == 0) {
                                callback.onStatusMessage(0, null);
                            } else {
                                callback.onStatusMessage(status, jObject.getString("msg"));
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
