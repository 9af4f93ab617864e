/*
 * Shows the shop's orders as one pager tab per order state sent by the server, with each tab
 * backed by a MyAllShopFragment. initView takes the title and the tab to open from the intent,
 * either as plain extras or from a "maps" HashMap. It then calls loadOrderList, whose response
 * builds the tabs and their titles and picks the first tab. onRefresh calls initView again after a
 * login success and closes the page after a login failure.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.MyShopOrderList
import com.quaronor.rancher.fragment.MyAllShopFragment
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_my_shop.*
import unnamed.BaseEventActivity
import unnamed.PayActivity

class MyShopActivity : PayActivity() {
    /**
     * Starts empty and is filled only from the "title" extra.
     */
    private var title = ""

    /**
     * Order-state code of the tab to open first. When it is empty, the pager keeps its default
     * tab.
     */
    var status = ""
        private set

    val fragments = arrayListOf<Fragment>()

    override fun getLayoutId(): Int {
        return R.layout.activity_my_shop
    }

    override fun initView() {
        super.initView()

        if (this.intent.hasExtra("title")) {
            title = this.intent.getStringExtra("title")
        }
        tv_title.text = title

        if (this.intent.hasExtra("status")) {
            status = this.intent.getStringExtra("status")
        }

        // Read after the plain extras, so "title" and "status" in this map override them.
        if (this.intent.hasExtra("maps")) {
            val map = this.intent.getSerializableExtra("maps") as HashMap<String, String>
            if (map.containsKey("title")) {
                tv_title.text = map["title"]
            }
            if (map.containsKey("status")) {
                status = map["status"]!!
            }
        }

        // Falls back to a fixed title when the layout's placeholder text is still showing or no
        // title was passed.
        if ("标题" == tv_title.text || "" == tv_title.text) {
            tv_title.text = "商城订单"
        }

        back.setOnClickListener {
            exitPage()
        }

        loadOrderList()
    }

    /**
     * Requests page 1 with an empty status. Only the response's orderState list is used here, to
     * build the tabs, so the fragments load their own orders.
     */
    private fun loadOrderList() {
        val map = hashMapOf<String, String>()
        map["status"] = ""
        map["page"] = "1"
        HttpUtil.getData("goods/orderList", map, MyShopOrderList::class.java)
            .subscribe(object : SimpleObserver<MyShopOrderList>() {
                override fun onFinish() {
                    super.onFinish()
                    startActivity(Intent(this@MyShopActivity, PwdLoginActivity::class.java))
                }

                override fun onNext(shopOrderList: MyShopOrderList) {
                    // Tabs, fragments and titles share the server's orderState order, so tab i
                    // shows fragments[i]. The fragments are built once: a reload after a login
                    // keeps those the pager already holds (it finds them again by their tags).
                    if (fragments.isEmpty()) for (item in shopOrderList.orderState) {
                        var fragment = MyAllShopFragment(item.code.toString())
                        fragments.add(fragment)
                    }

                    // One title per order state, in the same order as the fragments. The !! throws
                    // if any description is null.
                    val titles = arrayOfNulls<String>(shopOrderList.orderState.size)

                    shopOrderList.orderState.forEachIndexed { index, orderState ->
                        titles[index] = orderState.description!!
                    }

                    // The pager and tab views are only changed inside runOnUiThread, which runs
                    // them on the main thread.
                    runOnUiThread {
                        st_layout_shop.setViewPager(vp_shop, titles, this@MyShopActivity, fragments)
                        if (status.isNotEmpty()) {
                            for ((index, item) in shopOrderList.orderState.withIndex()) {
                                var orderStateCode = item.code
                                if (orderStateCode?.isNotEmpty()!!) {
                                    // Every ".0" is removed from the code before comparing, so a
                                    // code of "3.0" matches a status of "3". If several states
                                    // match, the last one becomes the current tab.
                                    if (item.code!!.replace(".0", "") == status) {
                                        st_layout_shop.currentTab = index
                                    }
                                }
                            }
                        }

                        vp_shop.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                            override fun onPageSelected(position: Int) {
                                // Each time a page is selected, its fragment gets
                                // onHiddenChanged(false), the same call it gets when it is shown.
                                with(fragments[position]) {
                                    this.onHiddenChanged(false)
                                }
                            }

                            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                            }

                            override fun onPageScrollStateChanged(state: Int) {
                            }
                        })
                    }
                }

                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@MyShopActivity, e.message)
                }
            })
    }

    /**
     * After a login success, initView runs again: it re-reads the extras, rebinds the back button
     * and reloads the order states.
     */
    override fun onRefresh(str: String) {
        if (str == BaseEventActivity.loginSuccessTag) {
            initView()
        } else if (str == BaseEventActivity.loginFailTag) {
            finish()
        }
    }

    /**
     * Closes this page and opens HomeActivity with "home_tag" set to "user".
     */
    override fun exitPage() {
        finish()
        val intent = Intent(this, HomeActivity::class.java)
        intent.putExtra("home_tag", "user")
        startActivity(intent)
    }
}
