/*
 * Sends customer profile updates as form posts to the customer update endpoint and reports the
 * status of the reply through a StatusCallback. A single instance, built when the class loads, is
 * reached through getInstance(). The short overload posts directly and fills the type and identity
 * fields with fixed values. The long overload issues the post from a Runnable on the shared
 * executor and also sends a review flag. Both build the URL from
 * RequestAddressManager.loadAddress() and parse the JSON reply in onSuccess.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.StatusCallbacks;
import com.wellano.operations.request.RequestAddressManager;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerUpdateApi extends BaseApi implements StatusCallbacks {

    /**
     * Created when the class loads; the private constructor keeps this the only instance.
     */
    private static final CustomerUpdateApi instance = new CustomerUpdateApi();

    private CustomerUpdateApi() {

    }

    public static final CustomerUpdateApi getInstance() {
        return instance;
    }

    /**
     * Short form: typeId is fixed to "1", and the identity number and both identity image fields
     * are sent as empty strings.
     */
    public void updateCustomer(final String customerId, final String nick_name,
                               final String headImgUrl, final String faceImage, final String province,
                               final String city, final String addr, final StatusCallback callback) {

        httpClient.post2(new HttpRequestParams() {

            @Override
            public String getUrl() {
                // The base address is read each time getUrl runs rather than stored, so a changed
                // address applies to the next request.
                return RequestAddressManager.loadAddress() + "/customer/update.json";
            }

            @Override
            public RequestBody getBody() {
                return new FormBody.Builder()
                        .add("", customerId)
                        .add("name", nick_name)
                        .add("", headImgUrl)
                        .add("faceimg", faceImage)
                        .add("province", province)
                        .add("city", city)
                        .add("area", addr)
                        .add("typeId", "1")
                        .add("idnumber", "")
                        .add("idimgpathZ", "")
                        .add("idimgpathF", "")
                        .build();
            }
        }, new HttpCallbackAdapter() {

            @Override
            protected void onSuccess(int statusCode, String data) {

                try {
                    JSONObject res = new JSONObject(data);
                    // Unlike the long overload, the callback gets the whole raw reply text as its
                    // message, not the msg field, for every status.
                    callback.onStatus(res.getInt("status"), data);
                } catch (final JSONException e1) {
                    // On unparseable JSON or a missing status the error is logged and callback is
                    // never called, so callers get no reply at all.
                    TestErrorActivity.Companion.logError(e1);
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Long form: the caller supplies every profile field, and reviewedStatus "0" is always sent
     * with them.
     */
    public void updateCustomer(final String customerId, final String open_id, final String unionid, final String nick_name,
                               final String headImgUrl, final String faceImage, final String identity_number,
                               final String settlor_Z_imageURL, final String settlor_F_imageURL, final String province, final String city, final String addr, final String address,
                               final String typeId, final String level, final String rate, final String description,
                               final StatusCallback callback) {

        // The post is issued from inside a Runnable handed to the shared executor.
        executor.execute(new Runnable() {

            @Override
            public void run() {

                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/customer/update.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        return new FormBody.Builder()
                                .add("", customerId)
                                .add("name", nick_name)
                                .add("", headImgUrl)
                                .add("faceimg", faceImage)
                                .add("idnumber", identity_number)
                                .add("idimgpathZ", settlor_Z_imageURL)
                                .add("idimgpathF", settlor_F_imageURL)
                                .add("province", province)
                                .add("city", city)
                                .add("area", addr)
                                .add("address", address)
                                .add("typeId", typeId)
                                .add("level", level)
                                .add("", rate)
                                .add("description", description)
                                .add("reviewedStatus", "0")
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String data) {

                        try {
                            JSONObject res = new JSONObject(data);
                            int status = res.getInt("status");
                            // Status 0 passes a null message; any other status, say 3, passes the
                            // reply's msg text, and if msg is absent getString throws and no
                            // callback follows.
                            if (status == 0) {
                                callback.onStatus(0, null);
                            } else {
                                callback.onStatus(status, res.getString("msg"));
                            }
                        } catch (final JSONException e1) {
                            TestErrorActivity.Companion.logError(e1);
                            e1.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
