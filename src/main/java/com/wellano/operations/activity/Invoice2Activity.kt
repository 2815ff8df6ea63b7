/*
 * Collects invoice details for a list of orders and submits them through InvoiceRepository.
 * onCreate reads the order list and amount from the launching intent, then wires three picker
 * dialogs and a submit button. The submit handler checks the form from top to bottom and stops at
 * the first gap, then disables the button and sends every field in one saveInvoice call. The
 * callback either marks the screen to close on the next onRetry or re-enables the button so the
 * form can be sent again.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import com.wellano.operations.R
import com.wellano.operations.api.SimpleResultCallbacks
import com.wellano.operations.api2.InvoiceRepository
import com.pelmelin.support.activity.V1
import com.pelmelin.support.dialog.SelectDialog
import kotlinx.android.synthetic.main.activity_invoice2.*
import org.jetbrains.anko.sdk25.coroutines.onClick

@V1.Activity
class Invoice2Activity : OperatorActivity() {
    companion object {
        /**
         * Intent extra keys that readExtras expects the caller to fill with the order list string
         * and the amount.
         */
        const val KEY_ORDERIDLIST = "Invoice2Activity::OrderList"
        const val KEY_MONEY = "Invoice2Activity::Money"
    }

    var orderList = ""

    var money = 0.0

    private val repository = InvoiceRepository.getInstance()
    /**
     * Set only by a successful save; onRetry checks it before closing the screen.
     */
    var shouldFinish = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice2)
        titlebar_text.text = "发票详情"
        // Must run before setupViews, which writes money into invoice2_money; otherwise the
        // default 0.0 would be shown.
        readExtras()
        setupViews()
    }

    private fun setupViews() {
        invoice2_leixing1.onClick {
            showInvoiceKindDialog()
        }

        invoice2_leixing1_text.onClick {
            showInvoiceKindDialog()
        }

        invoice2_taitou.onClick {
            showTitleDialog()
        }

        invoice2_taitou_text.onClick {
            showTitleDialog()
        }

        invoice2_leixing2.onClick {
            showTypeDialog()
        }

        invoice2_leixing2_text.onClick {
            showTypeDialog()
        }

        // Double.toString formatting, so 100 shows as "100.0".
        invoice2_money.text = money.toString()

        invoice2_button.onClick {
            //1.电子发票、纸质发票
            if (invoice2_leixing1_text.text == "请选择发票类型") {
                showMessage("请选择发票类型")
                return@onClick
            }

            //2.个人发票、企业发票
            if (invoice2_taitou_text.text == "请选择发票抬头") {
                showMessage("请选择发票抬头")
                return@onClick
            }

            //3.个人普票、企业普票、企业专票
            if (invoice2_leixing2_text.text == "请选择发票类型") {
                showMessage("请选择发票类型")
                return@onClick
            }

            //发票抬头
            if (invoice2_taitou_edittext.isBlank()) {
                showMessage("请填写发票抬头")
                return@onClick
            }

            //个人普票不需要填以下条目
            if (invoice2_leixing2_text.text != "个人普票") {
                //税号
                if (invoice2_shuihao_text.isBlank()) {
                    showMessage("请填写税号")
                    return@onClick
                }

                //注册地址
                if (invoice2_zhucedizhi.isBlank()) {
                    showMessage("请填写注册地址")
                    return@onClick
                }

                //注册电话
                if (invoice2_zhucedianhua.isBlank()) {
                    showMessage("请填写注册电话")
                    return@onClick
                }

                //开户行
                if (invoice2_kaihuhangdizhi.isBlank()) {
                    showMessage("请填写开户行")
                    return@onClick
                }

                //账号
                if (invoice2_zhanghu.isBlank()) {
                    showMessage("请填写账号")
                    return@onClick
                }
            }

            //收件人姓名
            if (invoice2_shoujianren.isBlank()) {
                showMessage("请填写联系人")
                return@onClick
            }

            //电子邮箱
            if (invoice2_dianxiyouxiang.isBlank()) {
                showMessage("请填写电子邮箱")
                return@onClick
            }

            //收件人电话
            if (invoice2_shoujianrendianhua.isBlank()) {
                showMessage("请填写联系电话")
                return@onClick
            }

            //收件人地址
            if (invoice2_shoujiandizhi.isBlank()) {
                showMessage("请填写收件地址")
                return@onClick
            }

            //提交
            invoice2_button.isEnabled = false

            // Only the second type label sets the kind; for example 企业专票 gives 2, which is sent as
            // "2". The first type and title pickers are checked above but not sent.
            val invoiceKind = when (invoice2_leixing2_text.text.toString()) {
                "个人普票" -> 0
                "企业普票" -> 1
                "企业专票" -> 2
                else -> 0
            }.toString()

            val invoiceTitle = invoice2_taitou_edittext.text.toString()

            // The company fields are read and sent even for 个人普票, where they may be blank or
            // hidden.
            val taxNumber = invoice2_shuihao_text.text.toString()

            val registerAddr = invoice2_zhucedizhi.text.toString()

            val registerTel = invoice2_zhucedianhua.text.toString()

            val bank = invoice2_kaihuhangdizhi.text.toString()

            val account = invoice2_zhanghu.text.toString()

            val recipientName = invoice2_shoujianren.text.toString()

            val recipientTel = invoice2_shoujianrendianhua.text.toString()

            val recipientAddr = invoice2_shoujiandizhi.text.toString()

            val recipientEmail = invoice2_dianxiyouxiang.text.toString()
            
            // Money is sent as money.toString(), so 120.5 goes as "120.5".
            repository.saveInvoice(orderList, invoiceKind, invoiceTitle, taxNumber, money.toString(), registerAddr,
            registerTel, bank, account, recipientName, recipientTel, recipientAddr, recipientEmail, object : SimpleResultCallbacks.SimpleResultCallback {
                override fun onSimpleResult(code: Int, message: String) {
                    // Code 0 is treated as success; any other code shows the server message and
                    // leaves the form editable.
                    if (code == 0) {
                        // 申请成功
                        showSuccess("申请成功")
                        shouldFinish = true
                    } else {
                        // 申请失败: the form can be corrected and sent again
                        showMessage(message)
                        invoice2_button.isEnabled = true
                    }
                }
            })
        }
    }

    /**
     * The screen closes here only after a successful save has set shouldFinish; otherwise the call
     * does nothing.
     */
    override fun onRetry() {
        if (shouldFinish) {
            finish()
        }
    }

    private fun showInvoiceKindDialog() {
        val dialog = SelectDialog(this)
        dialog.setTitle("请选择发票类型")
        dialog.addItem("电子发票")
        dialog.addItem("纸质发票")
        dialog.setListener(object: SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog, position: Int, item: String) {
                // A position of -1 leaves the label unchanged, but the dialog is still dismissed.
                if (position != -1) {
                    invoice2_leixing1_text.text = if (position == 0) "电子发票" else "纸质发票"
                }

                dialog.dismiss()
            }
        })

        dialog.show()
    }

    private fun showTitleDialog() {
        val dialog = SelectDialog(this)
        dialog.setTitle("请选择发票抬头")
        dialog.addItem("个人发票")
        dialog.addItem("企业发票")
        dialog.setListener(object: SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog, position: Int, item: String) {
                if (position != -1) {
                    invoice2_taitou_text.text = if (position == 0) "个人发票" else "企业发票"
                }

                dialog.dismiss()
            }
        })

        dialog.show()
    }

    private fun showTypeDialog() {
        val dialog = SelectDialog(this)
        dialog.setTitle("请选择发票类型")
        dialog.addItem("个人普票")
        dialog.addItem("企业普票")
        dialog.addItem("企业专票")
        dialog.setListener(object: SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog, position: Int, item: String) {
                if (position != -1) {
                    // The else branch would blank the label, and the placeholder check at submit
                    // would then no longer catch it.
                    invoice2_leixing2_text.text = when (position) {
                        0 -> "个人普票"
                        1 -> "企业普票"
                        2 -> "企业专票"
                        else -> ""
                    }

                    // 个人普票时隐藏标记为 hint 的条目，其他类型时显示
                    val childCount = invoice2_rootview.childCount
                    if (invoice2_leixing2_text.text == "个人普票") {
                        for (i in 0..childCount - 1) {
                            val v = invoice2_rootview.getChildAt(i)
                            // The null check comes first because views without a tag return null
                            // from getTag.
                            if (v.tag != null && v.tag.toString() == "hint") {
                                v.visibility = View.GONE
                            }
                        }
                    } else {
                        for (i in 0..childCount - 1) {
                            val v = invoice2_rootview.getChildAt(i)
                            if (v.tag != null && v.tag.toString() == "hint") {
                                v.visibility = View.VISIBLE
                            }
                        }
                    }
                }

                dialog.dismiss()
            }
        })

        dialog.show()
    }

    /**
     * Whitespace is trimmed first, so a field holding only spaces counts as empty and fails
     * validation.
     */
    private fun EditText.isBlank(): Boolean = text.toString().trim().isEmpty()

    private fun readExtras() {
        orderList = intent.getStringExtra(KEY_ORDERIDLIST)
        // A missing amount extra falls back to 0.0, which is then shown and submitted.
        money = intent.getDoubleExtra(KEY_MONEY, 0.0)
    }
}
