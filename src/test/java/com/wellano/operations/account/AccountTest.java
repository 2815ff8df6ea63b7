/*
 * Drives the account screens under Robolectric: the landing screen, login, the three registration
 * steps, the forgotten and changed password screens, and the error screen. Each test talks to the
 * server handle that TestSupport.prepare returns. Static helpers start activities, type into
 * fields, click and then drain the main looper, read the top dialog or the next started intent,
 * and answer pickers and gallery requests; ProfileTest imports them. Where a result only comes
 * back later, tests poll with TestSupport.waitFor instead of asserting straight after a tap.
 * loginStatus calls LoginManager directly, so a test can check whether the server accepts a
 * password without touching the UI.
 */
package com.wellano.operations.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wellano.operations.OperationsApplication;
import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.Forget0Activity;
import com.wellano.operations.activity.Forget1Activity;
import com.wellano.operations.activity.HomeActivity;
import com.wellano.operations.activity.LoginActivity;
import com.wellano.operations.activity.LoginReigsterActivity;
import com.wellano.operations.activity.Register1Activity;
import com.wellano.operations.activity.Register2Activity;
import com.wellano.operations.activity.Register3Activity;
import com.wellano.operations.activity.TestErrorActivity;
import com.wellano.operations.api2.LoginManager;
import com.wellano.operations.model.login.UserInfo;
import com.wellano.stub.server.Server;
import com.pelmelin.support.http.HttpManager;
import com.pelmelin.support.http.OkHttpRequester;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import org.json.JSONObject;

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
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Static so the static helpers and ProfileTest share one handle; picture() builds its download
     * URLs from server.baseUrl().
     */
    static Server server;

    @Before
    public void setUp() throws Exception {
        // Replaced before every test, so no test depends on another test's server state.
        server = TestSupport.prepare();
    }

    // ---- shared steps of the account tests ----

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs the activity through create, start, resume and visible, so its views exist
        // and findViewById works at once.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static <T extends Activity> T start(Class<T> type) {
        // An explicit intent naming the class itself, for screens that need no extras.
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /**
     * The cast fails with ClassCastException if the id is not an EditText, which surfaces a wrong
     * id immediately.
     */
    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idling the main looper runs whatever the click posted, such as a started activity or a
        // shown dialog, before the test looks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String startedClass(Activity a) {
        // Peeking leaves the intent queued, so a later getNextStartedActivity still returns it;
        // null means nothing has been started yet.
        Intent next = shadowOf(a).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The message of the dialog on top (a MessageDialog), or null. */
    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null if no dialog was shown, if the latest one is no longer showing, or if it has no
        // message view, as with a SelectDialog.
        TextView message = d == null || !d.isShowing() ? null : d.findViewById(R.id.basisdialog_context);
        return message == null ? null : message.getText().toString();
    }

    /** Taps the left (first) button of the MessageDialog on top. */
    static void closeDialog() {
        // Assumes a dialog exists; with none, getLatestDialog returns null and this throws.
        ShadowDialog.getLatestDialog().findViewById(R.id.basisdialog_buttonleft).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a SelectDialog that offers the item (by text, or by place when text is null), then taps it. */
    static void choose(String item, int place) throws Exception {
        // A one-element array because the lambda can only capture effectively final locals but
        // must hand back the view it found.
        View[] found = {null};
        TestSupport.waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            ViewGroup items = d == null || !d.isShowing() ? null : d.findViewById(R.id.dialog_select_layout);
            for (int i = 0; items != null && i < items.getChildCount(); i++) {
                // With item null the row is matched by index, and the TextView cast is never
                // reached; otherwise rows match by text and the last match wins. For example,
                // choose(null, 1) taps the second row.
                if (item == null ? i == place : ((TextView) items.getChildAt(i)).getText().toString().equals(item)) {
                    found[0] = items.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        // Non-null here, because waitFor only returns once the lambda has stored a row.
        found[0].performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(String item) throws Exception {
        // An index of -1 never matches a row, so only the text decides.
        choose(item, -1);
    }

    /** Province, city and district through the region pickers (/utils/selectList.json). */
    static void pickRegion(Activity a, int province, int city, int district) throws Exception {
        tap(a, province);
        choose("广东省");
        tap(a, city);
        choose("广州市");
        // Waits for the city picker to close before tapping the district row; otherwise choose
        // would look in the city dialog, which would still be on top.
        TestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        tap(a, district);
        choose("天河区");
    }

    /** A picture on the phone, as the gallery hands it back. */
    static Intent picture(String name) throws Exception {
        // The file sits in the app's cache dir under a name-based file name, and REPLACE_EXISTING
        // lets a test pick the same picture twice.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (InputStream in = new URL(server.baseUrl() + "/img/" + name + ".png").openStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The result carries a file URI as its data, the shape of a gallery answer.
        return new Intent().setData(Uri.fromFile(file));
    }

    /** Answers the gallery the activity opened last with a picture. */
    static void pick(Activity a, String name) throws Exception {
        // getNextStartedActivity removes the intent from the queue; the action check makes the
        // test fail right here if the screen opened something other than a content picker.
        Intent gallery = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        // Delivers the picture to the activity's onActivityResult as a RESULT_OK answer.
        shadowOf(a).receiveResult(gallery, Activity.RESULT_OK, picture(name));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in through the login screen; returns the screen it started (the home screen). */
    static Intent login(String phone, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_password, password);
        tap(login, R.id.login_loginbutton);
        // The login screen navigates only after the server answers, so this polls until an intent
        // appears.
        TestSupport.waitFor(() -> startedClass(login) != null);
        assertTrue(login.isFinishing());
        return shadowOf(login).getNextStartedActivity();
    }

    static int loginStatus(String phone, String password) throws Exception {
        // -1 is the "not yet answered" marker; the callback overwrites it with the server's code.
        // These tests treat 0 as accepted and 1 as refused.
        int[] status = {-1};
        LoginManager.getInstance().login(phone, password, (code, msg, info) -> status[0] = code);
        TestSupport.waitFor(() -> status[0] != -1);
        return status[0];
    }

    // ---- jobs ----

    @Test
    public void landingButtonsOpenLoginAndRegistration() throws Exception {
        LoginReigsterActivity landing = start(LoginReigsterActivity.class);
        tap(landing, R.id.loginregiater_login);
        assertEquals(LoginActivity.class.getName(), startedClass(landing));
        // Consumes the login intent, so the next peek sees the registration intent instead of this
        // stale one.
        shadowOf(landing).getNextStartedActivity();
        tap(landing, R.id.loginregiater_register);
        assertEquals(Register1Activity.class.getName(), startedClass(landing));
    }

    @Test
    public void loginOpensHomeAndCachesTheAccount() throws Exception {
        // login() returns the intent for the home screen; the phone and password are then read
        // back from the cached user data.
        assertEquals(HomeActivity.class.getName(), login("13800000001", "123456").getComponent().getClassName());
        assertEquals("13800000001", UserInfo.getInstance().getPhone());
        assertEquals("123456", UserInfo.UserLoginInfo.getCacheData().password);
        // the user's cached details leave the password out
        assertFalse(new JSONObject(OperationsApplication.getApplication().getAppConfig().get("userinfo")).has("password"));
        // a second login's session replaces the first one's: one session cookie is sent
        assertEquals(0, loginStatus("13800000001", "123456"));
        // OkHttpRequester keeps its client in a private field, so it is read by reflection to
        // reach the cookie jar.
        Field client = OkHttpRequester.class.getDeclaredField("client");
        client.setAccessible(true);
        // After two logins the jar still yields exactly one cookie for the login URL, so the
        // second session replaced the first.
        assertEquals(1, ((OkHttpClient) client.get(HttpManager.getHttpClient())).cookieJar()
                .loadForRequest(HttpUrl.parse(server.baseUrl() + "/customer/login.json")).size());
    }

    @Test
    public void loginRefusesShortAndWrongPasswordsAndNonStationAccounts() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.login_phone, "13800000001");
        // A five-character password is refused on the device: the message is already set when tap
        // returns, with no wait.
        type(login, R.id.login_password, "12345");
        tap(login, R.id.login_loginbutton);
        assertEquals("密码不符合规则。", text(login, R.id.login_errormsg));

        // Seven characters pass the local rule, so the refusal comes from the server, and its
        // message appears only later.
        type(login, R.id.login_password, "1234567");
        tap(login, R.id.login_loginbutton);
        TestSupport.waitFor(() -> text(login, R.id.login_errormsg).equals("用户不存在或者密码错误！"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_errormsg).getVisibility());

        // This account exists but is refused with a dialog; the test then checks that nothing was
        // started and no login info was saved.
        type(login, R.id.login_phone, "13900000002");
        type(login, R.id.login_password, "123456");
        tap(login, R.id.login_loginbutton);
        TestSupport.waitFor(() -> dialogMessage() != null);
        assertTrue(dialogMessage().contains("无法在客户端登陆"));
        assertNull(startedClass(login));
        assertNull(OperationsApplication.getApplication().getAppConfig().get("logininfo"));
        closeDialog();

        // no network: the failure is shown, not waited on
        TestSupport.offline(true);
        // The password field still holds the valid one typed above; the wait ends as soon as the
        // error text changes to the offline failure.
        type(login, R.id.login_phone, "13800000001");
        tap(login, R.id.login_loginbutton);
        TestSupport.waitFor(() -> !text(login, R.id.login_errormsg).equals("用户不存在或者密码错误！"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_errormsg).getVisibility());
        assertNull(startedClass(login));
    }

    @Test
    public void registrationCreatesTheAccountAndCompletesItsProfile() throws Exception {
        String phone = "13800000077";
        Register1Activity step1 = start(Register1Activity.class);
        // Ten digits are refused on the device; the eleven-digit number below moves on to step
        // two.
        type(step1, R.id.register1_phone, "1380000007");
        tap(step1, R.id.register1_next);
        assertEquals("您输入的手机号不符合规则。", text(step1, R.id.register1_errormsg));
        type(step1, R.id.register1_phone, phone);
        tap(step1, R.id.register1_next);
        Register2Activity step2 = (Register2Activity) TestSupport.next(step1);

        tap(step2, R.id.register2_sendmsgcode);
        // The send button is disabled once a code has gone out, which shows the request was made.
        TestSupport.waitFor(() -> !step2.findViewById(R.id.register2_sendmsgcode).isEnabled());
        type(step2, R.id.register2_password, "abc123");
        type(step2, R.id.register2_password2, "abc123");
        // A leading x makes the code wrong on purpose; loginStatus returning 1 then shows no
        // account was created.
        type(step2, R.id.register2_msgcode, "x" + TestSupport.smsCode(phone));
        tap(step2, R.id.register2_next);
        // The server checks the code; the app never holds it.
        TestSupport.waitFor(() -> "验证码输入错误，请确认后重试！".equals(text(step2, R.id.register2_errormsg)));
        assertEquals(1, loginStatus(phone, "abc123"));

        type(step2, R.id.register2_msgcode, TestSupport.smsCode(phone));
        // Correct code but no network: the error text changes and the loading indicator must not
        // be left showing.
        TestSupport.offline(true);
        tap(step2, R.id.register2_next);
        TestSupport.waitFor(() -> !"验证码输入错误，请确认后重试！".equals(text(step2, R.id.register2_errormsg)));
        assertFalse(step2.isLoadingShown());
        TestSupport.offline(false);
        tap(step2, R.id.register2_next);
        TestSupport.waitFor(() -> "注册成功".equals(dialogMessage()));
        closeDialog();
        // Success starts two screens, the profile step and the login screen, in an order the test
        // does not rely on; the swap below makes complete the profile intent.
        Intent complete = shadowOf(step2).getNextStartedActivity();
        Intent login = shadowOf(step2).getNextStartedActivity();
        if (complete.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            Intent swap = complete;
            complete = login;
            login = swap;
        }
        // The login screen arrives with the new phone number already filled in.
        assertEquals(phone, text(start(LoginActivity.class, login), R.id.login_phone));

        // The profile step, with the new account's id and phone handed on.
        ActivityController<Register3Activity> screen = Robolectric.buildActivity(Register3Activity.class, complete).setup();
        assertEquals(phone, text(screen.get(), R.id.register3_phone));
        tap(screen.get(), R.id.register3_image);
        // The first picker row takes a photo; the second row opens the gallery, which pick() then
        // answers.
        choose(null, 0);
        Register3Activity step3 = TestSupport.cameraAnswersRebuiltScreen(screen);
        TestSupport.waitFor(() -> ((android.widget.ImageView) step3.findViewById(R.id.register3_image)).getDrawable() != null);
        tap(step3, R.id.register3_image);
        choose(null, 1);
        pick(step3, "new-face");
        TestSupport.waitFor(() -> ((android.widget.ImageView) step3.findViewById(R.id.register3_image)).getDrawable() != null);
        type(step3, R.id.register3_username, "赵站长");
        pickRegion(step3, R.id.register3_sheng, R.id.register3_shi, R.id.register3_qu);
        tap(step3, R.id.register3_done);
        TestSupport.waitFor(() -> startedClass(step3) != null);
        // Finishing the profile returns to the landing screen rather than home.
        assertEquals(LoginReigsterActivity.class.getName(), startedClass(step3));

        // Logging in again fetches the saved profile, so UserInfo reflects what the server stored,
        // including the uploaded face image path.
        assertEquals(0, loginStatus(phone, "abc123"));
        UserInfo user = UserInfo.getInstance();
        assertEquals("赵站长", user.getName());
        assertEquals("天河区", user.getArea());
        assertTrue(user.getFaceImage().contains("/files/"));
    }

    @Test
    public void forgottenPasswordIsReplacedAfterTheSmsCheck() throws Exception {
        LoginActivity login = start(LoginActivity.class);
        tap(login, R.id.login_forget);
        Forget0Activity forget = (Forget0Activity) TestSupport.next(login);
        type(forget, R.id.forget0_phone, "13800000003");
        tap(forget, R.id.forget0_sendmsg);
        TestSupport.waitFor(() -> !forget.findViewById(R.id.forget0_sendmsg).isEnabled());
        // The real code but mismatched passwords: the check is local, so the message is set
        // without waiting.
        type(forget, R.id.forget0_msgcode, TestSupport.smsCode("13800000003"));
        type(forget, R.id.forget0_password, "654321");
        type(forget, R.id.forget0_password00, "654322");
        tap(forget, R.id.forget0_button);
        assertEquals("两次输入的密码不相同，请检查后重试。", text(forget, R.id.forget0_errmsg));

        type(forget, R.id.forget0_password00, "654321");
        // A wrong code is reported by toast, the screen stays open, and the new password is not
        // yet accepted.
        type(forget, R.id.forget0_msgcode, "x" + TestSupport.smsCode("13800000003"));
        tap(forget, R.id.forget0_button);
        TestSupport.waitFor(() -> "短信验证码输入错误，请检查后重试。".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(forget.isFinishing());
        assertEquals(1, loginStatus("13800000003", "654321"));

        type(forget, R.id.forget0_msgcode, TestSupport.smsCode("13800000003"));
        tap(forget, R.id.forget0_button);
        // The right code finishes the screen; afterwards the new password is accepted and the old
        // one refused.
        TestSupport.waitFor(forget::isFinishing);
        assertEquals(0, loginStatus("13800000003", "654321"));
        assertEquals(1, loginStatus("13800000003", "123456"));
    }

    @Test
    public void changedPasswordIsSavedAndCached() throws Exception {
        login("13800000003", "123456");
        Forget1Activity change = start(Forget1Activity.class);
        // The wrong old password is refused by a dialog that shows right after the tap, before any
        // server call is awaited.
        type(change, R.id.forget1_oldpassword, "1234567");
        type(change, R.id.forget1_newpassword, "654321");
        type(change, R.id.forget1_newpassword1, "654321");
        tap(change, R.id.forget1_button);
        assertEquals("旧的密码输入不正确！", dialogMessage());
        closeDialog();
        assertFalse(change.isFinishing());

        type(change, R.id.forget1_oldpassword, "123456");
        tap(change, R.id.forget1_button);
        // On success the button text changes and the cached login password is updated; closing the
        // dialog then finishes the screen.
        TestSupport.waitFor(() -> "修改成功".equals(text(change, R.id.forget1_button)));
        assertEquals("654321", UserInfo.UserLoginInfo.getCacheData().password);
        closeDialog();
        assertTrue(change.isFinishing());
        assertEquals(0, loginStatus("13800000003", "654321"));
    }

    @Test
    public void errorScreenShowsTheErrorItIsGiven() {
        // The error text travels in an extra keyed by the activity's simple name and is shown
        // unchanged.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TestErrorActivity.class)
                .putExtra("TestErrorActivity", "java.lang.IllegalStateException: boom");
        TestErrorActivity screen = start(TestErrorActivity.class, intent);
        assertEquals("java.lang.IllegalStateException: boom", text(screen, R.id.testerror_msg));
    }
}
