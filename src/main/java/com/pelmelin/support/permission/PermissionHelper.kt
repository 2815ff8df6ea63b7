/*
 * Maps small integer codes to single runtime permissions. checkPermission tests whether a
 * permission is held, and requestPermission asks for it through ActivityCompat, passing the same
 * integer as the request code. That way the activity's onRequestPermissionsResult can tell which
 * permission the answer is for. Below Android M every check passes. Many one-line alias methods
 * return the same camera and storage codes, or forward to check and request.
 */
package com.pelmelin.support.permission

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import com.pelmelin.support.callback.PermissionCallback

class PermissionHelper(
        private val activity: Activity,
        private val callback: PermissionCallback)
{
    /**
     * The codes 0 to 8 both select the permission and travel as the request code, so they must
     * stay distinct. A when statement tests its branches in order, so a duplicated value would
     * always match the earlier branch.
     */
    private var calendarCode: Int = 0
    val cameraCode: Int = 1
    private val contactsCode: Int = 2
    val locationCode: Int = 3
    private val audioCode: Int = 4
    private val phoneCode: Int = 5
    private val sensorsCode: Int = 6
    private val smsCode: Int = 7
    val storageCode: Int = 8
    private val defaultRequestCode = 100

    /**
     * Example: checkPermission(3) tests ACCESS_FINE_LOCATION and checkPermission(8) tests
     * WRITE_EXTERNAL_STORAGE.
     */
    fun checkPermission(permissionCode: Int): Boolean {
        // Before API 23 permissions are granted at install time, so there is nothing to check at
        // runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true
        }
        when (permissionCode) {
            // The branch conditions are properties, not constants, so the when compares
            // permissionCode against their current values.
            calendarCode-> {
                return (ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED)
            }
            cameraCode-> {
                return (ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED)
            }
            contactsCode-> {
                return (ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED)
            }
            locationCode-> {
                return (ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
            }
            audioCode-> {
                return (ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED)
            }
            phoneCode-> {
                return (ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.READ_PHONE_STATE)
                        == PackageManager.PERMISSION_GRANTED)
            }
            sensorsCode-> {
                return (ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.BODY_SENSORS)
                        == PackageManager.PERMISSION_GRANTED)
            }
            smsCode-> {
                return (ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.SEND_SMS)
                        == PackageManager.PERMISSION_GRANTED)
            }
            storageCode-> {
                return (ContextCompat.checkSelfPermission(
                        activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
            }
            else->{
                // Any code outside 0 to 8, such as 100, counts as not granted.
                return false
            }
        }
    }

    /**
     * The answer arrives later, asynchronously, in the activity's onRequestPermissionsResult with
     * permissionCode as its request code. A code outside 0 to 8 matches no branch, so no request
     * is made and no result ever arrives.
     */
    fun requestPermission(permissionCode: Int) {
        when (permissionCode) {
            calendarCode-> {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_CALENDAR),
                        calendarCode)
            }
            cameraCode-> {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.CAMERA),
                        cameraCode)
            }
            contactsCode-> {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_CONTACTS),
                        contactsCode)
            }
            locationCode-> {
                // Request the same permission that checkPermission tests for
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        locationCode)
            }
            audioCode-> {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        audioCode)
            }
            phoneCode-> {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.READ_PHONE_STATE),
                        phoneCode)
            }
            sensorsCode-> {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.BODY_SENSORS),
                        sensorsCode)
            }
            smsCode-> {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.SEND_SMS),
                        smsCode)
            }
            storageCode-> {
                ActivityCompat.requestPermissions(
                        activity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        storageCode)
            }
        }
    }

    /**
     * isGranted and hasPermission are both aliases of checkPermission and share its pre-M and
     * unknown-code rules.
     */
    fun isGranted(permissionCode: Int): Boolean = checkPermission(permissionCode)

    /**
     * Alias of requestPermission.
     */
    fun request(permissionCode: Int) = requestPermission(permissionCode)

    fun hasPermission(permissionCode: Int): Boolean = checkPermission(permissionCode)

    /**
     * The code of the storage permission the app needs to start.
     */
    fun requestCode(): Int = storageCode

    /**
     * cameraCode, cameraPermissionCode and cameraRequestCode all return 1.
     */
    fun cameraCode(): Int = cameraCode

    fun cameraPermissionCode(): Int = cameraCode

    fun cameraRequestCode(): Int = cameraCode

    /**
     * Picking from the gallery needs the storage permission.
     */
    fun galleryCode(): Int = storageCode

    /**
     * galleryRequestCode, storagePermissionCode and storageRequestCode all return 8, the same
     * value as galleryCode and requestCode.
     */
    fun galleryRequestCode(): Int = storageCode

    fun storagePermissionCode(): Int = storageCode

    fun storageRequestCode(): Int = storageCode
}
