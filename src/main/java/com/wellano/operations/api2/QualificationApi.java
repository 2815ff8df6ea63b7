/*
 * Handles qualification data through three independent requests, each posted from the inherited
 * executor to an endpoint under the base address from RequestAddressManager. loadQualTypes fetches
 * qualification types, caches them in the application config under "QualType", and then hands them
 * to the callback. saveQualification submits one qualification record, and listQualificationsForHd
 * fetches the records for one id. On a JSONException, each method logs the error and skips its
 * callback.
 */
package com.wellano.operations.api2;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.QualificationCallbacks;
import com.wellano.operations.model.oid.QualType;
import com.wellano.operations.model.station.Qualification;
import com.wellano.operations.request.RequestAddressManager;
import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QualificationApi extends BaseApi implements QualificationCallbacks {

	private static final QualificationApi INSTANCE = new QualificationApi();

	private QualificationApi() {
	}

	public static final QualificationApi getInstance() {
		return INSTANCE;
	}

	public void loadQualTypes(final QualTypeCallback callback) {
		this.executor.execute(new Runnable() {
			@Override
			public void run() {

				httpClient.post2(new HttpRequestParams() {
					@Override
					public RequestBody getBody() {
						return new FormBody.Builder()
								.add("typeID", "2")
								.build();
					}

					@Override
					public String getUrl() {
						return RequestAddressManager.loadAddress() + "/qualType/selectList.json";
					}
				}, new HttpCallbackAdapter() {
					@Override
					protected void onSuccess(int code, String body) {
						try {
							JSONObject json = new JSONObject(body);
							// Here "data" is the array itself, unlike the list endpoint below,
							// which nests it under data.list.
							JSONArray array = json.getJSONArray("data");
							ArrayList<QualType> types = new ArrayList<QualType>();
							for (int i = 0; i < array.length(); i++) {
								JSONObject qual = array.optJSONObject(i);
								// All four keys are required. If one is missing, the load stops
								// before the cache write and before the callback.
								QualType type = new QualType(qual.getString("id"), qual.getString("name"), qual.getInt("type"),
										qual.getString("description"));
								types.add(type);
							}

							// The config is written before the callback, so a handler that reads
							// "QualType" from the config already sees this list.
							OperationsApplication.getApplication().getAppConfig().put("QualType", QualType.Companion.makeQualTypeArrayRawData(types));

							callback.onQualTypeResult(types);
						} catch (JSONException e) {
							TestErrorActivity.Companion.<JSONException>logError(e);
							e.printStackTrace();
						}
					}
				});
			}
		});
	}

	public void saveQualification(final String oilId, final String typeId, final String certificationAuthority,
	                              final String award, final String due, final String codes, final String imgUrl, final QualificationResultCallback callback) {
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				httpClient.post2(new HttpRequestParams() {
					@Override
					public RequestBody getBody() {
						return new FormBody.Builder()
								.add("oilId", oilId)
								.add("typeId", typeId)
								.add("certificationAuthority", certificationAuthority)
								.add("award", award.replaceAll("/", "-"))
								.add("due", due.replaceAll("/", "-"))
								.add("codes", codes)
								.add("imgurl", imgUrl)
								.build();
					}

					@Override
					public String getUrl() {
						return RequestAddressManager.loadAddress() +
								"/oilqual/save.json";
					}
				}, new HttpCallbackAdapter() {
					@Override
					protected void onSuccess(int code, String body) {
						try {
							JSONObject json = new JSONObject(body);
							int status = json.getInt("status");
							// Success is reported as 0 with a null message. Any other status is
							// reported with the server's "msg".
							if (status == 0) {
								callback.onQualificationResult(0, null);
							} else {
								callback.onQualificationResult(status, json.getString("msg"));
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

	public void listQualificationsForHd(final String id, final QualificationListCallback callback) {
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				httpClient.post2(new HttpRequestParams() {
					@Override
					public RequestBody getBody() {
						// String.valueOf turns a null id into the text "null" instead of throwing.
						return new FormBody.Builder()
								.add("id", String.valueOf(id))
								.build();
					}

					@Override
					public String getUrl() {
						return RequestAddressManager.loadAddress() + "/oilqual/selectListForHd.json";
					}
				}, new HttpCallbackAdapter() {
					@Override
					protected void onSuccess(int code, String body) {
						ArrayList<Qualification> quals = new ArrayList<Qualification>();
						Qualification qual = null;
						try {
							JSONObject json = new JSONObject(body);
							// Status 1 is answered with an empty list without reading "data". Any
							// other status goes on to parse data.list.
							if (json.getInt("status") == 1) {
								callback.onQualificationsLoaded(quals);
								return;
							}
							JSONArray jsonArray = json.getJSONObject("data").getJSONArray("list");
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject qualJson = jsonArray.optJSONObject(i);
								// Ten string fields are required on each element. If one is
								// missing, the whole list is dropped and no callback is made.
								qual = new Qualification(qualJson.getString("id"), qualJson.getString("oilName"),
										qualJson.getString("typeName"), qualJson.getString("certificationAuthority"),
										qualJson.getString("awardDate"), qualJson.getString("dueDate"),
										qualJson.getString("codes"), qualJson.getString("status"), qualJson.getString("imgurl"), qualJson.getString("description"));
								quals.add(qual);
							}
							callback.onQualificationsLoaded(quals);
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
