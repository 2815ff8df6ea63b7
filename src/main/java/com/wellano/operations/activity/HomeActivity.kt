/*
 * Runs the app's main three-tab screen: a view pager holding home, order and "mine" fragments,
 * with bottom buttons and status bar colours kept in step with the selected page. It binds to
 * OrderService through an IPC interface and registers a listener whose order lists go to the order
 * fragment. Refreshes are requested on connect, on resume and through refreshOrders, but only when
 * cached oid info exists. checkUpdate reads the cached update info, or asks RefreshDataService to
 * fetch it and runs again when that job's broadcast arrives. When a newer build is offered, a
 * dialog downloads it, checks its signature and hands it to the system installer. Logout and a QR
 * scan that unlocks a warehouse are also handled here.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.wellano.operations.OperationsApplication
import com.wellano.operations.R
import com.wellano.operations.adapter.FragmentListPagerAdapter
import com.wellano.operations.api.WarehouseCallbacks
import com.wellano.operations.api2.SmsApi
import com.wellano.operations.api2.WarehouseApi
import com.wellano.operations.fragment.HomeFragment
import com.wellano.operations.fragment.MineFragment
import com.wellano.operations.fragment.MyOrderFragment
import com.wellano.operations.model.UnlockPassword
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.order.IOrderInterface
import com.wellano.operations.model.order.IOrderRefreshListener
import com.wellano.operations.model.order.OrderEx
import com.wellano.operations.model.update.UpdateApplication
import com.wellano.operations.model.warehouse.Warehouse
import com.wellano.operations.service.OrderService
import com.wellano.operations.service.RefreshDataService
import com.wellano.operations.storage.StoragePaths
import com.tencent.smtt.sdk.CookieManager
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.dialog.UpdateDialog
import com.pelmelin.support.http.HttpManager
import com.pelmelin.support.network.download.DownloadListener
import com.pelmelin.support.network.download.Downloader
import java.io.File
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_home.*
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

@ActivityOptions(value = -1)
class HomeActivity : OperatorActivity() {
    /**
     * Filled in initViewPager in a fixed order: 0 home, 1 orders, 2 mine. showTab, the refresh
     * listener and checkUpdate cast entries by these positions, so reordering the list breaks
     * those casts.
     */
    private lateinit var fragmentList: ArrayList<Fragment>
    private lateinit var viewpagerAdapter: FragmentListPagerAdapter
    /**
     * Loaded from the cached "userinfo" entry when the pager is set up.
     */
    private lateinit var userInfo: UserInfo
    private val warehouseController = WarehouseApi.getInstance()
    private val smsApi = SmsApi.getInstance()
    /**
     * Shared app config store holding the "userinfo", "logininfo" and "oidinfo" entries that
     * logout removes.
     */
    private val cacheStore = OperationsApplication.getApplication().appConfig
    /**
     * Stays null until the order service connects, so every refresh path checks it first.
     */
    private var orderInterface: IOrderInterface? = null


    /**
     * Once bound, this wraps the binder, registers the refresh listener and requests all orders
     * for the cached oid at once, so the first refresh does not wait for the next onResume. No
     * request is made when no oid info is cached.
     */
    private val orderServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            orderInterface = IOrderInterface.Stub.asInterface(binder)
            orderInterface!!.registerOrderRefreshListener(orderRefreshListener)
            if (OidInfo.readCacheData() != null) {
                orderInterface!!.requestRefreshAllOrder(OidInfo.readCacheData().id)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {

        }
    }

    /**
     * Called by the service with refreshed orders, which is why the work is moved to the UI thread
     * before the fragment is touched. Exceptions from the cast or from showOrders are swallowed.
     */
    private val orderRefreshListener = object : IOrderRefreshListener.Stub() {
        override fun onOrderRefreshResult(orderExList: MutableList<OrderEx>) {
            runOnUiThread {
                try {
                    (fragmentList[1] as MyOrderFragment).showOrders(orderExList)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Fires when the update fetch that checkUpdate enqueued has finished, so checkUpdate runs
     * again and can now find the cached update info. It is registered only between onResume and
     * onPause.
     */
    private val updateApplicationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                when (intent.action) {
                    "RefreshDateService::UpdateApplication_done" -> {
                        checkUpdate()
                    }
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // The tab handlers and the pager must exist before showTab(0) selects the home tab.
        initTabButtons()
        initViewPager()
        showTab(0)
        // With three pages, a limit of 2 keeps every fragment alive, so the entries of
        // fragmentList stay attached while tabs switch.
        home_viewpager.setOffscreenPageLimit(2)
        if (savedInstanceState != null) {
            home_viewpager.setCurrentItem(0, false)
        }

        // This must come after initViewPager, because checkUpdate casts the last entry of
        // fragmentList. BIND_AUTO_CREATE starts the service if needed, and the connection callback
        // then makes the first order refresh.
        checkUpdate()
        bindService(Intent(this, OrderService::class.java), orderServiceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onResume() {
        super.onResume()
        if (updateApplicationReceiver != null) {
            // Paired with the unregister in onPause, so update broadcasts only reach this screen
            // while it is in the foreground.
            registerReceiver(updateApplicationReceiver, IntentFilter("RefreshDateService::UpdateApplication_done"))
        }
        // On the first resume the service has not connected yet, so the connection callback makes
        // the request instead. Later resumes refresh here.
        if (OidInfo.readCacheData() != null && orderInterface != null) {
            orderInterface!!.requestRefreshAllOrder(OidInfo.readCacheData().id)
        }
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(updateApplicationReceiver)
    }

    /**
     * Each bottom button maps to its pager index through showTab.
     */
    private fun initTabButtons() {
        home_button_hone.onClick {
            showTab(0)
        }
        home_button_order.onClick {
            showTab(1)
        }
        home_button_my.onClick {
            showTab(2)
        }
    }

    private fun initViewPager() {
        fragmentList = ArrayList()
        viewpagerAdapter = FragmentListPagerAdapter(fragmentList, supportFragmentManager)
        home_viewpager.adapter = viewpagerAdapter
        fragmentList.add(HomeFragment())
        fragmentList.add(MyOrderFragment())
        fragmentList.add(MineFragment())
        viewpagerAdapter.notifyDataSetChanged()
        userInfo = UserInfo.deserialization(cacheStore.get("userinfo"))
    }

    /**
     * Clears all three tabs first, then selects one. Home passes white to setStatusBarDark, while
     * orders and mine pass 0xff262626 to setStatusBarLight. An index outside 0..2 leaves every tab
     * unselected and the page unchanged.
     */
    private fun showTab(index: Int) {
        setHomeTabSelected(false)
        setOrderTabSelected(false)
        setMyTabSelected(false)
        when (index) {
            0 -> {
                home_viewpager.setCurrentItem(0, false)
                setStatusBarDark(0xffffffff.toInt())
                setHomeTabSelected(true)
            }
            1 -> {
                home_viewpager.setCurrentItem(1, false)
                setStatusBarLight(0xff262626.toInt())
                setOrderTabSelected(true)
            }
            2 -> {
                home_viewpager.setCurrentItem(2, false)
                setStatusBarLight(0xff262626.toInt())
                setMyTabSelected(true)
            }
        }
    }


    /**
     * Icon, label and container are flagged together so their selector states change as one.
     */
    private fun setHomeTabSelected(selected: Boolean) {
        home_button_hone_img.isSelected = selected
        home_button_hone_text.isSelected = selected
        home_button_hone.isSelected = selected
    }

    private fun setOrderTabSelected(selected: Boolean) {
        home_button_order_img.isSelected = selected
        home_button_order_text.isSelected = selected
        home_button_order.isSelected = selected
    }

    private fun setMyTabSelected(selected: Boolean) {
        home_button_my_img.isSelected = selected
        home_button_my_text.isSelected = selected
        home_button_my.isSelected = selected
    }

    /**
     * Back moves the whole task to the background instead of finishing this screen.
     */
    override fun onBackPressed() {
        moveTaskToBack(true)
    }

    /**
     * Clears web cookies, the three cached login entries and HTTP state. It then opens the login
     * screen with NEW_TASK and CLEAR_TOP and finishes this screen.
     */
    fun logout() {
        CookieManager.getInstance().removeAllCookie()
        cacheStore.remove("userinfo")
        cacheStore.remove("logininfo")
        cacheStore.remove("oidinfo")
        HttpManager.clearAll()
        OperationsApplication.getApplication().appConfig.get("userinfo")
        val intent = Intent(this, LoginReigsterActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        finish()
    }

    /**
     * With no cached update info this only enqueues a fetch, and the done broadcast calls it
     * again. A cached versionCode above this build's shows the new version name in the mine
     * fragment and opens the dialog; any other code sets the mine fragment's text to the "latest
     * version" message. For example, 53 opens the dialog and 52 does not.
     */
    fun checkUpdate() {
        val application = UpdateApplication.instance
        if (application == null) {
            RefreshDataService.enqueueRefresh(this, "RefreshDateService::UpdateApplication")
        }
        if (application != null) {
            // 52 is the version code of this build
            if (application.update.versionCode > 52) {
                (fragmentList[fragmentList.size - 1] as MineFragment).setUpdateText(application.update.versionName + "")
                val updateDialog = UpdateDialog(this)
                updateDialog.setUpdateMessage(application.update.updateMsg)
                updateDialog.setVersionName(application.update.versionName)
                updateDialog.setReleaseDate(application.update.updateDate)
                updateDialog.setListener(object : UpdateDialog.OnUpdateListener {
                    override fun onNoUpdate(dialog: UpdateDialog?) {
                        dialog?.dismiss()
                    }

                    // Swaps the dialog's tip section for the progress section and replaces the
                    // text's click action with an empty one, so taps do nothing while the download
                    // runs.
                    override fun onUpdate(dialog: UpdateDialog?, tipSection: View?, progressSection: View?, updateTextView: TextView?, progressBar: ProgressBar?) {
                        tipSection?.visibility = View.GONE
                        progressSection?.visibility = View.VISIBLE
                        updateTextView?.onClick {}
                        updateTextView?.text = "正在更新，请稍后"
                        // Saves to "update.apk" under StoragePaths' download path, and every
                        // callback updates the views that this dialog passed in.
                        Downloader.download(application.update.downloadAddress, StoragePaths.getDownloadPath("update.apk"), object : DownloadListener.Callback {
                            override fun onStart() {

                            }

                            // percent is a fraction scaled to a truncated whole number, so 0.375
                            // shows 37%. Nothing is updated when the dialog gives no progress bar.
                            override fun onProgress(progress: Int, max: Int, percent: Double) {
                                if (progressBar != null) {
                                    progressBar.max = max
                                    progressBar.progress = progress
                                    updateTextView!!.text = "正在更新，请稍后 " + (percent * 100).toInt() + "%"
                                }
                            }

                            // Hides the progress, shows the numeric error code in red and turns
                            // the text into a button that closes the dialog.
                            override fun onError(error: Int) {
                                progressSection!!.visibility = View.GONE
                                updateTextView!!.setTextColor(0xffe34742.toInt())
                                updateTextView.text = error.toString() + ""
                                updateTextView.onClick {
                                    dialog!!.dismiss()
                                }
                            }

                            // A downloaded file is installed only if isSignedLikeThisApp accepts
                            // it; otherwise the file is deleted and an error is shown in red. A
                            // null file changes nothing, so the dialog stays in its progress
                            // state.
                            override fun onComplete(file: File?) {
                                if (file != null && !isSignedLikeThisApp(file)) {
                                    file.delete()
                                    progressSection!!.visibility = View.GONE
                                    updateTextView!!.setTextColor(0xffe34742.toInt())
                                    updateTextView.text = "无效的安装包"
                                    updateTextView.onClick {
                                        dialog!!.dismiss()
                                    }
                                } else if (file != null) {
                                    updateTextView!!.text = "更新完成，正在解包，请稍后"
                                    val installIntent = Intent(Intent.ACTION_VIEW)
                                    installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    if (Build.VERSION.SDK_INT >= 24) {
                                        val content = FileProvider.getUriForFile(this@HomeActivity, "com.wellano.operations.provider", file)
                                        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        installIntent.setDataAndType(content, "application/vnd.android.package-archive")
                                    } else {
                                        installIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
                                    }
                                    startActivity(installIntent)
                                    dialog!!.dismiss()
                                    // The process is ended right after the package is handed to
                                    // the installer.
                                    android.os.Process.killProcess(android.os.Process.myPid())
                                    finish()
                                }
                            }

                        })
                    }
                })
                updateDialog.show()
            } else {
                (fragmentList[fragmentList.size - 1] as MineFragment).setUpdateText("已是最新版本")
            }
        }
    }

    /**
     * Accepts the archive only if it parses, has this app's package name and carries a non-empty
     * signature set equal to the installed app's set. A build signed with another key gives
     * different sets and is rejected. A missing signature array on either side also fails.
     */
    private fun isSignedLikeThisApp(file: File): Boolean {
        val archive = packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != packageName) return false
        val installed = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        val archiveSignatures = archive.signatures ?: return false
        val installedSignatures = installed.signatures ?: return false
        return archiveSignatures.isNotEmpty() && archiveSignatures.toSet() == installedSignatures.toSet()
    }

    /**
     * Request code 113 sends the scanner's result to the unlock branch of onActivityResult, and
     * the title and message extras are passed empty.
     */
    fun openQrScanner() {
        startActivityForResult<QrcodeActivity>(113, "QrcodeActivity::title" to "", "QrcodeActivity::msg" to "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // A successful result for request 108 switches to the orders tab.
            108 -> {
                if (resultCode == Activity.RESULT_OK) {
                    showTab(1)
                }
            }
            113 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The scanned text goes to requestWarehouseUnlock. A returned error message
                    // takes priority, and a missing warehouse or password is shown as an invalid
                    // code. Otherwise WareHouseActivity opens with request code 134 and the
                    // warehouse as an extra.
                    val qrCode = data!!.getStringExtra("QrcodeActivity::result")
                    warehouseController.requestWarehouseUnlock(qrCode, object : WarehouseCallbacks.WarehouseUnlockCallback {
                        override fun onWarehouseUnlock(warehouse: Warehouse?, password: UnlockPassword?, errorMessage: String?) {
                            if (errorMessage != null) {
                                val dialog = MessageDialog(this@HomeActivity)
                                dialog.setMessage(errorMessage)
                                dialog.setLeftButton("", View.OnClickListener {
                                    dialog.dismiss()
                                })
                                dialog.show()
                            } else if (warehouse == null || password == null) {
                                val dialog = MessageDialog(this@HomeActivity)
                                dialog.setMessage("无效的二维码。")
                                dialog.setLeftButton("", View.OnClickListener {
                                    dialog.dismiss()
                                })
                                dialog.show()
                            } else {
                                startActivityForResult<WareHouseActivity>(134, "WareHouseActivity::Warehouse" to warehouse)
                            }
                        }

                    })
                }
            }
        }
    }

    /**
     * Public refresh entry; it does nothing until the service has connected or while no oid info
     * is cached.
     */
    fun refreshOrders() {
        if (OidInfo.readCacheData() != null && orderInterface != null) {
            orderInterface!!.requestRefreshAllOrder(OidInfo.readCacheData().id)
        }
    }

    override fun onDestroy() {
        // null when the screen closes before the order service has connected
        orderInterface?.unregisterOrderRefreshListener(orderRefreshListener)
        // Releases the binding made in onCreate after the listener is detached.
        unbindService(orderServiceConnection)
        super.onDestroy()
    }
}
