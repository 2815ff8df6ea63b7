/*
 * Loads one page of carousel entries and returns them as Shuffling objects. The request is posted
 * from the inherited executor, with the page number and page size as form fields, to the carousel
 * list endpoint under the base address from RequestAddressManager. Each element of the reply's
 * data.list array becomes one Shuffling. The list reaches the callback only if the whole reply
 * parses.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.ShufflingCallbacks;
import com.wellano.operations.model.Shuffling;
import com.wellano.operations.request.RequestAddressManager;
import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CarouselApi extends BaseApi implements ShufflingCallbacks {

	private static final CarouselApi INSTANCE = new CarouselApi();

	private CarouselApi() {
	}

	public static final CarouselApi getInstance() {
		return INSTANCE;
	}

	public void loadCarousels(final String pageNum, final String pageSize, final CarouselListCallback callback) {
		// The POST is started from the executor instead of the caller's thread, and httpClient
		// decides which thread the callback then runs on.
		this.executor.execute(new Runnable() {
			@Override
			public void run() {

				httpClient.post2(new HttpRequestParams() {
					@Override
					public RequestBody getBody() {
						// pageNum and pageSize are sent exactly as the caller passed them, and no
						// range check happens here.
						return new FormBody.Builder()
								.add("pageNum", pageNum)
								.add("pageSize", pageSize)
								.build();
					}

					@Override
					public String getUrl() {
						return RequestAddressManager.loadAddress() + "/carousel/selectList.json";
					}
				}, new HttpCallbackAdapter() {
					@Override
					protected void onSuccess(int code, String body) {
						try {
							JSONObject json = new JSONObject(body);
							// The expected shape is {"data":{"list":[...]}}. If either level is
							// missing, a JSONException is thrown, it is logged, and the callback
							// is skipped.
							JSONArray array = json.getJSONObject("data").getJSONArray("list");
							ArrayList<Shuffling> shuffs = new ArrayList<Shuffling>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject shuff = array.optJSONObject(i);
								shuffs.add(new Shuffling(shuff));
							}

							callback.onGetShufflingListResult(shuffs);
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
