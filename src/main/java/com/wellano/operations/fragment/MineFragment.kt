/*
 * Shows the signed-in user's profile page and sends each row tap to another screen. The profile is
 * parsed from the stored "userinfo" config entry and drawn by bindUserInfo. updateStatus then
 * overlays values from UserInfo.getInstance() and the cached OidInfo, so where both write the same
 * view, its value is what stays. Both run on resume, and again through reloadUserInfo when the
 * RefreshDispatcher delivers an event while this page is registered. Registration follows the
 * visibility hint and is dropped with the view, and several row taps first check for cached
 * OidInfo data.
 */
package com.wellano.operations.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellano.operations.OperationsApplication
import com.wellano.operations.R
import com.wellano.operations.activity.AboutActivity
import com.wellano.operations.activity.CouponsActivity
import com.wellano.operations.activity.CreateoidActivity_0725
import com.wellano.operations.activity.Forget1Activity
import com.wellano.operations.activity.GroupQrcodeActivity
import com.wellano.operations.activity.HistoryOrderActivity
import com.wellano.operations.activity.HomeActivity
import com.wellano.operations.activity.Invoice1Activity
import com.wellano.operations.activity.JoinGasstationActivity
import com.wellano.operations.activity.UpdateUserInfoActivity
import com.wellano.operations.activity.WebViewActivity
import com.wellano.operations.api.UserInfoCallbacks
import com.wellano.operations.api2.LoginManager
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.qrcode.GroupQrcodeObject
import com.wellano.operations.model.update.RuntimeSetting
import com.wellano.operations.request.RequestAddressManager
import com.wellano.operations.service.RefreshDataService
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.callback.ImageLoader
import com.pelmelin.support.fragment.SupportFragment
import com.pelmelin.support.refresh.RefreshDispatcher
import com.pelmelin.support.refresh.RefreshListener
import com.pelmelin.support.refresh.RefreshPriority
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * 我的
 */
@RefreshPriority(priority = 0)
class MineFragment : SupportFragment(), RefreshListener {

    /**
     * Any event, whatever its code or payload, triggers a full reload. Events arrive only between
     * a visible hint and either a hidden hint or view teardown, because that is when the fragment
     * is registered.
     */
    override fun onEvent(what: Int, `object`: Any?) {
        reloadUserInfo()
    }

    /**
     * Parsed once when the fragment is constructed and parsed again in reloadUserInfo.
     * bindUserInfo reads this copy, while updateStatus reads UserInfo.getInstance() instead, so
     * the two can show different values.
     */
    private var userInfo :UserInfo = UserInfo.deserialization(OperationsApplication.getApplication().appConfig.get("userinfo"))

    /**
     * Kept from onCreateView so that onResume, setUpdateText and reloadUserInfo can bind without a
     * view argument. It is null before the first inflate, which onResume and setUpdateText check
     * for.
     */
    private var rootView: View? = null
    private val userManager:LoginManager =LoginManager.getInstance()


    /**
     * The host activity returned by getHostActivity serves as the loader. Reading this before
     * onCreateView throws UninitializedPropertyAccessException.
     */
    private lateinit var imageLoader: ImageLoader

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        imageLoader  = getHostActivity()



        // Inflated without a parent, so the container's layout params are not applied to the root.
        // Listeners are wired before the first bind.
        rootView = inflater.inflate(R.layout.fragment_my, null, false)


        setupClickListeners(rootView!!)



        bindUserInfo(rootView!!)


        return rootView
    }

    /**
     * Registration tracks the visibility hint, so refresh events reach onEvent only while the page
     * is marked visible to the user.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)

        if (isVisibleToUser) {
            RefreshDispatcher.getInstance().register(this)
        } else {
            RefreshDispatcher.getInstance().unregister(this)
        }
    }


    /**
     * View work is posted to the UI thread. If the fragment has no activity or no view, the block
     * is dropped and nothing reloads.
     */
    private fun reloadUserInfo() {
        activity?.runOnUiThread {
            // The view can be gone by the time the posted block runs, while rootView still holds
            // the old tree. This guard skips the rebind in that case.
            if (view == null) return@runOnUiThread
            // 刷新最新数据
            userInfo = UserInfo.deserialization(OperationsApplication.getApplication().appConfig.get("userinfo"))

            // Binds from the fresh parse first, then lets updateStatus overlay its values. The
            // order matters because both write the nickname, the avatar and the group label, and
            // the later write is what stays on screen.
            bindUserInfo(rootView!!)

            updateStatus()
        }
    }


    private fun bindUserInfo(rootView: View) {
        // An empty avatar URL leaves the image view as it was.
        if (userInfo.faceImage.isNotEmpty()) {
            imageLoader.loadImage(userInfo.faceImage, rootView.findViewById<View>(R.id.fra_my_image) as CircleImageView)
        }


        val sex = rootView.findViewById<View>(R.id.fra_my_sex) as ImageView
        // The icon is selected only when sex equals the literal 男. Any other value, including an
        // empty one, gives the unselected state.
        sex.isSelected = userInfo.sex == "男"


        val name = rootView.findViewById<View>(R.id.fra_my_nickname) as TextView
        name.text = userInfo.name


        val phone = rootView.findViewById<View>(R.id.fra_my_phone_text) as TextView
        phone.text = userInfo.phone


        // A reviewed_statue of 0 shows the group line and sets the status text to 未认证 in one
        // color. Any other value hides the group line and uses the other color, leaving the status
        // text unchanged. updateStatus later forces the group line visible in every case.
        if (userInfo.reviewed_statue == 0) {
            (rootView.findViewById<View>(R.id.fra_my_group_text) as TextView).visibility = View.VISIBLE
            (rootView.findViewById<View>(R.id.fra_my_info) as TextView).setTextColor(-0x1cb8be)
            (rootView.findViewById<View>(R.id.fra_my_info) as TextView).text = "未认证"
        } else {
            (rootView.findViewById<View>(R.id.fra_my_group_text) as TextView).visibility = View.INVISIBLE
            (rootView.findViewById<View>(R.id.fra_my_info) as TextView).setTextColor(-0x1000000)
        }


        (rootView.findViewById<View>(R.id.fra_my_update_text) as TextView).text = "1.3.3"
    }


    /**
     * Rebinds on every resume, so changes made in the screens launched from this page show on
     * return.
     */
    override fun onResume() {
        super.onResume()

        if (null != rootView) {
            bindUserInfo(rootView!!)
        }

        updateStatus()
    }

    /**
     * Public so callers outside the fragment can refresh the labels. The fragment's view must
     * exist, because every lookup goes through view!!.
     */
    fun updateStatus() {
        val userInfo = UserInfo.getInstance()


        val identy = userInfo.idNumber
        // An empty id number shows the incomplete-profile prompt. A filled one hides the label
        // instead of changing its text.
        if (identy.isEmpty()) {
            val textView = view!!.findViewById<View>(R.id.fra_my_setinfo_text) as TextView
            textView.text = "未完善个人信息"
        } else {
            val textView = view!!.findViewById<View>(R.id.fra_my_setinfo_text) as TextView
            textView.visibility = View.INVISIBLE
        }


        val name = userInfo.name
        // Falls back to the phone number when the name is empty. An empty name shows the phone,
        // and any non-empty name shows the name.
        if (name.isEmpty()) {
            val textView = view!!.findViewById<View>(R.id.fra_my_nickname) as TextView
            textView.text = userInfo.phone
        } else {
            val textView = view!!.findViewById<View>(R.id.fra_my_nickname) as TextView
            textView.text = userInfo.name
        }


        if (userInfo.faceImage.isNotEmpty()) {
            // Skips both an empty value and the literal text "null".
            if (userInfo.faceImage != "null") {
                val faceImage = userInfo.faceImage

                val imageView = view!!.findViewById<View>(R.id.fra_my_image) as CircleImageView
                imageLoader.loadImage(faceImage, imageView)
            }
        }

        // With no cached OidInfo, the group label keeps whatever bindUserInfo set. readCacheData
        // is called again on the next line, and that second result is the one used.
        if (OidInfo.readCacheData() != null) {
            val info = OidInfo.readCacheData()
            // There are three cases. 认证通过 shows the station name and role: for name S, an
            // administrator gets "S / 管理员" and anyone else gets "S / 员工". 未认证 shows 审核中. Any other
            // status text is shown as it is.
            if (info.reviewedStatus == "认证通过") {
                var textView = view!!.findViewById<View>(R.id.fra_my_group_text) as TextView
                textView.setTextColor(-0x1000000)
                textView = view!!.findViewById<View>(R.id.fra_my_group_text) as TextView
                textView.text = info.name

                textView = view!!.findViewById<View>(R.id.fra_my_info) as TextView
                textView.text = info.name + if (userInfo.isAdministrator) " / 管理员" else " / 员工"
                textView.setTextColor(-0x1000000)
            } else if (info.reviewedStatus == "未认证") {
                var textView = view!!.findViewById<View>(R.id.fra_my_group_text) as TextView
                textView.setTextColor(-0x1cb8be)
                textView = view!!.findViewById<View>(R.id.fra_my_group_text) as TextView
                textView.text = "审核中"
            } else {
                var textView = view!!.findViewById<View>(R.id.fra_my_group_text) as TextView
                textView.setTextColor(-0x1cb8be)
                textView = view!!.findViewById<View>(R.id.fra_my_group_text) as TextView
                textView.text = info.reviewedStatus
            }
        }


        // Runs whether or not OidInfo data exists. It overrides the INVISIBLE that bindUserInfo
        // sets for a nonzero reviewed_statue.
        val textView = view!!.findViewById<View>(R.id.fra_my_group_text) as TextView
        textView.visibility = View.VISIBLE
    }

    /**
     * Writes only once the view has been inflated, so calls before onCreateView are dropped. The
     * next bindUserInfo overwrites this text with its fixed string.
     */
    fun setUpdateText(text: String) {
        if (null != rootView) {
            (rootView!!.findViewById<View>(R.id.fra_my_update_text) as TextView).text = text
        }
    }

    private fun setupClickListeners(rootView: View) {


        val loginOut = rootView.findViewById<View>(R.id.fra_my_loginout) as TextView
        // The right button dismisses the dialog and sends the logout request with a freshly parsed
        // stored user. It then calls HomeActivity.logout without waiting for the callback, so the
        // host must be a HomeActivity or the cast throws.
        loginOut.onClick {
            val dialog = MessageDialog(activity)
            dialog.setMessage("确定要退出登陆吗？退出登录之后自动登录状态自动消失，需要您输入密码重新登陆。")

            dialog.setLeftButton("取消") { dialog.dismiss() }
            dialog.setRightButton("<font color=#e34742>退出登录</font>") {
                dialog.dismiss()

                userManager.logout(UserInfo.deserialization(OperationsApplication.getApplication().appConfig.get("userinfo")),object : UserInfoCallbacks.UserInfoCallback {
                    override fun onUserInfoResult(responseno: Int, message: String?, `object`: UserInfo?) {

                    }
                })
                (activity as HomeActivity).logout()
            }
            dialog.show()
        }



        val myorder = rootView.findViewById<View>(R.id.fra_my_myorder) as RelativeLayout
        myorder.onClick {
            // Coming back from the screens started here resumes the fragment, so onResume rebinds
            // the profile.
            val intent = AnkoInternals.createIntent(activity!!, HistoryOrderActivity::class.java, arrayOf())
            startActivityForResult(intent, 109)
        }


        val coupons = rootView.findViewById<View>(R.id.fra_my_coupons) as RelativeLayout
        coupons.onClick {
            // Coupons need cached station data. Without it, a dialog is shown instead of opening
            // the coupons screen.
            if (OidInfo.readCacheData() == null) {
                val dialog = MessageDialog(activity!!)
                dialog.setMessage("您还未加入加油站或者创建加油站。")
                dialog.setLeftButton("OK") { dialog.dismiss() }
                dialog.show()
            } else {
                val intent = AnkoInternals.createIntent(activity!!, CouponsActivity::class.java, arrayOf())
                startActivityForResult(intent, 110)
            }
        }


        val phone = rootView.findViewById<View>(R.id.fra_my_phone) as RelativeLayout
        phone.onClick {
        }


        val group = rootView.findViewById<View>(R.id.fra_my_group) as RelativeLayout
        group.onClick {
            // Branches on cached station data. With data, the station screen opens with request
            // code 119; without it, the join screen opens with 112.
            if (OidInfo.readCacheData() != null) {
                val intent = AnkoInternals.createIntent(activity!!, CreateoidActivity_0725::class.java, arrayOf())
                startActivityForResult(intent, 119)
            } else {
                val intent = AnkoInternals.createIntent(activity!!, JoinGasstationActivity::class.java, arrayOf())
                startActivityForResult(intent, 112)
            }
        }


        val setinfo = rootView.findViewById<View>(R.id.fra_my_setinfo) as RelativeLayout
        setinfo.onClick {
            val intent = AnkoInternals.createIntent(activity!!, UpdateUserInfoActivity::class.java, arrayOf())
            startActivityForResult(intent, 122)
        }


        val forget = rootView.findViewById<View>(R.id.fra_my_forget) as RelativeLayout
        forget.onClick {
            val intent = AnkoInternals.createIntent(activity!!, Forget1Activity::class.java, arrayOf())
            startActivityForResult(intent, 123)
        }


        val guanyu = rootView.findViewById<View>(R.id.fra_my_guanyu) as RelativeLayout
        guanyu.onClick {
            val intent = AnkoInternals.createIntent(activity!!, AboutActivity::class.java, arrayOf())

            startActivityForResult(intent, 137)
        }


        val kefu = rootView.findViewById<View>(R.id.fra_my_kefu) as RelativeLayout
        kefu.onClick {
            // The customer page URL comes from the runtime setting under the WebView::Customer
            // key, and the title extra is empty.
            val intent = AnkoInternals.createIntent(activity!!, WebViewActivity::class.java,
                    arrayOf("WebViewActivity::title" to "",
                            "WebViewActivity::url" to RuntimeSetting.getWebViewAddress("WebView::Customer")))
            startActivityForResult(intent, 121)
        }


        val update = rootView.findViewById<View>(R.id.fra_my_update) as RelativeLayout
        update.onClick {
            // The label shows a checking message until something else writes it, such as
            // setUpdateText or the next bind. The check itself is queued in RefreshDataService
            // under the UpdateApplication action.
            val textView = rootView.findViewById<View>(R.id.fra_my_update_text) as TextView
            textView.text = "正在检查更新"
            RefreshDataService.enqueueRefresh(activity!!, "RefreshDateService::UpdateApplication")
        }


        val tuijian = rootView.findViewById<View>(R.id.fra_my_tuijian) as RelativeLayout
        tuijian.onClick {
            val address = RequestAddressManager.loadAddress()
            val userInfo =UserInfo.getInstance()
            // Appends the user id and typeID=1 to the request base address. For base B and id 7
            // the result is B/sfhtml/html/KH-0015.html?userID=7&typeID=1, which is passed to the
            // QR screen inside a GroupQrcodeObject.
            val url=address+"/sfhtml/html/KH-0015.html?userID="+userInfo.id+"&typeID=1"
            val groupQrcodeObject = GroupQrcodeObject("运维在线", "推荐有奖.png", "<font>扫一扫加入运维在线，扫码注册有奖。</font>", "", url)
            val intent = AnkoInternals.createIntent(activity!!, GroupQrcodeActivity::class.java,
                    arrayOf("GroupQrcodeActivity::GroupQrcodeObject" to groupQrcodeObject))
            startActivityForResult(intent, 128)
        }


        val myinvoice = rootView.findViewById<View>(R.id.fra_my_fapiao) as RelativeLayout
        myinvoice.onClick {
            if (OidInfo.readCacheData() == null) {
                val dialog = MessageDialog(activity)
                dialog.setMessage("您没有加油站不能进行开发票。")
                dialog.setLeftButton("我知道了") { dialog.dismiss() }
                dialog.show()
            } else {
                // Unlike the other rows, this one starts its screen without a request code.
                AnkoInternals.internalStartActivity(activity!!, Invoice1Activity::class.java, arrayOf())
            }
        }

    }

    /**
     * The listener reads the view, so it goes with it; the pager registers the page again when it
     * shows it.
     */
    override fun onDestroyView() {
        // This also removes the listener when the view is torn down without a preceding hidden
        // hint.
        RefreshDispatcher.getInstance().unregister(this)
        super.onDestroyView()
    }
}
