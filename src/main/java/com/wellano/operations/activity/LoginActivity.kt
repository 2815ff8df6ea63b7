/*
 * Handles phone-and-password sign-in. login() checks the password length and then calls
 * LoginManager.login; its callback either shows an error, shows a one-button dialog, or on success
 * caches the user data and opens HomeActivity. The "logininfo" entry saved here is what
 * MainActivity reads on a later launch to log in again without this screen. onCreate can prefill
 * the phone number from an intent extra and then wires the buttons. Debug builds also get a hidden
 * three-second long-press on the logo.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import com.wellano.operations.OperationsApplication
import com.wellano.operations.R
import com.wellano.operations.api.UserInfoCallbacks
import com.wellano.operations.api2.InputValidator
import com.wellano.operations.api2.LoginManager
import com.wellano.operations.api2.PhoneValidator
import com.wellano.operations.api2.TipViewHelper
import com.wellano.operations.model.login.UserInfo
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.MessageDialog
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.layout_titlebar.*
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

@ActivityOptions(mode = -1)
class LoginActivity : OperatorActivity() {

    private val userManager = LoginManager.getInstance()
    private val phoneValidator = PhoneValidator.getInstance()
    private val passwordValidator = InputValidator.getInstance()
    private val errorTipHelper = TipViewHelper.getInstance()
    // 记录按下图片的时间，长按三秒后进入接口选择页
    var touchStartTime = 0L

    // 登录
    private fun login() {
        // Only the password length is checked before the request; the phone text is sent exactly
        // as typed.
        if (!passwordValidator.isTextLengthValid(login_password)) {
            showError("密码不符合规则。")
            return
        }
        // Clears any error left from an earlier attempt before the loading message appears.
        clearError()
        showMessage("正在登录，请稍后")
        val phone = login_phone.text.toString()
        val pwd = login_password.text.toString()
        // 调用接口
        userManager.login(phone, pwd, UserInfoCallbacks.UserInfoCallback { status, msg, userinfo ->
            if (status == 2) {
                // Status 2 ends the attempt with a modal one-button dialog instead of the inline
                // error text, and the user stays on this screen.
                this@LoginActivity.hideLoading()
                MessageDialog(this@LoginActivity).run {
                    setMessage("该账号已在运维在线工程师端注册，无法在客户端登陆！")
                    setLeftButton("好") {
                        dismiss()
                    }
                    show()
                }
            } else if (status != 0) {
                // Any other nonzero status shows the server's message in the inline error view.
                this@LoginActivity.hideLoading()
                showError(msg)
            } else {
                //存储用户信息

                var cache = OperationsApplication.getApplication().getAppConfig()
                cache.put("userinfo", userinfo)
                // Phone and password are read again from the fields when the callback runs and are
                // stored in plain form, so that MainActivity can repeat this login on the next
                // launch.
                val logininfo = UserInfo.UserLoginInfo()
                logininfo.password = login_password.text.toString()
                logininfo.phone = login_phone.text.toString()
                cache.put("logininfo", logininfo)
                hideLoading()
                // Finishing right after starting HomeActivity takes the login screen off the back
                // stack.
                startActivityForResult<HomeActivity>(106)
                this@LoginActivity.finish()
            }
        })
    }

    // 错误显示
    override fun showError(message: String) {
        errorTipHelper.showMessage(login_errormsg, message)
    }

    // 隐藏错误
    private fun clearError() {
        errorTipHelper.hideMessage(login_errormsg)
    }

    // 主方法们
    // 初始化
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_login)
        titlebar_text.text = "登录"
        // The prefill happens only when the caller supplied this exact extra key; otherwise both
        // fields start empty.
        if (intent != null && intent.getStringExtra("LoginActivity::phoneNumber") != null) {
            login_phone.setText(intent.getStringExtra("LoginActivity::phoneNumber"))
            login_password.isFocusable = true;
        }
        bindClickListeners()
    }
    // 绑定点击事件
    private fun bindClickListeners() {
        login_loginbutton.onClick {
            login()
        }
        login_forget.onClick {
            startActivityForResult<Forget0Activity>(107)
        }
        login_register.onClick {
            startActivityForResult<Register1Activity>(102)
        }

        // ACTION_DOWN records the time and ACTION_UP measures the hold. For example, a press at
        // 1000 ms released at 4200 ms gives 3200, which is at least 3000, so SelectRequestActivity
        // opens. Returning true consumes every event, so the view receives the whole gesture.
        val logoTouchListener = View.OnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> this.touchStartTime = System.currentTimeMillis()
                MotionEvent.ACTION_UP -> {
                    val diff = System.currentTimeMillis() - this.touchStartTime
                    if (diff >= 3000) {
                        startActivity<SelectRequestActivity>()
                    }
                }
            }
            true
        }

        // The listener is attached only in debug mode, so other builds have no long-press entry.
        if (OperationsApplication.isDebugMode()) {
            login_imageView.setOnTouchListener(logoTouchListener)
        }
    }

    companion object
}
