/*
 * Shows one repair order: its status, description, images, engineer and maintenance records, plus
 * the action button whose behaviour depends on the order's state. onCreate loads the order from
 * saved state or the launching intent and fills every view. It then binds OrderService. Once
 * connected, a refresh listener is registered that swaps in the matching order from each refreshed
 * list and redraws. RefreshDispatcher events for this order's id ask the service for a refresh.
 * Results from the pay, equipment-record and evaluation screens come back through request codes
 * 132, 133 and 137.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.text.Html
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.adapter.ImageAdapter
import com.wellano.operations.api.EngineerCallbacks
import com.wellano.operations.api.OrderCallbacks
import com.wellano.operations.api2.EngineerApi
import com.wellano.operations.api2.OrderRepository
import com.wellano.operations.dialog.EngineerDialog
import com.wellano.operations.model.engineer.Engineer
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.order.IOrderInterface
import com.wellano.operations.model.order.IOrderRefreshListener
import com.wellano.operations.model.order.MaintenanceRecord
import com.wellano.operations.model.order.OrderEx
import com.wellano.operations.service.OrderService
import com.pelmelin.support.activity.V1.ActivityOptions
import com.pelmelin.support.dialog.MessageDialog
import com.pelmelin.support.dialog.SelectDialog
import com.pelmelin.support.refresh.RefreshDispatcher
import com.pelmelin.support.refresh.RefreshListener
import com.pelmelin.support.refresh.SupportAnnotation
import com.pelmelin.support.permission.IdCardValidator
import kotlinx.android.synthetic.main.activity_orderinfo.*
import kotlinx.android.synthetic.main.layout_titlebar.*
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onLongClick
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult

@ActivityOptions
@SupportAnnotation(value = 2)
class OrderinfoActivity : OperatorActivity(), ImageAdapter.ImageClickListener, RefreshListener {

  /**
   * The order on screen. The update methods read it with !!, so loadOrder must set it before any
   * of them runs.
   */
  private var order: OrderEx? = null
  /**
   * Set only in onServiceConnected, so it stays null until the asynchronous bind completes.
   */
  private var orderBinder: IOrderInterface? = null
  // kept to be unregistered when the screen closes
  private var refreshListener: IOrderRefreshListener? = null

  private val orderRepository = OrderRepository.getInstance()
  private val engineerRepository = EngineerApi.getInstance()

  /**
   * Wraps the binder and registers a listener that stays until onDestroy. onServiceDisconnected
   * does nothing, so the binder and listener keep their last values.
   */
  private val serviceConnection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
      orderBinder = IOrderInterface.Stub.asInterface(binder)
      refreshListener = object : IOrderRefreshListener.Stub() {
        override fun onOrderRefreshResult(orderExList: List<OrderEx>) {
          runOnUiThread {
            // Entries are matched by id. A refreshed list without this order leaves the screen
            // unchanged.
            val ex = orderExList.firstOrNull { it.id == order!!.id }
            if (ex != null) {
              //找到了订单
              order = ex
              //更新页面
              updateStatusViews()
              updateMessageViews()
              refreshRecordList()
            }
          }
        }

      }
      orderBinder!!.registerOrderRefreshListener(refreshListener)
    }

    override fun onServiceDisconnected(name: ComponentName?) {

    }
  }
  /**
   * The adapter holds this same list. updateStatusViews refills it in place rather than replacing
   * it.
   */
  private val imagePaths = ArrayList<Any>()
  private val imageAdapter = ImageAdapter(imagePaths)

  /**
   * The code argument is ignored. Only data whose string form equals the order id triggers
   * anything. The redraw here uses the current order, and the refreshed order arrives later
   * through the service listener.
   */
  override fun onEvent(code: Int, data: Any?) {
    if (data!!.toString() == order!!.id) {
      orderBinder!!.requestRefreshAllOrder(OidInfo.readCacheData().id)
      updateStatusViews()
      updateMessageViews()
      refreshRecordList()
    }
  }

  override fun onImageClick(url: String, position: Int, view: ImageView) {
    startActivity<ImageViewActivity>(
        "ImageViewActivity::Type" to 0,
        "ImageViewActivity::ImagePath" to url)
  }

  override fun onImageLongClick(position: Int) {

  }

  /**
   * The layout must be set before the synthetic view properties are touched, and loadOrder must
   * run before the three update calls. The service is bound last because its connection arrives
   * asynchronously.
   */
  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)
    setContentView(R.layout.activity_orderinfo)
    loadOrder(bundle)
    updateStatusViews()
    updateMessageViews()
    refreshRecordList()
    bindService(Intent(this, OrderService::class.java), serviceConnection, Context.BIND_AUTO_CREATE)
    RefreshDispatcher.getInstance().register(this)
  }

  /**
   * Rebuilds the record rows from scratch: old rows are removed and one row is inflated per
   * record, so an empty list leaves the layout empty.
   */
  private fun refreshRecordList() {
    val repairRecordsList = order!!.repairRecordsList
    orderinfo_layout.removeAllViews()
    repairRecordsList.forEach {
      val view = createRecordView(it)
      orderinfo_layout.addView(view)
    }
  }

  /**
   * Only status 25 gets fixed texts, and only 60 hides the button. Nothing here makes the button
   * visible again after it is hidden.
   */
  private fun updateStatusViews() {
    val orderex = order!!
    when (orderex.status) {
      25 -> {
        titlebar_text.text = "工程师维修完成"
        orderinfo_button.text = "等待工程师发起收款"
      }
      30, 40, 50 -> {
        titlebar_text.text = ""
        orderinfo_button.text = ""
      }
      60 -> {
        titlebar_text.text = ""
        orderinfo_button.visibility = View.GONE
      }
      else -> {
        titlebar_text.text = ""
        orderinfo_button.text = ""
      }
    }
    orderinfo_yingxiang_text.text = orderex.influenceoperation
    orderinfo_yingxiang.isEnabled = false
    orderinfo_shebei_text.text = orderex.equiName
    orderinfo_shebei.isEnabled = false
    orderinfo_miaoshu.text = orderex.description
    orderinfo_shijichuli.text = orderex.practicalTreatment
    orderinfo_ordernumber_text.text = orderex.ordernum
    //长按复制订单号
    orderinfo_ordernumber.onLongClick {
      IdCardValidator.copyToClipboard(this@OrderinfoActivity, "orderNumber", orderex.ordernum)
      showMessage("")
    }
    // Clears and refills the adapter's backing list, then attaches the adapter again.
    imagePaths.clear()
    orderex.makeImageList().forEach {
      imagePaths.add(it)
    }
    orderinfo_shangmenfei.text = "" + IdCardValidator.format(orderex.visitMoney)
    imageAdapter.listener = this
    orderinfo_imagelist.setAdapter(imageAdapter)

    // The engineer row only gets a click handler once the engineer has loaded. Until then, tapping
    // it has no effect from this code.
    engineerRepository.getEngineerInfo(orderex.engineerID, object : EngineerCallbacks.EngineerCallback {
      override fun onEngineerLoaded(engineer: Engineer) {
        orderinfo_engineer.onClick {
          EngineerDialog(this@OrderinfoActivity, engineer).show()
        }
      }

    })
  }

  private fun updateMessageViews() {
    orderinfo_msg.text = Html.fromHtml("")
    // Any unconfirmed record blocks every action. After that, the branch taken depends on the
    // button's current text.
    orderinfo_button.onClick {
      for (record in order!!.repairRecordsList) {
        if (!record.isConfirm) {
          showError("您还有未确认的维修记录")
          return@onClick
        }
      }

      val text = orderinfo_button.text
      if (text == "") {
        // An order with zero money skips payment: after confirmation, the status is set to "50"
        // directly. A non-zero amount, for example 80.0, opens PayActivity instead, and the
        // outcome returns under code 132.
        if (order!!.money == 0.0) {
          val dialog = MessageDialog(this@OrderinfoActivity)
          dialog.setTitle("")
          dialog.setLeftButton("") {
            dialog.dismiss()
            orderRepository.updateOrderStatus(order!!.id, 50.toString(), object : OrderCallbacks.OrderActionCallback {
              override fun onOrderAction(code: Int, msg: String?) {
                if (code == 0) {
                  showMessage("")
                  orderinfo_button.text = ""
                  titlebar_text.text = ""
                } else {
                  showError(msg)
                }
              }
            })
          }
          dialog.setRightButton("") {
            dialog.dismiss()
          }
          dialog.show()
        } else {
          startActivityForResult<PayActivity>(132, "PayActivity::OrderEx" to order)
        }
      } else if (text == "") {
        engineerRepository.getEngineerInfo(order!!.engineerID, object : EngineerCallbacks.EngineerCallback {
          override fun onEngineerLoaded(engineer: Engineer) {
            startActivityForResult<EvaluationActivity>(137, "EvaluationActivity::OrderEx" to order, "EvaluationActivity::Engineer" to engineer)
          }

        })
      }
    }
    // Selecting an item copies its text into the row. Index -1 leaves the row as it was, but the
    // dialog is dismissed either way.
    orderinfo_wxhsfzc.onClick {
      val dialog = SelectDialog(this@OrderinfoActivity)
      dialog.setTitle("维修完成之后设备是否正常？")
      dialog.addItem("")
      dialog.addItem("")
      dialog.setListener(object : SelectDialog.OnSelectListener {
        override fun onItemSelected(selectDialog: SelectDialog, index: Int, value: String) {
          if (index != -1) {
            orderinfo_wxhsfzc_text.text = value
          }
          selectDialog.dismiss()
        }
      })
      dialog.show()
    }
  }

  /**
   * The intent is read second, so its extra wins over saved state. If the intent lacks the extra,
   * order becomes null.
   */
  private fun loadOrder(bundle: Bundle?) {
    if (bundle != null) {
      order = bundle.getParcelable("OrderinfoActivity::OrderEx")
    }
    if (intent != null) {
      order = intent.getParcelableExtra("OrderinfoActivity::OrderEx")
    }
  }

  override fun onDestroy() {
    // The safe call covers a screen closed before the service ever connected. The listener is
    // unregistered before unbinding.
    orderBinder?.unregisterOrderRefreshListener(refreshListener)
    unbindService(serviceConnection)
    RefreshDispatcher.getInstance().unregister(this)
    super.onDestroy()
  }

  private fun openEquipmentRecord(record: MaintenanceRecord) {
    startActivityForResult<EquipmentRecordActivity>(133, "EquipmentRecordActivity::OrderEx" to order, "EquipmentRecordActivity::MaintenanceRecord" to record)
  }

  /**
   * Request codes match those used by PayActivity (132), openEquipmentRecord (133) and
   * EvaluationActivity (137).
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
    when (requestCode) {
      132 -> if (resultCode == Activity.RESULT_OK) {
        orderinfo_button.text = ""
        titlebar_text.text = ""
      }
      133 -> {
        // Rows are rebuilt from the model before the returned record is marked. The visible label
        // is updated separately through the "id" extra below.
        refreshRecordList()
        if (resultCode == RESULT_OK) {
          val record = intent!!.getParcelableExtra<MaintenanceRecord>("EquipmentRecordActivity::MaintenanceRecord")
          order!!.repairRecordsList.forEach {
            // Only the record with the same id as the one returned is marked.
            if (it.id == record.id) {
              it.setConfirmStatus("")
            }
          }
        }
        if (intent != null && intent.getStringExtra("id") != null) {
          val recordId = intent.getStringExtra("id")!!
          val childCount = orderinfo_layout.childCount
          for (i in 0 until childCount) {
            val view = orderinfo_layout.getChildAt(i)
            // Row tags hold record ids, as set in createRecordView, so the returned id finds its
            // row.
            if (view.tag as String == recordId) {
              val isdone = view.findViewById<TextView>(R.id.item_maintenancerecord_isdone)
              isdone.text = ""
              isdone.setTextColor(0xff009900.toInt())
            }
          }
        }
      }
      137 -> {
        if (resultCode == Activity.RESULT_OK) {
          // A successful evaluation closes this screen.
          finish()
        }
      }
      else -> {
      }
    }
  }

  /**
   * Inflates without attaching, because refreshRecordList adds the view itself. Confirmed records
   * are shown in green and others in red. The id is stored in the tag so onActivityResult can find
   * the row later.
   */
  private fun createRecordView(record: MaintenanceRecord): View {
    val parent = orderinfo_layout
    val view = layoutInflater.inflate(R.layout.item_maintenancerecord, parent, false)
    view.findViewById<TextView>(R.id.item_maintenancerecord_date).text = record.createTime
    view.findViewById<TextView>(R.id.item_maintenancerecord_money).text = IdCardValidator.format(record.money)
    val isdone = view.findViewById<TextView>(R.id.item_maintenancerecord_isdone)
    if (record.isConfirm) {
      isdone.text = ""
      isdone.setTextColor(0xff009900.toInt())
    } else {
      isdone.text = ""
      isdone.setTextColor(0xffcc0000.toInt())
    }
    view.tag = record.id
    view.onClick {
      openEquipmentRecord(record)
    }
    return view
  }

  companion object
}
