/*
 * Lists the qualifications for the cached OID record, with pull-to-refresh, and opens
 * AddQualificationActivity under request code 117: empty to add an entry, or with a tapped entry
 * to edit it. When that screen returns RESULT_OK, the list is reloaded behind a loading dialog.
 * The adapter holds the activity's own list, so fetchQualifications replaces the contents in place
 * and notifies the adapter. The same callback dismisses the loading dialog or ends the refresh
 * header, whichever started the fetch.
 */
package com.wellano.operations.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import com.wellano.operations.R
import com.wellano.operations.adapter.QualificationAdapter
import com.wellano.operations.api.QualificationCallbacks
import com.wellano.operations.api2.QualificationApi
import com.wellano.operations.model.oid.OidInfo
import com.wellano.operations.model.oid.QualType
import com.wellano.operations.model.station.Qualification
import com.pelmelin.support.activity.V1.ActivityOptions
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.startActivityForResult

@ActivityOptions
class QualificationActivity : OperatorActivity(), QualificationAdapter.QualificationClickListener {
	private val service = QualificationApi.getInstance()

	private val qualifications = ArrayList<Qualification>()

	/**
	 * The adapter shares this list instance, so the list must be changed with clear and addAll
	 * rather than replaced, or the adapter would keep showing stale items.
	 */
	private val adapter = QualificationAdapter(qualifications)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_qualification)
		findViewById<TextView>(R.id.titlebar_text).text = ""
		initRecyclerView()
		bindAddButton()
		loadQualifications()
		QualType.readQualTypeArray()
	}

	private fun loadQualifications() {
		showLoading("正在获取，请稍后")
		fetchQualifications()
	}

	private fun fetchQualifications() {
		// The query is keyed by the id of the cached OID data, so it reflects whatever was cached
		// when the fetch starts.
		service.listQualificationsForHd(OidInfo.readCacheData().id, object : QualificationCallbacks.QualificationListCallback {
			override fun onQualificationsLoaded(list: ArrayList<Qualification>) {
				qualifications.clear()
				qualifications.addAll(list)
				adapter.notifyDataSetChanged()
				// This only hides the empty-state message; nothing here makes it visible again if
				// a later fetch returns no items.
				if (qualifications.size != 0) {
					findViewById<TextView>(R.id.qualification_msg).visibility = View.GONE
				}
				// A fetch can come from loadQualifications, which shows the dialog, or from a
				// pull-to-refresh, which shows the header, so each indicator is closed only if it
				// is active.
				if (isLoadingShown()) {
					dismissLoading()
				}
				if (findViewById<SmartRefreshLayout>(R.id.qualification_smartrefreshlayout).isRefreshing) {
					findViewById<SmartRefreshLayout>(R.id.qualification_smartrefreshlayout).finishRefresh(true)
				}
			}
		})
	}

	private fun bindAddButton() {
		findViewById<TextView>(R.id.qualification_add)
				.onClick {
					startActivityForResult<AddQualificationActivity>(117)
				}
	}

	private fun initRecyclerView() {

		// Hides the last-refresh timestamp in the pull-down header.
		findViewById<ClassicsHeader>(R.id.qualification_classicsheader).setEnableLastTime(false)
		findViewById<SmartRefreshLayout>(R.id.qualification_smartrefreshlayout)
				.setOnRefreshListener(object : OnRefreshListener {
					override fun onRefresh(refreshLayout: RefreshLayout) {
						// A refresh fetches without the loading dialog; the header is ended by the
						// fetch callback.
						fetchQualifications()
					}
				})

		findViewById<RecyclerView>(R.id.qualification_list)
				.layoutManager = LinearLayoutManager(this@QualificationActivity)

		findViewById<RecyclerView>(R.id.qualification_list)
				.addItemDecoration(DividerItemDecoration(this@QualificationActivity, DividerItemDecoration.VERTICAL))

		adapter.setOnQualificationClickListener(this)

		findViewById<RecyclerView>(R.id.qualification_list)
				.adapter = adapter
	}

	override fun onQualificationClick(qualification: Qualification) {
		// The tapped item is passed under the key the editing screen reads, and the same request
		// code 117 is used so that a successful edit also triggers a reload.
		startActivityForResult<AddQualificationActivity>(117, "AddQualificationActivity::Qualtifition" to qualification)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		// 117 is the request code used to open AddQualificationActivity
		when (requestCode) {
			117 -> {
				// A cancelled or failed add or edit leaves the current list unchanged.
				if (resultCode == Activity.RESULT_OK) {
					loadQualifications()
				}
			}
		}
	}
}
