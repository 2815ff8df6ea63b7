/*
 * Runs the launch sequence. It starts background data requests, makes sure storage permission is
 * granted, creates the data and img directories, and then tries to log in again with the cached
 * "logininfo". If that succeeds, it caches fresh user data and opens HomeActivity. If there is no
 * stored login or the login fails, it opens LoginReigsterActivity. Every path that opens another
 * screen also finishes this activity.
 */
package com.wellano.operations.activity

import android.content.Intent
import android.os.Bundle
import com.wellano.operations.OperationsApplication
import com.wellano.operations.R
import com.wellano.operations.api2.LoginManager
import com.wellano.operations.api.UserInfoCallbacks
import com.wellano.operations.dialog.MessageDialogs
import com.wellano.operations.model.ShufflingManager
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.warehouse.WarehouseManager
import com.wellano.operations.storage.StoragePaths
import com.pelmelin.support.activity.V1.ActivityOptions
import org.jetbrains.anko.startActivityForResult
import java.io.File

@ActivityOptions(mode = -1, flag = true)

class MainActivity : OperatorActivity() {

    /**
     * Holds the "logininfo" entry that LoginActivity writes after a successful sign-in.
     */
    private val cache = OperationsApplication.getApplication().getAppConfig()
    private val userManager = LoginManager.getInstance()
    private val dataDirs = arrayOf(
            StoragePaths.getAbsolutePath("data"),
            StoragePaths.getAbsolutePath("img")
    )

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_main)
        // The data requests go out before the permission check and do not depend on its outcome.
        requestData()
        // With permission already granted, setup continues at once; otherwise it resumes in
        // onPermissionResult.
        if (permissionHelper().isGranted(permissionHelper().requestCode())) {
            prepareDirectories()
        } else {
            permissionHelper().requestPermission(permissionHelper().requestCode())
        }

    }

    /**
     * Any returning result, whatever its codes, closes this activity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        finish()
    }


    override fun onRefreshData() {
        startActivityForResult<LoginReigsterActivity>(101)
        finish()

    }


    private fun requestData() {
        ShufflingManager.requestGetData()
        WarehouseManager.requestWarehouseList()

    }

    override fun onPermissionResult(requestCode: Int, success: Boolean) {
        // A different request code or a refusal both lead to the explanatory dialog, so
        // directories are prepared only after a successful grant.
        if (requestCode == permissionHelper().requestCode() && success) {
            prepareDirectories()
        } else {
            MessageDialogs.showDialogAndFinish(this, "",
                    "获取权限失败,应用无法启动，如果您要继续使用该应用，您可以通过<B>设置-应用-权限设置</B>开启<B>外部存储权限</B>，重新启动应用即可！")
        }
    }


    private fun prepareDirectories() {
        // Each missing path is created along with any missing parents. The result of mkdirs is not
        // checked, and checkLogin runs regardless.
        dataDirs.forEach { path -> File(path).let { file -> if (!file.exists() || !file.isDirectory) file.mkdirs() } }
        checkLogin()

    }

    private fun checkLogin() {
        // A null entry or an empty string both send the user to LoginReigsterActivity; only
        // non-empty text is deserialized and sent to the server again.
        val info = cache.get("logininfo")
        if (info != null) {
            if (info.isNotEmpty()) {
                val logininfo = UserInfo.UserLoginInfo()
                logininfo.onDeserialization(info)
                // The message argument is ignored, so every nonzero status, including 2, falls
                // back to the login/register screen without an explanation.
                userManager.login(logininfo.phone, logininfo.password, UserInfoCallbacks.UserInfoCallback { status, _, userinfo ->
                    if (status != 0) {
                        startActivityForResult<LoginReigsterActivity>(101)
                        finish()
                    } else {
                        // Both entries are rewritten so the cache holds the user data from this
                        // latest login.
                        cache.put("userinfo", userinfo)
                        cache.put("logininfo", logininfo)
                        startActivityForResult<HomeActivity>(106)
                        finish()
                    }
                })

            }

            else {
                startActivityForResult<LoginReigsterActivity>(101)
                finish()
            }
        }

        else {
            startActivityForResult<LoginReigsterActivity>(101)
            finish()
        }
    }

}
