/*
 * Shows an order's amount, lets the user pick a coupon and one of four payment methods, then asks
 * the server to update the pay order and completes payment according to the chosen method. For
 * Alipay, PayTask runs on a background executor and its result map is posted to a main-looper
 * handler. For WeChat, a PayReq is built from the server's JSON, and the outcome arrives later
 * through a broadcast receiver registered in onCreate. The other two methods finish as soon as the
 * server answers "SUCCESS". Every success path sets paid and RESULT_OK and then finishes, and the
 * checkboxes are the only record of the selected method.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.widget.CheckBox
import android.widget.RelativeLayout
import android.widget.TextView
import com.alipay.sdk.app.PayTask
import com.wellano.operations.R
import com.wellano.operations.api.CouponsCallbacks
import com.wellano.operations.api.RawJsonCallbacks
import com.wellano.operations.api2.CouponsApi
import com.wellano.operations.api2.PayOrderApi
import com.wellano.operations.pay.PayResult
import com.wellano.operations.model.coupons.Coupons
import com.wellano.operations.model.order.OrderEx
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.pelmelin.support.activity.V1
import com.pelmelin.support.util.moneyFormat
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject

@V1.ActivityOptions
class PayActivity : OperatorActivity() {

    /**
     * Assumed non-null from initOrder onward; initViews, the pay button and onActivityResult all
     * dereference it with !!.
     */
    private var order: OrderEx? = null
    /**
     * Stays null until a coupon is picked; while null, the pay request sends "0" for both the
     * coupon id and the discount.
     */
    private var coupons: Coupons? = null

    /**
     * Set true on each success path just before the screen finishes.
     */
    private var paid = false
    /**
     * Created in onCreate; startWechatPayRequest dereferences it with !!, so it cannot run before
     * onCreate.
     */
    private var wxPayApi: IWXAPI? = null
    private val couponsService = CouponsApi.getInstance()
    /**
     * Filled asynchronously by getCouponsByOrder, so it can still be empty if the coupon row is
     * tapped before that load returns.
     */
    private val couponList = ArrayList<Coupons>()
    private val paymentService = PayOrderApi.getInstance()

    //: Create view.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay)

        val titlebar_text = findViewById(R.id.titlebar_text) as TextView
        titlebar_text.text = ""

        // initOrder must run before initViews, because initViews reads order!! to show the
        // amounts.
        initOrder(savedInstanceState)
        initViews()

        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxPayApi = WXAPIFactory.createWXAPI(this, "")

        // Registered once for the screen's life: the result arrives while the screen is paused
        // behind the payment app, and onDestroy unregisters it.
        val filter = IntentFilter("wxpayresult")
        // From API 33, RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app;
        // older versions use the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(wechatPayResultReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(wechatPayResultReceiver, filter)
        }
    }

    //: Handle order info.
    private fun initOrder(savedInstanceState: Bundle?) {
        // The intent is read after the saved state, so when both carry an order the intent's order
        // replaces the restored one.
        if (savedInstanceState != null) {
            order = savedInstanceState.getParcelable<OrderEx>("PayActivity::OrderEx")
        }
        if (intent != null) {
            order = intent.getParcelableExtra<OrderEx>("PayActivity::OrderEx")
        }

        // The callback replaces the whole list with clear then addAll, so a repeated load does not
        // duplicate entries.
        couponsService.getCouponsByOrder(order!!.id, object : CouponsCallbacks.CouponsListCallback {
            override fun onCouponsLoaded(list: ArrayList<Coupons>) {
                couponList.clear()
                couponList.addAll(list)
            }
        })
    }

    //: Setup views.
    private fun initViews() {
        val pay_ordermoney = findViewById(R.id.pay_ordermoney) as TextView
        // Both amounts start at the full order money; onActivityResult later rewrites pay_money
        // once a coupon is chosen.
        pay_ordermoney.text = "" + order!!.money.moneyFormat()

        val pay_money = findViewById(R.id.pay_money) as TextView
        pay_money.text = "" + order!!.money.moneyFormat()

        // 优惠券
        val pay_coupons = findViewById(R.id.pay_coupons) as RelativeLayout
        pay_coupons.onClick() {
        }

        // Every row and checkbox handler clears all four checks and then checks its own, so after
        // any tap only the tapped method is checked.
        val pay_zhifubao = findViewById(R.id.pay_zhifubao) as RelativeLayout
        pay_zhifubao.onClick() {
            clearPayChecks()
            val pay_zhifubao_check = findViewById(R.id.pay_zhifubao_check) as CheckBox
            pay_zhifubao_check.isChecked = true
        }

        val pay_duigong = findViewById(R.id.pay_duigong) as RelativeLayout
        pay_duigong.onClick() {
            clearPayChecks()
            val pay_duigong_check = findViewById(R.id.pay_duigong_check) as CheckBox
            pay_duigong_check.isChecked = true
        }

        val pay_xianjin = findViewById(R.id.pay_xianjin) as RelativeLayout
        pay_xianjin.onClick() {
            clearPayChecks()
            val pay_xianjin_check = findViewById(R.id.pay_xianjin_check) as CheckBox
            pay_xianjin_check.isChecked = true
        }

        // The CheckBox toggles itself before this handler runs, so tapping an already checked box
        // would uncheck it; clearing and re-checking leaves it selected.
        val pay_zhifubao_check = findViewById(R.id.pay_zhifubao_check) as CheckBox
        pay_zhifubao_check.onClick() {
            clearPayChecks()
            val pay_zhifubao_check = findViewById(R.id.pay_zhifubao_check) as CheckBox
            pay_zhifubao_check.isChecked = true
        }

        val pay_xianjin_check = findViewById(R.id.pay_xianjin_check) as CheckBox
        pay_xianjin_check.onClick() {
            clearPayChecks()
            val pay_xianjin_check = findViewById(R.id.pay_xianjin_check) as CheckBox
            pay_xianjin_check.isChecked = true
        }

        val pay_duigong_check = findViewById(R.id.pay_duigong_check) as CheckBox
        pay_duigong_check.onClick() {
            clearPayChecks()
            val pay_duigong_check = findViewById(R.id.pay_duigong_check) as CheckBox
            pay_duigong_check.isChecked = true
        }

        val pay_wechat = findViewById(R.id.pay_wechat) as RelativeLayout
        pay_wechat.onClick() {
            clearPayChecks()
            val pay_wechat_check = findViewById(R.id.pay_wechat_check) as CheckBox
            pay_wechat_check.isChecked = true
        }

        val pay_wechat_check = findViewById(R.id.pay_wechat_check) as CheckBox
        pay_wechat_check.onClick() {
            clearPayChecks()
            val pay_wechat_check = findViewById(R.id.pay_wechat_check) as CheckBox
            pay_wechat_check.isChecked = true
        }

        val pay_coupons2 = findViewById(R.id.pay_coupons) as RelativeLayout

        // This is the same view as pay_coupons, and setting its click listener again replaces the
        // empty handler above, so a tap opens coupon selection with the loaded list.
        pay_coupons2.onClick() {
            // Request code 135 is the one onActivityResult matches.
            startActivityForResult<SelectCouponsActivity>(135, "SelectCouponsActivity::ArrayList<Coupons>" to couponList)
        }

        val pay_button = findViewById(R.id.pay_button) as TextView
        pay_button.onClick() {
            // Disabled so the order cannot be submitted twice while the request is pending; the
            // callback re-enables it whatever the outcome.
            pay_button.isEnabled = false
            showProgress("正在创建订单，请稍后")
            // Passes the order id, the coupon id and discount, and the pay type code from
            // getSelectedPayType.
            paymentService.updatePayOrder(order!!.id,
                    if (coupons==null)"0" else coupons!!.id,
                    if (coupons==null) "0" else coupons!!.discountMoney.toString(),
                    getSelectedPayType(),
                    "1", object: RawJsonCallbacks.RawJsonResultCallback {
                override fun onRawJsonResult(status: Int, errMessage: String?, data: String?) {
                    pay_button.isEnabled = true
                    hideProgress()
                    // The pay type is read again here from the checkboxes as they are when the
                    // response arrives, and that value picks the branch.
                    if (getSelectedPayType() == "0") {
                        if (status == 0)
                            startAlipayPay(data)
                        else
                            handlePayFailure(errMessage)
                    }
                    else if (getSelectedPayType() == "1") {
                        if (status == 0)
                            startWechatPayRequest(data)
                        else
                            handlePayFailure(errMessage)
                    }
                    else {
                        // For types "2" and "3", status is not checked; success requires data to
                        // equal "SUCCESS" exactly, and anything else goes to handlePayFailure.
                        if (data == "SUCCESS") {
                            paid = true
                            showSuccessMessage("")
                            setResult(Activity.RESULT_OK)
                            finish()
                        }
                        else {
                            handlePayFailure(errMessage)
                        }
                    }
                }
            })
        }
    }

    //: Start wechat pay
    private fun startWechatPayRequest(jsonInfos:String?) {
        // Expects data to be a JSON object holding all seven keys; null or malformed data, or a
        // missing key, makes JSONObject or getString/getLong throw.
        val jo = JSONObject(jsonInfos)
        val req = PayReq()
        req.appId = jo.getString("appid")
        req.partnerId = jo.getString("partnerid")
        req.prepayId = jo.getString("prepayid")
        req.nonceStr = jo.getString("noncestr")
        // The timestamp must be numeric, since it is read as a long and then sent as its decimal
        // string.
        req.timeStamp = jo.getLong("timestamp").toString()
        req.packageValue = jo.getString("package")
        req.sign = jo.getString("sign")
        // The payment outcome does not come back here; it arrives as the "wxpayresult" broadcast
        // handled by wechatPayResultReceiver.
        wxPayApi!!.sendReq(req)
    }

    //: Start alipay
    private fun startAlipayPay(payInfo: String?) {
        showProgress("正在支付，请稍后")
        // payV2 blocks until the payment UI returns, so it runs on the executor and hands its
        // result map back through handler.
        executor.execute(Runnable {
            val alipay = PayTask(this)
            val result = alipay.payV2(payInfo, true)

            val msg = handler.obtainMessage()
            msg.what = 1001
            msg.obj = result
            handler.sendMessage(msg)

        })
    }

    /**
     * Runs on the main looper so it can update views. Every message is treated as an Alipay
     * result, and msg.what is not checked.
     */
    private val handler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            hideProgress()
            val pay_button = findViewById(R.id.pay_button) as TextView
            pay_button.isEnabled = true
            // msg.obj must be the Map<String, String> returned by payV2, otherwise the cast fails.
            @Suppress("UNCHECKED_CAST")
            val result = PayResult(msg.obj as Map<String,String>)
            result.parse()
            val resultStatus = result.resultStatus

            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                paid = true
                showMessage("")
                setResult(Activity.RESULT_OK)
                finish()
            } else {
                // Any status other than "9000", including cancellation, goes to handlePayFailure
                // with an empty message.
                hideProgress()
                handlePayFailure("")
            }
        }
    }

    //: Handle activity result.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled selection leaves any earlier coupon in place.
        if (requestCode == 135 && resultCode == Activity.RESULT_OK) {
            // The shown amount treats a discount below 1 as a rate and anything else as a flat
            // reduction. For example, money 200 with discount 0.8 shows 160, and with discount 30
            // shows 170. Only the display changes here; the discount reaches the server through
            // the pay button's request.
            coupons = data!!.getParcelableExtra<Coupons>("SelectCouponsActivity::Result::coupons")
            (findViewById(R.id.pay_coupons_text) as TextView).text = "-${coupons!!.discountMoney}"
            (findViewById(R.id.pay_coupons_titletext) as TextView).text = "" + coupons!!.name
            (findViewById(R.id.pay_money) as TextView).text = "" + (if (coupons!!.discountMoney < 1) order!!.money * coupons!!.discountMoney else order!!.money - coupons!!.discountMoney).moneyFormat()
        }
    }

    /**
     * All failure paths funnel into showError with the given message, which may be empty or null.
     */
    private fun handlePayFailure(msg: String?) = showError(msg)

    //: Get current pay type.
    private fun getSelectedPayType(): String {
        // Checks run in a fixed order, giving Alipay "0", WeChat "1", pay_duigong "2" and
        // pay_xianjin "3". If none is checked, the result falls back to "0", which takes the
        // Alipay path.
        val pay_zhifubao_check = findViewById(R.id.pay_zhifubao_check) as CheckBox
        if (pay_zhifubao_check.isChecked) {
            return "0"
        }
        val pay_wechat_check = findViewById(R.id.pay_wechat_check) as CheckBox
        if (pay_wechat_check.isChecked) {
            return "1"
        }

        val pay_duigong_check = findViewById(R.id.pay_duigong_check) as CheckBox
        if (pay_duigong_check.isChecked) {
            return "2"
        }
        val pay_xianjin_check = findViewById(R.id.pay_xianjin_check) as CheckBox
        if (pay_xianjin_check.isChecked) {
            return "3"
        }
        return 0.toString()
    }

    //: Clear pay checks.
    private fun clearPayChecks() {
        val pay_zhifubao_check = findViewById(R.id.pay_zhifubao_check) as CheckBox
        pay_zhifubao_check.isChecked = false
        val pay_duigong_check = findViewById(R.id.pay_duigong_check) as CheckBox
        pay_duigong_check.isChecked = false
        val pay_xianjin_check = findViewById(R.id.pay_xianjin_check) as CheckBox
        pay_xianjin_check.isChecked = false
        val pay_wechat_check = findViewById(R.id.pay_wechat_check) as CheckBox
        pay_wechat_check.isChecked = false
    }

    //: Wechat pay result receiver.
    private val wechatPayResultReceiver = object : BroadcastReceiver() {
        // A missing extra yields -1. Code 0 is success, while -2 and every other code take the
        // same failure path.
        override fun onReceive(context: Context?, intent: Intent) {
            val code = intent.getIntExtra("wxpayresult", -1)
            when (code) {
                0 -> {
                    paid = true
                    showMessage("")
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                -2 -> {
                    hideProgress()
                    handlePayFailure("")
                }
                else -> {
                    hideProgress()
                    handlePayFailure("")
                }
            }
        }
    }

    override fun onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(wechatPayResultReceiver)
        super.onDestroy()
    }

    companion object {}
}
