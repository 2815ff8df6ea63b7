/*
 * Exercises the notice lists and the web page screen under Robolectric, against the server
 * prepared before each test. Notice rows are bound and clicked through HomeTest.row. The notice is
 * then fetched and a web page screen opens with its HTML loaded as data. The web screen is driven
 * through the shadow of the platform WebView inside it, with its client and chrome callbacks
 * invoked directly to check titles, link handling, phone links and file choosing.
 */
package com.wellano.operations.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import com.wellano.operations.R;
import com.wellano.operations.TestSupport;
import com.wellano.operations.activity.AfficeActivity;
import com.wellano.operations.activity.InformationActivity;
import com.wellano.operations.activity.WebViewActivity;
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
import org.robolectric.shadows.ShadowWebView;

/** Notices (InformationActivity, AfficeActivity) and the web page screen. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private Server server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.prepare();
    }

    private static WebView engine(Activity web) {
        // webview_webview is a com.tencent.smtt.sdk WebView. Its getView returns the platform
        // WebView, which is what ShadowWebView can inspect.
        return (WebView) ((com.tencent.smtt.sdk.WebView) web.findViewById(R.id.webview_webview)).getView();
    }

    /** Taps the row of a notice list, waits for its detail and returns the page it opens. */
    private static Activity open(Activity from, RecyclerView list, int position) throws Exception {
        HomeTest.row(list, position).performClick();
        // The notice is fetched before the page starts, so the started intent is awaited rather
        // than read at once. next then turns it into the running activity.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return TestSupport.next(from);
    }

    @Test
    public void noticesAreGroupedIntoTabsAndATapOpensTheNoticeAsAPage() throws Exception {
        ActivityController<InformationActivity> screen = Robolectric.buildActivity(InformationActivity.class).setup();
        InformationActivity notices = screen.get();
        ViewGroup tabs = notices.findViewById(R.id.information_headtablayout);
        // Tabs appear only after the notice groups load, and two groups are expected.
        TestSupport.waitFor(() -> tabs.getChildCount() == 2);
        assertEquals("", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("行业资讯", ((TextView) tabs.getChildAt(1)).getText().toString());

        tabs.getChildAt(1).performClick();
        // The second tab's fragment is at index 1 in the fragment manager, and its list is read
        // once its view exists.
        Fragment second = notices.getSupportFragmentManager().getFragments().get(1);
        TestSupport.waitFor(() -> second.getView() != null);
        RecyclerView list = second.getView().findViewById(R.id.fra_information_recyclerview);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("油气回收改造要点", HomeTest.cell(list, 0, R.id.item_affice_left_title));
        Activity page = open(notices, list, 0);
        // The notice page opens with type 1, and its HTML, with the notice title as an h3 heading,
        // is loaded as data rather than from a URL.
        assertEquals(1, page.getIntent().getIntExtra("WebViewActivity::type", 0));
        assertTrue(shadowOf(engine(page)).getLastLoadData().data.contains("<h3>油气回收改造要点</h3>"));

        // a tap, then the screen is left before the notice arrives: nothing opens
        HomeTest.row(list, 1).performClick();
        screen.pause().stop().destroy();
        // The sleep gives the notice request time to finish. Idling the main looper then runs its
        // delivery, which must not start a screen from the destroyed activity.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notices).getNextStartedActivity());
    }

    @Test
    public void olderNoticeListShowsTheDefaultGroupNewestFirstAndOpensANotice() throws Exception {
        AfficeActivity affice = Robolectric.buildActivity(AfficeActivity.class).setup().get();
        RecyclerView list = affice.findViewById(R.id.affice_recyclerview);
        // Two notices of the default group, newest first. Row 1 is the older one, and its page
        // must contain its body text.
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("春季设备安全检查通知", HomeTest.cell(list, 0, R.id.item_affice_left_title));
        assertEquals("维保服务时间调整", HomeTest.cell(list, 1, R.id.item_affice_left_title));
        Activity page = open(affice, list, 1);
        assertTrue(shadowOf(engine(page)).getLastLoadData().data.contains("上门服务时间恢复为每日"));
    }

    @Test
    public void webPageLoadsShowsItsTitleReloadsAndHandsOnPhoneLinksAndPictures() throws Exception {
        String url = server.baseUrl() + "/html/version.html";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class)
                .putExtra("WebViewActivity::url", url).putExtra("WebViewActivity::title", "");
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView engine = engine(web);
        ShadowWebView shadow = shadowOf(engine);
        assertEquals(url, shadow.getLastLoadedUrl());
        // A title reported by the page is copied into the title bar.
        shadow.getWebChromeClient().onReceivedTitle(engine, "版本说明");
        assertEquals("版本说明", ((TextView) web.findViewById(R.id.titlebar_text)).getText().toString());
        // Ordinary links return true and are loaded in the same WebView, so the last loaded URL
        // becomes the law page.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(engine, server.baseUrl() + "/html/law.html"));
        assertEquals(server.baseUrl() + "/html/law.html", shadow.getLastLoadedUrl());
        // The clear-cache button reloads the starting URL, not the last one visited, and confirms
        // with a toast.
        web.findViewById(R.id.webview_clearcache).performClick();
        assertEquals(url, shadow.getLastLoadedUrl());
        assertEquals("刷新成功", ShadowToast.getTextOfLatestToast());

        // tel links are consumed as well, but first show a confirm dialog with the bare number.
        // Its right button starts a dial intent carrying the tel Uri.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(engine, "tel:4000000000"));
        Dialog call = ShadowDialog.getLatestDialog();
        assertEquals("4000000000", ((TextView) call.findViewById(R.id.basisdialog_context)).getText().toString());
        call.findViewById(R.id.basisdialog_buttonright).performClick();
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Uri.parse("tel:4000000000"), dial.getData());

        // chosen is a one-slot array so that the lambda can store what the chooser callback
        // receives.
        Uri[][] chosen = {null};
        ValueCallback<Uri[]> chooser = value -> chosen[0] = value;
        // The chooser opens a selection dialog whose item 1 is the gallery and item 0 the camera.
        // The Uri picked through GET_CONTENT comes back as the only element.
        shadow.getWebChromeClient().onShowFileChooser(engine, chooser, null);
        ViewGroup items = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_layout);
        assertEquals("相册", ((TextView) items.getChildAt(1)).getText().toString());
        items.getChildAt(1).performClick();
        Intent pick = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/1");
        shadowOf(web).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        assertEquals(picture, chosen[0][0]);

        // With the camera the result carries no data, so the callback gets the Uri from the output
        // extra the capture intent was started with.
        shadow.getWebChromeClient().onShowFileChooser(engine, chooser, null);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_layout)).getChildAt(0).performClick();
        Intent capture = shadowOf(web).getNextStartedActivity();
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.getAction());
        shadowOf(web).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(capture.getParcelableExtra("output"), chosen[0][0]);
    }
}
