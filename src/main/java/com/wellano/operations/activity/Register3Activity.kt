/*
 * Collects the last registration details (an avatar, a name, one of two options and a
 * province/city/district) and submits them for the user passed in by userId. Region picking is a
 * chain: provinces, then the cities of the chosen province, then the districts of the chosen city,
 * each fetched through regionRepository callbacks and shown in a SelectDialog. Choosing a higher
 * level clears the levels below it. The avatar comes from the camera (request 1) or the gallery
 * (request 2) once permission is held. Submitting validates the form, uploads the image, then
 * updates the customer and restarts at LoginReigsterActivity.
 */
package com.wellano.operations.activity

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.Html
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.wellano.operations.R
import com.wellano.operations.api.JsonResultCallbacks
import com.wellano.operations.api.ProvincesCityCallbacks
import com.wellano.operations.api.StatusCallbacks
import com.wellano.operations.api2.ImageUploader
import com.wellano.operations.api2.ProvinceCityApi
import com.wellano.operations.api2.CustomerUpdateApi
import com.wellano.operations.api2.TipViewHelper
import com.wellano.operations.dialog.MessageDialogs
import com.wellano.operations.model.ProvincesCity
import com.wellano.operations.model.SIKeyValue
import com.wellano.operations.storage.StoragePaths
import com.pelmelin.support.activity.V1
import com.pelmelin.support.data.BundleField
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.permission.ImageEncoder
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.json.JSONObject

@V1.ActivityOptions(titleBar = -1)
class Register3Activity : OperatorProgressActivity() {
    // 接收的参数：用户ID
    @BundleField(key = "Register3Activity::USERID")
    private var userId = ""

    // 手机号
    @BundleField(key = "Register3Activity::KEY_PHONE")
    private var phone = ""

    // 图片操作对话框
    private lateinit var imageSelectDialog: SelectDialog

    // 相机操作返回的url
    private lateinit var cameraResultUri: Uri

    // 是否已设置头像
    private var hasAvatar = false

    /**
     * Shared singleton helpers that do the region lookup, the error display, the image upload and
     * the customer update.
     */
    private val regionRepository = ProvinceCityApi.getInstance()
    private val viewErrorHelper = TipViewHelper.getInstance()
    private val imageUploader = ImageUploader.getInstance()
    private val registerRepository = CustomerUpdateApi.getInstance()

    // 省列表
    private var provinces = ArrayList<ProvincesCity>()

    // 市列表
    private var cities = ArrayList<ProvincesCity>()

    // 县列表
    private var districts = ArrayList<ProvincesCity>()

    // 当前选择的省份
    private var province = SIKeyValue("", "0")

    // 当前选择的市
    private var city = SIKeyValue("", "0")

    // 当前选择的县
    private var district = SIKeyValue("", "0")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register3)

        restoreState(savedInstanceState)

        setSaveStateEnabled(true)

        findViewById<TextView>(R.id.titlebar_text).text = ""

        setupViews()
        // The first option starts checked, so one of the two boxes is ticked before any tap.
        selectCheckBox(0)
    }

    private fun setupViews() {
        setupImageDialog()

        // The hint icon starts unselected and invisible; togglePhotoHint later swaps its image
        // according to isSelected.
        findViewById<ImageView>(R.id.register3_hint).isSelected = false
        findViewById<TextView>(R.id.register3_phone).text = phone
        findViewById<ImageView>(R.id.register3_hint).visibility = View.INVISIBLE
        // 完成
        findViewById<TextView>(R.id.register3_done).onClick {
            submitRegistration()
        }
        // 阅读人数信息
        findViewById<ImageView>(R.id.register3_hint).onClick {
            togglePhotoHint()
        }

        // 头像
        findViewById<CircleImageView>(R.id.register3_image).onClick {
            imageSelectDialog.show()
        }

        // 二选一的选项
        findViewById<CheckBox>(R.id.register3_check0).onClick {
            selectCheckBox(0)
        }

        findViewById<CheckBox>(R.id.register3_check1).onClick {
            selectCheckBox(1)
        }

        // 省
        findViewById<TextView>(R.id.register3_sheng).onClick {
            pickProvince()
        }
        // 市
        findViewById<TextView>(R.id.register3_shi).onClick {
            // If no province has been chosen yet, a tap on the city field opens the province
            // picker instead. Otherwise it fetches the cities of province.id.
            if (province.isEmpty()) {
                pickProvince()
            } else{
                loadCityList()
            }

        }
        // 县
        findViewById<TextView>(R.id.register3_qu).onClick {
            // "nullcounty" is the marker showCityList writes when the chosen city has no
            // districts, so the tap then does nothing. Districts open only once cities are loaded
            // and a city name is shown; in every other case the chain restarts at the province
            // picker.
            if(district.key=="nullcounty"){
                // 当前市没有县区可选
            }else if(cities.isNotEmpty()&&findViewById<TextView>(R.id.register3_shi).text != ""){
                loadDistrictList()
            }else{
                pickProvince()
            }
        }
    }

    private fun loadDistrictList() {
        // Districts are fetched again on every tap, and the picker is built only after the list
        // arrives.
        regionRepository.loadCitiesByParentAsync(city.id, object : ProvincesCityCallbacks.ProvincesCityListCallback {
            override fun onProvincesCityListLoaded(code: Int, list: ArrayList<ProvincesCity>) {
                districts = list
                pickDistrict()
            }
        })
    }

    /**
     * 选择省份
     */
    private fun pickProvince() {
        // Provinces are fetched only while the cached list is empty, so later taps reuse the first
        // result. The result code is not examined.
        if (provinces.size == 0) {
            regionRepository.loadProvinces(object : ProvincesCityCallbacks.ProvincesCityResultCallback {
                override fun onProvincesCityResult(code: Int, list: ArrayList<ProvincesCity>) {
                    provinces = list
                    showProvinceList()
                }
            })
        } else {
            showProvinceList()
        }
    }

    /**
     * 加载地区列表
     */
    private fun loadCityList() {
        // Cities are not cached: each tap fetches the list for the current province again and
        // replaces it.
        regionRepository.loadCitiesByParent(province.id, object : ProvincesCityCallbacks.ProvincesCityLoadCallback {
            override fun onProvincesCityLoaded(code: Int, list: ArrayList<ProvincesCity>) {
                cities = list
                showCityList()
            }
        })
    }

    /**
     * 选择县区
     */
    private fun pickDistrict() {
        val selectDialog = SelectDialog(this)
        // The title goes through Html.fromHtml so the font tag colours the city name.
        val title = "请选择您在<font color=#037BFF>${city.key}"
        selectDialog.setTitle(Html.fromHtml(title))
        for (city in districts) {
            selectDialog.addItem(city.name)
        }
        selectDialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog, index: Int, text: String) {

                // An index of -1 is treated as no choice. The dialog is dismissed either way.
                if (index != -1) {
                    // The id is found by matching the displayed name. With duplicate names, the
                    // first entry's id is used.
                    val cityId = findIdByName(text, districts)
                    district = SIKeyValue(text, cityId)
                    findViewById<TextView>(R.id.register3_qu).text = district.key
                }
                selectDialog.dismiss()
            }
        })
        selectDialog.show()
    }

    /**
     * 显示省份列表
     */
    private fun showProvinceList() {
        val selectDialog = SelectDialog(this)
        selectDialog.setTitle("选择您所在的省份")
        for (city in provinces) {
            selectDialog.addItem(city.name)
        }
        selectDialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog, index: Int, text: String) {
                if (index != -1) {
                    // Clearing first means a new province never keeps the city and district of the
                    // previous one.
                    clearRegion()

                    val cityId = findIdByName(text, provinces)
                    province = SIKeyValue(text, cityId)

                    findViewById<TextView>(R.id.register3_sheng).text = province.key
                }
                selectDialog.dismiss()
            }
        })
        selectDialog.show()
    }

    /**
     * 选择地区的dialog
     */
    private fun showCityList() {
        val selectDialog = SelectDialog(this)
        val title = "请选择您在<font color=#037BFF>${province.key}"
        selectDialog.setTitle(Html.fromHtml(title))
        for (city in cities) {
            selectDialog.addItem(city.name)
        }
        selectDialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog, index: Int, text: String) {
                if (index != -1) {
                    // Only the district level is reset, because the province is unchanged.
                    clearDistrict()

                    val cityId = findIdByName(text, cities)
                    city = SIKeyValue(text, cityId)
                    findViewById<TextView>(R.id.register3_shi).text = city.key
                    // After a city is picked, the districts are fetched at once. The dialog closes
                    // only when that callback arrives.
                    regionRepository.loadCitiesByParentAsync(city.id, object : ProvincesCityCallbacks.ProvincesCityListCallback {
                        override fun onProvincesCityListLoaded(code: Int, list: ArrayList<ProvincesCity>) {
                            districts = list
                            // When the city has no districts, the marker is set on the district
                            // key and the district text is blanked. A later district tap is then
                            // ignored.
                            if (districts.size == 0) {
                                district.key = "nullcounty"
                                findViewById<TextView>(R.id.register3_qu).text = ""
                            }
                            selectDialog.dismiss()
                        }
                    })

                } else {
                    selectDialog.dismiss()
                }
            }
        })
        selectDialog.show()
    }

    /**
     * The dialog is built once and reused. Index 0 means the camera and any other index means the
     * gallery (see selectImageSource).
     */
    private fun setupImageDialog() {
        imageSelectDialog = SelectDialog(this)
        imageSelectDialog.setTitle("请选择您要用做头像图片的位置")
        imageSelectDialog.addItem("")
        imageSelectDialog.addItem("")
        imageSelectDialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog, index: Int, text: String) {
                dialog.dismiss()
                // -1 means the dialog was closed without a choice, so no permission check or
                // picker follows.
                if (index == -1) {
                    return
                }
                selectImageSource(index)
            }
        })
    }

    private fun togglePhotoHint() {
        if (findViewById<ImageView>(R.id.register3_hint).isSelected) {
            findViewById<ImageView>(R.id.register3_hint).isSelected = false
            findViewById<ImageView>(R.id.register3_hint).setImageBitmap(
                    BitmapFactory.decodeResource(resources, R.mipmap.ic_yuedurenshu))
        } else {
            findViewById<ImageView>(R.id.register3_hint).isSelected = true
            findViewById<ImageView>(R.id.register3_hint).setImageBitmap(
                    BitmapFactory.decodeResource(resources, R.mipmap.ic_yuedurenshu2))
        }
    }

    /**
     * Both boxes are unchecked first, so at most one stays checked. An index other than 0 or 1
     * leaves both unchecked.
     */
    private fun selectCheckBox(index: Int) {
        findViewById<CheckBox>(R.id.register3_check0).isChecked = false
        findViewById<CheckBox>(R.id.register3_check1).isChecked = false
        when (index) {
            0 -> findViewById<CheckBox>(R.id.register3_check0).isChecked = true
            1 -> findViewById<CheckBox>(R.id.register3_check1).isChecked = true
        }
    }

    /**
     * Saved-state values are read first and the intent extras afterwards, so when both carry the
     * keys, the intent's userId and phone win. The camera Uri comes only from the saved bundle.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            userId = it.getString(KEY_USERID)
            phone = it.getString(KEY_PHONE)
            it.getParcelable<Uri>("Register3Activity::cameraUri")?.let { uri -> cameraResultUri = uri }
        }
        intent?.let {
            userId = it.getStringExtra(KEY_USERID)
            phone = it.getStringExtra(KEY_PHONE)
        }
    }

    /**
     * If permission is missing it is requested, and onPermissionResult opens the same source once
     * it is granted. Without permission the picker does not open here.
     */
    private fun selectImageSource(index: Int) {
        if (index == 0) {
            if (permissionHelper().hasPermission(permissionHelper().cameraRequestCode())) {
                openCamera()
            } else {
                permissionHelper().requestPermission(permissionHelper().cameraRequestCode())
            }
        } else if (permissionHelper().hasPermission(permissionHelper().storageRequestCode())) {
            openGallery()
        } else {
            permissionHelper().requestPermission(permissionHelper().storageRequestCode())
        }
    }

    /**
     * Requests are told apart by the helper's request codes. A grant continues straight to the
     * camera or the gallery.
     */
    override fun onPermissionResult(requestCode: Int, granted: Boolean) {
        if (requestCode == permissionHelper().cameraRequestCode()) {
            if (granted) {
                openCamera()
            } else {
                val dialog = MessageDialog(this)
                dialog.setTitle("Failed to set avatar")
                dialog.setMessage("Camera access is disabled, cannot by camera set up your avatar picture, if you want to continue to use this feature, please through <B> setting - permissions - applications - open the permissions to use again</B>.")
                // The left button only closes the dialog through PermissionDeniedListener.
                dialog.setLeftButton("", PermissionDeniedListener(dialog))
                dialog.show()
            }

        } else if (requestCode == permissionHelper().storageRequestCode()) {
            if (granted) {
                openGallery()
            } else {
                MessageDialogs.showDialog(this, "")
            }
        }
    }

    /**
     * 权限被拒绝提示框的按钮，点击后关闭对话框
     */
    class PermissionDeniedListener(private val dialog: MessageDialog) : View.OnClickListener {
        override fun onClick(view: View?) {
            dialog.dismiss()
        }
    }

    private fun openCamera() {
        // Each photo gets a new file name from the current time in milliseconds under img/,
        // exposed as a content Uri through the FileProvider authority. The Uri is kept in the
        // field because the camera writes the image to the EXTRA_OUTPUT target, and
        // onActivityResult reads it back from there.
        cameraResultUri = FileProvider.getUriForFile(this,
                "com.wellano.operations.provider",
                StoragePaths.getExternalFile("img/${System.currentTimeMillis()}.png"))
        val openCameraAction = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        openCameraAction.putExtra(MediaStore.EXTRA_OUTPUT, cameraResultUri)
        // Request code 1 routes the result to the camera branch of onActivityResult.
        startActivityForResult(openCameraAction, 1)
    }

    private fun openGallery() {
        val pickImageAction = Intent()
        pickImageAction.action = Intent.ACTION_GET_CONTENT
        pickImageAction.type = "image/*"
        // Request code 2 routes the result to the gallery branch, where the picked image's Uri
        // comes back in data.data.
        startActivityForResult(pickImageAction, 2)
    }

    // The camera may outlive this process: the photo's address comes back with the state
    override fun onSaveInstanceState(outState: Bundle?) {
        // The field is lateinit and throws if read before openCamera assigns it, so it is saved
        // only once initialized.
        if (::cameraResultUri.isInitialized) outState?.putParcelable("Register3Activity::cameraUri", cameraResultUri)
        super.onSaveInstanceState(outState)
    }

    /**
     * hasAvatar is set only on RESULT_OK and once the image has been handed to the avatar view.
     * submitRegistration relies on this flag rather than on the view's content.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> {
                if (resultCode == RESULT_OK) {
                    if (cameraResultUri != null) {
                        loadUri(cameraResultUri, findViewById(R.id.register3_image))
                        hasAvatar = true
                    }
                }
            }

            2 -> {
                if (resultCode == RESULT_OK) {
                    if (data != null && data.data != null) {
                        loadUri(data.data, findViewById(R.id.register3_image))
                        hasAvatar = true
                    }
                }
            }
        }
    }

    /**
     * 从列表中根据名字找ID
     */
    private fun findIdByName(name: String, list: ArrayList<ProvincesCity>): String {
        // A linear scan by name. For example, with entries ("A", "11") and ("B", "12"), "B" gives
        // "12", and a name that is absent gives "0", the same id the fields start with.
        for (city in list) {
            if (city.name == name) {
                return city.id
            }
        }
        return "0"
    }

    /**
     * Only the keys of the existing city and district objects are blanked, so their ids stay as
     * they were. The lists and both text fields are emptied.
     */
    private fun clearRegion() {
        city.key = ""
        cities.clear()
        district.key = ""
        districts.clear()
        findViewById<TextView>(R.id.register3_shi).text = ""
        findViewById<TextView>(R.id.register3_qu).text = ""
    }

    private fun clearDistrict() {
        district.key = ""
        districts.clear()
        findViewById<TextView>(R.id.register3_qu).text = ""
    }

    override fun showError(text: String) {
        // Errors from this screen and from the base class appear in the register3_errormsg view
        // through the shared helper.
        viewErrorHelper.showMessage(findViewById(R.id.register3_errormsg), text)
    }

    private fun hideError() {
        viewErrorHelper.hideMessage(findViewById(R.id.register3_errormsg))
    }

    /**
     * 根据第一个选项是否选中返回对应的值
     */
    private fun getSex(): String {
        return if (findViewById<CheckBox>(R.id.register3_check0).isChecked) {
            ""
        } else {
            ""
        }
    }

    /**
     * 最后一步提交注册信息
     */
    private fun submitRegistration() {
        // The checks run in order (avatar, then name, then region), and the first failure shows
        // its message and returns before anything is uploaded.
        if (!hasAvatar) {
            showError("请先设置头像")
            return
        }

        val usernameEditText = findViewById<EditText>(R.id.register3_username)
        val username = usernameEditText.text
        if (username.isEmpty()) {
            showError("请输入您的姓名")
            return
        }

        // The province is checked through its text field, while the city and district are checked
        // through their SIKeyValue objects.
        if (findViewById<TextView>(R.id.register3_sheng).text == ""||city.isEmpty()||district.isEmpty()) {
            showError("请设置您加油站所在的地区")
            return
        }

        showProgress("正在传送头像，请稍后")
        hideError()
        // The avatar view's current image is encoded to base64 and prefixed as a PNG data URI.
        // Code 0 counts as success, and the text returned by the upload is passed as the fourth
        // argument of updateCustomer.
        imageUploader.uploadFaceImage("data:image/png;base64," + ImageEncoder.getInstance().toBase64(findViewById<CircleImageView>(R.id.register3_image)), object : JsonResultCallbacks.JsonResultCallback {
            override fun onJsonResult(code: Int, text: String?, json: JSONObject?) {
                if (code == 0) {
                    updateProgress("正在更新信息，请稍后")

                    // The name is read again from the EditText, and the region is sent as the
                    // displayed names rather than the ids.
                    registerRepository.updateCustomer(userId, usernameEditText.text.toString(), getSex(), text, findViewById<TextView>(R.id.register3_sheng).text.toString(), findViewById<TextView>(R.id.register3_shi).text.toString(), findViewById<TextView>(R.id.register3_qu).text.toString(), object : StatusCallbacks.StatusCallback {
                        override fun onStatus(code: Int, text: String?) {
                            dismissProgress()
                            if (code == 0) {
                                showMessage("完善信息成功！")
                                // 信息完善后回到登录注册页面
                                val intent = Intent(this@Register3Activity, LoginReigsterActivity::class.java)
                                // NEW_TASK together with CLEAR_TASK drops the back stack, so Back
                                // cannot return into the registration steps.
                                intent.flags =Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                startActivity(intent)
                                finish()
                            } else {
                                // A failed update ends the progress and shows the error area. The
                                // form keeps its values so it can be submitted again.
                                dismissAndClearError()
                            }
                        }
                    })

                } else {
                    dismissAndClearError()
                }
            }
        })


    }

    /**
     * Shared failure path for both the upload and the update: it closes the progress indicator
     * before calling showError.
     */
    private fun dismissAndClearError() {
        dismissProgress()
        showError("")
    }

    companion object {
        /**
         * These keys match the BundleField keys on the fields and are read back in restoreState.
         */
        const val KEY_USERID = "Register3Activity::USERID"
        const val KEY_PHONE = "Register3Activity::KEY_PHONE"
    }
}
