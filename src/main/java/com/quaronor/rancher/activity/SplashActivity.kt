/*
 * Shows a three-page swipeable guide the first time the app starts, and otherwise goes straight to
 * HomeActivity. initView reads the stored "firstTime" value and calls initGuidePages only when it
 * is empty. That method builds one page per entry of the two index-paired arrays: page i gets
 * background guideImages[i] and foreground guideGroupImages[i]. Tapping the last page's foreground
 * image stores "1" under that key and opens HomeActivity, so later starts skip the guide.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.quaronor.rancher.R
import com.quaronor.rancher.adapter.ViewPagerAdapter
import com.quaronor.rancher.utils.AppPrefs
import unnamed.BaseActivity

class SplashActivity : BaseActivity(), ViewPager.OnPageChangeListener {

    /**
     * Null until initGuidePages fills it; the same list is handed to the ViewPagerAdapter.
     */
    private var pageViews: List<View>? = null

    // 引导图背景
    private val guideImages = arrayOfNulls<Int>(3)

    //引导页最上层内容
    private val guideGroupImages = arrayOfNulls<Int>(3)

    private fun initGuidePages() {
        // 引导展现背景 每个Page都有
        guideImages[0] = R.mipmap.guide1
        guideImages[1] = R.mipmap.guide2
        guideImages[2] = R.mipmap.guide3

        // 下面具体内容
        guideGroupImages[0] = R.mipmap.group1
        guideGroupImages[1] = R.mipmap.group2
        guideGroupImages[2] = R.mipmap.group3

        pageViews = ArrayList()
        val mParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

        // The page count follows guideImages.size (3). guideGroupImages must hold at least as many
        // entries, and the !! below throws if any entry was left unset.
        for (i in guideImages.indices) {
            val view = View.inflate(this, R.layout.item_guide_layout, null)
            val layout = view.findViewById<LinearLayout>(R.id.ll_item)
            val imageView = view.findViewById<ImageView>(R.id.item_des)
            layout.setBackgroundResource(guideImages[i]!!)
            imageView.setBackgroundResource(guideGroupImages[i]!!)
            // Only the last page (i == 2 with three images) gets the exit click handler.
            if (i == guideImages.size - 1) {
                imageView.setOnClickListener(View.OnClickListener {
                    // Once this value is stored, the empty check in initView no longer matches.
                    AppPrefs.getInstance().putString("firstTime", "1")
                    finish()
                    startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
                })
            }
            (pageViews as ArrayList<View>).add(view)
        }
        val guideVp = findViewById<ViewPager>(R.id.guide_vp)
        guideVp.setAdapter(ViewPagerAdapter(pageViews as ArrayList<View>))
        // The listener methods below are all empty, so page changes have no effect here.
        findViewById<ViewPager>(R.id.guide_vp).setOnPageChangeListener(this)
    }

    override fun onPageSelected(position: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_splash
    }

    override fun initView() {
        super.initView()
        // Only an empty stored value shows the guide. Any other value, such as the "1" written on
        // the last page, goes straight on to HomeActivity.
        if (AppPrefs.getInstance().getString("firstTime") == "") {
            initGuidePages()
        } else {
            finish()
            startActivity(Intent(this@SplashActivity, HomeActivity::class.java))
        }
    }
}
