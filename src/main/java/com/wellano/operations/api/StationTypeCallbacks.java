/*
 * Holds the listener that receives a loaded list of StationType records.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.station.StationType;

import java.util.ArrayList;

public interface StationTypeCallbacks {

    /**
     * 类型列表
     */
    interface StationTypeListCallback {

        void onStationTypesLoaded(ArrayList<StationType> stationTypes);
    }
}
