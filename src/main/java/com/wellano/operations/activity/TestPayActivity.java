/*
 * Test screen that starts an Alipay payment from a button. A tap runs `PayTask.payV2` with the
 * fixed `orderInfo` on a new thread. The thread sends the returned map to `resultHandler`. The
 * handler wraps the map in `PayResult`, logs its info and toasts success or failure depending on
 * the status.
 */
package com.wellano.operations.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.wellano.operations.R;
import com.wellano.operations.pay.PayResult;

import java.util.Map;

public class TestPayActivity  extends OperatorActivity {

    /**
     * The Handler is created without a Looper on the main thread, so it binds to the main looper.
     * `handleMessage` therefore runs on the UI thread, where the Toasts are legal. Every message
     * is treated as a payment result, and `msg.obj` is cast to a map without a check.
     */
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);

            Log.e("resultInfo", payResult.getResultInfo());

            String resultStatus = payResult.getResultStatus();
            // Only the status "9000" counts as success. Any other value, including null, shows the
            // failure toast.
            if (TextUtils.equals(resultStatus, "9000")) {
                Toast.makeText(TestPayActivity.this, "支付成功", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(TestPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * A preformatted order string that is passed verbatim to `payV2`. Nothing here parses or
     * encodes it.
     */
    private String orderInfo = "alipay_sdk=alipay-sdk-java-3.3.1&app_id=YOUR_APP_ID&biz_content=%7B%22body%22%3A%22%E8%AE%A2%E5%8D%95ca7eb2ec9a3f45bca6b3b9f96f15c229%2C%E7%BB%B4%E4%BF%AE%E8%B4%B9%E5%85%B10.01%E5%85%83%22%2C%22out_trade_no%22%3A%22ca7eb2ec9a3f45bca6b3b9f96f15c229%22%2C%22product_code%22%3A%22QUICK_WAP_PAY%22%2C%22subject%22%3A%22%E7%A4%BA%E4%BE%8B%E5%85%AC%E5%8F%B8%E7%BB%B4%E4%BF%AE%E8%B4%B9%E6%94%AF%E4%BB%98%22%2C%22timeout_express%22%3A%22120m%22%2C%22total_amount%22%3A%220.01%22%7D&charset=utf-8&format=json&method=alipay.trade.app.pay&notify_url=http%3A%2F%2Fpay.example%2FpayOrder%2Falipay_callback.json&sign=YOUR_SIGNATURE&sign_type=RSA2&timestamp=2018-09-03+17%3A22%3A43&version=1.0";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testpay);

        findViewById(R.id.testpay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Runnable payRunnable = new Runnable() {

                    @Override
                    public void run() {
                        // `payV2` blocks until the payment flow returns, which is why it runs on a
                        // worker thread instead of the UI thread.
                        PayTask alipay = new PayTask(TestPayActivity.this);
                        Map<String, String> result = alipay.payV2(orderInfo, true);

                        Message msg = resultHandler.obtainMessage();
                        // The `what` value is set, but `handleMessage` never reads it.
                        msg.what = 1001;
                        msg.obj = result;
                        resultHandler.sendMessage(msg);
                    }
                };

                // Each tap starts a separate thread and makes a separate `payV2` call.
                Thread payThread = new Thread(payRunnable);
                payThread.start();
            }
        });
    }

}
