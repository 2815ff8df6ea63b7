/*
 * Lists orders for invoicing, one item_invoice row each, with a check box seeded from each entry's
 * select flag. Binding fills the equipment name, creation time, payment and order number from the
 * nested order, and wires the row and the box so either tap reports the new checked state to the
 * public listener. The adapter never writes select back, so a listener that wants a choice to
 * survive rebinding has to store it.
 */
package com.wellano.operations.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.model.order.InvoiceOrder
import com.pelmelin.support.util.FormatUtil
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.ArrayList

/**
 * @Desc: 发票 Adapter
 */
class InvoiceAdapter(private val invoiceOrders : ArrayList<InvoiceOrder>) : RecyclerView.Adapter<InvoiceAdapter.InvoiceViewHolder>() {

    interface OnInvoiceCheckListener {
        fun onInvoiceCheckChanged(position : Int, order : InvoiceOrder, select : Boolean)
    }

    /**
     * Public and optional; when null, taps still toggle the box but nothing is reported.
     */
    var listener : OnInvoiceCheckListener? = null

    class InvoiceViewHolder(val rootView : View) : RecyclerView.ViewHolder(rootView) {
        val nameView : TextView = rootView.findViewById(R.id.item_invoice1_equipmentname)
        val dateView : TextView = rootView.findViewById(R.id.item_invoice1_date)
        val moneyView : TextView = rootView.findViewById(R.id.item_invoice1_money)
        val orderNumView : TextView = rootView.findViewById(R.id.item_invoice1_ordernum)
        val checkBox : CheckBox = rootView.findViewById(R.id.item_invoice1_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvoiceViewHolder
            = createInvoiceViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: InvoiceViewHolder, position: Int)
            = bindInvoiceViewHolder(holder, position)

    override fun getItemCount(): Int = invoiceOrders.size

    private fun createInvoiceViewHolder(parent: ViewGroup, viewType: Int) : InvoiceViewHolder {
        val view : View = LayoutInflater.from(parent.context).inflate(R.layout.item_invoice, null, false)
        return InvoiceViewHolder(view)
    }

    private fun bindInvoiceViewHolder(holder: InvoiceViewHolder, position: Int) {
        val order = invoiceOrders[position]

        val checkBox = holder.checkBox
        // Set before the click handlers are attached, and setting it this way reports nothing to
        // the listener.
        checkBox.isChecked = order.select

        // Every entry must carry a non-null order; a null one throws here.
        holder.nameView.text = "设备名称：" + order.order!!.equiName
        holder.dateView.text = order.order!!.createTime
        holder.moneyView.text = FormatUtil.formatMoney(order.order!!.actualPayment)
        holder.orderNumView.text = "订单编号：" + order.order!!.ordernum
        if (order.order!!.moneyShow) {
            holder.moneyView.visibility = View.VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the amount's space in the row.
            holder.moneyView.visibility = View.INVISIBLE
        }

        // A row tap flips the box; a tap on the box has already flipped it. Either reports the new
        // state with the position captured at bind.
        holder.rootView.onClick {
            checkBox.isChecked = !checkBox.isChecked
            listener?.onInvoiceCheckChanged(position, order, checkBox.isChecked)
        }

        checkBox.onClick {
            listener?.onInvoiceCheckChanged(position, order, holder.checkBox.isChecked)
        }
    }
}
