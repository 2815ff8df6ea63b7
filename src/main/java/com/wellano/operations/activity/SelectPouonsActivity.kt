/*
 * Shows a vertical, divided RecyclerView of Coupons and registers this activity as the adapter's
 * coupon click listener. setupList creates the backing list, passes it to CouponAdapter and
 * attaches the decoration, layout manager and adapter to the list view.
 */
package com.wellano.operations.activity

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
class SelectPouonsActivity : OperatorActivity(), CouponAdapter.OnCouponClickListener {

    /**
     * The adapter receives this same ArrayList instance, so changes to it must be followed by an
     * adapter notification to show up.
     */
    private lateinit var couponsList: ArrayList<Coupons>
    private lateinit var couponsAdapter: CouponAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.selectcoupons_activity)
        findViewById<TextView>(R.id.titlebar_text).setText("")

        setupList()

    }

    /**
     * Must run after setContentView, since it looks up selectcoupons_list in the inflated layout.
     */
    private fun setupList() {
        couponsList = ArrayList()
        couponsAdapter = CouponAdapter(couponsList)

        findViewById<RecyclerView>(R.id.selectcoupons_list).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.selectcoupons_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.selectcoupons_list).adapter = couponsAdapter
        couponsAdapter.setOnCouponClickListener(this)
    }

    override fun onCouponClick(coupons: Coupons) {

    }


}
