package com.pelmelin.support.callback

/**
 * Receives the result of a runtime permission request.
 */
interface PermissionResultListener {
    fun onPermissionResult(requestCode: Int, granted: Boolean)
}
