/*
 * Bound service whose binder lets clients read the latest order list, ask for a reload for an
 * oidid, and register or unregister refresh listeners. A reload goes through
 * OrderRepository.loadOrdersByOil. When that callback delivers, the shared orders list is replaced
 * in place and each registered listener is called with it. A client should register its listener
 * before requesting a refresh to be sure of receiving that result.
 */
package com.wellano.operations.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import com.wellano.operations.api.OrderCallbacks
import com.wellano.operations.api2.OrderRepository
import com.wellano.operations.model.order.IOrderInterface
import com.wellano.operations.model.order.IOrderRefreshListener
import com.wellano.operations.model.order.OrderEx

class OrderService : Service(){

    private val orderManager: OrderRepository = OrderRepository.getInstance()

    /**
     * Shared state: the refresh callback clears and refills this list, and getOidAllOrder hands it
     * out, so it stays empty until the first load completes.
     */
    private val orders = ArrayList<OrderEx>()
    //多进程间回调, 注册监听器
    private val refreshListeners = RemoteCallbackList<IOrderRefreshListener>()

    private val binder = object : IOrderInterface.Stub() {
        // Hands back the orders list itself rather than a new list, so it reflects whatever the
        // most recent completed refresh stored.
        override fun getOidAllOrder(): MutableList<OrderEx> {
            return orders
        }

        override fun requestRefreshAllOrder(oidid: String) {
            refreshOrders(oidid)
        }

        override fun registerOrderRefreshListener(orderRefreshListener: IOrderRefreshListener) {
            refreshListeners.register(orderRefreshListener)
        }

        override fun unregisterOrderRefreshListener(orderRefreshListener: IOrderRefreshListener) {
            refreshListeners.unregister(orderRefreshListener)
        }

    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * 执行回调
     */
    @Synchronized
    private fun refreshOrders(oidid: String) {
        // The list is replaced only when the repository calls onOrdersLoaded; if that callback
        // never comes, the previous orders stay in place and no listener is notified.
        orderManager.loadOrdersByOil(oidid, object : OrderCallbacks.OrderListCallback {
            override fun onOrdersLoaded(list: ArrayList<OrderEx>) {
                orders.clear()
                orders.addAll(list)

                //执行回调: a listener whose process has died is skipped, and the broadcast
                // always finishes, so later refreshes can broadcast again
                val n = refreshListeners.beginBroadcast()
                try {
                    // n is fixed when beginBroadcast is called, so a listener registered while
                    // this loop runs is reached only on the next refresh.
                    for (i in 0 until n) {
                        val listener = refreshListeners.getBroadcastItem(i)
                        try {
                            listener.onOrderRefreshResult(orders)
                        } catch (e: RemoteException) {
                        }
                    }
                } finally {
                    refreshListeners.finishBroadcast()
                }
            }
        })
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, but orders
        // starts empty again until a new refresh is requested.
        return Service.START_STICKY
    }
}
