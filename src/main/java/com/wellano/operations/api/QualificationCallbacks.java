/*
 * Groups listeners for a qualification list, a list of QualType values, and a bare
 * status-and-message result.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.oid.QualType;
import com.wellano.operations.model.station.Qualification;

import java.util.ArrayList;

public interface QualificationCallbacks {

    /**
     * 资质列表
     */
    interface QualificationListCallback {

        void onQualificationsLoaded(ArrayList<Qualification> items);
    }

    /**
     * 获取类型接口的回调
     */
    interface QualTypeCallback {
        void onQualTypeResult(ArrayList<QualType> list);
    }

    /**
     * Carries no data beyond the status and message, unlike the two list listeners above.
     */
    interface QualificationResultCallback {
        void onQualificationResult(int status, String statusMessage);
    }
}
