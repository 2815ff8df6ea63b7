/*
 * Shows one warehouse's details and lets the operator call its contact, navigate to it in a map
 * app, and obtain a lock password. The Warehouse comes from the launching intent or saved state
 * under one shared key and must be set before onCreate fills the views, because showWarehouseInfo
 * dereferences it with !! and the click handlers do the same when tapped. Tapping the password
 * button or the refresh icon asks WarehouseApi for the admin phone. With hasManager == 0 a
 * password is requested at once; otherwise a dialog first collects an authorization code sent by
 * SMS. Either path ends by showing the password and its expiry in the password panel, or by hiding
 * the panel and showing the server message.
 */
package com.wellano.operations.activity

import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.api.ErrorMessageCallbacks
import com.wellano.operations.api.UnlockPasswordCallbacks
import com.wellano.operations.api.WarehouseCallbacks
import com.wellano.operations.api2.SmsApi
import com.wellano.operations.api2.UnlockPasswordApi
import com.wellano.operations.api2.WarehouseApi
import com.wellano.operations.model.UnlockPassword
import com.wellano.operations.model.warehouse.AdminPhoneInfo
import com.wellano.operations.model.warehouse.Warehouse
import com.wellano.operations.utils.MapNavigation
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.permission.DateFormatter
import com.pelmelin.support.permission.IdCardValidator
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.Date

@ActivityOptions
class WareHouseActivity : OperatorActivity() {

    /**
     * Set by restoreWarehouse and read by the display code and click handlers; stays null only if
     * neither the intent nor the saved bundle supplies it.
     */
    private var warehouse: Warehouse? = null

    private val passwordApi = UnlockPasswordApi.getInstance()
    private val warehouseApi = WarehouseApi.getInstance()
    private val smsApi = SmsApi.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_warehouse)
        val textView = findViewById<TextView>(R.id.titlebar_text)
        textView.text = "仓库详情"
        // Must run before showWarehouseInfo, which reads warehouse with !!; the buttons can be
        // wired afterwards because their handlers read the field only when tapped.
        restoreWarehouse(savedInstanceState)
        showWarehouseInfo()
        setupButtons()
        warehouse = intent.getParcelableExtra<Warehouse>("WareHouseActivity::Warehouse")
    }

    private fun setupButtons() {
        val mlianxi: TextView = findViewById(R.id.warehouse_lianxi)
        mlianxi.onClick {
            IdCardValidator.callPhone(this@WareHouseActivity, warehouse!!.phone);
        }

        val mdaohang: TextView = findViewById(R.id.warehouse_daohang)
        mdaohang.onClick {
            val dialog = SelectDialog(this@WareHouseActivity)
            dialog.setTitle("导航到加油站")
            // Items are added in a fixed order, so Gaode is index 0 and Baidu index 1, matching
            // the branches in navigate; the not-installed labels must stay identical to the
            // strings navigate compares against.
            if (MapNavigation.isGaodeInstalled()) {
                dialog.addItem("高德地图", Color.BLACK)
            } else {
                dialog.addItem("高德地图(未安装，请先安装)", Color.BLACK)
            }
            if (MapNavigation.isBaiduInstalled()) {
                dialog.addItem("百度地图", Color.BLACK)
            } else {
                dialog.addItem("百度地图(未安装，请先安装)", Color.BLACK)
            }
            dialog.setListener(object : SelectDialog.OnSelectListener {
                override fun onItemSelected(dialog: SelectDialog, i: Int, text: String) {
                    // An index of -1 skips navigate; the dialog is dismissed either way.
                    if (i != -1) {
                        navigate(warehouse!!, i, text)
                    }
                    dialog.dismiss()
                }
            })
            dialog.show()
        }

        val mimabutton: TextView = findViewById(R.id.warehouse_mimabutton)
        // The button and the refresh icon share loadAdminPhone, so refreshing repeats the whole
        // lookup, including the authorization prompt when a manager exists.
        mimabutton.onClick {
            loadAdminPhone()
        }

        val mima_refresh: ImageView = findViewById(R.id.warehouse_mima_refresh)
        mima_refresh.onClick {
            loadAdminPhone()
        }
    }

    private fun loadAdminPhone() {
        // Does nothing when no warehouse was supplied.
        if (warehouse == null) return
        warehouseApi.loadAdminPhone(warehouse!!.id, object : WarehouseCallbacks.AdminPhoneCallback {
            override fun onAdminPhoneLoaded(adminPhone: AdminPhoneInfo) {
                // Everything below touches views or creates dialogs, so it runs on the UI thread.
                runOnUiThread {
                    // The else branch masks adminPhone.phone with substring(0, 3) and substring(7),
                    // so the phone needs at least 7 characters or substring throws.
                    if (adminPhone.hasManager == 0) {
                        // With hasManager == 0 there is no authorization step: the password is
                        // requested with only the warehouse id.
                        passwordApi.requestUnlockPassword(warehouse!!.id, object : UnlockPasswordCallbacks.UnlockPasswordCallback {
                            override fun onUnlockPasswordResult(password: UnlockPassword?, msg: String?) {
                                // A password fills and reveals the panel; a null password with a
                                // message hides the panel and shows the message; if both are null
                                // the screen is left unchanged.
                                if (password != null) {
                                    val layout: LinearLayout = findViewById(R.id.warehouse_mimalayout)
                                    layout.visibility = View.VISIBLE
                                    val passwordTextView: TextView = findViewById(R.id.warehouse_mima_text)
                                    passwordTextView.text = password.keyboardPwd
                                    val infoTextView: TextView = findViewById(R.id.warehouse_mimainfo)
                                    // Date(long) takes epoch milliseconds, so endDate is used as a
                                    // millisecond timestamp; the expiry sits inside a red font tag
                                    // that Html.fromHtml renders.
                                    infoTextView.text = Html.fromHtml(
                                            "1、密码仅限使用一次，有效截止时间：<font color=red>" + DateFormatter.format(Date(password.endDate)) + "</font><br>2、当密码无法开启密码锁时，请尝试刷新密码或联系我们的仓库管理员。")

                                } else if (msg != null) {
                                    val layout: LinearLayout = findViewById(R.id.warehouse_mimalayout)
                                    layout.visibility = View.GONE
                                    val dialog = MessageDialog(this@WareHouseActivity)
                                    dialog.setMessage(msg)
                                    dialog.setLeftButton("我知道了", CloseDialogListener1(dialog))
                                    dialog.show()
                                }
                            }
                        })
                    } else {
                        // 隐藏手机号中间几位
                        val maskedPhone = StringBuilder().append(adminPhone.phone.substring(0, 3)).append("****")
                                .append(adminPhone.phone.substring(7)).toString()
                        // maskedPhone keeps the first three characters and everything from index
                        // 7, so an eleven-digit 13812345678 becomes 138****5678.
                        val dialog = MessageDialog(this@WareHouseActivity)
                        dialog.setMessage("请输入区域负责人\"" + adminPhone.name + "\"<br>手机号\"" + maskedPhone + "\"授权码")
                        // The inflated view supplies the code input and the send button; it is
                        // inflated with no parent and handed to addCustomView.
                        val addView = layoutInflater.inflate(R.layout.dialog_warehouse, null, false)
                        val input: EditText = addView.findViewById(R.id.input)
                        val sendbtn: TextView = addView.findViewById(R.id.sendbtn)
                        sendbtn.onClick {
                            // The button text doubles as the sent flag, allowing one SMS per
                            // dialog; it is set right after the request and put back if sending fails.
                            if (sendbtn.text == "已发送") {
                                showMessage("已经发送过一次")
                            } else {
                                smsApi.sendSms(adminPhone.phone, object : ErrorMessageCallbacks.ErrorMessageCallback {
                                    override fun onErrorMessage(errorCode: Int, message: String?) {
                                        // Only -1 counts as a failure; any other code is reported
                                        // as sent.
                                        if (errorCode != -1) {
                                            showMessage("发送成功")
                                        } else {
                                            // not sent: the button may send again
                                            showMessage("发送失败，请重试！")
                                            sendbtn.text = "发送"
                                        }
                                    }
                                })
                                sendbtn.text = "已发送"
                            }
                        }
                        dialog.addCustomView(addView)
                        dialog.setLeftButton("取消", CloseDialogListener2(dialog))
                        // With an empty field the dialog stays open and prompts; otherwise it is
                        // dismissed before the request, so a rejected code means starting again
                        // through loadAdminPhone.
                        dialog.setRightButton("<B>确定<B>", object : View.OnClickListener {
                            override fun onClick(v: View) {
                                val captcha = input.text.toString()
                                if (captcha.isNotEmpty()) {
                                    dialog.dismiss()
                                    // This request carries the typed code along with the warehouse
                                    // id; its result is posted to the UI thread and displayed the
                                    // same way as in the direct path.
                                    passwordApi.requestUnlockPassword(1, captcha, warehouse!!.id, 0, object : UnlockPasswordCallbacks.UnlockPasswordCallback {
                                        override fun onUnlockPasswordResult(password: UnlockPassword?, msg: String?) {
                                            runOnUiThread {
                                                if (password != null) {
                                                    val layout: LinearLayout = findViewById(R.id.warehouse_mimalayout)
                                                    layout.visibility = View.VISIBLE
                                                    val passwordTextView: TextView = findViewById(R.id.warehouse_mima_text)
                                                    passwordTextView.text = password.keyboardPwd
                                                    val infoTextView: TextView = findViewById(R.id.warehouse_mimainfo)
                                                    infoTextView.text = Html.fromHtml("1、密码仅限使用一次，有效截止时间：<font color=red>" + DateFormatter.format(Date(password.endDate)) + "</font><br>2、当密码无法开启密码锁时，请尝试刷新密码或联系我们的仓库管理员。")
                                                } else if (msg != null) {
                                                    val layout: LinearLayout = findViewById(R.id.warehouse_mimalayout)
                                                    layout.visibility = View.GONE
                                                    // Shadows the confirm dialog, which is already
                                                    // dismissed; this one only shows the server message.
                                                    val dialog = MessageDialog(this@WareHouseActivity)
                                                    dialog.setMessage(msg)
                                                    dialog.setLeftButton("我知道了", CloseDialogListener3(dialog))
                                                    dialog.show()
                                                }
                                            }
                                        }
                                    })
                                } else {
                                    showMessage("请输入授权码")
                                }
                            }
                        })
                        dialog.show()
                    }
                }
            }
        })
    }

    private fun navigate(warehouse: Warehouse, i: Int, text: String) {
        // i is the SelectDialog index; a label carrying the not-installed note returns without
        // launching anything.
        when (i) {
            0 -> {
                if (text == "高德地图(未安装，请先安装)") {
                    return
                }
                // longandlat is split on commas and its first two parts are parsed as doubles, so
                // "116.39,39.91" gives 116.39 and 39.91. Fewer than two parts throws
                // IndexOutOfBoundsException, and non-numeric text throws NumberFormatException.
                // The destination name is orgName and name joined with no separator.
                val longandlat = warehouse.longandlat.split(",")
                MapNavigation.navigateByGaode(this, .0, .0, null, longandlat[0].toDouble(),
                        longandlat[1].toDouble(), warehouse.orgName + warehouse.name)
            }
            1 -> {
                if (text == "百度地图(未安装，请先安装)") {
                    return
                }
                // Parses the coordinates the same way as the Gaode branch; only the map launcher
                // differs.
                val longandlat = warehouse.longandlat.split(",")
                MapNavigation.navigateByBaidu(this, .0, .0, null, longandlat[0].toDouble(),
                        longandlat[1].toDouble(), warehouse.orgName + warehouse.name)
            }
        }
    }

    private fun showWarehouseInfo() {
        // Throws NullPointerException when warehouse was never set, which is why onCreate restores
        // it first.
        val warehouse = warehouse!!

        val name: TextView = findViewById(R.id.warehouse_name)
        name.text = warehouse.orgName + "·" + warehouse.name

        val username: TextView = findViewById(R.id.warehouse_username)
        username.text = warehouse.manager

        val userphone: TextView = findViewById(R.id.warehouse_userphone)
        userphone.text = warehouse.phone

        val address: TextView = findViewById(R.id.warehouse_address)
        // The four address parts are joined with single spaces in province, city, area, street
        // order.
        address.text = warehouse.province + " " + warehouse.city + " " + warehouse.area + " " + warehouse.address

    }

    private fun restoreWarehouse(savedInstanceState: Bundle?) {
        // Both sources use the same key. The bundle is read first, so whenever an intent exists
        // its value replaces the restored one, leaving null if the extra is absent.
        savedInstanceState?.let {
            warehouse = it.getParcelable<Warehouse>("WareHouseActivity::Warehouse")
        }
        intent?.let {
            warehouse = it.getParcelableExtra<Warehouse>("WareHouseActivity::Warehouse")
        }
    }

    companion object

}
