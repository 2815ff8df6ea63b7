/*
 * Shows a choice screen with two buttons: one starts LoginActivity with request code 105, and the
 * other starts Register1Activity with 102. Both are started for result, and this screen stays open
 * behind them.
 */
package com.wellano.operations.activity

import android.os.Bundle
import com.wellano.operations.R
import com.pelmelin.support.activity.V1.ActivityOptions
import kotlinx.android.synthetic.main.activity_loginregister.*
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

@ActivityOptions(mode = -1, flag = true)
class LoginReigsterActivity : OperatorActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_loginregister)
        loginregiater_login.onClick {
            startActivityForResult<LoginActivity>(105)

        }
        loginregiater_register.onClick {
            startActivityForResult<Register1Activity>(102)

        }

    }

}
