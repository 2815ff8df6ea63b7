/*
 * Shows the text passed in the "TestErrorActivity" intent extra, and its companion routes
 * exceptions through one logging path.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.util.Log
import android.widget.TextView
import com.wellano.operations.OperationsApplication
import com.wellano.operations.R

class TestErrorActivity : OperatorActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tesrt_error)

        // getStringExtra returns null when the extra is missing, and setText(null) leaves the view
        // empty.
        findViewById<TextView>(R.id.testerror_msg).setText(intent.getStringExtra("TestErrorActivity"))
    }

    companion object {
        /**
         * Logs the exception with its stack trace under this tag only when isDebugMode is true;
         * otherwise it does nothing.
         */
        fun checkException(exception: Exception) {
            if (OperationsApplication.isDebugMode()) Log.e("TestErrorActivity", "error report", exception)
        }

        // The data layer's names for the same debug error report.
        fun reportError(e: Exception) = checkException(e)
        fun logError(e: Exception) = checkException(e)
        fun showError(e: Exception) = checkException(e)
        fun reportException(e: Exception) = checkException(e)
    }

}
