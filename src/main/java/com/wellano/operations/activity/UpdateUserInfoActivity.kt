/*
 * Lets the user held in the cached UserInfo edit a profile (name, gender, province/city/district,
 * ID number, an avatar and two ID card photos) and submit it. onCreate restores any pending camera
 * state, wires the click handlers, fills the views from UserInfo and builds the camera-or-gallery
 * dialog. For a reviewed user it then replaces those handlers with no-ops. The location pickers
 * run province, then city, then district, each list fetched through ProvinceCityApi into the
 * provinces, cities and districts fields, and picking a higher level clears the lower ones. A
 * photo goes through the permission helper and the camera or gallery activity, then lands in the
 * slot named by imageTarget; saving validates the form, asks for confirmation, uploads the three
 * images one after another and sends the profile with the returned paths.
 */
package com.wellano.operations.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.api.JsonResultCallbacks
import com.wellano.operations.api.ProvincesCityCallbacks
import com.wellano.operations.api.StatusCallbacks
import com.wellano.operations.api2.ImageUploader
import com.wellano.operations.api2.ProvinceCityApi
import com.wellano.operations.api2.CustomerUpdateApi
import com.wellano.operations.dialog.MessageDialogs
import com.wellano.operations.model.ProvincesCity
import com.wellano.operations.model.SIKeyValue
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.service.RefreshDataService
import com.wellano.operations.storage.StoragePaths
import com.wellano.operations.utils.FilePathResolver
import com.wellano.operations.utils.ImageViewUtils
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.permission.IdCardValidator
import de.hdodenhof.circleimageview.CircleImageView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.json.JSONObject

/**
 * The fields below are shared between onCreate, the dialog listeners and the network callbacks, so
 * each selection or flag lives here rather than in a local.
 */
@ActivityOptions
class UpdateUserInfoActivity : OperatorActivity() {
    /**
     * Each collaborator is taken once per activity from getInstance; userInfoObject is the cached
     * profile that populateUserInfo reads.
     */
    private val cityRepository = ProvinceCityApi.getInstance()
    private val imageUploader = ImageUploader.getInstance()
    private val userInfoService = CustomerUpdateApi.getInstance()
    private val userInfoObject = UserInfo.getInstance()
    /**
     * launchCamera sets this before starting the camera, and onActivityResult reads it for request
     * code 1. Reading it before launchCamera runs or before a saved state restores it would throw,
     * which is why onSaveInstanceState checks isInitialized.
     */
    private lateinit var cameraResultUri: Uri
    /**
     * Created in initImageDialog after bindImageClicks has captured it in lambdas; that works
     * because those lambdas only run on a tap, after onCreate has finished.
     */
    private lateinit var imageSelectDialog: SelectDialog
    /**
     * Lists from the last fetch at each level; findCityId searches them by display name to recover
     * an id.
     */
    private var provinces = ArrayList<ProvincesCity>()
    private var cities = ArrayList<ProvincesCity>()
    private var districts = ArrayList<ProvincesCity>()
    /**
     * Slot for the next photo: 3 is the avatar, 4 the ID front, 5 the ID back. It stays 0 until a
     * photo view is tapped, and getTargetImageView then falls back to the avatar view without
     * setting any loaded flag.
     */
    private var imageTarget = 0
    /**
     * key holds the display name and id the location id; the default id "0" is also what
     * findCityId returns for an unknown name. selectedDistrict.key becomes "nullcounty" when the
     * chosen city has no districts, which disables the district picker and the district check.
     */
    private var selectedProvince: SIKeyValue = SIKeyValue("", "0")
    private var selectedCity: SIKeyValue = SIKeyValue("", "0")
    private var selectedDistrict: SIKeyValue = SIKeyValue("", "0")
    /**
     * Set only after the server accepts the update; onRetry finishes the activity only when it is
     * true.
     */
    private var finishPending = false
    /**
     * A flag turns true once its slot shows an image, whether from the profile or from a pick;
     * validateAndSubmit requires the two ID flags.
     */
    private var faceImageLoaded = false
    private var idFrontLoaded = false
    private  var idBackLoaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_updateuserinfo)
        // savedInstanceState is null on a first start, so the defaults stay; the Uri key is
        // present only if launchCamera ran before the state was saved.
        savedInstanceState?.let {
            it.getParcelable<Uri>("UpdateUserInfoActivity::cameraUri")?.let { uri -> cameraResultUri = uri }
            imageTarget = it.getInt("UpdateUserInfoActivity::imageTarget")
        }
        val textTitleBar = findViewById<TextView>(R.id.titlebar_text)
        // populateUserInfo may overwrite this title when the review status is 2.
        textTitleBar.text = ""

        // Order matters: lockFieldsIfReviewed must come after bindImageClicks and bindSaveButton
        // so its no-op listeners replace theirs, and populateUserInfo sets the loaded flags before
        // any submit can read them.
        bindImageClicks()

        populateUserInfo()

        bindSaveButton()

        initImageDialog()

        lockFieldsIfReviewed()
    }

    /** Disable all interactive controls when the user is already reviewed. */
    private fun lockFieldsIfReviewed() {
        val u = UserInfo.getInstance()
        if (!u.isReviewed) return

        // Replace the click handlers with no-ops so the earlier handlers don't fire
        val noop = android.view.View.OnClickListener { /* consume */ }
        // Anko's onClick installs a regular OnClickListener, and a view keeps only one, so each
        // later empty onClick or setOnClickListener(noop) discards the handler bound earlier.
        findViewById<android.widget.RelativeLayout>(R.id.updateuserinfo_rootlayout).onClick { }
        // The save button is both hidden and given an empty handler.
        findViewById<TextView>(R.id.updateuserinfo_savebutton).visibility = android.view.View.INVISIBLE
        findViewById<TextView>(R.id.updateuserinfo_savebutton).onClick { }

        // Avatar / ID photos
        findViewById<CircleImageView>(R.id.updateuserinfo_image).setOnClickListener(noop)
        findViewById<android.widget.ImageView>(R.id.updateuserinfo_sfzzhengmian).setOnClickListener(noop)
        findViewById<android.widget.ImageView>(R.id.updateuserinfo_sfzfanmian).setOnClickListener(noop)

        // Gender
        findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check0).isEnabled = false
        findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check1).isEnabled = false

        // Province / City / District dropdowns
        findViewById<TextView>(R.id.updateuserinfo_sheng).setOnClickListener(noop)
        findViewById<TextView>(R.id.updateuserinfo_shi).setOnClickListener(noop)
        findViewById<TextView>(R.id.updateuserinfo_qu).setOnClickListener(noop)

        // Name and ID number fields
        findViewById<android.widget.EditText>(R.id.updateuserinfo_username).isEnabled = false
        // The text fields are disabled instead, because typing is not routed through a click
        // listener.
        findViewById<android.widget.EditText>(R.id.updateuserinfo_shenfenzheng).isEnabled = false
    }

    /**
     * Wire up click listeners for the photos, the gender boxes and the location fields.
     */
    private fun bindImageClicks() {
        // The hint is hidden on every start; nothing shown here makes it visible again.
        val hintImage = findViewById<ImageView>(R.id.updateuserinfo_hint)
        hintImage.visibility = View.INVISIBLE

        findViewById<CircleImageView>(R.id.updateuserinfo_image).onClick {

            // getTargetImageView reads this number back after the camera or gallery returns.
            imageTarget = 3
            imageSelectDialog.show()
        }

        findViewById<android.widget.ImageView>(R.id.updateuserinfo_sfzzhengmian).onClick {
            imageTarget = 4
            imageSelectDialog.show()
        }

        findViewById<android.widget.ImageView>(R.id.updateuserinfo_sfzfanmian).onClick {
            imageTarget = 5
            imageSelectDialog.show()
        }

        // Both boxes go through selectGender, so checking one unchecks the other.
        findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check0).onClick {
            selectGender(0)
        }

        findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check1).onClick {
            selectGender(1)
        }

        findViewById<android.widget.TextView>(R.id.updateuserinfo_sheng).onClick {
            showProvinceSelection()
        }

        findViewById<android.widget.TextView>(R.id.updateuserinfo_shi).onClick {
            // Cities can only be listed once a province is chosen
            if (selectedProvince.isEmpty()) {
                showProvinceSelection()
            } else {
                // Cities are fetched again on every tap, unlike provinces, which are cached.
                loadCities()
            }
        }

        findViewById<android.widget.TextView>(R.id.updateuserinfo_qu).onClick {
            // showCityDialog sets this marker when the city returned no districts, so the tap is
            // ignored.
            if (selectedDistrict.key == "nullcounty") {
                return@onClick
            }
            // cities stays empty until a city list is fetched in this session. A location shown
            // only from the saved profile therefore sends the user to the province picker first.
            if (cities.isEmpty() || findViewById<android.widget.TextView>(R.id.updateuserinfo_shi).text == "") {
                showProvinceSelection()
                return@onClick
            }
            loadDistricts()
        }
    }

    /**
     * Populate all fields from the cached UserInfo singleton.
     */
    private fun populateUserInfo() {
        // Avatar image
        if (userInfoObject.faceImage.isNotEmpty()) {
            // The flag is set for a photo already on the profile, so it counts as present without
            // a new pick.
            faceImageLoaded = true
            val view = findViewById<CircleImageView>(R.id.updateuserinfo_image)
            loadImage(userInfoObject.faceImage, view)
        }

        // Name
        if (userInfoObject.name.isNotEmpty()) {
            findViewById<android.widget.EditText>(R.id.updateuserinfo_username).setText(userInfoObject.name)
        }

        // Gender
        if (userInfoObject.sex == "") {
            findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check0).isChecked = true
            findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check1).isChecked = false
        } else {
            findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check0).isChecked = false
            findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check1).isChecked = true
        }

        // Phone
        findViewById<android.widget.TextView>(R.id.updateuserinfo_phone).text = userInfoObject.phone

        // Location — skip empty values and the text "null"
        if (userInfoObject.province.isNotEmpty() && userInfoObject.province != "null") {
            // Only the texts are filled; selectedProvince, selectedCity and selectedDistrict keep
            // their defaults until the user picks again. Saving reads these texts, not the ids.
            findViewById<android.widget.TextView>(R.id.updateuserinfo_sheng).text = userInfoObject.province
        }
        if (userInfoObject.city.isNotEmpty() && userInfoObject.city != "null") {
            findViewById<android.widget.TextView>(R.id.updateuserinfo_shi).text = userInfoObject.city
        }
        if (userInfoObject.area.isNotEmpty() && userInfoObject.area != "null") {
            findViewById<android.widget.TextView>(R.id.updateuserinfo_qu).text = userInfoObject.area
        }

        // ID number
        if (userInfoObject.idNumber.isNotEmpty()) {
            findViewById<android.widget.EditText>(R.id.updateuserinfo_shenfenzheng).setText(userInfoObject.idNumber)
        }

        // ID photos
        if (userInfoObject.idImgPath_Z.isNotEmpty()) {
            // With both ID photos already on the profile, validation passes without new picks.
            idFrontLoaded = true
            loadImage(userInfoObject.idImgPath_Z, findViewById<android.widget.ImageView>(R.id.updateuserinfo_sfzzhengmian))
        }
        if (userInfoObject.idImgPath_F.isNotEmpty()) {
            idBackLoaded = true
            loadImage(userInfoObject.idImgPath_F, findViewById<android.widget.ImageView>(R.id.updateuserinfo_sfzfanmian))
        }

        // Review status 2 changes the title and the save button text
        if (userInfoObject.reviewed_statue == 2) {
            findViewById<android.widget.TextView>(R.id.titlebar_text).text = Html.fromHtml("")
            findViewById<android.widget.TextView>(R.id.updateuserinfo_savebutton).text = ""
        }
    }

    /** Attach the save button click. */
    private fun bindSaveButton() {
        findViewById<android.widget.TextView>(R.id.updateuserinfo_savebutton).onClick {
            validateAndSubmit()
        }
    }

    /** Close the activity after a successful save. */
    override fun onRetry() {
        // Outside a successful save this does nothing, so the activity stays open.
        if (finishPending) {
            finish()
        }
    }

    /**
     * Load districts/counties by city.
     */
    private fun loadDistricts() {
        // errCode is not checked: whatever list arrives replaces districts, and the dialog opens
        // even when that list is empty.
        cityRepository.loadCitiesByParentAsync(selectedCity.id, object : ProvincesCityCallbacks.ProvincesCityListCallback {
            override fun onProvincesCityListLoaded(errCode: Int, result: ArrayList<ProvincesCity>) {
                districts = result
                showDistrictDialog()
            }
        })
    }

    /**
     * Show the province selection dialog, loading from API if needed.
     */
    private fun showProvinceSelection() {
        // The province list is fetched only while the cache is empty, so an empty result makes the
        // next tap fetch again.
        if (provinces.size == 0) {
            cityRepository.loadProvinces(object : ProvincesCityCallbacks.ProvincesCityResultCallback {
                override fun onProvincesCityResult(errCode: Int, result: ArrayList<ProvincesCity>) {
                    provinces = result
                    showProvinceDialog()
                }
            })
        } else {
            showProvinceDialog()
        }
    }

    /**
     * Changes the key of the shared selectedDistrict in place, which also clears a "nullcounty"
     * marker so the next city is judged afresh.
     */
    private fun resetDistrict() {
        selectedDistrict.key = ""
        districts.clear()
        findViewById<android.widget.TextView>(R.id.updateuserinfo_qu).text = ""
    }

    /**
     * Load cities by Province id.
     */
    private fun loadCities() {
        // The id is "0" unless a province was picked from the list during this session.
        cityRepository.loadCitiesByParent(selectedProvince.id, object : ProvincesCityCallbacks.ProvincesCityLoadCallback {
            override fun onProvincesCityLoaded(errCode: Int, result: ArrayList<ProvincesCity>) {
                cities = result
                showCityDialog()
            }
        })
    }

    /**
     * Display the district selection dialog.
     */
    private fun showDistrictDialog() {
        // A new dialog is built for each pick. Items follow the districts order, but the choice is
        // matched back by name.
        val dialog = SelectDialog(this)
        // The title shows the chosen city's name through an HTML font tag.
        dialog.setTitle(Html.fromHtml("请选择您在<font color=#037BFF>${selectedCity.key}"))
        for (pc in districts) {
            dialog.addItem(pc.name)
        }
        dialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(selectDialog: SelectDialog, index: Int, value: String) {
                // Index -1 means the dialog was closed without a choice, so the previous selection
                // stays.
                if (index != -1) {
                    // The id is found by name: with duplicate names the first entry wins, and an
                    // unknown name gives "0".
                    val id = findCityId(value, districts)
                    selectedDistrict = SIKeyValue(value, id)
                    findViewById<android.widget.TextView>(R.id.updateuserinfo_qu).text = selectedDistrict.key
                }
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /**Display the Province selection dialog.
     */
    private fun showProvinceDialog() {
        val dialog = SelectDialog(this)
        for (pc in provinces) {
            dialog.addItem(pc.name)
        }
        dialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(selectDialog: SelectDialog, index: Int, value: String) {
                if (index != -1) {
                    // Clearing city and district before storing the province ensures neither shown
                    // value belongs to an earlier province; this also runs when the same province
                    // is chosen again.
                    resetAllLocation()

                    val id = findCityId(value, provinces)
                    selectedProvince = SIKeyValue(value, id)
                    findViewById<android.widget.TextView>(R.id.updateuserinfo_sheng).text = selectedProvince.key
                }
                dialog.dismiss()
            }
        })
        dialog.show()
    }

    /** Display the city selection dialog. */
    private fun showCityDialog() {
        val dialog = SelectDialog(this)
        dialog.setTitle(Html.fromHtml("请选择您在<font color=#037BFF>${selectedProvince.key}"))
        for (pc in cities) {
            dialog.addItem(pc.name)
        }
        dialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(selectDialog: SelectDialog, index: Int, value: String) {
                if (index != -1) {
                    // The old district is cleared before the new city is stored, for the same
                    // reason as resetAllLocation on a province change.
                    resetDistrict()
                    val id = findCityId(value, cities)
                    selectedCity = SIKeyValue(value, id)
                    findViewById<android.widget.TextView>(R.id.updateuserinfo_shi).text = selectedCity.key
                    // Districts are fetched at once to learn whether this city has any. The dialog
                    // stays open until this callback fires and is dismissed in either case.
                    cityRepository.loadCitiesByParentAsync(selectedCity.id, object : ProvincesCityCallbacks.ProvincesCityListCallback {
                        override fun onProvincesCityListLoaded(errCode: Int, result: ArrayList<ProvincesCity>) {
                            districts = result
                            // For example, a city returning 0 districts sets the key to
                            // "nullcounty" and blanks the district text; validateAndSubmit then
                            // skips the district check, and getLocationName sends the city name as
                            // the area.
                            if (districts.size == 0) {
                                selectedDistrict.key = "nullcounty"
                                findViewById<android.widget.TextView>(R.id.updateuserinfo_qu).text = ""
                            }
                            dialog.dismiss()
                        }
                    })
                } else {
                    dialog.dismiss()
                }
            }
        })
        dialog.show()
    }

    /** Initialize the image source selection dialog (camera vs gallery). */
    private fun initImageDialog() {
        // Built once and reused for all three photo slots; the slot comes from imageTarget, which
        // is set right before show.
        imageSelectDialog = SelectDialog(this)
        imageSelectDialog.setTitle("")
        imageSelectDialog.addItem("")
        imageSelectDialog.addItem("")
        imageSelectDialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(selectDialog: SelectDialog, index: Int, value: String) {
                // Dismissed first, so a cancel (index -1) also closes it.
                selectDialog.dismiss()
                if (index == -1) {
                    return
                }
                // Index 0 is the first item and goes to the camera; any other index goes to the
                // gallery.
                chooseImageSource(index)
            }
        })
    }

    override fun onPermissionResult(requestCode: Int, granted: Boolean) {
        // Reached after chooseImageSource requests a missing permission; when it is granted, the
        // source the user chose opens straight away.
        if (requestCode == permissionHelper().cameraRequestCode()) {
            if (granted) {
                launchCamera()
            } else {
                val dialog = MessageDialog(this)
                dialog.setTitle("Failed to set avatar")
                dialog.setMessage("Camera access is disabled, cannot by camera set up your avatar picture, if you want to continue to use this feature, please through <B> setting - permissions - applications - open the permissions to use again</B>.")
                dialog.setLeftButton("", View.OnClickListener { dialog.dismiss() })
                dialog.show()
            }
        } else if (requestCode == permissionHelper().galleryRequestCode()) {
            if (granted) {
                launchGallery()
            } else {
                MessageDialogs.showDialog(this, "")
            }
        }
    }

    /** Launch the camera to take a new photo. */
    private fun launchCamera() {
        // Each shot gets a new file named by the current millisecond time. getUriForFile throws
        // IllegalArgumentException unless the authority and path match a FileProvider declared in
        // the manifest.
        cameraResultUri = FileProvider.getUriForFile(
            this,
            "com.wellano.operations.provider",
            StoragePaths.getExternalFile("img/" + System.currentTimeMillis() + ".png")
        )
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With EXTRA_OUTPUT the camera writes to this Uri, so onActivityResult loads from the
        // stored field rather than from the result intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraResultUri)
        startActivityForResult(intent, 1)
    }

    /** Open the gallery to pick an image. */
    private fun launchGallery() {
        val intent = Intent()
        // ACTION_GET_CONTENT returns the picked image's Uri in the result's data; request code 2
        // routes it in onActivityResult.
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        startActivityForResult(intent, 2)
    }

    /**
     * Route the user to camera or gallery based on permission status.
     */
    private fun chooseImageSource(index: Int) {
        if (index == 0) {
            // The request codes double as permission identifiers for the helper, so the same value
            // comes back in onPermissionResult.
            if (permissionHelper().hasPermission(permissionHelper().cameraRequestCode())) {
                launchCamera()
            } else {
                permissionHelper().requestPermission(permissionHelper().cameraRequestCode())
            }
        } else {
            if (permissionHelper().hasPermission(permissionHelper().galleryRequestCode())) {
                launchGallery()
            } else {
                permissionHelper().requestPermission(permissionHelper().galleryRequestCode())
            }
        }
    }

    private fun getTargetImageView(): ImageView {
        // Has a side effect: it marks the slot as loaded. onActivityResult calls it twice per
        // result, which is harmless because it only sets a flag to true.
        return when (imageTarget) {
            3 -> {
                faceImageLoaded = true
                findViewById(R.id.updateuserinfo_image)
            }
            4 -> {
                idFrontLoaded = true
                findViewById(R.id.updateuserinfo_sfzzhengmian)
            }
            5 -> {
                idBackLoaded = true
                findViewById(R.id.updateuserinfo_sfzfanmian)
            }
            else -> findViewById(R.id.updateuserinfo_image)
        }
    }

    // The camera may outlive this process: the photo's address and slot come back with the state
    override fun onSaveInstanceState(outState: Bundle?) {
        // Reading an uninitialized lateinit throws, so the Uri is saved only once launchCamera has
        // set it; imageTarget is always saved.
        if (::cameraResultUri.isInitialized) outState?.putParcelable("UpdateUserInfoActivity::cameraUri", cameraResultUri)
        outState?.putInt("UpdateUserInfoActivity::imageTarget", imageTarget)
        super.onSaveInstanceState(outState)
    }

    /** Handle the result of image capture or gallery selection. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> {
                // Camera result
                if (resultCode == RESULT_OK) {
                    // The file path is resolved from the Uri and kept as a view tag keyed by the
                    // R.string.app_name id, separate from the view's plain tag.
                    val imagePath = FilePathResolver.getPath(this, cameraResultUri)
                    // A cancelled or failed result skips this block, leaving the view and loaded
                    // flags unchanged.
                    loadUri(cameraResultUri, getTargetImageView())
                    getTargetImageView().setTag(R.string.app_name, imagePath)
                }
            }
            2 -> {
                // Gallery result
                if (resultCode == RESULT_OK && data?.data != null) {
                    val imagePath = FilePathResolver.getPath(this, data.data)
                    loadUri(data.data, getTargetImageView())
                    getTargetImageView().setTag(R.string.app_name, imagePath)
                }
            }
        }
    }

    /** Look up a province/city/district ID by name. */
    private fun findCityId(name: String, entries: ArrayList<ProvincesCity>): String {
        // Linear scan that returns the first entry whose name matches exactly.
        for (entry in entries) {
            if (entry.name == name) {
                return entry.id
            }
        }
        // Same value as the default ids of the selections, so an unmatched name looks like no
        // selection.
        return "0"
    }

    /** Reset all location selections (city and district). */
    private fun resetAllLocation() {
        // Lists are emptied as well, so the city and district taps must fetch again under the new
        // province.
        selectedCity.key = ""
        cities.clear()
        selectedDistrict.key = ""
        districts.clear()
        findViewById<android.widget.TextView>(R.id.updateuserinfo_shi).text = ""
        findViewById<android.widget.TextView>(R.id.updateuserinfo_qu).text = ""
    }

    /**
     * Select a gender and toggle check boxes.
     */
    private fun selectGender(index: Int) {
        // Clearing both before checking one makes the pair behave as a single choice; an index
        // other than 0 or 1 leaves both unchecked.
        findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check0).isChecked = false
        findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check1).isChecked = false
        when (index) {
            0 -> {
                findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check0).isChecked = true
            }
            1 -> {
                findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check1).isChecked = true
            }
        }
    }

    /** Return the currently selected gender string. */
    private fun getSex(): String {
        return if (findViewById<android.widget.CheckBox>(R.id.updateuserinfo_check0).isChecked) "" else ""
    }

    /**
     * Validate all required fields, verify ID photos, then upload via ImageUploader.
     * Chains 3 sequential uploads (avatar, ID front, ID back) before updating the profile.
     */
    private fun validateAndSubmit() {
        // Checks run top to bottom; the first failure shows its message and stops, so nothing is
        // uploaded until every check passes.
        if (findViewById<android.widget.EditText>(R.id.updateuserinfo_username).text.isEmpty()) {
            showError("用户昵称不能为空")
            return
        }
        if (findViewById<android.widget.TextView>(R.id.updateuserinfo_sheng).text == "") {
            showError("加油站所在的省不能为空")
            return
        }
        if (findViewById<android.widget.TextView>(R.id.updateuserinfo_shi).text == "") {
            showError("加油站所在的城市不能为空")
            return
        }
        // A city without districts leaves the district empty: the city stands for it (getLocationName)
        if (findViewById<android.widget.TextView>(R.id.updateuserinfo_qu).text == "" && selectedDistrict.key != "nullcounty") {
            showError("加油站所在区县不能为空")
            return
        }
        // The ID number is checked with IdCardValidator on the field's current text.
        if (!IdCardValidator.isValid(findViewById<android.widget.EditText>(R.id.updateuserinfo_shenfenzheng).text.toString())) {
            showError("")
            return
        }

        if (!idFrontLoaded) {
            showError("身份证正面照片不能为空")
            return
        }
        if (!idBackLoaded) {
            showError("身份证反面照片不能为空")
            return
        }

        // A confirmation precedes any upload: the left button starts the chain and the right one
        // only closes the dialog.
        val warning = MessageDialog(this)
        warning.setMessage("您的个人资料审核通过将无法修改，除非认证不通过时可以修改重新提交。您确定要继续吗？")
        warning.setLeftButton("", View.OnClickListener {
            warning.dismiss()
            showProgress("正在更新用户信息(1/4)")
            // Step 1 of 3. Each upload starts only inside the previous success callback, so they
            // run in order. The server paths returned as imagePath, imagePathZ and imagePathF are
            // captured by the nested closures for the final call. The avatar is uploaded from
            // whatever the avatar view holds.
            imageUploader.uploadImage(
                0,
                "data:image/png;base64," + ImageViewUtils.getImagePath(findViewById<CircleImageView>(R.id.updateuserinfo_image)),
                object : JsonResultCallbacks.JsonResultCallback {
                    override fun onJsonResult(errCode: Int, imagePath: String, jsonResult: JSONObject) {
                        // A non-zero errCode stops the chain: later uploads and the profile update
                        // never start, and showEmptyError reports the failure.
                        if (errCode == 0) {
                            updateProgress("正在更新用户信息(2/4)")
                            imageUploader.uploadImage(
                                0,
                                "data:image/png;base64," + ImageViewUtils.getImagePath(findViewById<ImageView>(R.id.updateuserinfo_sfzzhengmian)),
                                object : JsonResultCallbacks.JsonResultCallback {
                                    override fun onJsonResult(errCode: Int, imagePathZ: String, jsonResult: JSONObject) {
                                        if (errCode == 0) {
                                            updateProgress("正在更新用户信息(3/4)")
                                            imageUploader.uploadImage(
                                                0,
                                                "data:image/png;base64," + ImageViewUtils.getImagePath(findViewById<ImageView>(R.id.updateuserinfo_sfzfanmian)),
                                                object : JsonResultCallbacks.JsonResultCallback {
                                                    override fun onJsonResult(errCode: Int, imagePathF: String, jsonResult: JSONObject) {
                                                        if (errCode == 0) {
                                                            updateProgress("正在完成更新，请稍后")
                                                            val userId = UserInfo.getInstance().id
                                                            // Phone and password come from the cached login
                                                            // data, not the form; the phone view is display
                                                            // only.
                                                            val phone = UserInfo.UserLoginInfo.getCacheData().phone
                                                            val password = UserInfo.UserLoginInfo.getCacheData().password
                                                            val name = findViewById<android.widget.EditText>(R.id.updateuserinfo_username).text.toString()
                                                            val sex = getSex()
                                                            val idNumber = findViewById<android.widget.EditText>(R.id.updateuserinfo_shenfenzheng).text.toString()
                                                            val province = findViewById<android.widget.TextView>(R.id.updateuserinfo_sheng).text.toString()
                                                            val city = findViewById<android.widget.TextView>(R.id.updateuserinfo_shi).text.toString()
                                                            // This is the district name, or the city name when
                                                            // no district text is set.
                                                            val area = getLocationName()
                                                            val address = UserInfo.getInstance().address
                                                            val level = UserInfo.getInstance().level
                                                            val oilId = UserInfo.getInstance().oil_id
                                                            val imgNumber = "1"
                                                            val referCode = ""

                                                            // Arguments are positional, so this order must match
                                                            // updateCustomer's parameter list exactly.
                                                            userInfoService.updateCustomer(
                                                                userId,
                                                                phone,
                                                                password,
                                                                name,
                                                                sex,
                                                                imagePath,
                                                                idNumber,
                                                                imagePathZ,
                                                                imagePathF,
                                                                province,
                                                                city,
                                                                area,
                                                                address,
                                                                imgNumber,
                                                                level,
                                                                oilId,
                                                                referCode,
                                                                object : StatusCallbacks.StatusCallback {
                                                                    override fun onStatus(errCode: Int, message: String?) {
                                                                        hideProgress()
                                                                        if (errCode == 0) {
                                                                            // A refresh is queued so data cached elsewhere can
                                                                            // be reloaded; finishPending lets the next onRetry
                                                                            // close the activity.
                                                                            RefreshDataService.enqueueRefresh(this@UpdateUserInfoActivity, "RefreshDateService::UpdateUserInfo")
                                                                            showSuccess("")
                                                                            finishPending = true
                                                                        } else {
                                                                            // The server's message is shown, and the form stays
                                                                            // open so it can be submitted again.
                                                                            showError(message)
                                                                        }
                                                                    }
                                                                }
                                                            )
                                                        } else {
                                                            showEmptyError()
                                                        }
                                                    }
                                                }
                                            )
                                        } else {
                                            showEmptyError()
                                        }
                                    }
                                }
                            )
                        } else {
                            showEmptyError()
                        }
                    }
                }
            )
        })
        warning.setRightButton("", View.OnClickListener {
            warning.dismiss()
        })
        warning.show()
    }

    // 获取区/县/市的名称
    private fun getLocationName(): String {
        // Example: a city whose district list came back empty leaves the district text blank, so
        // the city name is returned.
        return if (findViewById<android.widget.TextView>(R.id.updateuserinfo_qu).text == "") {
            findViewById<android.widget.TextView>(R.id.updateuserinfo_shi).text.toString()
        } else {
            findViewById<android.widget.TextView>(R.id.updateuserinfo_qu).text.toString()
        }
    }

    /**
     * Shared failure handler for the three upload steps.
     */
    private fun showEmptyError() {
        showError("")
    }

    companion object
}
