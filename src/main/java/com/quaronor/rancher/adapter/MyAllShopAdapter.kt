/*
 * Binds shop order rows: a header with the order number and the total item count, a nested list of
 * the order's goods, and action buttons and hints chosen by the order status. Each bind builds a
 * new MyOrderAdapter for the nested RecyclerView. A tap on a goods row stamps the outer row
 * position onto the order and posts the order on the default EventBus. A tap on the comment label
 * opens the goods' addEvaluateUrl. The left and right buttons are registered with
 * addOnClickListener, so their taps reach the adapter's item-child click listener.
 */
package com.quaronor.rancher.adapter

import android.annotation.SuppressLint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.MyShopGoods
import com.quaronor.rancher.bean.MyShopOrder
import com.quaronor.rancher.utils.AppUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import org.greenrobot.eventbus.EventBus

class MyAllShopAdapter(layoutResId: Int) :BaseQuickAdapter<Any,BaseViewHolder>(layoutResId){

    public override fun convert(helper: BaseViewHolder?, item: Any?) {
        // Every item must be a MyShopOrder or null; any other type throws ClassCastException here.
        bindOrder(helper, item as MyShopOrder?)
    }

    @SuppressLint("ClickableViewAccessibility")
    protected fun bindOrder(holder: BaseViewHolder?, order: MyShopOrder?) {
        // Sets the status text; the value from statusStr further down replaces it.
        holder?.setText(R.id.tv_my_order_id, "订单编号：" + order?.orderNo)
        holder?.setText(R.id.tv_my_order_state, order?.statusDes)
        holder?.setText(R.id.tv_shouldPayMoneyLable, order?.shouldPayMoneyLable)
        // Sums count over all goods; counts 2 and 3 show "共5件商品". A null entry or null count
        // throws through the !!.
        var count = 0
        val countList = order?.goodsInfoList
        if (countList != null) {
            for (info in countList) {
                count += info?.count!!
            }
        }
        holder?.setText(R.id.tv_my_order_count, "共$count" + "件商品")
        holder?.setText(R.id.tv_my_order_total, order?.shouldPayMoneyStr)
        // tv_my_order_dis_p is hidden for every order.
        holder?.setVisible(R.id.tv_my_order_dis_p, false)
        // A null goodsInfoList throws here; the nested list is set up only when there is at least
        // one goods entry.
        if (order!!.goodsInfoList!!.size > 0) {
            val adapter = MyOrderAdapter(R.layout.item_my_order_layout)
            adapter.setOnItemChildClickListener { _, view, position ->
                when (view.getId()) {
                    R.id.rl_order_contain -> {
                        // The outer row position is read at tap time and stored on the order, so
                        // the EventBus subscriber can tell which row it came from.
                        order.position = holder?.getPosition()!!
                        EventBus.getDefault().post(order)
                    }
                    // The goods item is cast to MyShopGoods, and a null addEvaluateUrl throws
                    // through the !!; the last argument is an empty string.
                    R.id.lable_comment -> AppUtils.openCommetWebview(mContext, (adapter.getItem(position) as MyShopGoods?)?.addEvaluateUrl!!,"")
                }
            }
            val rvOrder =
                holder?.getView<RecyclerView>(R.id.rv_list_order)
            rvOrder?.layoutManager = LinearLayoutManager(mContext)
            rvOrder?.adapter = adapter
            // The data is added after the adapter is attached to the RecyclerView.
            adapter.addData(order!!.goodsInfoList)
        }
        holder?.setText(R.id.tv_my_order_state, order.statusStr)
        holder?.setText(R.id.tv_order_des, order.statusDesc)
        // Both buttons start visible because views are recycled; some statuses hide them again
        // below.
        holder?.setVisible(R.id.tv_my_order_left, true)
        holder?.setVisible(R.id.tv_my_order_right, true)

        // The order status decides which action buttons and hints are shown
        when (order.status) {
            // Statuses 0 and 1 show both buttons, labelled cancel order and pay, and show
            // rl_order_sate with the description hidden.
            0, 1 -> {
                holder?.setText(R.id.tv_my_order_left, "取消订单")
                holder?.setText(R.id.tv_my_order_right, "付款")
                holder?.addOnClickListener(R.id.tv_my_order_left)
                holder?.addOnClickListener(R.id.tv_my_order_right)
                holder?.setVisible(R.id.rl_order_sate, true)
                holder?.setVisible(R.id.tv_order_des, false)
            }
            // Status 2 hides both rl_order_sate and the description.
            2 -> {
                holder?.setVisible(R.id.rl_order_sate, false)
                holder?.setVisible(R.id.tv_order_des, false)
            }
            // Status 4 hides the left button and labels the right one confirm receipt.
            4 -> {
                holder?.setVisible(R.id.tv_my_order_left, false)
                holder?.setText(R.id.tv_my_order_right, "确认收货")
                holder?.addOnClickListener(R.id.tv_my_order_left)
                holder?.addOnClickListener(R.id.tv_my_order_right)
                holder?.setVisible(R.id.rl_order_sate, true)
                holder?.setVisible(R.id.tv_order_des, false)
            }
            // For status 5 the later setVisible(false) wins, so the description ends hidden even
            // though its colour is set.
            5 -> {
                holder?.setVisible(R.id.rl_order_sate, false)
                holder?.setVisible(R.id.tv_order_des, true)
                holder?.setVisible(R.id.tv_order_des, false)
                holder?.setTextColor(
                    R.id.tv_order_des,
                    mContext.getResources().getColor(R.color.c333333)
                )
            }
            // Statuses 6 and 8 show only the description: 6 in c333333 and 8 in cFF373C.
            6 -> {
                holder?.setVisible(R.id.rl_order_sate, false)
                holder?.setVisible(R.id.tv_order_des, true)
                holder?.setTextColor(
                    R.id.tv_order_des,
                    mContext.getResources().getColor(R.color.c333333)
                )
            }
            // Status 7 keeps rl_order_sate visible but hides both buttons and the description.
            7 -> {
                holder?.setVisible(R.id.tv_my_order_left, false)
                holder?.setVisible(R.id.rl_order_sate, true)
                holder?.setVisible(R.id.tv_my_order_right, false)
                holder?.setVisible(R.id.tv_order_des, false)
            }
            8 -> {
                holder?.setVisible(R.id.rl_order_sate, false)
                holder?.setVisible(R.id.tv_order_des, true)
                holder?.setTextColor(
                    R.id.tv_order_des,
                    mContext.getResources().getColor(R.color.cFF373C)
                )
            }
        }
    }
}
