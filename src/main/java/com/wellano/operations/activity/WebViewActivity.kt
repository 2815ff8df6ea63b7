/*
 * Shows a web page or inline HTML in an embedded WebView and connects it to the app's phone,
 * payment and image-picking features. The `type` field selects the mode: 0 loads `url` as an
 * address, and any other value treats `url` as HTML markup. `onCreate` calls `loadArguments`
 * before `setupWebView`, because setup reads the loaded `title`, `url` and `type`. When the page
 * asks for a file, a dialog stores the page's callback in `filePathCallback`, and `onImageResult`
 * later delivers the chosen image to it. The back key steps through the WebView history before
 * leaving the screen.
 */
package com.wellano.operations.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebSettings
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.wellano.operations.R
import com.wellano.operations.model.WebViewSupport
import com.wellano.operations.storage.StoragePaths
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.data.BundleField
import com.pelmelin.support.dialog.SelectDialog
import kotlinx.android.synthetic.main.activity_webview.*
import org.jetbrains.anko.sdk25.coroutines.onClick

@ActivityOptions
class WebViewActivity : OperatorActivity() {

    companion object

    /**
     * 0 means `url` is loaded as an address; any other value means `url` holds HTML passed to
     * `loadData`.
     */
    private var type: Int = 0
    /**
     * Holds the page's pending file-chooser callback between `onShowFileChooser` and
     * `onImageResult`. A second chooser request made before a result arrives replaces it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * This key, and the key on `url`, match the keys that `loadArguments` reads.
     */
    @BundleField(key = "WebViewActivity::title") private var title: String = ""

    @BundleField(key = "WebViewActivity::url") private var url: String = ""

    fun setFilePathCallback(callback: ValueCallback<Array<Uri>>?) {
        filePathCallback = callback
    }
    private val gson = Gson()
    private val jsonParser = JsonParser()

    /**
     * Used in two ways: as the script bridge registered below, and for dialling numbers from `tel`
     * links.
     */
    val webViewSupport = WebViewSupport(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        setSaveStateEnabled(true)
        // This must run before the next two lines, which read `title`, `url` and `type`.
        loadArguments(savedInstanceState)

        titlebar_text.text = title
        setupWebView()
    }

    override fun onResume() {
        super.onResume()
    }

    private fun loadArguments(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("WebViewActivity::title")
            url = savedInstanceState.getString("WebViewActivity::url")
            type = savedInstanceState.getInt("WebViewActivity::type")
        }
        // Intent extras take precedence over the restored state
        intent?.let {
            title = it.getStringExtra("WebViewActivity::title")
            url = it.getStringExtra("WebViewActivity::url")
            // When the extra is absent, the default of 0 selects address mode.
            type = it.getIntExtra("WebViewActivity::type", 0)
        }
    }

    private fun setupWebView() {
        // The refresh button clears the cache, including disk files, then reloads using the same
        // `type` switch as the initial load.
        webview_clearcache.onClick {
            webview_webview.clearCache(true)
            if (type == 0) {
                webview_webview.loadUrl(url)
            } else {
                webview_webview.loadData(url, "text/html; charset=UTF-8", null)
            }
            showMessage("刷新成功")
        }
        webview_webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        val settings = webview_webview.settings
        settings.setJavaScriptEnabled(true)
        // This enables third-party cookies for this WebView only.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webview_webview, true)

        settings.setJavaScriptCanOpenWindowsAutomatically(true)
        settings.setAllowFileAccess(true)

        webview_webview.isDrawingCacheEnabled = true
        settings.setDomStorageEnabled(true)

        // Compatibility mode lets an HTTPS page load some HTTP subresources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE)

        // Together with overview mode, pages lay out at their viewport width and start zoomed out
        // to fit the screen.
        settings.setUseWideViewPort(true)
        settings.setLoadWithOverviewMode(true)
        settings.setSupportZoom(true)
        settings.setBuiltInZoomControls(true)

        webview_webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Exposed to page scripts as "YWebSupport"
        webview_webview.addJavascriptInterface(webViewSupport, "YWebSupport")

        webview_webview.setWebViewClient(object : WebViewClient() {
            // Every path returns true, so the WebView never navigates on its own. Payment and
            // phone links are handled here, and every other link is reloaded through
            // `view.loadUrl` with custom headers.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (view != null) {
                    val headers = HashMap<String, String>()
                    if (url != null) {
                        // WeChat pay and phone links are handed off; other pages load with a Referer header
                        if (url.startsWith("weixin://wap/pay?")) {
                            startActivity(Intent().apply {
                                action = Intent.ACTION_VIEW
                                data = Uri.parse(url)
                            })
                            return true
                        } else if (url.startsWith("tel")) {
                            // For example, `tel:10086` splits into `["tel", "10086"]`, and `10086`
                            // is passed to `call`.
                            val split = url.split(":")
                            if (split[1] != null && split[1].isNotEmpty()) {
                                webViewSupport.call(split[1])
                            }
                            return true
                        } else {
                            headers.put("Referer", "http://shop.example")
                        }
                    }
                    // Ordinary links load here with the Referer header, so this client also sees
                    // the next navigation.
                    view.loadUrl(url, headers)
                }
                return true
            }
        })

        webview_webview.setWebChromeClient(object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar hides at 100 and becomes visible again as soon as a new load reports
                // lower progress.
                webview_progressbar.progress = newProgress
                if (newProgress == 100) {
                    webview_progressbar.visibility = View.GONE
                } else {
                    webview_progressbar.takeIf {
                        it.visibility == View.GONE
                    }?.let {
                        it.visibility = View.VISIBLE
                    }
                }
                super.onProgressChanged(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView?, pageTitle: String?) {
                // The page's own title replaces the title taken from the arguments.
                titlebar_text.text = pageTitle
                super.onReceivedTitle(view, pageTitle)
            }

            // Returning true means the result is delivered later through `callback`. Index 0
            // captures a photo into a timestamped PNG under `img/`, and index 1 opens the gallery.
            // Index -1 answers at once with an empty array.
            override fun onShowFileChooser(view: WebView?, callback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                val selectDialog = SelectDialog(this@WebViewActivity)
                selectDialog.setTitle("选择要获取图片的位置")
                selectDialog.addItem("拍摄")
                selectDialog.addItem("相册")
                selectDialog.setListener(object : SelectDialog.OnSelectListener {
                    override fun onItemSelected(selectDialog: SelectDialog, index: Int, title: String) {
                        selectDialog.dismiss()
                        // The callback is stored before the capture or pick starts, so
                        // `onImageResult` can find it.
                        setFilePathCallback(callback)
                        when (index) {
                            0 -> capturePhoto(StoragePaths.getExternalFile("img/${System.currentTimeMillis()}" + ".png"))
                            1 -> pickImage()
                            -1 -> {
                                callback?.onReceiveValue(arrayOf())
                            }
                        }
                    }
                })
                selectDialog.show()
                return true
            }
        })

        // This is the initial load. `loadData` is given a UTF-8 HTML content type so non-ASCII
        // markup displays correctly.
        if (type == 0) {
            webview_webview.loadUrl(url)
        } else {
            webview_webview.loadData(url, "text/html; charset=UTF-8", null)
        }
    }

    /**
     * Sends the single image URI to the waiting page. The callback is then cleared so a later
     * result is not delivered twice.
     */
    override fun onImageResult(requestCode: Int, uri: Uri?) {
        filePathCallback?.let {
            it.onReceiveValue(arrayOf(uri!!))
            filePathCallback = null
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // While the WebView has history, Back goes to the previous page instead of closing the
        // activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && webview_webview.canGoBack()) {
            webview_webview.goBack()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
