/*
 * Holds the listener that receives a single loaded engineer record.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.engineer.Engineer;

public interface EngineerCallbacks {

    /**
     * 工程师信息的回调
     */
    interface EngineerCallback {

        void onEngineerLoaded(Engineer engineer);
    }
}
