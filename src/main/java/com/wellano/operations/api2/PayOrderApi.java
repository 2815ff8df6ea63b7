/*
 * Updates a payment order with coupon and payment details, posting from the inherited executor to
 * the pay order update endpoint. The reply becomes three callback values: the status, a message,
 * and the data. For status 0 the message is null and the data is the "data" value as a string. For
 * any other status the data is null and the message is the server's "msg".
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.RawJsonCallbacks;
import com.wellano.operations.request.RequestAddressManager;
import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class PayOrderApi extends BaseApi implements RawJsonCallbacks {

	private static final PayOrderApi INSTANCE = new PayOrderApi();

	private PayOrderApi() {
	}

	public static final PayOrderApi getInstance() {
		return INSTANCE;
	}

	public void updatePayOrder(final String orderId, final String couponId, final String couponMoney,
	                           final String paymentMethod, final String endStatus, final RawJsonResultCallback callback) {
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				httpClient.post2(new HttpRequestParams() {
					@Override
					public RequestBody getBody() {
						// Every argument is sent as a form field exactly as given. The keys are
						// spelled "orderID" and "couponID".
						return new FormBody.Builder()
								.add("orderID", orderId)
								.add("couponID", couponId)
								.add("couponMoney", couponMoney)
								.add("paymentMethod", paymentMethod)
								.add("endStatus", endStatus)
								.build();
					}

					@Override
					public String getUrl() {
						return RequestAddressManager.loadAddress() +
								"/payOrder/update.json";
					}
				}, new HttpCallbackAdapter() {
					@Override
					protected void onSuccess(int code, String body) {
						try {
							JSONObject json = new JSONObject(body);
							int status = json.getInt("status");
							if (status == 0) {
								// "-1" is reported when the server sends no data
								if (json.has("data")) {
									callback.onRawJsonResult(status, null, json.getString("data"));
								} else {
									callback.onRawJsonResult(status, null, "-1");
								}
							} else {
								// A non-zero status without a "msg" throws JSONException. That
								// ends in the log, and no callback is made.
								callback.onRawJsonResult(status, json.getString("msg"), null);
							}
						} catch (JSONException e) {
							TestErrorActivity.Companion.<JSONException>logError(e);
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

}
