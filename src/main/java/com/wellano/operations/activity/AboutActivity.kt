/*
 * Builds an about screen: onCreate inflates the layout, clears the title bar text and then wires
 * the rows in setupAboutInfo. The version, contact and legal rows are hidden, along with a
 * neighbouring view, when RuntimeSetting returns an empty address for their key. Each of these
 * rows opens WebViewActivity with the address looked up again at tap time. The privacy and report
 * rows are wired without any check. In debug mode, pressing the logo, timed through the
 * lastTouchTime field, either opens a request selection screen or shows version codes.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.text.Html
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellano.operations.OperationsApplication
import com.wellano.operations.R
import com.wellano.operations.model.update.RuntimeSetting
import com.wellano.operations.model.update.UpdateApplication
import com.wellano.operations.request.RequestAddressManager
import com.pelmelin.support.activity.V1.ActivityOptions
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

@ActivityOptions
class AboutActivity: OperatorActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_about)

        val titlebarTextView = findViewById<TextView>(R.id.titlebar_text)

        titlebarTextView.text = ""

        this.setupAboutInfo()
    }

    /**
     * Written on the logo's ACTION_DOWN and read on ACTION_UP to measure how long the press
     * lasted; it only changes when debug mode has installed the touch listener.
     */
    var lastTouchTime: Long = 0
    private fun setupAboutInfo() {

        val versionNameTextView = findViewById<TextView>(R.id.about_versionname)
        versionNameTextView.text = "1.3.3"

        // The app name gets a suffix only when address info exists and its name is non-empty; for
        // example, layout text "About" and name "North" give "About(North)".
        val addressInfo = RequestAddressManager.getAddressInfo()
        if (addressInfo != null && addressInfo.name.isNotEmpty()) {
            val appNameTextView = findViewById<TextView>(R.id.about_appname)
            appNameTextView.text = appNameTextView.text.toString() + "(" + addressInfo.name + ")"
        }

        // An empty address hides the row and its separator view, but the click listener below is
        // attached either way, and the URL is fetched again on each tap rather than reused from
        // this check.
        if ("" == RuntimeSetting.getWebViewAddress("WebView::About::Version")) {
            findViewById<RelativeLayout>(R.id.about_banben).visibility = View.GONE
            findViewById<View>(R.id.textView51).visibility = View.GONE
        }
        findViewById<RelativeLayout>(R.id.about_banben).onClick {
            startActivityForResult<WebViewActivity>(121, "WebViewActivity::url" to RuntimeSetting.getWebViewAddress("WebView::About::Version"), "WebViewActivity::title" to "")
        }

        if ("" == RuntimeSetting.getWebViewAddress("WebView::About::Contact")) {
            findViewById<RelativeLayout>(R.id.about_lianxiwomen).visibility = View.GONE
            findViewById<View>(R.id.textView53).visibility = View.GONE
        }
        findViewById<RelativeLayout>(R.id.about_lianxiwomen).onClick {
            startActivityForResult<WebViewActivity>(121, "WebViewActivity::url" to RuntimeSetting.getWebViewAddress("WebView::About::Contact"), "WebViewActivity::title" to "")
        }

        if ("" == RuntimeSetting.getWebViewAddress("WebView::About::Law")) {
            findViewById<RelativeLayout>(R.id.about_falv).visibility = View.GONE
            findViewById<View>(R.id.textView56).visibility = View.GONE
        }
        findViewById<RelativeLayout>(R.id.about_falv).onClick {
            startActivityForResult<WebViewActivity>(121, "WebViewActivity::url" to RuntimeSetting.getWebViewAddress("WebView::About::Law"), "WebViewActivity::title" to "")
        }

        // There is no emptiness check here, so this row stays visible whatever address is
        // configured for the key.
        findViewById<RelativeLayout>(R.id.about_privary).onClick {
            startActivityForResult<WebViewActivity>(121, "WebViewActivity::url" to RuntimeSetting.getWebViewAddress(RuntimeSetting.KEY_WEBVIEW_ABOUT), "WebViewActivity::title" to "")
        }

        findViewById<RelativeLayout>(R.id.about_report).onClick {
            startActivity<ReportActivity>()
        }

        // secret function
        if (OperationsApplication.isDebugMode()) {
            findViewById<ImageView>(R.id.about_logo).setOnTouchListener { _, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastTouchTime = System.currentTimeMillis()
                    }
                    MotionEvent.ACTION_UP -> {
                        // Durations are checked longest first: a 6000 ms hold opens
                        // SelectRequestActivity, a 4000 ms hold shows the dialog, and anything
                        // under 3000 ms does nothing.
                        if (System.currentTimeMillis() - lastTouchTime >= 5000) {
                            startActivity<SelectRequestActivity>()
                        } else if (System.currentTimeMillis() - lastTouchTime >= 3000) {
                            // This is null when no update info is loaded, and the string template
                            // then prints the text null.
                            val serverVersionCode: Int? = UpdateApplication.instance?.update?.versionCode
                            AlertDialog.Builder(this)
                                .setTitle("VersionCode")
                                .setMessage(Html.fromHtml("App：52<br>Server:$serverVersionCode"))
                                .setPositiveButton("") { _, _ -> }
                                .show()
                        }
                    }
                }
                // Returning true consumes ACTION_DOWN, which makes the view deliver the later
                // ACTION_UP to this listener.
                true
            }
        }
    }
}
