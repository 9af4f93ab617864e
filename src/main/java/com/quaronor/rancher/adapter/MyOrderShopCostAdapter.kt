/*
 * Lists an order's settlement rows, and each KeyValue's item type picks one of the layouts
 * registered in init. Plain and highlighted rows share one layout and differ only in text colour.
 * The summary row ignores the item's text and shows the adapter's goodsCount, payText and
 * totalPrice, which must be set before it binds. When an item's key or value colour is non-zero,
 * it overrides the colour set by the row type.
 */
package com.quaronor.rancher.adapter

import android.content.Context
import android.graphics.Color
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.KeyValue
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 我的订单结算信息Adapter
 */
class MyOrderShopCostAdapter(private val context: Context, data: List<KeyValue>) : BaseMultiItemQuickAdapter<KeyValue, BaseViewHolder>(data) {
    /**
     * Read only when a summary row binds, so a change shows only after that row is bound again.
     */
    var goodsCount: String? = null
    var totalPrice: String? = null
    var payText: String? = null

    protected fun bindKeyValue(helper: BaseViewHolder, item: KeyValue) {
        if (TYPE_KEY_VALUE == helper.itemViewType) {
            helper.setTextColor(R.id.tv_key, Color.parseColor("#999999"))
            helper.setTextColor(R.id.tv_value, Color.parseColor("#999999"))
            helper.setText(R.id.tv_key, item.key)
            helper.setText(R.id.tv_value, item.value)
        }

        if (TYPE_HIGHLIGHT == helper.itemViewType) {
            helper.setTextColor(R.id.tv_key, Color.parseColor("#FF373C"))
            helper.setTextColor(R.id.tv_value, Color.parseColor("#FF373C"))
            helper.setText(R.id.tv_key, item.key)
            helper.setText(R.id.tv_value, item.value)
        }

        if (TYPE_SUMMARY == helper.itemViewType) {
            // goodsCount "3" gives "共3件商品".
            helper.setText(R.id.tv_my_order_count, "共" + goodsCount + "件商品")
            helper.setText(R.id.tv_my_order_dis, payText)
            // totalPrice must be non-null whenever a summary row is bound.
            helper.setText(R.id.tv_my_order_total, totalPrice!!)

            helper.setVisible(R.id.tv_my_order_dis_p, false)
        }

        // Applied after the type colours, so a non-zero valueColor wins, and 0 keeps the type
        // colour.
        if (item.valueColor != 0) {
            helper.setTextColor(R.id.tv_value, item.valueColor)
        }

        if (item.keyColor != 0) {
            helper.setTextColor(R.id.tv_key, item.keyColor)
        }
    }

    init {


        addItemType(TYPE_HIGHLIGHT, R.layout.item_shop_info0_layout)
        addItemType(TYPE_SUMMARY, R.layout.item_shop_info2_layout)
        addItemType(TYPE_KEY_VALUE, R.layout.item_shop_info0_layout)
    }

    override fun convert(helper: BaseViewHolder?, item: KeyValue?) {
        bindKeyValue(helper!!, item!!)
    }


    companion object {
        var TYPE_KEY_VALUE = 1
            private set
        var TYPE_HIGHLIGHT = 2
            private set
        var TYPE_SUMMARY = 3
            private set
        private var TYPE_EXTRA = 4
    }
}
