/*
 * Lists addresses loaded through AddressApi. A tap saves the chosen address through
 * RequestAddressManager, then logs the user out and restarts at the login screen. requestList is
 * shared with the adapter: loadRequests replaces its contents and notifies the adapter. logout
 * removes three stored config entries, starts LoginReigsterActivity in a fresh task, finishes and
 * ends the process.
 */
package com.wellano.operations.activity

import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.wellano.address.AddressInfo
import com.wellano.operations.OperationsApplication
import com.wellano.operations.R
import com.wellano.operations.adapter.RequestAddressAdapter
import com.wellano.operations.api.ItemListCallbacks
import com.wellano.operations.api2.AddressApi
import com.wellano.operations.request.RequestAddressManager
import com.pelmelin.support.activity.V1.ActivityOptions

@ActivityOptions
class SelectRequestActivity : OperatorActivity() {

    private val requestManager = AddressApi.getInstance()

    private val requestList = ArrayList<AddressInfo>()
    /**
     * Built at construction with the requestList instance, so refilling that list and notifying is
     * enough to refresh the view.
     */
    private val requestAdapter = RequestAddressAdapter(requestList)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_seleterequest)
        findViewById<TextView>(R.id.titlebar_text).setText("")
        setupList()

        loadRequests()
    }

    private fun loadRequests() {
        requestManager.loadAddresses(object : ItemListCallbacks.ItemListCallback {
            override fun onItemsLoaded(requests: ArrayList<AddressInfo>) {
                // Clearing before addAll replaces rather than appends, so a repeated load keeps no
                // earlier rows; an empty result empties the list.
                requestList.clear()
                requestList.addAll(requests)
                requestAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun setupList() {
        requestAdapter.setOnAddressClickListener(object : RequestAddressAdapter.AddressClickListener {
            override fun onAddressClick(request: AddressInfo) {
                // saveAddress is called before logout because logout ends the process.
                RequestAddressManager.saveAddress(request.address, request.name)
                logout()
            }
        })

        findViewById<RecyclerView>(R.id.selectrequest_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.selectrequest_list).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        findViewById<RecyclerView>(R.id.selectrequest_list).adapter = requestAdapter

    }

    fun logout() {
        OperationsApplication.getApplication().appConfig.run {
            remove("userinfo")
            remove("logininfo")
            remove("oidinfo")
        }

        val loginIntent = Intent(this, LoginReigsterActivity::class.java)
        // NEW_TASK with CLEAR_TASK discards the current back stack, leaving the login screen as
        // the only activity in the task.
        loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(loginIntent)
        finish()
        // Killing the process right after launching login drops all in-memory state held by this
        // process.
        Process.killProcess(Process.myPid())
    }
}
