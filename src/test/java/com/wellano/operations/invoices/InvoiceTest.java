/*
 * Tests the two invoice screens: ticking finished, paid, not-yet-invoiced orders in
 * Invoice1Activity, and filling and submitting the form in Invoice2Activity. setUp logs in a
 * station user through LoginManager and waits until the station info is cached before any screen
 * is built. Dialog items are clicked by searching the latest dialog's view tree for a TextView
 * with the given text. Each click idles the main looper so posted work runs before the assertions.
 * Server changes, such as rating an order or applying for an invoice, are checked by later loads
 * or by reading orders back through OrderRepository.
 */
package com.wellano.operations.invoices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.Invoice1Activity;
import com.wellano.operations.activity.Invoice2Activity;
import com.wellano.operations.activity.NodeInvoicingActivity;
import com.wellano.operations.api2.LoginManager;
import com.wellano.operations.api2.OrderRepository;
import com.wellano.operations.model.oid.OidInfo;
import com.wellano.operations.model.order.OrderEx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InvoiceTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.prepare();
        final int[] status = {-1};
        // The callback's code 0 marks a successful login, and the status array lets the lambda
        // report it.
        LoginManager.getInstance().login("13800000001", "123456", (code, msg, info) -> status[0] = code);
        TestSupport.waitFor(() -> status[0] == 0 && OidInfo.readCacheData() != null);
    }

    /** Clicks the view with this text in the latest dialog (a SelectDialog's item). */
    static void choose(String text) {
        // Searches the whole decor view of the latest dialog, so it works whatever layout that
        // dialog uses.
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * given string exactly. Returns null when no view matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void click(View view) {
        view.performClick();
        // Idling the main looper runs anything the click posted, so the assertions that follow see
        // updated summaries, toasts and dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static List<OrderEx> orders() throws Exception {
        List<OrderEx> loaded = new ArrayList<>();
        // Collects station 1's orders. The result arrives through the callback, so the list is
        // awaited until it is non-empty.
        OrderRepository.getInstance().loadOrdersByOil("1", loaded::addAll);
        TestSupport.waitFor(() -> !loaded.isEmpty());
        return loaded;
    }

    @Test
    public void ticksFinishedPaidOrdersAndHandsIdsAndAmountOn() throws Exception {
        // The station rates order 5 (paid 280), so orders 6 (300) and 5 are finished and not yet invoiced.
        final Integer[] rated = {null};
        // Rating order 5 is what makes it finished. rated holds the callback's code, whatever its
        // value.
        OrderRepository.getInstance().updateOrder("5", "5", "好", "50", (code, msg) -> rated[0] = code);
        TestSupport.waitFor(() -> rated[0] != null);
        ActivityController<Invoice1Activity> controller = Robolectric.buildActivity(Invoice1Activity.class).setup();
        Invoice1Activity screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.invoice1_list);
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        Thread.sleep(300); // the screen loads twice (onCreate, onResume); the second load clears the ticks
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(list.getChildAt(0), R.id.item_invoice1_ordernum).endsWith("WX201901150006"));

        // Select all ticks both orders: 300 + 280 gives 580.0 in the summary.
        click(screen.findViewById(R.id.invoice1_selectAll));
        assertEquals("当前选中了2个订单，总计金额为580.0元", text(screen, R.id.invoice1_ordermsg));
        click(screen.findViewById(R.id.invoice1_instructions));
        assertTrue(TestSupport.next(screen) instanceof NodeInvoicingActivity);
        controller.pause().resume(); // back from the notice: the reload unticks every row, summary and select-all too
        TestSupport.waitFor(() -> text(screen, R.id.invoice1_ordermsg).equals("当前选中了0个订单，总计金额为0.0元"));
        assertFalse(((CheckBox) screen.findViewById(R.id.invoice1_selectAll)).isChecked());

        // With nothing ticked, submitting only shows a toast and starts no screen.
        click(screen.findViewById(R.id.invoice1_button));
        assertEquals("您未选择要开发票的订单。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Tapping a row toggles its tick just as its checkbox does. Tap order 5 (280), tick order
        // 6 (300) for 580, tap order 5 again for 300, then select all for 580.
        click(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("当前选中了1个订单，总计金额为280.0元", text(screen, R.id.invoice1_ordermsg));
        CheckBox box = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_invoice1_check);
        click(box);
        assertEquals("当前选中了2个订单，总计金额为580.0元", text(screen, R.id.invoice1_ordermsg));
        assertTrue(((CheckBox) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_invoice1_check)).isChecked());
        click(list.findViewHolderForAdapterPosition(1).itemView);
        assertEquals("当前选中了1个订单，总计金额为300.0元", text(screen, R.id.invoice1_ordermsg));
        click(screen.findViewById(R.id.invoice1_selectAll));
        assertEquals("当前选中了2个订单，总计金额为580.0元", text(screen, R.id.invoice1_ordermsg));

        // Submitting passes the ticked ids, joined by commas in list order (6 then 5), and their
        // total of 580.0 to Invoice2Activity.
        click(screen.findViewById(R.id.invoice1_button));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Invoice2Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("6,5", next.getStringExtra("Invoice2Activity::OrderList"));
        assertEquals(580.0, next.getDoubleExtra("Invoice2Activity::Money", 0), 0);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void invoiceFormSavesAndTheOrderIsNoLongerInvoiceable() throws Exception {
        // The form opens for order 6 with 300.0, and the money field shows the amount as a
        // double's string.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Invoice2Activity.class)
                .putExtra("Invoice2Activity::OrderList", "6").putExtra("Invoice2Activity::Money", 300.0);
        Invoice2Activity screen = Robolectric.buildActivity(Invoice2Activity.class, intent).setup().get();
        assertEquals("300.0", text(screen, R.id.invoice2_money));
        // Each field opens a selection dialog, whether its row or its text view is tapped, and
        // choose picks the item by its text.
        click(screen.findViewById(R.id.invoice2_leixing1));
        choose("电子发票");
        click(screen.findViewById(R.id.invoice2_taitou_text));
        choose("企业发票");
        click(screen.findViewById(R.id.invoice2_leixing2));
        choose("个人普票");
        // A personal normal invoice hides the tax number and account fields. Switching to an
        // enterprise normal invoice shows the tax number again.
        assertEquals(View.GONE, screen.findViewById(R.id.invoice2_shuihao_text).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.invoice2_zhanghu).getVisibility());
        click(screen.findViewById(R.id.invoice2_leixing2_text));
        choose("企业普票");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.invoice2_shuihao_text).getVisibility());
        type(screen, R.id.invoice2_taitou_edittext, "天河示范加油站");
        type(screen, R.id.invoice2_zhucedizhi, "天河路1号");
        type(screen, R.id.invoice2_zhucedianhua, "020-12345678");
        type(screen, R.id.invoice2_kaihuhangdizhi, "工商银行天河支行");
        type(screen, R.id.invoice2_zhanghu, "6222000000000000");
        type(screen, R.id.invoice2_shoujianren, "张站长");
        type(screen, R.id.invoice2_dianxiyouxiang, "station1@example.com");
        type(screen, R.id.invoice2_shoujianrendianhua, "13800000001");
        type(screen, R.id.invoice2_shoujiandizhi, "天河路1号");

        // Every other field is filled, so the missing tax number is the first check to fail.
        click(screen.findViewById(R.id.invoice2_button));
        assertEquals("请填写税号", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.invoice2_shuihao_text, "914401010000000001");
        click(screen.findViewById(R.id.invoice2_button));
        // Success shows a dialog with the success text, and its confirm item finishes the screen.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "申请成功") != null);
        choose("确定");
        assertTrue(screen.isFinishing());

        // Read back from the server, order 6 now carries the applied flag in sfysqfp, so it no
        // longer counts as invoiceable.
        for (OrderEx order : orders()) {
            if (order.getId().equals("6")) {
                assertEquals("已申请", order.getSfysqfp());
            }
        }
    }

    @Test
    public void personalInvoiceSkipsTaxFieldsAndTheServersRefusalIsShown() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Invoice2Activity.class)
                .putExtra("Invoice2Activity::OrderList", "5").putExtra("Invoice2Activity::Money", 280.0);
        Invoice2Activity screen = Robolectric.buildActivity(Invoice2Activity.class, intent).setup().get();
        // Submitting the blank form first asks for the invoice type.
        click(screen.findViewById(R.id.invoice2_button));
        assertEquals("请选择发票类型", ShadowToast.getTextOfLatestToast());
        click(screen.findViewById(R.id.invoice2_leixing1_text));
        choose("纸质发票");
        click(screen.findViewById(R.id.invoice2_taitou));
        choose("个人发票");
        click(screen.findViewById(R.id.invoice2_leixing2));
        choose("个人普票");
        type(screen, R.id.invoice2_taitou_edittext, "张站长");
        type(screen, R.id.invoice2_shoujianren, "张站长");
        type(screen, R.id.invoice2_dianxiyouxiang, "station1@example.com");
        type(screen, R.id.invoice2_shoujianrendianhua, "13800000001");
        // An address made only of a space is rejected the same way as an empty one.
        type(screen, R.id.invoice2_shoujiandizhi, " ");
        click(screen.findViewById(R.id.invoice2_button));
        assertEquals("请填写收件地址", ShadowToast.getTextOfLatestToast());
        type(screen, R.id.invoice2_shoujiandizhi, "天河路1号");
        click(screen.findViewById(R.id.invoice2_button));
        // Order 5 still waits for its rating, so the stand-in refuses it.
        TestSupport.waitFor(() -> "订单WX201902100005不能申请发票".equals(ShadowToast.getTextOfLatestToast()));
        // On refusal the server's message is shown as a toast, the form stays open, and its button
        // is enabled again for another try.
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.invoice2_button).isEnabled());
    }
}
