/*
 * Home tab fragment that draws data HomeActivity already holds and sends no request of its own.
 * showHomeData runs once the view exists and again each time the tab is shown. It builds the
 * notice, banners and icon grid, then the data-bearing sections, then possibly an interstitial.
 * Sections are put in order by moving their views to the end of ll_home_sections in sort order,
 * and their child fragments are replaced in one transaction. The public fields and methods are the
 * state that TaskViewSetup and ViewVisibilityToggle, posted to run later, read and call.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.adapter.BannerAdapter
import com.quaronor.rancher.adapter.HomeHorizontalRecAdapter
import com.quaronor.rancher.adapter.VideoPagerAdapter
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.HomeData
import com.quaronor.rancher.bean.HomeDataSort
import com.quaronor.rancher.bean.Icons
import com.quaronor.rancher.bean.TaskData
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.fragment_home.*
import unnamed.AdvertPopup
import unnamed.InterstitialManager
import unnamed.PromptDialog

/**
 * The "index" tab: shows the home data HomeActivity loaded (notice, banners, icons, then the
 * project, goods, video and lower-banner sections in the order of their sort values).
 */
@SuppressLint("ValidFragment")
class HomeFragment(val pageName: String?) : BaseFragment() {

    /** The current task, if any; TaskViewSetup reads it when the task view is tapped. */
    var taskDataValue: TaskData? = null

    /** Shown instead of the task dialog while the task's reward can't be collected yet. */
    var taskText: String? = null

    /** The project section's view; ViewVisibilityToggle keeps it hidden. */
    var cowView: View? = null

    /** Views that any tap on a section hides again. */
    val tabViews = ArrayList<View>()

    /**
     * Kept so a later showHomeData does not open a second popup over one still showing.
     */
    private var interstitialDialog: AdvertPopup? = null

    override fun getLayoutId(): Int = R.layout.fragment_home

    override fun afterActivityCreated() {
        super.afterActivityCreated()
        showHomeData()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Every reshow rebuilds the whole page from the activity's current data, including new
            // section fragments.
            showHomeData()
        }
    }

    /**
     * Builds the page from the activity's current home data; nothing happens before it has loaded.
     */
    fun showHomeData() {
        // Returns quietly when the host is not a HomeActivity or its data is still null.
        val data = (activity as? HomeActivity)?.homeData ?: return
        // The synthetic view references below need the fragment's view to exist.
        if (view == null) return
        showNotice(data)
        showBanners(data)
        showIcons(data)
        showSections(data)
        showInterstitial()
    }

    private fun showNotice(data: HomeData) {
        // An empty noticeText falls through to noticeTitle, but noticeTitle falls through to the
        // notice's title only when it is null.
        val notice = data.noticeText.takeUnless { it.isNullOrEmpty() } ?: data.noticeTitle ?: data.notice?.title
        if (notice.isNullOrEmpty()) {
            tv_notice.visibility = View.GONE
        } else {
            tv_notice.visibility = View.VISIBLE
            tv_notice.text = notice
            tv_notice.setOnClickListener {
                AppUtils.openUrlOrFallback(activity!!, data.notice?.link, null)
            }
        }
    }

    private fun showBanners(data: HomeData) {
        val banners = data.banners
        if (banners.isNullOrEmpty()) {
            cv_home_banner.visibility = View.GONE
            return
        }
        cv_home_banner.visibility = View.VISIBLE
        // The listener captures this call's banner list and is set again on every rebuild.
        cv_home_banner.setOnItemClickListener { _, position ->
            AppUtils.openUrlOrFallback(activity!!, banners[position].key, banners[position].link)
        }
        // banner_second is the interval in seconds; 0 keeps a 3 s interval.
        val interval = if (data.banner_second > 0) data.banner_second * 1000 else 3000
        // banner_second 5 gives 5000 ms. A zero or negative value gives 3000.
        cv_home_banner.with(activity).setAdapter(BannerAdapter(banners)).setLoop(true).setAutoPlay(true).setInterval(interval).start()
    }

    private fun showIcons(data: HomeData) = showIconGrid(activity!!, rv_home_icons, data.icons)

    /**
     * Adds the sections that have data, ordered by their sort values (SortComparator).
     */
    private fun showSections(data: HomeData) {
        val sorts = ArrayList<HomeDataSort>()
        // A section counts only when its list is non-null and non-empty. A missing sort value
        // sorts as 0.
        if (data.project?.list != null && data.project!!.list!!.isNotEmpty()) sorts.add(HomeDataSort("project", data.project!!.sort ?: 0))
        if (data.goods?.list != null && data.goods!!.list!!.isNotEmpty()) sorts.add(HomeDataSort("goods", data.goods!!.sort ?: 0))
        if (data.video?.data != null && data.video!!.data!!.isNotEmpty()) sorts.add(HomeDataSort("video", data.video!!.sort ?: 0))
        if (data.xia_banner?.data != null && data.xia_banner!!.data!!.isNotEmpty()) sorts.add(HomeDataSort("xia_banner", data.xia_banner!!.sort ?: 0))
        // SortComparator decides the direction and how ties are ordered.
        sorts.sortWith(SortComparator.comparator)

        val sections = mapOf<String, View>("project" to fl_home_cow, "goods" to fl_home_goods,
            "video" to ll_home_video, "xia_banner" to cv_home_xia)
        // All four start hidden. Sections without data stay hidden, and the ones in sorts are
        // handed to ViewVisibilityToggle below.
        for (section in sections.values) section.visibility = View.GONE
        val transaction = childFragmentManager.beginTransaction()
        for (sort in sorts) {
            // getValue would throw for an unknown name, but sorts only ever holds the four names
            // added above.
            val section = sections.getValue(sort.fieldName!!)
            // Moved to the end, so the sections end up in sort order.
            ll_home_sections.removeView(section)
            // Take sorts goods 1, video 2, project 3: the last three children end up as goods,
            // video, project.
            ll_home_sections.addView(section)
            when (sort.fieldName) {
                "project" -> transaction.replace(R.id.fl_home_cow, HomeCowFragment(data.project!!))
                "goods" -> transaction.replace(R.id.fl_home_goods, HomeGoodsFragment(data.goods))
                "video" -> {
                    tv_video_tip.text = data.video!!.saveWaterTip
                    vp_home_video.adapter = VideoPagerAdapter(activity, data.video!!.data!!)
                }
                "xia_banner" -> {
                    val banners = data.xia_banner!!.data!!
                    cv_home_xia.setOnItemClickListener { _, position ->
                        AppUtils.openUrlOrFallback(activity!!, banners[position].key, banners[position].link)
                    }
                    cv_home_xia.with(activity).setAdapter(BannerAdapter(banners)).setLoop(true).setAutoPlay(true).setInterval(3000).start()
                }
            }
            // Posted, so the toggle runs after the current pass rather than inside it.
            section.post(ViewVisibilityToggle(section, this))
        }
        // One commit covers every replaced fragment. Allowing state loss lets it run even after
        // the host has saved its state.
        transaction.commitAllowingStateLoss()
        tv_task.post(TaskViewSetup(tv_task, this))
    }

    /**
     * Shows the page's interstitial (InterstitialManager's cached list, keyed by page name).
     */
    private fun showInterstitial() {
        if (interstitialDialog != null && interstitialDialog!!.getPopupWindow().isShowing) return
        // Only the page HomeActivity marks as current shows its interstitial. A null pageName
        // never shows one.
        if (pageName == null || pageName != (activity as HomeActivity).currentKey) return
        val interstitialBean = InterstitialManager.getInterstitial(activity!!, pageName)
        // No bean, or a bean with an empty imagePath, means there is nothing to show.
        if (interstitialBean?.imagePath.isNullOrEmpty()) return
        interstitialDialog = AdvertPopup(activity, interstitialBean!!.imagePath!!, null, object : AdvertPopup.ImageClickListener {
            override fun onImageClick() {
                // The popup is dismissed and the click recorded before its target opens.
                interstitialDialog!!.dismissPopup()
                InterstitialManager.clickInterstitial(activity!!, interstitialBean.id)
                AppUtils.openUrlOrFallback(activity!!, interstitialBean.appKey, interstitialBean.link)
            }
        })
        interstitialDialog!!.createPopup().showAtLocation(ll_home_sections, Gravity.TOP, -1, -1)
    }

    /**
     * Shows the task's description with its rule link; "collect" opens the task's link.
     */
    fun showTaskDialog(pageName: String) {
        // Does nothing until taskDataValue has been set.
        val task = taskDataValue ?: return
        val dialog = PromptDialog(activity!!)
        // A missing title falls back to the pageName argument, and a missing description to empty
        // text.
        dialog.setTitle(task.title ?: pageName).setContent(task.description ?: "")
        // Only the left button is set. Its label defaults to the home_task_collect string.
        dialog.setLeftButton(task.buttonText ?: getString(R.string.home_task_collect), object : PromptDialog.ClickListener {
            override fun onClick() {
                dialog.dismiss()
                AppUtils.openUrlOrFallback(activity!!, task.link, task.ruleUrl)
            }
        })
        dialog.show()
    }

    fun applyText(text: String?) {
        // Null or empty text shows nothing.
        if (!text.isNullOrEmpty()) ToastUtil.showToast(activity!!, text)
    }

    fun hideTabViews() {
        for (tab in tabViews) {
            tab.visibility = View.GONE
        }
    }
}

/** An icon grid (home page and shop index): up to five a row, each opening its key or link; hidden without icons. */
internal fun showIconGrid(activity: Activity, list: RecyclerView, icons: ArrayList<Icons>?) {
    // A null or empty list hides the grid and leaves its previous adapter in place.
    if (icons.isNullOrEmpty()) {
        list.visibility = View.GONE
        return
    }
    list.visibility = View.VISIBLE
    // Columns are min(size, 5): 3 icons give 3 columns, and 12 icons give 5 columns over 3 rows.
    list.layoutManager = GridLayoutManager(activity, Math.min(icons.size, 5))
    val adapter = HomeHorizontalRecAdapter(R.layout.item_home_icon_layout, icons)
    adapter.setOnItemClickListener { adapter1, _, position ->
        val icon = adapter1.getItem(position) as Icons
        AppUtils.openUrlOrFallback(activity, icon.key, icon.link)
    }
    list.adapter = adapter
}
