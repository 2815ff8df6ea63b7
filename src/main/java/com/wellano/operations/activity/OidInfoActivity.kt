/*
 * Collects and submits an oil station's registration details: name, type, nature, contract
 * checkbox, a province, city and district chosen through cascading dialogs, address, phones,
 * email, two photos and a map location. On start it reads the cached OidInfo. With no cache it
 * builds an editable form through initViews; with a cache, bindOidInfo fills the form and locks or
 * reopens it according to reviewedStatus. A local draft file, written by the save button after the
 * picked photos upload, is read back over the form on every start. Submitting validates, uploads
 * the license and then the storefront image, then creates or updates the station and deletes the
 * draft.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.amap.api.maps.model.LatLng
import com.wellano.operations.R
import com.wellano.operations.dialog.MessageDialogs
import com.wellano.operations.storage.StoragePaths
import com.wellano.operations.api.JsonResultCallbacks
import com.wellano.operations.api.OidCallbacks
import com.wellano.operations.api.ProvincesCityCallbacks
import com.wellano.operations.api.StationTypeCallbacks
import com.wellano.operations.api2.ImageUploader
import com.wellano.operations.api2.OilStationRepository
import com.wellano.operations.api2.OilTypeApi
import com.wellano.operations.api2.PhoneValidator
import com.wellano.operations.api2.ProvinceCityApi
import com.wellano.operations.api2.TipViewHelper
import com.wellano.operations.model.KVObject
import com.wellano.operations.model.ProvincesCity
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.station.StationType
import com.wellano.operations.service.RefreshDataService
import com.wellano.operations.utils.ImageViewUtils
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.refresh.RefreshDispatcher
import com.pelmelin.support.refresh.RefreshListener
import com.pelmelin.support.refresh.SupportInfo
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textColor
import org.json.JSONObject

@ActivityOptions
@SupportInfo(1)
class OidInfoActivity : OperatorProgressActivity(), RefreshListener {
    /**
     * Filled asynchronously by loadSelectionLists; stationTypeIndex points into it when the form
     * is submitted.
     */
    private var stationTypes = ArrayList<StationType>()
    /**
     * Each level is replaced when its parent is picked, and a dialog's position indexes straight
     * into the list it was built from.
     */
    private var provinces = ArrayList<ProvincesCity>()
    private var cities = ArrayList<ProvincesCity>()
    private var districts = ArrayList<ProvincesCity>()
    /**
     * These two flags gate the city and district rows, so those dialogs open only after a parent
     * has been chosen in this session.
     */
    private var provinceSelected = false
    private var citySelected = false
    /**
     * These tell the save button which photos to upload. Picking a photo sets them, and so does
     * restoring a draft that holds a photo URL.
     */
    private var mentouPicked = false
    private var businessLicensePicked = false
    /**
     * Stays (0,0) until the map picker returns or fillForm parses the cached "lat,lng" text. It is
     * sent as "lat,lng".
     */
    private var location = LatLng(0.0, 0.0)
    /**
     * Filled with four entries by restoreFormFromDisk; the value of the entry at natureIndex is
     * what gets submitted.
     */
    private var typeOptions = ArrayList<KVObject<String, Int>>()
    /**
     * Set only after a successful create or update, so onRetry closes the screen only once the
     * data has been accepted.
     */
    private var shouldFinish = false

    /**
     * Any refresh event, whatever its url or response, re-reads the cache and repeats the same
     * cached-or-fresh choice that restoreFormFromDisk makes at start.
     */
    override fun onEvent(url: Int, response: Any?) {
        val cache = OidInfo.readCacheData()
        if (cache == null) {
            initViews()
        } else {
            val saveView = findViewById<View>(R.id.oidinfo_button_save)
            saveView.visibility = View.INVISIBLE
            bindOidInfo(cache)
        }
    }

    /**
     * Camera state is restored before the form is built, so a camera result that arrives after the
     * activity is recreated still knows its file and target slot.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_oidinfo)
        val titleView = findViewById<TextView>(R.id.titlebar_text)
        titleView.text = ""
        savedInstanceState?.let {
            // The key must match the one written in onSaveInstanceState.
            it.getParcelable<Uri>("OidInfoActivity::cameraUri")?.let { uri -> cameraResultUri = uri }
            imageTarget = it.getInt("OidInfoActivity::imageTarget")
        }
        restoreFormFromDisk()
        // The listener is registered here and removed in onDestroy, so onEvent can rebind the form
        // only while this activity exists.
        RefreshDispatcher.getInstance().register(this)
    }

    override fun onDestroy() {
        RefreshDispatcher.getInstance().unregister(this)
        super.onDestroy()
    }

    /**
     * Restores in three steps: the nature options, then the cached or fresh form, then the draft
     * file if one exists. The draft is applied last, so its values overwrite any cached values
     * shown for the same fields.
     */
    private fun restoreFormFromDisk() {
        // Option values 0 to 3 match their positions, so picking position 2 later submits "2".
        typeOptions.add(KVObject.makeMutableObject("", 0))
        typeOptions.add(KVObject.makeMutableObject("", 1))
        typeOptions.add(KVObject.makeMutableObject("", 2))
        typeOptions.add(KVObject.makeMutableObject("", 3))
        val cache = OidInfo.readCacheData()
        if (cache == null) {
            initViews()
        } else {
            val saveView = findViewById<TextView>(R.id.oidinfo_button_save)
            saveView.visibility = View.INVISIBLE
            bindOidInfo(cache)
        }
        // The path resolves to the draft file under /data/data/<package>, the same path that
        // saveDraft writes and a successful submit deletes.
        if (File("/data/data/" + packageName + "" + DRAFT).exists()) {
            val fileInputStream = FileInputStream("/data/data/" + packageName + "" + DRAFT)
            val objectInputStream = ObjectInputStream(fileInputStream)
            // The file holds the HashMap<String, String> that saveDraft serialized, so the
            // unchecked cast matches what was written.
            val map = objectInputStream.readObject() as Map<String, String>
            objectInputStream.close()
            val oidname_text = findViewById<EditText>(R.id.oidinfo_oidname_text)
            oidname_text.setText(map[""])
            val oidinfo_type_text = findViewById<TextView>(R.id.oidinfo_type_text)
            oidinfo_type_text.setText(map[""])
            val oidinfo_xingzhi_text = findViewById<TextView>(R.id.oidinfo_xingzhi_text)
            oidinfo_xingzhi_text.setText(map[""])
            val hetongyonghu_check = findViewById<CheckBox>(R.id.oidinfo_hetongyonghu_check)
            // saveDraft stores the checkbox as Boolean.toString, so only the exact text "true"
            // checks it again.
            hetongyonghu_check.isChecked = map["是否为合同用户"] == "true"
            val sheng_text = findViewById<TextView>(R.id.oidinfo_sheng_text)
            sheng_text.setText(map[""])
            val shi_text = findViewById<TextView>(R.id.oidinfo_shi_text)
            shi_text.setText(map[""])
            val qu_text = findViewById<TextView>(R.id.oidinfo_qu_text)
            qu_text.setText(map[""])
            val address = findViewById<EditText>(R.id.oidinfo_address)
            address.setText(map[""])
            val telephone = findViewById<EditText>(R.id.oidinfo_phone)
            telephone.setText(map[""])
            val email = findViewById<EditText>(R.id.oidinfo_emil)
            email.setText(map[""])
            val imgUrl = map[""]
            // An empty value means the draft was saved without that photo. A stored URL is shown
            // and also counts as picked for the next save.
            if (imgUrl != "") {
                val mentou = findViewById<ImageView>(R.id.oidinfo_mentou)
                loadImage(imgUrl!!, mentou)
                mentouPicked = true
            }
            val yingyezhizhao_num = findViewById<EditText>(R.id.oidinfo_threeisnumber)
            yingyezhizhao_num.setText(map[""])
            val yingyezhizhao_imgPath = map[""]
            if (yingyezhizhao_imgPath != "") {
                val ivInfo = findViewById<ImageView>(R.id.oidinfo_zhizhao)
                loadImage(yingyezhizhao_imgPath!!, ivInfo)
                businessLicensePicked = true
            }
            val fuzerenname = findViewById<EditText>(R.id.oidinfo_fuzerenname)
            fuzerenname.setText(map[""])
            val fuzerenphone = findViewById<EditText>(R.id.oidinfo_fuzerenphone)
            fuzerenphone.setText(map[""])
        }
    }

    /**
     * Does nothing until a submission has succeeded; after that it closes the screen.
     */
    override fun onRetry() {
        if (shouldFinish) {
            finish()
        } else {
            return
        }
    }

    /**
     * Starts the async list loads, wires every row's click handler, then hides the error line.
     * setupPresenters and setupDefaults have empty bodies.
     */
    private fun initViews() {
        loadSelectionLists()
        setupPresenters()
        setupClickListeners()
        setupDefaults()
        hideError()
    }

    /**
     * Picks one of three treatments according to reviewedStatus. The form can be locked with the
     * button kept but answering only with a waiting toast, locked with the button hidden, or
     * reopened for editing with a rejection message and resubmission as an update. In every case
     * the error text colour is set afterwards.
     */
    private fun bindOidInfo(info: OidInfo) {
        if (info.reviewedStatus == "") {
            val btnView = findViewById<TextView>(R.id.oidinfo_button)
            btnView.text = "审核中，请耐心等待"
            showError("")
            setFormEnabled(false)
            // fillForm runs next and sets the same checkbox from sfhtkh, so the value from sfhtkh
            // is the one that stays shown.
            findViewById<CheckBox>(R.id.oidinfo_hetongyonghu_check)
                .isChecked = info.htkh == "1"
            fillForm(info)
            // fillForm does not touch the nature text, so it is set here from the cache.
            findViewById<TextView>(R.id.oidinfo_xingzhi_text)
                .setText(info.nature)
            // Replaces the submit listener, so in this state the button only shows a toast.
            findViewById<TextView>(R.id.oidinfo_button).onClick {
                showToast("请耐心等待审核通过")
            }
        } else if (info.reviewedStatus == "") {
            showError("")
            val btnView = findViewById<TextView>(R.id.oidinfo_button)
            btnView.text = "审核中，请耐心等待"
            findViewById<TextView>(R.id.oidinfo_button).visibility = View.GONE
            setFormEnabled(false)
            findViewById<CheckBox>(R.id.oidinfo_hetongyonghu_check)
                .isChecked = info.htkh == "1"
            fillForm(info)
            findViewById<TextView>(R.id.oidinfo_xingzhi_text)
                .setText(info.nature)
        } else if (info.reviewedStatus == "") {
            val btnView = findViewById<TextView>(R.id.oidinfo_button)
            btnView.text = ""
            showError("认证不通过,请修改信息重新提交")
            // The order matters. clearForm and initViews reset the fields and rewire the
            // listeners, including a create-style submit. fillForm then refills the fields, and
            // the final onClick replaces the submit listener so that this button sends an update.
            setFormEnabled(true)
            clearForm()
            initViews()
            fillForm(info)
            setupClickListeners()
            btnView.onClick {
                validateAndSubmit(true)
            }
        }
        // The ARGB value is written as a Long because it exceeds Int.MAX_VALUE, and toInt keeps
        // its bit pattern as a colour int.
        findViewById<TextView>(R.id.oidinfo_errormsg)
            .textColor = 0xfffc807bL.toInt()
    }

    /**
     * The province, city, district and location placeholders set here are the exact texts
     * validateAndSubmit compares against, so changing one here needs the same change there. Both
     * photos go back to the default mipmap.
     */
    private fun clearForm() {
        findViewById<EditText>(R.id.oidinfo_oidname_text).setText("")
        findViewById<TextView>(R.id.oidinfo_type_text).setText("")
        findViewById<TextView>(R.id.oidinfo_xingzhi_text).setText("")
        findViewById<TextView>(R.id.oidinfo_sheng_text).setText("设置油站所在的省份")
        findViewById<TextView>(R.id.oidinfo_shi_text).setText("设置油站所在的城市")
        findViewById<TextView>(R.id.oidinfo_qu_text).setText("设置油站所在区县")
        findViewById<EditText>(R.id.oidinfo_address).setText("")
        findViewById<EditText>(R.id.oidinfo_phone).setText("")
        findViewById<EditText>(R.id.oidinfo_emil).setText("")
        findViewById<ImageView>(R.id.oidinfo_mentou)
            .setImageResource(R.mipmap.ic_guzhangzhaopian)
        findViewById<EditText>(R.id.oidinfo_threeisnumber).setText("")
        findViewById<ImageView>(R.id.oidinfo_zhizhao)
            .setImageResource(R.mipmap.ic_guzhangzhaopian)
        findViewById<EditText>(R.id.oidinfo_fuzerenname).setText("")
        findViewById<EditText>(R.id.oidinfo_fuzerenphone).setText("")
        findViewById<TextView>(R.id.oidinfo_lalo_text).setText("请在地图上选择加油站具体位置")
    }

    /**
     * Copies the cached fields into the form and loads both photos from their stored URLs. It sets
     * neither natureIndex nor the photo-picked flags, so those keep whatever values they had
     * before.
     */
    private fun fillForm(info: OidInfo) {
        findViewById<EditText>(R.id.oidinfo_oidname_text).setText(info.name)
        findViewById<TextView>(R.id.oidinfo_type_text).setText(info.oidTypeName)
        findViewById<CheckBox>(R.id.oidinfo_hetongyonghu_check).isChecked =
            info.sfhtkh == "1"
        findViewById<TextView>(R.id.oidinfo_sheng_text).setText(info.province)
        findViewById<TextView>(R.id.oidinfo_shi_text).setText(info.city)
        findViewById<TextView>(R.id.oidinfo_qu_text).setText(info.area)
        findViewById<EditText>(R.id.oidinfo_address).setText(info.address)
        findViewById<EditText>(R.id.oidinfo_phone).setText(info.telephone)
        findViewById<EditText>(R.id.oidinfo_emil).setText(info.email)
        val imgUrl: String = info.imgUrl
        loadImage(imgUrl, findViewById<ImageView>(R.id.oidinfo_mentou))
        findViewById<EditText>(R.id.oidinfo_threeisnumber).setText(info.businessLicense_num)
        val businessLicensePath: String = info.businessLicense_imgPath
        loadImage(businessLicensePath, findViewById<ImageView>(R.id.oidinfo_zhizhao))
        findViewById<EditText>(R.id.oidinfo_fuzerenname).setText(info.master)
        findViewById<EditText>(R.id.oidinfo_fuzerenphone).setText(info.masterPhone)
        findViewById<TextView>(R.id.oidinfo_lalo_text).setText("点击查看具体位置")
        // the text says a location is set: it is the station's own until the map gives another
        val lalo = info.latitudeAndLongitude.split(",")
        // For example, "30.5,114.3" becomes LatLng(30.5, 114.3). Any other number of
        // comma-separated parts leaves location unchanged.
        if (lalo.size == 2) location = LatLng(lalo[0].toDouble(), lalo[1].toDouble())
        setupLocationClick()
    }

    /**
     * Lets the location text itself open the map picker, so it also works when bindOidInfo has not
     * called setupClickListeners. The result comes back under REQUEST_CODE.
     */
    private fun setupLocationClick() {
        findViewById<TextView>(R.id.oidinfo_lalo_text).onClick {
            startActivityForResult<SelectLocationActivity>(REQUEST_CODE)
        }
    }

    /**
     * Covers the text fields, the checkbox and the nature row only. The province, city, district,
     * type, location and photo rows keep their enabled state.
     */
    private fun setFormEnabled(enabled: Boolean) {
        findViewById<EditText>(R.id.oidinfo_oidname_text).isEnabled = enabled
        findViewById<EditText>(R.id.oidinfo_address).isEnabled = enabled
        findViewById<EditText>(R.id.oidinfo_phone).isEnabled = enabled
        findViewById<EditText>(R.id.oidinfo_emil).isEnabled = enabled
        findViewById<EditText>(R.id.oidinfo_oidname_text).isEnabled = enabled
        findViewById<EditText>(R.id.oidinfo_threeisnumber).isEnabled = enabled
        findViewById<EditText>(R.id.oidinfo_fuzerenname).isEnabled = enabled
        findViewById<EditText>(R.id.oidinfo_fuzerenphone).isEnabled = enabled
        findViewById<CheckBox>(R.id.oidinfo_hetongyonghu_check).isEnabled = enabled
        findViewById<RelativeLayout>(R.id.oidinfo_xingzhi).isEnabled = enabled
    }

    /**
     * Both loads are asynchronous and each replaces its list when it arrives. Until then, the
     * matching dialog opens with no items.
     */
    private fun loadSelectionLists() {
        stationTypeApi.loadOilTypes(object : StationTypeCallbacks.StationTypeListCallback {
            override fun onStationTypesLoaded(list: ArrayList<StationType>) {
                stationTypes.clear()
                stationTypes.addAll(list)
                // a prefilled form sends the type it shows until another is picked
                val shown = list.indexOfFirst { it.name == findViewById<TextView>(R.id.oidinfo_type_text).text.toString() }
                if (shown != -1) stationTypeIndex = shown
            }
        })
        provinceCityApi.loadProvinces(object : ProvincesCityCallbacks.ProvincesCityResultCallback {
            // The result code is ignored, so whatever list arrives replaces the provinces.
            override fun onProvincesCityResult(code: Int, list: ArrayList<ProvincesCity>) {
                provinces.clear()
                provinces.addAll(list)
            }
        })
    }

    private fun setupPresenters() {}

    private fun setupDefaults() {}

    private fun setupClickListeners() {
        // In the rejected case, bindOidInfo replaces this listener afterwards with the update
        // submit.
        findViewById<TextView>(R.id.oidinfo_button).onClick {
            validateAndSubmit()
        }
        findViewById<RelativeLayout>(R.id.oidinfo_sheng).onClick {
            val provinceSelect = SelectDialog(this@OidInfoActivity)
            provinceSelect.setTitle("选择加油站所在省份")
            for (x in provinces) {
                provinceSelect.addItem(x.name)
            }
            provinceSelect.setListener(object : SelectDialog.OnSelectListener {
                override fun onItemSelected(dialog: SelectDialog, position: Int,
                                             title: String?) {
                    // Position -1 is treated as closing the dialog without a choice; the other
                    // dialogs in this method follow the same convention.
                    if (position == -1) {
                        dialog.dismiss()
                    } else {
                        provinceSelected = true
                        val oidinfo_sheng_text = findViewById<TextView>(R.id.oidinfo_sheng_text)
                        oidinfo_sheng_text.text = title
                        val oidinfo_shi_text = findViewById<TextView>(R.id.oidinfo_shi_text)
                        // A new province puts the city and district back to their placeholders, so
                        // validation fails until both are chosen again.
                        if (oidinfo_shi_text.text != "设置油站所在的城市") {
                            oidinfo_shi_text.text = "设置油站所在的城市"
                        }
                        val oidinfo_qu_text = findViewById<TextView>(R.id.oidinfo_qu_text)
                        if (oidinfo_qu_text.text != "设置油站所在区县") {
                            oidinfo_qu_text.text = "设置油站所在区县"
                        }
                        // The dialog stays open until the cities arrive; it is dismissed inside
                        // the callback.
                        provinceCityApi.loadCitiesByParent(provinces[position].id,
                            object : ProvincesCityCallbacks.ProvincesCityLoadCallback {
                                override fun onProvincesCityLoaded(code: Int, arrayList: ArrayList<ProvincesCity>) {
                                    cities.clear()
                                    cities.addAll(arrayList)
                                    dialog.dismiss()
                                }
                            })
                    }
                }
            })
            provinceSelect.show()
        }
        findViewById<RelativeLayout>(R.id.oidinfo_shi).onClick {
            // The city list is the one loaded for the most recently picked province.
            if (!provinceSelected) {
                showError("请先设置油站所在省份")
                return@onClick
            }
            val cityDialog = SelectDialog(this@OidInfoActivity)
            cityDialog.setTitle("选择加油站所在的城市")
            for (x in cities) {
                cityDialog.addItem(x.name)
            }
            cityDialog.setListener(object : SelectDialog.OnSelectListener {
                override fun onItemSelected(dialog: SelectDialog, position: Int,
                                             title: String?) {
                    if (position == -1) {
                        dialog.dismiss()
                    } else {
                        citySelected = true
                        val oidinfo_shi_text = findViewById<TextView>(R.id.oidinfo_shi_text)
                        oidinfo_shi_text.text = title
                        val oidinfo_qu_text = findViewById<TextView>(R.id.oidinfo_qu_text)
                        if (oidinfo_qu_text.text != "设置油站所在区县") {
                            oidinfo_qu_text.text = "设置油站所在区县"
                        }
                        // The districts are loaded for the picked city. If that city has none, its
                        // own name fills the district text, and the district row then does nothing
                        // (see the check below).
                        provinceCityApi.loadCitiesByParentAsync(cities[position].id,
                            object : ProvincesCityCallbacks.ProvincesCityListCallback {
                                override fun onProvincesCityListLoaded(code: Int, arrayList: ArrayList<ProvincesCity>) {
                                    districts.clear()
                                    districts.addAll(arrayList)
                                    // A city without districts uses its own name as the district
                                    if (districts.size == 0) {
                                        findViewById<TextView>(R.id.oidinfo_qu_text).text = title
                                    }
                                    dialog.dismiss()
                                }
                            })
                    }
                }
            })
            cityDialog.show()
        }
        findViewById<RelativeLayout>(R.id.oidinfo_qu).onClick {
            if (!citySelected) {
                showError("请先设置加油站所在城市")
                return@onClick
            }
            // With no districts loaded there is nothing to choose, so the tap is ignored.
            if (districts.size == 0) return@onClick

            val districtDialog = SelectDialog(this@OidInfoActivity)
            districtDialog.setTitle("选择加油站所在的区县")
            for (x in districts) {
                districtDialog.addItem(x.name)
            }
            districtDialog.setListener(object : SelectDialog.OnSelectListener {
                override fun onItemSelected(dialog: SelectDialog, position: Int,
                                             title: String?) {
                    if (position != -1) {
                        val oidinfo_qu_text = findViewById<TextView>(R.id.oidinfo_qu_text)
                        oidinfo_qu_text.text = title
                    }
                    dialog.dismiss()
                }
            })
            districtDialog.show()
        }
        findViewById<RelativeLayout>(R.id.oidinfo_type).onClick {
            val oidTypeDialog = SelectDialog(this@OidInfoActivity)
            oidTypeDialog.setTitle("选择加油站的类型")
            for (x in stationTypes) {
                oidTypeDialog.addItem(x.name)
            }
            oidTypeDialog.setListener(object : SelectDialog.OnSelectListener {
                override fun onItemSelected(dialog: SelectDialog, position: Int,
                                             title: String?) {
                    if (position != -1) {
                        // This position into stationTypes is what submitCreate and submitUpdate
                        // send as the type id.
                        stationTypeIndex = position
                        val oidinfo_type_text = findViewById<TextView>(R.id.oidinfo_type_text)
                        oidinfo_type_text.text = title
                    }
                    dialog.dismiss()
                }
            })
            oidTypeDialog.show()
        }
        // Opens the map picker; the chosen point comes back through onActivityResult under
        // REQUEST_CODE.
        findViewById<RelativeLayout>(R.id.oidinfo_lalo).onClick {
            startActivityForResult<SelectLocationActivity>(REQUEST_CODE)
        }
        findViewById<ImageView>(R.id.oidinfo_mentou).onClick {
            // Records which photo slot the next camera or gallery result fills: 0 for mentou, 1
            // for zhizhao.
            imageTarget = 0
            showImageSourceDialog("")
        }
        findViewById<ImageView>(R.id.oidinfo_zhizhao).onClick {
            imageTarget = 1
            showImageSourceDialog("")
        }
        findViewById<RelativeLayout>(R.id.oidinfo_xingzhi).onClick {
            val natureDialog = SelectDialog(this@OidInfoActivity)
            natureDialog.setTitle("设置加油站的性质")
            // The dialog shows each option's key, and a pick stores only its position in
            // natureIndex.
            for (x in typeOptions) {
                natureDialog.addItem(x.key)
            }
            natureDialog.setListener(object : SelectDialog.OnSelectListener {
                override fun onItemSelected(dialog: SelectDialog, position: Int,
                                             title: String?) {
                    if (position != -1) {
                        natureIndex = position
                        val oidinfo_xingzhi_text = findViewById<TextView>(R.id.oidinfo_xingzhi_text)
                        oidinfo_xingzhi_text.text = title
                    }
                    dialog.dismiss()
                }
            })
            natureDialog.show()
        }
        // Uploads mentou first if it was picked, then zhizhao if it was picked, then writes the
        // draft with the returned URLs. An unpicked photo gets "". Any non-zero upload code stops
        // the chain through resetAfterAction, and no draft is written.
        findViewById<TextView>(R.id.oidinfo_button_save).onClick {
            showProgress("正在保存，请稍后")
            if (mentouPicked) {
                imageUploader.uploadImage(1,
                    "data:image/png;base64," + ImageViewUtils.getImagePath(
                        findViewById<ImageView>(R.id.oidinfo_mentou)
                    ), object : JsonResultCallbacks.JsonResultCallback {
                        override fun onJsonResult(code: Int, response: String?, json: JSONObject?) {
                            if (code != 0) { resetAfterAction(); return }
                            val mentouUrl = response
                            if (businessLicensePicked) {
                                imageUploader.uploadImage(1,
                                    "data:image/png;base64," + ImageViewUtils.getImagePath(
                                        findViewById<ImageView>(R.id.oidinfo_zhizhao)
                                    ),
                                    object : JsonResultCallbacks.JsonResultCallback {
                                        override fun onJsonResult(code: Int, response: String?, json: JSONObject?) {
                                            if (code != 0) { resetAfterAction(); return }
                                            // Both uploads succeeded, so the draft receives both
                                            // returned URLs.
                                            saveDraft(mentouUrl!!, response!!)
                                        }
                                    })
                            } else {
                                saveDraft(mentouUrl!!, "")
                            }
                        }
                    })
            } else {
                if (businessLicensePicked) {
                    imageUploader.uploadImage(1,
                        "data:image/png;base64," + ImageViewUtils.getImagePath(
                            findViewById<ImageView>(R.id.oidinfo_zhizhao)
                        ), object : JsonResultCallbacks.JsonResultCallback {
                            override fun onJsonResult(code: Int, response: String?, json: JSONObject?) {
                                if (code != 0) { resetAfterAction(); return }
                                saveDraft("", response!!)
                            }
                        })
                } else saveDraft("", "")
            }
        }
    }

    /**
     * Snapshots the visible field texts, the checkbox as "true" or "false" and the two photo URLs
     * into a HashMap. It then serializes that map to the draft file that restoreFormFromDisk reads
     * back.
     */
    private fun saveDraft(mentouUrl: String, licensesUrl: String) {

        val dic = HashMap<String, String>()
        dic[""] =
                    findViewById<EditText>(R.id.oidinfo_oidname_text).text.toString()
        dic[""] =
                    findViewById<TextView>(R.id.oidinfo_type_text).text.toString()
        dic[""] =
                    findViewById<TextView>(R.id.oidinfo_xingzhi_text).text.toString()
        dic["是否为合同用户"] =
                    findViewById<CheckBox>(R.id.oidinfo_hetongyonghu_check).isChecked.toString()
        dic[""] =
                    findViewById<TextView>(R.id.oidinfo_sheng_text).text.toString()
        dic[""] =
                    findViewById<TextView>(R.id.oidinfo_shi_text).text.toString()
        dic[""] =
                    findViewById<TextView>(R.id.oidinfo_qu_text).text.toString()
        dic[""] =
                    findViewById<EditText>(R.id.oidinfo_address).text.toString()
        dic[""] =
                    findViewById<EditText>(R.id.oidinfo_phone).text.toString()
        dic[""] =
                    findViewById<EditText>(R.id.oidinfo_emil).text.toString()
        dic[""] = mentouUrl
        dic[""] =
                    findViewById<EditText>(R.id.oidinfo_threeisnumber).text.toString()
        dic[""] = licensesUrl
        dic[""] =
                    findViewById<EditText>(R.id.oidinfo_fuzerenname).text.toString()
        dic[""] =
                    findViewById<EditText>(R.id.oidinfo_fuzerenphone).text.toString()

        // FileOutputStream replaces any earlier draft at this path rather than appending to it.
        val fileOutputStream = FileOutputStream("/data/data/" + packageName + "" + DRAFT)
        val objectOutputStream = ObjectOutputStream(fileOutputStream)
        objectOutputStream.writeObject(dic)
        objectOutputStream.flush()
        objectOutputStream.close()

        // Reached only after the write, so the progress indicator stays up until the draft is on
        // disk.
        hideProgress()
        showToast("")
    }

    /**
     * Starts at 0, so the first loaded type is sent unless the user picks one or the type text
     * matches a loaded name when the list arrives.
     */
    private var stationTypeIndex: Int = 0
    /**
     * -1 means no nature has been picked; validateAndSubmit refuses to submit in that state.
     */
    private var natureIndex: Int = -1
    private val tipHelper = TipViewHelper.getInstance()
    private val stationTypeApi = OilTypeApi.getInstance()
    private val provinceCityApi = ProvinceCityApi.getInstance()
    private val phoneValidator = PhoneValidator.getInstance()
    private val imageUploader = ImageUploader.getInstance()
    private val oilStationRepository = OilStationRepository.getInstance()

    /**
     * Shows the message through the tip helper and reveals the divider line; hideError hides both
     * again.
     */
    override fun showError(message: String) {
        tipHelper.showMessage(findViewById<TextView>(R.id.oidinfo_errormsg), message)
        findViewById<View>(R.id.oidinfo_errormsg_line).visibility = View.VISIBLE
    }

    private fun hideError() {
        findViewById<TextView>(R.id.oidinfo_errormsg).visibility = View.GONE
        findViewById<View>(R.id.oidinfo_errormsg_line).visibility = View.GONE
    }

    /**
     * Position 0 opens the camera and any other position opens the gallery. If the permission is
     * missing, it is only requested, and the user has to choose again after granting it.
     */
    private fun showImageSourceDialog(title: String) {
        val dialog = SelectDialog(this)
        dialog.setTitle(title)
        dialog.addItem("")
        dialog.addItem("")
        dialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog, position: Int, title: String?) {
                if (position == -1) {
                    dialog.dismiss()
                } else {
                    if (position == 0) {
                        if (permissions().isGranted(permissions().cameraCode())) {
                            launchCamera()
                        } else {
                            permissions().requestPermission(permissions().cameraCode())
                        }
                    } else {
                        if (permissions().isGranted(permissions().galleryCode())) {
                            launchGallery()
                        } else {
                            permissions().requestPermission(permissions().galleryCode())
                        }
                    }
                    dialog.dismiss()
                }
            }
        })
        dialog.show()
    }

    /**
     * Set by launchCamera and carried through onSaveInstanceState, because the camera writes into
     * this Uri and the result intent does not return it.
     */
    private lateinit var cameraResultUri: Uri

    private fun launchCamera() {
        // The photo file lives in external storage under img/ with a millisecond timestamp name.
        // FileProvider turns it into a content Uri that the camera app is allowed to write to.
        cameraResultUri = FileProvider.getUriForFile(this, "com.wellano.operations.provider",
            StoragePaths.getExternalFile("img/" + System.currentTimeMillis() + ".png"))
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraResultUri)
        startActivityForResult(intent, REQUEST_CODE_WITH_OUTER_CAMERA)
    }

    private fun launchGallery() {
        val intent = Intent()
        intent.action = Intent.ACTION_GET_CONTENT
        intent.type = "image/*"
        startActivityForResult(intent, REQUEST_CODE_WITH_OUTER_PHOTOALBUM)
    }

    /**
     * Only explains a denial. A grant does not launch the camera or gallery by itself.
     */
    override fun onPermissionResult(requestCode: Int, granted: Boolean) {
        if (requestCode == permissions().cameraCode()) {
            if (!granted) MessageDialogs.showDialog(this, "")
        } else if (requestCode == permissions().galleryCode()) {
            if (!granted) MessageDialogs.showDialog(this, "")
        }
    }

    /**
     * Any value other than 1 resolves to the mentou view, including the initial -1.
     */
    private var imageTarget: Int = -1
    private fun currentImageView(): ImageView {
        return when (imageTarget) {
            0 -> findViewById(R.id.oidinfo_mentou)
            1 -> findViewById(R.id.oidinfo_zhizhao)
            else -> findViewById(R.id.oidinfo_mentou)
        }
    }

    // The camera may outlive this process: the photo's address and slot come back with the state
    override fun onSaveInstanceState(outState: Bundle?) {
        // The isInitialized check avoids reading the lateinit before any photo has been taken,
        // which would throw.
        if (::cameraResultUri.isInitialized) outState?.putParcelable("OidInfoActivity::cameraUri", cameraResultUri)
        outState?.putInt("OidInfoActivity::imageTarget", imageTarget)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE -> {
                // A cancelled or empty result leaves location and its text unchanged.
                if (data == null) return
                if (resultCode != Activity.RESULT_OK) return
                // A missing extra falls back to 0.0.
                val lat = data.getDoubleExtra("SelectLocationActivity::lalongResult::lat", 0.0)
                val lng = data.getDoubleExtra("SelectLocationActivity::lalongResult::lng", 0.0)
                // Replacing the placeholder text is what lets the location check in
                // validateAndSubmit pass.
                findViewById<TextView>(R.id.oidinfo_lalo_text).setText("")
                location = LatLng(lat, lng)
            }
            REQUEST_CODE_WITH_OUTER_CAMERA -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (cameraResultUri != null) {
                        // The slot from imageTarget decides which flag is set: 0 marks mentou, and
                        // any other value marks the business license.
                        if (imageTarget == 0) mentouPicked = true else businessLicensePicked = true
                        val view = currentImageView()
                        view.setTag(R.string.app_name, cameraResultUri)
                        loadUri(cameraResultUri, view)
                    }
                }
            }
            REQUEST_CODE_WITH_OUTER_PHOTOALBUM -> {
                if (resultCode == Activity.RESULT_OK && data?.data != null) {
                    currentImageView().setTag(R.string.app_name, data!!.data)
                    // Gallery images are loaded cropped, unlike camera photos, which loadUri shows
                    // from the written file.
                    loadUriCropped(data.data!!, currentImageView())
                    if (imageTarget == 0) mentouPicked = true else businessLicensePicked = true
                }
            }
        }
    }

    /**
     * Checks the fields in screen order and stops at the first failure, showing its message.
     * Nothing is uploaded until every check passes. isUpdate chooses between submitUpdate and
     * submitCreate.
     */
    private fun validateAndSubmit(isUpdate: Boolean = false) {
        if (findViewById<EditText>(R.id.oidinfo_oidname_text).text.isEmpty()) {
            showError("加油站名称不能为空")
            return
        }
        if (findViewById<TextView>(R.id.oidinfo_type_text).text == "") {
            showError("加油站类型不能为空")
            return
        }
        if (findViewById<TextView>(R.id.oidinfo_sheng_text).text == "设置油站所在的省份") {
            showError("加油站省份不能为空")
            return
        }
        if (findViewById<TextView>(R.id.oidinfo_shi_text).text == "设置油站所在的城市") {
            showError("加油站城市不能为空")
            return
        }
        val districtText = findViewById<TextView>(R.id.oidinfo_qu_text).text
        // Two district texts count as unset: the reset placeholder used by clearForm and the
        // dialogs, and the district dialog's title text.
        if (districtText == "选择加油站所在的区县" || districtText == "设置油站所在区县") {
            showError("加油站区县不能为空")
            return
        }
        if (findViewById<EditText>(R.id.oidinfo_address).text.isEmpty()) {
            showError("加油站详细地址不完整")
            return
        }
        if (findViewById<EditText>(R.id.oidinfo_fuzerenname).text.isEmpty()) {
            showError("负责人姓名不能为空")
            return
        }
        // The validator is given the EditText itself rather than its text. Only the manager's
        // phone is checked; the station phone and email are not.
        val phoneValid = phoneValidator.isPhoneValid(findViewById<EditText>(R.id.oidinfo_fuzerenphone))
        if (!phoneValid) {
            showError("负责人联系电话不能为空")
            return
        }
        if (findViewById<TextView>(R.id.oidinfo_lalo_text).text == "请在地图上选择加油站具体位置") {
            showError("请在地图上选择加油站具体位置")
            return
        }
        // The nature options' texts are emptied, so the pick is told by its position, not its text.
        if (natureIndex == -1) {
            showError("加油站性质不能为空")
            return
        }
        hideError()
        if (!isUpdate) submitCreate() else submitUpdate()
    }

    /**
     * Runs three steps in sequence: upload zhizhao, then upload mentou, then save the station.
     * Each step starts only from the previous callback. Both photos are uploaded whether or not
     * they were picked, and any non-zero upload code stops the chain through resetAfterAction.
     */
    private fun submitCreate() {
        showProgress("正在上传营业执照，请稍后")
        imageUploader.uploadImage(1,
            "data:image/png;base64," + ImageViewUtils.getImagePath(findViewById<ImageView>(R.id.oidinfo_zhizhao)),
        object : JsonResultCallbacks.JsonResultCallback {
            override fun onJsonResult(code: Int, response: String?, json: JSONObject?) {
                if (code != 0) { resetAfterAction(); return }
                val licensesUrl = response
                showMessage("正在上传门头照片，请稍后")
                imageUploader.uploadImage(8,
                    "data:image/png;base64," + ImageViewUtils.getImagePath(findViewById<ImageView>(R.id.oidinfo_mentou)),
                object : JsonResultCallbacks.JsonResultCallback {
                    override fun onJsonResult(code: Int, response: String?, json: JSONObject?) {
                        if (code != 0) { resetAfterAction(); return }
                        val mentouUrl = response
                        showMessage("正在更新信息，请稍后")
                        val oidName = findViewById<EditText>(R.id.oidinfo_oidname_text).text.toString()
                        val oidEmail = findViewById<EditText>(R.id.oidinfo_emil).text.toString()
                        // The index points into the list loaded by loadSelectionLists, set either
                        // by the type dialog or by matching the shown type name.
                        val oidTypeId = stationTypes[stationTypeIndex].id
                        val oidTypeIsTongyong = if (findViewById<CheckBox>(R.id.oidinfo_hetongyonghu_check).isChecked) "1" else "0"
                        val oidProvince = findViewById<TextView>(R.id.oidinfo_sheng_text).text.toString()
                        val oidCity = findViewById<TextView>(R.id.oidinfo_shi_text).text.toString()
                        val oidArea = findViewById<TextView>(R.id.oidinfo_qu_text).text.toString()
                        val oidAddress = findViewById<EditText>(R.id.oidinfo_address).text.toString()
                        val oidTel = findViewById<EditText>(R.id.oidinfo_phone).text.toString()
                        // Sends the option's value rather than its position. With the options
                        // filled 0 to 3 these are equal, so position 2 sends "2".
                        val oidNature = typeOptions[natureIndex].value.toString()
                        val oidExecuteNumber = findViewById<EditText>(R.id.oidinfo_threeisnumber).text.toString()
                        val oidExecuteImg = licensesUrl
                        val oidMasterName = findViewById<EditText>(R.id.oidinfo_fuzerenname).text.toString()
                        val oidMasterTel = findViewById<EditText>(R.id.oidinfo_fuzerenphone).text.toString()
                        oilStationRepository.saveOilStation(oidName, oidEmail, oidTypeId,
                            oidTypeIsTongyong, oidProvince, oidCity, oidArea, oidAddress, oidTel, oidNature,
                            oidExecuteNumber, oidExecuteImg, oidMasterName, oidMasterTel, mentouUrl,
                            location.latitude.toString() + "," + location.longitude.toString(),
                            object : OidCallbacks.OidResultCallback {
                                override fun onOidResult(code: Int, message: String?) {
                                    if (code == 0) {
                                        // From here, onRetry closes the screen, and the user info
                                        // refresh lets the newly registered station reach the
                                        // cache.
                                        shouldFinish = true
                                        RefreshDataService.enqueueRefresh(this@OidInfoActivity,
                                            "RefreshDateService::UpdateUserInfo")
                                        hideProgress()
                                        showToast("")
                                        val btnSave = findViewById<TextView>(R.id.oidinfo_button)
                                        btnSave.setText("")
                                        val btnClick = findViewById<TextView>(R.id.oidinfo_button)
                                        btnClick.onClick { showToast("请耐心等待审核通过") }
                                        // Deleting the draft makes the next start show the cached
                                        // data instead of these local edits.
                                        if (File("/data/data/" + packageName + "" + DRAFT).exists()) {
                                            val file = File("/data/data/" + packageName + "" + DRAFT)
                                            file.delete()
                                        }
                                    } else {
                                        hideProgress()
                                        showErrorTip(message)
                                    }
                                }
                            })
                    }
                })
            }
        })
    }

    /**
     * Follows the same upload-then-save sequence as submitCreate. The station id comes from the
     * cached OidInfo, and the request is sent through updateOilStation. On success, the form is
     * also locked.
     */
    private fun submitUpdate() {
        showProgress("正在上传营业执照，请稍后")
        imageUploader.uploadImage(1,
            "data:image/png;base64," + ImageViewUtils.getImagePath(findViewById<ImageView>(R.id.oidinfo_zhizhao)),
        object : JsonResultCallbacks.JsonResultCallback {
            override fun onJsonResult(code: Int, response: String?, json: JSONObject?) {
                if (code != 0) { resetAfterAction(); return }
                val licensesUrl = response
                showMessage("正在上传门头照片，请稍后")
                imageUploader.uploadImage(8,
                    "data:image/png;base64," + ImageViewUtils.getImagePath(findViewById<ImageView>(R.id.oidinfo_mentou)),
                object : JsonResultCallbacks.JsonResultCallback {
                    override fun onJsonResult(code: Int, response: String?, json: JSONObject?) {
                        if (code != 0) { resetAfterAction(); return }
                        val mentouUrl = response
                        showMessage("正在更新信息，请稍后")
                        // This re-reads the cache that bindOidInfo was given when it opened the
                        // form for resubmission.
                        val oidInfo: OidInfo = OidInfo.readCacheData()
                        val oidId = oidInfo.id
                        val oidName = findViewById<EditText>(R.id.oidinfo_oidname_text).text.toString()
                        val oidEmail = findViewById<EditText>(R.id.oidinfo_emil).text.toString()
                        val oidTypeId = stationTypes[stationTypeIndex].id
                        val oidTypeIsTongyong = if (findViewById<CheckBox>(R.id.oidinfo_hetongyonghu_check).isChecked) "1" else "0"
                        val oidProvince = findViewById<TextView>(R.id.oidinfo_sheng_text).text.toString()
                        val oidCity = findViewById<TextView>(R.id.oidinfo_shi_text).text.toString()
                        val oidArea = findViewById<TextView>(R.id.oidinfo_qu_text).text.toString()
                        val oidAddress = findViewById<EditText>(R.id.oidinfo_address).text.toString()
                        val oidTel = findViewById<EditText>(R.id.oidinfo_phone).text.toString()
                        val oidNature = typeOptions[natureIndex].value.toString()
                        val oidExecuteNumber = findViewById<EditText>(R.id.oidinfo_threeisnumber).text.toString()
                        val oidExecuteImg = licensesUrl
                        val oidMasterName = findViewById<EditText>(R.id.oidinfo_fuzerenname).text.toString()
                        val oidMasterTel = findViewById<EditText>(R.id.oidinfo_fuzerenphone).text.toString()
                        oilStationRepository.updateOilStation(oidId, oidName, oidEmail, oidTypeId,
                            oidTypeIsTongyong, oidProvince, oidCity, oidArea, oidAddress, oidTel, oidNature,
                            oidExecuteNumber, oidExecuteImg, oidMasterName, oidMasterTel, mentouUrl,
                            location.latitude.toString() + "," + location.longitude.toString(),
                            object : OidCallbacks.OidResultCallback {
                                override fun onOidResult(code: Int, message: String?) {
                                    if (code == 0) {
                                        shouldFinish = true
                                        RefreshDataService.enqueueRefresh(this@OidInfoActivity, "RefreshDateService::UpdateUserInfo")
                                        hideProgress()
                                        // Locks the form, since the resubmitted data is now
                                        // awaiting review.
                                        setFormEnabled(false)
                                        showToast("")
                                        findViewById<TextView>(R.id.oidinfo_button).setText("")
                                        val btnClick = findViewById<TextView>(R.id.oidinfo_button)
                                        btnClick.onClick { showToast("请耐心等待审核通过") }
                                        if (File("/data/data/" + packageName + "" + DRAFT).exists()) {
                                            val file = File("/data/data/" + packageName + "" + DRAFT)
                                            file.delete()
                                        }
                                    } else {
                                        hideProgress()
                                        showErrorTip(message)
                                    }
                                }
                            })
                    }
                })
            }
        })
    }

    /**
     * Shared by every upload failure: it clears the progress indicator and shows the error line so
     * that the user can try again.
     */
    private fun resetAfterAction() {
        hideProgress()
        showError("")
    }

    companion object {
        /**
         * REQUEST_CODE is the map picker's request code. The other two separate the camera result
         * from the gallery result in onActivityResult.
         */
        private const val REQUEST_CODE = 115
        private const val REQUEST_CODE_WITH_OUTER_CAMERA = 1
        private const val REQUEST_CODE_WITH_OUTER_PHOTOALBUM = 2
        // The draft's file inside the app folder: with the emptied name alone the path was the folder itself.
        private const val DRAFT = "/OidInfoActivity.draft"
    }
}
