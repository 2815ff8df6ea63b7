/*
 * Fetches shop information for a customer id and stores the raw reply body in the application
 * config under "SHOPINFO". Nothing is returned to the caller. The POST runs on the caller's thread
 * through the inherited httpClient.
 */
package com.wellano.operations.api2;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.request.RequestAddressManager;
import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import okhttp3.FormBody;
import okhttp3.RequestBody;

public class ShopApi extends BaseApi {

    private static ShopApi INSTANCE = new ShopApi();

    private ShopApi() {
    }

    public static ShopApi getInstance() {
        return INSTANCE;
    }

    public void loadShopInfo(final String customerId) {
        httpClient.post2(new HttpRequestParams() {
            @Override
            public String getUrl() {
                return RequestAddressManager.loadAddress() + "/mmopShop/selectInfoByCustomerId.json";
            }

            @Override
            public RequestBody getBody() {
                return new FormBody.Builder()
                        .add("customerId", customerId)
                        .build();
            }
        }, new HttpCallbackAdapter() {
            @Override
            protected void onSuccess(int code, String body) {
                // The body is stored unparsed, so any reply that reaches onSuccess replaces the
                // previous value, even one that reports an error in its JSON.
                OperationsApplication.getApplication().getAppConfig().put("SHOPINFO", body);
            }
        });
    }

}
