/*
 * Wraps a private PermissionHelper and forwards every check and request to it. Codes passed in are
 * therefore read with the helper's numbering, where 3 means location and 8 means storage, not with
 * this class's own code fields.
 */
package com.pelmelin.support.permission

import android.app.Activity
import com.pelmelin.support.callback.PermissionCallback
import com.pelmelin.support.callback.PermissionResultListener

class PermissionManager(
        private val activity: Activity,
        private val resultListener: PermissionResultListener){

    /**
     * The helper's constructor needs a PermissionCallback; this empty object fills that slot.
     */
    private object NoOpPermissionCallback : PermissionCallback
    private val calendarCode: Int = 1
    private val cameraCode: Int = 2
    private val contactsCode: Int = 3
    private val locationCode: Int = 4
    private val audioCode: Int = 5
    private val phoneCode: Int = 6
    private val sensorsCode: Int = 7
    private val smsCode: Int = 8
    /**
     * Built with the same activity, so any request it makes is answered in that activity's
     * onRequestPermissionsResult.
     */
    private val permissionHelper: PermissionHelper = PermissionHelper(activity,
            NoOpPermissionCallback
    )

    /**
     * This manager asks for the location permission, under the helper's code, so the result
     * reaches the activity with the code requestCode returns.
     */
    fun requestCode(): Int = permissionHelper.locationCode

    /**
     * Returns 3, the same value as requestCode().
     */
    fun getLocationRequestCode(): Int = permissionHelper.locationCode

    /**
     * isGranted and checkPermission both give the helper's result unchanged, including true below
     * Android M and false for unknown codes.
     */
    fun isGranted(permissionCode: Int): Boolean = permissionHelper.checkPermission(permissionCode)

    fun checkPermission(permissionCode: Int): Boolean = permissionHelper.checkPermission(permissionCode)

    fun requestPermission(permissionCode: Int) = permissionHelper.requestPermission(permissionCode)
}
