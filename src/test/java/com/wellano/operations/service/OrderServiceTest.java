package com.wellano.operations.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.wellano.operations.TestSupport;
import com.wellano.operations.model.order.IOrderInterface;
import com.wellano.operations.model.order.IOrderRefreshListener;
import com.wellano.operations.model.order.OrderEx;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OrderServiceTest {

    @Test
    public void boundServiceLoadsTheStationsOrdersForItsListeners() throws Exception {
        TestSupport.prepare();
        OrderService service = Robolectric.buildService(OrderService.class).create().get();
        IOrderInterface orders = IOrderInterface.Stub.asInterface(service.onBind(new Intent()));
        final List<?>[] received = {null};
        orders.registerOrderRefreshListener(new IOrderRefreshListener.Stub() {
            @Override
            public void onOrderRefreshResult(List<OrderEx> list) {
                received[0] = list;
            }
        });
        orders.requestRefreshAllOrder("1");
        TestSupport.waitFor(() -> received[0] != null);
        assertFalse(received[0].isEmpty());
        assertTrue(orders.getOidAllOrder().size() == received[0].size());
    }
}
