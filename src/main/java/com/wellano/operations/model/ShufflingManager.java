/*
 * Keeps one process-wide list of carousel entries and fills it from the carousel API. Callers read
 * the same shared list object that the API callback refills.
 */
package com.wellano.operations.model;

import com.wellano.operations.api.ShufflingCallbacks;
import com.wellano.operations.api2.CarouselApi;

import java.util.ArrayList;

/**
 * 轮播图的获取存储管理
 */

public class ShufflingManager {
    private static final ArrayList<Shuffling> SHUFFLINGS = new ArrayList<>();

    private ShufflingManager() {

    }

    /**
     * Triggers a load only while the list is empty. If the callback has not run by the time this
     * returns, the caller gets the empty list, which is filled in place later.
     */
    public static final ArrayList<Shuffling> getShufflingList() {
        if (SHUFFLINGS.size() == 0) {
            requestGetData();
        }

        return SHUFFLINGS;
    }

    public static final void requestGetData() {
        CarouselApi.getInstance().loadCarousels("1", "999", new ShufflingCallbacks.CarouselListCallback() {
            @Override
            public void onGetShufflingListResult(ArrayList<Shuffling> shufflings) {
                // Clearing before adding replaces the old entries instead of appending duplicates
                // on a repeat request.
                SHUFFLINGS.clear();
                SHUFFLINGS.addAll(shufflings);
            }
        });
    }
}
