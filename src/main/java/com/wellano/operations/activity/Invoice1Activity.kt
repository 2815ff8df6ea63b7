/*
 * Shows the orders for the cached oid that can still be invoiced, lets the user tick some or all
 * of them, and passes the chosen order ids and their total payment to Invoice2Activity.
 * OrderRepository loads the orders, and each one kept by the filter is wrapped as an unselected
 * InvoiceOrder in invoiceOrders, the list given to InvoiceAdapter. Every change to a row's select
 * flag is followed by notifyDataSetChanged and updateSummary, so the list and the summary text
 * stay in step. Orders load in both setupViews and onResume, so a first start loads twice and the
 * later callback's rows are the ones shown.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager

import com.wellano.operations.R
import com.wellano.operations.adapter.InvoiceAdapter
import com.wellano.operations.api.OrderCallbacks
import com.wellano.operations.api2.OrderRepository
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.order.InvoiceOrder
import com.wellano.operations.model.order.OrderEx
import com.pelmelin.support.activity.V1.ActivityOptions

import kotlinx.android.synthetic.main.activity_invoice1.*
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity

/// 申请发票(1)
@ActivityOptions
class Invoice1Activity: OperatorActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice1)
        titlebar_text.text = "申请发票"
        setupViews()
    }

    private val orderRepository = OrderRepository.getInstance()
    private val invoiceOrders = ArrayList<InvoiceOrder>()
    /**
     * Property initializers run at construction, before onCreate, so the repository, list and
     * adapter already exist when setupViews uses them.
     */
    private val adapter = InvoiceAdapter(invoiceOrders)

    private fun setupViews() {
        // listen invoice check change
        adapter.listener = object : InvoiceAdapter.OnInvoiceCheckListener {
            override fun onInvoiceCheckChanged(position: Int, invoice: InvoiceOrder, isCheck: Boolean) {
                // The position is used as an index into invoiceOrders, so it must match the
                // adapter's row order.
                invoiceOrders[position].select = isCheck
                adapter.notifyDataSetChanged()
                updateSummary()
            }
        }

        // load data
        val oid = OidInfo.readCacheData().id
        orderRepository.loadOrdersByOil(oid, object : OrderCallbacks.OrderListCallback {
            override fun onOrdersLoaded(orders: ArrayList<OrderEx>) {
                // Clears before refilling so repeated loads never duplicate rows. Each reload also
                // resets every row to unselected, and the select-all box and summary with them.
                invoiceOrders.clear()
                // An order with status 60, sfysqfp "未申请" and actualPayment 12.5 is kept, while one
                // with status 40 or with payment 0.0 is dropped.
                orders
                    .filter { it.status >= 50 && it.sfysqfp == "未申请" && it.actualPayment != 0.0 }
                    .mapTo(invoiceOrders, { InvoiceOrder(false, it) })
                adapter.notifyDataSetChanged()
                invoice1_selectAll.isChecked = false
                updateSummary()
            }
        })

        // show
        invoice1_list.apply {
            layoutManager = LinearLayoutManager(this@Invoice1Activity)
            addItemDecoration(DividerItemDecoration(this@Invoice1Activity, DividerItemDecoration.VERTICAL))
            adapter = this@Invoice1Activity.adapter
        }
        // selectAll
        invoice1_selectAll.onClick {
            // The click has already toggled the box, so its new state is copied to every row, and
            // unchecking clears them all.
            invoiceOrders.forEach { it.select = invoice1_selectAll.isChecked }
            adapter.notifyDataSetChanged()
            updateSummary()
        }
        // submit
        invoice1_button.onClick {
            val selected = invoiceOrders.filter { it.select }
            if (selected.isEmpty()) {
                showMessage("您未选择要开发票的订单。")
            } else {
                // For selected orders with ids 7 and 9 paying 10.0 and 5.5, this builds "7,9" and
                // a total of 15.5.
                var idstr = StringBuilder()
                var money = 0.0
                invoiceOrders.filter { it.select }.forEach {
                    idstr.append(it.order!!.id)
                    idstr.append(",")
                    money += it.order!!.actualPayment
                }
                // This removes the trailing comma, and the isEmpty check above ensures at least
                // one id was appended first.
                idstr.deleteCharAt(idstr.length - 1)
                startActivity<Invoice2Activity>("Invoice2Activity::OrderList" to idstr.toString(), "Invoice2Activity::Money" to money)
            }
        }
        // instructions
        invoice1_instructions.onClick {
            this@Invoice1Activity.startActivity<NodeInvoicingActivity>()
        }
    }

    /**
     * Reloading here resets all selections whenever the screen comes back into view, for example
     * after returning from Invoice2Activity.
     */
    override fun onResume() {
        super.onResume()
        // load data
        val oid = OidInfo.readCacheData().id
        orderRepository.loadOrdersByOil(oid, object : OrderCallbacks.OrderListCallback {
            override fun onOrdersLoaded(orders: ArrayList<OrderEx>) {
                invoiceOrders.clear()
                orders
                    .filter { it.status >= 50 && it.sfysqfp == "未申请" && it.actualPayment != 0.0 }
                    .mapTo(invoiceOrders, { InvoiceOrder(false, it) })
                adapter.notifyDataSetChanged()
                invoice1_selectAll.isChecked = false
                updateSummary()
            }
        })
    }

    private fun updateSummary() {
        // This sums actualPayment over the selected rows, so with nothing selected the text
        // reports 0 orders and 0.0.
        val total = invoiceOrders.filter { it.select }.fold(0.0) { total: Double, invoice: InvoiceOrder ->
            total + invoice.order!!.actualPayment
        }
        invoice1_ordermsg.text =
            "当前选中了${invoiceOrders.filter { it.select }.size}个订单，总计金额为${total}元"
    }
}
