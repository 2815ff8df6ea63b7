/*
 * Shows coupons in a RecyclerView, one item_coupons row per entry of the list given at
 * construction. The view holder looks up its five text views once, and binding fills them from the
 * coupon at that position. A single optional listener, set through setOnCouponClickListener,
 * receives the coupon whose use button was tapped.
 */
package com.wellano.operations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.model.coupons.Coupons
import com.pelmelin.support.util.FormatUtil
import java.util.ArrayList

/**
 * 优惠券 Adapter
 */
class CouponAdapter(private var coupons: ArrayList<Coupons>) : RecyclerView.Adapter<CouponAdapter.CouponViewHolder>() {

    interface OnCouponClickListener {
        fun onCouponClick(coupon: Coupons)
    }

    /**
     * Null until setOnCouponClickListener is called; binding checks it each time a row is bound.
     */
    private var listener: OnCouponClickListener? = null

    fun setOnCouponClickListener(listener: OnCouponClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CouponViewHolder {
        return createCouponViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: CouponViewHolder, position: Int) {
        bindCouponViewHolder(holder, position)
    }

    override fun getItemCount(): Int = coupons.size

    private fun createCouponViewHolder(parent: ViewGroup, viewType: Int): CouponViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_coupons, null)
        return CouponViewHolder(view)
    }

    private fun bindCouponViewHolder(holder: CouponViewHolder, position: Int) {
        val coupon = coupons[position]
        holder.titleView.text = coupon.name
        holder.conditionsView.text = "(" + coupon.useWays + ")"
        // A loseTime of 0 means no expiry; any other value is formatted as a date, then wrapped
        // into the scope and validity line below.
        holder.dateView.text = if (coupon.loseTime == 0L) "永久有效" else FormatUtil.formatDate(coupon.loseTime)
        holder.dateView.text = "使用范围：仅限抵扣上门费 有效期：${holder.dateView.text}"
        // Values under 1 are shown as a discount rate, others as an amount; e.g. 0.8 becomes
        // "8.0折" and 5 becomes the formatted money plus 元.
        if (coupon.discountMoney < 1) {
            holder.moneyView.text = (coupon.discountMoney * 10).toString() + "折"
        } else {
            holder.moneyView.text = FormatUtil.formatMoney(coupon.discountMoney) + "元"
        }

        // Reset on every bind because a recycled holder may still carry the hidden state set for a
        // "-1" coupon.
        holder.buttonView.isEnabled = true
        holder.buttonView.text = "去使用"
        holder.buttonView.visibility = View.VISIBLE

        // Only rows bound after a listener is set get a click handler.
        if (listener != null) {
            holder.buttonView.setOnClickListener { listener!!.onCouponClick(coupon) }
        }

        // An id of "-1" marks a row whose use button is hidden.
        if (coupon.id == "-1") {
            holder.buttonView.visibility = View.INVISIBLE
            holder.conditionsView.visibility = View.INVISIBLE
        }

        // The conditions text ends invisible for every row, whatever the id.
        holder.conditionsView.visibility = View.INVISIBLE

    }

    class CouponViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {
        val titleView: TextView = itemView.findViewById<View>(R.id.item_coupons_title) as TextView
        val conditionsView: TextView = itemView.findViewById<View>(R.id.item_coupons_title2) as TextView
        val moneyView: TextView = itemView.findViewById<View>(R.id.item_coupons_money) as TextView
        val dateView: TextView = itemView.findViewById<View>(R.id.item_coupons_date) as TextView
        val buttonView: TextView = itemView.findViewById<View>(R.id.item_coupons_button) as TextView

    }
}
