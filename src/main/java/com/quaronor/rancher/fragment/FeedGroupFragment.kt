/*
 * Shows one group of feed items under a header image: initView loads imageUrl into the header,
 * builds a FeedCowAdapter keyed by bullsType, and, when feeds has entries, wires item-child clicks
 * and fills the list. A click on the more label goes through the URL router; any other child click
 * opens the claim detail screen for that item.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.activity.ClaimDetailActivity
import com.quaronor.rancher.adapter.FeedCowAdapter
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.FeedDatas
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.GlideHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * Lint's ValidFragment check is silenced because the data arrives through constructor parameters
 * rather than arguments, so a framework re-creation goes through the no-argument constructor
 * below.
 */
@SuppressLint("ValidFragment")
class FeedGroupFragment(private val imageUrl: String?, private val bullsType: Int?, private val feeds: ArrayList<FeedDatas>) : BaseFragment() {
    /**
     * The framework re-creates a fragment with no arguments (rotation, process restore). This one
     * has no image and no feeds, so it shows the empty view until the cow section replaces it.
     */
    constructor() : this("", null, arrayListOf())

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_group
    }

    override fun initView() {
        super.initView()
        // bullsType is nullable, and toString() on null gives the text "null", which is what the
        // adapter receives for the no-argument instance.
        val adapter = FeedCowAdapter(R.layout.item_feed_cow_layout, bullsType.toString())
        adapter.setMode(FeedCowAdapter.getModeFirst())
        GlideHelper.loadFragmentImage(activity, requireView().findViewById<ImageView>(R.id.iv_group), imageUrl!!)
        if (feeds.size > 0) {
            adapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
                override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View?, position: Int) {
                    val model: FeedDatas = adapter.getItem(position) as FeedDatas
                    if (view!!.id == R.id.moreLabel) {
                        // A missing or empty moreKey means the item has nothing to open, so the
                        // click is ignored.
                        if (model.moreKey.isNullOrEmpty()) {
                            return
                        }
                        val url = AppUtils.handleUrlWithTag(model.moreKey, "#")
                        UrlRouter.route(activity!!, AppUtils.getBridgeUrl()!!, url, "")
                    } else {
                        // Passes the item's id as projectId, its total_amount, and a fixed tag of
                        // "home" to the detail screen.
                        val intent = Intent(activity, ClaimDetailActivity::class.java)
                        intent.putExtra("projectId", model.id)
                        intent.putExtra("tag", "home")
                        intent.putExtra("totalAmount", model.total_amount)
                        activity!!.startActivity(intent)
                    }

                }

            })
            // The layout manager and adapter are set only in this branch, so with no feeds the
            // RecyclerView gets neither.
            requireView().findViewById<RecyclerView>(R.id.rv_home_group).layoutManager = LinearLayoutManager(activity)
            requireView().findViewById<RecyclerView>(R.id.rv_home_group).adapter = adapter
            adapter.addData(feeds)
        } else {
            adapter.emptyView = EmptyViewHelper.createEmptyView(activity!!, R.mipmap.no_addre, "暂无数据")
        }
    }
}
