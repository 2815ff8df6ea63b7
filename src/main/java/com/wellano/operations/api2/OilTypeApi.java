/*
 * Loads oil types as StationType id/name pairs from the oil type list endpoint, posting an empty
 * form from the inherited executor. The callback receives the parsed list on success. It receives
 * an empty list for a null body or a failed request. It receives a partial list when a
 * JSONException stops parsing part way through.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.StationTypeCallbacks;
import com.wellano.operations.model.station.StationType;
import com.wellano.operations.request.RequestAddressManager;
import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.callback.ResponseCallback;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OilTypeApi extends BaseApi implements StationTypeCallbacks {

	private static final OilTypeApi INSTANCE = new OilTypeApi();

	private OilTypeApi() {
	}

	public static final OilTypeApi getInstance() {
		return INSTANCE;
	}

	public void loadOilTypes(final StationTypeListCallback callback) {
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				httpClient.post2(new HttpRequestParams() {
					@Override
					public RequestBody getBody() {
						return new FormBody.Builder().build();
					}

					@Override
					public String getUrl() {
						return RequestAddressManager.loadAddress() + "/oilType/selectList.json";
					}
				}, new ResponseCallback() {
					@Override
					public void onSuccess(int code, String body, Response response) {
						ArrayList<StationType> infos = new ArrayList<StationType>();
						// A null body is answered at once with the empty list, before any parsing
						// is attempted.
						if (body == null) {
							callback.onStationTypesLoaded(infos);
							return;
						}
						try {
							JSONObject json = new JSONObject(body);
							JSONArray jsonTypes = json.getJSONObject("data").getJSONArray("list");
							// Elements parsed before a JSONException stay in infos. For example, a
							// reply whose third element lacks "name" still delivers the first two
							// types.
							for (int i = 0; i < jsonTypes.length(); i++) {
								JSONObject jsonType = jsonTypes.optJSONObject(i);
								StationType type = new StationType(jsonType.getString("id"), jsonType.getString("name"));
								infos.add(type);
							}
						} catch (JSONException e) {
							TestErrorActivity.Companion.<JSONException>logError(e);
							e.printStackTrace();
						}

						// This line runs after the catch as well, so a parse error does not
						// suppress the callback.
						callback.onStationTypesLoaded(infos);
					}

					@Override
					public void onFailure(int code, String body, Response response) {
						// no reply: an empty list, as for an unreadable one
						callback.onStationTypesLoaded(new ArrayList<StationType>());
					}
				});
			}
		});
	}

}
