/*
 * Robolectric tests of the station flows: creating a station, the station hub, joining by
 * invitation QR code, and managing members and the invitation picture. The static helpers below
 * are shared with StationKeepingTest: they log in against the stub server, tap views and then run
 * the main looper, pick SelectDialog items, set dates, answer MessageDialogs and hand back gallery
 * pictures. Many flows go through several activities; since Robolectric only records activity
 * starts, the tests build each next screen from the recorded intent and pass results back with
 * receiveResult. Users come from the stub server: 13800000001 is the administrator of station 1,
 * 13800000003 an employee, and 13800000009 a newcomer added per test.
 */
package com.wellano.operations.station;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder;
import com.amap.api.maps.model.LatLng;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.pelmelin.support.data.cache.MemoryDiskCache;
import com.wellano.operations.OperationsApplication;
import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.CreateoidActivity;
import com.wellano.operations.activity.CreateoidActivity_0725;
import com.wellano.operations.activity.JoinGasstationActivity;
import com.wellano.operations.activity.MyGroupActivity;
import com.wellano.operations.activity.OidInfoActivity;
import com.wellano.operations.activity.QrcodeActivity;
import com.wellano.operations.activity.SelectLocationActivity;
import com.wellano.operations.api2.LoginManager;
import com.wellano.operations.model.login.UserInfo;
import com.wellano.operations.model.oid.OidInfo;
import com.wellano.operations.service.RefreshDataService;
import com.wellano.operations.storage.StoragePaths;
import com.wellano.stub.server.Server;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StationTest {

    /**
     * Set by each setUp of this class and of StationKeepingTest; it is the stub server the helpers
     * log in against.
     */
    static Server server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.prepare();
    }

    // ---- helpers shared by the station area's tests ----

    /** Logs in as LoginActivity does (user and login cached), then waits for the station's cache. */
    static void login(String phone) throws Exception {
        MemoryDiskCache cache = OperationsApplication.getApplication().getAppConfig();
        // Starts at -1 and is set to 0 only by a successful callback; any other code fails the
        // test at once through the AssertionError.
        int[] status = {-1};
        LoginManager.getInstance().login(phone, "123456", (code, msg, user) -> {
            if (code != 0) {
                throw new AssertionError(phone + ": " + msg);
            }
            // Caches the user and the login the way the login screen does, so later screens and
            // RefreshDataService find them.
            cache.put("userinfo", user);
            UserInfo.UserLoginInfo login = new UserInfo.UserLoginInfo();
            login.phone = phone;
            login.password = "123456";
            cache.put("logininfo", login);
            status[0] = code;
        });
        // Waits until the login has finished and either the user has no station or that station's
        // info is cached.
        TestSupport.waitFor(() -> status[0] == 0
                && (UserInfo.getInstance().getOil_id().isEmpty() || OidInfo.readCacheData() != null));
    }

    /** A station account of no station, logged in: certified (its id card checked by the reviewers) or not. */
    static void newcomer(boolean certified) throws Exception {
        // Adds a customer with no oilId, so the account belongs to no station; certified adds an
        // ID number and reviewedStatus 1, otherwise reviewedStatus is 0.
        TestSupport.stub("/stub/add.json?table=customer&typeId=1&phone=13800000009&password=123456&name=Zhao&level=1&status=0"
                + (certified ? "&idnumber=440106199505050055&reviewedStatus=1" : "&reviewedStatus=0"));
        login("13800000009");
    }

    /** Runs the re-login that the app queued on RefreshDataService (a JobIntentService runs nothing here). */
    static void refreshUser() throws Exception {
        // Saves the cached userinfo string first; the wait below ends only once the re-login has
        // replaced it, so a refresh that changes nothing in the cached user would not end the
        // wait.
        String before = OperationsApplication.getApplication().getAppConfig().getString("userinfo");
        // onHandleWork is protected, so it is called by reflection on a freshly created service.
        Method work = RefreshDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(RefreshDataService.class).create().get(),
                new Intent("RefreshDateService::UpdateUserInfo"));
        TestSupport.waitFor(() -> !before.equals(OperationsApplication.getApplication().getAppConfig().getString("userinfo"))
                && (UserInfo.getInstance().getOil_id().isEmpty() || OidInfo.readCacheData() != null));
    }

    static void idle() {
        // Runs every task queued on the main looper, so the effects of a tap have landed before
        // the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The message of the latest dialog, if it is a MessageDialog. */
    static String message() {
        // Returns "" when there is no dialog or the latest one has no basisdialog_context, so
        // callers can use equals without a null check.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.basisdialog_context);
        return message == null ? "" : message.getText().toString();
    }

    /** Taps a button of the latest MessageDialog. */
    static void answer(int button) {
        // Fails with a NullPointerException if no dialog has been shown yet.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /** Taps the row (again, while its list loads) until its SelectDialog offers the item, then picks it. */
    static void choose(Activity a, int row, int item) throws Exception {
        // Item 2, for example, needs at least three rows; until the list has loaded, each tap's
        // dialog is dismissed so the next try opens a fresh one.
        TestSupport.waitFor(() -> {
            a.findViewById(row).performClick();
            Dialog d = ShadowDialog.getLatestDialog();
            if (((ViewGroup) d.findViewById(R.id.dialog_select_layout)).getChildCount() > item) {
                return true;
            }
            d.dismiss();
            return false;
        });
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_layout)).getChildAt(item).performClick();
        idle();
    }

    /** Taps the row and sets today in the date picker it opens. */
    static void today(Activity a, int row) {
        // The DatePickerDialog opens on today's date, so pressing its positive button sets today.
        click(a, row);
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A PNG picture of one colour, as a file the gallery would hand on. */
    static Uri picture(int color) throws Exception {
        // The colour is part of the file name, so pictures of different colours do not overwrite
        // each other; Color.RED, which is -65536, gives pic--65536.png.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic-" + color + ".png");
        // Returns a 60 by 40 picture filled with one colour, so any pixel read back later shows
        // that colour.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Answers the app's last request for a result (and forgets that start). */
    static void answerRequest(Activity a, int resultCode, Intent data) {
        // A start for result is recorded both as a plain start and as a request; popping the plain
        // record keeps a later next() from returning this same screen.
        shadowOf(a).getNextStartedActivity();
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(request.intent, resultCode, data);
        idle();
    }

    /** Taps the photo, picks the gallery in its SelectDialog and hands back a picture of the colour. */
    static void photo(Activity a, int view, int color) throws Exception {
        // Index 1 of the photo SelectDialog is the gallery; the picture's Uri goes back as the
        // result data.
        choose(a, view, 1);
        answerRequest(a, Activity.RESULT_OK, new Intent().setData(picture(color)));
        ImageView image = a.findViewById(view);
        // The image loads asynchronously, so the wait ends when a drawable is set.
        TestSupport.waitFor(() -> image.getDrawable() != null);
    }

    // ---- 1. create a station ----

    @Test
    public void certifiedNewcomerCreatesAStationAndBecomesItsAdministrator() throws Exception {
        // The certified newcomer has no station, so the join screen offers creating one.
        newcomer(true);
        Activity join = Robolectric.buildActivity(JoinGasstationActivity.class).setup().get();
        click(join, R.id.join_addoid);
        Activity hub = TestSupport.next(join);
        click(hub, R.id.createoid0725_basisinfo);
        Activity form = TestSupport.next(hub);
        assertTrue(form instanceof OidInfoActivity);
        // An empty form is refused with text in oidinfo_errormsg rather than a dialog.
        click(form, R.id.oidinfo_button);
        assertEquals("加油站名称不能为空", text(form, R.id.oidinfo_errormsg));

        type(form, R.id.oidinfo_oidname_text, "珠江新站");
        // Type index 1 becomes the type name checked below; nature index 2 is stored as nature "2"
        // on the server.
        choose(form, R.id.oidinfo_type, 1);
        choose(form, R.id.oidinfo_xingzhi, 2);
        // Checking this box is stored as htkh "1".
        click(form, R.id.oidinfo_hetongyonghu_check);
        // The first province and city, then the second district, which give the address checked
        // below.
        choose(form, R.id.oidinfo_sheng, 0);
        choose(form, R.id.oidinfo_shi, 0);
        choose(form, R.id.oidinfo_qu, 1);
        click(form, R.id.oidinfo_lalo);
        // Snapshot of the bound services, compared once the map screen has been destroyed.
        List<ServiceConnection> bound = TestSupport.boundServices();
        ActivityController<SelectLocationActivity> mapScreen = Robolectric.buildActivity(
                SelectLocationActivity.class, shadowOf(form).getNextStartedActivity()).setup();
        SelectLocationActivity map = mapScreen.get();
        // Calls the map's click handler directly; the message shows latitude and longitude joined
        // by a colon.
        map.onMapClick(new LatLng(23.12, 113.32));
        assertEquals("经纬度坐标：23.12:113.32", text(map, R.id.selectlocation_msg));
        click(map, R.id.selectlocation_save);
        // The map's result is handed back to the form by hand, as Robolectric does not deliver it.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent,
                shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        // the map's location client ends with the screen, whether or not it had a fix
        mapScreen.pause().stop().destroy();
        assertEquals(bound, TestSupport.boundServices());
        type(form, R.id.oidinfo_address, "珠江东路8号");
        type(form, R.id.oidinfo_phone, "020-88888888");
        type(form, R.id.oidinfo_emil, "zj@example.com");
        photo(form, R.id.oidinfo_mentou, Color.RED);
        photo(form, R.id.oidinfo_zhizhao, Color.BLUE);
        type(form, R.id.oidinfo_threeisnumber, "914401010000000099");
        type(form, R.id.oidinfo_fuzerenname, "Zhao");
        // A 10-digit manager phone is refused; the 11-digit one entered next is accepted.
        type(form, R.id.oidinfo_fuzerenphone, "1380000000");
        click(form, R.id.oidinfo_button);
        assertEquals("负责人联系电话不能为空", text(form, R.id.oidinfo_errormsg));
        type(form, R.id.oidinfo_fuzerenphone, "13800000009");
        click(form, R.id.oidinfo_button);
        // The submit button's text is empty once the submission has finished.
        TestSupport.waitFor(() -> text(form, R.id.oidinfo_button).isEmpty());

        // The new role only reaches UserInfo after a re-login.
        refreshUser();
        assertTrue(UserInfo.getInstance().isAdministrator());
        OidInfo station = OidInfo.readCacheData();
        assertEquals("珠江新站", station.getName());
        assertEquals("加油加气站", station.getOidTypeName());
        assertEquals("1", station.getHtkh());
        assertEquals("广东省 广州市 越秀区 珠江东路8号", station.getProvince() + " " + station.getCity() + " "
                + station.getArea() + " " + station.getAddress());
        assertEquals("Zhao 13800000009 914401010000000099", station.getMaster() + " " + station.getMasterPhone()
                + " " + station.getBusinessLicense_num());
        // On the server the location is stored as "23.12,113.32", with a comma rather than the
        // colon the map screen showed.
        assertTrue(TestSupport.stub("/stub/list.json?table=oilStation").contains("\"nature\":\"2\",\"businesslicenseNum\":\"914401010000000099\"")
                && TestSupport.stub("/stub/list.json?table=oilStation").contains("\"latitudeAndLongitude\":\"23.12,113.32\""));
        // The top-left pixel of each uploaded picture matches its colour, showing that the door
        // photo and the licence went to their own fields.
        try (InputStream in = new URL(station.getImgUrl()).openStream()) {
            assertEquals(Color.RED, BitmapFactory.decodeStream(in).getPixel(0, 0));
        }
        try (InputStream in = new URL(station.getBusinessLicense_imgPath()).openStream()) {
            assertEquals(Color.BLUE, BitmapFactory.decodeStream(in).getPixel(0, 0));
        }
        // back on the hub, the team row now opens the station's members
        shadowOf(hub).receiveResult(new Intent(hub, OidInfoActivity.class), Activity.RESULT_CANCELED, null);
        click(hub, R.id.createoid0725_team);
        assertTrue(TestSupport.next(hub) instanceof MyGroupActivity);
    }

    @Test
    public void draftKeepsWhatTheScreenSavesUnderItsKeys() throws Exception {
        newcomer(true);
        ActivityController<OidInfoActivity> screen = Robolectric.buildActivity(OidInfoActivity.class).setup();
        type(screen.get(), R.id.oidinfo_oidname_text, "草稿站");
        click(screen.get(), R.id.oidinfo_hetongyonghu_check);
        type(screen.get(), R.id.oidinfo_fuzerenphone, "13800000009");
        // The first save writes a draft; deleting it lets the saves below prove on their own
        // whether they write one.
        click(screen.get(), R.id.oidinfo_button_save);
        File draft = new File(TestSupport.DATA, "OidInfoActivity.draft");
        assertTrue(draft.delete());
        // the door photo from the camera, after the system rebuilt the form
        choose(screen.get(), R.id.oidinfo_mentou, 0);
        OidInfoActivity form = TestSupport.cameraAnswersRebuiltScreen(screen);
        TestSupport.waitFor(() -> TestSupport.shotByCamera(form.findViewById(R.id.oidinfo_mentou)));
        // the photo can't be stored: the save ends with the form's error and writes no draft
        TestSupport.offline(true);
        click(form, R.id.oidinfo_button_save);
        TestSupport.waitFor(() -> form.findViewById(R.id.oidinfo_errormsg).getVisibility() == View.VISIBLE);
        assertFalse(form.isLoadingShown());
        assertFalse(draft.exists());
        TestSupport.offline(false);
        click(form, R.id.oidinfo_button_save);
        // Back online, the same save writes the draft file.
        TestSupport.waitFor(draft::exists);
        // A fresh form loads the draft: the checkbox comes back checked.
        Activity reopened = Robolectric.buildActivity(OidInfoActivity.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.oidinfo_hetongyonghu_check)).isChecked());
        // every other field is kept under one emptied key: the last one written, the manager's phone, fills them all
        assertEquals("13800000009", text(reopened, R.id.oidinfo_fuzerenphone));
        assertEquals("13800000009", text(reopened, R.id.oidinfo_oidname_text));
    }

    // ---- 2, 3. the station hub and the station's info ----

    @Test
    public void hubOpensTheAdministratorsStationAndTeam() throws Exception {
        // The administrator's hub shows the qualification row.
        login("13800000001");
        Activity hub = Robolectric.buildActivity(CreateoidActivity_0725.class).setup().get();
        assertEquals(View.VISIBLE, hub.findViewById(R.id.createoid0725_qualification).getVisibility());
        click(hub, R.id.createoid0725_basisinfo);
        Activity info = TestSupport.next(hub);
        assertTrue(info instanceof OidInfoActivity);
        // the demo station's review status ("认证通过") is none of the screen's (emptied) statuses:
        // no draft button, and the form has nothing to submit
        assertEquals(View.INVISIBLE, info.findViewById(R.id.oidinfo_button_save).getVisibility());
        // performClick returns false because no click listener is attached to the submit button.
        assertFalse(info.findViewById(R.id.oidinfo_button).performClick());
        // equipment opens only for an (emptied) review status: a message, no screen
        click(hub, R.id.createoid0725_equipment);
        // No activity start was recorded.
        assertNull(shadowOf(hub).getNextStartedActivity());
        click(hub, R.id.createoid0725_team);
        assertTrue(TestSupport.next(hub) instanceof MyGroupActivity);
    }

    @Test
    public void employeeSeesTheStationReadOnly() throws Exception {
        // An employee's hub hides the qualification row, and basis info opens the read-only
        // station card with the join button gone.
        login("13800000003");
        Activity hub = Robolectric.buildActivity(CreateoidActivity_0725.class).setup().get();
        assertEquals(View.GONE, hub.findViewById(R.id.createoid0725_qualification).getVisibility());
        click(hub, R.id.createoid0725_basisinfo);
        Activity info = TestSupport.next(hub);
        assertEquals("天河示范加油站", text(info, R.id.joinoidinfo_name));
        assertEquals("广东省 广州市 天河区 天河路1号", text(info, R.id.joinoidinfo_address));
        assertEquals(View.GONE, info.findViewById(R.id.joinoidinfo_button).getVisibility());
    }

    @Test
    public void uncertifiedUserIsToldToCertifyFirst() throws Exception {
        newcomer(false);
        Activity hub = Robolectric.buildActivity(CreateoidActivity_0725.class).setup().get();
        Activity join = Robolectric.buildActivity(JoinGasstationActivity.class).setup().get();
        // Each entry gives the screen (0 for the hub, 1 for the join screen) and the view to tap;
        // every tap shows the same toast and starts nothing.
        for (int[] row : new int[][] {{0, R.id.createoid0725_basisinfo}, {0, R.id.createoid0725_team}, {1, R.id.join_joinoid}}) {
            Activity screen = row[0] == 0 ? hub : join;
            click(screen, row[1]);
            assertEquals("请先进行实名认证", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(screen).getNextStartedActivity());
        }
    }

    @Test
    public void olderCreateFormsPickersWork() throws Exception {
        ActivityController<CreateoidActivity> screen = Robolectric.buildActivity(CreateoidActivity.class).setup();
        Activity form = screen.get();
        // Choosing a city before a province is refused by a toast.
        click(form, R.id.createoid_shi);
        assertEquals("请先设置油站所在省份", ShadowToast.getTextOfLatestToast());
        // Province index 1, city index 0 and type index 2 give the three texts checked below.
        choose(form, R.id.createoid_sheng, 1);
        choose(form, R.id.createoid_shi, 0);
        choose(form, R.id.createoid_type, 2);
        assertEquals("浙江省 杭州市 加气站", text(form, R.id.createoid_sheng_text) + " "
                + text(form, R.id.createoid_shi_text) + " " + text(form, R.id.createoid_type_text));
        // the licence photo from the camera, after the system rebuilt the form
        choose(form, R.id.createoid_zhizhao, 0);
        // The older form must also survive being rebuilt by the camera, with the shot shown
        // afterwards.
        Activity rebuilt = TestSupport.cameraAnswersRebuiltScreen(screen);
        TestSupport.waitFor(() -> TestSupport.shotByCamera(rebuilt.findViewById(R.id.createoid_zhizhao)));
    }

    // ---- 4. join a station by its invitation QR ----

    static Uri qrPicture(String text) throws Exception {
        // Encodes the text into a 300-pixel QR code as a PNG; the file name is fixed, so each call
        // overwrites the last picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "invitation.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            QRCodeEncoder.syncEncodeQRCode(text, 300).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void newcomerJoinsAStationByAPictureOfItsInvitation() throws Exception {
        // Logs in as the administrator only to read station 1's invitation data; the newcomer then
        // logs in over it.
        login("13800000001");
        Uri invitation = qrPicture(OidInfo.readCacheData().getQrCodeData());
        newcomer(true);
        Activity join = Robolectric.buildActivity(JoinGasstationActivity.class).setup().get();
        click(join, R.id.join_joinoid);
        Activity scanner = TestSupport.next(join);
        assertTrue(scanner instanceof QrcodeActivity);
        // The scanner asks the gallery for a picture and is answered with the QR code's picture.
        click(scanner, R.id.qrcode_openOnFile);
        answerRequest(scanner, Activity.RESULT_OK, new Intent().setData(invitation));
        // Decoding runs off the UI thread, so the test waits for the scanner to finish with its
        // result.
        TestSupport.waitFor(scanner::isFinishing);
        shadowOf(join).receiveResult(shadowOf(join).getNextStartedActivityForResult().intent,
                shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The station card starts asynchronously, after the station has been looked up from the
        // code.
        TestSupport.waitFor(() -> shadowOf(join).peekNextStartedActivity() != null);
        Activity card = TestSupport.next(join);
        assertEquals("天河示范加油站", text(card, R.id.joinoidinfo_name));
        click(card, R.id.joinoidinfo_button);
        TestSupport.waitFor(() -> message().equals("加入加油站成功"));
        answer(R.id.basisdialog_buttonleft);
        assertTrue(card.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        // After joining, the newcomer belongs to station 1 as a member, not as the administrator.
        assertEquals("1", UserInfo.getInstance().getOil_id());
        assertFalse(UserInfo.getInstance().isAdministrator());
        TestSupport.waitFor(() -> OidInfo.readCacheData() != null);
        // The card's OK result also closes the join screen.
        shadowOf(join).receiveResult(card.getIntent(), Activity.RESULT_OK, null);
        assertTrue(join.isFinishing());
    }

    @Test
    public void expiredOrForeignCodesAreRefused() throws Exception {
        login("13800000001");
        String invitation = OidInfo.readCacheData().getQrCodeData();
        Activity join = Robolectric.buildActivity(JoinGasstationActivity.class).setup().get();
        click(join, R.id.join_joinoid);
        Intent scan = shadowOf(join).getNextStartedActivity();
        // Moves the stamp to one second past five minutes ago; with now at T milliseconds, it
        // becomes T minus 301000.
        String stale = invitation.replaceFirst("stamp=\\d+", "stamp=" + (System.currentTimeMillis() - 5 * 60000 - 1000));
        String[][] cases = {{stale, "二维码已过期。"}, {"https://example.com/", "您扫描的不是加油站邀请二维码."}};
        for (String[] c : cases) {
            // Each code is fed straight in as the scanner's result, with no scanner run.
            shadowOf(join).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("QrcodeActivity::result", c[0]));
            idle();
            assertEquals(c[1], message());
            // A refused code starts no screen.
            assertNull(shadowOf(join).getNextStartedActivity());
        }
    }

    // ---- 5. members and the invitation QR ----

    /** The member row of that name. */
    static View row(RecyclerView list, String name) {
        // Searches the rows on screen by their name text and fails the test if none matches.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.item_grouppope_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static String level(RecyclerView list, String name) {
        // Reads the row's second text, which shows the member's role.
        return ((TextView) row(list, name).findViewById(R.id.item_grouppope_name_2)).getText().toString();
    }

    /** Swipes the row's menu open and taps its item. */
    static void menu(View row, int item) {
        ((SwipeMenuLayout) row).smoothOpenRightMenu(0);
        row.computeScroll();
        ((ViewGroup) row.findViewById(com.yanzhenjie.recyclerview.swipe.R.id.swipe_right)).getChildAt(item).performClick();
        idle();
    }

    @Test
    public void administratorListsRefreshesAndHandsOverTheRole() throws Exception {
        login("13800000001");
        Activity group = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
        RecyclerView list = group.findViewById(R.id.group_list);
        // The station starts with two members.
        TestSupport.waitFor(() -> list.getChildCount() == 2);
        // Adds a third member to station 1 on the server; the pull-to-refresh below must bring
        // that member into the list as an employee.
        TestSupport.stub("/stub/add.json?table=customer&typeId=1&phone=13800000008&password=123456&name=Qian&level=1&oilId=1&status=0");
        TestSupport.pull(group.findViewById(R.id.group_smartsefreshlayout));
        TestSupport.waitFor(() -> list.getChildCount() == 3);
        assertEquals("员工", level(list, "Qian"));
        // Item 0 of the administrator's own row is refused with a toast.
        menu(row(list, "张站长"), 0);
        assertEquals("不能对自己转移或删除操作", ShadowToast.getTextOfLatestToast());
        menu(row(list, "王员工"), 0);
        // On the other member's row, item 0 asks for confirmation, given with the right button.
        answer(R.id.basisdialog_buttonright);
        TestSupport.waitFor(() -> "移交管理员成功".equals(ShadowToast.getTextOfLatestToast()));
        // The roles swap in the list: the other member becomes administrator and the current user
        // an employee.
        TestSupport.waitFor(() -> level(list, "王员工").equals("管理员"));
        assertEquals("员工", level(list, "张站长"));
        // RESULT_OK is set so the screen that opened the list can react to the change.
        assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
        // After a re-login, the user is no longer the administrator.
        refreshUser();
        assertFalse(UserInfo.getInstance().isAdministrator());
    }

    /** Stands in for the gallery's media provider (Robolectric's own refuses the "_data" column). */
    public static class Gallery extends ContentProvider {
        /**
         * Holds the values of the last insert, so the test can read the path of the saved picture.
         */
        static ContentValues row;

        @Override public boolean onCreate() { return true; }
        /**
         * Records the values and returns the table Uri with "/1" appended, as the insert's new
         * row.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { row = values; return Uri.withAppendedPath(uri, "1"); }
        /**
         * The other operations do nothing and return null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static String decode(Bitmap picture) throws Exception {
        // Reads the ARGB pixels, binarizes them and decodes them with ZXing, which throws
        // NotFoundException when it finds no code.
        int w = picture.getWidth(), h = picture.getHeight();
        int[] pixels = new int[w * h];
        picture.getPixels(pixels, 0, w, 0, 0, w, h);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(w, h, pixels)))).getText();
    }

    @Test
    public void invitationQrIsShownAndSavedAsAPicture() throws Exception {
        login("13800000001");
        // Registers Gallery under the "media" authority, so the picture saved through MediaStore
        // reaches it.
        Robolectric.setupContentProvider(Gallery.class, "media");
        Activity group = Robolectric.buildActivity(MyGroupActivity.class).setup().get();
        click(group, R.id.group_createqrcode);
        Activity qr = TestSupport.next(group);
        assertEquals("天河示范加油站", text(qr, R.id.groupqrcode_name));
        ImageView image = qr.findViewById(R.id.groupqrcode_image);
        TestSupport.waitFor(() -> image.getDrawable() != null);
        String code = decode(((BitmapDrawable) image.getDrawable()).getBitmap());
        // The shown code must match the invitation pattern, with a numeric stamp.
        assertTrue(code, code.matches("OidInfo\\?stamp=\\d+&=1"));
        // the picture is drawn off the UI thread, which goes on with other work meanwhile
        File picture = new File(StoragePaths.getSubFilePath("", "1.png"));
        // Deleting the old file first means the existence check below only sees this save.
        picture.delete();
        qr.findViewById(R.id.groupqrcode_save).performClick();
        // Polls in real time for up to 10 seconds, because the file is written from another thread
        // and idling the looper would not bring it; the wait for the toast follows either way.
        for (long end = System.currentTimeMillis() + 10000; !picture.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        TestSupport.waitFor(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // The saved picture's path is read from the _data column that Gallery recorded.
        String path = Gallery.row.getAsString(MediaStore.Images.Media.DATA);
        assertTrue(decode(BitmapFactory.decodeFile(path)).matches("OidInfo\\?stamp=\\d+&=1"));
        assertEquals(View.VISIBLE, qr.findViewById(R.id.groupqrcode_save).getVisibility());
        // the save button was hidden while the picture was drawn
        View save = qr.findViewById(R.id.groupqrcode_save);
        // If the button had been drawn into the picture, the pixel two in from its top-left corner
        // would be the primary colour.
        int[] at = new int[2];
        save.getLocationInWindow(at);
        assertNotEquals(qr.getResources().getColor(R.color.colorPrimary),
                BitmapFactory.decodeFile(path).getPixel(at[0] + 2, at[1] + 2));
    }
}
