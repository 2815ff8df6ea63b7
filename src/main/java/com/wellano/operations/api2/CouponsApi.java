/*
 * Loads coupon lists either for a payment order or for an oil id. Each request is queued on the
 * inherited executor and posted as a form through the inherited httpClient. Both methods parse a
 * JSON array of coupon objects into Coupons instances and pass the whole list to a
 * CouponsListCallback. They differ in endpoint, in the form field they send and in how deep the
 * array sits in the reply. On a JSONException the error goes to
 * TestErrorActivity.Companion.showError and the callback is never called.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.CouponsCallbacks;
import com.wellano.operations.model.coupons.Coupons;
import com.wellano.operations.request.RequestAddressManager;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

public class CouponsApi extends BaseApi implements CouponsCallbacks {

    private static final CouponsApi instance = new CouponsApi();

    private CouponsApi() {}

    public static final CouponsApi getInstance() {
        return instance;
    }

    /**
     * Sends the order id under the form field orderID. The reply must carry the coupon array
     * directly under data.
     */
    public void getCouponsByOrder(final String orderId, final CouponsListCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/payOrder/selectEvent.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("orderID", orderId)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {

                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            // getJSONArray throws if data is absent or is not an array, so an
                            // empty result only reaches the callback when the server sends an
                            // empty array.
                            JSONArray jarry = jObject.getJSONArray("data");
                            ArrayList<Coupons> mCouponsList = new ArrayList<Coupons>();
                            for (int i = 0; i < jarry.length(); i++) {
                                jObject = jarry.optJSONObject(i);
                                mCouponsList.add(new Coupons(jObject));
                            }
                            callback.onCouponsLoaded(mCouponsList);
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.showError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the oil id under oilID to the all-events endpoint.
     */
    public void getAllCoupons(final String oilId, final CouponsListCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/payOrder/selectAllEvent.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("oilID", oilId)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {

                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            // Here data holds JSON as a string, so it is parsed a second time and
                            // the array is read from the inner object's own data key. For example,
                            // a reply whose data is the string {"data":[...]} yields that inner
                            // array.
                            jObject = new JSONObject(jObject.getString("data"));
                            JSONArray jarry = jObject.getJSONArray("data");
                            ArrayList<Coupons> mCouponsList = new ArrayList<Coupons>();
                            for (int i = 0; i < jarry.length(); i++) {
                                jObject = jarry.optJSONObject(i);
                                mCouponsList.add(new Coupons(jObject));
                            }
                            callback.onCouponsLoaded(mCouponsList);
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
