/*
 * Runs a form for creating a station record. At start it loads station types and provinces into
 * lists. Selection dialogs built from those lists let the user pick province, city and type, and
 * other activities are launched for location, equipment, qualifications and photos. Province and
 * city are chained: choosing a province sets provinceSelected and loads that province's cities,
 * which the city dialog then reads. photoType is set before the photo chooser opens, and
 * onActivityResult routes each result by request code, using photoType to pick the image view. The
 * camera Uri and photoType survive activity recreation through the saved instance state.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.ImageView
import com.amap.api.maps.model.LatLng
import com.wellano.operations.R
import com.wellano.operations.api.ProvincesCityCallbacks
import com.wellano.operations.api.StationTypeCallbacks
import com.wellano.operations.api2.OilTypeApi
import com.wellano.operations.api2.ProvinceCityApi
import com.wellano.operations.api2.TipViewHelper
import com.wellano.operations.dialog.MessageDialogs
import com.wellano.operations.model.ProvincesCity
import com.wellano.operations.model.station.StationType
import com.wellano.operations.storage.StoragePaths
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.SelectDialog
import kotlinx.android.synthetic.main.activity_createoid.*
import kotlinx.android.synthetic.main.layout_titlebar.*
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

@ActivityOptions
class CreateoidActivity : OperatorProgressActivity() {

    /**
     * Gate for the city dialog; it becomes true on the first province pick and is not cleared
     * anywhere in this class.
     */
    private var provinceSelected: Boolean = false
    /**
     * Assigned in openCamera or restored in onCreate, and it must hold a value before
     * onActivityResult handles request code 1, because reading an unassigned lateinit property
     * throws.
     */
    private lateinit var camera_result_uri: Uri
    /**
     * Set to true once a camera or gallery image has been loaded into a photo view.
     */
    private var cameraPicked = false
    private var galleryPicked = false

    private val tipHelper = TipViewHelper.getInstance()

    private val stationTypeApi = OilTypeApi.getInstance()

    private val cityRepo = ProvinceCityApi.getInstance()

    /**
     * Filled asynchronously by the callbacks in bindCallbacks, so a dialog opened before a load
     * returns shows fewer items or none.
     */
    private val stationTypes: ArrayList<StationType> = arrayListOf()

    private val provinces: ArrayList<ProvincesCity> = arrayListOf()

    private val cities: ArrayList<ProvincesCity> = arrayListOf()

    /**
     * 0 or 1 chooses the image view in currentPhotoView, and any other value, including the
     * initial -1, falls back to the first view.
     */
    private var photoType: Int = -1

    /**
     * Stays at (0, 0) until a location result with RESULT_OK arrives.
     */
    private var location: LatLng = LatLng(0.0, 0.0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_createoid)
        // Reads the same keys that onSaveInstanceState writes, so a camera result that arrives
        // after recreation still finds its Uri and target view.
        savedInstanceState?.let {
            it.getParcelable<Uri>("CreateoidActivity::cameraUri")?.let { uri -> camera_result_uri = uri }
            photoType = it.getInt("CreateoidActivity::photoType")
        }
        titlebar_text.text = ""

        // Starts the loads before any listener exists, and each callback replaces its list
        // whenever it returns.
        bindCallbacks()

        initData()

        bindClickListeners()

        initViews()

        hideErrorMessage()

    }

    private fun bindCallbacks() {
        stationTypeApi.loadOilTypes(object : StationTypeCallbacks.StationTypeListCallback {

            override fun onStationTypesLoaded(list: ArrayList<StationType>) {
                stationTypes.clear()
                stationTypes.addAll(list)
            }

        })

        // The result code is ignored, so whatever list arrives replaces the provinces.
        cityRepo.loadProvinces(object : ProvincesCityCallbacks.ProvincesCityResultCallback {
            override fun onProvincesCityResult(code: Int, list: ArrayList<ProvincesCity>) {

                provinces.clear()
                provinces.addAll(list)

            }
        })
    }

    private fun bindClickListeners() {

        createoid_button.onClick {

        }

        createoid_lalo.onClick {

        }

        createoid_shebei.onClick {
            startActivityForResult<EquipmentActivity>(118)

        }

        createoid_sheng.onClick {

            // Items are added in provinces order, so the selected index `which` indexes provinces
            // directly.
            val dialog = SelectDialog(this@CreateoidActivity)
            dialog.setTitle("选择加油站所在省份")

            provinces.map {
                dialog.addItem(it.name)
            }

            dialog.setListener(object : SelectDialog.OnSelectListener {

                override fun onItemSelected(selectDialog: SelectDialog, which: Int, value: String) {
                    // An index of -1 is treated as no choice: the dialog just closes and the
                    // previous province stays.
                    if (which != -1) {
                        provinceSelected = true

                        createoid_sheng_text.text = value

                        // Resets the city label to its placeholder so that a city from the
                        // previously chosen province is not left showing.
                        if (createoid_shi_text.text != "设置油站所在的城市") {
                            createoid_shi_text.text = "设置油站所在的城市"
                        }

                        // The dialog stays open until the city load calls back, and dismissal
                        // happens only inside that callback.
                        cityRepo.loadCitiesByParent(provinces[which].id, object : ProvincesCityCallbacks.ProvincesCityLoadCallback {

                            override fun onProvincesCityLoaded(code: Int, arrayList: ArrayList<ProvincesCity>) {
                                cities.clear()
                                cities.addAll(arrayList)

                                selectDialog.dismiss()
                            }

                        })

                    } else {
                        selectDialog.dismiss()
                    }

                }

            })

            dialog.show()
        }

        createoid_shi.onClick {

            // Cities are empty until a province has been chosen, so the dialog is blocked and a
            // message is shown instead.
            if (!provinceSelected) {
                showMessage("请先设置油站所在省份")
                return@onClick
            }

            val dialog = SelectDialog(this@CreateoidActivity)
            dialog.setTitle("选择加油站所在的城市")

            // Uses the cities from the most recent province load.
            cities.map {
                dialog.addItem(it.name)
            }

            dialog.setListener(object : SelectDialog.OnSelectListener {

                override fun onItemSelected(selectDialog: SelectDialog, which: Int, value: String) {
                    if (which != -1) {
                        createoid_shi_text.text = value
                    }

                    selectDialog.dismiss()

                }

            })

            dialog.show()
        }

        createoid_type.onClick {

            val dialog = SelectDialog(this@CreateoidActivity)
            dialog.setTitle("选择加油站的类型")

            stationTypes.map {
                dialog.addItem(it.name)
            }

            dialog.setListener(object : SelectDialog.OnSelectListener {

                override fun onItemSelected(selectDialog: SelectDialog, which: Int, value: String) {
                    if (which != -1) {

                        createoid_type_text.text = value

                    }

                    selectDialog.dismiss()

                }

            })

            dialog.show()
        }

        createoid_lalo.onClick {
            startActivityForResult<SelectLocationActivity>(115)
        }

        createoid_zizhi.onClick {
            startActivityForResult<QualificationActivity>(116)
        }

        createoid_mentou.onClick {
            // photoType is set before the chooser opens so that the later result lands in this
            // view; it is also saved with the instance state.
            photoType = 0
            showPhotoChooser("")
        }

        createoid_zhizhao.onClick {
            photoType = 1
            showPhotoChooser("")
        }

    }

    private fun hideErrorMessage() {
        createoid_errormsg.visibility = View.GONE
    }

    private fun showPhotoChooser(title: String) {
        val dialog = SelectDialog(this)

        dialog.setTitle(title)
        dialog.addItem("")
        dialog.addItem("")

        dialog.setListener(object : SelectDialog.OnSelectListener {

            override fun onItemSelected(selectDialog: SelectDialog, which: Int, value: String) {
                if (which != -1) {

                    if (which == 0) {
                        // Without the permission, the code only requests it and does not open the
                        // camera after a grant, so the user has to choose again.
                        if (permissionHelper().isGranted(permissionHelper().cameraCode())) {
                            openCamera()
                        } else {
                            permissionHelper().requestPermission(permissionHelper().cameraCode())
                        }
                    } else {
                        if (permissionHelper().isGranted(permissionHelper().galleryCode())) {
                            openGallery()
                        } else {
                            permissionHelper().requestPermission(permissionHelper().galleryCode())
                        }
                    }

                }

                selectDialog.dismiss()
            }

        })

        dialog.show()
    }

    private fun openCamera() {
        //创建缓存文件
        val file = StoragePaths.getExternalFile("img/" + System.currentTimeMillis() + ".png")

        // The authority string must match a FileProvider declared for the app, or getUriForFile
        // throws.
        camera_result_uri = FileProvider.getUriForFile(this, "com.wellano.operations.provider", file)

        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        intent.putExtra(MediaStore.EXTRA_OUTPUT, camera_result_uri)

        // Request code 1 routes the result to the camera branch of onActivityResult.
        startActivityForResult(intent, 1)
    }

    private fun openGallery() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        // Request code 2 routes the result to the gallery branch of onActivityResult.
        startActivityForResult(intent, 2)
    }

    /**
     * Only a denial produces a dialog; a grant triggers nothing further here.
     */
    override fun onPermissionResult(requestCode: Int, granted: Boolean) {
        when {
            requestCode == permissionHelper().cameraCode() -> {
                if (!granted) {
                    MessageDialogs.showDialog(this, "")
                }
            }
            requestCode == permissionHelper().galleryCode() -> {
                if (!granted) {
                    MessageDialogs.showDialog(this, "")
                }
            }
        }
    }

    /**
     * For example, photoType 1 returns the second view, and -1 returns the first.
     */
    private fun currentPhotoView(): ImageView {
        return when (photoType) {
            0 -> createoid_mentou
            1 -> createoid_zhizhao
            else -> createoid_mentou
        }
    }

    // The camera may outlive this process: the photo's address and slot come back with the state
    override fun onSaveInstanceState(outState: Bundle?) {
        // The check avoids reading the lateinit Uri before a camera launch has assigned it.
        if (::camera_result_uri.isInitialized) outState?.putParcelable("CreateoidActivity::cameraUri", camera_result_uri)
        outState?.putInt("CreateoidActivity::photoType", photoType)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request codes 116 and 118, used for the qualification and equipment screens, have no
        // branch, so those results are dropped.
        when (requestCode) {

            115 -> {

                // If no data Intent comes back, the location is left unchanged even on success.
                data?.apply {
                    if (resultCode == Activity.RESULT_OK) {
                        // A missing extra defaults to 0.0, matching the initial location.
                        val lat = getDoubleExtra("SelectLocationActivity::lalongResult::lat", 0.0)
                        val lng = getDoubleExtra("SelectLocationActivity::lalongResult::lng", 0.0)

                        createoid_lalo_text.text = ""

                        location = LatLng(lat, lng)

                    }
                }
            }

            1 -> {
                if (resultCode == RESULT_OK) {
                    // The capture writes into the file given as EXTRA_OUTPUT, so the image is read
                    // from the stored Uri rather than from the result Intent.
                    val uri = camera_result_uri
                    if (uri != null) {
                        loadUri(uri, currentPhotoView())
                        cameraPicked = true;
                    }
                }
            }

            2 -> {
                // The gallery returns the picked image as the Intent's data, and it is loaded
                // through the cropped variant, unlike the camera image.
                if (resultCode == RESULT_OK && data?.data != null) {
                    val uri = data.data!!
                    loadUriCropped(uri, currentPhotoView())
                    galleryPicked = true
                }
            }

        }
    }

    private fun initViews() {

    }

    private fun initData() {

    }

}
