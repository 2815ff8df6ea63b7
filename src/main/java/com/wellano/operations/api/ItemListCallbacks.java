/*
 * Holds a listener that receives a list of AddressInfo items.
 */
package com.wellano.operations.api;

import com.wellano.address.AddressInfo;

import java.util.ArrayList;

public interface ItemListCallbacks {

    interface ItemListCallback {
        void onItemsLoaded(ArrayList<AddressInfo> items);
    }
}
