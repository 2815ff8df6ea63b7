/*
 * Loads province and city entries from a single list endpoint and turns each JSON element into a
 * ProvincesCity built from its id, its name and an integer proid. Unlike the BaseApi classes, it
 * holds its own HttpClient taken from HttpManager and calls post2 directly with a
 * ResponseCallback, without queuing on an executor. All three loaders send the same request shape,
 * a single id field, and parse the reply the same way. They differ in the id they send and in
 * which callback method receives the HTTP code and the list. Parse errors go to
 * TestErrorActivity.Companion.showError and skip the callback.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.ProvincesCityCallbacks;
import com.wellano.operations.model.ProvincesCity;
import com.wellano.operations.request.RequestAddressManager;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.callback.ResponseCallback;
import com.pelmelin.support.http.HttpClient;
import com.pelmelin.support.http.HttpManager;

public class ProvinceCityApi implements ProvincesCityCallbacks {

    private static final ProvinceCityApi instance = new ProvinceCityApi();

    /**
     * Obtained from HttpManager when the singleton is built, and used by all three loaders.
     */
    private HttpClient requestClient = HttpManager.getHttpClient();

    public static final ProvinceCityApi getInstance() {
        return instance;
    }


    /**
     * Sends the id field as an empty string and reports through onProvincesCityResult.
     */
    public void loadProvinces(ProvincesCityResultCallback callback) {
        requestClient.post2(new HttpRequestParams() {

            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/utils/selectList.json";
            }

            @Override
            public RequestBody getRequestBody() {
                return new FormBody.Builder()
                        .add("id", "")
                        .build();
            }
        }, new ResponseCallback() {

            @Override
            public void onSuccess(int code, String returnJson, Response response) {
                try {
                    ArrayList<ProvincesCity> mProvinceList = new ArrayList<ProvincesCity>();
                    JSONObject jObject = new JSONObject(returnJson);
                    JSONArray jarry = jObject.getJSONArray("data");
                    for (int i = 0; i < jarry.length(); i++) {
                        jObject = jarry.optJSONObject(i);
                        // getString and getInt throw when a key is missing or when proid cannot be
                        // read as an int, which discards the whole list.
                        mProvinceList.add(new ProvincesCity(jObject.getString("id"), jObject.getString("name"), jObject.getInt("proid")));
                    }
                    // The HTTP code given to onSuccess is passed on together with the list.
                    callback.onProvincesCityResult(code, mProvinceList);
                } catch (JSONException e) {
                    TestErrorActivity.Companion.showError(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String returnJson, Response response) {

            }
        });
    }

    /**
     * Loads the entries under parentId and reports them through onProvincesCityLoaded.
     */
    public void loadCitiesByParent(final String parentId, final ProvincesCityLoadCallback callback) {
        requestClient.post2(new HttpRequestParams() {

            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/utils/selectList.json";
            }

            @Override
            public RequestBody getRequestBody() {
                return new FormBody.Builder()
                        .add("id", parentId)
                        .build();
            }
        }, new ResponseCallback() {
            @Override
            public void onSuccess(int code, String returnJson, Response response) {
                try {
                    ArrayList<ProvincesCity> mCitiesList = new ArrayList<ProvincesCity>();
                    JSONObject jObject = new JSONObject(returnJson);
                    JSONArray jarry = jObject.getJSONArray("data");
                    for (int i = 0; i < jarry.length(); i++) {
                        jObject = jarry.optJSONObject(i);
                        mCitiesList.add(new ProvincesCity(jObject.getString("id"), jObject.getString("name"), jObject.getInt("proid")));
                    }
                    callback.onProvincesCityLoaded(code, mCitiesList);
                } catch (JSONException e) {
                    TestErrorActivity.Companion.showError(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String returnJson, Response response) {

            }
        });
    }

    /**
     * Sends the same request and parses it the same way as loadCitiesByParent; only the callback
     * differs, here onProvincesCityListLoaded.
     */
    public void loadCitiesByParentAsync(String parentId, final ProvincesCityListCallback callback) {
        requestClient.post2(new HttpRequestParams() {

            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/utils/selectList.json";
            }

            @Override
            public RequestBody getRequestBody() {
                return new FormBody.Builder()
                        .add("id", parentId)
                        .build();
            }
        }, new ResponseCallback() {
            @Override
            public void onSuccess(int code, String returnJson, Response response) {
                try {
                    ArrayList<ProvincesCity> mCitiesList = new ArrayList<ProvincesCity>();
                    JSONObject jObject = new JSONObject(returnJson);
                    JSONArray jarry = jObject.getJSONArray("data");
                    for (int i = 0; i < jarry.length(); i++) {
                        jObject = jarry.optJSONObject(i);
                        mCitiesList.add(new ProvincesCity(jObject.getString("id"), jObject.getString("name"), jObject.getInt("proid")));
                    }
                    callback.onProvincesCityListLoaded(code, mCitiesList);
                } catch (JSONException e) {
                    TestErrorActivity.Companion.showError(e);
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String returnJson, Response response) {

            }
        });
    }
}
