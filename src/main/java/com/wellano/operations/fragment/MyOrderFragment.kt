/*
 * Shows a list of orders in a RecyclerView wrapped in a SmartRefreshLayout, but never fetches
 * orders itself: every refresh path calls refreshOrders on the hosting HomeActivity, and
 * showOrders is where a list is received. Refreshes start from a pull gesture, onResume, a return
 * from the order-info screen, or a RefreshDispatcher event, and the dispatcher only reaches this
 * fragment while it is visible. showOrders hops to the UI thread, ends any running
 * pull-to-refresh, then filters and sorts orders into the list the adapter holds. Tapping an order
 * opens one of two activities depending on its status.
 */
package com.wellano.operations.fragment

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.wellano.operations.R
import com.wellano.operations.activity.CreateOrderActivity
import com.wellano.operations.activity.HomeActivity
import com.wellano.operations.activity.OrderinfoActivity
import com.wellano.operations.adapter.OrderAdapter
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.order.OrderEx
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.fragment.SupportFragment
import com.pelmelin.support.refresh.Priority
import com.pelmelin.support.refresh.RefreshDispatcher
import com.pelmelin.support.refresh.RefreshListener
import org.jetbrains.anko.support.v4.intentFor

@Suppress("IMPLICIT_CAST_TO_ANY")
@Priority(2)
class MyOrderFragment : SupportFragment(), OrderAdapter.OrderClickListener, RefreshListener {
    /**
     * Set in onCreateView and read later by showOrders to find the refresh layout, so it stays
     * null until the view exists.
     */
    private var rootView :View? = null
    private val orders :ArrayList<OrderEx> = ArrayList()
    /**
     * The adapter keeps this exact orders instance, so showOrders changes it in place and never
     * reassigns it.
     */
    private val adapter = OrderAdapter(orders)

    /**
     * type and data are ignored: any dispatched event triggers a reload. The cast throws if the
     * host is not a HomeActivity.
     */
    override fun onEvent(type: Int, data: Any?) {
        (this.activity as HomeActivity).refreshOrders()

    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With a null parent, the layout_* attributes on the layout's root are not applied.
        rootView = inflater.inflate(R.layout.fragment_myorder,null,false)

        // init ui
        val recyclerView = rootView!!.findViewById<RecyclerView>(R.id.fra_myorder_recyclerview)
        setupRecyclerView(recyclerView)
        val layout = rootView!!.findViewById<SmartRefreshLayout>(R.id.fra_myorder_smartrefreshlayout)
        val header = rootView!!.findViewById<ClassicsHeader>(R.id.fra_myorder_classicsheader)
        setupRefreshLayout(layout, header)
        return rootView
    }

    /**
     * Registration follows visibility, so dispatcher events reach this fragment only while the
     * user can see it.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser){
            RefreshDispatcher.getInstance().register(this)
        }else{
            RefreshDispatcher.getInstance().unregister(this)
        }
    }

    /**
     * Unregisters again in case the fragment is destroyed while still visible and never got the
     * hidden callback.
     */
    override fun onDestroy() {
        RefreshDispatcher.getInstance().unregister(this)
        super.onDestroy()
    }

    private fun setupRefreshLayout(layout: SmartRefreshLayout, header: ClassicsHeader) {
        // Hides the last-updated time line in the refresh header.
        header.setEnableLastTime(false)
        layout.setOnRefreshListener(object : OnRefreshListener{
            override fun onRefresh(refreshLayout: RefreshLayout) {
                // Without cached oid info, a dialog is shown and refreshOrders is skipped.
                // layout.finishRefresh(true) runs only after the user taps ok.
                if (OidInfo.readCacheData() == null ){
                    // 没有创建过加油站
                    val messageDialog = MessageDialog(this@MyOrderFragment.activity)
                    messageDialog.setMessage("您未创建或加入油站，无法获取您的加油站信息。")
                    messageDialog.setLeftButton("ok"){
                        messageDialog.dismiss()
                        layout.finishRefresh(true)
                    }
                    messageDialog.show()
                    return
                }
                (this@MyOrderFragment.activity as HomeActivity).refreshOrders()
            }

        })
    }

    private fun setupRecyclerView(recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(this.activity)
        recyclerView.addItemDecoration(DividerItemDecoration(this.activity, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter
        // Routes item taps from the adapter to onOrderClick.
        adapter.listener = this
    }

    override fun onOrderClick(orderEx: OrderEx) {
        // Status 15 or higher opens the order details screen with request code 126, and lower
        // statuses reopen the creation screen with 108; for example, 15 goes to details and 14 to
        // creation. The extra keys must match what those activities read.
        if (orderEx.status >= 15){
              startActivityForResult(intentFor<OrderinfoActivity>("OrderinfoActivity::OrderEx" to orderEx),126)
        }else{
            startActivityForResult(intentFor<CreateOrderActivity>("CreateOrderActivity::Order" to orderEx),108)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only request 126 triggers a reload here. Coming back from either activity also passes
        // through onResume, which reloads.
        if (requestCode == 126){
            (this.activity as HomeActivity).refreshOrders()
        }
    }

    /**
     * Requests fresh orders every time the fragment resumes.
     */
    override fun onResume() {
        (this@MyOrderFragment.activity as HomeActivity).refreshOrders()
        super.onResume()
    }
    override fun onDestroyView() {
        super.onDestroyView()

    }
    /**
     * The lock covers only posting the runnable; the list work runs later on the UI thread. If the
     * fragment has no activity, the update is dropped.
     */
    @Synchronized
    fun showOrders(orderList: List<OrderEx>){
        this.activity?.runOnUiThread(object: Runnable{
            override fun run() {

                // Before the view exists there is no spinner to stop. Otherwise, a running
                // pull-to-refresh is finished because new data has arrived.
                if (this@MyOrderFragment.rootView != null) {
                    val layout = this@MyOrderFragment.rootView!!.findViewById<SmartRefreshLayout>(R.id.fra_myorder_smartrefreshlayout)
                    if (layout.isRefreshing()) {
                        this@MyOrderFragment.rootView!!.findViewById<SmartRefreshLayout>(R.id.fra_myorder_smartrefreshlayout).finishRefresh(true)
                    }
                }
                adapter.disable()
                val showOrders = ArrayList<OrderEx>()
                for (order in orderList){
                    // Orders with status 50 or above are hidden; statuses [10, 20, 50, 60] leave
                    // [10, 20].
                    if (order.status < 50){
                        showOrders.add(order)
                    }
                }

                // The order comes from OrderEx's own compareTo.
                java.util.Collections.sort(showOrders)
                // The list is refilled in place because the adapter holds this same list.
                orders.clear()
                orders.addAll(showOrders)
                adapter.enable()
            }
        })
    }
}
