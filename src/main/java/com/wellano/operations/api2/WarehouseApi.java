/*
 * Wraps three warehouse requests: a paged warehouse list for an organisation, an unlock call made
 * against a URL the caller supplies, and a lookup of the manager's name and phone for a warehouse.
 * The list and phone lookups issue their posts from Runnables on the shared executor, while the
 * unlock posts directly. Each one parses the JSON reply in onSuccess and reports through the
 * matching WarehouseCallbacks listener. Only the unlock path also reports parse failures to its
 * listener; the other two just log them.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.WarehouseCallbacks;
import com.wellano.operations.model.UnlockPassword;
import com.wellano.operations.model.warehouse.AdminPhoneInfo;
import com.wellano.operations.model.warehouse.Warehouse;
import com.wellano.operations.request.RequestAddressManager;

import java.util.ArrayList;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WarehouseApi extends BaseApi implements WarehouseCallbacks {

    /**
     * Built when the class loads; the private constructor below leaves getInstance() as the only
     * way to reach it.
     */
    private static final WarehouseApi instance = new WarehouseApi();

    private WarehouseApi() {
    }

    public static final WarehouseApi getInstance() {
        return instance;
    }

    /**
     * pageNum and pageSize are passed through as strings without checks, and orgId is sent under
     * the key orgID.
     */
    public void loadWarehouseList(final String orgId, final String pageNum, final String pageSize, final WarehouseListListener listener) {

        executor.execute(new Runnable() {

            @Override
            public void run() {

                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/warehouse/selectList.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        return new FormBody.Builder()
                                .add("orgID", orgId)
                                .add("pageNum", pageNum)
                                .add("pageSize", pageSize)
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String data) {

                        try {
                            // Expects data.list to be an array; each element becomes one
                            // Warehouse, so a three-element list yields three entries in the same
                            // order.
                            JSONArray res = new JSONObject(data).getJSONObject("data").getJSONArray("list");

                            ArrayList<Warehouse> result = new ArrayList<>();
                            for (int i = 0; i < res.length(); i++) {
                                // optJSONObject returns null for an element that is not an object,
                                // so such an entry is passed to the Warehouse constructor as null.
                                result.add(new Warehouse(res.optJSONObject(i)));
                            }
                            listener.onGetWarehouseListResult(result);
                        } catch (final JSONException e) {
                            TestErrorActivity.Companion.logError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * The URL is used as given for the request target, with an empty form body; it must not be
     * null, since startsWith is called on it first.
     */
    public void requestWarehouseUnlock(final String url, final WarehouseUnlockCallback callback) {

        // A value such as "abc" is answered at once with three nulls, and no request is sent.
        if (!url.startsWith("http")) {
            callback.onWarehouseUnlock(null, null, null);
            return;
        }

        httpClient.post2(new HttpRequestParams() {

            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public RequestBody getBody() {
                return new FormBody.Builder()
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

                        // The same data object feeds both the password fields above and the
                        // Warehouse constructor.
                        callback.onWarehouseUnlock(new Warehouse(r2), pwd, null);
                    } else {
                        callback.onWarehouseUnlock(null, null, res.getString("msg"));
                    }
                } catch (final JSONException e) {
                    TestErrorActivity.Companion.logError(e);
                    e.printStackTrace();
                    // Parse failures are reported as three nulls, the same as a rejected URL, so
                    // callers see no difference between the two.
                    callback.onWarehouseUnlock(null, null, null);
                }
            }
        });
    }

    /**
     * The callback is given the name, phone and hasManager values read from the reply's data
     * object.
     */
    public void loadAdminPhone(final String warehouseId, final AdminPhoneCallback callback) {

        executor.execute(new Runnable() {

            @Override
            public void run() {

                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/area/getManager.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        return new FormBody.Builder()
                                .add("warehouseId", warehouseId)
                                .add("", "")
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String data) {

                        try {
                            JSONObject res = new JSONObject(data).getJSONObject("data");

                            AdminPhoneInfo info = new AdminPhoneInfo();

                            info.setName(res.getString("name"));
                            info.setPhone(res.getString("phone"));
                            // hasManager is read as an int; a missing or non-numeric value throws
                            // and skips the callback.
                            info.setHasManager(res.getInt("hasManager"));

                            callback.onAdminPhoneLoaded(info);
                        } catch (final JSONException e) {
                            TestErrorActivity.Companion.logError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
