/*
 * Shop tab fragment that fetches the shop index itself and redraws from each response.
 * afterActivityCreated sets up the two-column recommended-goods grid and the pull-to-refresh, then
 * makes the first load. A tap on a goods item opens ShopDetailActivity with an Int "goodsId". The
 * icon rows reuse showIconGrid from the home tab.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.adapter.BannerAdapter
import com.quaronor.rancher.adapter.ShopAdapter
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.GoodsBean
import com.quaronor.rancher.bean.GoodsIndexBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.fragment_shop_list.*
import unnamed.PathConfig

/**
 * The "shop" tab: the shop index (GoodsIndexBean from PathConfig.shopIndexPath) with its banners,
 * icons, activity icons, flash-sale strip and recommended goods. Loaded when first shown and
 * whenever the tab is shown again.
 */
@SuppressLint("ValidFragment")
class ShopListFragment(val pageName: String?) : BaseFragment() {

    /**
     * Created once in afterActivityCreated. Each response replaces its data.
     */
    private lateinit var lovesAdapter: ShopAdapter

    override fun getLayoutId(): Int = R.layout.fragment_shop_list

    override fun afterActivityCreated() {
        super.afterActivityCreated()
        rv_shop_loves.layoutManager = GridLayoutManager(activity, 2)
        lovesAdapter = ShopAdapter(R.layout.item_shop_layout)
        rv_shop_loves.adapter = lovesAdapter
        lovesAdapter.setOnItemChildClickListener { adapter, view, position ->
            if (view.id == R.id.ll_goods_detail) {
                val intent = Intent(activity, ShopDetailActivity::class.java)
                // ShopDetailActivity reads this Int form in its fallback branch when neither
                // "maps" nor "goodsIds" is present.
                intent.putExtra("goodsId", (adapter.data[position] as GoodsBean).id)
                startActivity(intent)
            }
        }
        sr_shop_refresh.setOnRefreshListener { loadShopIndex() }
        loadShopIndex()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the tab again always refetches, while the home tab only redraws data it already
        // has.
        if (!hidden) loadShopIndex()
    }

    private fun loadShopIndex() {
        // Code turns the spinner on as well as the pull gesture, and both result callbacks turn it
        // off.
        sr_shop_refresh.isRefreshing = true
        HttpUtil.getData(PathConfig.shopIndexPath, HashMap(), GoodsIndexBean::class.java)
            .subscribe(object : SimpleObserver<GoodsIndexBean>() {
                override fun onNext(data: GoodsIndexBean) {
                    // A response that arrives after the view is gone is dropped.
                    if (view == null) return
                    sr_shop_refresh.isRefreshing = false
                    showShopIndex(data)
                }

                override fun onError(e: Throwable) {
                    // The spinner and the toast are guarded separately, so a late error after
                    // detach touches neither.
                    if (view != null) sr_shop_refresh.isRefreshing = false
                    activity?.let { ToastUtil.showToast(it, e.message.toString()) }
                }
            })
    }

    private fun showShopIndex(data: GoodsIndexBean) {
        // banners is read as non-null here, while icons may be null because showIconGrid accepts
        // that.
        if (data.banners.isEmpty()) {
            cv_shop_banner.visibility = View.GONE
        } else {
            cv_shop_banner.visibility = View.VISIBLE
            cv_shop_banner.setOnItemClickListener { _, position ->
                AppUtils.openUrlOrFallback(activity!!, data.banners[position].key, data.banners[position].link)
            }
            cv_shop_banner.with(activity).setAdapter(BannerAdapter(data.banners)).setLoop(true).setAutoPlay(true).setInterval(3000).start()
        }
        showIconGrid(activity!!, rv_shop_icons, data.icons)
        showIconGrid(activity!!, rv_shop_activity_icons, data.activity_icons)

        val kill = data.secondKillInfo
        // The flash-sale strip is always shown. statusStr wins over canKillSecondStr when both are
        // present.
        ll_second_kill.visibility = View.VISIBLE
        GlideHelper.loadImage(activity, iv_second_kill, kill.secondKillImgPath)
        tv_second_kill_price.text = kill.priceStr
        tv_second_kill_status.text = kill.statusStr ?: kill.canKillSecondStr

        tv_love_title.text = data.loveStr
        // Clearing before adding replaces the list. A null loves list empties the grid.
        lovesAdapter.data.clear()
        lovesAdapter.addData(data.loves ?: ArrayList())
        lovesAdapter.notifyDataSetChanged()
    }

}
