/*
 * Drives the home screen under Robolectric against a test server. Each test logs in through the
 * real login screen, then clicks tabs, grid cells, list rows and dialog buttons, and checks the
 * views, cached values and started intents that result. The static helpers login, row and cell are
 * also used by PagesTest. row binds a fresh view holder instead of reading laid-out children.
 * Background work is awaited with TestSupport.waitFor, while the update check is run by hand
 * through reflection.
 */
package com.wellano.operations.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;
import com.jude.rollviewpager.RollPagerView;
import com.pelmelin.support.data.cache.MemoryDiskCache;
import com.wellano.operations.OperationsApplication;
import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.*;
import com.wellano.operations.api2.OrderRepository;
import com.wellano.operations.model.ShufflingManager;
import com.wellano.operations.model.qrcode.GroupQrcodeObject;
import com.wellano.operations.model.update.UpdateApplication;
import com.wellano.operations.model.warehouse.Warehouse;
import com.wellano.operations.service.RefreshDataService;
import com.wellano.stub.server.Server;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

/** Home screen after login: tabs, orders, home grid, update dialog, me tab, QR unlock of a warehouse. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Server server;
    /**
     * Application-wide cache that tests read to see what login, the shop cell and logout store or
     * clear, under keys such as oidinfo, SHOPINFO and userinfo.
     */
    private final MemoryDiskCache cache = OperationsApplication.getApplication().getAppConfig();

    @Before
    public void setUp() throws Exception {
        // Runs before each test. The returned server supplies baseUrl, which every expected link
        // and scanned URL below is built from.
        server = TestSupport.prepare();
    }

    /** Logs in through the login screen and returns the home screen it opens (station cached when the user has one). */
    static HomeActivity login(String phone, boolean station) throws Exception {
        // setup() takes the login screen through create, start and resume, so its fields and
        // button exist before they are filled and clicked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.login_password)).setText("123456");
        login.findViewById(R.id.login_loginbutton).performClick();
        // For a user with a station the wait also covers the oidinfo cache entry, so the station
        // data is present before the home screen is built. For a user without a station that entry
        // is not awaited.
        TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
                && (!station || OperationsApplication.getApplication().getAppConfig().get("oidinfo") != null));
        // The started intent is turned into the activity the test works with. The cast assumes
        // that login leads straight to HomeActivity.
        return (HomeActivity) TestSupport.next(login);
    }

    /** Runs the update check HomeActivity queues (a JobIntentService does not run by itself here). */
    private void runUpdateCheck() throws Exception {
        // onHandleWork is not public, so it is looked up with getDeclaredMethod and opened with
        // setAccessible before it is invoked on a created service instance.
        Method work = RefreshDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(RefreshDataService.class).create().get(),
                new Intent("RefreshDateService::UpdateApplication"));
        // The check counts as done once UpdateApplication.Companion holds an instance.
        TestSupport.waitFor(() -> UpdateApplication.Companion.getInstance() != null);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** A row of a recycler list, bound by its own adapter. */
    @SuppressWarnings("unchecked")
    static View row(RecyclerView list, int position) {
        // Builds and binds a new holder with view type 0 rather than reading a laid-out child, so
        // any position can be read regardless of scrolling. This presumes the adapter has one view
        // type and that binding alone sets the row's texts and click listener.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /**
     * Reads a TextView inside a freshly bound row. For example, cell(list, 0,
     * R.id.item_order_number) gives the first row's order number text.
     */
    static String cell(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call after one click
     * returns null. Tests use that to check that a click started nothing.
     */
    private static Intent started(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void tabsSwitchAndTheOrdersTabListsOpenOrdersNewestFirstAndReloadsOnPull() throws Exception {
        HomeActivity home = login("13800000001", true);
        ViewPager pager = home.findViewById(R.id.home_viewpager);
        // Pager pages: 0 is home, 1 is orders, 2 is me. Each button also marks its own icon and
        // label selected.
        home.findViewById(R.id.home_button_order).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.home_button_order_text).isSelected());
        assertFalse(home.findViewById(R.id.home_button_hone_text).isSelected());
        home.findViewById(R.id.home_button_my).performClick();
        assertEquals(2, pager.getCurrentItem());
        home.findViewById(R.id.home_button_hone).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.home_button_hone_img).isSelected());

        RecyclerView list = home.findViewById(R.id.fra_myorder_recyclerview);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 5); // order 6 is finished
        // Newest first: row 0 is the latest open order, row 4 the oldest of the five.
        assertEquals("订单编号：WX201903050001", cell(list, 0, R.id.item_order_number));
        // Checks that rows fill the list's width rather than wrapping their content.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, row(list, 0).getLayoutParams().width);
        assertEquals("发布中", cell(list, 0, R.id.item_order_state));
        assertEquals("订单编号：WX201902100005", cell(list, 4, R.id.item_order_number));

        int[] saved = {-1};
        // Creates one more order on the server. The callback's status 0 marks success, and the
        // one-slot array lets the lambda store it.
        OrderRepository.getInstance().saveOrder("1", "1", 1, "2", "液位仪报警", "", (status, msg) -> saved[0] = status);
        TestSupport.waitFor(() -> saved[0] == 0);
        // Pulling the refresh layout reloads from the server. The count goes from 5 to 6, and the
        // new order ending in 0007 heads the list.
        TestSupport.pull(home.findViewById(R.id.fra_myorder_smartrefreshlayout));
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertTrue(cell(list, 0, R.id.item_order_number).endsWith("0007"));

        row(list, 3).performClick(); // an order under way opens its details; coming back reloads the list
        Intent details = started(home);
        assertEquals(OrderinfoActivity.class.getName(), details.getComponent().getClassName());
        // The order is cancelled on the server while its details screen is open, so only a reload
        // can show the new state. saved[0] becomes 1 just to signal that the callback ran.
        OrderRepository.getInstance().updateOrderStatus("1", "1", (status, msg) -> saved[0] = 1);
        TestSupport.waitFor(() -> saved[0] == 1);
        // Delivering RESULT_OK for the details intent triggers the reload, after which the
        // cancelled state is expected at row 1.
        shadowOf(home).receiveResult(details, Activity.RESULT_OK, null);
        TestSupport.waitFor(() -> cell(list, 1, R.id.item_order_state).equals("已取消"));
    }

    @Test
    public void homeTabShowsServerNameCarouselAndOpensEachCell() throws Exception {
        ShufflingManager.requestGetData(); // as MainActivity does at start
        // The carousel is loaded before login, and its click URLs must already point at the test
        // server, so the banner pages built by the home tab link there.
        TestSupport.waitFor(() -> !ShufflingManager.getShufflingList().isEmpty()
                && ShufflingManager.getShufflingList().get(0).getClickURL().startsWith(server.baseUrl()));
        HomeActivity home = login("13800000001", true);
        runUpdateCheck();
        assertEquals("stand-in", text(home, R.id.titlebar_text));

        ViewPager banner = ((RollPagerView) home.findViewById(R.id.fra_home_imagelist)).getViewPager();
        // Child index is not used here. The page bound to carousel item 1 is found by its
        // view_tag_item1 tag instead.
        View page = null;
        for (int i = 0; i < banner.getChildCount(); i++) {
            if ((Integer) banner.getChildAt(i).getTag(R.id.view_tag_item1) == 1) page = banner.getChildAt(i);
        }
        page.performClick();
        // Carousel item 1 links to the notice with id 3, opened in the web screen through the
        // WebViewActivity::url extra.
        assertEquals(server.baseUrl() + "/html/notice.html?id=3", started(home).getStringExtra("WebViewActivity::url"));

        GridView grid = home.findViewById(R.id.fra_home_grideview);
        // Grid cell 0 stores the station's shop info under SHOPINFO before the web screen opens,
        // and that screen exposes it through getWebViewSupport.
        grid.getChildAt(0).performClick();
        TestSupport.waitFor(() -> cache.get("SHOPINFO") != null);
        WebViewActivity shop = (WebViewActivity) TestSupport.next(home);
        assertTrue(shop.getWebViewSupport().getShopInfo().contains("天河示范加油站"));

        // Cell 1's screen is not started synchronously, hence the wait. Cells 2 to 4 start their
        // screens straight away, and cell 5 starts nothing.
        grid.getChildAt(1).performClick();
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(CreateOrderActivity.class.getName(), started(home).getComponent().getClassName());
        grid.getChildAt(2).performClick();
        assertEquals(InformationActivity.class.getName(), started(home).getComponent().getClassName());
        grid.getChildAt(3).performClick();
        assertEquals(server.baseUrl() + "/html/consulting.html", started(home).getStringExtra("WebViewActivity::url"));
        grid.getChildAt(4).performClick();
        assertEquals(NearStationActivity.class.getName(), started(home).getComponent().getClassName());
        grid.getChildAt(5).performClick();
        assertNull(started(home));
    }

    @Test
    public void closedHomeLeavesNoListenerBehind() throws Exception {
        login("13800000001", true);
        // closed before the order service has connected
        Robolectric.buildActivity(HomeActivity.class).create().destroy();
        // Running the main looper's pending tasks lets anything posted before destroy execute
        // before the tab cases start.
        shadowOf(Looper.getMainLooper()).idle();
        // closed while a tab is shown
        for (int tab : new int[] {R.id.home_button_hone, R.id.home_button_order, R.id.home_button_my}) {
            // A new home screen is built for each tab. Its fragments are captured before destroy
            // so they can still be checked afterward.
            ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
            home.get().findViewById(tab).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            List<Fragment> pages = home.get().getSupportFragmentManager().getFragments();
            home.pause().stop().destroy();
            for (Fragment page : pages) {
                // Each page fragment must be gone from the event listeners once pause, stop and
                // destroy have all run. The fragment's toString names any one left behind.
                assertFalse(page.toString(), TestSupport.eventListeners().contains(page));
            }
        }
    }

    @Test
    public void withoutAStationRepairCouponsInvoicesAndOrdersExplainInsteadOfOpening() throws Exception {
        // A freshly registered user has no station, so login is called with station false and does
        // not wait for oidinfo.
        TestSupport.register("13800000009", "123456");
        HomeActivity home = login("13800000009", false);
        runUpdateCheck();

        ((GridView) home.findViewById(R.id.fra_home_grideview)).getChildAt(1).performClick();
        // Cell 1 (order creation) shows an explaining dialog instead of a screen. Its left button
        // opens the consulting page and closes the dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.basisdialog_context).contains("您还未添加要维修的加油站"));
        dialog.findViewById(R.id.basisdialog_buttonleft).performClick();
        assertEquals(server.baseUrl() + "/html/consulting.html", started(home).getStringExtra("WebViewActivity::url"));
        assertFalse(dialog.isShowing());

        // Coupons and invoices only show dialogs. The null from started confirms that neither
        // click queued an activity.
        home.findViewById(R.id.fra_my_coupons).performClick();
        assertEquals("您还未加入加油站或者创建加油站。", text(ShadowDialog.getLatestDialog(), R.id.basisdialog_context));
        home.findViewById(R.id.fra_my_fapiao).performClick();
        assertEquals("您没有加油站不能进行开发票。", text(ShadowDialog.getLatestDialog(), R.id.basisdialog_context));
        assertNull(started(home));
        home.findViewById(R.id.fra_my_group).performClick();
        // Joining a station still works without one.
        assertEquals(JoinGasstationActivity.class.getName(), started(home).getComponent().getClassName());

        // Reloading the orders tab needs a station, so the pull shows a dialog instead of a list.
        TestSupport.pull(home.findViewById(R.id.fra_myorder_smartrefreshlayout));
        assertEquals("您未创建或加入油站，无法获取您的加油站信息。", text(ShadowDialog.getLatestDialog(), R.id.basisdialog_context));
    }

    @Test
    public void aVersionPublishedWhileTheAppRunsShowsTheUpdateDialogWhoseDownloadRefusesAFileNotSignedLikeTheApp() throws Exception {
        HomeActivity home = login("13800000001", true);
        runUpdateCheck(); // versionCode 52, this build's
        TestSupport.waitFor(() -> text(home, R.id.fra_my_update_text).equals("已是最新版本"));
        // Publishes version 53 while the app runs. Its download address points at a PNG image,
        // which the download must later refuse as an install package.
        TestSupport.stub("/stub/add.json?table=conf&versionCode=53&versionName=1.3.4&downloadAddress=%7Bbase%7D/img/update.png");
        home.findViewById(R.id.fra_my_update).performClick(); // the me tab's "check for updates" row
        runUpdateCheck();
        // The dialog is recognised by its update layout, because another dialog could be the
        // latest one while the check is still under way.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.updatedialog_versionnmame) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("1.3.4", text(dialog, R.id.updatedialog_versionnmame));
        assertEquals("2019-03-01", text(dialog, R.id.updatedialog_date));
        assertEquals("修复已知问题\n优化订单页面", text(dialog, R.id.updatedialog_updatemsg));
        // Besides the dialog, the me tab's update row now shows the newer version name.
        assertEquals("1.3.4", text(home, R.id.fra_my_update_text));
        dialog.findViewById(R.id.updatedialog_noupdate).performClick();
        assertFalse(dialog.isShowing());

        // A second tap first shows the checking text in the row. The check then runs again, and a
        // new dialog replaces the dismissed one.
        home.findViewById(R.id.fra_my_update).performClick();
        assertEquals("正在检查更新", text(home, R.id.fra_my_update_text));
        runUpdateCheck();
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != dialog);
        Dialog again = ShadowDialog.getLatestDialog();
        // Starting the download fills the progress bar to its max, and the button text then
        // reports an invalid package. A further tap on the same button closes the dialog.
        again.findViewById(R.id.updatedialog_update).performClick();
        TestSupport.waitFor(() -> text(again, R.id.updatedialog_update).equals("无效的安装包"));
        ProgressBar progress = again.findViewById(R.id.updatedialog_progress_progress);
        assertTrue(progress.getMax() > 0 && progress.getProgress() == progress.getMax());
        again.findViewById(R.id.updatedialog_update).performClick();
        assertFalse(again.isShowing());
    }

    @Test
    public void meTabShowsTheUserAndOpensEachRowAndLogsOut() throws Exception {
        HomeActivity home = login("13800000001", true);
        runUpdateCheck();
        home.findViewById(R.id.home_button_my).performClick();
        assertEquals("张站长", text(home, R.id.fra_my_nickname));
        assertEquals("13800000001", text(home, R.id.fra_my_phone_text));
        assertEquals("天河示范加油站 / 管理员", text(home, R.id.fra_my_info));
        assertEquals("天河示范加油站", text(home, R.id.fra_my_group_text));
        assertEquals("已是最新版本", text(home, R.id.fra_my_update_text));
        ImageView face = home.findViewById(R.id.fra_my_image); // the avatar, loaded from the user's faceimg
        // The avatar counts as loaded once its drawable no longer comes from the launcher mipmap.
        TestSupport.waitFor(() -> face.getDrawable() != null
                && shadowOf(face.getDrawable()).getCreatedFromResId() != R.mipmap.ic_launcher);

        // rows and screens are matched by index, so both arrays must keep the same order and
        // length. Each click's intent is taken off the queue before the next click.
        int[] rows = {R.id.fra_my_myorder, R.id.fra_my_coupons, R.id.fra_my_group, R.id.fra_my_setinfo, R.id.fra_my_forget,
                R.id.fra_my_guanyu, R.id.fra_my_fapiao};
        Class<?>[] screens = {HistoryOrderActivity.class, CouponsActivity.class, CreateoidActivity_0725.class,
                UpdateUserInfoActivity.class, Forget1Activity.class, AboutActivity.class, Invoice1Activity.class};
        for (int i = 0; i < rows.length; i++) {
            home.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), started(home).getComponent().getClassName());
        }
        home.findViewById(R.id.fra_my_kefu).performClick();
        assertEquals(server.baseUrl() + "/html/customer.html", started(home).getStringExtra("WebViewActivity::url"));
        // The referral row opens GroupQrcodeActivity with a GroupQrcodeObject whose QR data is a
        // referral page URL carrying userID=1 and typeID=1.
        home.findViewById(R.id.fra_my_tuijian).performClick();
        Activity referral = TestSupport.next(home);
        GroupQrcodeObject shared = referral.getIntent().getParcelableExtra(GroupQrcodeActivity.PARCEL_QRCODE);
        assertEquals(server.baseUrl() + "/sfhtml/html/KH-0015.html?userID=1&typeID=1", shared.getQrcodeData());

        // Logout asks for confirmation. The right button confirms it, which clears both the cached
        // user and station entries, opens LoginReigsterActivity and finishes home.
        home.findViewById(R.id.fra_my_loginout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.basisdialog_buttonright).performClick();
        assertNull(cache.get("userinfo"));
        assertNull(cache.get("oidinfo"));
        assertEquals(LoginReigsterActivity.class.getName(), started(home).getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /**
     * NATIVE graphics mode gives Bitmaps real pixels, which both the QR encoding here and the
     * decoding on the scan screen need.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWarehouseQrPickedFromTheGalleryUnlocksItAndOpensTheWarehouse() throws Exception {
        HomeActivity home = login("13800000001", true);
        // The scan button starts QrcodeActivity for a result. The test builds that activity from
        // the same intent so the result can be returned against it.
        home.findViewById(R.id.fra_home_scan).performClick();
        Intent scan = started(home);
        QrcodeActivity qr = Robolectric.buildActivity(QrcodeActivity.class, scan).setup().get();
        // Opening from file asks for content with ACTION_GET_CONTENT, and the test answers with a
        // file Uri.
        qr.findViewById(R.id.qrcode_openOnFile).performClick();
        Intent pick = started(qr);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        // A 300-pixel QR code that encodes the unlock URL for warehouse 2 is written as a PNG into
        // the scan screen's cache dir.
        File picture = new File(qr.getCacheDir(), "warehouse-qr.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            QRCodeEncoder.syncEncodeQRCode(server.baseUrl() + "/warehouse/unlock.json?id=2", 300)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returning the picked Uri makes the scan screen decode the image, set RESULT_OK with the
        // decoded text and finish.
        shadowOf(qr).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.waitFor(qr::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        // Home receives the scanned text and, after the unlock, opens WareHouseActivity with the
        // Warehouse parcelable under WareHouseActivity::Warehouse.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        TestSupport.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity warehouse = TestSupport.next(home);
        assertTrue(warehouse instanceof WareHouseActivity);
        assertEquals("东莞无人配件仓", ((Warehouse) warehouse.getIntent().getParcelableExtra("WareHouseActivity::Warehouse")).getName());

        // A result whose text is not a URL is answered with an invalid-code dialog.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(QrcodeActivity.KEY_RESULT, "not a url"));
        assertEquals("无效的二维码。", text(ShadowDialog.getLatestDialog(), R.id.basisdialog_context));
    }
}
