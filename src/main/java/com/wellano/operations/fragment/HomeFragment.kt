/*
 * Builds the home screen: a title bar, an image banner, a grid of action buttons and a scan
 * button, and keeps a list of equipment for the cached OidInfo record. EquipmentApi loads the
 * equipment when the view is created, on each refresh event, and before the repair flow. Every
 * load clears the list and refills it in place. Refresh events arrive only while the fragment is
 * registered with RefreshDispatcher, which follows its visibility. Grid and banner taps open other
 * activities, mostly through startActivityForResult with fixed request codes.
 */
package com.wellano.operations.fragment

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.jude.rollviewpager.RollPagerView
import com.jude.rollviewpager.hintview.ColorPointHintView
import com.wellano.operations.OperationsApplication
import com.wellano.operations.R
import com.wellano.operations.activity.CreateOrderActivity
import com.wellano.operations.activity.HomeActivity
import com.wellano.operations.activity.InformationActivity
import com.wellano.operations.activity.NearStationActivity
import com.wellano.operations.activity.OidInfoActivity
import com.wellano.operations.activity.WebViewActivity
import com.wellano.operations.adapter.HomeButtonAdapter
import com.wellano.operations.adapter.ShufflingAdapter
import com.wellano.operations.api.EquipmentCallbacks.EquipmentListCallback
import com.wellano.operations.api2.EquipmentApi
import com.wellano.operations.api2.ShopApi
import com.wellano.operations.model.HomeButton
import com.wellano.operations.model.Shuffling
import com.wellano.operations.model.ShufflingManager
import com.wellano.operations.model.equipment.Equipment
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.update.RuntimeSetting
import com.wellano.operations.request.RequestAddressManager
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.fragment.SupportFragment
import com.pelmelin.support.refresh.RefreshDispatcher
import com.pelmelin.support.refresh.RefreshListener
import com.pelmelin.support.refresh.RefreshType
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

@RefreshType(type = 3)
class HomeFragment : SupportFragment(), HomeButtonAdapter.OnItemClickListener, ShufflingAdapter.OnPageClickListener, RefreshListener {

    /**
     * Shared EquipmentApi instance used by every equipment load in this fragment.
     */
    private val equipmentManager = EquipmentApi.getInstance()
    /**
     * Assigned in initBanner, which onCreateView calls, so reading it before the view exists
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var imageList: ArrayList<Shuffling>
    private lateinit var imageListAdapter: ShufflingAdapter
    /**
     * Assigned in initHomeGrid; the same ordering rule as imageList applies.
     */
    private lateinit var homeButtonList: ArrayList<HomeButton>
    private lateinit var homeGridAdapter: HomeButtonAdapter
    /**
     * One instance for the fragment's lifetime; callbacks mutate it rather than replacing it, so
     * anyone holding the reference sees later loads.
     */
    private val equipmentList = ArrayList<Equipment>()

    override
    /**
     * Ignores type and obj; any event triggers a reload when a cached record exists.
     */
    fun onEvent(type: Int, obj: Any?) {
        if (OidInfo.readCacheData() != null) {
            equipmentManager.getEquipmentsByOilId(OidInfo.readCacheData().id, object : EquipmentListCallback {
                // Clearing before adding makes each load replace the contents, so repeated events
                // never pile up duplicates.
                override fun onEquipmentLoaded(list: ArrayList<Equipment>) {
                    equipmentList.clear()
                    equipmentList.addAll(list)
                }
            })
        }
    }

    /**
     * Hands out the live list, not a copy, so callers see later reloads and their own changes
     * affect this fragment.
     */
    fun getEquipmentList(): ArrayList<Equipment> {
        return equipmentList
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with no parent, so the container plays no part in the root view's layout
        // parameters.
        val rootView = inflater.inflate(R.layout.fragment_home, null, false)
        // Shows the address name when address info exists; otherwise the title is set blank.
        if ((RequestAddressManager.getAddressInfo()) !== null) {
            (rootView.findViewById(R.id.titlebar_text) as TextView).setText("" + RequestAddressManager.getAddressInfo().name)
        } else {
            (rootView.findViewById(R.id.titlebar_text) as TextView).setText("")
        }
        (rootView.findViewById(R.id.titlebar_back) as ImageView).setVisibility(View.INVISIBLE)
        // Both init calls must run before anything touches the lateinit adapters and lists.
        initBanner(rootView.findViewById(R.id.fra_home_imagelist) as RollPagerView)
        initHomeGrid(rootView.findViewById(R.id.fra_home_grideview) as GridView)

        // Load equipments
        if (OidInfo.readCacheData() != null) {
            equipmentManager.getEquipmentsByOilId(OidInfo.readCacheData().id, object : EquipmentListCallback {
                override fun onEquipmentLoaded(list: ArrayList<Equipment>) {
                    equipmentList.clear()
                    equipmentList.addAll(list)
                }
            })
        }

        (rootView.findViewById(R.id.fra_home_scan) as ImageView).setOnClickListener { (getActivity() as HomeActivity).openQrScanner() }

        // Requests shop info for the current user on every view creation, whatever is already
        // cached.
        ShopApi.getInstance().loadShopInfo(UserInfo.getInstance().getId())

        return rootView
    }

    private
    fun initBanner(view: RollPagerView) {
        imageList = ArrayList()
        // The adapter gets the list while it is still empty; the list is filled afterwards and
        // notifyDataSetChanged makes the banner redraw.
        imageListAdapter = ShufflingAdapter(view, imageList)
        view.setAdapter(imageListAdapter)
        imageList.addAll(ShufflingManager.getShufflingList())
        imageListAdapter.notifyDataSetChanged()
        // 0xFFFC807B is an ARGB literal too large for Int, so Kotlin types it as Long, and toInt
        // keeps the same 32-bit colour.
        view.setHintView(ColorPointHintView(getContext(), 0xFFFC807B.toInt(), Color.WHITE))
        // Banner page taps go to this anonymous listener, which opens the same page as the
        // fragment's own onPageClick.
        imageListAdapter.setOnPageClickListener(object : ShufflingAdapter.OnPageClickListener {
            override fun onPageClick(position: Int, shuffling: Shuffling) {
                // Request code 121 is shared by every WebViewActivity launch in this fragment.
                startActivityForResult(activity!!.intentFor<WebViewActivity>("WebViewActivity::url" to shuffling.clickURL, "WebViewActivity::title" to ""), 121)
            }

        })
    }

    override
    /**
     * Registers when the page becomes visible and unregisters when it is hidden, so onEvent runs
     * only while the user can see the home page.
     */
    fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser) {
            RefreshDispatcher.getInstance().register(this)
        } else {
            RefreshDispatcher.getInstance().unregister(this)
        }
    }

    /**
     * Also unregisters on destroy, which covers a fragment destroyed while still visible.
     */
    override fun onDestroy() {
        RefreshDispatcher.getInstance().unregister(this)
        super.onDestroy()
    }

    private
    fun initHomeGrid(view: GridView) {
        // The grid position of each button equals its index here; onItemClick acts on positions 0
        // to 4.
        homeButtonList = ArrayList()
        homeButtonList.add(HomeButton(R.mipmap.ic_shangcheng, "", false, 1))
        homeButtonList.add(HomeButton(R.mipmap.ic_baoxiu, "", true, 1))
        homeButtonList.add(HomeButton(R.mipmap.ic_hangyezixun, "", false, 1))
        homeButtonList.add(HomeButton(R.mipmap.ic_shouqianzixun, "", false, 1))
        homeButtonList.add(HomeButton(R.mipmap.ic_fujincangku, "", false, 1))
        homeButtonList.add(HomeButton(R.drawable.ic_wait, "", false, 1))
        homeGridAdapter = HomeButtonAdapter(getContext(), homeButtonList)
        // The fragment itself receives grid taps through onItemClick.
        homeGridAdapter.setOnItemClickListener(this)
        view.setAdapter(homeGridAdapter)
    }

    override
    fun onPageClick(position: Int, shuffling: Shuffling) {
        startActivityForResult(activity!!.intentFor<WebViewActivity>("WebViewActivity::url" to shuffling.clickURL, "WebViewActivity::title" to ""), 121)
    }

    private
    /**
     * With no cached record, a dialog offers two ways forward. With one, the order screen opens
     * with request code 108.
     */
    fun showIncompleteOidOrCreateOrder() {
        if (OidInfo.readCacheData() == null) {
            val dialog = MessageDialog(getActivity())
            val builder = StringBuilder()

            builder.append("<html>您的加油站信息不完整：<br>")

            if (OidInfo.readCacheData() == null) {
                builder.append("")
            }

            dialog.setMessage(builder.append("<B>您还未添加要维修的加油站,</B></html>").toString())

            // Left button opens the consulting web page and then closes the dialog.
            dialog.setLeftButton("<font color=#037BFF>电话报修</font>", View.OnClickListener({
                startActivityForResult(activity!!.intentFor<WebViewActivity>("WebViewActivity::url" to RuntimeSetting.getWebViewAddress("WebView::Consulting"), "WebViewActivity::title" to ""), 121)
                dialog.dismiss()
            }))

            // Right button opens OidInfoActivity so a record can be entered.
            dialog.setRightButton("", View.OnClickListener({
                activity!!.startActivity<OidInfoActivity>()
                dialog.dismiss()
            }))

            dialog.setCancelOnTouchOutside(true)
            dialog.show()
        } else {
            // Started through the activity, so the result arrives in the activity's
            // onActivityResult, not this fragment's.
            activity!!.startActivityForResult<CreateOrderActivity>(108)
        }
    }

    override
    fun onItemClick(position: Int, title: String, homeButton: HomeButton) {
        when (position) {
            0 -> {
                // Starts a shop info load only when none is in the app config; the web page opens
                // at once, without waiting for that load.
                if (OperationsApplication.getApplication().appConfig.get("SHOPINFO") == null) {
                    ShopApi.getInstance().loadShopInfo(UserInfo.getInstance().getId())
                }

                activity!!.startActivityForResult<WebViewActivity>(121, "WebViewActivity::url" to "", "WebViewActivity::title" to "")
            }
            // Position 1 reloads equipment first and shows the dialog or order screen only in the
            // load callback. Without a cached record it goes straight to the dialog path.
            1 -> if (OidInfo.readCacheData() != null) {
                equipmentManager.getEquipmentsByOilId(OidInfo.readCacheData().id, object : EquipmentListCallback {
                    override fun onEquipmentLoaded(list: ArrayList<Equipment>) {
                        getEquipmentList().clear()
                        getEquipmentList().addAll(list)

                        showIncompleteOidOrCreateOrder()
                    }
                })
            } else {
                (this@HomeFragment).showIncompleteOidOrCreateOrder()
            }
            2 -> {
                activity!!.startActivityForResult<InformationActivity>(125)
            }
            // Opens the consulting page, the same address the repair dialog's left button uses.
            3 -> startActivityForResult(activity!!.intentFor<WebViewActivity>("WebViewActivity::url" to RuntimeSetting.getWebViewAddress("WebView::Consulting"), "WebViewActivity::title" to ""), 121)
            // Request code 111 marks the NearStationActivity launch.
            4 -> activity!!.startActivityForResult<NearStationActivity>(111)
        }
    }

}
