/*
 * Runs a fault-order form: the user picks a piece of equipment and an impact answer, types a
 * description and attaches up to three photos, then submits. The same form also shows an order
 * passed in through the intent, with its fields disabled. onCreate starts an async equipment
 * fetch, sizes the photo row, builds the three SelectDialogs, wires up the clicks and then fills
 * in any existing order. Photos go into whichever slot the user tapped, tracked by currentSlot,
 * and arrive through onActivityResult; currentSlot and the camera output Uri are saved with the
 * instance state. On submit the form is validated, each selected photo is uploaded in turn through
 * nested callbacks, the returned paths are joined with commas, and the order is saved through
 * OrderRepository.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.api.EngineerCallbacks.EngineerCallback
import com.wellano.operations.api.EquipmentCallbacks.EquipmentListCallback
import com.wellano.operations.api.JsonResultCallbacks.JsonResultCallback
import com.wellano.operations.api.OrderCallbacks.OrderResultCallback
import com.wellano.operations.api2.EngineerApi
import com.wellano.operations.api2.EquipmentApi
import com.wellano.operations.api2.ImageUploader
import com.wellano.operations.api2.OrderRepository
import com.wellano.operations.dialog.EngineerDialog
import com.wellano.operations.dialog.MessageDialogs
import com.wellano.operations.model.engineer.Engineer
import com.wellano.operations.model.equipment.Equipment
import com.wellano.operations.model.login.UserInfo
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.order.OrderEx
import com.wellano.operations.storage.StoragePaths
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.image.ImageHelper
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onLongClick
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject

/**
 * Activity behind the order form; the three photo slots are driven by the img*State fields, and
 * each slot shows its next one once it holds a photo.
 */
@ActivityOptions(screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
class CreateOrderActivity : OperatorProgressActivity() {
    /**
     * A slot moves to 1 only in onActivityResult, and removeLastPhoto moves it back to 0 or 2;
     * slots 1 and 2 start at 2, so at first only slot 0 is offered.
     */
    private var img0State = 0  // 0-空, 1-已选中, 2-不可选
    private var img1State = 2
    private var img2State = 2
    /**
     * Stays -1 until an image view is tapped; getCurrentImageView treats -1 as slot 0.
     */
    private var currentSlot = -1
    /**
     * Set in launchCamera or restored in onCreate, and it must be set before a camera result is
     * handled, since that branch reads it directly.
     */
    private lateinit var cameraResultUri: Uri
    /**
     * Non-null only when an existing order is being viewed, whether it came from the intent extra
     * or the saved state.
     */
    private var order: OrderEx? = null
    /**
     * Time in milliseconds of the last submit tap, used to ignore taps that come within one second
     * of it.
     */
    private var lastSubmitTime = 0L

    // Dialogs
    private lateinit var imageSelectDialog: SelectDialog
    private lateinit var impactStateDialog: SelectDialog
    private lateinit var selectEquipmentDialog: SelectDialog

    // Repositories
    private val equipmentRepository = EquipmentApi.getInstance()
    private val orderRepository = OrderRepository.getInstance()
    private val imageUploader = ImageUploader.getInstance()
    private val engineerRepository = EngineerApi.getInstance()
    /**
     * Filled by the loadEquipments callback; until that arrives it is empty, and the equipment
     * picker and createOrder see no entries.
     */
    private val equipments = ArrayList<Equipment>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_createorder)
        findViewById<TextView>(R.id.titlebar_text).text = ""
        // Restores the camera Uri and the target slot, so a photo taken while the process was
        // recreated still lands in the slot that was tapped.
        savedInstanceState?.let {
            it.getParcelable<Uri>("CreateOrderActivity::cameraUri")?.let { uri -> cameraResultUri = uri }
            currentSlot = it.getInt("CreateOrderActivity::currentSlot")
        }

        loadEquipments()
        setupImageLayout()
        setupDialogsAndImages()
        setupClickListeners()
        bindEngineerView()
        refreshEquipmentName()
        // Runs last, so the values and disabled states of an existing order override the defaults
        // set by refreshEquipmentName.
        populateOrder(savedInstanceState)
    }

    // --- Order ---

    private fun populateOrder(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            order = it.getParcelable("CreateOrderActivity::Order")
        }
        // The extra is read after the saved copy, so it wins; when the intent has no such extra,
        // order goes back to null.
        intent?.let {
            order = it.getParcelableExtra("CreateOrderActivity::Order")
        }
        // Only statuses 0, 5 and 10 change the title and button text, and only 5 and 10 fetch the
        // engineer; any other status leaves them unchanged.
        order?.let { o ->
            when (o.status) {
                0 -> setStatusText("")
                5 -> {
                    setStatusText("工程师已接单，请耐心等待")
                    loadEngineer(o.engineerID)
                }
                10 -> {
                    setStatusText("工程师已出发，请耐心等待工程师上门")
                    loadEngineer(o.engineerID)
                }
            }
            findViewById<TextView>(R.id.createorder_yingxiang_text).text = o.influenceoperation
            findViewById<RelativeLayout>(R.id.createorder_yingxiang).isEnabled = false
            findViewById<TextView>(R.id.createorder_shebei_text).text = o.equiName
            findViewById<RelativeLayout>(R.id.createorder_shebei).isEnabled = false
            findViewById<EditText>(R.id.createorder_miaoshu).setText(o.description)
            findViewById<EditText>(R.id.createorder_miaoshu).isEnabled = false

            val imageViews = arrayListOf(
                findViewById<ImageView>(R.id.createorder_img0),
                findViewById<ImageView>(R.id.createorder_img1),
                findViewById<ImageView>(R.id.createorder_img2)
            )
            // One view is shown per image, so makeImageList must return at most three entries or
            // the indexing goes past the three views.
            val images = o.makeImageList()
            for (i in 0 until images.size) {
                imageViews[i].visibility = View.VISIBLE
                loadImage(images[i], imageViews[i])
            }
            // With no images, all three slots are hidden and the whole photo row is empty.
            if (images.isEmpty()) {
                imageViews.forEach { it.visibility = View.GONE }
            }
        }
    }

    /**
     * Also replaces the submit button's click handler with an empty one, so in view mode tapping
     * the button does nothing.
     */
    private fun setStatusText(text: String) {
        findViewById<TextView>(R.id.titlebar_text).text = text
        findViewById<TextView>(R.id.createorder_sendorder).text = text
        findViewById<TextView>(R.id.createorder_sendorder).onClick { }
    }

    /**
     * The engineer badge appears and opens an EngineerDialog on tap only after the callback
     * delivers the engineer.
     */
    private fun loadEngineer(engineerId: String) {
        engineerRepository.getEngineerInfo(engineerId, object : EngineerCallback {
            override fun onEngineerLoaded(engineer: Engineer) {
                findViewById<TextView>(R.id.createorder_engiimg).visibility = View.VISIBLE
                findViewById<TextView>(R.id.createorder_engiimg).onClick {
                    EngineerDialog(this@CreateOrderActivity, engineer).show()
                }
            }
        })
    }

    // --- Equipment ---

    private fun refreshEquipmentName() {
        // Pre-fills the first equipment name when the list is already loaded, which is the name
        // createOrder later matches against.
        if (equipments.size != 0) {
            findViewById<TextView>(R.id.createorder_shebei_text).text = equipments[0].name
        } else {
            findViewById<TextView>(R.id.createorder_shebei_text).text = ""
        }
        // INVISIBLE rather than GONE keeps the badge's space in the layout until loadEngineer
        // shows it.
        findViewById<TextView>(R.id.createorder_engiimg).visibility = View.INVISIBLE
    }

    private fun loadEquipments() {
        // Without cached oid data nothing is fetched, the list stays empty and the equipment
        // picker has no items.
        if (OidInfo.readCacheData() == null) return
        val oil = OidInfo.readCacheData()
        equipmentRepository.getEquipmentsByOilId(oil.id, object : EquipmentListCallback {
            override fun onEquipmentLoaded(equs: ArrayList<Equipment>) {
                equipments.clear()
                equipments.addAll(equs)
            }
        })
    }

    // --- Dialogs & Click Listeners ---

    private fun setupClickListeners() {
        // The picker items are rebuilt from the current list on every tap, so equipment that
        // arrives after onCreate still shows up.
        findViewById<RelativeLayout>(R.id.createorder_shebei).onClick {
            selectEquipmentDialog.clearItems()
            equipments.forEach { selectEquipmentDialog.addItem(it.name) }
            selectEquipmentDialog.show()
        }
        findViewById<RelativeLayout>(R.id.createorder_yingxiang).onClick { impactStateDialog.show() }
        findViewById<TextView>(R.id.createorder_sendorder).onClick { onSubmitClicked() }
        findViewById<TextView>(R.id.createorder_shoufeibiaozhun).onClick {
            // Request code 121 isn't handled in onActivityResult, so the web view's result is
            // ignored.
            startActivityForResult<WebViewActivity>(121, "WebViewActivity::url" to "", "WebViewActivity::title" to "")
        }
    }

    /** Initialize dialogs (image source, impact state, equipment picker) and image view click handlers. */
    private fun setupDialogsAndImages() {
        // Image source dialog
        imageSelectDialog = SelectDialog(this)
        imageSelectDialog.setTitle("")
        imageSelectDialog.addItem("")
        imageSelectDialog.addItem("")
        imageSelectDialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog?, index: Int, value: String?) {
                // An index of -1 is treated as no choice; index 0 opens the camera path and any
                // other index opens the gallery path in choosePhotoSource.
                if (index != -1) choosePhotoSource(index)
                imageSelectDialog.dismiss()
            }
        })

        // Impact state dialog
        impactStateDialog = SelectDialog(this)
        impactStateDialog.setTitle("本次故障是否影响正常运营？")
        impactStateDialog.addItem("")
        impactStateDialog.addItem("")
        impactStateDialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog?, index: Int, value: String?) {
                if (index != -1) {
                    // Only the displayed text is kept, and createOrder later derives the influence
                    // flag from this text view.
                    findViewById<TextView>(R.id.createorder_yingxiang_text).text = value
                }
                impactStateDialog.dismiss()
            }
        })

        // Equipment selection dialog
        selectEquipmentDialog = SelectDialog(this)
        selectEquipmentDialog.setTitle("选择出现故障的设备")
        selectEquipmentDialog.setListener(object : SelectDialog.OnSelectListener {
            override fun onItemSelected(dialog: SelectDialog?, index: Int, value: String?) {
                if (index != -1) {
                    // createOrder matches this name back to an Equipment, and when names repeat
                    // the first match in the list is used.
                    findViewById<TextView>(R.id.createorder_shebei_text).text = value
                }
                selectEquipmentDialog.dismiss()
            }
        })

        // Image slot 0
        findViewById<ImageView>(R.id.createorder_img0).onClick {
            // The slot is recorded before the source dialog opens, so the later activity result
            // knows which view to fill.
            currentSlot = 0
            imageSelectDialog.show()
        }
        // A long press on any slot removes the highest filled photo, not necessarily the one
        // pressed.
        findViewById<ImageView>(R.id.createorder_img0).onLongClick { removeLastPhoto() }

        // Image slot 1
        findViewById<ImageView>(R.id.createorder_img1).onClick {
            currentSlot = 1
            imageSelectDialog.show()
        }
        findViewById<ImageView>(R.id.createorder_img1).onLongClick { removeLastPhoto() }

        // Image slot 2
        findViewById<ImageView>(R.id.createorder_img2).onClick {
            currentSlot = 2
            imageSelectDialog.show()
        }
        findViewById<ImageView>(R.id.createorder_img2).onLongClick { removeLastPhoto() }
    }

    // --- Image Layout & Loading ---

    private fun setupImageLayout() {
        val imageLayout = findViewById<LinearLayout>(R.id.createorder_imagelayout)
        val params = imageLayout.layoutParams
        // The row height is one third of the screen width; for example, 1080 px gives 360.
        params.height = resources.displayMetrics.widthPixels / 3
        imageLayout.layoutParams = params

        resizeImageView(findViewById(R.id.createorder_img0))
        resizeImageView(findViewById(R.id.createorder_img1))
        resizeImageView(findViewById(R.id.createorder_img2))

        // Slots 1 and 2 start hidden with the placeholder bitmap, in line with their starting
        // state of 2.
        clearImageView(findViewById(R.id.createorder_img1))
        clearImageView(findViewById(R.id.createorder_img2))
    }

    private fun resizeImageView(view: ImageView) {
        val params = view.layoutParams
        val d = resources.displayMetrics
        // The 50 dp of margin is shared across the three views; for example, at 3x density dip(50)
        // is 150, so each side is (1080 - 150) / 3 = 310 px.
        params.width = (d.widthPixels - dip(50)) / 3
        params.height = (d.widthPixels - dip(50)) / 3
        view.layoutParams = params
    }

    private fun clearImageView(view: ImageView) {
        view.visibility = View.INVISIBLE
        view.imageBitmap = BitmapFactory.decodeResource(resources, R.mipmap.ic_guzhangzhaopian)
    }

    // --- Camera & Gallery ---

    private fun choosePhotoSource(index: Int) {
        // When permission is missing, only a request is made; after a grant the user has to pick
        // the source again, since onPermissionResult does not relaunch it.
        if (index == 0) {
            if (permissionHelper().isGranted(permissionHelper().cameraPermissionCode()))
                launchCamera()
            else
                permissionHelper().request(permissionHelper().cameraPermissionCode())
        } else {
            if (permissionHelper().isGranted(permissionHelper().storagePermissionCode()))
                pickFromGallery()
            else
                permissionHelper().request(permissionHelper().storagePermissionCode())
        }
    }

    private fun launchCamera() {
        // A new timestamp-named file under img/ is exposed through the FileProvider authority, and
        // the camera writes the full image to that Uri.
        cameraResultUri = FileProvider.getUriForFile(this, "com.wellano.operations.provider",
            StoragePaths.getExternalFile("img/${System.currentTimeMillis()}.png"))
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraResultUri)
        startActivityForResult(cameraIntent, REQUEST_TAKE_PHOTO)
    }

    private fun pickFromGallery() {
        val galleryIntent = Intent()
        galleryIntent.action = Intent.ACTION_GET_CONTENT
        galleryIntent.type = "image/*"
        startActivityForResult(galleryIntent, REQUEST_PICK_IMAGE)
    }

    /**
     * Only a denial gets a response, a message dialog; a grant needs no action here.
     */
    override fun onPermissionResult(requestCode: Int, granted: Boolean) {
        if (requestCode == permissionHelper().cameraPermissionCode()) {
            if (!granted) MessageDialogs.showDialog(this, "")
        } else if (requestCode == permissionHelper().storagePermissionCode()) {
            if (!granted) MessageDialogs.showDialog(this, "")
        }
    }

    // The camera may outlive this process: the photo's address and slot come back with the state
    override fun onSaveInstanceState(outState: Bundle?) {
        // The check is needed because the lateinit Uri exists only after launchCamera has run or a
        // state restore.
        if (::cameraResultUri.isInitialized) outState?.putParcelable("CreateOrderActivity::cameraUri", cameraResultUri)
        outState?.putInt("CreateOrderActivity::currentSlot", currentSlot)
        super.onSaveInstanceState(outState)
    }

    /**
     * Both branches load the image into the current slot, mark that slot as 1 and reveal the next
     * slot; slot 2 has none to reveal.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_PICK_IMAGE -> {
                val imgUri = data?.data
                if (resultCode == Activity.RESULT_OK && imgUri != null) {
                    loadUriCropped(imgUri, getCurrentImageView())
                    when (currentSlot) {
                        0 -> { img0State = 1; findViewById<ImageView>(R.id.createorder_img1).visibility = View.VISIBLE }
                        1 -> { img1State = 1; findViewById<ImageView>(R.id.createorder_img2).visibility = View.VISIBLE }
                        2 -> img2State = 1
                    }
                }
            }
            REQUEST_TAKE_PHOTO -> {
                if (resultCode == Activity.RESULT_OK) {
                    // The camera result ignores data and reads the file at cameraResultUri that
                    // was handed to the camera as EXTRA_OUTPUT.
                    loadUri(cameraResultUri, getCurrentImageView())
                    when (currentSlot) {
                        0 -> { img0State = 1; findViewById<ImageView>(R.id.createorder_img1).visibility = View.VISIBLE }
                        1 -> { img1State = 1; findViewById<ImageView>(R.id.createorder_img2).visibility = View.VISIBLE }
                        2 -> img2State = 1
                    }
                }
            }
        }
    }

    /**
     * Any value outside 0..2, including the starting -1, falls back to slot 0.
     */
    private fun getCurrentImageView(): ImageView {
        return when (currentSlot) {
            0 -> findViewById(R.id.createorder_img0)
            1 -> findViewById(R.id.createorder_img1)
            2 -> findViewById(R.id.createorder_img2)
            else -> findViewById(R.id.createorder_img0)
        }
    }

    /**
     * The checks run from slot 2 down, so the highest filled slot is cleared. For example, states
     * (1,1,0) fail the first check and pass the second, which hides slot 2, sets it to 2 and
     * returns slot 1 to 0 with the placeholder, giving (1,0,2).
     */
    private fun removeLastPhoto() {
        if (img2State != 0 && img2State != 2) {
            img2State = 0
            findViewById<ImageView>(R.id.createorder_img2).imageBitmap =
                BitmapFactory.decodeResource(resources, R.mipmap.ic_guzhangzhaopian)
        } else if (img1State != 0 && img1State != 2) {
            img2State = 2; findViewById<ImageView>(R.id.createorder_img2).visibility = View.INVISIBLE
            img1State = 0; findViewById<ImageView>(R.id.createorder_img1).imageBitmap =
                BitmapFactory.decodeResource(resources, R.mipmap.ic_guzhangzhaopian)
        } else if (img0State != 0) {
            img2State = 2; findViewById<ImageView>(R.id.createorder_img2).visibility = View.INVISIBLE
            img1State = 2; findViewById<ImageView>(R.id.createorder_img1).visibility = View.INVISIBLE
            img0State = 0; findViewById<ImageView>(R.id.createorder_img0).imageBitmap =
                BitmapFactory.decodeResource(resources, R.mipmap.ic_guzhangzhaopian)
        }
    }

    // --- Engineer ---

    private fun bindEngineerView() {
        // Sets an empty handler, which loadEngineer replaces once an engineer is loaded.
        findViewById<TextView>(R.id.createorder_engiimg).onClick { }
    }

    // --- Submit ---

    private fun onSubmitClicked() {
        // lastSubmitTime is updated before validation, so a tap that fails validation still blocks
        // another tap for one second.
        if (System.currentTimeMillis() - lastSubmitTime < 1000) return
        lastSubmitTime = System.currentTimeMillis()
        if (OidInfo.readCacheData() == null) {
            showErrorMessage("")
            return
        }
        if (findViewById<TextView>(R.id.createorder_shebei_text).text == "") {
            showErrorMessage("")
            return
        }
        val description = findViewById<EditText>(R.id.createorder_miaoshu).text.toString()
        if (description.isEmpty()) {
            showErrorMessage("请简要概述一下故障")
            return
        }

        // Disabled until enableSubmitButton runs or createOrder either fails its equipment lookup
        // or gets its callback.
        findViewById<TextView>(R.id.createorder_sendorder).isEnabled = false
        val uploadCount = countSelectedImages()
        showProgress("正在创建订单，请稍后")

        // Only slot 0's state decides whether any upload starts; when it isn't 1, the order is
        // created with no images. Each upload starts inside the previous one's callback, and the
        // paths are joined in slot order, for example "a,b" for two photos.
        if (img0State == 1) {
            setProgressMessage("正在上传图片，请稍后 1/$uploadCount")
            imageUploader.uploadImage(6, ImageHelper.getInstance().getImage(findViewById(R.id.createorder_img0)),
                object : JsonResultCallback {
                    override fun onJsonResult(errCode: Int, path0: String?, json: JSONObject?) {
                        if (errCode == 0) {
                            if (img1State == 1) {
                                setProgressMessage("正在上传图片，请稍后 2/$uploadCount")
                                imageUploader.uploadImage(6, ImageHelper.getInstance().getImage(findViewById(R.id.createorder_img1)),
                                    object : JsonResultCallback {
                                        override fun onJsonResult(errCode: Int, path1: String?, json: JSONObject?) {
                                            if (errCode == 0) {
                                                if (img2State == 1) {
                                                    setProgressMessage("正在上传图片，请稍后 3/$uploadCount")
                                                    imageUploader.uploadImage(6, ImageHelper.getInstance().getImage(findViewById(R.id.createorder_img2)),
                                                        object : JsonResultCallback {
                                                            override fun onJsonResult(errCode: Int, path2: String?, json: JSONObject?) {
                                                                if (errCode == 0) {
                                                                    createOrder("$path0,$path1,$path2")
                                                                } else {
                                                                    enableSubmitButton()
                                                                }
                                                            }
                                                        })
                                                } else {
                                                    createOrder("$path0,$path1")
                                                }
                                            } else {
                                                enableSubmitButton()
                                            }
                                        }
                                    })
                            } else {
                                createOrder(path0)
                            }
                        } else {
                            enableSubmitButton()
                        }
                    }
                })
        } else {
            createOrder("")
        }
    }

    /**
     * Any failed upload ends the whole submission; images already uploaded aren't kept for the
     * next try.
     */
    private fun enableSubmitButton() {
        showErrorMessage("")
        hideProgress()
        findViewById<TextView>(R.id.createorder_sendorder).isEnabled = true
    }

    private fun createOrder(imageUrls: String?) {
        // The equipment is found by its displayed name; when nothing matches, the error is shown,
        // progress is hidden, the button is re-enabled and no order is sent.
        val equipment = equipments.firstOrNull {
            it.name == findViewById<TextView>(R.id.createorder_shebei_text).text
        }
        val equId = equipment?.id ?: run {
            showErrorMessage("`EquipmentID` is null!")
            hideProgress()
            findViewById<TextView>(R.id.createorder_sendorder).isEnabled = true
            return
        }
        setProgressMessage("正在创建订单，请稍后")

        val user = UserInfo.getInstance()
        val oil = OidInfo.readCacheData()
        // The influence flag is 1 when the impact text view is empty and 0 otherwise.
        val influenceOp = if (findViewById<TextView>(R.id.createorder_yingxiang_text).text.toString() == "") 1 else 0

        orderRepository.saveOrder(user.id, oil.id, influenceOp, equId,
            findViewById<EditText>(R.id.createorder_miaoshu).text.toString(),
            imageUrls,
            object : OrderResultCallback {
                override fun onOrderResult(errCode: Int, errMsg: String?) {
                    // The button is re-enabled on both success and failure, before the result is
                    // shown.
                    hideProgress()
                    findViewById<TextView>(R.id.createorder_sendorder).isEnabled = true
                    if (errCode == 0) {
                        showSuccessMessage("创建订单成功")
                        resetForm()
                    } else {
                        showErrorMessage(errMsg)
                    }
                }
            })
    }

    /**
     * Puts the slot states back to their onCreate values and clears the equipment text, so another
     * order requires picking the equipment again. The right dialog button returns RESULT_OK and
     * closes the screen.
     */
    private fun resetForm() {
        findViewById<TextView>(R.id.createorder_shebei_text).text = ""
        img2State = 2; img1State = 2; img0State = 0
        findViewById<ImageView>(R.id.createorder_img2).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.createorder_img1).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.createorder_img0).imageBitmap =
            BitmapFactory.decodeResource(resources, R.mipmap.ic_guzhangzhaopian)
        findViewById<EditText>(R.id.createorder_miaoshu).setText("")

        val dialog = MessageDialog(this)
        dialog.setMessage("")
        dialog.setLeftButton("",View.OnClickListener { dialog.dismiss() })
        dialog.setRightButton("<font color=#1679FC><B>查看订单</B></font>", View.OnClickListener {
            dialog.dismiss()
            setResult(Activity.RESULT_OK)
            finish()
        })
        dialog.show()
    }

    /**
     * Counts only slots in state 1; the total is used as the denominator in the upload progress
     * text.
     */
    private fun countSelectedImages(): Int {
        var count = 0
        if (img0State == 1) count++
        if (img1State == 1) count++
        if (img2State == 1) count++
        return count
    }

    /**
     * Request codes that onActivityResult switches on; the web view's 121 is not among them.
     */
    companion object {
        const val REQUEST_PICK_IMAGE = 2
        const val REQUEST_TAKE_PHOTO = 1
    }
}
