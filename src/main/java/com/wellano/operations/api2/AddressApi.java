/*
 * Fetches a list of named addresses with a GET request and hands them to the caller as AddressInfo
 * objects. The URL comes from a one-line local file when that file can be read, and from a
 * built-in fallback otherwise. The reply must be a top-level JSON array whose elements each carry
 * "address" and "name" strings. The call runs on the caller's thread through the inherited
 * httpClient.
 */
package com.wellano.operations.api2;

import com.wellano.address.AddressInfo;
import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.ItemListCallbacks;
import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressApi extends BaseApi implements ItemListCallbacks {

	private static final AddressApi INSTANCE = new AddressApi();

	public static final AddressApi getInstance() {
		return INSTANCE;
	}

	public void loadAddresses(final ItemListCallback callback) {
		this.httpClient.get(new HttpRequestParams() {

			@Override
			public String getUrl() {
				// The list's address can be set in this file (one line), as the base address is in .req
				try (BufferedReader list = new BufferedReader(new FileReader("/data/data/com.wellano.operations/.reqlist"))) {
					// readLine returns null on an empty file, so trim throws and the catch below
					// supplies the fallback, as it does for a missing or unreadable file.
					return list.readLine().trim();
				} catch (Exception e) {
					return "https://down.example/requestAddress.json";
				}
			}

			@Override
			public RequestBody getBody() {
				return new FormBody.Builder().build();
			}
		}, new HttpCallbackAdapter() {
			@Override
			protected void onSuccess(int code, String body) {
				try {
					ArrayList<AddressInfo> addrs = new ArrayList<>();
					JSONArray jsonArray = new JSONArray(body);
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject addr = jsonArray.optJSONObject(i);
						// getString throws JSONException when either key is absent, so one
						// incomplete element means no list is delivered at all.
						addrs.add(new AddressInfo(addr.getString("address"), addr.getString("name")));
					}

					callback.onItemsLoaded(addrs);
				} catch (JSONException e) {
					// After a parse failure the error is only logged, and the callback is never
					// invoked for this request.
					TestErrorActivity.Companion.<JSONException>logError(e);
					e.printStackTrace();
				}
			}
		});
	}

}
