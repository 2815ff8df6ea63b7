/*
 * Shows the accessories attached to one equipment record in a swipe-menu list with
 * pull-to-refresh. onCreate restores the equipment from saved state or the launching intent, wires
 * the list and refresh header, then runs the first load. loadAccessories fetches by equipment id
 * through EquipmentApi and, in its callback, refills the list it shares with the adapter. Tapping
 * an item opens the detail screen, and the add button opens the add screen. Any result coming back
 * reloads the list.
 */
package com.wellano.operations.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.widget.TextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.wellano.operations.R
import com.wellano.operations.adapter.AccessoriesAdapter
import com.wellano.operations.api.EquipmentCallbacks
import com.wellano.operations.api2.EquipmentApi
import com.wellano.operations.model.equipment.Accessories
import com.wellano.operations.model.equipment.Equipment
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView
import com.pelmelin.support.activity.V1.ActivityOptions
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

@ActivityOptions
class AccessoriesActivity : OperatorActivity(),
        AccessoriesAdapter.OnAccessoriesClickListener {

    /**
     * Set in loadArguments. loadAccessories dereferences it for its id, so onCreate must load
     * arguments before the first fetch.
     */
    private var equipment: Equipment? = null

    private val accessoriesRepository: EquipmentApi = EquipmentApi.getInstance()
    private val accessoriesList = ArrayList<Accessories>()
    /**
     * Built over accessoriesList itself, so updates must mutate that same list and then notify the
     * adapter, rather than assign a new list.
     */
    private val adapter = AccessoriesAdapter(accessoriesList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accessories)
        findViewById<TextView>(R.id.titlebar_text).text = ""
        loadArguments(savedInstanceState)
        setupViews()
        // Coroutine click handler: opens the add screen, the list reloads in onActivityResult
        findViewById<TextView>(R.id.accessories_add).onClick {
            startActivityForResult<AddAccessoiresActivity>(131, "AddAccessoiresActivity::Equipment" to equipment)
        }
        loadAccessories()
    }

    private fun loadArguments(bundle: Bundle?) {
        bundle?.let {
            equipment = it.getParcelable("AccessoriesActivity::Equipment")
        }

        // The intent is read after the saved bundle, so its extra replaces whatever the bundle
        // gave.
        intent?.let {
            equipment = it.getParcelableExtra<Equipment>("AccessoriesActivity::Equipment")
        }
    }

    private fun setupViews() {
        findViewById<ClassicsHeader>(R.id.accessories_classicsheader).setEnableLastTime(false)
        // Pull to refresh reloads the list
        findViewById<SmartRefreshLayout>(R.id.accessories_smartsefreshlayout).setOnRefreshListener(
                object : OnRefreshListener {
                    override fun onRefresh(refreshLayout: RefreshLayout) {
                        loadAccessories()
                    }
                }
        )
        findViewById<SwipeMenuRecyclerView>(R.id.accessories_list).layoutManager =
                LinearLayoutManager(this)
        findViewById<SwipeMenuRecyclerView>(R.id.accessories_list).addItemDecoration(
                DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
        findViewById<SwipeMenuRecyclerView>(R.id.accessories_list).adapter = adapter
        // Item taps are routed back to onAccessoriesClick on this activity.
        adapter.listener = this
    }

    override fun onAccessoriesClick(accessories: Accessories) {
        // Request code 136 differs from the add screen's 131, but onActivityResult reloads for
        // both alike.
        startActivityForResult<AccessoriesInfoActivity>(136,
                "AccessoriesInfoActivity::Accessories" to accessories)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Reloads on every return, whatever the request or result code, so a cancelled screen
        // still triggers a fetch.
        loadAccessories()
    }

    private fun loadAccessories() {
        accessoriesRepository.getAccessoriesByEquipmentId(this.equipment!!.id,
                object : EquipmentCallbacks.AccessoriesListCallback {
                    override fun onAccessoriesLoaded(accessoriesLists: ArrayList<Accessories>) {
                        val refreshLayout = this@AccessoriesActivity
                                .findViewById<SmartRefreshLayout>(R.id.accessories_smartsefreshlayout)
                        // The load also runs from onCreate and onActivityResult with no pull in
                        // progress, so the header is finished only when a refresh gesture started
                        // it.
                        if (refreshLayout.isRefreshing) {
                            this@AccessoriesActivity
                                    .findViewById<SmartRefreshLayout>(R.id.accessories_smartsefreshlayout)
                                    .finishRefresh(true)
                        }
                        // Clearing and then adding keeps the adapter's list instance, and an empty
                        // result leaves the list empty.
                        this@AccessoriesActivity.accessoriesList.clear()
                        this@AccessoriesActivity.accessoriesList.addAll(accessoriesLists)
                        this@AccessoriesActivity.adapter.notifyDataSetChanged()
                    }
                })
    }

    companion object {
    }
}
