/*
 * Groups a status-and-message listener and a listener for a loaded list of Members records.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.login.Members;

import java.util.ArrayList;

public interface MembersCallbacks {

    interface MembersResultCallback {
        void onMembersResult(int status, String statusMessage);
    }

    /**
     * 操作员列表回调
     */
    interface MembersListCallback {

        void onMembersLoaded(ArrayList<Members> items);
    }
}
