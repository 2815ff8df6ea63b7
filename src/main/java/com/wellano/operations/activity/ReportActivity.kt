/*
 * Lets an operator write a complaint report, attach up to three pictures from the camera or the
 * gallery, and submit it. Picked pictures are added to images in onImageResult and shown through
 * imageAdapter, and the add button is hidden once three are held. submitReport runs on a
 * background task and uploads each picture in its own task. It waits on a CountDownLatch until
 * every callback has answered, then joins the returned paths with commas and sends them with the
 * text through InformApi. UI changes from the background are posted with runOnUiThread, and a
 * successful save resets the list and the text field.
 */
package com.wellano.operations.activity

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.adapter.ImageAdapter
import com.wellano.operations.api.BasicResultCallbacks
import com.wellano.operations.api.JsonResultCallbacks
import com.wellano.operations.api2.ImageUploader
import com.wellano.operations.api2.InformApi
import com.wellano.operations.storage.StoragePaths
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.nickView.IKNinePhotoView
import com.pelmelin.support.permission.ImageFileProviderHolder
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivity
import java.util.concurrent.CountDownLatch

@ActivityOptions
class ReportActivity : OperatorActivity() {
    /**
     * Holds the attached pictures in display order. The adapter is built over this same list, so
     * every change must be followed by notifyDataChanged.
     */
    private val images: ArrayList<Any> = arrayListOf()
    private val imageAdapter: ImageAdapter = ImageAdapter(images)

    private val imageUploader: ImageUploader = ImageUploader.getInstance()
    private val reportService: InformApi = InformApi.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_report)
        val title = findViewById<TextView>(R.id.titlebar_text)
        title.text = "投诉举报"
        setupViews()
    }

    private fun setupViews() {
        // 照片列表
        findViewById<IKNinePhotoView>(R.id.report_imagelist).setAdapter(imageAdapter)

        // 添加照片
        findViewById<TextView>(R.id.report_addimage).onClick {
            // Offers the camera or the gallery; the order of the items here fixes positions 0 and
            // 1 handled below.
            val dialog = SelectDialog(this@ReportActivity)
            dialog.setTitle("请选择一张图片")
            dialog.addItem("相机")
            dialog.addItem("相册")
            dialog.setListener(SelectDialog.OnSelectListener { selectDialog, position, _ ->
                when (position) {
                    // Camera shots go to a new file under img/ named by the current time in
                    // milliseconds, so each capture gets its own name.
                    0 -> // 相机
                        capturePhoto(null, StoragePaths.getExternalFile("img/${System.currentTimeMillis()}.png"))
                    1 -> // 相册
                        pickImage(null)
                }
                selectDialog.dismiss()
            })
            dialog.show()
        }

        // 点击照片，删除或查看
        imageAdapter.listener = object : ImageAdapter.ImageClickListener {
            override fun onImageLongClick(position: Int) {
                // A long press deletes the picture at that position. The add button shows again
                // when fewer than three remain, e.g. going from 3 pictures to 2 makes it visible.
                images.removeAt(position)
                imageAdapter.notifyDataChanged()
                if (images.size >= 3) {
                    findViewById<TextView>(R.id.report_addimage).visibility = View.INVISIBLE
                } else {
                    findViewById<TextView>(R.id.report_addimage).visibility = View.VISIBLE
                }
            }

            override fun onImageClick(image: String, position: Int, imageView: ImageView) {
                startActivity<ImageViewActivity>(
                        "ImageViewActivity::Type" to 0,
                        "ImageViewActivity::ImagePath" to image)
            }
        }

        // 提交
        findViewById<TextView>(R.id.report_button).onClick {
            // Only the text is required; a report with no pictures is allowed.
            if (findViewById<EditText>(R.id.report_text).text.isEmpty()) {
                showToast("不能输入空的举报信息。")
                return@onClick
            }
            submitReport()
        }
    }

    override fun onImageResult(requestCode: Int, imagePath: Uri?) {
        // A null Uri throws here. From the third picture on, the add button becomes invisible, so
        // at most three pictures are added through it.
        images += imagePath!!
        if (images.size >= 3) {
            findViewById<TextView>(R.id.report_addimage).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.report_addimage).visibility = View.VISIBLE
        }
        imageAdapter.notifyDataChanged()
    }

    /**
     * 提交投诉
     */
    fun submitReport() {
        executeTask{
            runOnUiThread { showLoading("正在上传图片，请稍后") }

            // These views are read by index for each entry in images, so this list must have at
            // least as many entries as images.
            val imageViews = findViewById<IKNinePhotoView>(R.id.report_imagelist).rootViewList

            // The latch has one count per picture. With no pictures the count is zero and await
            // returns at once, so the report goes out with an empty picture string.
            val latch = CountDownLatch(images.size)
            val paths = arrayListOf<String>()
            var uploadFailed = false

            images.indices.forEach { i ->
                executeTask {
                    imageUploader.uploadImage(2,
                            ImageFileProviderHolder.getInstance().getImagePath(imageViews[i] as ImageView),
                            JsonResultCallbacks.JsonResultCallback { code, message, _ ->
                                // On success the callback's message is the uploaded path. Paths are
                                // kept in callback order, which need not match image order.
                                if (code == 0) paths += message else uploadFailed = true
                                latch.countDown()
                            })
                }
            }

            // Blocks this background task until every upload callback has counted down, whether
            // the upload succeeded or failed.
            latch.await()
            // a picture that was not stored stops the report, which can then be sent again
            if (uploadFailed) {
                runOnUiThread {
                    hideLoading()
                    showToast("图片上传失败，请重试")
                }
                return@executeTask
            }

            runOnUiThread { showLoading("正在上传举报信息，请稍后") }

            val images = StringBuilder()

            paths.forEach {
                images.append(it)
                images.append(",")
            }
            // Drops the trailing comma: paths a and b build "a,b," and end as "a,b"; an empty path
            // list leaves an empty string.
            if (images.isNotEmpty()) {
                images.deleteCharAt(images.length- 1)
            }

            reportService.saveInform(findViewById<EditText>(R.id.report_text).text.toString(), images.toString(),
                BasicResultCallbacks.BasicResultCallback { errorCode, message ->
                    runOnUiThread {
                        hideLoading()
                        if (errorCode == 0) {
                            showMessage("创建成功")
                            // Success resets the form: the list is emptied, the add button is
                            // shown and the text is cleared, so the next report starts fresh.
                            this@ReportActivity.images.clear()
                            imageAdapter.notifyDataChanged()
                            findViewById<TextView>(R.id.report_addimage).visibility = View.VISIBLE
                            findViewById<EditText>(R.id.report_text).setText("")
                        } else {
                            showToast(message)
                        }
                    }
                })
        }
    }
}
