/*
 * Acts as the hub screen linking to the OID info, equipment, qualification and team pages.
 * onCreate loads the layout, attaches click handlers, then calls refreshStatus. Navigation is
 * gated by the user's certification and by the cached OID record from OidInfo.readCacheData. Each
 * launch uses a request code that onActivityResult can match on: 120 triggers a refresh, and 127
 * with RESULT_OK closes this screen. Because refreshStatus runs after setupClickListeners, its
 * info-panel handler replaces the first one.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.wellano.operations.R
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.oid.OidInfo
import com.pelmelin.support.activity.V1.ActivityOptions
import kotlinx.android.synthetic.main.activity_createoid_0725.*
import kotlinx.android.synthetic.main.layout_titlebar.*
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

/**
 * OID创建/管理中心页面
 */
@ActivityOptions
class CreateoidActivity_0725 : OperatorActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the synthetic view properties below are touched, since
        // they look up views in this content.
        setContentView(R.layout.activity_createoid_0725)
        
        // 设置标题
        titlebar_text.text = ""
        
        // 设置点击事件
        setupClickListeners()
        
        // 刷新状态显示
        refreshStatus()
    }

    /**
     * Each handler shows a message and stays on this screen when its precondition fails, instead
     * of navigating.
     */
    private fun setupClickListeners() {
        // OID信息
        createoid0725_basisinfo.onClick {
            // 检查是否认证
            if (!UserInfo.getInstance().checkCertification()) {
                showMessage("请先进行实名认证")
                return@onClick
            }
            
            // With no cached record the user goes to OidInfoActivity under code 120, whose return
            // refreshes this screen. Otherwise JoinOidinfoActivity gets the record and action 1
            // under code 129.
            if (OidInfo.readCacheData() == null) {
                startActivityForResult<OidInfoActivity>(120)
            } else {
                startActivityForResult<JoinOidinfoActivity>(129, "JoinOidinfoActivity::OidInfo" to OidInfo.readCacheData(), "JoinOidinfoActivity::action" to 1)
            }
        }
        
        // 设备管理
        createoid0725_equipment.onClick {
            if (OidInfo.readCacheData() != null) {
                // Equipment opens only when a cached record exists and its reviewed status equals
                // one of the compared values. Every other case falls through to the message below.
                if (OidInfo.readCacheData().getReviewedStatus() == ""
                    || OidInfo.readCacheData().getReviewedStatus() == "") {
                    startActivityForResult<EquipmentActivity>(118)
                    return@onClick
                }
            }
            showMessage("")
        }
        
        // 资质认证
        createoid0725_qualification.onClick {
            if (OidInfo.readCacheData() != null) {
                // Same gating as equipment, but it launches QualificationActivity under code 116.
                if (OidInfo.readCacheData().getReviewedStatus() == ""
                    || OidInfo.readCacheData().getReviewedStatus() == "") {
                    startActivityForResult<QualificationActivity>(116)
                    return@onClick
                }
            }
            showMessage("")
        }
        
        // 我的团队
        createoid0725_team.onClick {
            // 检查是否认证
            if (!UserInfo.getInstance().checkCertification() ) {
                showMessage("请先进行实名认证")
                return@onClick
            }
            // Team needs both certification and a cached record. Its code 127 lets a RESULT_OK
            // return close this hub.
            if (OidInfo.readCacheData() == null)  {
                showMessage("")
                return@onClick
            }
            startActivityForResult<MyGroupActivity>(127)
        }
    }

    /**
     * 处理Activity返回结果
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        // Codes 116, 118 and 129 are ignored here. Code 120 refreshes regardless of resultCode,
        // since the cache may have changed either way.
        when (requestCode) {
            120 -> {
                // OID信息活动返回，刷新状态
                refreshStatus()
            }
            127 -> {
                if (resultCode == Activity.RESULT_OK) {
                    finish()
                }
            }
        }
    }

    /**
     * 刷新状态显示
     */
    private fun refreshStatus() {
        // The label is only ever made visible here, never hidden again, so a later refresh cannot
        // clear it.
        if(OidInfo.readCacheData() != null && OidInfo.readCacheData().getReviewedStatus() == ""){
            // 显示状态
            createoid0725_state.visibility = View.VISIBLE
            createoid0725_state.text = ""
        }

        // 如果用户不是管理员，隐藏资质认证区域
        if (!UserInfo.getInstance().isAdministrator()) {
            // Nothing in this screen sets the section back to visible.
            createoid0725_qualification.visibility = View.GONE
        }
        // OID信息
        createoid0725_basisinfo.onClick {
            // 检查是否认证
            if (!UserInfo.getInstance().checkCertification()) {
                showMessage("请先进行实名认证")
                return@onClick
            }

            if (OidInfo.readCacheData() == null) {
                startActivityForResult<OidInfoActivity>(120)
            } else {
                if (UserInfo.getInstance().isAdministrator()) {
                    startActivityForResult<OidInfoActivity>(120)
                } else {
                    startActivityForResult<JoinOidinfoActivity>(129, "JoinOidinfoActivity::OidInfo" to OidInfo.readCacheData(), "JoinOidinfoActivity::action" to 1)
                }
            }
        }
    }
}
