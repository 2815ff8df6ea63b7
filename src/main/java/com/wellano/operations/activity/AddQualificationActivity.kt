/*
 * Lets an operator fill in a qualification and send it. The type comes from the cached
 * qualification types that have type 2, and the two dates come from time pickers. The photo comes
 * from the camera or the gallery and is shown in the image view. On submit, the fields are checked
 * in order, the type name is matched to an id, and the shown image is uploaded as a base64 data
 * URL. Only after the upload returns code 0 is the save request sent, and it carries the upload's
 * message string. When the intent carries a Qualification, its values fill the form read-only and
 * the button reflects its status.
 */
package com.wellano.operations.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.wellano.operations.R
import com.wellano.operations.api.JsonResultCallbacks
import com.wellano.operations.api.QualificationCallbacks
import com.wellano.operations.api2.ImageUploader
import com.wellano.operations.api2.QualificationApi
import com.wellano.operations.dialog.MessageDialogs
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.oid.QualType
import com.wellano.operations.model.station.Qualification
import com.wellano.operations.storage.StoragePaths
import com.pelmelin.support.activity.V1.ActivityConfig
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.permission.DateFormatter
import com.pelmelin.support.permission.ImageEncoder
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.json.JSONObject
import java.util.Date

@ActivityConfig
class AddQualificationActivity : OperatorActivity() {

    /**
     * Becomes true only after a camera or gallery result comes back OK. An image loaded from an
     * existing qualification's URL never sets it, so submit rejects until a new photo is picked.
     */
    private var imageSelected: Boolean = false
    /**
     * Set only after the save call reports code 0; onRetry reads it to decide whether to close
     * with RESULT_OK.
     */
    private var submitted: Boolean = false
    /**
     * Assigned in openCamera or restored in onCreate, and read when request code 1 returns. If
     * neither has happened, reading it throws because it is lateinit.
     */
    private lateinit var cameraUri: Uri
    private val apiClient = ImageUploader.getInstance()
    private val qualificationService = QualificationApi.getInstance()
    // Read at use: the cache is filled by the load that QualificationActivity starts.
    private val qualTypes get() = QualType.readQualTypeArray()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addqualification)
        // Restoring here, before onActivityResult runs on a recreated activity, lets a camera
        // result reach the file that was requested before the process died.
        savedInstanceState?.getParcelable<Uri>("AddQualificationActivity::cameraUri")?.let { cameraUri = it }
        val titleBarText = findViewById<TextView>(R.id.titlebar_text)
        titleBarText.setText("添加新的资质")
        this.initViews()
        // The picker lists only types whose type field is 2. The `!!` means the cached array must
        // already be loaded when this is tapped.
        findViewById<TextView>(R.id.addqualification_name).onClick {
            val dialog = SelectDialog(this@AddQualificationActivity)
            dialog.setTitle("")
            for (qualType in qualTypes!!) {
                if (qualType.type == 2) {
                    dialog.addItem(qualType.name)
                }
            }
            dialog.setListener(object : SelectDialog.OnSelectListener {
                override fun onItemSelected(picker: SelectDialog, index: Int, value: String) {
                    // An index of -1 leaves the current name unchanged; the picker is dismissed
                    // either way.
                    if (index != -1) {
                        (findViewById<TextView>(R.id.addqualification_name)).setText(value)
                    }

                    picker.dismiss()
                }
            })
            dialog.show()
        }
        findViewById<TextView>(R.id.addqualification_button).onClick {
            submit()
        }
        findViewById<RelativeLayout>(R.id.addqualification_daoqiriqi).onClick {
            TimePickerBuilder(this@AddQualificationActivity, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    val dueDateText = findViewById<TextView>(R.id.addqualification_daoqiriqi_text)
                    // The formatted date replaces the placeholder text, which submit compares
                    // against to detect an unset date.
                    dueDateText.setText(DateFormatter.format(date.getTime()))
                }
            }).build().show()
        }
        findViewById<RelativeLayout>(R.id.addqualification_fazhengriqi).onClick {
            TimePickerBuilder(this@AddQualificationActivity, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {
                    val awardDateText = findViewById<TextView>(R.id.addqualification_fazhengriqi_text)
                    awardDateText.setText(DateFormatter.format(date.getTime()))
                }
            }).build().show()
        }
        findViewById<ImageView>(R.id.addqualification_image).onClick {
            showPickDialog("")
        }
        // With an existing qualification, the form is filled from it. The later onClick calls
        // replace the earlier listeners on the same views with empty ones.
        val intent = getIntent()
        if (intent != null && intent.hasExtra("AddQualificationActivity::Qualtifition")) {
            val qualification = intent.getParcelableExtra("AddQualificationActivity::Qualtifition") as Qualification
            var textView = findViewById<TextView>(R.id.addqualification_name)
            textView.setText(qualification.typeName)
            textView = findViewById<TextView>(R.id.addqualification_fazhengjigou)
            textView.setText(qualification.certificationAuthority)
            textView = findViewById<TextView>(R.id.addqualification_fazhengriqi_text)
            textView.setText(qualification.awardDate)
            textView = findViewById<TextView>(R.id.addqualification_daoqiriqi_text)
            textView.setText(qualification.dueDate)
            textView = findViewById<TextView>(R.id.addqualification_zhengshubianhao)
            textView.setText(qualification.codes)
            val impUrl = qualification.imgurl
            loadImage(impUrl, findViewById<ImageView>(R.id.addqualification_image))
            findViewById<TextView>(R.id.addqualification_name).onClick {
            }
            // Disabling the EditTexts keeps the authority and certificate number from being edited
            // while viewing.
            findViewById<EditText>(R.id.addqualification_fazhengjigou).setEnabled(false)
            findViewById<TextView>(R.id.addqualification_fazhengriqi_text).onClick {
            }
            findViewById<TextView>(R.id.addqualification_daoqiriqi_text).onClick {
            }
            findViewById<EditText>(R.id.addqualification_zhengshubianhao).setEnabled(false)
            findViewById<ImageView>(R.id.addqualification_image).onClick {
            }
            textView = findViewById<TextView>(R.id.addqualification_button)
            val status = qualification.status
            when(status.hashCode()) {
                -1548853502 -> {
                    if (status == "") {
                        textView.setText("审核中，请耐心等待")
                        // An empty listener replaces the submit handler, so tapping the button
                        // does nothing.
                        findViewById<TextView>(R.id.addqualification_button).onClick {
                        }
                    }
                }

                725627364 -> {
                    if (status == "") {
                        textView.setVisibility(View.GONE)
                    }
                }

                1009579904 -> {
                    if (status == "") {
                        textView.setText("审核未通过，查看原因")
                        findViewById<TextView>(R.id.addqualification_button).onClick {
                            // Opens a dialog showing the qualification's description, and its
                            // single button dismisses it.
                            val dlg = MessageDialog(this@AddQualificationActivity)
                            dlg.setMessage(qualification.description)
                            dlg.setLeftButton("", View.OnClickListener {
                                dlg.dismiss()
                            })
                            dlg.show()
                        }
                    }
                }
            }
        }

    }

    private fun showPickDialog(title: String) {
        val dialog = SelectDialog(this)
        dialog.setTitle(title)
        dialog.addItem("")
        dialog.addItem("")
        dialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(picker: SelectDialog, index: Int, value: String) {
                if (index != -1) {
                    // Item 0 opens the camera and any other item opens the gallery. When
                    // permission is missing, only the request is made, so the user must pick again
                    // after granting it.
                    if(index == 0){
                        if(pickState().isGranted(pickState().cameraCode())) {
                            openCamera()
                        } else {
                            pickState().request(pickState().cameraCode())
                        }
                    } else{
                        if(pickState().isGranted(pickState().galleryCode())) {
                            openGallery()
                        } else {
                            pickState().request(pickState().galleryCode())
                        }
                    }
                }

                picker.dismiss()
            }
        })
        dialog.show()
    }

    private fun openCamera(){
        // The file name comes from the current time in milliseconds, so each shot gets a new file
        // under img/. The authority string must match a FileProvider declared in the manifest, or
        // getUriForFile throws.
        cameraUri = FileProvider.getUriForFile(this, "com.wellano.operations.provider", StoragePaths.getExternalFile("img/" + System.currentTimeMillis() + ".png"))
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // 指定照片保存路径
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
        // Request code 1 is what onActivityResult uses to treat the result as a camera photo
        // written to cameraUri.
        this.startActivityForResult(cameraIntent, 1)
    }

    private fun openGallery() {
        val intent = Intent()
        intent.setAction(Intent.ACTION_GET_CONTENT)
        intent.setType("image/*")
        // Request code 2 marks a gallery pick, whose chosen image arrives as the result intent's
        // data URI.
        this.startActivityForResult(intent, 2)
    }

    /**
     * Only a denial is handled, by showing a message. A grant does not open the camera or gallery
     * by itself.
     */
    override fun onPermissionResult(result: Int, granted: Boolean) {
        if(result == pickState().cameraCode()) {
            if(!granted) {
                MessageDialogs.showDialog(this, "")
            }
        } else if(result == pickState().galleryCode()) {
            if(!granted) {
                MessageDialogs.showDialog(this, "")
            }
        }
    }

    // The camera may outlive this process: the photo's address comes back with the state
    override fun onSaveInstanceState(outState: Bundle?) {
        // If the camera was never opened, the lateinit field is unset, so the guard avoids reading
        // it.
        if (::cameraUri.isInitialized) outState?.putParcelable("AddQualificationActivity::cameraUri", cameraUri)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The camera puts nothing needed in data, so the image is read back from cameraUri.
            1 -> if (resultCode == RESULT_OK) {
                loadUri(cameraUri, this.findViewById<ImageView>(R.id.addqualification_image))
                imageSelected = true
            }

            // A cancelled or empty pick leaves imageSelected and the current image as they were.
            2 -> if (resultCode == RESULT_OK) {
                val uri = data?.data
                if (uri != null) {
                    loadUriCropped(uri, this.findViewById<ImageView>(R.id.addqualification_image))
                    imageSelected = true
                }
            }
        }

    }

    /**
     * Checks run top to bottom and only the first failure is shown. The date checks pass once a
     * picker has replaced the placeholder text.
     */
    private fun submit() {
        if (!imageSelected) {
            showError("资质照片不能为空")
        } else if (this.findViewById<TextView>(R.id.addqualification_name).getText() == "") {
            showError("资质名称不能为空")
        } else if (this.findViewById<EditText>(R.id.addqualification_fazhengjigou).getText().length == 0) {
            showError("发证机构不能为空")
        } else if (this.findViewById<TextView>(R.id.addqualification_fazhengriqi_text).getText() == "设置发证日期") {
            showError("发证日期不能为空")
        } else if (this.findViewById<TextView>(R.id.addqualification_daoqiriqi_text).getText() == "设置到期日期") {
            showError("到期日期不能为空")
        } else if (this.findViewById<EditText>(R.id.addqualification_zhengshubianhao).getText().length == 0) {
            showError("证书编号不能为空")
        } else {
            // Every cached type is searched, not only those of type 2. If no name matches, "0" is
            // sent. If several match, the last one wins.
            var typeId = "0"
            for (qt in qualTypes!!) {
                if (qt.name == findViewById<TextView>(R.id.addqualification_name).getText()) {
                    typeId = qt.id
                }
            }
            showProgress("正在上传资质照片，请稍后")
            // The bitmap currently in the image view is what gets encoded, so a picked gallery
            // image is uploaded as displayed, after loadUriCropped.
            this.apiClient.uploadImage(1, "data:image/png;base64," + ImageEncoder.getInstance().toBase64(this.findViewById<ImageView>(R.id.addqualification_image)), object : JsonResultCallbacks.JsonResultCallback {
                override fun onJsonResult(code: Int, message: String?, json: JSONObject?) {
                    if (code == 0) {
                        showLoading("正在上传资质，请稍后")
                        // The upload callback's message is passed as the last argument, so the
                        // save depends on the upload's reply. The OID id is read from the cached
                        // OidInfo at this moment.
                        qualificationService.saveQualification(
                                OidInfo.readCacheData().id, typeId,
                                findViewById<EditText>(R.id.addqualification_fazhengjigou).text.toString(),
                                findViewById<TextView>(R.id.addqualification_fazhengriqi_text).text.toString(),
                                findViewById<TextView>(R.id.addqualification_daoqiriqi_text).text.toString(),
                                findViewById<EditText>(R.id.addqualification_zhengshubianhao).text.toString(),
                                message, object : QualificationCallbacks.QualificationResultCallback {
                            override fun onQualificationResult(code: Int, message: String?) {
                                // The progress indicator is hidden for both outcomes of the save;
                                // a non-zero code shows the server's message.
                                hideProgress()
                                if (code == 0) {
                                    showSuccess("添加资质成功")
                                    submitted = true
                                } else {
                                    showError(message)
                                }

                            }
                        })
                    } else {
                        showError("")
                    }

                }
            })
        }

    }

    /**
     * Does nothing unless the save succeeded. In that case it reports RESULT_OK to the caller and
     * closes, so the caller can tell that a qualification was added.
     */
    override fun onRetry() {
        if (this.submitted) {
            this.setResult(RESULT_OK)
            this.finish()
        }

    }

    private fun initViews() {
    }

    companion object
}
