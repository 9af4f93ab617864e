/*
 * Renders a project's detail screen and handles buying from it. loadDetails sends the request map
 * built in initView to "project/details", and its reply fills the title, banner carousel, labels,
 * buy button and one of three layouts chosen by projectType. The project's inner web page is
 * loaded only on the first load. For type 1 projects on sale, the +/- stepper calls loadPinPrice,
 * whose reply sets the point count, interest text and button text, and supplies the point and
 * amount that the buy button passes to the order screen. A Handler and onPlaybackAction switch
 * between portrait and landscape video controls according to screenMode and hide them with delayed
 * messages. loadDetails reads maps, which only initView assigns, so initView must have run before
 * any load.
 */
package com.quaronor.rancher.activity

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.BannerAdapter
import com.quaronor.rancher.adapter.ClaimDetailAdapter
import com.quaronor.rancher.bean.Banners
import com.quaronor.rancher.bean.FeedDetailBean
import com.quaronor.rancher.bean.PinPriceBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.SpanUtils
import com.quaronor.rancher.utils.StatusBarHelper
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_claim_detail.*
import unnamed.BaseActivity
import unnamed.BaseEventActivity
import carousel.CarouselClickListener
import carousel.CarouselPageListener
import unnamed.ClaimBannerPager
import unnamed.PromptDialog
import java.util.ArrayList
import java.util.HashMap

/**
 * Takes its project from the "projectId" int extra or the "maps" serializable extra, and handles
 * the video control clicks through View.OnClickListener.
 */
class ClaimDetailActivity : BaseEventActivity(), View.OnClickListener {

    //竖屏模式
    private var MODE_PORTRAIT = 1
    //横屏模式
    private var MODE_FULLSCREEN = 2
    //屏幕模式
    private var screenMode = MODE_PORTRAIT

    /**
     * Codes used both as Message.what values and as onPlaybackAction actions. handler forwards
     * only the first three, while the private ones are passed to onPlaybackAction directly. The
     * values must stay distinct, since each is matched by equality.
     */
    var MSG_PROGRESS = 1
    var MSG_HIDE_CONTROLS = 2
    var MSG_SHOW_CONTROLS = 3
    private var MSG_PLAYING = 4
    private var MSG_PLAY = 5
    private var MSG_PAUSE = 6

    /**
     * restorePortraitLayout smooth-scrolls ns_content back to this vertical offset when leaving
     * full screen.
     */
    private var scrollOffset: Int = 0
    lateinit var adapter: ClaimDetailAdapter
    /**
     * Assigned only when a details reply has a non-null projectType. The buy button and
     * showInterceptDialog read it, so they depend on such a reply having arrived, or the lateinit
     * access throws.
     */
    lateinit var detail: FeedDetailBean
    /**
     * Request parameters for "project/details". A "maps" extra replaces the map built from the
     * "projectId" extra, because it is read second in initView.
     */
    lateinit var maps: HashMap<String, String>
    /**
     * lateinit so the button listeners can dismiss the same instance the builder chain is
     * creating.
     */
    lateinit var dialog: PromptDialog
    /**
     * Kept as a field so the carousel click listener can hand the whole list to LargePicActivity.
     */
    lateinit var pics:ArrayList<Banners>
    /**
     * Latest "project/pinPrice" reply. The buy button checks isInitialized before reading point
     * and pinAmountForPoint from it.
     */
    lateinit var pinPriceBean: PinPriceBean

    /**
     * True only when the reply's allowSale equals the string "true". It decides whether a type 1
     * project shows the stepper and is forwarded to the order screen.
     */
    var allowSale = false
    /**
     * A value of 1 hides the point stepper for type 1 projects that are on sale.
     */
    var noob = 0
    /**
     * canBuyPoint from the latest pinPrice reply.
     */
    var pinMode: Int = 0
    /**
     * Set by the +/- buttons before a pinPrice request and cleared in both onNext and onError, so
     * taps are ignored while a request is pending and work again once it finishes either way.
     */
    var locked = false

    /**
     * Set to true when iv_video_screen is clicked.
     */
    private var fullScreen = false
    /**
     * Nullable player. Of the playback actions, only MSG_PLAY guards against null, and onClick
     * reads isPlaying with !!.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * Kept as text with any ".0" removed before it is sent, and forwarded to the order screen. It
     * stays "0" when neither extra supplies an id.
     */
    var projectId: String = "0"
    /**
     * Taken from littleImagePath when that is non-empty, and forwarded as "cowPicture".
     */
    var cowPicture = ""
    /**
     * Copied from the "tag" intent extra when present and passed on unchanged to the order screen.
     */
    var tag: String = "0"


    /**
     * Shows nothing when the details reply had no interceptBlock. Otherwise it shows the block's
     * msg with a dismiss-only left button and a right button that dismisses and then routes.
     */
    private fun showInterceptDialog() {
        if (detail.interceptBlock == null) {
            return
        }
        dialog = PromptDialog(this)
                .setContent(detail.interceptBlock!!.msg!!)
                .setLeftButton("取消", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        dialog.dismiss()
                    }
                })
                .setRightButton("前去处理", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        dialog.dismiss()
                        // Routing needs a key that is non-null, non-empty and not the literal text
                        // "null". The path parsed from it with the "#" tag must also be non-empty,
                        // or the dialog just closes.
                        detail.interceptBlock!!.let {
                            if (it.key != null && it.key != "" && it.key != "null") {
                                val path = AppUtils.handleUrlWithTag(it.key!!, "#")
                                if (path != null && path != "") {
                                    UrlRouter.route(this@ClaimDetailActivity, AppUtils.getBridgeUrl()!!, path, "")
                                }
                            }
                        }
                    }
                })
        dialog.show()
    }

    /**
     * Returns the screen to portrait: title and bottom bar are shown, the landscape control set is
     * hidden (which also hides rl_port_controll), the scroll position is restored, full-screen is
     * cleared, and the orientation is locked to portrait.
     */
    private fun restorePortraitLayout() {
        fl_claim_title.visibility = View.VISIBLE
        ll_bottom.visibility = View.VISIBLE
        setLandscapeControlsVisible(false)
        ns_content.setScreenState(MODE_PORTRAIT)
        ns_content.smoothScrollTo(0, scrollOffset)
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // The video container is reset to full width and 194dp high, with 15dp side margins and
        // 10dp top and bottom margins.
        val layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(this, 194f))

        layoutParams.setMargins(AppUtils.dpToPx(this, 15f), AppUtils.dpToPx(this, 10f), AppUtils.dpToPx(this, 15f), AppUtils.dpToPx(this, 10f))
        rl_claim_detail_video.layoutParams = layoutParams
    }

    /**
     * Handler() without a looper binds to the thread that creates the activity. Only PROGRESS,
     * HIDE_CONTROLS and SHOW_CONTROLS what codes are forwarded, and any other message is ignored.
     */
    val handler: Handler = object :Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (MSG_PROGRESS == msg.what) {
                onPlaybackAction(MSG_PROGRESS)
            }
            if (MSG_HIDE_CONTROLS == msg.what) {
                onPlaybackAction(MSG_HIDE_CONTROLS)
            }
            if (MSG_SHOW_CONTROLS == msg.what) {
                onPlaybackAction(MSG_SHOW_CONTROLS)
            }
        }
    }


    /**
     * Reposts itself 1000 ms ahead before each update, so once posted it keeps ticking until
     * removed with handler.removeCallbacks. It also reads mediaPlayer with !!, which requires a
     * player to exist.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            handler.postDelayed(this, 1000)
            tv_current_time.text = AppUtils.formatDuration(mediaPlayer!!.currentPosition)
            pb_position.progress = mediaPlayer!!.currentPosition
        }
    }

    /**
     * action is one of the MSG_* codes. Play auto-hides the controls after 6000ms and show
     * hides them after 3000ms, while pause cancels any pending hide so the controls stay up. Only
     * MSG_PLAY checks for a missing player; the other branches dereference mediaPlayer directly.
     */
    fun onPlaybackAction(action: Int) {
        // Acts only in portrait: it hides the loading overlay, sets the stop icon, and shows the
        // portrait controls.
        if (MSG_PLAYING == action) {
            if (MODE_PORTRAIT ==  screenMode) {
                rl_loading.visibility = View.GONE
                iv_port_video_open.setBackgroundResource(R.mipmap.video_stop)
                rl_port_controll.visibility = View.VISIBLE
                rl_bottom_control.visibility = View.VISIBLE
            }
        } else if (MSG_PLAY == action) {
            if (mediaPlayer == null) {
                return
            }
            if (MODE_PORTRAIT == screenMode) {
                iv_port_video_open.setBackgroundResource(R.mipmap.video_open)
                setControlsVisible(true)
                mediaPlayer!!.start()
                handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 6000)
            } else {
                iv_land_open.setBackgroundResource(R.mipmap.video_open)
                setLandscapeControlsVisible(true)
                mediaPlayer!!.start()
            }
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 6000)
        } else if (MSG_PAUSE == action) {
            if (MODE_PORTRAIT ==  screenMode) {
                iv_port_video_open.setBackgroundResource(R.mipmap.video_stop)
                // Cancelling the pending hide keeps the portrait controls up for as long as
                // playback is paused.
                handler.removeMessages(MSG_HIDE_CONTROLS)
                setControlsVisible(true)
                mediaPlayer!!.pause()
            } else {
                iv_land_open.setBackgroundResource(R.mipmap.video_stop)
                setLandscapeControlsVisible(true)
                mediaPlayer!!.pause()
            }
        } else if (MSG_HIDE_CONTROLS == action) {
            // the controls to hide depend only on the screen mode, whether playing or not
            val portrait = if (mediaPlayer!!.isPlaying) MODE_PORTRAIT == screenMode else MODE_PORTRAIT == screenMode
            if (portrait) {
                setControlsVisible(false)
            } else {
                setLandscapeControlsVisible(false)
            }
        } else if (MSG_SHOW_CONTROLS == action) {
            if (MODE_PORTRAIT == screenMode) {
                setControlsVisible(true)
            } else {
                setLandscapeControlsVisible(true)
            }
            // Showing the controls also resumes playback, so this action works as "resume and
            // briefly show controls".
            mediaPlayer!!.start()
            handler.sendEmptyMessageDelayed(MSG_HIDE_CONTROLS, 3000)
        }
    }

    /**
     * 设置竖屏时播放控制控件可见性
     */
    private fun setControlsVisible(visibility: Boolean) {
        // The portrait set is three views, and hiding uses GONE so they give up their layout
        // space.
        if (visibility) {
            rl_port_controll.visibility = View.VISIBLE
            iv_port_video_open.visibility = View.VISIBLE
            rl_bottom_control.visibility = View.VISIBLE
        } else {
            rl_port_controll.visibility = View.GONE
            iv_port_video_open.visibility = View.GONE
            rl_bottom_control.visibility = View.GONE
        }
    }

    /**
     * 设置横屏是播放控制控件可不见性
     */
    private fun setLandscapeControlsVisible(visibility: Boolean) {
        // The landscape set is six views: back, play toggle, current time, progress bar, total
        // time and exit full screen.
        if (visibility) {
            iv_heng__back.visibility = View.VISIBLE
            iv_land_open.visibility = View.VISIBLE
            tv_current_time.visibility = View.VISIBLE
            pb_position.visibility = View.VISIBLE
            tv_total_time.visibility = View.VISIBLE
            iv_out_full.visibility = View.VISIBLE
        } else {
            iv_heng__back.visibility = View.GONE
            iv_land_open.visibility = View.GONE
            tv_current_time.visibility = View.GONE
            pb_position.visibility = View.GONE
            tv_total_time.visibility = View.GONE
            iv_out_full.visibility = View.GONE
        }
        // Runs in both branches, so any landscape toggle hides the portrait overlay. It stays
        // hidden until setControlsVisible(true) or MSG_PLAYING shows it again.
        rl_port_controll.visibility = View.GONE
    }

    /**
     * The first load passes refresh=false, which is the only path that loads the inner web page.
     */
    override fun initListeners() {
        super.initListeners()

        StatusBarHelper.setupStatusBar(this)

        loadDetails(false)
    }

    /**
     * Lays the ear numbers out as a grid of horizontal rows inside contain. The number of cells
     * per row (1 to 3) depends on the widest number's measured text width.
     */
    fun fillEarNumbers(contain: LinearLayout, list: Array<String>) {
        // Clearing first keeps repeated loads from onResume and onRefresh from stacking duplicate
        // rows.
        contain.removeAllViews()

        val textViews = ArrayList<TextView>()

        for (str in list) {
            val view = TextView(this)
            view.text = "$str"
            view.setSingleLine()
            view.textSize = AppUtils.dpToPx(this, 6f).toFloat()
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.weight = 1f
            view.layoutParams = lp
            lp.setMargins(1, 0, 0, 0)
            view.setPadding(20, 0, 0, 0)
            view.gravity = Gravity.LEFT
            textViews.add(view)
        }

        var max = 0f
        for (tv in textViews) {
            val len = AppUtils.measureTextWidth(this, tv.text as String, AppUtils.dpToPx(this, 7f))
            if (max < len)
                max = len
        }
        // The space for numbers is the screen width minus 80dp minus the ear-number label's
        // measured width. The label width is 0 if that view has not been measured yet.
        val width = AppUtils.getScreenWidth(this) - AppUtils.dpToPx(this, 80f)
        val prefix = tv_qun_ear.measuredWidth.toFloat()
        val maxLen = width - prefix
        var cellsPerRow = 1
        // Example with max=100px: if maxLen=250, then 300>250>200 gives 2 per row; 350 gives 3;
        // 180 gives 1. Because both comparisons are strict, maxLen of exactly 200 or 300 falls
        // back to 1.
        if (max * 3 > maxLen && maxLen > max * 2)
            cellsPerRow = 2
        else if (maxLen > max * 3)
            cellsPerRow = 3

        // Each sublist returned becomes one horizontal row with a 5px top margin.
        val listsList = AppUtils.splitList(textViews, cellsPerRow)!!
        for (lt in listsList) {
            val ln = LinearLayout(this)
            ln.orientation = LinearLayout.HORIZONTAL
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.setMargins(0, 5, 0, 0)
            ln.layoutParams = lp
            for (l in lt) {
                ln.addView(l as TextView)
            }
            contain.addView(ln)
        }
    }

    /**
     * refresh is false only from initListeners; onResume and onRefresh pass true, which skips
     * reloading the web page.
     */
    fun loadDetails(refresh: Boolean) {
        // Results arrive through SimpleObserver. onError only shows a toast and leaves the screen
        // as it was.
        HttpUtil.getData("project/details", maps, FeedDetailBean::class.java)
                .subscribe(object : SimpleObserver<FeedDetailBean>() {
                    override fun onNext(bean: FeedDetailBean) {
                        // A reply without projectType is ignored entirely, so detail keeps its
                        // previous value or stays unset.
                        if (bean.projectIVO?.projectType!=null){
                            noob = bean.projectIVO!!.noob!!
                            fl_claim_title.visibility = View.VISIBLE
                            ll_bottom.visibility = View.VISIBLE
                            detail = bean
                            rl_content.visibility = View.VISIBLE
                            ll_pin_cow_edit.visibility = View.GONE
                            tv_title_c.text = bean.projectIVO!!.title

                            // Banners are rebuilt only for a non-empty picture list. An empty list
                            // leaves pics and the carousel as they were.
                            if (bean.projectIVO!!.projectPictures!=null
                                    && bean.projectIVO!!.projectPictures!!.size>0){
                                pics = bean.projectIVO!!.projectPictures!!
                                setupBanners(bean.projectIVO!!.projectPictures!!)
                            }

                            if (bean.projectIVO!!.projectTypeTag != null && bean.projectIVO!!.projectTypeTag!!.isNotEmpty()) {
                                iv_group_cow.visibility = View.VISIBLE
                                GlideHelper.loadFragmentImage(this@ClaimDetailActivity, iv_group_cow, bean.projectIVO!!.projectTypeTag!!)
                            } else {
                                iv_group_cow.visibility = View.GONE
                            }
                            bt_money.text = bean.projectIVO!!.buttonText
                            tv_lable_limit_days.text = bean.projectIVO!!.limitDaysLabel
                            limit_days.text = bean.projectIVO!!.limitDaysStr


                            if (bean.projectIVO!!.littleImagePath != null && bean.projectIVO!!.littleImagePath!!.length > 0)
                                cowPicture = bean.projectIVO!!.littleImagePath!!

                            // Both the button state and allowSale use an exact match with "true",
                            // so any other value, including null, disables buying.
                            setBuyButtonEnabled(bean.projectIVO!!.allowSale.equals("true"))
                            allowSale = bean.projectIVO!!.allowSale.equals("true")

                            // 给出不让下单的提示 信息
                            if (bean.projectIVO!!.noBuyMsg != null && bean.projectIVO!!.noBuyMsg != "") {
                                tv_tips.visibility = View.VISIBLE
                                tv_tips.text = bean.projectIVO!!.noBuyMsg
                            }
                            ll_bottom.visibility = View.VISIBLE

                            // The cow pager is rebuilt on every load from bullsIVOList and the
                            // project type.
                            ClaimBannerPager().setupBanner(this@ClaimDetailActivity, vp_cow, bean.projectIVO!!.bullsIVOList, bean.projectIVO!!.projectType!!)

                            nhsy.text = bean.projectIVO!!.intersetStr


                            // Type 1 shows a single-animal layout, type 3 a group layout with herd
                            // details, and any other type a plain single layout.
                            when (bean.projectIVO!!.projectType) {
                                1 -> {
                                    tv_cow_info.text = bean.projectIVO!!.projectInfoTitle
                                    ll_qun_cow_info.visibility = View.GONE
                                    GlideHelper.loadFragmentImage(this@ClaimDetailActivity, iv_cow_baoxian, bean.projectIVO!!.chengbaoImg)
                                    // extraDescription must be non-null here. Only the first
                                    // <%field%> placeholder is filled from the bean through
                                    // SpanUtils.getFieldValue, and that value is coloured.
                                    if (bean.projectIVO!!.extraDescription!!.isNotEmpty()){
                                        val template: CharSequence = bean.projectIVO!!.extraDescription!!
                                        if (template.contains("<%") && template.contains("%>")) {
                                            val sub = template.substring(template.indexOf("<%"), template.indexOf("%>") + 2)
                                            val value = sub.replace("<%", "")
                                                    .replace("%>", "")
                                            var fieldValue = SpanUtils.getFieldValue(bean,value)!!
                                            // Example: "Left <%amount%> units" with a value of
                                            // "12" becomes "Left <%12%> units" and then "Left 12
                                            // units". start=5 and end=7 mark the coloured span,
                                            // and indexOf picks the first occurrence if "12"
                                            // appears earlier.
                                            val filled = bean.projectIVO!!.extraDescription!!.replace(value, fieldValue)
                                                    .replace("<%", "")
                                                    .replace("%>", "")
                                            val start = filled.indexOf(fieldValue)
                                            val end = filled.indexOf(fieldValue) + fieldValue.length
                                            tv_lable_deal.text = SpanUtils.setTextColor(filled, start, end, "#EE4035")
                                        }
                                    }
                                    tv_lable_ann.text = bean.projectIVO!!.annualizedStr
                                    // On sale: the interest label is rendered and a 1-point price
                                    // is requested. Every load, including onResume, resets the
                                    // stepper to 1 point.
                                    if (allowSale) {
                                        renderInterestLabel(bean)
                                        loadPinPrice("1")
                                        ll_pin_cow_edit.visibility = View.VISIBLE
                                        if (1 == noob || !allowSale){
                                            ll_pin_cow_edit.visibility = View.GONE
                                        }else {
                                            ll_pin_cow_edit.visibility = View.VISIBLE
                                        }
                                    } else {
                                        ll_pin_cow_edit.visibility = View.GONE
                                        // Not on sale: the label and remaining-points text are
                                        // joined without a separator.
                                        tv_nhsy_str.text = bean.projectIVO!!.intersetLabel + bean.projectIVO!!.residuePointStr
                                    }

                                }
                                3 -> {

                                    ll_pin_cow_edit.visibility = View.GONE
                                    tv_cow_info.text = bean.projectIVO!!.bullsInfoTitle
                                    ll_qun_cow_info.visibility = View.VISIBLE
                                    tv_qun_lable_data.text = bean.projectIVO!!.projectInfoTitle
                                    GlideHelper.loadFragmentImage(this@ClaimDetailActivity, iv_qun_baoxian, bean.projectIVO!!.chengbaoImg)
                                    // Passing an empty path clears the single-animal insurance
                                    // image, which only the other layouts use.
                                    GlideHelper.loadFragmentImage(this@ClaimDetailActivity, iv_cow_baoxian, "")


                                    tv_qun_count.text = bean.projectIVO!!.bullsQuantityLabel
                                    tv_qun_count_value.text = bean.projectIVO!!.bullsQuantityStr
                                    tv_qun_sex.text = bean.projectIVO!!.bullsSexLabel
                                    tv_value.text = bean.projectIVO!!.bullsSexStr
                                    tv_qun_ear.text = bean.projectIVO!!.bullsEarNumberLabel

                                    // Ear numbers are laid out only for a non-empty array, so an
                                    // empty reply leaves any earlier rows in ll_ear.
                                    if (bean.projectIVO!!.bullsEarNumber != null && bean.projectIVO!!.bullsEarNumber!!.isNotEmpty())
                                        fillEarNumbers(ll_ear, bean.projectIVO!!.bullsEarNumber!!)


                                    // The policy button text, image and click target come from the
                                    // first bull entry only.
                                    if (bean.projectIVO!!.bullsIVOList!=null && bean.projectIVO!!.bullsIVOList!!.size>0) {
                                        tv_baodan.text = bean.projectIVO!!.bullsIVOList!![0].safeButton

                                        GlideHelper.loadFragmentImage(this@ClaimDetailActivity,
                                                iv_baodan, bean.projectIVO!!.bullsIVOList!![0].safeImg)
                                        ll_bd.setOnClickListener {
                                            AppUtils.openWebview(this@ClaimDetailActivity,
                                                    bean.projectIVO!!.bullsIVOList!![0].safePath, "","")
                                        }

                                    }
                                    renderInterestLabel(bean)
                                }
                                else -> {
                                    renderInterestLabel(bean)
                                    ll_pin_cow_edit.visibility = View.GONE
                                    tv_cow_info.text = bean.projectIVO!!.projectInfoTitle
                                    ll_qun_cow_info.visibility = View.GONE
                                    GlideHelper.loadFragmentImage(this@ClaimDetailActivity, iv_cow_baoxian, bean.projectIVO!!.chengbaoImg)
                                }
                            }

                            // refresh is true for onResume and onRefresh, so the page is loaded
                            // only once per activity instance.
                            if (bean.projectIVO!!.innerDetailPath != null && !refresh) {
                                val url = bean.projectIVO!!.innerDetailPath.toString()
                                showWebPage(url)
                            }


                        }

                    }

                    override fun onError(e: Throwable) {

                        ToastUtil.showToast(this@ClaimDetailActivity, e.message)
                    }
                })
    }

    /**
     * Fills the first <%field%> placeholder of intersetLabel the same way as extraDescription and
     * colours the filled value. A null label leaves tv_nhsy_str unchanged, and a null bean throws
     * on the !!.
     */
    fun renderInterestLabel(bean: FeedDetailBean?) {
        if (bean!!.projectIVO!!.intersetLabel != null) {
            val template: CharSequence = bean.projectIVO!!.intersetLabel!!
            if (template.contains("<%") && template.contains("%>")) {
                val sub = template.substring(template.indexOf("<%"), template.indexOf("%>") + 2)
                val value = sub.replace("<%", "").replace("%>", "")
                var fieldValue = SpanUtils.getFieldValue(bean, value)!!
                val filled = bean.projectIVO!!.intersetLabel!!
                        .replace(value, fieldValue)
                        .replace("<%", "")
                        .replace("%>", "")
                val start = filled.indexOf(fieldValue)
                val end = filled.indexOf(fieldValue) + fieldValue.length
                tv_nhsy_str.text = SpanUtils.setTextColor(filled, start, end, "#EE4035")
            } else { //后台返回的不包含<% %>
                tv_nhsy_str.text = bean.projectIVO!!.intersetLabel
            }
        }
    }

    /**
     * Configures webView1, installs the Chrome and view clients, then loads url. The settings must
     * be set before loadUrl to apply to that page.
     */
    fun showWebPage(url: String) {
        webView1.settings.javaScriptEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+, compatibility mode lets an HTTPS page load some HTTP subresources, such
            // as images.
            webView1.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        webView1.settings.setSupportZoom(true)
        webView1.settings.useWideViewPort = true
        webView1.settings.loadWithOverviewMode = true
        webView1.settings.useWideViewPort = true
        webView1.settings.allowFileAccess = false
        webView1.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        webView1.settings.builtInZoomControls
        // LOAD_NO_CACHE makes every load of this page fetch from the network.
        webView1.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView1.settings.pluginState = WebSettings.PluginState.ON
        webView1.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        // Images load automatically on API 19+ and are off below it.
        webView1.settings.loadsImagesAutomatically = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            true//支持自动加载图片
        } else {
            false
        }
        // WebSettings.setRenderPriority (no effect since API 18) is gone from the SDK 35 API.
        webView1.webChromeClient = object : WebChromeClient() {
            // The WebView shows this bitmap as the poster for page video elements before playback.
            override fun getDefaultVideoPoster(): Bitmap? {
                return BitmapFactory.decodeResource(resources,
                        R.mipmap.default_f)
            }
        }

        webView1.webViewClient = object : WebViewClient() {
            // Both overloads (the request form on newer APIs and the string form on older ones) go
            // through handleUrl. Returning true stops the WebView from loading that URL itself.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return handleUrl(request!!.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleUrl(url!!)
            }

        }
        webView1.loadUrl(url)

    }

    @SuppressLint("ResourceAsColor")
    @TargetApi(Build.VERSION_CODES.M)
    fun setBuyButtonEnabled(enabled: Boolean) {
        if (enabled) {
            bt_money.setBackgroundColor(ContextCompat.getColor(this, R.color.app_color))
            bt_money.isEnabled = true
        } else {
            bt_money.setBackgroundColor(ContextCompat.getColor(this, R.color.cc82ECCD))
            bt_money.isEnabled = false
        }
    }

    override fun initView() {
        super.initView()

        ll_back.setOnClickListener {
            finish()
        }

        iv_back_c.setOnClickListener {
            finish()
        }

        // Scrolling 50px or more swaps the transparent title bar for the solid one, and scrolling
        // back above 50px swaps them again.
        ns_content.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener { _, _, scrollY, _, _ ->
            if (scrollY >= 50) {
                rl_title_c.visibility = View.VISIBLE
                ll_trans_title_c.visibility = View.GONE
            }else{
                rl_title_c.visibility = View.GONE
                ll_trans_title_c.visibility = View.VISIBLE
            }
        })

        if (intent.hasExtra("tag")) {
            tag = intent.getStringExtra("tag")
        }
        if (intent.hasExtra("projectId")) {
            // An int extra always yields whole-number text, and an absent id gives "0".
            projectId = intent.getIntExtra("projectId", 0).toString() + ""
            maps = HashMap()
            if (projectId.isNotEmpty())
                // replace(".0", "") turns an id sent as decimal text, such as "12.0", into "12".
                maps["projectId"] = "" + projectId.replace(".0", "")
        }

        // Read after "projectId", so a "maps" extra wins, and projectId is then taken from its
        // "projectId" entry.
        if (intent.hasExtra("maps")) {
            maps = intent.getSerializableExtra("maps") as HashMap<String, String>
            if (maps.containsKey("projectId")) {
                projectId = maps["projectId"]!!.replace(".0", "")
            }

        }
        setBuyButtonEnabled(false)

        // Each step asks the server for the new point count instead of changing the display
        // directly. tv_cow_amount only changes when the reply's point arrives, so showing "3" and
        // tapping - sends "2". The text must parse as an Int.
        iv_reduce.setOnClickListener {
            if (locked) {
                return@setOnClickListener
            }
            locked = true

            val count = tv_cow_amount.text.toString().toInt() - 1
            loadPinPrice(count.toString() + "")
        }

        iv_add.setOnClickListener {
            if (locked) {
                return@setOnClickListener
            }
            locked = true
            val count = tv_cow_amount.text.toString().toInt() + 1
            loadPinPrice(count.toString() + "")
        }


        // Buying needs a stored account and token. If either is null or empty, the password login
        // screen opens instead.
        bt_money.setOnClickListener {

            val userAccount = AppPrefs.getInstance().getString(AppPrefs.keyUserAccount)
            if (!userAccount.isNullOrEmpty()) {
                val userToken = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (!userToken.isNullOrEmpty()) {

                    // A type 1 project whose interceptBlock.intercept is true shows the intercept
                    // dialog instead of opening an order.
                    if (detail.projectIVO!!.projectType == 1 && detail.interceptBlock != null
                            && detail.interceptBlock!!.intercept != null && detail.interceptBlock!!.intercept!!) {
                        showInterceptDialog()
                        return@setOnClickListener
                    }

                    // A type 1 order needs the pinPrice reply for its point and amount: before it
                    // arrives, or after it failed, the tap does nothing.
                    if (detail.projectIVO!!.projectType == 1 && !::pinPriceBean.isInitialized) {
                        return@setOnClickListener
                    }
                    // "rate" sends the current nhsy text, which a pinPrice reply may already have
                    // replaced with pinInterestText.
                    startActivity(Intent(this, CowConfirmOrderActivity::class.java)
                            .putExtra("projectId", projectId)
                            .putExtra("cowPicture", cowPicture)
                            .putExtra("nhxx", detail.nhxx)
                            .putExtra("tag", tag)
                            .putExtra("rate", nhsy.text.toString())
                            .putExtra("allowSale", allowSale)
                            .putExtra("type", detail.projectIVO!!.projectType)
                            .apply {
                                // Type 1 orders carry the point and amount from the last pinPrice
                                // response, which has arrived by then (checked above).
                                when (detail.projectIVO!!.projectType) {
                                    1 -> {
                                        this.putExtra("point", pinPriceBean.point)
                                        this.putExtra("pinAmount", pinPriceBean.pinAmountForPoint)
                                    }
                                }
                            }
                    )
                } else {
                    startActivity(Intent(this, PwdLoginActivity::class.java))
                }
            } else {
                startActivity(Intent(this, PwdLoginActivity::class.java))
            }
        }


        adapter = ClaimDetailAdapter(R.layout.item_claim_detail_layout)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_claim_detail
    }

    /**
     * Event-driven refresh reloads the details but keeps the already loaded web page.
     */
    override fun onRefresh(str: String) {
        loadDetails(true)
    }

    /**
     * Reloads on every return to the foreground, which also resets a type 1 stepper to 1 point.
     */
    override fun onResume() {
        super.onResume()
        loadDetails(true)
    }

    /**
     * URLs containing jumpPrefix are consumed (true) and routed inside the app. Any other URL
     * returns false so the WebView loads it normally.
     */
    fun handleUrl(url: String): Boolean {
        if (url.contains(AppUtils.jumpPrefix)) {
            val path = AppUtils.handleUrlWithTag(url, "#")
            // When the bridge value is "tel", the parsed path goes to a call confirmation dialog,
            // shown only after the CALL_PHONE permission (request code 1) is granted.
            if ("tel" == AppUtils.getBridgeUrl()) {
                requestPermissions(1, arrayOf(Manifest.permission.CALL_PHONE), object : BaseActivity.PermissionCallback {
                    override fun onGranted() {
                        super.onGranted()
                        AppUtils.showCallDialog(this@ClaimDetailActivity, "", "确认拨打？", path)
                    }
                })
            } else {
                UrlRouter.route(this, AppUtils.getBridgeUrl()!!, path, "")
            }

            return true
        } else {
            return false
        }
    }

    override fun onClick(v: View?) {
        // Either back button ends full-screen mode and restores the portrait layout.
        if (v!!.id == R.id.iv_heng__back || v!!.id == R.id.iv_back) {
            screenMode = MODE_PORTRAIT
            restorePortraitLayout()
        }

        // Only the mode fields change here. Later play, pause and hide actions then act on the
        // landscape controls.
        if (v!!.id == R.id.iv_video_screen) {
            fullScreen = true
            screenMode = MODE_FULLSCREEN
        }


        // 播放暂停按钮
        if (v!!.id == R.id.iv_port_video_open || v!!.id == R.id.iv_land_open) {
            // Toggles playback: a playing video pauses, anything else plays. mediaPlayer must
            // exist for this click.
            val action = if (mediaPlayer!!.isPlaying) {
                MSG_PAUSE
            } else {
                MSG_PLAY
            }
            onPlaybackAction(action)
        }
    }

    /**
     * Shows a "1/N" counter and starts a looping carousel that auto-advances every 3000 ms. Page
     * changes update the counter to "k/N", and a tap opens LargePicActivity at that position.
     */
    private fun setupBanners(pics:ArrayList<Banners>) {
        if (pics.size==0) return

        banner_amount_cow.visibility = View.VISIBLE
        banner_amount_cow.text = "1/" + pics.size

        banner_detail_cow.with(this).setAdapter(BannerAdapter(pics)).setLoop(true).setAutoPlay(true).setInterval(3000).start()
        banner_detail_cow.setOnPageListener(object : CarouselPageListener {
            override fun onPageSelected(position: Int) {
                if (pics.size > 0) {
                    banner_amount_cow.text = (position + 1).toString() + "/" + pics.size
                }
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
        banner_detail_cow.setOnItemClickListener(CarouselClickListener { _, position ->
            if (this@ClaimDetailActivity.pics.size > 0) {
                startActivity(Intent(this@ClaimDetailActivity, LargePicActivity::class.java).putExtra("data", this@ClaimDetailActivity.pics).putExtra("position", position))
            }
        })
    }

    /**
     * Requests the price for count points. The id has ".0" removed and the app name comes from a
     * string resource.
     */
    private fun loadPinPrice(count: String) {

        val map = HashMap<String, String>()
        val tempPid = projectId.replace(".0", "")
        map.put("projectId", tempPid)
        map.put("point", count)
        map.put("appName", getString(R.string.app_name))

        HttpUtil.getData("project/pinPrice", map, PinPriceBean::class.java)
                .subscribe(object : SimpleObserver<PinPriceBean>() {
                    override fun onNext(bean: PinPriceBean) {

                        // Storing the reply satisfies the isInitialized check that type 1
                        // purchases need before the order screen opens.
                        pinPriceBean = bean
                        tv_fenshu.text = bean.pointText
                        nhsy.text = bean.pinInterestText
                        locked = false
                        bt_money.text = bean.button_text
                        // The server's point replaces the requested count, so the stepper shows
                        // whatever value the server returns.
                        tv_cow_amount.text = bean.point
                        pinMode = bean.canBuyPoint
                    }

                    // Unlocking on failure lets the user retry, and the count shown stays at its
                    // previous value.
                    override fun onError(e: Throwable) {
                        locked = false
                        ToastUtil.showToast(this@ClaimDetailActivity, e.message)
                    }
                })
    }
}
