/*
 * Collects an accessory's details for one equipment record and submits them through EquipmentApi.
 * onCreate restores the Equipment from saved state or the launching intent, then wires click
 * handlers. Two rows open yes/no SelectDialogs and one opens a date picker, each writing the
 * choice into a label TextView. The save button checks the inputs, then addAccessory reads every
 * field back from the views, so the labels are the only place the choices are kept. The callback's
 * success sets finished, which onRetry uses to close the screen.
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
import com.wellano.operations.model.equipment.Equipment
import com.pelmelin.support.activity.V1
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.permission.IdCardValidator
import org.jetbrains.anko.sdk25.coroutines.onClick
import java.util.Date

/**
 *添加配件使用此页面
 */

@V1.ActivityOptions
class AddAccessoiresActivity : OperatorActivity() {

    private val accessoryRepository = EquipmentApi.getInstance()
    /**
     * Must be non-null by the time save is tapped, since addAccessory dereferences it with !!.
     */
    private var equipment: Equipment? = null
    /**
     * Becomes true only after the server returns resultCode 0.
     */
    private var finished: Boolean = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_addaccessories)
        val titlebar_text =
            findViewById<TextView>(R.id.titlebar_text)
        titlebar_text.text = "添加配件"
        loadEquipment(savedInstanceState)
        setupViews()
        //绑定按钮
        bindButtons()
    }
    /**
     * Both sources use the same key; the intent read runs second, so its extra replaces any
     * restored value, and leaves null when the intent lacks the extra.
     */
    private fun loadEquipment(savedInstanceState: Bundle?) {
        savedInstanceState?.let {
            equipment = it.getParcelable<Equipment>("AddAccessoiresActivity::Equipment")
        }

        intent?.let {
            equipment = it.getParcelableExtra<Equipment>("AddAccessoiresActivity::Equipment")
        }
    }


    private fun setupViews() {
    }
    private fun bindButtons() {
        val addaccessories_shifoubaonei =
            findViewById<RelativeLayout>(R.id.addaccessories_shifoubaonei)
        // Each selector row rebuilds its dialog on every click, so no dialog state carries over
        // between taps.
        addaccessories_shifoubaonei.onClick {
            val dialog = SelectDialog(this@AddAccessoiresActivity)
            dialog.setTitle("设置是否合同保内")
            dialog.addItem("是")
            dialog.addItem("否")
            dialog.setListener(object : SelectDialog.OnSelectListener {
                override fun onItemSelected(
                    dialog: SelectDialog,
                    id: Int,
                    text: String
                ) {
                    // An id of -1 leaves the label as it was; the dialog is dismissed in every
                    // case.
                    if (id != -1) {
                        val addaccessories_shifoubaonei_text =
                            findViewById<TextView>(R.id.addaccessories_shifoubaonei_text)
                        addaccessories_shifoubaonei_text.text = text
                    }
                    dialog.dismiss()
                }
            })
            dialog.show()
        }
        val vendorWarrantyLayout =
            findViewById<RelativeLayout>(R.id.addaccessories_shengfengbaonei)
        vendorWarrantyLayout.onClick {
            val dialog = SelectDialog(this@AddAccessoiresActivity)
            dialog.setTitle("是否恒达保修")
            dialog.addItem("是")
            dialog.addItem("否")
            dialog.setListener(object : SelectDialog.OnSelectListener {
                override fun onItemSelected(
                    dialog: SelectDialog,
                    id: Int,
                    text: String
                ) {
                    if (id != -1) {
                        val vendorWarrantyText =
                            findViewById<TextView>(R.id.addaccessories_shengfengbaonei_text)
                        vendorWarrantyText.text = text
                    }
                    dialog.dismiss()
                }
            })
            dialog.show()
        }
        val addaccessories_baoxiuqi =
            findViewById<RelativeLayout>(R.id.addaccessories_baoxiuqi)
        // The picked date is formatted with IdCardValidator.formatDate and shown in the label;
        // addAccessory later sends that label text as the warranty value.
        addaccessories_baoxiuqi.onClick {
            val pvTimer = TimePickerBuilder(this@AddAccessoiresActivity, object : OnTimeSelectListener {
                override fun onTimeSelect(date: Date, v: View?) {//选中事件回调
                    val addaccessories_baoxiuqi_text = findViewById<TextView>(R.id.addaccessories_baoxiuqi_text)
                    addaccessories_baoxiuqi_text.text = IdCardValidator.formatDate(date.time)

                }
            })
                .build()
            pvTimer.show()
        }
        val save =
            findViewById<TextView>(R.id.addaccessories_save)
        // Checks stop at the first failure and show one error; the warranty date is not checked
        // because addAccessory treats its placeholder as empty.
        save.onClick {//提交按钮
            val addaccessories_pinpai = findViewById<EditText>(R.id.addaccessories_pinpai)
            if(addaccessories_pinpai.text.length==0){
                showError("配件品牌不能为空")
                return@onClick
            }
            val addaccessories_peijian = findViewById<EditText>(R.id.addaccessories_peijian)
            if(addaccessories_peijian.text.length==0){
                showError("配件名称不能为空")
                return@onClick
            }

            val addaccessories_peijianbianhao = findViewById<EditText>(R.id.addaccessories_peijianbianhao)
            if(addaccessories_peijianbianhao.text.length==0){
                showError("配件编号不能为空")
                return@onClick
            }
            val addaccessories_shifoubaonei_text = findViewById<TextView>(R.id.addaccessories_shifoubaonei_text)
            // The yes/no labels count as unset while they still show their prompt text.
            if(addaccessories_shifoubaonei_text.text=="是否合同保内"){
                showError("是否和同保内不能为空")
                return@onClick
            }
            val vendorWarrantyText = findViewById<TextView>(R.id.addaccessories_shengfengbaonei_text)
            if(vendorWarrantyText.text=="是否恒达保修"){
                showError("是否恒达保修不能为空")
                return@onClick
            }
            addAccessory()
        }
    }
    /**
     * Builds the request entirely from current view text, so field order here must match
     * saveAccessory's parameter order.
     */
    private fun addAccessory() {
        showLoading("正在添加配件")
        val equipmentId = equipment!!.id
        val brandStr =
            findViewById<EditText>(R.id.addaccessories_pinpai).getText().toString()
        val nameStr =
            findViewById<EditText>(R.id.addaccessories_peijian).getText().toString()
        // If the label still reads the prompt "选择保修期", an empty string is sent instead.
        var qualityMonthsStr: String =
            if (findViewById<TextView>(R.id.addaccessories_baoxiuqi_text).getText() == "选择保修期") ""
            else findViewById<TextView>(R.id.addaccessories_baoxiuqi_text).getText().toString()
        val accessoryNoStr =
            findViewById<EditText>(R.id.addaccessories_peijianbianhao).getText().toString()
        // Only the exact text "是" maps to "1"; "否" or anything else maps to "0". For example,
        // choosing "是" in the first dialog and "否" in the second sends "1" and "0".
        val contractInStr: String =
            if (findViewById<TextView>(R.id.addaccessories_shifoubaonei_text)
                    .getText() == "是"
            ) "1" else "0"
        val insuranceRepairStr: String =
            if (findViewById<TextView>(R.id.addaccessories_shengfengbaonei_text)
                    .getText() == "是"
            ) "1" else "0"

        accessoryRepository.saveAccessory(
            equipmentId,
            brandStr,
            nameStr,
            qualityMonthsStr,
            accessoryNoStr,
            contractInStr,
            insuranceRepairStr,
            object : EquipmentCallbacks.EquipmentResultCallback {
                // Loading is hidden before the code is checked, so the spinner clears on both
                // outcomes; resultData, possibly null, is shown as the error message.
                override fun onEquipmentResult(resultCode: Int, resultData: String?) {
                    hideLoading()
                    if (resultCode == 0) {
                        finished = true
                        showSuccess("添加成功")
                    } else {
                        showError(resultData)
                    }
                }
            })
    }
    /**
     * Closes the screen only after a successful save; before that the call does nothing.
     */
    override fun onRetry() {
        if (finished) finish()
    }
    companion object
}
