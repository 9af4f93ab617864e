/*
 * Lists the user's coupons from the "hongbao/list" endpoint as tabs. Each load sends fixed type,
 * status and page values plus the app's channel id, then turns every orderState in the response
 * into one MyRedPacketFragment page and one tab title on the SlidingTabLayout. initView fills the
 * header and starts the first load. onRefresh reacts to app-wide event tags by rebuilding,
 * reloading or closing the screen. Request errors are shown as a toast with the exception message.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.MyRedPacketList
import com.quaronor.rancher.fragment.MyRedPacketFragment
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.flyco.tablayout.SlidingTabLayout
import unnamed.BaseEventActivity

/**
 * 失效的优惠券
 */
@SuppressLint("Registered")
class MyDisableCouponActivity : BaseEventActivity() {
    /**
     * loginSuccessTag rebuilds the whole screen, because initView reloads the coupons itself;
     * refreshTag only reloads the list.
     */
    override fun onRefresh(str: String) {
        when (str) {
            loginSuccessTag -> { //登录成功刷新数据
                initView()

            }
            logoutTag -> finish()                  //退出登录  当前页面需要结束
            refreshTag -> loadCoupons(false) //刷新数据
        }
    }
    override fun getLayoutId() = R.layout.activity_my_red_packet

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "失效优惠券"
        findViewById<LinearLayout>(R.id.back).setOnClickListener { finish() }
        loadCoupons(true)
        findViewById<ViewPager>(R.id.vp_red).setOnPageChangeListener(NoOpPageChangeListener())
    }

    /**
     * 加载优惠券列表
     */
    private fun loadCoupons(isFirstLoad :Boolean) {
        // Only page "1" is requested, so the tabs reflect whatever that single response returns.
        val map = HashMap<String, String>().apply {
            put("type", "2")
            put("status", "2")
            put("page", "1")
            put("dataSource", AppInfo.getChannelId(this@MyDisableCouponActivity))
        }
        HttpUtil.getData("hongbao/list", map, MyRedPacketList::class.java)
            .subscribe(object : SimpleObserver<MyRedPacketList>(){
                override fun onNext(t: MyRedPacketList) {
                    // items and titles share indices: the orderState at position i yields both the
                    // fragment and the tab title at i, so each ViewPager page stays matched to its
                    // tab. An empty orderState list gives zero tabs.
                    val items = ArrayList<Fragment>()
                    val titles  : Array<String?> = arrayOfNulls(t.orderState.size)
                    t.orderState.forEachIndexed { index, orderState ->
                        items.add(MyRedPacketFragment("${orderState.code}", "2"))
                        titles[index] = orderState.description
                    }
                    // The tabs are built from this response's two lists only; each reload hands
                    // SlidingTabLayout a newly built fragment list.
                    findViewById<SlidingTabLayout>(R.id.st_layout).
                        setViewPager( findViewById<ViewPager>(R.id.vp_red),titles,this@MyDisableCouponActivity  ,items)
                }
                override fun onFinish() {
                    super.onFinish()
                    startActivity(Intent(this@MyDisableCouponActivity, PwdLoginActivity::class.java))
                }
                override fun onError(e: Throwable) { ToastUtil.showToast(this@MyDisableCouponActivity, e.message) }
            } )
    }

    /**
     * Implements every ViewPager.OnPageChangeListener callback with an empty body; initView
     * attaches it to vp_red, so page changes trigger no extra work.
     */
    class NoOpPageChangeListener : ViewPager.OnPageChangeListener {
        override fun onPageScrollStateChanged(position: Int) { }
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int)= Unit
        override fun onPageSelected(position: Int) = Unit
    }


}
