/*
 * Shows a user's cow orders for one project type as tabs, plus a floating entrance image. initView
 * reads the launch extras into fields, sets the title and the action button, then starts two
 * requests. The order-list request turns each returned order state into one tab title and one
 * pager fragment. The entrance request shows or hides the float. A refresh event runs initView
 * again, so the intent, the params map and the fragment list live on the activity and are reused
 * by every pass. Leaving with no caller tag opens the home screen on its user tab.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.widget.TabHost
import com.quaronor.rancher.ActivityStack
import com.quaronor.rancher.R
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.bean.FloatBean
import com.quaronor.rancher.bean.MyCowList
import com.quaronor.rancher.fragment.MyCowNoPayFragment
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.AuthHelper
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_my_cow.*
import org.greenrobot.eventbus.EventBus
import unnamed.BaseEventActivity
import unnamed.PayActivity
import com.flyco.tablayout.listener.OnTabSelectListener as TabSelectListener

class MyCowActivity : PayActivity() {

        /**
         * Only written here by the tab-select listener, through setCurrentTab.
         */
        private var currentTab = 0

        /**
         * Holds one fragment per tab, in the same order as the tab titles. It is emptied and
         * rebuilt on every successful order-list load.
         */
        val fragments = ArrayList<Fragment>()
        /**
         * Order state code taken from the "maps" extra. When not empty, it picks the tab shown
         * after loading.
         */
        var orderStatus = ""
    lateinit var title: String
        /**
         * Sent to the server as the orderStatus parameter. It comes from the "status" extra, not
         * from the orderStatus field.
         */
        private var status = ""
        /**
         * Selects the title, the button text and the fragment class: "0", "1" and "3" are handled.
         */
        var type = ""
        /**
         * Stays empty unless the intent has an extra keyed by TAG. exitPage uses this to decide
         * whether to open HomeActivity.
         */
        private var from = ""//来自于
        /**
         * Request parameters, kept between loads. Keys from an earlier pass stay unless they are
         * overwritten.
         */
        private var params: HashMap<String, String> = HashMap()

    fun setCurrentTab(position: Int) {
        currentTab = position
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_my_cow
    }


    override fun initView() {
        ActivityStack.push(this)
        if (intent.hasExtra(TAG)) {
            from = intent.getStringExtra(TAG)
        }
        if (intent.hasExtra("title")) {
            title = intent.getStringExtra("title")
            tv_title.text = title
        }
        if (intent.hasExtra("status")) {
            status = intent.getStringExtra("status")
        }
        if (intent.hasExtra("type")) {
            type = intent.getStringExtra("type")
        }
        if (intent.hasExtra("maps")) {
            // Replaces the map wholesale with the passed one. A map with any entries also stops
            // loadOrderList from adding projectType.
            params = intent.getSerializableExtra("maps") as HashMap<String, String>

            if (params.containsKey("orderStatus")) {
                orderStatus = params["orderStatus"]!!
            }
            if (params.containsKey("title")) {
                tv_title.text = params["title"]
            }
        }
        tv_title.run {
            // Falls back to a title chosen by type only when no extra set a real title, meaning
            // the text is "标题" or empty.
            if ("标题" == text || "" == text) {
                if (type == "0") {
                    tv_title.text = "我的牧场"
                    next.text = "前去领养"
                }
                if (type == "1") {
                    tv_title.text = "我的拼牛"
                    next.text = "前去拼牛"
                }
                if (type == "3") {
                    tv_title.text = "我的群牛"
                    next.text = "前去群购"
                }
            }
        }

         super.initView()

        back.setOnClickListener {
                        exitPage()
        }
        next.setOnClickListener {
            // For type "1", for example, the raw URL is "bulls#projectType=1" before
            // handleUrlWithTag processes it with "#".
            val url = AppUtils.handleUrlWithTag("bulls#projectType=" + type, "#")
            UrlRouter.route(this, AppUtils.getBridgeUrl()!!, url, "")
        }

        loadOrderList()
        loadParadiseEntrance()


        // Installed before any data arrives. It reads the fragments list only when a page is
        // selected, so it sees whatever the latest load stored.
        vp_cow.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                fragments[position].onHiddenChanged(false)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }


        })

    }

    private fun loadOrderList() {
        // With an empty map, the request is filtered by type. For example, type "1" sends
        // projectType=1, page=1 and orderStatus=status.
        if (params.isEmpty()) {
            params["projectType"] = type
        }
            // Always asks for the first page, even on a refresh.
            params["page"] = 1.toString()
        params["orderStatus"] = status

        HttpUtil.getData("investment/getOrderList", params, MyCowList::class.java)
                .subscribe(object : SimpleObserver<MyCowList>() {
                    override fun onNext(t: MyCowList) {
                        // A refresh builds the tabs again: the fragments built before leave first.
                        supportFragmentManager.beginTransaction().apply { fragments.forEach { remove(it) } }.commitNowAllowingStateLoss()
                        fragments.clear()
                        var i = 0
                        // Sized to the state count. Every slot gets filled, and a null description
                        // throws here.
                        val titles: Array<String?> = arrayOfNulls(t.orderState.size)
                        t.orderState.forEach {
                            titles[i++] = it.description!!
                            if (type == "0") {
                                tv_title.text = "我的牧场"
                                // A null code becomes the text "null" in both this call and the
                                // ones below.
                                fragments.add(MyCowNoPayFragment(it.code.toString()))
                            }
                            if (type == "1") {
                                tv_title.text = "我的拼牛"
                                fragments.add(com.quaronor.rancher.fragment.PinCowOrderFragment(it.code + "", type))
                            }

                            if (type == "3") {
                                tv_title.text = "我的群牛"
                                fragments.add(com.quaronor.rancher.fragment.MyGroupCowFragment(it.code + "", type))
                            }
                        }

                        // Hides the "go" button when the list has orders and shows it when the
                        // list is null or empty.
                        if (t.list != null && t.list.size > 0) {
                            next.visibility = View.GONE
                        } else {
                            next.text = if (type == "0") "前去领养" else if (type == "1") "前去拼牛" else "前去群购"
                            next.visibility = View.VISIBLE

                        }
                        // The object implements both listener types, but only onTabSelect does
                        // anything: it records the tab index.
                        st_layout.setOnTabSelectListener(object : TabHost.OnTabChangeListener, TabSelectListener {
                            override fun onTabReselect(position: Int) {
                            }

                            override fun onTabSelect(position: Int) {
                                setCurrentTab(position)
                                Log.i("tag11", "1  $position")
                            }

                            override fun onTabChanged(tabId: String?) {
                            }
                        })
                                st_layout.setViewPager(vp_cow, titles, this@MyCowActivity, fragments)
                        // Jump to the tab whose state code matches the requested order status
                        if (orderStatus.isNotEmpty()) {
                            var j=0
                            t.orderState.forEach {
                                if (it.code!!.isNotEmpty()) {
                                    // Dropping ".0" lets a numeric code match. For example, code
                                    // "2.0" becomes "2", which equals an orderStatus of "2" and
                                    // selects tab j.
                                    if (it.code!!.replace(".0","") == orderStatus) {
                                        st_layout.currentTab = j
                                        // This returns from onNext, because forEach is inline.
                                        // When a tab matches, the page listener below is not set
                                        // again.
                                        return
                                    }
                                }
                                j++
                            }
                        }

                        // Replaces the listener set in initView. The pager keeps only one listener
                        // set this way.
                        vp_cow.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageSelected(position: Int) {
                                fragments[position].onHiddenChanged(false)
                            }

                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                            }

                            override fun onPageScrollStateChanged(state: Int) {
                            }
                        })
                    }

                    override fun onError(e: Throwable) {
                        // A failed order load closes the screen before showing the error message.
                        finish()
                        ToastUtil.showToast(this@MyCowActivity, e.message)
                    }

                    override fun onFinish() {
                        super.onFinish()
                        // Runs after the request ends and starts the password login screen,
                        // whatever the outcome.
                        startActivity(Intent(this@MyCowActivity, com.quaronor.rancher.activity.login.PwdLoginActivity::class.java))
                    }
                })

    }

    private fun loadParadiseEntrance() {
        val map = HashMap<String, String>()

        HttpUtil.getData("/investment/paradiseEntrance",  map, FloatBean::class.java)
                .subscribe(object : SimpleObserver<FloatBean>() {
                    @SuppressLint("SetTextI18n", "NewApi")
                    override fun onNext(bean: FloatBean) {
                        // Only the exact value "yes" shows the float. Any other value, including
                        // null, hides it.
                        if ("yes" == bean.show) {
                            rl_float.visibility = View.VISIBLE
                            fi_img_cow.setCanShowBottom(false)
                            GlideHelper.loadFragmentImage(this@MyCowActivity, fi_img_cow, bean.bullIcon!!)
                            fi_img_cow.setOnClickListener { view ->

                                AuthHelper.checkAuthInfo(this@MyCowActivity, object : AuthHelper.AuthListener {
                                    override fun onAuthPassed() {
                                        AppUtils.openWebview(this@MyCowActivity, bean.goParadiseUrl!!, "", "")
                                    }

                                    override fun onAuthFailed() {
                                        startActivity(Intent(this@MyCowActivity, com.quaronor.rancher.activity.login.PwdLoginActivity::class.java))
                                    }
                                })

                            }
                        } else {
                            rl_float.visibility = View.GONE

                        }
                    }

                    override fun onError(e: Throwable) {
                        // Unlike the order list, a failed entrance request leaves the screen open.
                        ToastUtil.showToast(this@MyCowActivity, e.message)
                    }
                })
    }

    override fun onRefresh(event: String) {
        if (event == BaseEventActivity.refreshTag) {
            // A refresh re-runs the whole setup, including both requests and the stack push (the
            // earlier entry leaves first).
            ActivityStack.remove(this)
            initView()
        } else if (event == BaseEventActivity.finishTag) {
             // The finish tag closes this screen. Other events are ignored.
             finish()
        }
    }


    override fun exitPage() {
        super.exitPage()
        finish()
        // An empty from means the screen was opened without the TAG extra, so closing it leads to
        // the home screen's "user" tab.
        if (from.isEmpty()) {
            val intent = Intent(this, HomeActivity::class.java)
            intent.putExtra("home_tag", "user")
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters this activity from the default EventBus and removes it from ActivityStack,
        // so neither keeps it after it is destroyed.
        EventBus.getDefault().unregister(this)
        ActivityStack.remove(this)
    }

    companion object {

        /**
         * Key of the extra read into from. getTag exposes it so other code can set that extra.
         */
        private var TAG = "MYCOW_TAG"

        public fun getTag(): String {
            return TAG
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent, so a later refresh's initView reads the new extras instead of the
        // launch ones.
        setIntent(intent)
    }
}
