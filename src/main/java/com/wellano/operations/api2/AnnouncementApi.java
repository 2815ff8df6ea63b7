/*
 * Fetches announcements from the server and hands them to callbacks. Each request is queued on the
 * executor inherited from BaseApi and posted as a form through its httpClient. The list loader and
 * the grouped loader hit the same list endpoint with the same paging fields; they differ only in
 * how they shape the parsed Announcement objects, as a sorted list or as a map keyed by type name.
 * The detail loader checks the response status before parsing. JSON that fails to parse is passed
 * to TestErrorActivity.Companion.showError and printed, and the callback is then not invoked.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.AnnouncementCallbacks;
import com.wellano.operations.model.announcement.Announcement;
import com.wellano.operations.request.RequestAddressManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

public class AnnouncementApi extends BaseApi implements AnnouncementCallbacks {

    /**
     * Eager singleton created at class load. The private constructor makes it the only instance,
     * so every caller shares the executor and client it inherits.
     */
    private static final AnnouncementApi instance = new AnnouncementApi();

    private AnnouncementApi() {}

    public static final AnnouncementApi getInstance() {
        return instance;
    }

    /**
     * Posts pageNum and pageSize as form strings and reports the page as a list. The reply must
     * hold data.list; a missing data object or list throws JSONException before the callback runs.
     */
    public void getAnnouncementList(String pageNum, String pageSize, AnnouncementListCallback listCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/notice/selectList.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("pageNum", pageNum)
                                .add("pageSize", pageSize)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {

                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            jObject = jObject.getJSONObject("data");
                            JSONArray jarry = jObject.getJSONArray("list");
                            ArrayList<Announcement> mAnnouncementList = new ArrayList<Announcement>();
                            for (int i = 0; i < jarry.length(); i++) {
                                // optJSONObject returns null for an element that is not an object,
                                // and that null is passed to the Announcement constructor as is.
                                jObject = jarry.optJSONObject(i);
                                mAnnouncementList.add(new Announcement(jObject));
                            }
                            // Sorts in Announcement's natural order, which the class defines
                            // through Comparable, so the server's order is not kept.
                            Collections.sort(mAnnouncementList);
                            listCallback.onAnnouncementsLoaded(mAnnouncementList);
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.showError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Sends the same request as getAnnouncementList, but regroups the page by type name instead of
     * sorting it.
     */
    public void getAnnouncementGroups(String pageNum, String pageSize, AnnouncementMapCallback mapCallback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/notice/selectList.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("pageNum", pageNum)
                                .add("pageSize", pageSize)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {

                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            jObject = jObject.getJSONObject("data");
                            JSONArray jarry = jObject.getJSONArray("list");
                            ArrayList<Announcement> mAnnouncementList = new ArrayList<Announcement>();
                            for (int i = 0; i < jarry.length(); i++) {
                                jObject = jarry.optJSONObject(i);
                                mAnnouncementList.add(new Announcement(jObject));
                            }
                            // Each bucket keeps server order: type names A, B, A give {A: [first,
                            // third], B: [second]}. The iteration order of the keys is whatever
                            // HashMap yields, and a null type name forms its own bucket.
                            HashMap<String, ArrayList<Announcement>> mAnnouncementMap = new HashMap<String, ArrayList<Announcement>>();
                            for (Announcement announcement : mAnnouncementList) {
                                if (!mAnnouncementMap.containsKey(announcement.getTypeName())) {
                                    mAnnouncementMap.put(announcement.getTypeName(), new ArrayList<Announcement>());
                                }
                                mAnnouncementMap.get(announcement.getTypeName()).add(announcement);
                            }
                            mapCallback.onAnnouncementsGrouped(mAnnouncementMap);
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.showError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads one announcement by id from the info endpoint.
     */
    public void getAnnouncementDetail(final String id, AnnouncementCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
        httpClient.post2(new HttpRequestParams() {

            @Override
            public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/notice/selectInfo.json";
            }

            @Override
            public RequestBody getRequestBody() {
                return new FormBody.Builder()
                        .add("id", id)
                        .build();
            }
        }, new HttpCallbackAdapter() {
            @Override
            protected void onSuccess(int statusCode, String resultContent) {

                try {
                    JSONObject jObject = new JSONObject(resultContent);
                    // Status 0 means success, and only then is data parsed. Any other status
                    // reaches the callback as null. A reply without a status field throws, so the
                    // callback is skipped.
                    if (jObject.getInt("status") == 0) {
                        JSONObject jobj = jObject.getJSONObject("data");
                        Announcement announcement = new Announcement(jobj);
                        callback.onAnnouncementLoaded(announcement);
                    } else {
                        callback.onAnnouncementLoaded(null);
                    }
                } catch (JSONException e) {
                    TestErrorActivity.Companion.showError(e);
                    e.printStackTrace();
                }
            }
        });
            }
        });
    }
}
