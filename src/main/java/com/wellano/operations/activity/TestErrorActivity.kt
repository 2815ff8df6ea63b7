package com.wellano.operations.activity

import android.os.Bundle
import android.widget.TextView
import com.wellano.operations.R

class TestErrorActivity : OperatorActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tesrt_error)

        findViewById<TextView>(R.id.testerror_msg).setText(intent.getStringExtra("TestErrorActivity"))
    }

    companion object {
        fun checkException(exception: Exception) {

        }
    }

}
