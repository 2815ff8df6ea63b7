/*
 * Requests a keyboard unlock password for a warehouse lock from the lock key endpoint and hands it
 * back through an UnlockPasswordCallback. Both overloads post a form directly through the shared
 * client and parse the reply the same way. On status 0 they build an UnlockPassword from the start
 * date, end date and password in the data object; otherwise they pass the reply's msg. The full
 * overload also sends type, verification code and lock id, while the short one sends only the
 * warehouse id.
 */
package com.wellano.operations.api2;

import com.wellano.operations.api.UnlockPasswordCallbacks;
import com.wellano.operations.model.UnlockPassword;
import com.wellano.operations.request.RequestAddressManager;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UnlockPasswordApi extends BaseApi implements UnlockPasswordCallbacks {

    private static final UnlockPasswordApi instance = new UnlockPasswordApi();

    public static final UnlockPasswordApi getInstance() {
        return instance;
    }

    /**
     * type and lockId go into the form as decimal text via String.valueOf, so lockId 12 is sent as
     * "12".
     */
    public void requestUnlockPassword(final int type, final String verifyCode, final String warehouseId, final int lockId, final UnlockPasswordCallback callback) {

        httpClient.post2(new HttpRequestParams() {

            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/lock/getKey.json";
            }

            @Override
            public RequestBody getBody() {
                return new FormBody.Builder()
                        .add("type", String.valueOf(type))
                        .add("verifyCode", verifyCode)
                        .add("warehouseId", warehouseId)
                        .add("lockId", String.valueOf(lockId))
                        .build();
            }
        }, new HttpCallbackAdapter() {

            @Override
            protected void onSuccess(int statusCode, String data) {
                try {
                    JSONObject res = new JSONObject(data);
                    int status = res.getInt("status");
                    if (status == 0) {
                        // On success only the data object is read; a missing endDate, startDate or
                        // keyboardPwd there throws JSONException and lands in the catch below.
                        JSONObject r2 = res.getJSONObject("data");

                        UnlockPassword pwd = new UnlockPassword();

                        pwd.setEndDate(r2.getLong("endDate"));
                        pwd.setStartDate(r2.getLong("startDate"));
                        pwd.setKeyboardPwd(r2.getString("keyboardPwd"));
                        // Success passes the password with a null message, so callers can test pwd
                        // for null to tell the outcomes apart.
                        callback.onUnlockPasswordResult(pwd, null);
                    } else {
                        callback.onUnlockPasswordResult(null, res.getString("msg"));
                    }
                } catch (JSONException e) {
                    // Parse failures still reach the callback, as (null, null): no password and no
                    // message, unlike a rejected request, which carries msg.
                    e.printStackTrace();
                    callback.onUnlockPasswordResult(null, null);
                }
            }
        });
    }

    /**
     * Sends only warehouseId; the handling of the reply matches the overload above step for step.
     */
    public void requestUnlockPassword(final String warehouseId, final UnlockPasswordCallback callback) {

        httpClient.post2(new HttpRequestParams() {

            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/lock/getKey.json";
            }

            @Override
            public RequestBody getBody() {
                return new FormBody.Builder()
                        .add("warehouseId", warehouseId)
                        .build();
            }
        }, new HttpCallbackAdapter() {

            @Override
            protected void onSuccess(int statusCode, String data) {
                try {
                    JSONObject res = new JSONObject(data);
                    int status = res.getInt("status");
                    if (status == 0) {
                        JSONObject r2 = res.getJSONObject("data");

                        UnlockPassword pwd = new UnlockPassword();

                        pwd.setEndDate(r2.getLong("endDate"));
                        pwd.setStartDate(r2.getLong("startDate"));
                        pwd.setKeyboardPwd(r2.getString("keyboardPwd"));
                        callback.onUnlockPasswordResult(pwd, null);
                    } else {
                        callback.onUnlockPasswordResult(null, res.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onUnlockPasswordResult(null, null);
                }
            }
        });
    }
}
