/*
 * Signs a user in with phone and password, accepts only accounts whose typeId is 1, and on success
 * stores the user, sends the device's push registration ID through DeviceApi and starts loading
 * the user's station. login posts to /customer/login.json and maps the reply to a result code for
 * a UserInfoCallback: 0 for success, 1 for rejected by the server, 2 for a wrong account type and
 * -1 for a parse or transport failure. A wrong account type is signed out again through logout,
 * which posts an empty form to /customer/logout.json.
 */
package com.wellano.operations.api2;

import cn.jpush.android.api.JPushInterface;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.StatusMessageCallbacks;
import com.wellano.operations.api.UserInfoCallbacks;
import com.wellano.operations.api.OidCallbacks;
import com.wellano.operations.model.login.UserInfo;
import com.wellano.operations.model.oid.OidInfo;
import com.wellano.operations.request.RequestAddressManager;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.callback.ResponseCallback;
import com.pelmelin.support.http.HttpCallbackAdapter;
import com.pelmelin.support.http.HttpClient;
import com.pelmelin.support.http.HttpManager;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登陆
 */
public class LoginManager implements UserInfoCallbacks {

    private static final LoginManager instance = new LoginManager();
    /**
     * An instance field, read once when the single instance is built by the static initializer
     * above.
     */
    private HttpClient httpClient = HttpManager.getHttpClient();

    private LoginManager() {}

    public static final LoginManager getInstance() {
        return instance;
    }

    /**
     * 登陆, 成功返回User实例
     */
    public void login(final String phone,
                      final String password,
                      final UserInfoCallbacks.UserInfoCallback callback) {
        httpClient.post2(new HttpRequestParams() {
            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/customer/login.json";
            }

            @Override
            public RequestBody getBody() {
                return new FormBody.Builder()
                        .add("phone", phone)
                        .add("password", password)
                        .build();
            }
        }, new ResponseCallback() {
            @Override
            public void onSuccess(int status, String json, Response response) {
                try {
                    JSONObject jsonResult = new JSONObject(json);
                    int result = jsonResult.getInt("status");
                    // Status 1 is a wrong phone or password; any other non-zero status is a failure
                    // with the server's own msg. Only status 0 goes on to read "data".
                    if (result != 0) {
                        // The code passed to the callback is 1 for every non-zero server status,
                        // so callers can tell these cases apart only by the message.
                        callback.onUserInfoResult(1, result == 1 ? "用户不存在或者密码错误！" : jsonResult.optString("msg"), null);
                    } else {
                        JSONObject data = jsonResult.getJSONObject("data");
                        int typeId = data.getInt("typeId");
                        // Any typeId other than 1 is refused. The session is signed out with a
                        // no-op callback whose result is ignored, and the caller gets code 2
                        // without waiting for the sign-out.
                        if (typeId != 1) {
                            // 登出
                            logout(null, new UserInfoCallback() {
                                @Override
                                public void onUserInfoResult(int result, String msg, UserInfo user) {
                                }
                            });
                            callback.onUserInfoResult(2, "非加油站！", null);
                        } else {
                            // 保存用户信息
                            UserInfo user = new UserInfo(data);
                            // The registration ID goes out with the user's id through DeviceApi.
                            // Its result is dropped, so a failed device save does not stop the
                            // login.
                            String regId = JPushInterface.getRegistrationID(OperationsApplication.getApplication());
                            DeviceApi.getInstance().saveDevice(user.getId(), regId, new StatusMessageCallbacks.StatusMessageCallback() {
                                @Override
                                public void onStatusMessage(int status, String msg) {

                                }
                            });
                            // The user is stored under "userinfo" before the callback runs, so a
                            // caller reacting to code 0 can read it from the app config.
                            OperationsApplication.getApplication().getAppConfig().put("userinfo", user);
                            // With a station id, loadOilStation saves "oidinfo" itself once its
                            // reply parses. Without one, any "oidinfo" left from an earlier
                            // account is removed.
                            if (!user.getOil_id().isEmpty()) {
                                // 加载加油站信息
                                OilStationRepository.getInstance().loadOilStation(user.getOil_id(), new OidCallbacks.OidInfoCallback() {
                                    @Override
                                    public void onOidInfoLoaded(OidInfo oidInfo) {

                                    }
                                });
                            } else {
                                OperationsApplication.getApplication().getAppConfig().remove("oidinfo");
                            }
                            // This is called right after the station load is started, not from its
                            // callback, so "oidinfo" may not be saved yet when the caller sees
                            // code 0.
                            callback.onUserInfoResult(0, "登陆成功！", user);
                        }
                    }
                } catch (JSONException e) {
                    TestErrorActivity.Companion.reportError(e);
                    e.printStackTrace();
                    // String.valueOf passes a null exception message on as the text "null".
                    callback.onUserInfoResult(-1, String.valueOf(e.getMessage()), null);
                }
            }

            @Override
            public void onFailure(int status, String errorMsg, Response response) {
                callback.onUserInfoResult(-1, errorMsg, null);
            }
        });
    }

    /**
     * 登出用户
     */
    public void logout(UserInfo user, final UserInfoCallbacks.UserInfoCallback callback) {
        // The user argument is not sent, because the post body is an empty form. The callback gets
        // the HTTP-level status and the raw reply text, with no user.
        httpClient.execute(new Request.Builder()
                .url(RequestAddressManager.loadAddress() + "/customer/logout.json")
                .post(new FormBody.Builder()
                        .build())
                .build(), new HttpCallbackAdapter() {
            @Override
            protected void onSuccess(int status, String json) {
                callback.onUserInfoResult(status, json, null);
            }
        });

    }
}
