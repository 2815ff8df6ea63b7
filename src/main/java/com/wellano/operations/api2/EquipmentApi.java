/*
 * Reads and writes equipment records: brand lists, equipment per oil id, accessories per
 * equipment, and saves of new equipment and new accessories. Every call queues a form post on the
 * inherited executor, parses the JSON reply in the HttpCallbackAdapter's onSuccess, and hands the
 * result to the matching callback type from EquipmentCallbacks. The list loaders read an array
 * under data. The save calls read status, and read msg when status is not 0. Parse failures go to
 * TestErrorActivity.Companion.showError; of all the calls here, only the accessory loader still
 * calls back after one.
 */
package com.wellano.operations.api2;

import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api.EquipmentCallbacks;
import com.wellano.operations.model.equipment.Accessories;
import com.wellano.operations.model.equipment.Equipment;
import com.wellano.operations.model.equipment.EquipmentBrand;
import com.wellano.operations.request.RequestAddressManager;

import java.util.ArrayList;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

public class EquipmentApi extends BaseApi implements EquipmentCallbacks {

    private static final EquipmentApi instance = new EquipmentApi();

    private EquipmentApi() {}

    public static final EquipmentApi getInstance() {
        return instance;
    }

    /**
     * Posts an empty form to the brand list endpoint and builds an EquipmentBrand from each
     * element's id and name.
     */
    public void getEquipmentBrands(EquipmentBrandListCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/equipmentBrand/selectList.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {

                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            JSONArray jarry = jObject.getJSONArray("data");
                            ArrayList<EquipmentBrand> datas = new ArrayList<EquipmentBrand>();
                            for (int i = 0; i < jarry.length(); i++) {
                                jObject = jarry.optJSONObject(i);
                                // getString throws when either key is missing, which aborts the
                                // whole list instead of skipping that one element.
                                datas.add(new EquipmentBrand(jObject.getString("id"), jObject.getString("name")));
                            }
                            callback.onEquipmentBrandsLoaded(datas);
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
     * Saves one piece of equipment under an oil id and a brand id, sending all nine values as form
     * strings. OkHttp's FormBody.Builder.add rejects a null value, so every argument must be
     * non-null, even for fields the user left unset.
     */
    public void saveEquipment(final String name, final String oilId, final String brandId, final String serialNumber,
                              final String deviceCoding, final String specification, final String buyDate,
                              final String warrantyDate, final String description,
                              final EquipmentStatusCallback callback) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/oilEquipment/save.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("name", name)
                                .add("oilId", oilId)
                                .add("brandId", brandId)
                                .add("serialNumber", serialNumber)
                                .add("deviceCoding", deviceCoding)
                                .add("specification", specification)
                                .add("buyDate", buyDate)
                                .add("warrantyDate", warrantyDate)
                                .add("description", description)
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {

                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            int status = jObject.getInt("status");
                            // Status 0 is reported with a null message. Other statuses read msg,
                            // and a reply lacking it throws and skips the callback.
                            if (status == 0) {
                                callback.onEquipmentStatus(0, null);
                            } else {
                                callback.onEquipmentStatus(status, jObject.getString("msg"));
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

    /**
     * Loads the equipment recorded for one oil id, which is sent under oilID.
     */
    public void getEquipmentsByOilId(final String oilId, final EquipmentListCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/oilEquipment/selectListByOilID.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("oilID", oilId)
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {

                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            JSONArray jarry = jObject.getJSONArray("data");
                            ArrayList<Equipment> datas = new ArrayList<Equipment>();
                            for (int i = 0; i < jarry.length(); i++) {
                                jObject = jarry.optJSONObject(i);
                                // All eleven keys are read with getString, so a single missing key
                                // in any element discards the entire list and no callback runs.
                                datas.add(new Equipment(jObject.getString("id"), jObject.getString("oilID"), jObject.getString("oilName"),
                                        jObject.getString("name"), jObject.getString("brandName"), jObject.getString("specification"),
                                        jObject.getString("serialNumber"), jObject.getString("deviceCoding"), jObject.getString("buyDate"),
                                        jObject.getString("warrantyDate"), jObject.getString("description")));
                            }
                            callback.onEquipmentLoaded(datas);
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
     * Loads the accessories of one equipment item, whose id is sent under equiID.
     */
    public void getAccessoriesByEquipmentId(final String equipmentId, final AccessoriesListCallback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/oilEquipmentDetailed/selectListByEquiID.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("equiID", equipmentId)
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {

                        // Declared outside the try so that the catch block can still deliver it.
                        ArrayList<Accessories> datas = new ArrayList<Accessories>();
                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            JSONArray jarry = jObject.getJSONArray("data");
                            for (int i = 0; i < jarry.length(); i++) {
                                jObject = jarry.optJSONObject(i);
                                datas.add(new Accessories(jObject));
                            }
                            callback.onAccessoriesLoaded(datas);
                        } catch (JSONException e) {
                            TestErrorActivity.Companion.showError(e);
                            // Delivers the partial result. A failure at the third element passes
                            // the first two; a failure before the loop passes an empty list.
                            callback.onAccessoriesLoaded(datas);
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Saves one accessory for an equipment id. sfbn and sfsfwb are sent under those exact field
     * names with the values given, and all seven values must be non-null for FormBody.Builder.add.
     */
    public void saveAccessory(final String equipmentId, final String brandId, final String name,
                              final String warrantyPeriod, final String code, final String sfbn, final String sfsfwb,
                              final EquipmentResultCallback callback) {
        executor.execute(new Runnable() {

            @Override
            public void run() {
                httpClient.post2(new HttpRequestParams() {

                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/oilEquipmentDetailed/save.json";
                    }

                    @Override
                    public RequestBody getRequestBody() {
                        return new FormBody.Builder()
                                .add("equipmentId", equipmentId)
                                .add("brandId", brandId)
                                .add("name", name)
                                .add("warrantyPeriod", warrantyPeriod)
                                .add("code", code)
                                .add("sfbn", sfbn)
                                .add("sfsfwb", sfsfwb)
                                .build();
                    }
                }, new HttpCallbackAdapter() {

                    @Override
                    protected void onSuccess(int statusCode, String resultContent) {

                        try {
                            JSONObject jObject = new JSONObject(resultContent);
                            int status = jObject.getInt("status");
                            // Follows the same status rule as saveEquipment, but reports through
                            // EquipmentResultCallback.
                            if (status == 0) {
                                callback.onEquipmentResult(status, null);
                            } else {
                                callback.onEquipmentResult(status, jObject.getString("msg"));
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
