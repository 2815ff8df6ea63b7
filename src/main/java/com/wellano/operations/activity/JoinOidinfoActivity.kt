/*
 * Shows a gas station's details passed from the scanning screen and lets the user join it. Joining
 * calls the repository and then logs in again with the cached phone and password, and joined is
 * set only when both calls succeed. When onRetry runs after that, the activity returns RESULT_OK,
 * which makes JoinGasstationActivity finish as well. An action of 1 hides the join button, so the
 * screen only shows the details.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.api.OidCallbacks
import com.wellano.operations.api.UserInfoCallbacks
import com.wellano.operations.api2.LoginManager
import com.wellano.operations.api2.OilStationRepository
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.oid.OidInfo
import com.pelmelin.support.activity.V1.ActivityOptions
import org.jetbrains.anko.sdk25.coroutines.onClick

@ActivityOptions
class JoinOidinfoActivity : OperatorActivity() {
    companion object

    /**
     * Set only in loadArguments; initViews dereferences it with !!, so the activity cannot start
     * without an OidInfo from the intent or saved state.
     */
    private var oidInfo: OidInfo? = null
    /**
     * Read from the action extra, default 0; a value of 1 hides the join button.
     */
    private var action = 0
    /**
     * Becomes true only after both the join call and the re-login report status 0; onRetry checks
     * it.
     */
    private var joined = false
    private val oidService = OilStationRepository.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_joinoidinfo)
        // Must run before initViews, which reads oidInfo and action.
        loadArguments(savedInstanceState)
        initViews()
    }

    private fun initViews() {
        val titlebar_text = findViewById<TextView>(R.id.titlebar_text)
        titlebar_text.text = oidInfo!!.name
        val imgName = oidInfo!!.imgUrl
        val joinoidinfo_image = findViewById<ImageView>(R.id.joinoidinfo_image)
        loadImage(imgName, joinoidinfo_image)
        val joinoidinfo_name = findViewById<TextView>(R.id.joinoidinfo_name)
        joinoidinfo_name.text = oidInfo!!.name
        val joinoidinfo_address = findViewById<TextView>(R.id.joinoidinfo_address)
        // The address is province, city, area and street address joined by single spaces, e.g. "P
        // C A Street 1".
        val oil_station_address = StringBuilder()
        oil_station_address.append(oidInfo!!.province).append(" ")
        oil_station_address.append(oidInfo!!.city).append(" ")
        oil_station_address.append(oidInfo!!.area).append(" ")
        oil_station_address.append(oidInfo!!.address)
        joinoidinfo_address.text = oil_station_address.toString()
        val joinoidinfo_button = findViewById<TextView>(R.id.joinoidinfo_button)
        joinoidinfo_button.text = ""
        joinoidinfo_button.onClick {

            val userId = UserInfo.getInstance().id
            oidService.joinOilStation(
                userId,
                oidInfo!!.id,
                object : OidCallbacks.OidStatusCallback {
                    override fun onOidStatus(status: Int, message: String?) {
                        // Status 0 means success; any other status shows the returned message and
                        // skips the re-login.
                        if (status == 0) {
                            // log in again with the cached credentials to refresh the user info
                            LoginManager.getInstance().login(
                                UserInfo.UserLoginInfo.getCacheData().phone,
                                UserInfo.UserLoginInfo.getCacheData().password,
                                object : UserInfoCallbacks.UserInfoCallback {
                                    override fun onUserInfoResult(
                                        status: Int,
                                        message: String?,
                                        info: UserInfo?
                                    ) {
                                        // joined is set only here, so a failed re-login leaves it
                                        // false even though the join call itself succeeded.
                                        if (status == 0) {
                                            joined = true
                                            showSuccessMessage("加入加油站成功")
                                        } else {
                                            showMessage(message)
                                        }
                                    }
                                })
                        } else {
                            showMessage(message)
                        }
                    }
                })
        }
        // The click handler is already attached, so action 1 only hides the button.
        if (action == 1) {
            joinoidinfo_button.visibility = View.GONE
        }
    }

    /**
     * This does nothing until a join has succeeded, so the screen stays open otherwise.
     */
    override fun onRetry() {
        if (joined) {
            // RESULT_OK lets JoinGasstationActivity's request 129 branch finish that screen too.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun loadArguments(savedInstanceState: Bundle?) {
        // Saved state is read first, so any values read from the intent next replace it.
        if (savedInstanceState != null) {
            oidInfo = savedInstanceState.getParcelable<OidInfo>("JoinOidinfoActivity::OidInfo")
            action = savedInstanceState.getInt("JoinOidinfoActivity::action")
        }
        if (intent != null) {
            // If the intent lacks this extra, oidInfo becomes null here even when saved state
            // supplied one.
            oidInfo = intent.getParcelableExtra<OidInfo>("JoinOidinfoActivity::OidInfo")
            // A missing action extra defaults to 0, which leaves the join button visible.
            action = intent.getIntExtra("JoinOidinfoActivity::action", 0)
        }
    }
}
