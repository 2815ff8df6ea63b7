/*
 * Click listener holding one MessageDialog and dismissing it whenever the view it is attached to
 * is clicked.
 */
package com.wellano.operations.activity

import android.view.View
import com.pelmelin.support.dialog.MessageDialog

internal class CloseDialogListener3(private val dialog: MessageDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
