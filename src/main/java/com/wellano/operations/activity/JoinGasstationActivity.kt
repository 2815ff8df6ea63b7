/*
 * Screen offering two ways to attach the operator to a gas station: creating a new one or scanning
 * an invitation QR code. Scanning is allowed only after the user passes the certification check,
 * and the scanner's result comes back in onActivityResult under request 113. The scanned text's
 * query is parsed and checked for age, and its id is used to fetch the station, which then opens
 * JoinOidinfoActivity under request 129. A successful join there closes this screen too.
 */
package com.wellano.operations.activity

import android.content.Intent
import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.api.OidCallbacks
import com.wellano.operations.api2.OilStationRepository
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.oid.OidInfo
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.MessageDialog
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

@ActivityOptions
class JoinGasstationActivity : OperatorActivity() {
    private val oidService = OilStationRepository.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_joinoid)
        val titlebar_text = findViewById<TextView>(R.id.titlebar_text)
        titlebar_text.text = ""
        bindClickListeners()
    }

    private fun bindClickListeners() {
        val join_addoid = findViewById<RelativeLayout>(R.id.join_addoid)
        join_addoid.onClick {
            // Request code 119 has no branch in onActivityResult below.
            startActivityForResult<CreateoidActivity_0725>(119)
            finish()
        }
        val join_joinoid = findViewById<RelativeLayout>(R.id.join_joinoid)
        join_joinoid.onClick {
            //判断是否实名认证
            if (UserInfo.getInstance().checkCertification()) {
                // Launches the scanner with request code 113; the scanned text returns in the
                // QrcodeActivity::result extra.
                startActivityForResult<QrcodeActivity>(113, "QrcodeActivity::title" to "", "QrcodeActivity::msg" to "")
            } else {
                showMessage("请先进行实名认证")
                return@onClick
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            113 -> {
                if (resultCode == RESULT_OK) {
                    // data is assumed non-null on RESULT_OK; a missing extra makes qrcode null,
                    // and the !! below then throws inside the try, so the catch shows the error
                    // dialog.
                    val qrcode = data!!.getStringExtra("QrcodeActivity::result")
                    try {
                        // split the query part of the scanned content into key/value pairs
                        val parts = qrcode!!.split("?")
                        // The text between the first and second '?' is taken as the query, e.g.
                        // "x?stamp=1&k=v" gives "stamp=1&k=v"; a code with no '?' makes parts[1]
                        // throw, and the catch reports it as an invalid code.
                        val query = parts[1]
                        val kvs = HashMap<String, String>()
                        for (kv in query.split("&")) {
                            val parts2 = kv.split("=")
                            val k = parts2[0]
                            // A pair without '=' throws here and is caught below; a repeated key
                            // keeps its last value.
                            val v = parts2[1]
                            kvs[k] = v
                        }
                        // codes older than five minutes are rejected
                        if (kvs.containsKey("stamp")) {
                            val stamp = kvs["stamp"]!!
                            // Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
                            val maxAge = 1000 * 60 * 5.toLong()
                            // Example: a stamp made 300000 ms ago or earlier is rejected, while
                            // one made 299999 ms ago passes; a non-numeric stamp throws
                            // NumberFormatException, which the catch handles.
                            if (System.currentTimeMillis() - stamp.toLong() >= maxAge) {
                                val dialog = MessageDialog(this)
                                dialog.setMessage("二维码已过期。")
                                dialog.setLeftButton("", ExpiredDialogListener(dialog))
                                dialog.show()
                                // Returning here keeps an expired code from ever reaching the
                                // station lookup.
                                return
                            }
                        }
                        if (kvs.containsKey("")) {
                            val id = kvs[""]!!
                            oidService.fetchOilStation(id, object : OidCallbacks.OidInfoCallback {
                                override fun onOidInfoLoaded(info: OidInfo?) {
                                    // The loaded info is passed as-is, even if null, under the key
                                    // that JoinOidinfoActivity reads in loadArguments.
                                    startActivityForResult<JoinOidinfoActivity>(129, "JoinOidinfoActivity::OidInfo" to info)
                                }
                            })
                        } else {
                            showErrorDialog("您扫描的不是加油站邀请二维码.")
                        }
                    } catch (e: Exception) {
                        // Any parsing failure above, such as a missing '?' or '=', or a bad stamp,
                        // ends up in this same dialog.
                        showErrorDialog("您扫描的不是加油站邀请二维码.")
                    }
                }
            }
            129 -> {
                if (resultCode == RESULT_OK) {
                    // JoinOidinfoActivity returns RESULT_OK only after a successful join, so this
                    // screen closes as well.
                    finish()
                }
            }
        }
    }

    /**
     * Shows a one-button dialog whose button only dismisses it; it is used for every malformed or
     * non-invitation scan.
     */
    private fun showErrorDialog(msg: String) {
        val dialog = MessageDialog(this)
        dialog.setMessage(msg)
        dialog.setLeftButton("", ErrorDialogListener(dialog))
        dialog.show()
    }
}
