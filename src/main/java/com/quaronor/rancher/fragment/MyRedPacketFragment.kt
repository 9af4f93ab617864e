/*
 * Shows a paged list of red packets of one type and state, loaded from "hongbao/list" into a
 * MyRedPacketAdapter, with pull-to-refresh and load-more. The page field is shared state: refresh
 * resets it to 1 and load-more increments it before loadRedPackets sends it. Tapping an item's
 * take button asks for confirmation, posts "hongbao/use", then drops the row and opens the coupons
 * screen. The use-now button routes by type instead. The first load runs in afterActivityCreated,
 * after initView has built the adapter that the listeners and the loader use.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import com.quaronor.rancher.R
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.MyCouponsActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyRedPacketAdapter
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.bean.MyRedPacketBean
import com.quaronor.rancher.bean.MyRedPacketList
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.fragment_ticket_packet.*
import unnamed.PromptDialog

@SuppressLint("ValidFragment")
class MyRedPacketFragment(val type: String, val state: String) : BaseFragment() {
    /**
     * One-based page number sent with each list request and compared with the server's page count
     * to stop load-more.
     */
    var page = 1
    lateinit var adapter: MyRedPacketAdapter
    /**
     * Kept in a field so the button listeners built inside confirmUse can dismiss the same dialog.
     */
    lateinit var dialog: PromptDialog

    override fun getLayoutId(): Int {
        return R.layout.fragment_ticket_packet
    }

    override fun initView() {
        super.initView()
        adapter = MyRedPacketAdapter(R.layout.item_red_packet_layout, state)
        rv_list.layoutManager = LinearLayoutManager(activity)
        rv_list.adapter = adapter

        sr_refresh.setOnRefreshListener {
            page = 1
            // Turns load-more back on, since reaching the last page of an earlier load switched it
            // off.
            adapter.setEnableLoadMore(true)
            loadRedPackets(type, state)
        }

        adapter.setOnItemChildClickListener { adapter, view, position ->
            val item = adapter.data[position] as MyRedPacketBean
            when (view?.id) {
                R.id.tv_usenow -> {
                    // Types "2", "4" and "5" route through the item's redirectKey, and type "3"
                    // opens the home screen on its shop tab. Any other type does nothing.
                    when (type) {
                        "2", "4", "5" -> {
                            val url = item.redirectKey
                            if (url != null && url.isNotEmpty()) {
                                val key = AppUtils.handleUrlWithTag(url, "#")
                                UrlRouter.route(activity!!, AppUtils.getBridgeUrl()!!, key, "")
                            }
                        }
                        "3" -> {
                            val intent = Intent(context, HomeActivity::class.java)
                            intent.putExtra("home_tag", "shop")
                            activity!!.startActivity(intent)
                        }
                    }
                }
                R.id.tv_take -> {
                    val id = item.id
                    // The position is kept so the row can be removed once the server accepts the
                    // use.
                    confirmUse(id, position)
                }
            }
        }

        adapter.setOnLoadMoreListener {
            page++
            loadRedPackets(type, state)
        }
    }

    private fun confirmUse(id: Int, position: Int) {
        // Only the right button goes on to use the packet; the left one just closes the dialog.
        dialog = PromptDialog(activity!!).setContent("确认使用红包")
                .setRightButton("是", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        dialog.dismiss()
                        useRedPacket(id, position)
                    }
                })
                .setLeftButton("否", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (dialog.isShowing) dialog.dismiss()
                    }
                })
        dialog.show()
    }

    private fun useRedPacket(id: Int, position: Int) {
        var map = HashMap<String, String>()
        map.put("id", id.toString())
        HttpUtil.postData("hongbao/use", map, CommonBean::class.java).subscribe(object : SimpleObserver<CommonBean>() {
            override fun onNext(t: CommonBean) {
                // Reached only on a successful post; an error shows a toast and leaves the list as
                // it was.
                removeRedPacket(position)
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(activity!!, e.message)
            }

            override fun onFinish() {
                super.onFinish()
                startActivity(Intent(activity!!, PwdLoginActivity::class.java))
            }
        })
    }

    fun loadRedPackets(redType: String, status: String) {
        // Shown for refresh and load-more alike; onNext and onError both clear it.
        sr_refresh.isRefreshing = true
        var map = HashMap<String, String>()
        map.put("type", redType)
        map.put("status", status)
        map.put("page", page.toString())
        HttpUtil.getData("hongbao/list", map, MyRedPacketList::class.java).subscribe(object : SimpleObserver<MyRedPacketList>() {
            override fun onNext(t: MyRedPacketList) {
                // The view is gone when the screen closed before the answer (a used packet
                // finishes it right after this reload starts).
                sr_refresh?.isRefreshing = false
                // The empty view is set only when the server reports no items on a single page,
                // e.g. count 0 and pages 1.
                if (t.count == 0 && t.pages == 1) {
                    context?.let { adapter.emptyView = EmptyViewHelper.createEmptyView(it, R.mipmap.no_couns, "暂无记录") }
                }
                // The server's page, not the local counter, decides whether the old rows are
                // replaced (page 1) or kept for appending.
                if (t.page == 1) adapter.data.clear()
                // With page 3 and pages 3, load-more is ended and disabled; with page 2 and pages
                // 3, it completes and stays enabled.
                if (page >= t.pages) {
                    adapter.loadMoreEnd(false)
                    adapter.setEnableLoadMore(false)
                } else {
                    adapter.loadMoreComplete()
                    adapter.setEnableLoadMore(true)
                }
                // New rows are appended after the load-more state has been updated.
                adapter.addData(t.rateCoupon!!)
            }

            override fun onError(e: Throwable) {
                sr_refresh?.isRefreshing = false
                context?.let { ToastUtil.showToast(it, e.message) }
            }

            override fun onFinish() {
                super.onFinish()
                startActivity(Intent(activity!!, PwdLoginActivity::class.java))
            }
        })
    }

    /** Drops the used red packet, reloads the list and switches to the coupons screen. */
    fun removeRedPacket(position: Int) {
        // The row is removed locally before the reload, so it disappears at once.
        adapter.remove(position)
        // Requests status "0" rather than this fragment's state, using whatever page the counter
        // holds.
        loadRedPackets(type, "0")
        val intent = Intent(context, MyCouponsActivity::class.java)
        intent.putExtra("status", "1")
        // The host activity is finished first; the coupons screen then opens with status "1".
        activity!!.finish()
        startActivity(intent)
    }

    override fun afterActivityCreated() {
        super.afterActivityCreated()
        // The first load, which needs the adapter and views that initView has set up.
        loadRedPackets(type, state)
    }
}
