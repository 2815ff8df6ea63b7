/*
 * Lists orders in a RecyclerView and forwards row taps to an optional listener. Binding writes the
 * name, creation time, state text, formatted money and order number into the row, and hides the
 * money field when the order says so. An enabled flag, toggled by disable() and enable(), gates
 * taps without needing to rebind rows.
 */
package com.wellano.operations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.model.order.OrderEx
import com.pelmelin.support.number.JSDecimal
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.ArrayList

class OrderAdapter(private val orderExList: ArrayList<OrderEx>) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {
    /**
     * This flag is read inside each click handler at tap time, so disable() blocks taps on rows
     * already on screen.
     */
    private var enabled = true

    interface OrderClickListener {
        fun onOrderClick(order: OrderEx)
    }

    var listener: OrderClickListener? = null
    override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
        bindOrderViewHolder(holder, position)
    }

    class OrderViewHolder(val rootView: View) : RecyclerView.ViewHolder(rootView) {

        val enunameTextView: TextView = itemView.findViewById(R.id.item_order_enuname)
        val stateTextView: TextView = itemView.findViewById(R.id.item_order_state)
        val dateTextView: TextView = itemView.findViewById(R.id.item_order_date)
        val moneyTextView: TextView = itemView.findViewById(R.id.item_order_money)
        val ordernumberTextView: TextView = itemView.findViewById(R.id.item_order_number)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        return createOrderViewHolder(parent, viewType)
    }

    private fun createOrderViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_order, parent, false)
        return OrderViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return orderExList.size
    }

    private fun bindOrderViewHolder(holder: OrderViewHolder, position: Int) {
        val order = orderExList[position]
        holder.enunameTextView.text = order.equiName
        holder.dateTextView.text = order.createTime
        holder.stateTextView.text = order.getStateString()
        // The field is filled even when moneyShow is false; it is only hidden below.
        holder.moneyTextView.text = JSDecimal.format(order.money)
        holder.ordernumberTextView.text = "订单编号：" + order.ordernum

        if (order.moneyShow) {
            holder.moneyTextView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the money field's space, so rows keep the same
            // layout whether or not money is shown.
            holder.moneyTextView.visibility = View.INVISIBLE
        }

        // 设置点击事件处理
        holder.rootView.onClick {
            if (enabled && listener != null) {
                // The order captured at bind time is passed, not looked up by position, so the
                // callback gets the order this row was bound to.
                listener!!.onOrderClick(order)
            }
        }
    }

    fun disable() {
        enabled = false
    }

    fun enable() {
        enabled = true
        // This call rebinds every row; the flag alone would already let taps through, since the
        // handlers check it when tapped.
        notifyDataSetChanged()  // 通知RecyclerView数据已更改，刷新UI
    }
}
