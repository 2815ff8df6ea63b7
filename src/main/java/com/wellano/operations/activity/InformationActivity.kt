/*
 * Shows announcements as ViewPager pages, one page per group title, with a scrollable row of text
 * tags above them. onCreate wires up the tag row and the pager, then loadAnnouncements fetches the
 * groups. Its callback adds one tag and one InformationFragment per group, appending to
 * tagArrayList and fragments in the same order, so a tag's index equals its page index. Swiping
 * scrolls the tag row and recolours the selected tag. Choosing a tag in the header jumps the pager
 * to that page without animation.
 */
package com.wellano.operations.activity

import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.wellano.operations.R
import com.wellano.operations.adapter.FragmentListPagerAdapter
import com.wellano.operations.api.AnnouncementCallbacks
import com.wellano.operations.api2.AnnouncementApi
import com.wellano.operations.fragment.InformationFragment
import com.wellano.operations.model.announcement.Affiche
import com.wellano.operations.model.announcement.Announcement
import com.pelmelin.support.activity.V1.ActivityOptions
import kotlinx.android.synthetic.main.activity_information.*
import org.jetbrains.anko.dip

@ActivityOptions
class InformationActivity : OperatorActivity() {

    /**
     * ViewPager的适配器
     */
    private lateinit var viewpagerAdapter: FragmentListPagerAdapter

    /**
     * 资讯的TagLayout
     */
    private val tagArrayList = arrayListOf<TextView>()

    /**
     * 资讯内容
     */
    private val afficheList = arrayListOf<Affiche>()

    /**
     * Fragment
     */
    private val fragments = arrayListOf<Fragment>()

    /**
     * 资讯的管理者
     */
    private val announcementManager = AnnouncementApi.getInstance()

    /**
     * by Title
     */
    private val announcementsByTitle = linkedMapOf<String, ArrayList<Announcement>>()

    /**
     * 加载创建
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_information)

        /* 配置TitleBar */
        titlebar_text.text = ""

        /* 配置ViewPager */
        initTabs()
        initViewPager()

        /* 加载资讯数据 */
        loadAnnouncements()
    }

    /**
     * 加载资讯内容
     */
    private fun loadAnnouncements() {
        // The callback gets a map from title to announcements. It is copied into a LinkedHashMap,
        // which keeps the map's iteration order for the tags.
        announcementManager.getAnnouncementGroups("1", "9999", AnnouncementCallbacks.AnnouncementMapCallback { map ->
            announcementsByTitle.clear()
            announcementsByTitle.putAll(map)

            // The group under the empty-string key is added first, so it becomes tag and page 0.
            // It is then removed so the loop below does not add it a second time.
            if (announcementsByTitle.containsKey("")) {
                tagArrayList.add(createTagView(""))

                fragments += InformationFragment().apply {
                    updateAnnouncements(announcementsByTitle[""]!!)
                }

                // The adapter wraps the same fragments list, so it is notified after each page is
                // appended.
                viewpagerAdapter.notifyDataSetChanged()
                announcementsByTitle.remove("")
            }

            /* 公告按照Title分类 */
            for (item in announcementsByTitle.entries) {
                tagArrayList.add(createTagView(item.key))
                fragments += InformationFragment().apply {
                    updateAnnouncements(item.value)
                }

                viewpagerAdapter.notifyDataSetChanged()
            }

            /* 字体颜色变换 */
            if (tagArrayList.isNotEmpty()) {
                // The first tag is highlighted by hand because the pager starts on page 0 and
                // onPageSelected is not called for that initial page.
                tagArrayList[0].setTextColor(0xFFFC807B.toInt())
            }
        })
    }

    /**
     * ViewPager
     */
    private fun initViewPager() {
        // fragments is passed by reference, so pages appended later by loadAnnouncements show up
        // through this adapter.
        viewpagerAdapter = FragmentListPagerAdapter(fragments, supportFragmentManager)
        information_virwpager.adapter = viewpagerAdapter


        /* 页面发生变化的回调 */
        information_virwpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // The scroll target assumes every tag is as wide as the current one. For example,
                // at position 2 with 100 px tags and offset 0.5, distanceX = 100 × 0.5 + 100 × 2 =
                // 250, so the row scrolls to 250 px.
                val tagView = tagArrayList[position]
                val tagWidth = tagView.width
                val offsetWidth = tagWidth * positionOffset
                val distanceX = (offsetWidth + tagWidth * position).toInt()
                information_scrollview.smoothScrollTo(distanceX, 0)
            }

            override fun onPageSelected(position: Int) {
                // Every tag is first reset to black and only the selected one is recoloured, so
                // exactly one tag stays highlighted.
                for (tagView in tagArrayList) {
                    tagView.setTextColor(Color.BLACK)
                }

                tagArrayList[position].setTextColor(0xFFFC807B.toInt())
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    /**
     * 顶部的Tabs
     */
    private fun initTabs() {
        // The header's index is used directly for tagArrayList and the pager, so it has to be the
        // position of a tag that was added.
        information_headtablayout.setOnScrollSelect { index ->
            for (tagView in tagArrayList) {
                tagView.setTextColor(Color.BLACK)
            }
            tagArrayList[index].setTextColor(0xFFFC807B.toInt())
            information_virwpager.setCurrentItem(index, false)
        }
        information_scrollview.setScrollChangedListener { }
    }

    /**
     * 创建一个资讯的标签
     */
    fun createTagView(text: String): TextView {
        // The tag fills the row's height, wraps its text width and has 15 dp of padding on each
        // side.
        val textView = TextView(this)
        textView.gravity = Gravity.CENTER
        textView.setTextColor(Color.BLACK)
        textView.text = text
        textView.setPadding(dip(15), 0, dip(15), 0)
        textView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT).apply {
            width = LinearLayout.LayoutParams.WRAP_CONTENT
        }

        // Adding the view here means one call both creates the tag and shows it in the header.
        information_headtablayout.addView(textView)
        return textView
    }
}
