/*
 * Creates, lists and changes orders and repair records through form posts to the server address
 * from RequestAddressManager. Each method queues its request as a task on the inherited executor
 * and reports through an OrderCallbacks callback. The status-changing calls share one reply rule:
 * status 0 is success with a null message, and any other status comes back with the reply's msg.
 * When a reply does not parse, the error is reported through TestErrorActivity and printed, and no
 * callback is made.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.OrderCallbacks;
import com.wellano.operations.model.order.OrderEx;
import com.wellano.operations.request.RequestAddressManager;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单
 */
public class OrderRepository extends BaseApi implements OrderCallbacks {

    private static final OrderRepository instance = new OrderRepository();

    private OrderRepository() {

    }

    public static final OrderRepository getInstance() {
        return instance;
    }

    /**
     * 保存订单提交的参数为图片的URL
     */
    public void saveOrder(final String customerId,
                          final String oilId,
                          final int influenceOperation,
                          final String equipmentId,
                          final String description,
                          final String imgUrl,
                          final OrderCallbacks.OrderResultCallback callback) {
        // The whole request, body included, is built inside this task from the captured final
        // arguments; saveOrder itself only hands the task to the executor.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/orders/save.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        // Several server keys differ in case from the parameter names: oilid,
                        // influenceoperation and imgurl are all lower case. influenceOperation is
                        // sent as its decimal text, so 1 becomes "1".
                        return new FormBody.Builder()
                                .add("customerId", customerId)
                                .add("oilid", oilId)
                                .add("influenceoperation", String.valueOf(influenceOperation))
                                .add("equipmentId", equipmentId)
                                .add("description", description)
                                .add("imgurl", imgUrl)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            int result = responseJson.getInt("status");
                            // Status 0 gives onOrderResult(0, null), and any other status, e.g. 4,
                            // gives onOrderResult(4, msg).
                            if (result == 0) {
                                callback.onOrderResult(0, null);
                            } else {
                                callback.onOrderResult(result, responseJson.getString("msg"));
                            }
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.reportError(e);
                            // A parse failure leaves the caller without any onOrderResult call.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    public void loadOrdersByOil(final String oilId, final OrderCallbacks.OrderListCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/orders/selectListByOilID.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        // Asks for page 1 with a page size of 9999, so one call covers at most
                        // 9999 orders, and no later page is requested.
                        return new FormBody.Builder()
                                .add("oilID", oilId)
                                .add("pageNum", "1")
                                .add("pageSize", "9999")
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            JSONObject data = responseJson.getJSONObject("data");
                            // Orders must sit under data.list. A missing level throws into the
                            // catch, and no list is delivered.
                            JSONArray list = data.getJSONArray("list");
                            ArrayList<OrderEx> orderList = new ArrayList<>();
                            for (int i = 0; i < list.length(); i++) {
                                // optJSONObject gives null for an entry that is not an object, and
                                // that null goes straight to the OrderEx constructor.
                                JSONObject order = list.optJSONObject(i);
                                orderList.add(new OrderEx(order));
                            }
                            // The list keeps the server's order, and an empty data.list yields an
                            // empty list rather than a skipped callback.
                            callback.onOrdersLoaded(orderList);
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
     * 更新维修记录的状态
     */
    public void updateRepairStatus(final String id, final OrderCallbacks.OrderStatusCallback callback) {
        // Only the record id is posted, to /repairRecords/updateStatus.json, and no status value
        // is sent with it.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/repairRecords/updateStatus.json";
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
                            JSONObject responseJson = new JSONObject(json);
                            int result = responseJson.getInt("status");
                            if (result == 0) {
                                callback.onOrderStatus(0, null);
                            } else {
                                callback.onOrderStatus(result, responseJson.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // As with the other calls, a reply without status, or a failure reply
                            // without msg, ends here with no onOrderStatus call.
                            TestErrorActivity.Companion.reportError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * 更新一个订单的状态
     */
    public void updateOrderStatus(final String id, final String status, final OrderCallbacks.OrderActionCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/orders/updateStatus.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        // Here status is the String argument, because getBody belongs to the
                        // HttpRequestParams object, where nothing shadows it.
                        return new FormBody.Builder()
                                .add("id", id)
                                .add("status", status)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    // Inside onSuccess, the int parameter status hides the String argument of the
                    // same name. The caller's order status cannot be read here, so the code reads
                    // the reply's status instead.
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            int result = responseJson.getInt("status");
                            if (result == 0) {
                                // result is always 0 on this branch, so the callback sees the same
                                // (0, null) as the other methods.
                                callback.onOrderAction(result, null);
                            } else {
                                callback.onOrderAction(result, responseJson.getString("msg"));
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
     * 订单处理
     */
    public void updateOrder(final String id,
                            final String mark,
                            final String markDesc,
                            final String status,
                            final OrderCallbacks.OrderActionCallback callback) {
        // Posts id, mark, markDesc and status together to /orders/update.json. The same hiding of
        // status applies inside onSuccess below.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/orders/update.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        return new FormBody.Builder()
                                .add("id", id)
                                .add("mark", mark)
                                .add("markDesc", markDesc)
                                .add("status", status)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            int result = responseJson.getInt("status");
                            // The mapping is the same as in updateOrderStatus: 0 gives (0, null),
                            // and any other status gives (status, msg). A missing msg on a failure
                            // reply throws, and no callback follows.
                            if (result == 0) {
                                callback.onOrderAction(result, null);
                            } else {
                                callback.onOrderAction(result, responseJson.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // As in every method of this class, the parse failure is only reported
                            // and printed.
                            TestErrorActivity.Companion.reportError(e);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
