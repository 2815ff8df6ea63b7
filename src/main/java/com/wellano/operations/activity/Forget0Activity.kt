/*
 * Lets a user reset a password by phone. The send button checks the number and asks for an SMS
 * code. On success it disables itself and starts a countdown handler that enables it again. The
 * submit button checks, in this order, the phone, the password length, the matching confirmation,
 * that a code was sent and that a code was typed. The first failure shows its message in the
 * inline error view and stops the checks. Otherwise the phone, new password and code go to the
 * reset service; a result of 0 closes the screen, and any other result shows the returned message
 * as a toast.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import com.wellano.operations.R
import com.wellano.operations.api.ErrorMessageCallbacks
import com.wellano.operations.api.OperationResultCallbacks
import com.wellano.operations.api2.CustomerApi
import com.wellano.operations.api2.InputValidator
import com.wellano.operations.api2.PhoneValidator
import com.wellano.operations.api2.SmsApi
import com.wellano.operations.api2.TipViewHelper
import com.pelmelin.support.activity.V1
import kotlinx.android.synthetic.main.activity_forget0.*
import kotlinx.android.synthetic.main.layout_titlebar.*
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.sdk25.coroutines.onClick

@V1.Config(value = -1)
class Forget0Activity : OperatorActivity() {


    private val passwordValidator = InputValidator.getInstance()
    private val phoneValidator = PhoneValidator.getInstance()
    private val smsSender = SmsApi.getInstance()
    private val errorNotifier = TipViewHelper.getInstance()
    private val resetService = CustomerApi.getInstance()
    // Set once an SMS code has been sent; the server checks the code the user types
    private var codeSent = false
    private var canSendCode = true

    /**
     * Created while the activity is built, so it is bound to that thread's looper. Its callbacks
     * change views, so that looper must be the UI thread's.
     */
    private val countdownHandler = CountdownHandler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget0)
        titlebar_text.text = "修改密码"
        bindClickListeners()
    }

    private fun bindClickListeners() {
        forget0_sendmsg.onClick {
            if (!phoneValidator.isPhoneValid(forget0_phone)) {
                showError("输入的手机号码不符合规则。")
                return@onClick
            }
            sendSms()
        }
        forget0_button.onClick {
            if (!phoneValidator.isPhoneValid(forget0_phone)) {
                showError("输入的手机号码不符合规则。")
                return@onClick
            }
            if (!passwordValidator.isTextLengthValid(forget0_password)) {
                showError("设置的密码不符合规则，请重新输入。")
                return@onClick
            }
            if (!passwordValidator.isSameText(forget0_password, forget0_password00)) {
                showError("两次输入的密码不相同，请检查后重试。")
                return@onClick
            }
            // codeSent is never cleared, even after the countdown ends, so later submit attempts
            // do not need a second send.
            if (!this@Forget0Activity.codeSent) {
                showError("请发送短信验证码来验证身份。")
                return@onClick
            }
            if (forget0_msgcode.text.isEmpty()) {
                showError("短信验证码输入错误，请检查后重试。")
                return@onClick
            }
            // Clears any earlier inline error before the request, because failures from the
            // service are shown as toasts, not in the inline view.
            clearError()
            resetService.forgetPassword(forget0_phone.text.toString(),
                    forget0_password.text.toString(),
                    forget0_msgcode.text.toString(),
                    object : OperationResultCallbacks.OperationResultCallback {
                        override fun onOperationResult(result: Int, message: String?) {
                            // A result of 0 means success; finish() closes this screen and returns
                            // the user to the previous one.
                            if (result == 0) {
                                showMessage("修改密码成功")
                                finish()
                            } else {
                                showToastMessage(message)
                            }
                        }
                    }
            )
        }
    }

    private fun sendSms() {
        this.smsSender.sendSms(forget0_phone.text.toString(), object : ErrorMessageCallbacks.ErrorMessageCallback {
            override fun onErrorMessage(error: Int, msgCode: String) {
                // Any error value other than -1 counts as a successful send.
                if (error != -1) {
                    canSendCode = false
                    codeSent = true
                    showMessage("发送成功，请注意查收！")
                    forget0_sendmsg.isEnabled = false
                    forget0_sendmsg.backgroundColor = 0xFF595959.toInt()
                    // The countdown handler acts only on what = 1. This first tick runs right
                    // away, so the button shows 59 at once.
                    val message = countdownHandler.obtainMessage()
                    message.what = 1
                    countdownHandler.sendMessage(message)
                }  else {
                    showMessage("发送失败，请重试！")
                }
            }
        })
    }

    override fun showError(message: String) {
        errorNotifier.showMessage(forget0_errmsg, message)
    }

    private fun clearError() {
        errorNotifier.hideMessage(forget0_errmsg)

    }

    // Counts down 60 seconds before the SMS code button is enabled again
    private inner class CountdownHandler : Handler(Looper.myLooper()) {
        private var countdown = 60

        override fun handleMessage(msg: Message?) {

            if (msg?.what == 1) {
                // Trace: ticks at about 0, 1, ..., 58 seconds show 59 down to 1. The tick at 59
                // seconds reaches 0 and takes the else branch, so the button is re-enabled after
                // about 59 seconds.
                countdown -= 1
                if (countdown != 0) {
                    forget0_sendmsg.text = "${countdown}秒后可重新发送"
                    val next = obtainMessage()
                    next.what = 1
                    sendMessageDelayed(next, 1000)
                } else {
                    // Drops any pending tick and sets the counter back to 60, so the next send
                    // starts a full countdown.
                    removeMessages(1)
                    forget0_sendmsg.isEnabled = true
                    forget0_sendmsg.text = "获取短信验证码"
                    forget0_sendmsg.backgroundColor = 0xFFFC807B.toInt()
                    countdown = 60
                    canSendCode = true
                }
            }

        }
    }

    companion object
}
