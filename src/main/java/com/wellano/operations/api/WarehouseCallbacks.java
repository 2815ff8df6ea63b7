/*
 * Groups the listeners WarehouseApi calls: a warehouse list, an unlock result that pairs a
 * warehouse with its password, and administrator phone details.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.UnlockPassword;
import com.wellano.operations.model.warehouse.AdminPhoneInfo;
import com.wellano.operations.model.warehouse.Warehouse;

import java.util.ArrayList;

public interface WarehouseCallbacks {

    interface WarehouseListListener {
        void onGetWarehouseListResult(ArrayList<Warehouse> result);
    }

    interface WarehouseUnlockCallback {
        /**
         * WarehouseApi passes null for both objects when the request fails or the URL is rejected.
         */
        void onWarehouseUnlock(Warehouse warehouse, UnlockPassword lockResult, String message);
    }

    interface AdminPhoneCallback {
        void onAdminPhoneLoaded(AdminPhoneInfo phone);
    }

}
