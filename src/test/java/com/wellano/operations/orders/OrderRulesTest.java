package com.wellano.operations.orders;

import static com.wellano.operations.TestSupport.next;
import static com.wellano.operations.TestSupport.waitFor;
import static com.wellano.operations.orders.OrderJobsTest.choices;
import static com.wellano.operations.orders.OrderJobsTest.details;
import static com.wellano.operations.orders.OrderJobsTest.dialog;
import static com.wellano.operations.orders.OrderJobsTest.dialogSays;
import static com.wellano.operations.orders.OrderJobsTest.engineer;
import static com.wellano.operations.orders.OrderJobsTest.order;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.wellano.operations.R;
import com.wellano.operations.activity.CreateOrderActivity;
import com.wellano.operations.activity.PayActivity;
import com.wellano.operations.activity.TestPayActivity;
import com.wellano.operations.wxapi.WXPayEntryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The checks and error paths the orders jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    @Before
    public void setUp() throws Exception {
        OrderJobsTest.loggedIn();
    }

    @Test
    public void reportWithoutDescriptionIsRefusedAndARefusedReportCanBeSentAgain() throws Exception {
        Activity create = Robolectric.buildActivity(CreateOrderActivity.class).setup().get();
        waitFor(() -> create.findViewById(R.id.createorder_shebei).performClick() && choices().getChildCount() == 2);
        choices().getChildAt(1).performClick();
        View send = create.findViewById(R.id.createorder_sendorder);
        send.performClick();
        assertTrue(dialogSays("请简要概述一下故障"));
        ((EditText) create.findViewById(R.id.createorder_miaoshu)).setText("液位仪报警");
        engineer("table=equipment&id=2&oilID=2");
        Thread.sleep(1000); // the form takes one tap a second
        send.performClick();
        waitFor(() -> dialogSays("设备不属于本站"));
        assertTrue(send.isEnabled());
        assertNull(order("7"));
    }

    @Test
    public void onlyARecordTheEngineerHasFinishedCanBeConfirmed() throws Exception {
        engineer("table=record&id=1&status=1");
        Activity info = details("3");
        ((ViewGroup) info.findViewById(R.id.orderinfo_layout)).getChildAt(0).performClick();
        Activity record = next(info);
        record.findViewById(R.id.equipmentrecord_button).performClick();
        assertTrue(dialogSays("请等待工程师确认完成维修记录。"));
        assertFalse(order("3").getRepairRecordsList().get(0).isConfirm());
        Activity paidOrder = details("4");
        ((ViewGroup) paidOrder.findViewById(R.id.orderinfo_layout)).getChildAt(0).performClick();
        assertEquals(View.GONE, next(paidOrder).findViewById(R.id.equipmentrecord_button).getVisibility());
    }

    @Test
    public void alipayAndWechatAnswerUnpaidAndThePayScreenStaysUsable() throws Exception {
        Activity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra("PayActivity::OrderEx", order("4"))).setup().get();
        View button = pay.findViewById(R.id.pay_button);
        pay.findViewById(R.id.pay_zhifubao).performClick();
        button.performClick();
        waitFor(() -> dialogSays(""));
        dialog().findViewById(R.id.basisdialog_buttonleft).performClick();
        assertTrue(button.isEnabled());
        pay.findViewById(R.id.pay_wechat).performClick();
        button.performClick();
        waitFor(button::isEnabled);
        // WeChat's answer reaches the app's entry screen, which relays it to the pay screen
        Bundle answer = new Bundle();
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.wellano.operations";
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "pay";
        args.bundle = answer;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        waitFor(() -> dialogSays(""));
        assertFalse(pay.isFinishing());
        assertEquals(30, order("4").getStatus());
        Activity testPay = Robolectric.buildActivity(TestPayActivity.class).setup().get();
        testPay.findViewById(R.id.testpay_button).performClick();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void ratingWithoutACommentIsRefused() throws Exception {
        Activity rate = OrderJobsTest.rating();
        rate.findViewById(R.id.pingjia_4).performClick();
        rate.findViewById(R.id.pingjia_button).performClick();
        assertEquals("请对工程师做出评价。", ShadowToast.getTextOfLatestToast());
        assertEquals(40, order("5").getStatus());
    }
}
