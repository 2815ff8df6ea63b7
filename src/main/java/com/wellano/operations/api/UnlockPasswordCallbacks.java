/*
 * Holds the listener UnlockPasswordApi calls with a password on success and a null password
 * otherwise.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.UnlockPassword;

public interface UnlockPasswordCallbacks {

    /**
     * 密码请求的回调
     */
    interface UnlockPasswordCallback {
        void onUnlockPasswordResult(UnlockPassword pwd, String message);
    }
}
