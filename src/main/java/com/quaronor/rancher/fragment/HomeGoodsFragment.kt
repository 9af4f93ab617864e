/*
 * Builds one home-screen goods card from a HomeGoods entry: a title, a "look more" link, and a
 * ViewPager of two-column goods grids. initView uses only the first category's goods, cuts them
 * into pages, and gives each page its own RecyclerView and ShopAdapter. The finished page views go
 * to ViewPagerAdapter2. A row of indicator views in ll_goods_cursor has one view per page and is
 * recoloured on each page change.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.ViewPager
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.activity.ShopTypeActivity
import com.quaronor.rancher.adapter.ShopAdapter
import com.quaronor.rancher.adapter.ViewPagerAdapter2
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.GoodsBean
import com.quaronor.rancher.bean.HomeGoods
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.ViewFactory
import kotlinx.android.synthetic.main.fragment_home_shop_list.*
import org.greenrobot.eventbus.EventBus

@SuppressLint("ValidFragment")
class HomeGoodsFragment(private val goods: HomeGoods?) : BaseFragment() {

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_shop_list
    }
    override fun initView() {
        super.initView()
        goods_tag.text=goods!!.title
        ll_shop_bg.setBackgroundResource(R.drawable.shape_regangle_shadow_bg)
        tv_look_more_goods.setOnClickListener {
            // A shop-list tab index of -1 (no such tab) opens ShopTypeActivity directly; any other
            // value posts the "switchShopType" string through EventBus instead, so only String
            // subscribers receive it.
            if (HomeActivity.getShopListIndex()==-1){
                val intent = Intent(activity, ShopTypeActivity::class.java)
                startActivity(intent)
            }else{
                EventBus.getDefault().post("switchShopType")
            }
        }

        if (goods.list!=null&&goods.list!!.size>0) {
            // split the first category's goods into pages of four
            val datas = AppUtils.splitList(goods.list!![0].data!!, 4);
            val viewList = arrayListOf<View>()
            // This is reassigned on every page, so after the loop it refers only to the last
            // page's adapter. Each page keeps its own adapter through its RecyclerView.
            var shopAdapter: ShopAdapter? = null
            if (datas != null && datas.size > 0) {
                for ((i, data) in datas.withIndex()) {
                    val view = View.inflate(activity, R.layout.fragment_home_shop_item_list, null)
                    val rv_home_goods_list = view.findViewById<RecyclerView>(R.id.rv_home_goods_list)
                    rv_home_goods_list.layoutManager = GridLayoutManager(activity, 2)
                    shopAdapter = ShopAdapter(R.layout.item_shop_layout)
                    rv_home_goods_list.adapter = shopAdapter
                    // position indexes the adapter of the grid that was tapped, so the GoodsBean
                    // always comes from that page's chunk.
                    shopAdapter.setOnItemChildClickListener { adapter, view, position ->
                        when (view.id) {
                            R.id.tv_buy_now -> {
                                val intent = Intent(activity, ShopDetailActivity::class.java)
                                intent.putExtra("goodsId", (adapter.data[position] as GoodsBean).id)
                                startActivity(intent)
                            }
                            // Claim passes a fixed count of "1" and the id as a string under
                            // "goodsIds", whereas buy passes the raw id under "goodsId".
                            R.id.tv_claim_now -> {
                                val intent = Intent(activity, ShopDetailActivity::class.java)
                                intent.putExtra("counts", "1")
                                intent.putExtra("goodsIds", (adapter.data[position] as GoodsBean).id.toString())
                                startActivity(intent)
                            }
                        }
                    }
                    // Clearing first leaves the page holding exactly its own chunk.
                    shopAdapter.data.clear()
                    shopAdapter.addData(data as List<GoodsBean>)
                    viewList.add(view)
                }

            }

            vp_home_vp.adapter = ViewPagerAdapter2(viewList)
            vp_home_vp.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {
                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {

                    // With a single indicator there is nothing to switch.
                    if (ll_goods_cursor.childCount == 1) {
                        return
                    }

                    var i = 0

                    // Example with three pages: selecting position 1 gives child 1 the app-colour
                    // shape and children 0 and 2 the gray shape.
                    while (i < ll_goods_cursor.childCount) {

                        if (position == i) {
                            ll_goods_cursor.getChildAt(i)?.setBackgroundResource(R.drawable.shape_app_color_regtangle)
                        } else {
                            ll_goods_cursor.getChildAt(i)?.setBackgroundResource(R.drawable.shape_gray_rectangle2)
                        }

                        i++

                    }
                }

            })

            // Clearing the row first keeps a repeated initView from stacking extra indicators.
            ll_goods_cursor.removeAllViews()

            // Adds one indicator per page, matching the views in viewList. If datas is empty,
            // neither pages nor indicators are added.
            for ((index,data) in datas!!.withIndex()) {

                ll_goods_cursor.addView(ViewFactory.createIndicatorView(activity!!, index))

            }
            // A single page hides the whole indicator row, matching the early return in
            // onPageSelected.
            if (datas.size==1){
                ll_goods_cursor.visibility=View.GONE
            }
        }
    }

    /**
     * Adds nothing beyond the base class; all content is built in initView from the constructor's
     * goods.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)



}

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
