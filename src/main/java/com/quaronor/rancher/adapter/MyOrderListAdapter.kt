/*
 * Shows one shipped package per row, each holding a nested list of its goods drawn by a
 * MyOrderAdapter. A child click on a goods row either opens ShopDetailActivity with that goods' id
 * or opens the item's evaluation page. The logistics button goes to this adapter's own child-click
 * listener. The package number and the shipping details appear only when there are several
 * packages or a tracking address.
 */
package com.quaronor.rancher.adapter

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.bean.MyShopGoods
import com.quaronor.rancher.bean.Package
import com.quaronor.rancher.utils.AppUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class MyOrderListAdapter(layoutResId: Int, private var listType: Int) : BaseQuickAdapter<Any, BaseViewHolder>(layoutResId) {
    protected fun bindPackage(holder: BaseViewHolder?, pkg: Package?) {
        val listView = holder?.getView<RecyclerView>(R.id.rv_order_list_goods)
        // A new inner adapter and layout manager are set on every bind, so a recycled row never
        // keeps the previous package's goods.
        val goodsAdapter = MyOrderAdapter(R.layout.item_my_order_layout)
        listView?.layoutManager = LinearLayoutManager(mContext)
        listView?.adapter = goodsAdapter
        holder?.addOnClickListener(R.id.tv_logistics)

        // packageDetails must be non-null.
        goodsAdapter.addData(pkg!!.packageDetails)

        goodsAdapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener{
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
                when(view!!.id){
                    R.id.rl_order_contain->{
                        var intent = Intent(mContext, ShopDetailActivity::class.java)
                        // position indexes the inner adapter's goods, not this adapter's packages.
                        var goods = goodsAdapter.data.get(position) as MyShopGoods
                        intent.putExtra("goodsId", goods.goodId)
                        mContext.startActivity(intent)
                    }
                    R.id.lable_comment -> {
                        AppUtils.openCommetWebview(mContext, (goodsAdapter.getItem(position)!! as MyShopGoods).addEvaluateUrl!!,"")
                    }
                }

            }
        })

        holder?.setText(R.id.tv_package, pkg?.pnumStr)
        holder?.setText(R.id.tv_fh_time, pkg?.sendTimeStr)

        // The package number is shown only when the order has more than one package: two packages
        // show it, one hides it.
        if (data != null && data!!.size > 1) {
            holder?.setVisible(R.id.tv_package, true)
        } else {
            holder?.setVisible(R.id.tv_package, false)
        }

        // A non-empty tracking address shows both the logistics button and the send time, while
        // null or "" hides both.
        if (pkg.expUrl != null && pkg!!.expUrl != "") {
            holder?.setVisible(R.id.tv_logistics, true)
            holder?.setVisible(R.id.tv_fh_time, true)
        } else {
            holder?.setVisible(R.id.tv_logistics, false)
            holder?.setVisible(R.id.tv_fh_time, false)
        }
    }

    override fun convert(helper: BaseViewHolder?, item: Any?) {
        bindPackage(helper, item as Package?)
    }
}
