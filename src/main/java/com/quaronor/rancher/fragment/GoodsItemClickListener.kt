/*
 * Opens the goods detail screen or adds an item to the cart, depending on which child view in a
 * goods row was tapped; the add-to-cart request itself is handed back to the owning
 * ShopTypeFragment.
 */
package com.quaronor.rancher.fragment

import android.content.Context
import android.content.Intent
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.adapter.ShopAfterClassifyAdapter
import com.quaronor.rancher.bean.GoodsBean
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

class GoodsItemClickListener(private val goodsAdapter: ShopAfterClassifyAdapter,
                             private val context: Context,
                             private val fragment: ShopTypeFragment) : BaseQuickAdapter.OnItemChildClickListener {
    override fun onItemChildClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) {
        // The row is looked up in the goods adapter passed to the constructor, not in the adapter
        // argument, and cast to GoodsBean.
        val item = goodsAdapter.getItem(position) as GoodsBean
        val goodsId = item.id
        // Clicks on any other child view fall through and do nothing.
        when(view.id) {
            R.id.ll_goods_detail -> {
                val intent = Intent(context, ShopDetailActivity::class.java)
                intent.putExtra("goodsId", goodsId)
                context.startActivity(intent)
            }

            R.id.iv_add_car -> {
                fragment.addToCart(goodsId.toString())
            }
        }
    }
}
