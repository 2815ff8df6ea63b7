package com.pelmelin.support.callback

/**
 * Told when a permission request has been answered; empty by default.
 */
interface PermissionCallback {
    fun onPermissionDone(requestCode: Int, granted: Boolean) {
    }
}
