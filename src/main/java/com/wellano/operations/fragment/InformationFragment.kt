/*
 * Shows announcements in a RecyclerView inside a SmartRefreshLayout. The list is filled from
 * outside through updateAnnouncements, and the adapter redraws only in onResume. Tapping an item
 * fetches its detail and opens WebViewActivity with the description as the url. Pull-to-refresh
 * and load-more fetch nothing; they only close the indicator after a delay.
 */
package com.wellano.operations.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.header.ClassicsHeader
import com.wellano.operations.R
import com.wellano.operations.activity.WebViewActivity
import com.wellano.operations.adapter.AnnouncementAdapter
import com.wellano.operations.api.AnnouncementCallbacks
import com.wellano.operations.api2.AnnouncementApi
import com.wellano.operations.model.announcement.Announcement
import com.pelmelin.support.fragment.SupportFragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import org.jetbrains.anko.intentFor

class InformationFragment : SupportFragment() {

    /**
     * Set in onCreateView; startRefreshing and stopRefreshing read it, so they must not run before
     * the view exists.
     */
    private lateinit var rootView: View
    private val announcementList = ArrayList<Announcement>()
    /**
     * Built at construction on announcementList; the list is later changed in place rather than
     * replaced.
     */
    private val announcementAdapter = AnnouncementAdapter(announcementList)
    private val announcementManager = AnnouncementApi.getInstance()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_information, null, false)
        initRecyclerView(rootView)
        return rootView
    }

    /**
     * Replaces the contents without notifying the adapter, so new items show at the next onResume.
     */
    fun updateAnnouncements(list: ArrayList<Announcement>) {
        announcementList.clear()
        announcementList.addAll(list)
    }

    override fun onResume() {
        super.onResume()
        // Redraws on every resume, so lists passed in while the fragment was paused appear.
        announcementAdapter.notifyDataSetChanged()
    }

    private fun initRecyclerView(view: View) {
        (view.findViewById(R.id.fra_information_classicsheader) as ClassicsHeader).setEnableLastTime(false)
        (view.findViewById(R.id.fra_information_smartrefreshlayout) as SmartRefreshLayout).setOnRefreshListener(object : com.scwang.smartrefresh.layout.listener.OnRefreshListener {
            // Pull-to-refresh fetches nothing and ends the refresh animation 2000 ms later, marked
            // successful.
            override fun onRefresh(refreshLayout: RefreshLayout) {
                startRefreshing()
            }

        })
        (view.findViewById(R.id.fra_information_smartrefreshlayout) as SmartRefreshLayout).setOnLoadMoreListener(object : com.scwang.smartrefresh.layout.listener.OnLoadMoreListener {
            // Load-more fetches nothing and ends the load-more animation 2000 ms later.
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                stopRefreshing()
            }

        })
        (view.findViewById(R.id.fra_information_recyclerview) as RecyclerView).setLayoutManager(LinearLayoutManager(getActivity()))
        (view.findViewById(R.id.fra_information_recyclerview) as RecyclerView).addItemDecoration(DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL))
        (view.findViewById(R.id.fra_information_recyclerview) as RecyclerView).setAdapter(announcementAdapter)
        // The click listener is set after the adapter is attached; taps before this line reach no
        // listener.
        announcementAdapter.listener = (object : AnnouncementAdapter.OnAnnouncementClickListener {
            override fun onAnnouncementClick(i: Int) {
                // Index i is read from the same list the adapter draws from.
                val announcement = announcementList[i]
                announcementManager.getAnnouncementDetail(announcement.id, object : AnnouncementCallbacks.AnnouncementCallback {
                    // This parameter shadows the tapped item, so the url and type passed on come
                    // from the loaded detail.
                    override fun onAnnouncementLoaded(announcement: Announcement?) {
                        // the page may have been left while the detail loaded
                        if (announcement != null && isAdded) {
                            startActivityForResult(activity!!.intentFor<WebViewActivity>("WebViewActivity::url" to announcement.description, "WebViewActivity::title" to "", "WebViewActivity::type" to 1), 121)
                        }
                    }
                })
            }

        })
    }


    private fun startRefreshing() {
        (rootView.findViewById(R.id.fra_information_smartrefreshlayout) as SmartRefreshLayout).finishRefresh(2000, true)
    }

    private fun stopRefreshing() {
        (rootView.findViewById(R.id.fra_information_smartrefreshlayout) as SmartRefreshLayout).finishLoadMore(2000)
    }
}
