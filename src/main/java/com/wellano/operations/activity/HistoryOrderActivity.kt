/*
 * Shows the orders held by a bound OrderService, with the last entry first, and opens an order
 * when it is tapped. onCreate binds the service. Once connected, the activity registers a refresh
 * listener, fills the list from the service's oidAllOrder and then asks for a refresh for the
 * cached OID id. Pull-to-refresh and the "MessageServerReceiver::OrderID" broadcast ask for the
 * same refresh. Every result comes back through orderRefreshListener, which replaces orderList in
 * place. OrderAdapter holds that same list, so it is never reassigned.
 */
package com.wellano.operations.activity

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import com.wellano.operations.R
import com.wellano.operations.adapter.OrderAdapter
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.order.IOrderInterface
import com.wellano.operations.model.order.IOrderRefreshListener
import com.wellano.operations.model.order.OrderEx
import com.wellano.operations.service.OrderService
import com.pelmelin.support.activity.V1.ActivityOptions
import kotlinx.android.synthetic.main.activity_historyorder.*
import kotlinx.android.synthetic.main.layout_titlebar.*
import org.jetbrains.anko.startActivityForResult

@ActivityOptions(
    statusBarColor = Color.WHITE
)
class HistoryOrderActivity : OperatorActivity(), OrderAdapter.OrderClickListener {

    /**
     * 订单接口
     */
    private var orderServiceInterface: IOrderInterface? = null

    /**
     * 绑定服务连接
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {

        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // asInterface turns the binder into a callable proxy. The listener is registered
            // before any refresh is requested, so the first result is not missed.
            orderServiceInterface = IOrderInterface.Stub.asInterface(service)
            orderServiceInterface!!.registerOrderRefreshListener(orderRefreshListener)

            // The service's list is copied into a new ArrayList before it is reversed, so only the
            // copy is reordered and its last entry is shown first.
            val temp = ArrayList(orderServiceInterface!!.oidAllOrder)
            temp.reverse()
            orderList.clear()
            orderList.addAll(temp)
            orderAdapter.notifyDataSetChanged()
            // The cached orders are shown first and a fresh load follows. That load only runs when
            // an OID is cached.
            requestOrderRefresh()
        }
    }

    /**
     * 订单列表刷新回调
     */
    private val orderRefreshListener = object : IOrderRefreshListener.Stub() {

        override fun onOrderRefreshResult(orderExList: MutableList<OrderEx>) {
            // Binder callbacks can arrive off the main thread, so the views and the adapter's
            // backing list are only touched on the UI thread.
            runOnUiThread {
                // The spinner is ended only when one is running, because refreshes also start from
                // onServiceConnected and from the broadcast.
                if (historyorder_smartrefreshlayout.isRefreshing)
                    historyorder_smartrefreshlayout.finishRefresh(true)

                orderList.clear()
                orderList.addAll(orderExList.reversed())
                orderAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * 订单列表
     */
    private val orderList = arrayListOf<OrderEx>()

    /**
     * 订单适配器
     */
    private val orderAdapter = OrderAdapter(orderList)

    /**
     * 生成
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_historyorder)

        titlebar_text.text = ""

        initViews()
        bindService(
            Intent(this, OrderService::class.java),
            serviceConnection, Context.BIND_AUTO_CREATE
        )
    }

    /**
     * 订单点击事件
     */
    override fun onOrderClick(orderEx: OrderEx) {
        // 状态达到15及以上时进入订单详情，否则进入创建订单
        if (orderEx.status >= 15) {
            startActivityForResult<OrderinfoActivity>(126, "OrderinfoActivity::OrderEx" to orderEx)

        } else {
            startActivityForResult<CreateOrderActivity>(108, "CreateOrderActivity::Order" to orderEx)
        }
    }

    /**
     * 销毁
     */
    override fun onDestroy() {
        // null when the screen closes before the order service has connected
        orderServiceInterface?.unregisterOrderRefreshListener(orderRefreshListener)
        // The listener is unregistered before unbinding, while the service connection still
        // exists.
        unbindService(serviceConnection)
        super.onDestroy()
    }

    /**
     * Views
     */
    private fun initViews() {
        historyorder_classicsheader.setEnableLastTime(false)
        historyorder_smartrefreshlayout.setOnRefreshListener {
            requestOrderRefresh()
        }

        historyorder_list.layoutManager = LinearLayoutManager(this)
        historyorder_list.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        historyorder_list.adapter = orderAdapter
        // Setting the listener routes row taps to onOrderClick.
        orderAdapter.listener = this

    }

    /**
     * 请求订单刷新
     */
    private fun requestOrderRefresh() {
        // Nothing is requested until the service is bound and an OID is cached.
        if (orderServiceInterface == null) return
        if (OidInfo.readCacheData() == null) return
        val OID = OidInfo.readCacheData()
        orderServiceInterface!!.requestRefreshAllOrder(OID!!.id)
    }


    /**
     * 订单状态变更时需要刷新订单列表
     */
    private val orderStateChangeBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action
            if (action == "MessageServerReceiver::OrderID") {
                if (orderServiceInterface == null) return
                val OID = OidInfo.readCacheData() ?: return
                orderServiceInterface!!.requestRefreshAllOrder(OID.id)
            }
        }
    }

    /**
     * 恢复时需要注册接收器
     */
    override fun onResume() {
        // The receiver is registered in onResume and removed in onPause. State changes therefore
        // trigger refreshes only while the screen is in the foreground, and each register is
        // matched by one unregister.
        registerReceiver(orderStateChangeBroadcastReceiver, IntentFilter("MessageServerReceiver::OrderID"))
        super.onResume()
    }

    /**
     * 暂停需要注销接收器
     */
    override fun onPause() {
        unregisterReceiver(orderStateChangeBroadcastReceiver)
        super.onPause()
    }
}
