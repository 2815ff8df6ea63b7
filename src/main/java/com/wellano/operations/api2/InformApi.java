/*
 * Submits an inform entry and reports the server's status to the callback. It posts the content
 * and an image URL, with an empty title and type id "0", to the inform save endpoint. The request
 * runs on the caller's thread through the inherited httpClient.
 */
package com.wellano.operations.api2;

import com.wellano.operations.api.BasicResultCallbacks;
import com.wellano.operations.request.RequestAddressManager;
import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class InformApi extends BaseApi implements BasicResultCallbacks {

	private static final InformApi INSTANCE = new InformApi();

	public static final InformApi getInstance() {
		return INSTANCE;
	}

	public void saveInform(final String content, final String imgUrl, final BasicResultCallback callback) {
		httpClient.post2(new HttpRequestParams() {
			@Override
			public RequestBody getBody() {
				return new FormBody.Builder()
						.add("title", "")
						.add("content", content)
						.add("informTypeId", "0")
						.add("imgUrl", imgUrl)
						.build();
			}

			@Override
			public String getUrl() {
				return RequestAddressManager.loadAddress() + "/inform/save.json";
			}
		}, new HttpCallbackAdapter() {
			@Override
			protected void onSuccess(int code, String body) {
				try {
					JSONObject json = new JSONObject(body);
					int status = json.getInt("status");
					// Status 0 counts as success and is reported with an empty message. Any other
					// status forwards the server's "msg", which must then be present.
					if (status == 0) {
						callback.onBasicResult(status, "");
					} else {
						callback.onBasicResult(status, json.getString("msg"));
					}
				} catch (JSONException e) {
					// A malformed reply is only printed, so the callback gets no call.
					e.printStackTrace();
				}
			}
		});
	}

}
