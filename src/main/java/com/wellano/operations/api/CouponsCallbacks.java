/*
 * Holds the listener that receives a loaded list of coupons as one ArrayList.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.coupons.Coupons;

import java.util.ArrayList;

public interface CouponsCallbacks {

    /**
     * 优惠券列表
     */
    interface CouponsListCallback {

        void onCouponsLoaded(ArrayList<Coupons> items);
    }
}
