/*
 * Groups the listeners for equipment results: lists of equipment, brands and accessories, plus two
 * status-and-message listeners.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.equipment.Accessories;
import com.wellano.operations.model.equipment.Equipment;
import com.wellano.operations.model.equipment.EquipmentBrand;

import java.util.ArrayList;

public interface EquipmentCallbacks {

    /**
     * 设备列表
     */
    interface EquipmentListCallback {

        void onEquipmentLoaded(ArrayList<Equipment> equipments);
    }

    /**
     * 设备品牌列表
     */
    interface EquipmentBrandListCallback {

        void onEquipmentBrandsLoaded(ArrayList<EquipmentBrand> equipmentBrands);
    }

    /**
     * Has the same (int, String) shape as EquipmentStatusCallback, but the two are separate types,
     * so an implementation of one cannot be passed where the other is expected.
     */
    interface EquipmentResultCallback {
        void onEquipmentResult(int status, String statusMessage);
    }

    interface EquipmentStatusCallback {
        void onEquipmentStatus(int status, String statusMessage);
    }

    /**
     * 设备配件
     */
    interface AccessoriesListCallback {

        void onAccessoriesLoaded(ArrayList<Accessories> accessories);
    }

}
