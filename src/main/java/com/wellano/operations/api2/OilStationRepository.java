/*
 * Reads, creates, updates and joins stations (OidInfo records) through form posts to the server
 * address from RequestAddressManager. Each method runs its request from a task on the inherited
 * executor and reports through an OidCallbacks callback. loadOilStation and fetchOilStation ask
 * the same endpoint for one station, but only loadOilStation keeps the result in the app config
 * under "oidinfo", which is the load LoginManager starts after sign-in. saveOilStation and
 * updateOilStation build their okhttp Request by hand and send the same sixteen fields, and update
 * also sends the station id.
 */
package com.wellano.operations.api2;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.OidCallbacks;
import com.wellano.operations.model.oid.OidInfo;
import com.wellano.operations.request.RequestAddressManager;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class OilStationRepository extends BaseApi implements OidCallbacks {

    private static final OilStationRepository instance = new OilStationRepository();

    private OilStationRepository() {

    }

    public static final OilStationRepository getInstance() {
        return instance;
    }

    /**
     * Loads one station by id and caches it. On a parsed reply, the OidInfo is saved under
     * "oidinfo" and then passed to the callback.
     */
    public void loadOilStation(final String id, final OidCallbacks.OidInfoCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/oilStation/selectInfo.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        return new FormBody.Builder().add("id", id).build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject jsonResult = new JSONObject(json);
                            // The station fields must sit in data. A reply without data, such as
                            // an error reply, throws and falls into the catch.
                            JSONObject data = jsonResult.getJSONObject("data");
                            OidInfo oid = new OidInfo(data);
                            // The station is saved before the callback runs, so the callback can
                            // read it back from the app config.
                            OperationsApplication.getApplication().getAppConfig().save("oidinfo", oid);
                            callback.onOidInfoLoaded(oid);
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.reportError(e);
                            // A reply that does not parse clears any cached "oidinfo", so a
                            // station from an earlier load is not left behind. The callback is not
                            // called in this case.
                            OperationsApplication.getApplication().getAppConfig().remove("oidinfo");
                        }
                    }
                });
            }
        });
    }

    /**
     * Creates a station from sixteen form fields, each sent as a string under the same name as its
     * parameter.
     */
    public void saveOilStation(final String name,
                               final String email,
                               final String oilType,
                               final String type,
                               final String province,
                               final String city,
                               final String area,
                               final String address,
                               final String telephone,
                               final String nature,
                               final String businesslicenseNum,
                               final String businesslicenseImgpath,
                               final String master,
                               final String masterPhone,
                               final String imgurl,
                               final String latitudeAndLongitude,
                               final OidCallbacks.OidResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Uses httpClient.execute with a hand-built Request instead of post2, posting the
                // form to /oilStation/save.json.
                httpClient.execute(new Request.Builder()
                        .url(RequestAddressManager.loadAddress() + "/oilStation/save.json")
                        .post(new FormBody.Builder()
                                .add("name", name)
                                .add("email", email)
                                .add("oilType", oilType)
                                .add("type", type)
                                .add("province", province)
                                .add("city", city)
                                .add("area", area)
                                .add("address", address)
                                .add("telephone", telephone)
                                .add("nature", nature)
                                .add("businesslicenseNum", businesslicenseNum)
                                .add("businesslicenseImgpath", businesslicenseImgpath)
                                .add("master", master)
                                .add("masterPhone", masterPhone)
                                .add("imgurl", imgurl)
                                .add("latitudeAndLongitude", latitudeAndLongitude)
                                .build())
                        .build(), new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            int result = responseJson.getInt("status");
                            // Status 0 reports success with a null message, and any other status
                            // comes back with the reply's msg. A missing status or msg ends in the
                            // catch with no callback.
                            if (result == 0) {
                                callback.onOidResult(0, null);
                            } else {
                                callback.onOidResult(responseJson.getInt("status"), responseJson.getString("msg"));
                            }
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.reportError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the same form as saveOilStation plus the station id, posted to
     * /oilStation/update.json, and handles the reply the same way.
     */
    public void updateOilStation(final String id,
                                 final String name,
                                 final String email,
                                 final String oilType,
                                 final String type,
                                 final String province,
                                 final String city,
                                 final String area,
                                 final String address,
                                 final String telephone,
                                 final String nature,
                                 final String businesslicenseNum,
                                 final String businesslicenseImgpath,
                                 final String master,
                                 final String masterPhone,
                                 final String imgurl,
                                 final String latitudeAndLongitude,
                                 final OidCallbacks.OidResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Unlike saveOilStation, the form starts with id. The remaining sixteen fields and
                // their keys are identical.
                httpClient.execute(new Request.Builder()
                        .url(RequestAddressManager.loadAddress() + "/oilStation/update.json")
                        .post(new FormBody.Builder()
                                .add("id", id)
                                .add("name", name)
                                .add("email", email)
                                .add("oilType", oilType)
                                .add("type", type)
                                .add("province", province)
                                .add("city", city)
                                .add("area", area)
                                .add("address", address)
                                .add("telephone", telephone)
                                .add("nature", nature)
                                .add("businesslicenseNum", businesslicenseNum)
                                .add("businesslicenseImgpath", businesslicenseImgpath)
                                .add("master", master)
                                .add("masterPhone", masterPhone)
                                .add("imgurl", imgurl)
                                .add("latitudeAndLongitude", latitudeAndLongitude)
                                .build())
                        .build(), new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            int result = responseJson.getInt("status");
                            if (result == 0) {
                                callback.onOidResult(0, null);
                            } else {
                                // getInt("status") is read a second time here and gives the same
                                // value as result, e.g. (2, msg) for a reply with status 2.
                                callback.onOidResult(responseJson.getInt("status"), responseJson.getString("msg"));
                            }
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.reportError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the same request as loadOilStation, but the parsed station goes only to the callback.
     * The app config is not touched, and a parse failure neither clears "oidinfo" nor calls back.
     */
    public void fetchOilStation(final String id, final OidInfoCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/oilStation/selectInfo.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        return new FormBody.Builder()
                                .add("id", id)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject jsonResult = new JSONObject(json);
                            // As in loadOilStation, the station must sit under data, or the reply
                            // ends in the catch.
                            JSONObject data = jsonResult.getJSONObject("data");
                            OidInfo oidInfo = new OidInfo(data);
                            callback.onOidInfoLoaded(oidInfo);
                        } catch (JSONException e) {
                            // Unlike the catch in loadOilStation, this one leaves any cached
                            // "oidinfo" in place.
                            TestErrorActivity.Companion.reportError(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Posts the id and oilId pair to /customer/joinIn.json and reports the server status to an
     * OidStatusCallback.
     */
    public void joinOilStation(final String id,
                               final String oilId,
                               final OidCallbacks.OidStatusCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/customer/joinIn.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        // Both values go as plain form fields with no checks here, so an empty
                        // oilId is sent as an empty field.
                        return new FormBody.Builder()
                                .add("id", id)
                                .add("oilId", oilId)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            int result = responseJson.getInt("status");
                            // Status 0 gives onOidStatus(0, null). A non-zero status such as 2
                            // gives onOidStatus(2, msg) with the reply's msg.
                            if (result == 0) {
                                callback.onOidStatus(0, null);
                            } else {
                                callback.onOidStatus(result, responseJson.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // A parse failure is reported and printed, and the callback is not
                            // called.
                            TestErrorActivity.Companion.reportError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
