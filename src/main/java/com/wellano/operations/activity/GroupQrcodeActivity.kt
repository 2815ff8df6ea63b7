/*
 * Shows a group QR code described by a GroupQrcodeObject. onCreate reads the object, fills in the
 * HTML message and the name, encodes the QR bitmap on a background executor, and wires up the save
 * button. Saving captures the whole window into a file named from the object's directory and file
 * name, then registers that file with the media store. Both background tasks hand their results
 * back through runOnUiThread before touching any view.
 */
package com.wellano.operations.activity

import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import cn.bingoogolapple.qrcode.zxing.QRCodeEncoder
import com.wellano.operations.R
import com.wellano.operations.model.qrcode.GroupQrcodeObject
import com.wellano.operations.storage.StoragePaths
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.permission.ImageHelper
import org.jetbrains.anko.dip
import org.jetbrains.anko.find
import org.jetbrains.anko.sdk25.coroutines.onClick

@ActivityOptions
class GroupQrcodeActivity : OperatorActivity() {

    companion object {
        /**
         * Key used for both the intent extra and the saved-state bundle.
         */
        const val PARCEL_QRCODE = "GroupQrcodeActivity::GroupQrcodeObject"
    }

    private var qrcodeObject: GroupQrcodeObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_groupqrcode)

        readArguments(savedInstanceState)
        val titleView = find<TextView>(R.id.titlebar_text)
        titleView.text = "分享二维码"

        showQrcodeInfo()
        bindSaveButton()
    }

    /**
     * The intent is read second, so its extra takes precedence over any value from saved state.
     */
    private fun readArguments(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            qrcodeObject = it.getParcelable(PARCEL_QRCODE)
        }
        intent?.let {
            qrcodeObject = it.getParcelableExtra(PARCEL_QRCODE)
        }
    }

    private fun bindSaveButton() {
        find<TextView>(R.id.groupqrcode_save).onClick {
            // Assumes readArguments found an object; the !! throws otherwise.
            val dirName = qrcodeObject!!.direntName
            val fileName = StoragePaths.getSubFilePath(dirName, qrcodeObject!!.fileName)
            // Hide the title and button so they are not part of the saved image; hidden here on
            // the UI thread, they are hidden before the capture starts
            find<View>(R.id.groupqrcode_title).visibility = View.INVISIBLE
            find<TextView>(R.id.groupqrcode_save).visibility = View.INVISIBLE
            executor().execute {
                // Runs off the UI thread; the boolean from ImageHelper is carried into the UI
                // block below.
                val success = ImageHelper.getInstance().saveViewAsImage(fileName, window.decorView)

                runOnUiThread {
                    // The views are restored whether or not the save succeeded.
                    find<View>(R.id.groupqrcode_title).visibility = View.VISIBLE
                    find<TextView>(R.id.groupqrcode_save).visibility = View.VISIBLE
                    if (success) {
                        showMessage("保存成功")
                        // Register the saved image with the gallery
                        val values = ContentValues()
                        // The entry points the gallery at the saved file path, and the broadcast
                        // asks the media scanner to index the returned uri.
                        values.put(MediaStore.Images.Media.DATA, fileName)
                        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri))
                    } else {
                        showError("保存失败，请重试")
                    }
                }
            }
        }
    }

    private fun showQrcodeInfo() {
        val textView = find<TextView>(R.id.groupqrcode_text)
        // msg is parsed as HTML, so markup in it is rendered rather than shown as plain text.
        textView.text = Html.fromHtml(qrcodeObject!!.msg)

        val nameView = find<TextView>(R.id.groupqrcode_name)
        nameView.text = qrcodeObject!!.name

        executor().execute {
            val qrcode = qrcodeObject!!.qrcodeData
            // Encoding runs on the executor; dip(256) converts 256 dp to pixels, for example 768
            // px on a density-3 screen.
            val codeImage = QRCodeEncoder.syncEncodeQRCode(qrcode, dip(256))
            runOnUiThread {
                val imageView = find<ImageView>(R.id.groupqrcode_image)
                imageView.setImageBitmap(codeImage)
            }
        }
    }

}
