/*
 * Robolectric tests that drive the order screens and the order service through their refusal and
 * failure paths. They cover a report with no description or with equipment from another station,
 * confirming a record the engineer has not finished, unpaid answers from Alipay and WeChat,
 * listeners the service must drop, a half-filled repair record and a rating with no comment. Each
 * test starts from OrderJobsTest's logged-in state and reuses that class's helpers to open
 * screens, change server rows and read orders back. Most refusals are checked twice: once by the
 * dialog or toast text, and once by the stored order being unchanged.
 */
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
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.wellano.operations.OperationsApplication;
import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.HistoryOrderActivity;
import com.wellano.operations.activity.OrderinfoActivity;
import com.wellano.operations.model.order.IOrderInterface;
import com.wellano.operations.model.order.IOrderRefreshListener;
import com.wellano.operations.model.order.MaintenanceRecordDetails;
import com.wellano.operations.model.order.OrderEx;
import com.wellano.operations.service.OrderService;
import com.wellano.operations.activity.CreateOrderActivity;
import com.wellano.operations.activity.PayActivity;
import com.wellano.operations.activity.TestPayActivity;
import com.wellano.operations.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

/** The checks and error paths the orders jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class OrderRulesTest {

    /**
     * Runs before every test, so each one starts from the logged-in state that
     * OrderJobsTest.loggedIn builds.
     */
    @Before
    public void setUp() throws Exception {
        OrderJobsTest.loggedIn();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void reportWithoutDescriptionIsRefusedAndARefusedReportCanBeSentAgain() throws Exception {
        // Adds two more equipment rows to station 1 on the stub server; once the list has loaded,
        // the picker is expected to show four rows in all.
        TestSupport.stub("/stub/add.json?table=equipment&oilID=1&name=" + Uri.encode("3号加油机"));
        TestSupport.stub("/stub/add.json?table=equipment&oilID=1&name=" + Uri.encode("4号加油机"));
        ActivityController<CreateOrderActivity> screen = Robolectric.buildActivity(CreateOrderActivity.class);
        // the equipment list, opened before and after it has loaded, shows every row it has
        TestSupport.whileStandInWaits(() -> {
            screen.setup();
            screen.get().findViewById(R.id.createorder_shebei).performClick();
            assertEquals(0, choices().getChildCount());
            dialog().findViewById(R.id.dialog_select_exit).performClick();
        });
        // The condition repeats the tap until the picker shows all four rows; performClick returns
        // true only when the row has a click listener, so a tap that did nothing never counts.
        waitFor(() -> screen.get().findViewById(R.id.createorder_shebei).performClick() && choices().getChildCount() == 4);
        // The list's parent keeps WRAP_CONTENT height, so the dialog sizes itself to its rows.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, ((View) choices().getParent()).getLayoutParams().height);
        dialog().findViewById(R.id.dialog_select_exit).performClick();
        // the first photo from the camera, after the system rebuilt the form: it fills the first place
        screen.get().findViewById(R.id.createorder_img0).performClick();
        // Index 0 of the photo SelectDialog starts the camera; after cameraAnswersRebuiltScreen,
        // every later step must use the returned activity, not screen.get().
        choices().getChildAt(0).performClick();
        Activity create = TestSupport.cameraAnswersRebuiltScreen(screen);
        waitFor(() -> TestSupport.shotByCamera(create.findViewById(R.id.createorder_img0)));
        // Filling the first image slot reveals the second one.
        assertEquals(View.VISIBLE, create.findViewById(R.id.createorder_img1).getVisibility());
        waitFor(() -> create.findViewById(R.id.createorder_shebei).performClick() && choices().getChildCount() == 4);
        // Picks the second equipment row, the one that engineer() then moves away from this
        // station.
        choices().getChildAt(1).performClick();
        View send = create.findViewById(R.id.createorder_sendorder);
        send.performClick();
        // With the description empty, the send is refused by a dialog before anything reaches the
        // server.
        assertTrue(dialogSays("请简要概述一下故障"));
        ((EditText) create.findViewById(R.id.createorder_miaoshu)).setText("液位仪报警");
        // Per its query, puts equipment 2 under station 2 on the server, so the server's own check
        // must refuse the next send.
        engineer("table=equipment&id=2&oilID=2");
        Thread.sleep(1000); // the form takes one tap a second
        send.performClick();
        // The refusal now comes from the server, after the description check has passed.
        waitFor(() -> dialogSays("设备不属于本站"));
        // The button is enabled again after a refused send, so the report can be sent a second
        // time.
        assertTrue(send.isEnabled());
        // No order with id 7 was stored by the refused report.
        assertNull(order("7"));
    }

    @Test
    public void onlyARecordTheEngineerHasFinishedCanBeConfirmed() throws Exception {
        // Sets record 1 to status 1, which the record screen does not accept as finished by the
        // engineer.
        engineer("table=record&id=1&status=1");
        Activity info = details("3");
        ((ViewGroup) info.findViewById(R.id.orderinfo_layout)).getChildAt(0).performClick();
        Activity record = next(info);
        // Confirming that record is refused with a waiting dialog, and the stored record stays
        // unconfirmed.
        record.findViewById(R.id.equipmentrecord_button).performClick();
        assertTrue(dialogSays("请等待工程师确认完成维修记录。"));
        assertFalse(order("3").getRepairRecordsList().get(0).isConfirm());
        // For order 4 the confirm button is hidden altogether rather than refused.
        Activity paidOrder = details("4");
        ((ViewGroup) paidOrder.findViewById(R.id.orderinfo_layout)).getChildAt(0).performClick();
        assertEquals(View.GONE, next(paidOrder).findViewById(R.id.equipmentrecord_button).getVisibility());
    }

    @Test
    public void alipayAndWechatAnswerUnpaidAndThePayScreenStaysUsable() throws Exception {
        // The pay screen reads its order from this extra key; order 4 is the order being paid.
        Activity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent().putExtra("PayActivity::OrderEx", order("4"))).setup().get();
        View button = pay.findViewById(R.id.pay_button);
        // Alipay is chosen first; its unpaid answer shows a dialog, and dismissing it with the
        // left button must leave the pay button enabled.
        pay.findViewById(R.id.pay_zhifubao).performClick();
        button.performClick();
        waitFor(() -> dialogSays(""));
        dialog().findViewById(R.id.basisdialog_buttonleft).performClick();
        assertTrue(button.isEnabled());
        pay.findViewById(R.id.pay_wechat).performClick();
        button.performClick();
        // For WeChat the button comes back enabled once the request has gone out, before any
        // answer arrives.
        waitFor(button::isEnabled);
        // WeChat's answer reaches the app's entry screen, which relays it to the pay screen
        Bundle answer = new Bundle();
        // ERR_COMM is a failure code, so the answer relayed below must leave the order unpaid.
        PayResp resp = new PayResp();
        resp.errCode = BaseResp.ErrCode.ERR_COMM;
        resp.toBundle(answer);
        answer.putString("wx_token_key", "com.tencent.mm.openapi.token");
        // The Args name this app's package and WXPayEntryActivity as the target, so the SDK builds
        // the intent that WeChat's own answer would carry.
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = "com.wellano.operations";
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "pay";
        args.bundle = answer;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        // Robolectric records the SDK's activity start but does not launch it, so the test builds
        // WXPayEntryActivity from that recorded intent.
        Robolectric.buildActivity(WXPayEntryActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        waitFor(() -> dialogSays(""));
        // The pay screen stays open after the failed answer, and order 4's status is still 30.
        assertFalse(pay.isFinishing());
        assertEquals(30, order("4").getStatus());
        // TestPayActivity's button also ends in the failure toast.
        Activity testPay = Robolectric.buildActivity(TestPayActivity.class).setup().get();
        testPay.findViewById(R.id.testpay_button).performClick();
        waitFor(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void closedOrderScreensLetGoOfTheOrderService() throws Exception {
        // Reads the service's private RemoteCallbackList by reflection, so the test can count the
        // listeners registered on it.
        Field field = OrderService.class.getDeclaredField("refreshListeners");
        field.setAccessible(true);
        RemoteCallbackList<?> listeners = (RemoteCallbackList<?>) field.get(TestSupport.orderService);
        int before = listeners.getRegisteredCallbackCount();
        ActivityController<OrderinfoActivity> info = Robolectric.buildActivity(OrderinfoActivity.class,
                new Intent().putExtra("OrderinfoActivity::OrderEx", order("3"))).setup();
        // The details screen registers its listener only after it has bound to the service, so the
        // count is polled rather than checked at once.
        waitFor(() -> listeners.getRegisteredCallbackCount() == before + 1);
        // Destroying the screen must unregister it, bringing the count back to where it started.
        info.pause().stop().destroy();
        assertEquals(before, listeners.getRegisteredCallbackCount());

        // history closed before the service has connected; an order's news with no station cached
        Robolectric.buildActivity(HistoryOrderActivity.class).create().destroy();
        Robolectric.buildActivity(HistoryOrderActivity.class).setup();
        // With the cached station removed, the order broadcast below has no station to look up;
        // idling the looper runs the receivers, and the test fails if any of them throws.
        OperationsApplication.getApplication().getAppConfig().remove("oidinfo");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("MessageServerReceiver::OrderID")
                .putExtra("MessageServerReceiver::OrderID", "3"));
        shadowOf(Looper.getMainLooper()).idle();

        // a client whose process has died is passed over, and later refreshes still reach the others
        IOrderInterface service = IOrderInterface.Stub.asInterface(TestSupport.orderService.onBind(new Intent()));
        // A raw Binder whose every transaction throws DeadObjectException imitates a listener
        // whose process has died.
        service.registerOrderRefreshListener(IOrderRefreshListener.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        }));
        // A one-element array lets the anonymous listener count its calls.
        int[] heard = {0};
        service.registerOrderRefreshListener(new IOrderRefreshListener.Stub() {
            @Override
            public void onOrderRefreshResult(List<OrderEx> orders) {
                heard[0]++;
            }
        });
        // the history screen's own refreshes may reach it too
        service.requestRefreshAllOrder("1");
        // The first refresh must reach the live listener even though the dead one was registered
        // before it.
        waitFor(() -> heard[0] >= 1);
        int first = heard[0];
        // A second refresh must reach the live listener again, so the dead client did not stop
        // later broadcasts.
        service.requestRefreshAllOrder("1");
        waitFor(() -> heard[0] > first);
    }

    @Test
    public void partOfAnUnfinishedRepairKeepsItsBeforePhotos() throws Exception {
        // The JSON has no repairEndImgList, yet its getter still returns an empty list, while the
        // begin list keeps its one photo.
        MaintenanceRecordDetails part = new MaintenanceRecordDetails(
                new JSONObject("{\"id\":\"1\",\"repairBeginImgList\":[\"before.png\"]}"));
        assertEquals(1, part.getRepairBeginImgList().size());
        assertEquals(0, part.getRepairEndImgList().size());
    }

    @Test
    public void ratingWithoutACommentIsRefused() throws Exception {
        // Taps pingjia_4 and submits with no comment; the toast refuses it and order 5 keeps
        // status 40.
        Activity rate = OrderJobsTest.rating();
        rate.findViewById(R.id.pingjia_4).performClick();
        rate.findViewById(R.id.pingjia_button).performClick();
        assertEquals("请对工程师做出评价。", ShadowToast.getTextOfLatestToast());
        assertEquals(40, order("5").getStatus());
    }
}
