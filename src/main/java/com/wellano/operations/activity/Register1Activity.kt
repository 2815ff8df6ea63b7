/*
 * First step of a phone-number registration flow. Edits to the phone field, reported through
 * InputWatcher to onPhoneChanged, show or hide a delete icon. The next button checks the number
 * with PhoneValidator, then either opens Register2Activity with the number or shows an error in
 * this screen's message view. Two links open WebViewActivity with addresses from RuntimeSetting.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.api2.PhoneValidator
import com.wellano.operations.api2.TipViewHelper
import com.wellano.operations.utils.InputWatcher
import com.pelmelin.support.activity.V1.ActivityOptions
import com.wellano.operations.model.update.RuntimeSetting
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

@ActivityOptions(mode = -1, enabled = true)
class Register1Activity : OperatorActivity(), InputWatcher.Callback2 {

    private val phoneValidator = PhoneValidator.getInstance()
    private val errorTipHelper = TipViewHelper.getInstance()

    /**
     * Shows the delete icon only while the field holds text. A null value leaves the icon as it
     * was, and INVISIBLE keeps its layout space so the row does not shift.
     */
    override fun onPhoneChanged(phone: String?) {
        if (phone != null) {
            if (phone.isNotEmpty()) {
                findViewById<ImageView>(R.id.register1_delete).visibility = View.VISIBLE
            } else {
                findViewById<ImageView>(R.id.register1_delete).visibility = View.INVISIBLE
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, or they would find no views.
        setContentView(R.layout.activity_register1)
        findViewById<TextView>(R.id.titlebar_text).text = ""
        InputWatcher.watch(findViewById(R.id.register1_phone), this)
        bindClickListeners()
    }

    // Click handlers use Anko's coroutine click listener.
    private fun bindClickListeners() {
        findViewById<TextView>(R.id.register1_next).onClick {
            submitPhone()
        }
        findViewById<ImageView>(R.id.register1_delete).onClick {
            // Acts only while the icon is shown: it hides the icon and empties the phone field.
            if (findViewById<ImageView>(R.id.register1_delete).visibility == View.VISIBLE) {
                findViewById<ImageView>(R.id.register1_delete).visibility = View.INVISIBLE
                findViewById<EditText>(R.id.register1_phone).setText("")
            }
        }
        findViewById<TextView>(R.id.register1_xieyi).onClick {
            // Both agreement links use request code 121 and an empty title, and differ only in the
            // RuntimeSetting key.
            startActivityForResult<WebViewActivity>(121, "WebViewActivity::url" to RuntimeSetting.getWebViewAddress(RuntimeSetting.KEY_WEBVIEW_USERAGREEMENT), "WebViewActivity::title" to "")
        }
        findViewById<TextView>(R.id.register1_yinsi).onClick {
            startActivityForResult<WebViewActivity>(121, "WebViewActivity::url" to RuntimeSetting.getWebViewAddress(RuntimeSetting.KEY_WEBVIEW_ABOUT), "WebViewActivity::title" to "")
        }

    }

    private fun submitPhone() {
        val phone: EditText = findViewById(R.id.register1_phone)
        // A valid number first hides any message left from an earlier failed try. The number is
        // then passed on under request code 103.
        if (phoneValidator.isPhoneValid(phone)) {
            clearError()
            startActivityForResult<Register2Activity>(103,
                    "Register2Activity::Key_USERPHONE" to phone.text.toString())
        } else {
            showError("您输入的手机号不符合规则。")
        }
    }

    /**
     * Overrides the parent hook so errors appear in this screen's own message view.
     */
    override fun showError(msg: String) {
        errorTipHelper.showMessage(findViewById(R.id.register1_errormsg), msg)
    }

    private fun clearError() {
        errorTipHelper.hideMessage(findViewById(R.id.register1_errormsg))
    }

}
