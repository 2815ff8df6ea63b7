/*
 * Groups three listeners with the same signature, an int code plus a list of ProvincesCity, that
 * differ only in type and method name.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.ProvincesCity;

import java.util.ArrayList;

public interface ProvincesCityCallbacks {

    interface ProvincesCityResultCallback {
        void onProvincesCityResult(int code, ArrayList<ProvincesCity> list);
    }

    interface ProvincesCityLoadCallback {
        void onProvincesCityLoaded(int code, ArrayList<ProvincesCity> list);
    }

    interface ProvincesCityListCallback {
        void onProvincesCityListLoaded(int code, ArrayList<ProvincesCity> list);
    }
}
