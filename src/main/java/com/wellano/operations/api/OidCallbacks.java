/*
 * Groups two status-and-message listeners and one that receives a loaded OidInfo object.
 */
package com.wellano.operations.api;

import com.wellano.operations.model.oid.OidInfo;

public interface OidCallbacks {

    interface OidResultCallback {
        void onOidResult(int status, String statusMessage);
    }

    interface OidInfoCallback {

        void onOidInfoLoaded(OidInfo info);
    }

    interface OidStatusCallback {
        void onOidStatus(int status, String statusMessage);
    }
}
