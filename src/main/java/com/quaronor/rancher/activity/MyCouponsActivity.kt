/*
 * Shows the user's red packets in tabs built from the server's list of order states, each tab
 * holding a MyRedPacketFragment for one state code. initView reads the optional "title" and
 * "status" extras and wires the title bar, where the right button opens the disabled-coupon
 * screen. It then requests "hongbao/list". The reply builds the tabs and, if a status was given,
 * jumps to the matching tab. onRefresh re-runs initView after login, closes the screen on the
 * finish event and reloads on the refresh event.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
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

class MyCouponsActivity : BaseEventActivity() {

    /**
     * Default title, replaced by the "title" extra when present.
     */
    private var title = "我的红包"
    /**
     * Status code whose tab is selected after loading. When it is empty, no tab is selected by
     * code and the tab layout's default stays.
     */
    var status = ""
        private set

    override fun getLayoutId(): Int {
        return R.layout.activity_my_red_packet
    }

    override fun initView() {
        super.initView()
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title")
        }
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")
        }
        findViewById<TextView>(R.id.tv_title).text = title
        findViewById<TextView>(R.id.tv_right).text = "失效优惠券"
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            startActivity(Intent(this@MyCouponsActivity, MyDisableCouponActivity::class.java))
        }
        loadCoupons(true)
        findViewById<ViewPager>(R.id.vp_red).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

        })
    }

    /**
     * Any event string other than these three tags is ignored.
     */
    override fun onRefresh(str: String) {
        when (str) {
            BaseEventActivity.loginSuccessTag -> {
                this@MyCouponsActivity.initView()
            }
            BaseEventActivity.finishTag -> {
                this@MyCouponsActivity.finish()
            }
            BaseEventActivity.refreshTag -> {
                this@MyCouponsActivity.loadCoupons(false)
            }
        }
    }

    /**
     * The query is fixed to page 1, type "2" and status "0", plus the channel id. The server's
     * orderState list therefore decides which tabs appear.
     */
    private fun loadCoupons(isFirstLoad: Boolean) {
        val params = HashMap<String, String>().apply {
            put("type", "2")
            put("status", "0")
            put("page", "1")
            put("dataSource", AppInfo.getChannelId(this@MyCouponsActivity))
        }
        HttpUtil.getData("hongbao/list", params, MyRedPacketList::class.java).subscribe(object : SimpleObserver<MyRedPacketList>() {

            override fun onFinish() {
                super.onFinish()
                startActivity(Intent(this@MyCouponsActivity, PwdLoginActivity::class.java))
            }

            override fun onNext(t: MyRedPacketList) {
                val fragments = ArrayList<Fragment>()
                // One title slot per order state. The loop fills each slot at the same index as
                // its fragment, so tab i and page i describe the same state.
                val titles = arrayOfNulls<String>(t.orderState.size)
                t.orderState.forEachIndexed { index, orderState ->
                    fragments.add(MyRedPacketFragment(orderState.code.toString(), "0"))
                    titles[index] = orderState.description
                }

                // The tab layout is bound to the pager together with the titles and fragments
                // built above, so the counts match by construction.
                findViewById<SlidingTabLayout>(R.id.st_layout).setViewPager(findViewById<ViewPager>(R.id.vp_red), titles, this@MyCouponsActivity, fragments)
                // Select the tab whose code (without a trailing ".0") matches the requested status
                if (status.isNotEmpty())
                    t.orderState.forEachIndexed { i, orderState ->
                        orderState.code!!.let {
                            // Only the code side has ".0" removed. For example, a code of "2.0"
                            // becomes "2" and matches status "2". The return leaves onNext at the
                            // first match, so only that tab is selected.
                            if (it.isNotEmpty() && it.replace(".0", "") == status) {
                                findViewById<SlidingTabLayout>(R.id.st_layout).currentTab = i
                                return
                            }
                        }
                    }

                findViewById<ViewPager>(R.id.vp_red).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                    }

                    // Calling onHiddenChanged(false) on the fragment of the newly selected page
                    // lets it react as if it had just become visible.
                    override fun onPageSelected(position: Int) {
                        fragments[position].onHiddenChanged(false)
                    }

                    override fun onPageScrollStateChanged(state: Int) {

                    }

                })
            }

            // On failure, only the error message is shown as a toast, and no tabs are built.
            override fun onError(t: Throwable) {
                ToastUtil.showToast(this@MyCouponsActivity, t.message)
            }
        })
    }

}
