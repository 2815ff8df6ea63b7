/*
 * Submits one invoice request for an order as a form post to /invoices/save.json and reports the
 * server's status to a SimpleResultCallback. The request is built and sent from a task handed to
 * the inherited executor, and the outcome arrives through the callback.
 */
package com.wellano.operations.api2;

import com.wellano.operations.api.SimpleResultCallbacks;
import com.wellano.operations.request.RequestAddressManager;

import com.pelmelin.support.callback.HttpRequestParams;
import com.pelmelin.support.http.HttpCallbackAdapter;

import okhttp3.FormBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceRepository extends BaseApi implements SimpleResultCallbacks{

    private static final InvoiceRepository instance = new InvoiceRepository();

    private InvoiceRepository() {

    }

    public static final InvoiceRepository getInstance() {
        return instance;
    }

    public void saveInvoice(
            final String orderId,
            final String type,
            final String name,
            final String taxNumber,
            final String money,
            final String address,
            final String telephone,
            final String openingBank,
            final String accountNumber,
            final String addressee,
            final String phone,
            final String detailedAddress,
            final String email,
            final SimpleResultCallbacks.SimpleResultCallback callback) {

        // Every argument is final so that the runnable and the anonymous request objects below can
        // read it when they run.
        executor.execute(new Runnable() {
            @Override
            public void run() {

                httpClient.post2(new HttpRequestParams() {
                    @Override
                    public String getUrl() {
                        return RequestAddressManager.loadAddress() + "/invoices/save.json";
                    }

                    @Override
                    public RequestBody getBody() {
                        // Each argument becomes one form field under the same key name, encoded in
                        // the order they are added here.
                        return new FormBody.Builder()
                                .add("orderId", orderId)
                                .add("type", type)
                                .add("name", name)
                                .add("taxNumber", taxNumber)
                                .add("money", money)
                                .add("address", address)
                                .add("telephone", telephone)
                                .add("openingBank", openingBank)
                                .add("accountNumber", accountNumber)
                                .add("addressee", addressee)
                                .add("phone", phone)
                                .add("detailedAddress", detailedAddress)
                                .add("email", email)
                                .build();
                    }
                }, new HttpCallbackAdapter() {
                    @Override
                    protected void onSuccess(int status, String json) {
                        try {
                            JSONObject responseJson = new JSONObject(json);
                            int result = responseJson.getInt("status");
                            // Status 0 means saved and is reported with an empty message. Any
                            // other status is passed through with the reply's msg, e.g. status 3
                            // with msg m gives onSimpleResult(3, m).
                            if (result == 0) {
                                callback.onSimpleResult(0, "");
                            } else {
                                callback.onSimpleResult(result, responseJson.getString("msg"));
                            }
                        } catch (JSONException e) {
                            // A reply that isn't JSON, lacks status, or is non-zero without msg
                            // ends here with only a printed stack trace, so the callback is not
                            // called for it.
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
