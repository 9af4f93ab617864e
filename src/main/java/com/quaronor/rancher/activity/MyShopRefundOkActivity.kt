/*
 * Shows the detail of one refunded shop order and lets the user delete it. The order number
 * arrives as the orderNo extra and is stored in order during initListeners. loadOrderDetail
 * fetches goods/getGoodsOrderDtail with that number, fills the status, time and label views, and
 * replaces the goods rows; onRefresh repeats the same fetch. Deleting goes through a confirm
 * dialog to deleteOrder. A successful delete, like the back button, ends in exitPage, which opens
 * MyShopActivity with the loaded titleLable and finishes this screen.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyOrderAdapter
import com.quaronor.rancher.bean.MyShopOrderDetail
import com.quaronor.rancher.bean.MyShopOrderList
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_my_shop_refund_ok.*
import unnamed.BaseEventActivity
import unnamed.PromptDialog

/**
 * 已退款的订单详情
 */
class MyShopRefundOkActivity : BaseEventActivity() {
    /**
     * Holds the order number from the intent. It must be set by initListeners before onRefresh or
     * a delete runs, or the lateinit read throws.
     */
    lateinit var order: String
    /**
     * Replaced on each tap of the delete view. The button listeners read this field, so they act
     * on the dialog most recently built.
     */
    lateinit var dialog: PromptDialog
    lateinit var adapter: MyOrderAdapter
    var titleLable = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_my_shop_refund_ok
    }

    override fun initView() {
        super.initView()
        tv_title.text = "详情"
        back.setOnClickListener { exitPage() }
        tv_my_order_delete.setOnClickListener {
            dialog = PromptDialog(this@MyShopRefundOkActivity)
                    .setContent("确认删除")
                    .setLeftButton("否", object : PromptDialog.ClickListener {
                        override fun onClick() {
                            if (dialog.isShowing) {
                                dialog.dismiss()
                            }
                        }
                    })
                    .setRightButton("是", object : PromptDialog.ClickListener {
                        override fun onClick() {
                            // The dialog is dismissed before the delete starts, so a second tap on
                            // the closed dialog fails this check and sends no second delete
                            // request.
                            if (dialog.isShowing) {
                                dialog.dismiss()
                                deleteOrder(order)
                            }

                        }

                    })
            dialog.show()
        }
        // One adapter serves the whole screen; loadOrderDetail clears and refills its data instead
        // of creating a new one.
        adapter = MyOrderAdapter(R.layout.item_order_layout)
        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.adapter = adapter
    }

    override fun onRefresh(str: String) {
        loadOrderDetail(order)
    }
    /**
     *  获取构造函数参数值
     */
    override fun initListeners() {
        super.initListeners()
        order = intent.getStringExtra("orderNo")
        loadOrderDetail(order)
    }

    fun loadOrderDetail(orderNo: String) {
        // The request names one order by its orderNo; deleteOrder sends the same single-entry map
        // to a different endpoint.
        val map = HashMap<String, String>()
        map.put("orderNo", orderNo)
        HttpUtil.getData("goods/getGoodsOrderDtail", map, MyShopOrderDetail::class.java).subscribe(object : SimpleObserver<MyShopOrderDetail>() {
            override fun onNext(t: MyShopOrderDetail) {
                // Set only by a successful load; exitPage passes it on as the title of the shop
                // list, where an empty one reads as the default heading.
                titleLable = t.titleLable!!
                tv_order_sstate_des_s.text = t.statusStr
                tv_statusDesc.text = t.statusDesc
                GlideHelper.loadFragmentImage(this@MyShopRefundOkActivity, iv_statusImg2, t.statusImg!!)
                tv_order.text = "订单编号:${t.orderNo}"
                tv_order1.text = t.orderNo
                tv_buy_time.text = t.submitTime
                tv_pay_time.text = t.payTime
                tv_apply_time.text = t.refundApplyTime
                // A null goods list leaves the adapter as it is; a reload replaces the rows.
                t.goodsInfoList?.let { adapter.data.clear(); adapter.addData(it) }
                tv_orderNoLable_refund_ok.text = t.orderNoLable
                tv_submitTimeLable4.text = t.submitTimeLable
                tv_payTimeLable4.text = t.payTimeLable
                tv_refundApplyTimeLable4.text = t.refundApplyTimeLable
                tv_refundFinishTimeLable.text = t.refundFinishTimeLable
                tv_refundFinishTime.text = t.refundFinishTime
            }

            override fun onError(e: Throwable) {
                // A failed load leaves every view and titleLable as they were. exitPage then
                // passes whatever the last good load set, or an empty string.
                ToastUtil.showToast(this@MyShopRefundOkActivity, e.message)
            }

            override fun onFinish() {
                super.onFinish()
                startActivity(Intent(this@MyShopRefundOkActivity, PwdLoginActivity::class.java))
            }
        })
    }

    override fun exitPage() {
        super.exitPage()
        // Opens the shop list explicitly instead of only returning, and passes titleLable as its
        // title extra; finish then removes this detail page.
        val intent = Intent(this, MyShopActivity::class.java)
        intent.putExtra("title", titleLable)
        startActivity(intent)
        finish()
    }

    private fun deleteOrder(orderNo: String) {
        val map = HashMap<String, String>()
        map.put("orderNo", orderNo)
        HttpUtil.postData("goods/delOrder", map, MyShopOrderList::class.java).subscribe(object : SimpleObserver<MyShopOrderList>() {
            override fun onNext(t: MyShopOrderList) {
                // After a successful delete this order no longer exists, so the screen closes
                // through exitPage and the shop list opens.
                exitPage()
            }

            override fun onError(e: Throwable) {
                // On failure the order stays, and this screen stays open with the error message
                // shown.
                ToastUtil.showToast(this@MyShopRefundOkActivity, e.message)
            }

            override fun onFinish() {
                super.onFinish()
                startActivity(Intent(this@MyShopRefundOkActivity, PwdLoginActivity::class.java))
            }
        })
    }
}
