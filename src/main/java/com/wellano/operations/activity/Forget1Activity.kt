/*
 * Lets a logged-in operator change their password. A click on the submit button runs
 * validateInputs, then changePassword sends the user id, old password and new password through
 * CustomerApi.resetPassword. While a request runs, the button's click handler is swapped for an
 * empty one. A failure reinstates a validating handler, while a success leaves the empty one in
 * place. On success the cached login info takes the new password and passwordChanged is set, which
 * onRetry reads to decide whether to close the screen.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
import com.wellano.operations.OperationsApplication
import com.wellano.operations.R
import com.wellano.operations.api.OperationResultCallbacks
import com.wellano.operations.api2.CustomerApi
import com.wellano.operations.model.login.UserInfo
import com.pelmelin.support.activity.V1.ActivityOptions
import org.jetbrains.anko.find
import org.jetbrains.anko.sdk25.coroutines.onClick

@ActivityOptions
class Forget1Activity : OperatorActivity() {

    private val passwordManager = CustomerApi.getInstance()
    /**
     * Set only after a successful reset, and read by onRetry.
     */
    private var passwordChanged = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget1)
        val titleView = find<TextView>(R.id.titlebar_text)
        titleView.text = "修改密码"
        bindSubmitButton()
    }

    private fun bindSubmitButton() {
        val button = find<TextView>(R.id.forget1_button)
        button.onClick {
            // The handler acts only when all three checks pass; otherwise validateInputs has
            // already shown the reason.
            if (validateInputs()) {
                // Ignore further clicks while the request is running
                button.onClick { }
                button.text = "修改密码中，请稍后"
                changePassword()
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure, showing one error. The old password must
     * equal the cached login password, the new one needs at least 6 characters ("abc12" fails,
     * "abc123" passes), and the confirmation must match it exactly.
     */
    private fun validateInputs(): Boolean {
        val oldPassword = find<EditText>(R.id.forget1_oldpassword)
        if (oldPassword.text.toString() != UserInfo.UserLoginInfo.getCacheData().password) {
            showError("旧的密码输入不正确！")
            return false
        }
        val newPassword = find<EditText>(R.id.forget1_newpassword)
        if (newPassword.text.toString().length < 6) {
            showError("新的密码格式不正确！")
            return false
        }
        val confirmPassword = find<EditText>(R.id.forget1_newpassword1)
        if (newPassword.text.toString() != confirmPassword.text.toString()) {
            showError("两次输入的密码不一致！")
            return false
        }
        return true
    }

    private fun changePassword() {
        // The fields are read again here rather than passed from validateInputs, so the values
        // sent are whatever the fields hold when the request starts.
        val userID = UserInfo.getInstance().id.toString()
        val oldPassword = find<EditText>(R.id.forget1_oldpassword).text.toString()
        val newPassword = find<EditText>(R.id.forget1_newpassword).text.toString()
        passwordManager.resetPassword(userID, oldPassword, newPassword,
                object : OperationResultCallbacks.OperationResultCallback {
                    override fun onOperationResult(resultCode: Int, resultData: String?) {
                        // Result code 0 is treated as success; every other code is a failure whose
                        // message arrives in resultData.
                        if (resultCode == 0) {
                            val button = find<TextView>(R.id.forget1_button)
                            button.text = "修改成功"
                            passwordChanged = true
                            // 缓存的登录信息跟随新密码，后台重新登录和下次校验旧密码时使用
                            OperationsApplication.getApplication().appConfig.put("logininfo", UserInfo.UserLoginInfo.getCacheData().apply { password = newPassword })
                            showSuccessMessage("修改密码成功")
                        } else {
                            val button = find<TextView>(R.id.forget1_button)
                            // Make the button usable again after a failed attempt
                            button.onClick {
                                // Repeats the validate, lock and send steps of bindSubmitButton,
                                // so each retry locks the button again.
                                if (validateInputs()) {
                                    find<TextView>(R.id.forget1_button).onClick { }
                                    find<TextView>(R.id.forget1_button).text = "修改密码中，请稍后"
                                    changePassword()
                                }
                            }
                            showError(resultData)
                        }
                    }

                })
    }

    /**
     * Closes the screen only once a password change has succeeded; otherwise it does nothing.
     */
    override fun onRetry() {
        if (passwordChanged) {
            finish()
        }
    }

}
