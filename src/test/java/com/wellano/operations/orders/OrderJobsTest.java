/*
 * Robolectric tests of the orders area: reporting a fault, the history list, order details,
 * confirming a repair record, paying with a coupon, rating the engineer and the coupon lists.
 * Every test starts from loggedIn, which resets through TestSupport.prepare, logs in and waits
 * until the app config holds "oidinfo". Results are read back through OrderRepository by order
 * rather than only from screens. engineer changes server data, and pushOrderChanged tells the app
 * about it between steps. Screens are either built directly with the extras their callers pass, or
 * reached with next from the screen that recorded the start.
 */
package com.wellano.operations.orders;

import static com.wellano.operations.TestSupport.next;
import static com.wellano.operations.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.CouponsActivity;
import com.wellano.operations.activity.CreateOrderActivity;
import com.wellano.operations.activity.EvaluationActivity;
import com.wellano.operations.activity.HistoryOrderActivity;
import com.wellano.operations.activity.HomeActivity;
import com.wellano.operations.activity.ImageViewActivity;
import com.wellano.operations.activity.OrderinfoActivity;
import com.wellano.operations.activity.SelectCouponsActivity;
import com.wellano.operations.activity.SelectPouonsActivity;
import com.wellano.operations.activity.WebViewActivity;
import com.wellano.operations.api2.EngineerApi;
import com.wellano.operations.api2.LoginManager;
import com.wellano.operations.api2.OrderRepository;
import com.wellano.operations.model.engineer.Engineer;
import com.wellano.operations.model.order.OrderEx;
import com.wellano.stub.server.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The orders area's jobs, run as the app runs them against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderJobsTest {

    /**
     * Replaced by every loggedIn call; tests build expected image and file URLs from its baseUrl.
     */
    static Server server;

    /** A fresh stand-in, logged in as the demo station's administrator (LoginManager caches user and station). */
    @Before
    public void setUp() throws Exception {
        loggedIn();
    }

    static void loggedIn() throws Exception {
        server = TestSupport.prepare();
        // The login callback ignores its outcome; success is judged instead by the config key
        // appearing below.
        LoginManager.getInstance().login("13800000001", "123456", (code, msg, user) -> { });
        waitFor(() -> OperationsApplication.getApplication().getAppConfig().get("oidinfo") != null);
    }

    /** The details screen of an order, started as the orders tab and the history start it. */
    static Activity details(String id) throws Exception {
        // The order is fetched afresh through order, so the screen starts from current server data
        // rather than a cached copy.
        return Robolectric.buildActivity(OrderinfoActivity.class,
                new Intent().putExtra("OrderinfoActivity::OrderEx", order(id))).setup().get();
    }

    /** The station's order of that id as the app loads it now. */
    static OrderEx order(String id) throws Exception {
        // The wait ends on the first non-empty delivery, and the loop then scans it by id. The
        // method returns null when no order has that id.
        List<OrderEx> orders = new ArrayList<>();
        OrderRepository.getInstance().loadOrdersByOil("1", orders::addAll);
        waitFor(() -> !orders.isEmpty());
        for (OrderEx o : orders) {
            if (o.getId().equals(id)) return o;
        }
        return null;
    }

    /** The rating screen of the order waiting for it, started as the details screen starts it. */
    static Activity rating() throws Exception {
        // A one-element array lets the callback lambda store the engineer, since captured locals
        // must be effectively final.
        Engineer[] engineer = {null};
        EngineerApi.getInstance().getEngineerInfo("2", e -> engineer[0] = e);
        waitFor(() -> engineer[0] != null);
        // Engineer "2" and order "5" are paired here as the details screen would pass them.
        return Robolectric.buildActivity(EvaluationActivity.class, new Intent()
                .putExtra("EvaluationActivity::OrderEx", order("5"))
                .putExtra("EvaluationActivity::Engineer", engineer[0])).setup().get();
    }

    /** The engineer's side of the stand-in, which no app screen can act for. */
    static void engineer(String query) throws Exception {
        // The query names the table, id and fields to overwrite on the server, for example
        // table=order&id=3&status=30.
        TestSupport.stub("/stub/set.json?" + query);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity screen, int id) {
        // Reads through the window's decor view, so ids inside any part of the screen's content
        // are found.
        return text(screen.getWindow().getDecorView(), id);
    }

    /** A push of event 2 (an order's state changed), as JPush delivers it. */
    static void pushOrderChanged(String id) {
        // The intent carries JPush's receive action and the app package as category. Its JSON has
        // messageType 2, objectType UpdateOrderState and the order id as objectId; title and
        // content are empty.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
                .addCategory("com.wellano.operations").putExtra("cn.jpush.android.MESSAGE", "{\"id\":\"m1\",\"sender\":\"server\",\"title\":\"\","
                        + "\"messageType\":2,\"content\":\"\",\"objectType\":\"UpdateOrderState\",\"objectId\":\"" + id + "\"}"));
    }

    /** The content of the dialog in front. */
    static View dialog() {
        // A dialog must already have been shown, since the latest one is dereferenced without a
        // check.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Whether a message dialog with that message is in front. */
    static boolean dialogSays(String message) {
        Dialog front = ShadowDialog.getLatestDialog();
        // Returns false rather than throwing when no dialog exists, when it lacks the message
        // view, or when it is hidden. This makes it usable as a waitFor condition.
        TextView shown = front == null ? null : front.findViewById(R.id.basisdialog_context);
        return shown != null && front.isShowing() && message.equals(shown.getText().toString());
    }

    /** The items of the SelectDialog in front. */
    static ViewGroup choices() {
        return dialog().findViewById(R.id.dialog_select_layout);
    }

    /** The row the list's adapter binds for that position. */
    static View row(RecyclerView list, int position) {
        // Creates and binds a new holder instead of reading laid-out children, so any position
        // works even if RecyclerView never laid it out. The returned view is detached, and clicks
        // on it rely on listeners set during binding.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static Uri picture() throws Exception {
        // An 8x8 red PNG is written under TestSupport.DATA so its file URI can be returned as a
        // picked image.
        File file = new File(TestSupport.DATA, "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void reportedFaultAppearsInTheOrdersTab() throws Exception {
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        ((GridView) home.findViewById(R.id.fra_home_grideview)).getChildAt(1).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent request = shadowOf(home).peekNextStartedActivity();
        homeScreen.pause();
        Activity create = next(home);
        // The tap is retried until the selection dialog lists two devices, because the device list
        // loads asynchronously.
        waitFor(() -> create.findViewById(R.id.createorder_shebei).performClick() && choices().getChildCount() == 2);
        choices().getChildAt(1).performClick();
        create.findViewById(R.id.createorder_yingxiang).performClick();
        choices().getChildAt(0).performClick();
        ((EditText) create.findViewById(R.id.createorder_miaoshu)).setText("液位仪报警");
        // a picture from the gallery, then one from the camera that a long press takes away again
        create.findViewById(R.id.createorder_img0).performClick();
        // In the picture dialog, choice 1 returns data with the file URI. Choice 0, below, returns
        // with null data.
        choices().getChildAt(1).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture()));
        waitFor(() -> ((ImageView) create.findViewById(R.id.createorder_img0)).getDrawable() != null);
        create.findViewById(R.id.createorder_img1).performClick();
        choices().getChildAt(0).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The long press on the second slot removes that picture, which hides the third slot
        // again; only one image is then uploaded.
        create.findViewById(R.id.createorder_img1).performLongClick();
        assertEquals(View.INVISIBLE, create.findViewById(R.id.createorder_img2).getVisibility());
        create.findViewById(R.id.createorder_sendorder).performClick();
        // Sending ends in a message dialog whose message text is empty, with a right button to
        // view the order.
        waitFor(() -> dialogSays(""));
        assertEquals("查看订单", text(dialog(), R.id.basisdialog_buttonright));
        dialog().findViewById(R.id.basisdialog_buttonright).performClick();
        assertTrue(create.isFinishing());
        // The create screen's result code goes back to home under the original request before
        // resuming, and home then selects the orders tab.
        shadowOf(home).receiveResult(request, shadowOf(create).getResultCode(), null);
        homeScreen.resume();
        assertTrue(home.findViewById(R.id.home_button_order).isSelected());
        RecyclerView list = home.findViewById(R.id.fra_myorder_recyclerview);
        // The new order is the sixth and shows first in the list. Its id is 7, and its single
        // upload is stored under /files/1.png on the server.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("液位仪", text(row(list, 0), R.id.item_order_enuname));
        assertEquals("发布中", text(row(list, 0), R.id.item_order_state));
        OrderEx created = order("7");
        assertEquals("液位仪报警", created.getDescription());
        assertEquals(1, created.makeImageList().size());
        assertEquals(server.baseUrl() + "/files/1.png", created.getImgurl());
    }

    @Test
    public void historyListsTheOrdersNewestFirstAndOpensEach() throws Exception {
        Activity history = Robolectric.buildActivity(HistoryOrderActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.historyorder_list);
        // Six orders, newest order number first, from WX201903050001 down to WX201901150006.
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("订单编号：WX201903050001", text(row(list, 0), R.id.item_order_number));
        assertEquals("订单编号：WX201901150006", text(row(list, 5), R.id.item_order_number));
        // After the server moves order 1 to status 5 with engineer 2, a pull to refresh shows it
        // as taken in the top row.
        engineer("table=order&id=1&status=5&engineerID=2");
        TestSupport.pull(history.findViewById(R.id.historyorder_smartrefreshlayout));
        waitFor(() -> "已接单".equals(text(row(list, 0), R.id.item_order_state)));
        // from status 15 the details, below it the read-only report form, each with its order
        row(list, 2).performClick();
        // The row at position 2 opens the details screen, while the row at position 0 opens
        // CreateOrderActivity with the description disabled.
        assertEquals("WX201903010003", text(next(history), R.id.orderinfo_ordernumber_text));
        row(list, 0).performClick();
        Activity form = next(history);
        assertTrue(form instanceof CreateOrderActivity);
        assertEquals("工程师已接单，请耐心等待", text(form, R.id.titlebar_text));
        assertEquals("1号枪不出油", text(form, R.id.createorder_miaoshu));
        assertFalse(form.findViewById(R.id.createorder_miaoshu).isEnabled());
        waitFor(() -> form.findViewById(R.id.createorder_engiimg).performClick() && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.engineer_name) != null); // a tap before the engineer loads does nothing
        assertEquals("李工", text(dialog(), R.id.engineer_name));
        // The fee-standard link opens a WebViewActivity.
        form.findViewById(R.id.createorder_shoufeibiaozhun).performClick();
        assertTrue(next(form) instanceof WebViewActivity);
    }

    @Test
    public void detailsShowTheOrderItsPhotosEngineerAndRecords() throws Exception {
        Activity info = details("3");
        assertEquals("工程师维修完成", text(info, R.id.titlebar_text));
        assertEquals("1号加油机", text(info, R.id.orderinfo_shebei_text));
        assertEquals("加油机计量不准", text(info, R.id.orderinfo_miaoshu));
        assertEquals("更换流量计", text(info, R.id.orderinfo_shijichuli));
        ((ViewGroup) info.findViewById(R.id.orderinfo_imagelist)).getChildAt(0).performClick();
        Activity photo = next(info);
        assertTrue(photo instanceof ImageViewActivity);
        assertEquals(server.baseUrl() + "/img/fault3.png", photo.getIntent().getStringExtra("ImageViewActivity::ImagePath"));
        // The engineer view is tapped until it reacts, since the engineer's data loads after the
        // screen opens.
        waitFor(() -> info.findViewById(R.id.orderinfo_engineer).performClick());
        assertEquals("李工", text(dialog(), R.id.engineer_name));
        ViewGroup records = info.findViewById(R.id.orderinfo_layout);
        assertEquals(1, records.getChildCount());
        assertEquals("2019-03-01 15:00:00", text(records.getChildAt(0), R.id.item_maintenancerecord_date));
        // While order 3 has an unconfirmed repair record, the main button only shows a message
        // dialog.
        info.findViewById(R.id.orderinfo_button).performClick();
        assertEquals("您还有未确认的维修记录", text(dialog(), R.id.basisdialog_context));
    }

    @Test
    public void nothingToPayClosesTheOrderOnceAPushHasRefreshedIt() throws Exception {
        Activity info = details("3");
        int[] confirmed = {-1};
        // Confirmation goes through the repository directly; a callback code of 0 means success.
        OrderRepository.getInstance().updateRepairStatus("1", (code, msg) -> confirmed[0] = code);
        waitFor(() -> confirmed[0] == 0);
        engineer("table=order&id=3&status=30");
        // The push makes the open details screen reload; its empty title shows that it picked up
        // status 30.
        pushOrderChanged("3");
        waitFor(() -> text(info, R.id.titlebar_text).isEmpty());
        info.findViewById(R.id.orderinfo_button).performClick();
        // The left button of the dialog the main button opens closes the order; the server then
        // reports status 50.
        dialog().findViewById(R.id.basisdialog_buttonleft).performClick();
        waitFor(() -> order("3").getStatus() == 50);
    }

    @Test
    public void confirmingARepairRecordShowsItConfirmed() throws Exception {
        Activity info = details("3");
        ViewGroup records = info.findViewById(R.id.orderinfo_layout);
        records.getChildAt(0).performClick();
        // The record screen is started for a result; the request is kept to deliver that result to
        // the details screen.
        Intent request = shadowOf(info).peekNextStartedActivity();
        Activity record = next(info);
        assertEquals("李工", text(record, R.id.equipmentrecord_engname_text));
        View part = ((ViewGroup) record.findViewById(R.id.equipmentrecord_layout)).getChildAt(0);
        assertEquals("流量计", text(part, R.id.item_maintenancerecord_peijian));
        assertEquals("100.00", text(part, R.id.item_maintenancerecord_money));
        assertEquals("50.00", text(part, R.id.item_maintenancerecord_anzhuang));
        record.findViewById(R.id.equipmentrecord_button).performClick();
        waitFor(() -> "确认维修记录成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, record.findViewById(R.id.equipmentrecord_button).getVisibility());
        shadowOf(info).receiveResult(request, shadowOf(record).getResultCode(), shadowOf(record).getResultIntent());
        // Once the result arrives, the record's state label turns opaque green (0xff009900), and
        // the server marks the record confirmed.
        assertEquals(0xff009900, ((TextView) records.getChildAt(0).findViewById(R.id.item_maintenancerecord_isdone)).getCurrentTextColor());
        assertTrue(order("3").getRepairRecordsList().get(0).isConfirm());
    }

    @Test
    public void payingByCompanyTransferWithACouponPaysTheOrder() throws Exception {
        Activity info = details("4");
        // Order 4's main button opens the pay screen, showing 350.00 due.
        info.findViewById(R.id.orderinfo_button).performClick();
        Activity pay = next(info);
        assertEquals("350.00", text(pay, R.id.pay_ordermoney));
        Intent[] pick = {null};
        // Each loop iteration taps the coupon button and takes the started intent, because the
        // coupons load asynchronously. The loop stops once that intent carries two coupons.
        waitFor(() -> {
            pay.findViewById(R.id.pay_coupons).performClick();
            pick[0] = shadowOf(pay).getNextStartedActivity();
            return pick[0].getParcelableArrayListExtra("SelectCouponsActivity::ArrayList<Coupons>").size() == 2;
        });
        Activity select = Robolectric.buildActivity(SelectCouponsActivity.class, pick[0]).setup().get();
        // Taking the first coupon, which is worth 20.00, brings the amount to pay from 350.00 down
        // to 330.00.
        row(select.findViewById(R.id.selectcoupons_list), 0).findViewById(R.id.item_coupons_button).performClick();
        shadowOf(pay).receiveResult(pick[0], shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
        assertEquals("330.00", text(pay, R.id.pay_money));
        pay.findViewById(R.id.pay_duigong).performClick();
        // Paying by company transfer finishes the screen with RESULT_OK, and the order reaches
        // status 40 with 330 paid.
        pay.findViewById(R.id.pay_button).performClick();
        waitFor(pay::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        OrderEx paid = order("4");
        assertEquals(40, paid.getStatus());
        assertEquals(330, paid.getActualPayment(), 0.001);
    }

    @Test
    public void ratingTheEngineerFinishesTheOrder() throws Exception {
        Activity rate = rating();
        assertEquals("李工", text(rate, R.id.pingjia_name));
        // Tapping pingjia_3 stores a mark of 4 on the order, together with the typed text.
        rate.findViewById(R.id.pingjia_3).performClick();
        ((EditText) rate.findViewById(R.id.pingjia_edittext)).setText("来得快");
        rate.findViewById(R.id.pingjia_button).performClick();
        waitFor(() -> dialogSays("评价成功"));
        // The left button of the success dialog finishes the screen with RESULT_OK; the order then
        // has status 60.
        dialog().findViewById(R.id.basisdialog_buttonleft).performClick();
        assertTrue(rate.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(rate).getResultCode());
        OrderEx rated = order("5");
        assertEquals(60, rated.getStatus());
        assertEquals(4, rated.getMark());
        assertEquals("来得快", rated.getMakeDesc());
    }

    @Test
    public void couponsShowTheStationsCouponsWithValueAndExpiry() throws Exception {
        Activity coupons = Robolectric.buildActivity(CouponsActivity.class).setup().get();
        RecyclerView list = coupons.findViewById(R.id.coupons_list);
        // Two coupons are listed: a fixed one shown as 20.00 with no expiry, and one shown as a
        // 9.0 discount rate.
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("维修抵用券", text(row(list, 0), R.id.item_coupons_title));
        assertEquals("20.00元", text(row(list, 0), R.id.item_coupons_money));
        assertTrue(text(row(list, 0), R.id.item_coupons_date).endsWith("永久有效"));
        assertEquals("9.0折", text(row(list, 1), R.id.item_coupons_money));
        // SelectPouonsActivity started without extras lists no coupons.
        Activity unused = Robolectric.buildActivity(SelectPouonsActivity.class).setup().get();
        assertEquals(0, ((RecyclerView) unused.findViewById(R.id.selectcoupons_list)).getAdapter().getItemCount());
    }
}
