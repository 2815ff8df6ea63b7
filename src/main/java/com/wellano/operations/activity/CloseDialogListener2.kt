/*
 * Click listener that closes its given MessageDialog on any click, regardless of the clicked view.
 */
package com.wellano.operations.activity

import android.view.View
import com.pelmelin.support.dialog.MessageDialog

internal class CloseDialogListener2(private val dialog: MessageDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
