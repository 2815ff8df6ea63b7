/*
 * Second registration step: the user enters a password twice and an SMS code, and can request the
 * code for the phone number passed in. A successful SMS request disables the send button and
 * starts a countdown driven by a Handler that re-posts message 1 every second until the button is
 * re-enabled. Submitting validates the inputs locally, then calls the registration service. When
 * onRetry runs after a successful registration, it opens Register3Activity with the returned user
 * ID, with LoginActivity beneath it on a fresh task.
 */
package com.wellano.operations.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.widget.EditText
import android.widget.TextView
import com.wellano.operations.api.DetailResultCallbacks
import com.wellano.operations.api.ErrorMessageCallbacks
import com.wellano.operations.api2.CustomerApi2
import com.wellano.operations.api2.InputValidator
import com.wellano.operations.api2.SmsApi
import com.wellano.operations.api2.TipViewHelper
import com.wellano.operations.R
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.data.BundleField
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor

@ActivityOptions(orientation = -1)
class Register2Activity : OperatorProgressActivity() {

  companion object {

    /**
     * Bundle keys for the fields below; Key_USERPHONE is also the intent-extra key that
     * readArguments reads the phone number from.
     */
    private const val KEY_MSGCode = "Register2Activity::KEY_MSGCode"
    private const val Key_USERPHONE = "Register2Activity::Key_USERPHONE"
  }

  /**
   * Set only when registration returns state 0; onRetry does nothing until it is true.
   */
  private var registered = false
  // 注册成功后服务器返回的用户ID，交给完善信息页
  private var userId = ""

  private val tipView = TipViewHelper.getInstance()
  private val passwordValidator = InputValidator.getInstance()
  private val smsService = SmsApi.getInstance()
  private val registerService = CustomerApi2.getInstance()

  @BundleField(key = Key_USERPHONE)
  private var phoneNumber = ""

  @BundleField(key = KEY_MSGCode)
  private var msgCode = ""

  private var canSendCode = true

  /**
   * Bound to the looper of the thread that builds the activity. The countdown value lives in the
   * handler and is reset to 60 when a run finishes, so each new send starts from 60.
   */
  private val timerHandler = object : Handler(Looper.myLooper()) {
    private var countdown = 60

    override fun handleMessage(msg: Message?) {
      if (msg == null) {
        return
      }
      // The first tick arrives at once and drops 60 to 59, so the label reads 59 seconds at once
      // and the button unlocks when the count reaches 0, about 59 seconds later.
      if (msg.what == 1) {
        countdown--
        if (countdown != 0) {
          findViewById<TextView>(R.id.register2_sendmsgcode).text = "${countdown}秒后可重新发送"
          val message = obtainMessage()
          message.what = 1
          sendMessageDelayed(message, 1000)
        } else {
          removeMessages(1)
          findViewById<TextView>(R.id.register2_sendmsgcode).isEnabled = true
          findViewById<TextView>(R.id.register2_sendmsgcode)
              .text = "获取短信验证码"
          findViewById<TextView>(R.id.register2_sendmsgcode).textColor = 0xFFFC807B.toInt()
          countdown = 60

          canSendCode = true
        }
      }
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_register2)
    // 读取参数
    readArguments(savedInstanceState)
    // 启用状态保存
    setSaveStateEnabled(true)
    // 设置标题
    findViewById<TextView>(R.id.titlebar_text).text = "注册"
    // 绑定事件
    bindButtons()
  }

  private fun bindButtons() {

    // 绑定“下一步”
    findViewById<TextView>(R.id.register2_next).onClick {
      submitRegistration()
    }
    findViewById<TextView>(R.id.register2_sendmsgcode).onClick {
      // State -1 means failure; any other state counts as sent. The code returned by the service
      // is kept in msgCode, but submission reads the typed code from the input instead.
      smsService.sendSms(phoneNumber, object : ErrorMessageCallbacks.ErrorMessageCallback {
        override fun onErrorMessage(state: Int, msgCode: String) {
          if (state != -1) {
            canSendCode = false
            this@Register2Activity.msgCode = msgCode
            this@Register2Activity.showMessage("发送成功，请注意查收！")
            findViewById<TextView>(R.id.register2_sendmsgcode).isEnabled = false
            findViewById<TextView>(R.id.register2_sendmsgcode).textColor = 0xFF595959.toInt()
            // Sent without delay so the label changes straight away; the handler schedules every
            // later tick.
            val message = timerHandler.obtainMessage()
            message.what = 1
            timerHandler.sendMessage(message)
          } else {
            this@Register2Activity.showMessage("发送失败，请重试！")
          }
        }
      })

    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Drops pending ticks so the handler stops re-posting and updating views once the activity is
    // destroyed.
    timerHandler.removeMessages(1)
  }

  /**
   * Checks run in order (password rules, matching passwords, non-empty code), and the first
   * failure is shown before returning, so no request is sent.
   */
  private fun submitRegistration() {
    // 验证密码
    if (!passwordValidator.isTextLengthValid(findViewById<EditText>(R.id.register2_password))) {
      showErrorMessage("设置的密码不符合规则，请你重新设置您的6-16位密码，要求只能包含数字，字母，特殊符号。")
      return
    }
    if (!passwordValidator.isSameText(findViewById<EditText>(R.id.register2_password),
            findViewById<EditText>(R.id.register2_password2))) {
      showErrorMessage("两次输入的密码不相符，请检查后重试。")
      return
    }
    // 验证码（由服务器核对）
    if (findViewById<EditText>(R.id.register2_msgcode).text.toString().length == 0) {
      showErrorMessage("验证码输入错误，请确认后重试！")
      return
    }
    // 清除错误信息
    clearErrorMessage()
    showProgress("正在注册，请稍后")
    registerService.registerCustomer(phoneNumber,
        findViewById<EditText>(R.id.register2_password).text.toString(),
        findViewById<EditText>(R.id.register2_msgcode).text.toString(),
        object : DetailResultCallbacks.DetailResultCallback {
          override fun onDetailResult(state: Int, msg: String?, msgCode: String?) {
            hideProgress()
            if (state == 0) {
              // 注册成功
              registered = true
              // On success, the third callback value carries the user ID; null becomes an empty
              // string.
              userId = msgCode.orEmpty()
              showSuccessMessage("注册成功")
            } else {
              // 显示错误信息
              showErrorMessage(msg!!)
            }
          }
        })
  }

  override fun onRetry() {
    if (registered) {
      val intent = Intent(this, LoginActivity::class.java)
      intent.putExtra("LoginActivity::phoneNumber", phoneNumber)
      // NEW_TASK with CLEAR_TASK on the first intent clears the existing stack. Login then sits
      // beneath Register3 in the new stack, so going back from Register3 returns to login.
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK.or(Intent.FLAG_ACTIVITY_CLEAR_TASK)
      startActivities(arrayOf(intent, intentFor<Register3Activity>(Register3Activity.KEY_USERID to userId, Register3Activity.KEY_PHONE to phoneNumber)))
    }
  }

  override fun showErrorMessage(msg: String) {
    tipView.showMessage(findViewById<TextView>(R.id.register2_errormsg), msg)
  }

  private fun clearErrorMessage() {
    tipView.hideMessage(findViewById<TextView>(R.id.register2_errormsg))
  }

  /**
   * The intent extra is read after the saved state, so it overrides the restored phone number when
   * present. msgCode is restored only from saved state.
   */
  private fun readArguments(savedInstanceState: Bundle?) {
    if (savedInstanceState != null) {
      phoneNumber = savedInstanceState.getString(Key_USERPHONE)
      msgCode = savedInstanceState.getString(KEY_MSGCode)
    }
    if (intent != null) {
      phoneNumber = intent.getStringExtra(Key_USERPHONE)
    }
  }
}
