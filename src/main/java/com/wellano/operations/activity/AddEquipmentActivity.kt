/*
 * Collects the details of a new piece of equipment and submits them through EquipmentApi. onCreate
 * starts an asynchronous brand load and then wires click handlers: a brand selection dialog, two
 * date pickers and a submit button. Each picker writes its choice into a TextView, and
 * checkAndSave reads every value back from the views. The one exception is the brand, which it
 * takes from brandIndex. The brands list and brandIndex are shared between the load callback, the
 * dialog and the submit step, and a successful save sets added so that onRetry closes the screen.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.wellano.operations.R
import com.wellano.operations.api.EquipmentCallbacks
import com.wellano.operations.api2.EquipmentApi
import com.wellano.operations.model.equipment.EquipmentBrand
import com.wellano.operations.model.oid.OidInfo
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.permission.IdCardValidator
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.Date

@ActivityOptions
class AddEquipmentActivity : OperatorActivity() {
    /**
     * Becomes true only when saveEquipment reports result code 0, and it never goes back to false.
     */
    private var added = false

    private val presenter: EquipmentApi = EquipmentApi.getInstance()

    /**
     * Finishes the activity only after a successful save; before that, a retry does nothing.
     */
    override fun onRetry() {
        if (added) finish()
    }

    /**
     * Empty until the brand callback arrives, so a brand dialog opened before then has no items.
     */
    private var brands: ArrayList<EquipmentBrand> = arrayListOf()
    /**
     * Stays at -1 until a brand is picked. After that it holds the dialog position plus one, so
     * picking the third item (which = 2) stores 3, which is sent as the brand value.
     */
    private var brandIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addequipment)

        val title = findViewById<TextView>(R.id.titlebar_text)
        title.text = "添加设备"

        loadBrands()
        initEmpty()
        bindPickers()
    }

    /**
     * 加载设备品牌
     */

    private fun loadBrands() {
        // The callback swaps in the returned list as the new brands reference.
        presenter.getEquipmentBrands(object : EquipmentCallbacks.EquipmentBrandListCallback {
            override fun onEquipmentBrandsLoaded(list: ArrayList<EquipmentBrand>) {
                brands.clear()
                brands = list
            }
        })
    }

    private fun bindPickers() {
        val brand = findViewById<RelativeLayout>(R.id.addequipment_pinpai)
        // The item list is rebuilt on every click from whatever brands holds at that moment.
        brand.onClick {
            SelectDialog(this@AddEquipmentActivity).apply {
                setTitle("选择设备品牌")
                brands.forEach {
                    addItem(it.name)
                }
                setListener(object : SelectDialog.OnSelectListener {
                    override fun onItemSelected(dialog: SelectDialog, which: Int, item: String?) {
                        // A position of -1 leaves both the label and brandIndex unchanged, but the
                        // dialog is still dismissed.
                        if (which != -1) {
                            this@AddEquipmentActivity.findViewById<TextView>(R.id.addequipment_pinpai_text).text = item
                            brandIndex = which + 1
                        }
                        dialog.dismiss()
                    }
                })
                show()
            }
        }

        val caigouriqi = findViewById<RelativeLayout>(R.id.addequipment_caigouriqi)
        caigouriqi.onClick {
            TimePickerBuilder(this@AddEquipmentActivity, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date?, v: View?) {
                    // The formatted date text shown here is the exact string that checkAndSave
                    // later compares with the prompt and submits.
                    findViewById<TextView>(R.id.addequipment_caigouriqi_text).text = IdCardValidator.formatDate(date!!.time)
                }

            }).apply {
                setTitleText("选择设备采购日期")
                build().show()
            }
        }

        val baoxiu = findViewById<RelativeLayout>(R.id.addequipment_baoxiuqi)
        baoxiu.onClick {
            TimePickerBuilder(this@AddEquipmentActivity, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date?, v: View?) {
                    findViewById<TextView>(R.id.addequipment_baoxiuqi_text).text = IdCardValidator.formatDate(date!!.time)
                }
            }).apply {
                setTitleText("选择设备保修日期")
                build().show()
            }
        }

        val submit = findViewById<TextView>(R.id.addequipment_button)
        submit.onClick {
            checkAndSave()
        }
    }

    /**
     * 检查输入框的数据，
     * 不存在数据的缺失
     */

    private fun checkAndSave() {
        // The checks run in this order, and the first one that fails shows its error and returns
        // without submitting anything.
        if (findViewById<EditText>(R.id.addequipment_name).text.isEmpty()) {
            showError("设备名称不能为空")
            return
        }
        // An unpicked brand is detected by comparing the label with the fixed prompt text, not by
        // checking brandIndex.
        if (findViewById<TextView>(R.id.addequipment_pinpai_text).text == "选择设备品牌") {
            showError("设备品牌不能为空")
            return
        }
        if (findViewById<EditText>(R.id.addequipment_xinghao_edittext).text.isEmpty()) {
            showError("设备型号不能为空")
            return
        }
        if (findViewById<EditText>(R.id.addequipment_chuchangbainhao).text.isEmpty()) {
            showError("设备出厂编号不能为空")
            return
        }
        if (findViewById<EditText>(R.id.addequipment_shebeibianma).text.isEmpty()) {
            showError("设备编号不能为空")
            return
        }
        if (findViewById<TextView>(R.id.addequipment_caigouriqi_text).text == "选择采购的日期") {
            showError("设备采购日期不能为空")
            return
        }
        if (findViewById<TextView>(R.id.addequipment_baoxiuqi_text).text == "选择保修期") {
            showError("设备保修日期不能为空")
            return
        }
        // The matching hideLoading call runs only in the save callback, once a result arrives.
        showMessage("上传设备信息中，请稍后")
        /**
         * 检查通过，上传设备信息
         */
        // 设备名称，不允许为空值
        val name = findViewById<EditText>(R.id.addequipment_name).text.toString()
        // oid id，不允许为空值
        val oid = OidInfo.readCacheData().id.toString()
        // This is the 1-based dialog position, not a value taken from the EquipmentBrand object
        // itself.
        val brand = brandIndex.toString()
        val chuchang = findViewById<EditText>(R.id.addequipment_chuchangbainhao).text.toString()
        val bianma = findViewById<EditText>(R.id.addequipment_shebeibianma).text.toString()
        val xinghao = findViewById<EditText>(R.id.addequipment_xinghao_edittext).text.toString()
        // Both dates are sent in the display format produced by IdCardValidator.formatDate.
        val caiguriqi = findViewById<TextView>(R.id.addequipment_caigouriqi_text).text.toString()
        val baoxiuqi = findViewById<TextView>(R.id.addequipment_baoxiuqi_text).text.toString()
        // The remark is never validated, so it may be submitted as an empty string.
        val beizhu = findViewById<EditText>(R.id.addequipment_beizhu).text.toString()
        presenter.saveEquipment(name, oid, brand, chuchang, bianma, xinghao, caiguriqi, baoxiuqi, beizhu, object : EquipmentCallbacks.EquipmentStatusCallback {
            override fun onEquipmentStatus(resultCode: Int, data: String?) {
                hideLoading()
                // Only result code 0 counts as success; for any other code, the data string from
                // the server is shown as the error.
                if (resultCode == 0) {
                    added = true
                    showSuccess("添加完成")
                } else {
                    showError(data)
                }
            }
        })
    }

    /**
     * The body is empty, so the call from onCreate has no effect.
     */
    private fun initEmpty() {
        /**
         * 不实现其他的内容
         */
    }
}
