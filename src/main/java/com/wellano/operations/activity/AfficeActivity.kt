/*
 * Displays announcements in a pull-to-refresh list and opens a tapped announcement in
 * WebViewActivity. The fetch runs once from onCreate and again on each pull-to-refresh. Its
 * callback filters the result by typeName, sorts it, and refills the announcements list in place
 * before notifying the adapter. A tap looks up the announcement at that position, fetches its
 * detail by id, and passes the detail's description on as the page url. Load-more fetches nothing.
 */
package com.wellano.operations.activity

import android.os.Bundle
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import com.wellano.operations.R
import com.wellano.operations.adapter.AnnouncementAdapter
import com.wellano.operations.api.AnnouncementCallbacks
import com.wellano.operations.api2.AnnouncementApi
import com.wellano.operations.model.announcement.Announcement
import com.pelmelin.support.activity.V1.ActivityOptions
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener
import com.scwang.smartrefresh.layout.listener.OnRefreshListener
import kotlinx.android.synthetic.main.activity_affice.*
import org.jetbrains.anko.startActivityForResult
import java.util.Collections

/**
 * 新闻公告
 */
@ActivityOptions()
class AfficeActivity : OperatorActivity() {

    /**
     * Changed only through clear and addAll, each time followed by notifyDataSetChanged, so
     * positions from the adapter index into this list.
     */
    private val announcements = ArrayList<Announcement>()
    private val announcementAdapter = AnnouncementAdapter(announcements)
    private val announcementRepository = AnnouncementApi.getInstance()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_affice)
        titlebar_text.text = ""
        // Runs after setContentView because the callback reads affice_smartrefreshlayout.
        loadAnnouncements()
        setupViews()
    }


    private fun loadAnnouncements() {
        announcementRepository.getAnnouncementList("1","999",object : AnnouncementCallbacks.AnnouncementListCallback {
            override fun onAnnouncementsLoaded(list: ArrayList<Announcement>) {
                // An empty response keeps the current list as it is, but the refresh state check
                // below still runs.
                if (list.size != 0) {
                    val filteredList = ArrayList<Announcement>()
                    for (x in list) {
                        if(x.typeName == "") {
                            filteredList.add(x)
                        }
                    }
                    // Uses Announcement's natural ordering, so Announcement must implement
                    // Comparable for this call to compile.
                    Collections.sort(filteredList)
                    announcements.clear()
                    announcements.addAll(filteredList)
                    announcementAdapter.notifyDataSetChanged()
                }

                // Only a pull-to-refresh leaves the layout refreshing, so the load from onCreate
                // skips this step.
                if (affice_smartrefreshlayout.isRefreshing()) {
                    affice_smartrefreshlayout.finishRefresh(true)
                }
            }
        })
    }

    private fun finishLoadMore() {
        // Only ends the load-more footer after a 2000 ms delay, so the list never grows past what
        // loadAnnouncements returned.
        affice_smartrefreshlayout.finishLoadMore(2000)
    }

    private fun setupViews() {
        affice_classicsheader.setEnableLastTime(false)
        // refresh listener
        affice_smartrefreshlayout.setOnRefreshListener(OnRefreshListener {
            loadAnnouncements()
        })
        // load-more listener
        affice_smartrefreshlayout.setOnLoadMoreListener(OnLoadMoreListener {
            finishLoadMore()
        })
        affice_recyclerview.setLayoutManager(LinearLayoutManager(this))
        affice_recyclerview.addItemDecoration(DividerItemDecoration(this,DividerItemDecoration.VERTICAL))

        affice_recyclerview.setAdapter(announcementAdapter)
        announcementAdapter.notifyDataSetChanged()
        announcementAdapter.listener = object : AnnouncementAdapter.OnAnnouncementClickListener {
            override fun onAnnouncementClick(position: Int) {
                // The position is read against announcements when the tap happens, so a refresh
                // that reorders the list before then changes which id is fetched.
                announcementRepository.getAnnouncementDetail(announcements[position].id,object :
                    AnnouncementCallbacks.AnnouncementCallback {
                    override fun onAnnouncementLoaded(announcement: Announcement?) {
                        if (announcement == null) {
                            showMessage("无法获取新闻详情")
                        } else {
                            // The result comes back to this activity under request code 121.
                            startActivityForResult<WebViewActivity>(121, "WebViewActivity::url" to announcement.description, "WebViewActivity::title" to "", "WebViewActivity::type" to 1)
                        }
                    }
                })
            }

        }
    }
}
