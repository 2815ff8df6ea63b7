/*
 * Activity the WeChat SDK opens to deliver a payment result: onCreate hands the launching intent
 * to the SDK, which calls back onResp, and a type 5 response is re-broadcast as its error code
 * inside this app before the activity closes.
 */
package com.wellano.operations.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

    // 微信支付
    private IWXAPI payApi;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.payApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // handleIntent dispatches the intent's request or response to onReq or onResp on this
        // object.
        this.payApi.handleIntent(this.getIntent(), this);
    }

    @Override
    public void onReq(BaseReq request) {


    }

    @Override
    public void onResp(BaseResp response) {
        // 将支付结果码广播出去
        if (response.getType() == 5) {
            int respCode = response.errCode;
            Intent intent = new Intent("wxpayresult");
            // setPackage keeps the broadcast inside this app; listeners read the code from the
            // "wxpayresult" int extra.
            intent.setPackage(this.getPackageName());
            intent.putExtra("wxpayresult", respCode);
            this.sendBroadcast(intent);
            // Finishing happens only for type 5 responses; any other type leaves the activity
            // open.
            this.finish();
        }
    }
}
