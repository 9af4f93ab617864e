/*
 * Shows the goods-comments screen: it supplies its layout, sets the title after the base view
 * setup, and leaves refresh events unhandled.
 */
package com.quaronor.rancher.activity

import com.quaronor.rancher.R

import kotlinx.android.synthetic.main.activity_goods_comments.*

import unnamed.BaseEventActivity

class GoodsCommentsActivity : BaseEventActivity() {


    override fun getLayoutId(): Int {
        return R.layout.activity_goods_comments
    }

    override fun initView() {
        super.initView()
        tv_title.text = "商品评价"
    }

    override fun onRefresh(refresh: String) {

    }
}
