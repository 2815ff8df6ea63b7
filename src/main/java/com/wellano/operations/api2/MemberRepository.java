/*
 * Lists the members of an organisation filtered by type, and changes one member's level, each as a
 * form post to the server address from RequestAddressManager. Both methods hand the request to the
 * inherited executor, and results come back through the MembersCallbacks callbacks. A reply that
 * does not parse is reported through TestErrorActivity and printed, and the callback is not
 * called.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.MembersCallbacks;
import com.wellano.operations.model.login.Members;
import com.wellano.operations.request.RequestAddressManager;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberRepository extends BaseApi implements MembersCallbacks{

    private static final MemberRepository instance = new MemberRepository();

    private MemberRepository() {

    }

    public static final MemberRepository getInstance() {
        return instance;
    }

    public void loadMembersByOrg(final String orgId, final String typeId, final MembersCallbacks.MembersListCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/customer/selectListByOrg.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        // The server keys are spelled orgID and typeID with a capital ID, unlike
                        // the parameter names.
                        return new FormBody.Builder()
                                .add("orgID", orgId)
                                .add("typeID", typeId)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            JSONObject data = responseJson.getJSONObject("data");
                            // The members must sit in data.list. A reply missing either level
                            // throws and ends in the catch below.
                            JSONArray resultArray = data.getJSONArray("list");
                            ArrayList<Members> list = new ArrayList<>();
                            for (int i = 0; i < resultArray.length(); i++) {
                                // optJSONObject returns null for an entry that is not an object,
                                // and that null is handed to the Members constructor as is.
                                JSONObject member = resultArray.optJSONObject(i);
                                list.add(new Members(member));
                            }
                            // The list keeps the server's order and is empty, not skipped, when
                            // data.list is empty.
                            callback.onMembersLoaded(list);
                        } catch (JSONException e) {
                            // No callback is made on a parse failure, so a caller waiting for
                            // onMembersLoaded gets nothing.
                            TestErrorActivity.Companion.reportError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public void updateMemberLevel(final String id, final String level, final MembersCallbacks.MembersResultCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/customer/updateLevel.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        return new FormBody.Builder()
                                .add("id", id)
                                .add("level", level)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            int result = responseJson.getInt("status");
                            // Status 0 reports success with a null message. Any other status is
                            // passed on with the reply's msg, and a missing msg throws into the
                            // catch.
                            if (result == 0) {
                                callback.onMembersResult(0, null);
                            } else {
                                callback.onMembersResult(result, responseJson.getString("msg"));
                            }
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.reportError(e);
                            // As in loadMembersByOrg, a parse failure is only reported and
                            // printed, and onMembersResult is not called.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
