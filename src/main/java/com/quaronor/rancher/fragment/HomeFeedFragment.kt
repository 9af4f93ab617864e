/*
 * Shows a home feed screen: a row of type tabs, a grouped list with a sticky group header, a
 * rotating notice bar and an optional image popup. requestFeed loads the data with queryParams.
 * setupBullsTabs then builds the tabs and picks one, showFeedList fills or empties the list, and
 * setupNotice starts the notice rotation. The chosen tab comes from a "maps_cow" intent extra when
 * present, else from a saved preference; the extra is removed once read, on pause and on any tab
 * click. A background thread posts a tick every four seconds to noticeHandler, which advances
 * noticeIndex.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextSwitcher
import android.widget.TextView
import android.widget.ViewSwitcher

import com.quaronor.rancher.R
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.adapter.CowAdapter
import com.quaronor.rancher.adapter.FeedCowAdapter
import com.quaronor.rancher.adapter.FeedTabAdapter
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.BullsTypeData
import com.quaronor.rancher.bean.FeedCowBean
import com.quaronor.rancher.bean.FeedTabBean
import com.quaronor.rancher.bean.FeedTypeData
import com.quaronor.rancher.bean.HorseString
import com.quaronor.rancher.bean.InterstitialBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.http.api.LifecycleUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.HtmlUtils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.StatusBarHelper
import com.quaronor.rancher.utils.ToastUtil
import com.chad.library.adapter.base.BaseQuickAdapter

import unnamed.AdvertPopup
import unnamed.InterstitialManager

@SuppressLint("ValidFragment")
class HomeFeedFragment(private val pageName: String?) : BaseFragment() {

    /**
     * Query sent with every load; replaced from HomeActivity.pendingParams at creation and each
     * time the fragment is shown, with an empty map when those are null or empty.
     */
    private var queryParams: HashMap<String, String> = hashMapOf()

    private var lastTitle: String = ""

    /**
     * True while a load is in flight; requestFeed returns at once while it is set, and both the
     * success and error paths clear it.
     */
    private var requesting: Boolean = false

    /**
     * Tab models rebuilt on each load; the adapter shares this list, and the tab click handler
     * flips their select flags in place.
     */
    val tabs: ArrayList<FeedTabBean> = ArrayList()

    var tabAdapter: FeedTabAdapter? = null
        private set

    /**
     * Last loaded response, assigned in onNext before setupBullsTabs reads its bulls; reading it
     * before the first successful load throws.
     */
    lateinit var feedData: FeedCowBean

    /**
     * One-shot tab choice held as a bullsType string; when non-empty it overrides the saved tab
     * preference, and it is reset to empty after each tab setup, on pause and on hide.
     */
    var selectedBullsType: String? = ""

    /**
     * Advanced by noticeHandler before each use; setupNotice shows item 0 itself.
     */
    private var noticeIndex = 1

    /**
     * Kept so that a later load starts no second rotation thread while this one is alive.
     */
    private var noticeThread: Thread? = null

    var horseStrings: ArrayList<HorseString>? = null

    private var coverImageUrl: String? = null

    /**
     * Set in onPause and cleared in onResume; onHiddenChanged shows the popup only while it is
     * false.
     */
    private var paused: Boolean = false

    var interstitialDialog: AdvertPopup? = null
        private set

    var cowAdapter: CowAdapter? = null
        private set

    /**
     * Feed type passed to CowAdapter.setFeedType; set from the selected tab's bullsType, then
     * replaced in showFeedList by the first item's projectType when there is one.
     */
    private var projectType = 0

    /**
     * Returns a new list of the groups whose data is non-null and non-empty, so the adapter never
     * gets a header without rows; null or empty input gives an empty list.
     */
    private fun filterNonEmptyTypes(list: List<FeedTypeData>?): MutableList<FeedTypeData> {
        val result = mutableListOf<FeedTypeData>()
        if (list == null || list.isEmpty()) return result
        for (type in list) {
            if (type.data != null && type.data!!.size > 0) {
                result.add(type)
            }
        }
        return result
    }

    /**
     * Puts one tab's groups into the list, creating the adapter and sticky header logic on first
     * use, then scrolls to the group keyed by lookLimitDay or to the top.
     */
    private fun showFeedList(
        list: List<FeedTypeData>?,
        lookLimitDay: String?,
        noDataDescription: String?,
        noDataImageUrl: String?
    ) {
        // No groups: the old rows are cleared and the empty view shows the tab's own image and
        // text instead.
        if (list == null || list.isEmpty()) {
            cowAdapter?.data?.clear()
            cowAdapter?.notifyDataSetChanged()
            val noFeedView: RelativeLayout = view!!.findViewById(R.id.rl_empty);
            noFeedView.visibility = View.VISIBLE
            GlideHelper.loadFragmentImage(activity!!, view!!.findViewById<ImageView>(R.id.iv_no_feed), noDataImageUrl)
            val noDescriptionView: TextView = view!!.findViewById(R.id.tv_no_feed_des)
            noDescriptionView.text = noDataDescription
            return
        }
        val noFeedView: RelativeLayout = view!!.findViewById(R.id.rl_empty);
        noFeedView.visibility = View.GONE
        // Reads the unfiltered first group, so if that group has no data, projectType keeps its
        // earlier value.
        if (list[0].data != null && list[0].data!!.size > 0) {
            projectType = list[0].data!![0].projectType!!
        }
        // The adapter, layout manager and scroll listener are created once; later calls only swap
        // the adapter's data.
        if (cowAdapter == null) {
            val feedListView: RecyclerView = view!!.findViewById(R.id.rv_feed_list)
            feedListView.layoutManager = LinearLayoutManager(activity)
            cowAdapter = CowAdapter(activity!!, R.layout.item_feed_type_layout, FeedCowAdapter.Companion.getModeSecond(), filterNonEmptyTypes(list))
            cowAdapter!!.setFeedType(projectType)
            feedListView.adapter = cowAdapter
            cowAdapter!!.bindToRecyclerView(view!!.findViewById<RecyclerView>(R.id.rv_feed_list))
            feedListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // Top of the first visible child, 0 when none; it goes negative once the list
                    // scrolls past its start.
                    val currentFirstScrollY: Int = if (recyclerView.getChildCount() == 0) 0 else recyclerView.getChildAt(
                        0
                    ).getTop()
                    val swipe: SwipeRefreshLayout = view!!.findViewById(R.id.sr_home_feed_refresh)
                    // Pull-to-refresh works only while the first child is not scrolled up, so a
                    // downward drag mid-list scrolls instead of refreshing.
                    swipe.isEnabled = currentFirstScrollY >= 0
                    val headerLayout: LinearLayout = view!!.findViewById(R.id.ll_sticky_header_view1)
                    if (currentFirstScrollY == 0) {
                        headerLayout.visibility = View.GONE
                    } else {
                        headerLayout.visibility = View.VISIBLE
                        val x: Float = headerLayout.measuredWidth.div(2).toFloat()
                        // The item just under the header's top edge, at mid-width, supplies its
                        // contentDescription as the sticky title; with none the title is hidden.
                        val stickyInfoView: View? = recyclerView.findChildViewUnder(x, 5f)
                        val textView: TextView = view!!.findViewById(R.id.tv_sticky_header_view1)
                        if (stickyInfoView != null && stickyInfoView.contentDescription != null && stickyInfoView.contentDescription.length > 0) {
                            textView.visibility = View.VISIBLE
                            textView.text = stickyInfoView.contentDescription.toString()
                        } else {
                            textView.visibility = View.GONE
                        }
                        // The item just below the header's bottom edge decides whether the next
                        // group header is pushing the sticky one up.
                        val nextView: View? = recyclerView.findChildViewUnder(x, (headerLayout.measuredHeight + 1).toFloat())
                        if (nextView != null && nextView.tag != null) {
                            val position: Int = nextView.tag as Int
                            // Example: header height 40 and next group header top 30 give dY -10,
                            // so the sticky header slides 10 up; once that top is 0 or less the
                            // offset resets to 0.
                            val dY: Int = nextView.top - headerLayout.measuredHeight
                            when (position) {
                                CowAdapter.Companion.getHeaderTagChanged() -> if (nextView.top > 0) {
                                    headerLayout.translationY = dY.toFloat()
                                } else {
                                    headerLayout.translationY = 0f
                                }
                                CowAdapter.Companion.getHeaderTagNone() -> headerLayout.translationY = 0f
                                else -> headerLayout.translationY = 0f
                            }
                        }
                    }
                }
            })
        } else {
            // The feed type is updated before the data swap, so the adapter binds the new rows
            // with it.
            cowAdapter!!.setFeedType(projectType)
            cowAdapter!!.data.clear()
            cowAdapter!!.addData(filterNonEmptyTypes(list))
        }
        if (lookLimitDay != null && lookLimitDay != "0") {
            // Positions are counted over the filtered list, matching the adapter's rows; if
            // several keys match, the last scroll wins.
            for ((i, item) in filterNonEmptyTypes(list).withIndex()) {
                if (item.key == lookLimitDay) {
                    (view!!.findViewById<RecyclerView>(R.id.rv_feed_list).layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                        i, 0
                    )
                }
            }
        } else {
            // A null or "0" lookLimitDay jumps to the top.
            view!!.findViewById<RecyclerView>(R.id.rv_feed_list).scrollToPosition(0)
        }
    }

    /**
     * Drops the one-shot "maps_cow" extra from the activity intent, so later loads and tab choices
     * fall back to the saved tab.
     */
    private fun removeMapsCowExtra() {
        if (activity!!.intent!!.hasExtra("maps_cow")) {
            activity!!.intent.removeExtra("maps_cow")
        }
    }

    /**
     * Created without a looper, so it runs on the thread that builds the fragment; the rotation
     * thread only sends it ticks.
     */
    val noticeHandler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // Shows item noticeIndex modulo the list size. With three notices and the index at 1,
            // ticks show items 2, 0 (index reset to 0), 1, 2, 0, ... Any exception, such as a
            // missing view or a null list, is printed and that tick is skipped.
            if (msg.what == getRefreshMessageWhat()) {
                noticeIndex++
                try {
                    val adTextSwitcher: TextSwitcher = view!!
                        .findViewById<TextSwitcher>(R.id.notice_cow)
                    adTextSwitcher.setText(Html.fromHtml(horseStrings?.get(noticeIndex % horseStrings!!.size)?.horseString))
                    if (noticeIndex == horseStrings!!.size) {
                        noticeIndex = 0
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Shows this page's popup image once at a time; a tap closes it, reports the click with the
     * item's id and opens its link through AppUtils.
     */
    private fun showInterstitial() {
        // 如果弹窗已经存在且正在显示，则不重复显示
        if (interstitialDialog != null && interstitialDialog!!.getPopupWindow().isShowing) {
            return;
        }
        // 只在当前页面可见时显示弹窗
        if (pageName == (activity as HomeActivity).currentKey) {
            val interstitial: InterstitialBean? = InterstitialManager.getInterstitial(activity!!, pageName)
            // Nothing is shown when there is no item or its image path is null or empty.
            if (interstitial != null && interstitial.imagePath != null && !interstitial.imagePath!!.isEmpty()) {
                interstitialDialog = AdvertPopup(activity, interstitial.imagePath!!, null, object :
                    AdvertPopup.ImageClickListener {
                    override fun onImageClick() {
                        interstitialDialog!!.dismissPopup()
                        InterstitialManager.clickInterstitial(activity!!, interstitial.id)
                        AppUtils.openUrlOrFallback(
                            activity!!, interstitial.appKey, interstitial.link
                        )
                    }
                })
                val popupWindow: PopupWindow = interstitialDialog!!.createPopup()
                // Anchored to the refresh layout at the top, sized to fill the screen.
                popupWindow.showAtLocation(
                    view!!.findViewById<SwipeRefreshLayout>(R.id.sr_home_feed_refresh),
                    Gravity.TOP, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT
                )
            }
        }
    }

    /**
     * Loads the feed for queryParams, showing the refresh spinner and disabling the list until the
     * answer or error arrives; isRefresh is handed on to setupBullsTabs.
     */
    private fun requestFeed(isRefresh: Boolean) {
        if (requesting) return
        requesting = true
        val refreshLayout: SwipeRefreshLayout = view!!.findViewById(R.id.sr_home_feed_refresh)
        refreshLayout.isRefreshing = true
        cowAdapter?.setListDisabled(true)
        // Leaving the screen drops the answer, which would find no view.
        HttpUtil.getData("project/list", queryParams, FeedCowBean::class.java).compose(LifecycleUtil.bindToLifecycle<FeedCowBean, HomeFeedFragment>(this)).subscribe(object : SimpleObserver<FeedCowBean>() {
            // Order matters: feedData must be set before setupBullsTabs, and horseStrings and
            // coverImageUrl before setupNotice, since both read those fields.
            override fun onNext(t: FeedCowBean) {
                val listLayout: LinearLayout = view!!.findViewById(R.id.ll_feed_list)
                listLayout.visibility = View.VISIBLE
                requesting = false
                val swipe: SwipeRefreshLayout = view!!.findViewById(R.id.sr_home_feed_refresh)
                swipe.isRefreshing = false
                cowAdapter?.setListDisabled(false)
                this@HomeFeedFragment.feedData = t
                setupBullsTabs(feedData.bulls!!, isRefresh)
                horseStrings = t.horseList
                coverImageUrl = t.horseImage
                setupNotice()
            }

            // Clears the flags so the next pull or show can load again, and toasts the error
            // message.
            override fun onError(e: Throwable) {
                requesting = false
                val refreshLayout: SwipeRefreshLayout = view!!.findViewById(R.id.sr_home_feed_refresh)
                refreshLayout.isRefreshing = false
                cowAdapter?.setListDisabled(false)
                ToastUtil.showToast(activity!!, e.message)
            }
        })
    }

    /**
     * Rebuilds the tabs from the loaded types and shows the chosen one; nothing happens when
     * feedData has no types.
     */
    fun setupBullsTabs(allFeedCowList: ArrayList<BullsTypeData>, isRefresh: Boolean) {
        if (this@HomeFeedFragment.feedData.bulls != null && this@HomeFeedFragment.feedData.bulls!!.size > 0) {
            tabs.clear()
            var lookLimitDay: String = ""
            // The extra may carry lookLimitDay, the group to scroll to, and projectType, the tab
            // to pick; without the extra any earlier one-shot choice is dropped.
            if (activity!!.intent!!.hasExtra("maps_cow")) {
                if (activity!!.intent.hasExtra("maps_cow")) {
                    val mapsCow = activity!!.intent.getSerializableExtra("maps_cow") as HashMap<String, String>
                    lookLimitDay = if (mapsCow.containsKey("lookLimitDay")) mapsCow.get("lookLimitDay")!! else ""
                    if (mapsCow.containsKey("projectType")) {
                        selectedBullsType = mapsCow.get("projectType")!!
                    }
                }
                removeMapsCowExtra()
            } else {
                selectedBullsType = ""
            }
            var selectPos = 0
            val selectedCowType = AppPrefs.getInstance().getString(AppPrefs.keyFeedCowTabRecord)
            // Example: types 1, 2, 3, no one-shot choice and a saved "2" mark the second tab and
            // set selectPos to 1; with several matches the last index wins.
            for ((i, allFeedBullsTypeBean) in allFeedCowList.withIndex()) {
                val tabTitle: String = allFeedBullsTypeBean.tabTitle!!
                val tabValue: String = allFeedBullsTypeBean.bullsType.toString()
                val tabUrl: String? = allFeedBullsTypeBean.newUserProjectImagePath
                var selected: Boolean
                if (selectedBullsType != null && selectedBullsType != "") {
                    selected = selectedBullsType == tabValue;
                } else {
                    selected = selectedCowType == tabValue;
                }
                tabs.add(FeedTabBean(tabTitle, tabValue, selected, tabUrl))
                if (selected) selectPos = i
            }

            // No match leaves selectPos 0, so the first tab is selected by default.
            if (selectPos == 0) tabs[0].select = true
            val tabView: RecyclerView = view!!.findViewById(R.id.rv_home_feed_layout)
            // As many grid columns as tabs, so all tabs sit in one row.
            tabView.layoutManager = GridLayoutManager(activity, tabs.size)
            this@HomeFeedFragment.tabAdapter = FeedTabAdapter(R.layout.item_feed_tab_layout, tabs)
            // A tap selects and saves that tab, so the next load reopens it, sets the feed type
            // and shows the tab's groups from the top.
            tabAdapter!!.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
                override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                    removeMapsCowExtra()
                    for ((i, feedTabBean) in tabs.withIndex()) {
                        if (i == position) {
                            AppPrefs.getInstance().putString(AppPrefs.keyFeedCowTabRecord, tabs[i].bullsType!!)
                            tabs[i].select = true
                            this@HomeFeedFragment.selectedBullsType = feedTabBean.bullsType.toString()
                        } else {
                            tabs[i].select = false
                        }
                        // Runs for every tab in the loop; each call scrolls the list back to the
                        // first row.
                        val feedListView: RecyclerView = this@HomeFeedFragment.view!!.findViewById(R.id.rv_feed_list)
                        feedListView.smoothScrollToPosition(0)
                    }
                    tabAdapter!!.notifyDataSetChanged()
                    if (selectedBullsType != null && selectedBullsType != "") {
                        setProjectType(selectedBullsType!!.toInt())
                    }
                    showFeedList(
                        filterNonEmptyTypes(allFeedCowList.get(position).data),
                        "",
                        allFeedCowList.get(position).noDataDescription,
                        allFeedCowList.get(position).noDataImageUrl
                    )
                }
            })
            tabView.adapter = tabAdapter
            // With no one-shot choice the type is set to 0 here; showFeedList then replaces it
            // from the data when the first group has items.
            if (selectedBullsType == null || selectedBullsType!!.isEmpty()) {
                selectedBullsType = "0"
            }
            setProjectType(selectedBullsType!!.toInt())
            // Cleared after use, so the next load picks from the saved preference unless a new
            // extra arrives.
            selectedBullsType = ""
            showFeedList(
                filterNonEmptyTypes(allFeedCowList.get(selectPos).data),
                lookLimitDay,
                allFeedCowList.get(selectPos).noDataDescription!!,
                allFeedCowList.get(selectPos).noDataImageUrl!!
            )
        }
    }

    /**
     * Each time the fragment is shown it reapplies the status bar, takes fresh query params and
     * reloads.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if(!hidden){
            StatusBarHelper.setupStatusBar(activity!!)
            val passedParams = (activity as HomeActivity).pendingParams
            queryParams = if (passedParams != null && !passedParams.isEmpty()) passedParams else hashMapOf()

            refreshData()

            // The popup is skipped while the host is paused; onResume shows it instead.
            if (!paused) {
                showInterstitial()
                paused = false
            }
        }else{
            // Hiding drops any one-shot tab choice.
            selectedBullsType = ""
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_feedcow_new;
    }

    /**
     * Wires pull-to-refresh to refreshData and starts the first load with the activity's pending
     * params.
     */
    protected override fun afterActivityCreated() {
        super.afterActivityCreated()

        val refreshLayout: SwipeRefreshLayout = view!!.findViewById(R.id.sr_home_feed_refresh)
        refreshLayout.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                refreshData()
            }
        })

        val passedParams = (activity as HomeActivity).pendingParams
        queryParams = if (passedParams != null && !passedParams.isEmpty()) passedParams else hashMapOf()
        requestFeed(false)
    }

    fun refreshData() {
        requestFeed(true)
    }

    /**
     * Starts the notice bar: shows the first notice and the cover image, then the four-second
     * rotation; an empty list hides the bar, and a null list leaves it unchanged.
     */
    fun setupNotice() {
        if (horseStrings == null) return
        if (horseStrings!!.size > 0) {
            val adTextSwitcher: TextSwitcher = view!!.findViewById(R.id.notice_cow)
            // The switcher takes its two views once; a later load only changes the text.
            if (adTextSwitcher.childCount == 0) adTextSwitcher.setFactory(object : ViewSwitcher.ViewFactory {
                override fun makeView(): View {
                    val noticeTextView: TextView = TextView(activity!!)
                    noticeTextView.setSingleLine()
                    noticeTextView.setTextSize(15f)
                    noticeTextView.setEllipsize(TextUtils.TruncateAt.END)
                    val layoutParams: FrameLayout.LayoutParams =
                        FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT)
                    layoutParams.gravity = Gravity.CENTER_VERTICAL
                    noticeTextView.setLayoutParams(layoutParams)
                    noticeTextView.setGravity(Gravity.CENTER_VERTICAL)
                    return noticeTextView
                }
            })
            val noticeLayout: LinearLayout = view!!.findViewById(R.id.ll_adver)
            noticeLayout.visibility = View.VISIBLE
            // The first notice is converted by HtmlUtils; later ones go through Html.fromHtml in
            // the handler.
            adTextSwitcher.setText(HtmlUtils.htmlToSpanned(horseStrings!!.get(0).horseString!!))
            // Asks the handler to show the next notice every 4 seconds; a later load starts a
            // thread only when none runs.
            if (noticeThread?.isAlive != true) noticeThread = object : Thread() {
                override fun run() {
                    // The loop runs while noticeIndex is below the list size, which the handler's
                    // reset keeps true.
                    while (noticeIndex < horseStrings!!.size) {
                        synchronized(this) {
                            SystemClock.sleep(4000);
                            noticeHandler.sendEmptyMessage(getRefreshMessageWhat());
                        }
                    }
                }
            }.apply { start() }
            val imageHead: ImageView = view!!.findViewById(R.id.iv_cow)
            // Needs coverImageUrl to be non-null whenever notices exist; a null value throws here.
            GlideHelper.loadFragmentImage(activity, imageHead, coverImageUrl!!)
        } else {
            // No notices: the bar is hidden.
            val noticeLayout: LinearLayout = view!!.findViewById(R.id.ll_adver)
            noticeLayout.visibility = View.GONE
        }
    }

    /**
     * Lets other code set or clear the in-flight flag that requestFeed checks.
     */
    fun setRequesting(requesting: Boolean) {
        this.requesting = requesting
    }

    fun setCoverImageUrl(url: String?) {
        this.coverImageUrl = url
    }

    /**
     * Stores the feed type that showFeedList later hands to CowAdapter.
     */
    fun setProjectType(projectType: Int) {
        this.projectType = projectType
    }

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        StatusBarHelper.setupStatusBar(activity!!)
    }

    /**
     * Returning to the screen shows the popup again when this page is the current one.
     */
    override fun onResume() {
        super.onResume()
        showInterstitial()
        paused = false
    }

    /**
     * Pausing drops any one-shot tab choice and the intent extra, so a return shows the saved tab.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        selectedBullsType = ""
        removeMapsCowExtra()
    }

    companion object {
        /**
         * Message code shared by the rotation thread's sends and noticeHandler's check.
         */
        private var refreshMessageWhat: Int = 102
        private val noticeMessageWhat: Int = 103

        fun getRefreshMessageWhat(): Int {
            return HomeFeedFragment.Companion.refreshMessageWhat
        }
    }
}
