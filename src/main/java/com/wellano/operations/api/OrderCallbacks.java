/*
 * Groups a listener for a loaded list of OrderEx records with three listeners that each take only
 * a status and a message.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.order.OrderEx;

import java.util.ArrayList;

public interface OrderCallbacks {

    /**
     * 订单列表
     */
    interface OrderListCallback {

        void onOrdersLoaded(ArrayList<OrderEx> orders);
    }

    interface OrderResultCallback {
        void onOrderResult(int status, String statusMessage);
    }

    interface OrderStatusCallback {
        void onOrderStatus(int status, String statusMessage);
    }

    interface OrderActionCallback {
        void onOrderAction(int status, String statusMessage);
    }
}
