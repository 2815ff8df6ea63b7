/*
 * Shows a list of coupons passed in by the caller and returns the one the user taps. The list is
 * read in onCreate before setupList builds the CouponAdapter over it. The adapter reports taps
 * back to this activity, which puts the chosen coupon in the result intent and finishes.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.adapter.CouponAdapter
import com.wellano.operations.model.coupons.Coupons
import com.pelmelin.support.activity.V1.ActivityOptions

@ActivityOptions
class SelectCouponsActivity : OperatorActivity(), CouponAdapter.OnCouponClickListener {
    companion object {}

    private lateinit var couponsList: ArrayList<Coupons>
    private lateinit var couponsAdapter: CouponAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_selectcoupons)
        val title = findViewById<TextView>(R.id.titlebar_text)
        title.text = "选择可用的优惠券"
        restoreCoupons(savedInstanceState)
        setupList()
    }

    /**
     * Both sources use the same key, and the intent is read second, so when an intent is present
     * its list replaces any saved one. couponsList is lateinit, so setupList fails if neither
     * source set it.
     */
    private fun restoreCoupons(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            couponsList = it.getParcelableArrayList("SelectCouponsActivity::ArrayList<Coupons>")
        }
        intent?.let {
            couponsList = it.getParcelableArrayListExtra("SelectCouponsActivity::ArrayList<Coupons>")
        }
    }

    private fun setupList() {
        couponsAdapter = CouponAdapter(couponsList)

        findViewById<RecyclerView>(R.id.selectcoupons_list).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.selectcoupons_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.selectcoupons_list).adapter = couponsAdapter
        // Selection events come back through onCouponClick.
        couponsAdapter.setOnCouponClickListener(this)
    }

    /**
     * Returns the tapped coupon under its result key with RESULT_OK and closes at once; a caller
     * reading the result must use that same key.
     */
    override fun onCouponClick(coupon: Coupons) {
        Intent().apply {
            putExtra("SelectCouponsActivity::Result::coupons", coupon)
            setResult(Activity.RESULT_OK, this)
        }.apply {
            finish()
        }
    }
}
