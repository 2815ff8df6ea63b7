/*
 * Lists the coupons fetched for the cached OidInfo id and styles two tabs that switch their
 * highlight on click. setupList must run before loadCoupons, because the callback uses the
 * lateinit list and adapter. The tabs only change colors and do not filter or reload the list.
 */
package com.wellano.operations.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import com.wellano.operations.R
import com.wellano.operations.adapter.CouponAdapter
import com.wellano.operations.api.CouponsCallbacks
import com.wellano.operations.api2.CouponsApi
import com.wellano.operations.model.coupons.Coupons
import com.wellano.operations.model.oid.OidInfo
import com.pelmelin.support.activity.V1.ActivityOptions
import kotlinx.android.synthetic.main.activity_coupons.*
import kotlinx.android.synthetic.main.layout_titlebar.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor

/**
 * 优惠券界面
 */
@ActivityOptions()
class CouponsActivity : OperatorActivity() {

    /**
     * Assigned in setupList. Reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var couponsList : ArrayList<Coupons>
    private lateinit var couponsAdapter : CouponAdapter
    private val couponRepository = CouponsApi.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_coupons)
        titlebar_text.text = ""
        setupList()
        setupTabClicks()
        loadCoupons()
    }

    fun loadCoupons() {
        val oid = OidInfo.readCacheData().id
        couponRepository.getAllCoupons(oid,object:CouponsCallbacks.CouponsListCallback{
            override fun onCouponsLoaded(list: ArrayList<Coupons>) {
                couponsList.clear()
                couponsList.addAll(list)
                // After this loop, every coupon in the list has the id "-1" instead of the value
                // the response carried.
                couponsList.forEach {
                    it.id = "-1"
                }
                couponsAdapter.notifyDataSetChanged()
            }

        })
    }

    private fun setupTabClicks() {
        // The record tab maps to index 1 and the other tab to 0 in selectTab.
        coupons_record.onClick {
            selectTab(1)
        }

        coupons_dontset.onClick {
            selectTab(0)
        }
    }

    private fun setupList() {
        couponsList = ArrayList()
        couponsAdapter = CouponAdapter(couponsList)
        coupons_list.addItemDecoration(DividerItemDecoration(this,DividerItemDecoration.VERTICAL))
        coupons_list.setLayoutManager(LinearLayoutManager(this))
        coupons_list.setAdapter(couponsAdapter)
    }

    fun selectTab(index: Int) {
        coupons_dontset.textColor = Color.BLACK
        // The hex literal exceeds Int.MAX_VALUE, so Kotlin types it as Long. toInt keeps the low
        // 32 bits, which is the ARGB value the view expects.
        coupons_dontset_line.backgroundColor = 0xFFEAEAEA.toInt()
        coupons_record.textColor = Color.BLACK
        coupons_record_line.backgroundColor = 0xFFEAEAEA.toInt()
        when (index) {
            0 -> {
                coupons_dontset.textColor = 0xFFFC807B.toInt()
                coupons_dontset_line.backgroundColor = 0xFFFC807B.toInt()
            }
            1 -> {
                coupons_record.textColor = 0xFFFC807B.toInt()
                coupons_record_line.backgroundColor = 0xFFFC807B.toInt()
            }

        }
    }
}
