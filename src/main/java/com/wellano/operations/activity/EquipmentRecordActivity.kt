/*
 * Shows one maintenance record of an order, lets the user confirm it through the repository, and
 * returns the updated record to the caller. onCreate binds the order service, reads the order and
 * record from saved state or the launching Intent, then fills the views from them. The bound
 * service's interface, stored by the connection object, is used only after a successful
 * confirmation, to ask for an order refresh. The result Intent is built only inside the
 * confirmation callback.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.wellano.operations.R
import com.wellano.operations.api.OrderCallbacks
import com.wellano.operations.api2.OrderRepository
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.order.IOrderInterface
import com.wellano.operations.model.order.MaintenanceRecord
import com.wellano.operations.model.order.MaintenanceRecordDetails
import com.wellano.operations.model.order.OrderEx
import com.wellano.operations.service.OrderService
import com.pelmelin.support.activity.V1
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.format.MoneyFormatter
import org.jetbrains.anko.sdk25.coroutines.onClick

@V1.ActivityOptions
class EquipmentRecordActivity : OperatorActivity() {
    private var orderEx: OrderEx? = null
    private var maintenanceRecord: MaintenanceRecord? = null
    /**
     * Null until onServiceConnected runs, so the refresh call below is skipped if confirmation
     * finishes before the service connects.
     */
    private var orderInterface: IOrderInterface? = null
    private val connection = ServiceConnectionImpl()
    private val requestManager = OrderRepository.getInstance()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_equipmentrecord)
        // Paired with unbindService in onDestroy, so the binding lasts for the whole life of the
        // activity.
        bindService(Intent(this, OrderService::class.java), connection, Context.BIND_AUTO_CREATE)
        val titleBar = findViewById<TextView>(R.id.titlebar_text)
        titleBar.text = "维修记录明细"
        // Must run before populateViews, which dereferences orderEx and maintenanceRecord with !!,
        // so the launching Intent has to carry both extras.
        loadData(savedInstanceState)
        populateViews()
    }

    override fun onDestroy() {
        unbindService(connection)
        super.onDestroy()
    }

    /**
     * Fills the static fields, adds one detail row per matching detail entry, and wires the
     * confirm button.
     */
    private fun populateViews() {
        val maintenanceRecord = this.maintenanceRecord!!

        var textView = findViewById<TextView>(R.id.equipmentrecord_name_text)
        textView.text = maintenanceRecord.zsbName
        textView = findViewById<TextView>(R.id.equipmentrecord_engname_text)
        textView.text = maintenanceRecord.gcsName
        // A null or empty value hides both the row and its separator line rather than showing a
        // blank entry.
        if (maintenanceRecord.xtrName?.isNotEmpty() == true) {
            textView = findViewById<TextView>(R.id.equipmentrecord_xtrname_text)
            textView.text = maintenanceRecord.xtrName
        } else {
            var view = findViewById<View>(R.id.equipmentrecord_xtrname_line)
            view.visibility = View.GONE
            view = findViewById<RelativeLayout>(R.id.equipmentrecord_xtrname)
            view.visibility = View.GONE
        }
        if (maintenanceRecord.carNum?.isNotEmpty() == true) {
            textView = findViewById<TextView>(R.id.equipmentrecord_carnumber_text)
            textView.text = maintenanceRecord.carNum
        } else {
            var view = findViewById<View>(R.id.equipmentrecord_carnumber_line)
            view.visibility = View.GONE
            view = findViewById<RelativeLayout>(R.id.equipmentrecord_carnumber)
            view.visibility = View.GONE
        }
        // Details are matched by record id; for a record with id 7 and detail entries whose
        // repairrecordsId values are 7, 3 and 7, two rows are added.
        val jlId = maintenanceRecord.id
        orderEx!!.repairEquipmentDetailedVOList.forEach {
            val repairrecordsId = it.repairrecordsId
            if (repairrecordsId == jlId)
                findViewById<LinearLayout>(R.id.equipmentrecord_layout).addView(createDetailView(it))
        }
        textView = findViewById(R.id.equipmentrecord_button)
        textView.onClick {
            // Reads the field rather than the local copy; a record whose canDone() is false only
            // gets a message dialog and no request is sent.
            if (!this@EquipmentRecordActivity.maintenanceRecord!!.canDone()) {
                with(MessageDialog(this@EquipmentRecordActivity)) {
                    setMessage("请等待工程师确认完成维修记录。")
                    setLeftButton("OK") {
                        dismiss()
                    }
                    show()
                }
                return@onClick
            }
            // The code 0 means success; any other code shows the returned message and leaves the
            // record and button unchanged.
            requestManager.updateRepairStatus(this@EquipmentRecordActivity.maintenanceRecord!!.id, object : OrderCallbacks.OrderStatusCallback {
                override fun onOrderStatus(code: Int, message: String?) {
                    if (code == 0) {
                        // Changes the in-memory record so that the record placed in the result
                        // extras carries the new confirmStatus.
                        this@EquipmentRecordActivity.maintenanceRecord!!.confirmStatus = "已确认"

                        // Ask the order service to reload all orders
                        orderInterface?.requestRefreshAllOrder(OidInfo.readCacheData().id)
                        var intent = Intent()
                        intent.putExtra(EXTRA_ORDEREX, orderEx)
                        intent.putExtra(EXTRA_RECORD, this@EquipmentRecordActivity.maintenanceRecord)
                        setResult(Activity.RESULT_OK, intent)

                        // Hiding the button keeps the same record from being confirmed a second
                        // time in this screen.
                        findViewById<TextView>(R.id.equipmentrecord_button).visibility = View.GONE
                        showToast("确认维修记录成功")

                        // Replaces the result above with one that also carries the record id
                        intent = Intent()
                        intent.putExtra("id", this@EquipmentRecordActivity.maintenanceRecord!!.id)
                        intent.putExtra(EXTRA_RECORD, this@EquipmentRecordActivity.maintenanceRecord!!)
                        setResult(Activity.RESULT_OK, intent)
                    } else {
                        showError(message)
                    }
                }
            })
        }
        // Sets the starting visibility; a record that is already confirmed shows no button.
        if (maintenanceRecord.isConfirm)
            textView.visibility = View.GONE
        else
            textView.visibility = View.VISIBLE
    }

    /**
     * When both sources are present, the Intent values win because they are read last, and a
     * missing extra sets the field to null.
     */
    private fun loadData(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            orderEx = savedInstanceState.getParcelable(EXTRA_ORDEREX)
            maintenanceRecord = savedInstanceState.getParcelable(EXTRA_RECORD)
        }
        if (intent != null) {
            orderEx = intent.getParcelableExtra(EXTRA_ORDEREX)
            maintenanceRecord = intent.getParcelableExtra(EXTRA_RECORD)
        }
    }

    /**
     * Inflates with the list as parent but without attaching, so the row gets that parent's layout
     * params; populateViews adds it.
     */
    private fun createDetailView(maintenanceRecordDetails: MaintenanceRecordDetails): View {
        val view = layoutInflater.inflate(R.layout.item_maintenancerecordlistitem, findViewById<LinearLayout>(R.id.equipmentrecord_layout), false)
        var textView = view.findViewById<TextView>(R.id.item_maintenancerecord_peijian)
        textView.text = maintenanceRecordDetails.pjName
        textView = view.findViewById(R.id.item_maintenancerecord_jjfs)
        textView.text = maintenanceRecordDetails.jjfs
        textView = view.findViewById(R.id.item_maintenancerecord_money)
        // realPrice and the installation fee below are both shown through MoneyFormatter.
        textView.text = MoneyFormatter.format(maintenanceRecordDetails.realPrice)

        textView = view.findViewById(R.id.item_maintenancerecord_anzhuang)
        textView.text = MoneyFormatter.format(maintenanceRecordDetails.maintenanceInstallationFee)
        return view
    }

    private inner class ServiceConnectionImpl : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {}

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // Wraps the binder in the IOrderInterface proxy; a disconnect does not reset this
            // field.
            orderInterface = IOrderInterface.Stub.asInterface(service)
        }
    }

    companion object {
        /**
         * These keys are used for the launching Intent, the saved state and the result Intent
         * alike.
         */
        private const val EXTRA_ORDEREX = "EquipmentRecordActivity::OrderEx"
        private const val EXTRA_RECORD = "EquipmentRecordActivity::MaintenanceRecord"
    }
}
