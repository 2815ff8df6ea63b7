/*
 * Holds the listener that receives a loaded list of Shuffling entries.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.Shuffling;

import java.util.ArrayList;

public interface ShufflingCallbacks {

    /**
     * 获取轮播图列表
     */
    interface CarouselListCallback {
        void onGetShufflingListResult(ArrayList<Shuffling> shufflings);
    }
}
