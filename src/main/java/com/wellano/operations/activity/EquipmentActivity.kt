/*
 * Shows the equipment of the cached oil station in a swipe-menu list with pull-to-refresh.
 * onCreate wires the views and the adapter, then shows a loading dialog and fetches. onResume and
 * pull-down also fetch. Every fetch goes through loadEquipments, whose callback refills the shared
 * equipments list in place and closes whichever loading indicator is active. The add button and
 * row taps open other activities for a result.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.view.ViewGroup
import android.widget.TextView

import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.wellano.operations.R
import com.wellano.operations.adapter.EquipmentAdapter
import com.wellano.operations.api.EquipmentCallbacks
import com.wellano.operations.api2.EquipmentApi
import com.wellano.operations.model.equipment.Equipment
import com.wellano.operations.model.oid.OidInfo
import com.yanzhenjie.recyclerview.swipe.SwipeMenuCreator
import com.yanzhenjie.recyclerview.swipe.SwipeMenuItem
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import com.pelmelin.support.activity.V1.ActivityOptions
import org.jetbrains.anko.dip
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

@ActivityOptions
class EquipmentActivity : OperatorActivity(), EquipmentAdapter.OnEquipmentClickListener {
    private val equipmentService = EquipmentApi.getInstance()
    /**
     * The adapter shares this list, and the code only clears and refills it, never replaces it, so
     * the adapter keeps seeing its contents.
     */
    private val equipments = arrayListOf<Equipment>()
    private val adapter = EquipmentAdapter(equipments)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before every findViewById below, since those views come from this layout.
        setContentView(R.layout.activity_equipment)
        //设置标题文本
        val textTitle = findViewById<TextView>(R.id.titlebar_text)
        textTitle.text = ""
        // The adapter is attached before the first load so the result has a list to show; on first
        // launch onResume starts a second load right after.
        setupViews()
        setupAddButton()
        showLoadingAndLoad()
    }

    private fun showLoadingAndLoad(){
        showLoadingDialog("正在获取，请稍后")
        loadEquipments()
    }

    private fun loadEquipments(){
        // Uses the cached station's id, and each successful call replaces the whole list with the
        // returned data.
        val oilStation = OidInfo.readCacheData()
        equipmentService.getEquipmentsByOilId(oilStation.id,object :EquipmentCallbacks.EquipmentListCallback{
            override fun onEquipmentLoaded(data: ArrayList<Equipment>) {
                equipments.clear()
                equipments.addAll(data)
                // A full refresh is used because the new data may differ in size and order.
                adapter.notifyDataSetChanged()

                //取消对话框
                if(this@EquipmentActivity.isLoadingShown()){
                    // The same callback serves startup, resume and pull-down, and only the startup
                    // path shows this dialog, so it is checked first.
                    this@EquipmentActivity.dismissLoading()
                }

                //取消下拉刷新状态
                if(findViewById<SmartRefreshLayout>(R.id.equipment_smartsefreshlayout).isRefreshing){
                    // finishRefresh(true) ends a pull-down as successful; fetches not started by
                    // pulling find no refresh running and skip it.
                    findViewById<SmartRefreshLayout>(R.id.equipment_smartsefreshlayout).finishRefresh(true)
                }


            }

        })
    }

    override fun onResume() {
        // Reloads each time the screen returns to the foreground, such as after
        // AddEquipmentActivity or AccessoriesActivity finishes.
        loadEquipments()
        super.onResume()
    }

    private fun setupAddButton() {
        val addButton = findViewById<TextView>(R.id.equipment_add)
        addButton.onClick {
            startActivityForResult<AddEquipmentActivity>(118)
        }
    }

    private fun setupViews() {
        //配置下拉头
        findViewById<ClassicsHeader>(R.id.equipment_classicsheader).setEnableLastTime(false)
        // 设置下拉刷新监听器
        findViewById<SmartRefreshLayout>(R.id.equipment_smartsefreshlayout).setOnRefreshListener(object : OnRefreshListener{
            // Pull-down runs the same load as startup but without the loading dialog.
            override
            /**
             * 刷新时回调
             */
            fun onRefresh(refreshLayout: RefreshLayout) {
                loadEquipments()
            }
        })
        // 设置布局管理器,线性管理器
        findViewById<SwipeMenuRecyclerView>(R.id.equipment_list).layoutManager = LinearLayoutManager(this)
        //添加分割线
        findViewById<SwipeMenuRecyclerView>(R.id.equipment_list).addItemDecoration(DividerItemDecoration(this,DividerItemDecoration.VERTICAL))
        //设置条目被单击时回调此侦听器
        findViewById<SwipeMenuRecyclerView>(R.id.equipment_list).setSwipeItemClickListener(EmptyItemClickListener)
        //设置侧滑菜单
        val swipeMenuCreator = SwipeMenuCreator { leftMenu, rightMenu, viewType ->
            val editItem = SwipeMenuItem(this@EquipmentActivity)
                    .setBackgroundColor(0xFF003399.toInt())
                    .setWidth(dip(65))
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setText("")
                    .setTextColor(0xFFFFFFFF.toInt())
            // Each item is 65 dp wide, converted to pixels by dip, fills the row height and has
            // empty text.
            val deleteItem = SwipeMenuItem(this@EquipmentActivity)
                    .setBackgroundColor(0xFF808A87.toInt())
                    .setWidth(dip(65))
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setText("")
                    .setTextColor(0xFFFFFFFF.toInt())

            // Only the right menu is filled, edit first and then delete; leftMenu and viewType are
            // ignored, so every row gets the same menu.
            rightMenu.addMenuItem(editItem) // 添加菜单到右侧。
            rightMenu.addMenuItem(deleteItem) // 添加菜单到右侧。
        }
        findViewById<SwipeMenuRecyclerView>(R.id.equipment_list).setSwipeMenuCreator(swipeMenuCreator)

        //菜单被点击时回调
        findViewById<SwipeMenuRecyclerView>(R.id.equipment_list).setSwipeMenuItemClickListener(CloseMenuListener)

        // The list stays empty until the first load returns.
        findViewById<SwipeMenuRecyclerView>(R.id.equipment_list).adapter = adapter
        adapter.setOnEquipmentClickListener(this)
    }



    override fun onEquipmentClick(position: Int, subPosition: Int, equipment: Equipment) {
        // Passes the tapped equipment under the key AccessoriesActivity::Equipment with request
        // code 130; position and subPosition are not used.
        startActivityForResult<AccessoriesActivity>(130, "AccessoriesActivity::Equipment" to equipment)
    }

}
