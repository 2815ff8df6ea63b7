/*
 * Keeps one process-wide warehouse list that requestWarehouseList refills asynchronously; the list
 * stays empty until the first result arrives.
 */
package com.wellano.operations.model.warehouse;

import com.wellano.operations.api.WarehouseCallbacks;
import com.wellano.operations.api2.WarehouseApi;

import java.util.ArrayList;

public class WarehouseManager {

    private static final ArrayList<Warehouse> WAREHOUSE_ARRAY_LIST = new ArrayList<>();

    private WarehouseManager(){
        // disable the public constructor
    }

    /**
     * Returns the shared list itself, so readers see later refills and should lock on it to avoid
     * reading it mid-replacement.
     */
    public static final ArrayList<Warehouse> getWarehouseList(){
        return WAREHOUSE_ARRAY_LIST;
    }

    public static final void requestWarehouseList(){
        WarehouseApi.getInstance().loadWarehouseList("1", "1", "999", new WarehouseCallbacks.WarehouseListListener() {
            @Override
            public void onGetWarehouseListResult(ArrayList<Warehouse> warehouseList) {
                // Clear and refill happen under the list's own lock, so readers synchronized on it
                // never see a half-filled list.
                synchronized (WAREHOUSE_ARRAY_LIST){
                    WAREHOUSE_ARRAY_LIST.clear();
                    WAREHOUSE_ARRAY_LIST.addAll(warehouseList);
                }
            }
        });
    }

}
