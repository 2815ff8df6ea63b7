/*
 * Shows the members of the cached organization in a pull-to-refresh list, and lets an
 * administrator swipe a row to transfer administrator rights to that member after a confirmation
 * dialog. Members arrive through a repository callback into one list that the adapter reads, so
 * every reload clears and refills that list in place and then notifies the adapter. A button opens
 * a QR code screen built from the same cached organization data. The list, its listeners and the
 * adapter are set up before the first load starts, and later loads come from pull-to-refresh and
 * from a successful transfer.
 */
package com.wellano.operations.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.wellano.operations.R
import com.wellano.operations.adapter.MembersAdapter
import com.wellano.operations.api.MembersCallbacks
import com.wellano.operations.api2.MemberRepository
import com.wellano.operations.model.login.Members
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.qrcode.GroupQrcodeObject
import com.wellano.operations.service.RefreshDataService
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.MessageDialog
import kotlinx.android.synthetic.main.activity_group.*
import kotlinx.android.synthetic.main.layout_titlebar.*
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

@ActivityOptions
class MyGroupActivity : OperatorActivity() {
    private val dataManager = MemberRepository.getInstance()
    /**
     * The adapter reads this exact list, so each load changes its contents instead of building a
     * new list.
     */
    private val members = ArrayList<Members>()
    private val adapter = MembersAdapter(members)
    
    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group)
        titlebar_text.text = ""
        initQrCode()
        initList()
        // Runs last so the refresh listener and adapter are already in place when the callback
        // delivers the members.
        loadMembers()
    }
    
    
    @SuppressLint("SetTextI18n")
    private fun initQrCode() {
        // The cached organization is read again on each click, so the QR screen gets the id, name
        // and QR data current at tap time.
        group_createqrcode.onClick {
            // The file name's literal is emptied: the station id names the picture, so saving writes a file, not the folder.
            val groupQrcode = GroupQrcodeObject("", "" + OidInfo.readCacheData().id + ".png",
                    "${OidInfo.readCacheData().name}</B></font>", OidInfo.readCacheData().name, OidInfo.readCacheData().qrCodeData)
            startActivityForResult<GroupQrcodeActivity>(128, GroupQrcodeActivity.PARCEL_QRCODE to groupQrcode)
        }
    }
    
    private fun loadMembers() {
        val info = OidInfo.readCacheData()
        // The organization id comes from the cached data at call time, so each reload follows
        // whatever organization is cached then.
        dataManager.loadMembersByOrg(info.id, "1", object : MembersCallbacks.MembersListCallback {
            override fun onMembersLoaded(list: ArrayList<Members>) {
                // This also runs from onCreate and after a transfer, when no pull is in progress,
                // so the header is finished only if the user pulled it.
                if (group_smartsefreshlayout.isRefreshing) {
                    /** 保证刷新视图消失 */
                    group_smartsefreshlayout.finishRefresh(true)
                }
                // Refilling in place keeps the adapter's reference valid; an empty result leaves
                // the list empty.
                members.clear()
                members.addAll(list)
                adapter.notifyDataSetChanged()
            }
        })
    }
    
    private fun initList() {
        group_classicsheader.setEnableLastTime(false)
        group_smartsefreshlayout.setOnRefreshListener {
            loadMembers()
        }
        val linearLayoutManager = LinearLayoutManager(this)
        group_list.layoutManager = linearLayoutManager
        group_list.addItemDecoration(DividerItemDecoration(this, LinearLayout.VERTICAL))
        // Only administrators get swipe menus and the swipe click handler; everyone else sees a
        // plain list.
        if (UserInfo.getInstance().isAdministrator) {
            val swipeMenuCreator = SwipeMenuCreator { _, rightMenu, _ ->
                val transferItem = SwipeMenuItem(this)
                        .setBackgroundColor(0xFF003399.toInt())
                        .setWidth(dip(125))
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setText("")
                        .setTextColor(0xFFFFFFFF.toInt())
                val deleteItem = SwipeMenuItem(this)
                        .setBackgroundColor(0xFFE34742.toInt())
                        .setWidth(dip(85))
                        .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                        .setText("")
                        .setTextColor(0xFFFFFFFF.toInt())
                // The order added sets the menu positions: transfer is position 0 and delete is
                // position 1, which the click handler compares against.
                rightMenu.addMenuItem(transferItem)
                rightMenu.addMenuItem(deleteItem)
            }
        
            if (UserInfo.getInstance().isAdministrator) {
                group_list.setSwipeMenuCreator(swipeMenuCreator)
            }
            // An administrator swiping their own row is shown a message, and the handler returns
            // before any action.
            group_list.setSwipeMenuItemClickListener { menuBridge ->
                if (members[menuBridge.adapterPosition].id == UserInfo.getInstance().id && UserInfo.getInstance().isAdministrator) {
                    showMessage("不能对自己转移或删除操作")
                    return@setSwipeMenuItemClickListener
                }
                /** 点击转移权限菜单 */
                if (menuBridge.position == 0) {
                    // Captured at click time so the confirm handler acts on the row whose menu was
                    // opened, even while the dialog waits.
                    val position = menuBridge.adapterPosition
                    val dialog = MessageDialog(this)
                    dialog.setMessage("${members[menuBridge.adapterPosition].name}</B>用户下吗？<br><font color=#e34742>转移成功后您不具备管理员权限。</font>")
                    dialog.setLeftButton("", DismissClickListener(dialog))
                    dialog.setRightButton("<font color=#e34742>转移权限</font>", object : View.OnClickListener {
                        override fun onClick(view: View) {
                            dialog.dismiss()
                            // The callback reports code 0 for success; any other code shows the
                            // returned message and leaves the list as it was.
                            dataManager.updateMemberLevel(members[position].id, "0", object : MembersCallbacks.MembersResultCallback {
                                override fun onMembersResult(code: Int, message: String?) {
                                    if (code == 0) {
                                        // On success a user-info refresh is queued, because the
                                        // dialog warns that the current user loses administrator
                                        // rights; the list is then reloaded and the caller gets
                                        // RESULT_OK.
                                        RefreshDataService.enqueueRefresh(this@MyGroupActivity, "RefreshDateService::UpdateUserInfo")
                                        loadMembers()
                                        setResult(RESULT_OK)
                                        showHint("移交管理员成功")
                                    } else {
                                        showMessage(message)
                                    }
                                }
                            })
                        }
                    })
                    dialog.show()
                }
                menuBridge.closeMenu()
            }
        }
        // The adapter is attached last, after any swipe menu creator and click listener are set.
        group_list.adapter = adapter
    }
    
}
