package com.wellano.operations.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.tencent.a.a.b.a_2;
import com.tencent.a.a.b.b_2;
import com.tencent.a.a.f.d;
import com.tencent.a.a.f.e;
import com.tencent.a.a.f.g;

public class WXPayEntryActivity extends AppCompatActivity implements e {

    // 微信支付
    private d payApi;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.payApi = g.a(this, "YOUR_WECHAT_APP_ID");
        this.payApi.a(this.getIntent(), this);
    }

    @Override
    public void a(a_2 request) {


    }

    @Override
    public void a(b_2 response) {
        // 将支付结果码广播出去
        if (response.a() == 5) {
            int respCode = response.a;
            Intent intent = new Intent("wxpayresult");
            // The broadcast is limited to this app; the action and the int extra are both named
            // "wxpayresult".
            intent.setPackage(this.getPackageName());
            intent.putExtra("wxpayresult", respCode);
            this.sendBroadcast(intent);
            this.finish();
        }
    }
}
