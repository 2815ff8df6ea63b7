/*
 * Covers the profile edit screen, picking the server address, the about screen and the report
 * screen, reusing AccountTest's static helpers. setUp stores the server handle in
 * AccountTest.server because those helpers read it there. Photos come either from the first picker
 * row, answered through TestSupport.cameraAnswersRebuiltScreen, or from the second row, answered
 * by pick with a downloaded picture; waiting for a drawable confirms each one loaded.
 * RefreshDataService jobs are run by calling onHandleWork reflectively. Results are checked
 * through the app config, UserInfo, toasts and the stub's list endpoint.
 */
package com.wellano.operations.account;

import static com.wellano.operations.account.AccountTest.choose;
import static com.wellano.operations.account.AccountTest.closeDialog;
import static com.wellano.operations.account.AccountTest.dialogMessage;
import static com.wellano.operations.account.AccountTest.login;
import static com.wellano.operations.account.AccountTest.pick;
import static com.wellano.operations.account.AccountTest.start;
import static com.wellano.operations.account.AccountTest.startedClass;
import static com.wellano.operations.account.AccountTest.tap;
import static com.wellano.operations.account.AccountTest.text;
import static com.wellano.operations.account.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.AboutActivity;
import com.wellano.operations.activity.ImageViewActivity;
import com.wellano.operations.activity.LoginActivity;
import com.wellano.operations.activity.LoginReigsterActivity;
import com.wellano.operations.activity.ReportActivity;
import com.wellano.operations.activity.SelectRequestActivity;
import com.wellano.operations.activity.UpdateUserInfoActivity;
import com.wellano.operations.activity.WebViewActivity;
import com.wellano.operations.model.login.UserInfo;
import com.wellano.operations.model.update.UpdateApplication;
import com.pelmelin.support.nickView.IKNinePhotoView;
import com.wellano.operations.request.RequestAddressManager;
import com.wellano.operations.service.RefreshDataService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileWriter;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Before
    public void setUp() throws Exception {
        // AccountTest's helpers read the static AccountTest.server, so it must be set here and not
        // in a field of this class.
        AccountTest.server = TestSupport.prepare();
    }

    private static boolean drawn(Activity a, int id) {
        return ((ImageView) a.findViewById(id)).getDrawable() != null;
    }

    /** Holds the view pressed for the given time (the screen reads the wall clock). */
    private static void hold(View view, long millis) throws Exception {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Thread.sleep(millis);
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the refresh service's job for the action (a JobIntentService doesn't run by itself here). */
    private static void refresh(String action) throws Exception {
        // onHandleWork is not public, so it is reached reflectively; a new service instance is
        // created for each call, and the intent's action selects the job.
        Method work = RefreshDataService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(Robolectric.buildService(RefreshDataService.class).create().get(), new Intent(action));
    }

    @Test
    public void profileEditUploadsThePhotosAndShowsTheChange() throws Exception {
        // A new account: the demo accounts are reviewed, which locks their profile.
        TestSupport.register("13800000066", "abc123");
        login("13800000066", "abc123");
        ActivityController<UpdateUserInfoActivity> screen = Robolectric.buildActivity(UpdateUserInfoActivity.class).setup();
        // The back-side photo is filled first through the camera row, which rebuilds the screen;
        // edit is the rebuilt activity.
        tap(screen.get(), R.id.updateuserinfo_sfzfanmian);
        choose(null, 0);
        UpdateUserInfoActivity edit = TestSupport.cameraAnswersRebuiltScreen(screen);
        TestSupport.waitFor(() -> drawn(edit, R.id.updateuserinfo_sfzfanmian));
        assertEquals("13800000066", text(edit, R.id.updateuserinfo_phone));
        int[] photos = {R.id.updateuserinfo_image, R.id.updateuserinfo_sfzzhengmian, R.id.updateuserinfo_sfzfanmian};
        // Each photo is then replaced from the gallery; naming the picture after the view id gives
        // every slot a distinct file.
        for (int photo : photos) {
            tap(edit, photo);
            choose(null, 1);
            pick(edit, "photo" + photo);
            TestSupport.waitFor(() -> drawn(edit, photo));
        }
        type(edit, R.id.updateuserinfo_username, "钱站长");
        tap(edit, R.id.updateuserinfo_check1);
        // a city without districts goes without one
        tap(edit, R.id.updateuserinfo_sheng);
        choose("广东省");
        tap(edit, R.id.updateuserinfo_shi);
        choose("东莞市");
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        type(edit, R.id.updateuserinfo_shenfenzheng, "440106199002020029");
        // Saving first with a city and no district shows the confirmation dialog; its right button
        // leaves the screen open so the full region can be picked.
        tap(edit, R.id.updateuserinfo_savebutton);
        assertTrue(dialogMessage().contains("审核通过将无法修改"));
        ShadowDialog.getLatestDialog().findViewById(R.id.basisdialog_buttonright).performClick();
        AccountTest.pickRegion(edit, R.id.updateuserinfo_sheng, R.id.updateuserinfo_shi, R.id.updateuserinfo_qu);

        type(edit, R.id.updateuserinfo_shenfenzheng, "440106199002020028");
        // This ID number is refused at once with a dialog whose message is empty, before any
        // confirmation is offered.
        tap(edit, R.id.updateuserinfo_savebutton);
        assertEquals("", dialogMessage());
        closeDialog();

        type(edit, R.id.updateuserinfo_shenfenzheng, "440106199002020029");
        tap(edit, R.id.updateuserinfo_savebutton);
        assertTrue(dialogMessage().contains("审核通过将无法修改"));
        // The left button confirms; a second dialog with an empty message arrives after the save,
        // and closing it finishes the screen.
        closeDialog();
        TestSupport.waitFor(() -> "".equals(dialogMessage()));
        closeDialog();
        assertTrue(edit.isFinishing());

        // The background re-login the screen asks for, then the profile as the screen shows it again.
        OperationsApplication.getApplication().getAppConfig().remove("userinfo");
        refresh("RefreshDateService::UpdateUserInfo");
        TestSupport.waitFor(() -> OperationsApplication.getApplication().getAppConfig().get("userinfo") != null);
        UpdateUserInfoActivity again = start(UpdateUserInfoActivity.class);
        assertEquals("钱站长", text(again, R.id.updateuserinfo_username));
        assertEquals("天河区", text(again, R.id.updateuserinfo_qu));
        assertEquals("440106199002020029", text(again, R.id.updateuserinfo_shenfenzheng));
        // The stored back-side image path ends with the third uploaded file.
        assertTrue(UserInfo.getInstance().getIdImgPath_F().contains("/files/3."));
    }

    @Test
    public void serverAddressIsPickedFromTheListAndLogsOut() throws Exception {
        login("13800000001", "123456");
        // A one-line .reqlist file names the server's address list, so the selection screen shows
        // exactly one row.
        try (FileWriter list = new FileWriter(TestSupport.DATA + "/.reqlist")) {
            list.write(AccountTest.server.baseUrl() + "/requestAddress.json\n");
        }
        LoginActivity login = start(LoginActivity.class);
        hold(login.findViewById(R.id.login_imageView), 0);
        assertNull(startedClass(login));
        hold(login.findViewById(R.id.login_imageView), 3000);
        SelectRequestActivity select = (SelectRequestActivity) TestSupport.next(login);
        RecyclerView list = select.findViewById(R.id.selectrequest_list);
        TestSupport.waitFor(() -> list.getChildCount() == 1);
        // Choosing an address logs out: the landing screen starts, both cached entries are
        // cleared, and the chosen base URL is saved.
        list.getChildAt(0).performClick();

        assertEquals(LoginReigsterActivity.class.getName(), startedClass(select));
        assertNull(OperationsApplication.getApplication().getAppConfig().get("userinfo"));
        assertNull(OperationsApplication.getApplication().getAppConfig().get("logininfo"));
        assertEquals(AccountTest.server.baseUrl(), RequestAddressManager.loadAddress());
        assertEquals("本地后台替身", RequestAddressManager.getAddressInfo().getName());
    }

    @Test
    public void aboutShowsVersionServerAndOpensItsPages() throws Exception {
        // The about screen reads UpdateApplication, so the job must have filled it before the
        // screen starts.
        refresh("RefreshDateService::UpdateApplication");
        TestSupport.waitFor(() -> UpdateApplication.Companion.getInstance() != null);
        AboutActivity about = start(AboutActivity.class);
        assertEquals("1.3.3", text(about, R.id.about_versionname));
        assertTrue(text(about, R.id.about_appname).endsWith("(stand-in)"));

        // Rows and page paths are paired by index; TestSupport.next consumes each started page, so
        // the next tap is checked in isolation.
        int[] rows = {R.id.about_banben, R.id.about_lianxiwomen, R.id.about_falv};
        String[] pages = {"/html/version.html", "/html/contact.html", "/html/law.html"};
        for (int i = 0; i < rows.length; i++) {
            tap(about, rows[i]);
            Activity page = TestSupport.next(about);
            assertTrue(page instanceof WebViewActivity);
            assertTrue(page.getIntent().getStringExtra("WebViewActivity::url").endsWith(pages[i]));
        }
        tap(about, R.id.about_report);
        assertEquals(ReportActivity.class.getName(), startedClass(about));
    }

    @Test
    public void reportIsSentWithItsPhotos() throws Exception {
        login("13800000001", "123456");
        ReportActivity report = start(ReportActivity.class);
        // An empty report is refused by toast on the device, without a server call.
        tap(report, R.id.report_button);
        assertEquals("不能输入空的举报信息。", ShadowToast.getTextOfLatestToast());

        IKNinePhotoView photos = report.findViewById(R.id.report_imagelist);
        for (String name : new String[] {"fault-a", "fault-b"}) {
            tap(report, R.id.report_addimage);
            choose("相册");
            pick(report, name);
        }
        TestSupport.waitFor(() -> photos.getChildCount() == 2 && ((ImageView) photos.getChildAt(1)).getDrawable() != null);
        // A long click removes the photo, leaving one child; a plain click on the remaining photo
        // opens the zoom screen with its file path.
        photos.getChildAt(1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, photos.getChildCount());
        photos.getChildAt(0).performClick();
        Activity zoom = TestSupport.next(report);
        assertTrue(zoom instanceof ImageViewActivity);
        assertTrue(zoom.getIntent().getStringExtra("ImageViewActivity::ImagePath").endsWith("fault-a.png"));

        TestSupport.waitFor(() -> ((ImageView) photos.getChildAt(0)).getDrawable() != null);
        type(report, R.id.report_text, "加油机漏油无人处理");
        tap(report, R.id.report_button);
        // On success the text is cleared, and the stub's inform table holds the record with the
        // single uploaded image.
        TestSupport.waitFor(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(report, R.id.report_text));
        String informs = TestSupport.stub("/stub/list.json?table=inform");
        assertTrue(informs, informs.contains("加油机漏油无人处理") && informs.matches("(?s).*\"imgUrl\":\"[^\",]*/files/1\\.png\".*"));

        // three photos hide the add button; a photo that can't be stored stops the report
        for (String name : new String[] {"fault-a", "fault-b", "fault-c"}) {
            tap(report, R.id.report_addimage);
            choose("相册");
            pick(report, name);
        }
        assertEquals(View.INVISIBLE, report.findViewById(R.id.report_addimage).getVisibility());
        TestSupport.waitFor(() -> photos.getChildCount() == 3 && ((ImageView) photos.getChildAt(2)).getDrawable() != null);
        type(report, R.id.report_text, "油枪损坏");
        TestSupport.offline(true);
        tap(report, R.id.report_button);
        // An upload failure stops the report before it is created; once back online, the same
        // photos are sent and the add button shows again.
        TestSupport.waitFor(() -> "图片上传失败，请重试".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(TestSupport.stub("/stub/list.json?table=inform").contains("油枪损坏"));
        TestSupport.offline(false);
        tap(report, R.id.report_button);
        TestSupport.waitFor(() -> "创建成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, report.findViewById(R.id.report_addimage).getVisibility());
    }
}
