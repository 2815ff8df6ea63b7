/*
 * Robolectric tests that go from the map screen to a warehouse screen and check its details,
 * dialing, route choice and door-password flows, using the data that TestSupport.prepare sets up
 * before each test. Each test gets its WareHouseActivity through open, which builds a new
 * NearStationActivity and feeds it a marker whose snippet is the warehouse id. The statically
 * imported find, click and choose from InvoiceTest act on views and dialogs, and waitForDialog
 * waits for a dialog that shows a given text. Server data is changed between steps with
 * TestSupport.stub set.json queries, so the order of stub calls and taps within a test matters.
 */
package com.wellano.operations.invoices;

import static com.wellano.operations.invoices.InvoiceTest.choose;
import static com.wellano.operations.invoices.InvoiceTest.click;
import static com.wellano.operations.invoices.InvoiceTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.model.Marker;
import com.autonavi.amap.mapcore.interfaces.IMarker;
import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.NearStationActivity;
import com.wellano.operations.activity.WareHouseActivity;
import com.wellano.operations.api2.WarehouseApi;
import com.wellano.operations.model.warehouse.Warehouse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WarehouseTest {


    @Before
    public void setUp() throws Exception {
        // The returned value is not kept here; every test starts from the state this call
        // prepares.
        TestSupport.prepare();
    }

    /** Taps the marker of the warehouse with this id (AMap draws none here) until the list has loaded. */
    private static WareHouseActivity tapMarker(NearStationActivity map, String id) throws Exception {
        // The IMarker proxy answers getSnippet with the id and returns null for every other
        // method, so the map screen's click handler can only learn which warehouse was tapped
        // through getSnippet.
        Marker marker = new Marker((IMarker) Proxy.newProxyInstance(IMarker.class.getClassLoader(),
                new Class[] {IMarker.class}, (proxy, method, args) -> method.getName().equals("getSnippet") ? id : null));
        // Clicking again on each poll covers a click that lands before loading and starts nothing;
        // peekNextStartedActivity leaves the intent queued for TestSupport.next.
        TestSupport.waitFor(() -> {
            map.onMarkerClick(marker);
            return shadowOf(map).peekNextStartedActivity() != null;
        });
        // The start must be a start-for-result with request code 134; peeking does not consume it,
        // so next still finds it.
        assertEquals(134, shadowOf(map).peekNextStartedActivityForResult().requestCode);
        return (WareHouseActivity) TestSupport.next(map);
    }

    /**
     * Every call builds a new map screen through the full setup lifecycle, so no state is carried
     * between opens.
     */
    private static WareHouseActivity open(String id) throws Exception {
        return tapMarker(Robolectric.buildActivity(NearStationActivity.class).setup().get(), id);
    }

    /**
     * The view with that id must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static Dialog waitForDialog(String text) throws Exception {
        // All three checks are needed: a dialog exists, it is showing, and some view in its window
        // carries the text. An older dialog that stays the latest and lacks the text keeps the
        // wait going.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void locationPermissionAskedThenTheMarkersWarehouseOpens() throws Exception {
        // Denying first makes the map screen ask for the permission during setup; the request code
        // recorded there is reused for both results below.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        NearStationActivity refused = Robolectric.buildActivity(NearStationActivity.class).setup().get();
        int code = shadowOf(refused).getLastRequestedPermission().requestCode;
        // Reporting the refusal puts up a dialog, and confirming that dialog finishes the screen.
        refused.onRequestPermissionsResult(code, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        choose("确定");
        assertTrue(refused.isFinishing());

        // Services bound before the second map screen exists; comparing after destroy checks that
        // the screen unbinds whatever it bound.
        List<ServiceConnection> before = TestSupport.boundServices();
        ActivityController<NearStationActivity> mapScreen = Robolectric.buildActivity(NearStationActivity.class).setup();
        NearStationActivity map = mapScreen.get();
        shadowOf(map).clearNextStartedActivities(); // the permission requests
        // The permission is granted in the shadow application before the grant result arrives, so
        // a check made while handling the result agrees with it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        map.onRequestPermissionsResult(code, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        WareHouseActivity warehouse = tapMarker(map, "2");
        assertEquals("东莞维保中心·东莞无人配件仓", text(warehouse, R.id.warehouse_name));
        // the map's location client ends with the screen, whether or not it had a fix
        mapScreen.pause().stop().destroy();
        assertEquals(before, TestSupport.boundServices());

        // the list asks the server for the page it is given
        List<Warehouse> page = new ArrayList<>();
        // The list comes back through the callback asynchronously, so it is polled; with these
        // three arguments exactly one warehouse, id "2", is expected.
        WarehouseApi.getInstance().loadWarehouseList("0", "2", "1", page::addAll);
        TestSupport.waitFor(() -> !page.isEmpty());
        assertEquals(1, page.size());
        assertEquals("2", page.get(0).getId());
    }

    @Test
    public void warehouseShowsItsDetailsCallsAndNavigates() throws Exception {
        WareHouseActivity screen = open("1");
        assertEquals("广州维保中心·天河配件仓", text(screen, R.id.warehouse_name));
        assertEquals("陈经理", text(screen, R.id.warehouse_username));
        assertEquals("13700000001", text(screen, R.id.warehouse_userphone));
        assertEquals("广东省 广州市 天河区 中山大道100号", text(screen, R.id.warehouse_address));

        // The contact button starts ACTION_DIAL with a tel: URI built from the same number shown
        // in the phone field.
        click(screen.findViewById(R.id.warehouse_lianxi));
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:13700000001", call.getDataString());

        // Only the package the route intent targets is installed. The other map option is then
        // labelled as not installed, and picking it starts nothing.
        PackageInfo gaode = new PackageInfo();
        gaode.packageName = "com.autonavi.minimap";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gaode);
        click(screen.findViewById(R.id.warehouse_daohang));
        choose("百度地图(未安装，请先安装)");
        assertNull(shadowOf(screen).getNextStartedActivity());
        // The first choice closed the chooser, so the button is tapped again to reopen it.
        click(screen.findViewById(R.id.warehouse_daohang));
        choose("高德地图");
        Intent route = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.autonavi.minimap", route.getPackage());
        // The route URI carries warehouse 1's coordinates as dlat and dlon, latitude first.
        assertTrue(route.getDataString(), route.getDataString().contains("dlat=23.1291&dlon=113.3612"));
    }

    @Test
    public void unmanagedWarehouseGivesThePasswordAtOnce() throws Exception {
        WareHouseActivity screen = open("2");
        // For warehouse 2 the password panel opens without any authorisation dialog, and it shows
        // an eight-digit code.
        click(screen.findViewById(R.id.warehouse_mimabutton));
        TestSupport.waitFor(() -> screen.findViewById(R.id.warehouse_mimalayout).getVisibility() == View.VISIBLE);
        assertTrue(text(screen, R.id.warehouse_mima_text).matches("\\d{8}"));
        assertTrue(text(screen, R.id.warehouse_mimainfo).contains("有效截止时间："));
    }

    @Test
    public void managedWarehouseWantsTheManagersSmsCode() throws Exception {
        // an SMS that can't be sent is told as such, and the code may be asked for again
        TestSupport.stub("/stub/set.json?table=warehouse&id=1&phone=1370000000x");
        WareHouseActivity screen = open("1");
        click(screen.findViewById(R.id.warehouse_mimabutton));
        Dialog dialog = waitForDialog("请输入区域负责人\"陈经理\"\n手机号\"137****000x\"授权码");
        click(dialog.findViewById(R.id.sendbtn));
        TestSupport.waitFor(() -> "发送失败，请重试！".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed send the button reads its original label again, so the code can be
        // requested once more.
        assertEquals("发送", ((TextView) dialog.findViewById(R.id.sendbtn)).getText().toString());
        choose("取消");
        TestSupport.stub("/stub/set.json?table=warehouse&id=1&phone=13700000001");

        click(screen.findViewById(R.id.warehouse_mimabutton));
        dialog = waitForDialog("请输入区域负责人\"陈经理\"\n手机号\"137****0001\"授权码");
        click(dialog.findViewById(R.id.sendbtn));
        // After one successful send, a second tap only shows a toast and does not send again.
        TestSupport.waitFor(() -> "发送成功".equals(ShadowToast.getTextOfLatestToast()));
        click(dialog.findViewById(R.id.sendbtn));
        assertEquals("已经发送过一次", ShadowToast.getTextOfLatestToast());
        // Confirming with an empty input only shows a toast, and the dialog stays open.
        choose("确定");
        assertEquals("请输入授权码", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.input)).setText("wrong");
        choose("确定");
        waitForDialog("授权码不正确");
        choose("我知道了");
        // Dismissing the wrong-code message leaves the password panel hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.warehouse_mimalayout).getVisibility());

        click(screen.findViewById(R.id.warehouse_mimabutton));
        // The prompt text equals the earlier one, so the dialog is found by its send button label
        // instead.
        dialog = waitForDialog("发送");
        ((EditText) dialog.findViewById(R.id.input)).setText(TestSupport.smsCode("13700000001"));
        choose("确定");
        TestSupport.waitFor(() -> screen.findViewById(R.id.warehouse_mimalayout).getVisibility() == View.VISIBLE);
        assertTrue(text(screen, R.id.warehouse_mima_text).matches("\\d{8}"));
    }
}
