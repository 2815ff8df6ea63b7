/*
 * Holds a listener that receives status, message and the loaded UserInfo.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.login.UserInfo;

public interface UserInfoCallbacks {

    interface UserInfoCallback {
        void onUserInfoResult(int status, String statusMessage, UserInfo info);
    }
}
