/*
 * Lets the user request a refund for one shop order. initView fills the amount labels, the
 * breakdown rows and the goods list from a MyShopOrderDetail passed as the "data" extra. It also
 * keeps a count of the reason's length out of 100. Tapping commit with a non-empty reason builds a
 * PromptDialog; its "是" button calls submitRefund with the stored order number. submitRefund posts
 * the order number and reason, and on success shows a toast and leaves the page.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyOrderAdapter
import com.quaronor.rancher.bean.MyShopOrderDetail
import com.quaronor.rancher.bean.MyShopOrderList
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_my_shop_apply_refund.*
import unnamed.BaseEventActivity
import unnamed.PromptDialog

class MyShopApplyRefundActivity : BaseEventActivity() {
    /**
     * Created only when the order has at least one goods item.
     */
    lateinit var adapter: MyOrderAdapter
    lateinit var title: String
    lateinit var data: MyShopOrderDetail
    /**
     * Set only when the "data" extra is present; submitRefund sends it as "orderNo".
     */
    lateinit var order: String

    /**
     * Replaced on every valid commit tap. Both button listeners dismiss the dialog through this
     * field, so they always act on the dialog that was just built.
     */
    lateinit var applyDialog: PromptDialog

    override fun onRefresh(str: String) {
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_my_shop_apply_refund
    }

    override fun initView() {
        super.initView()

        tv_title.text = "申请退款"

        if (this.intent.hasExtra("data")) {
            // "title" is read only together with "data", so the caller has to send both.
            title = this.intent.getStringExtra("title")

            this.data = this.intent.getSerializableExtra("data") as MyShopOrderDetail

            if(this.data != null){
                this.order = this.data.orderNo.toString()
                // This value is replaced further down by refundTotalAmountStr.
                tv_re_total_m.text = data.totalMoneystr

                tv_order_refund.text = "订单编号：${data.orderNo}"
                if(data.goodsInfoList != null && data.goodsInfoList!!.size > 0){
                    adapter = MyOrderAdapter(R.layout.item_my_order_layout)
                    rv_list3.layoutManager = LinearLayoutManager(this)
                    rv_list3.adapter = adapter
                    adapter.addData(data.goodsInfoList!!)
                }

                tv_refundTotalAmountLable.text = data.refundTotalAmountLable
                tv_re_total_m.text = data.refundTotalAmountStr

                tv_refundFrozenLable.text = data.refundFrozenLable
                tv_refundFrozen.text = data.refundFrozenStr

                tv_refundBlanceLable.text = data.refundBlanceLable
                tv_refundBlance.text = data.refundBlanceStr

                tv_refundHongbaoLable.text = data.refundHongbaoLable
                tv_refundHongbao.text = data.refundHongbaoStr

                // Each breakdown row (frozen, balance, red packet) is shown only when its amount
                // is above zero. Otherwise it keeps the visibility set in the layout.
                if(data.refundFrozen != null && data.refundFrozen!!.toDouble() > 0){
                    ll_refundFrozen.visibility = View.VISIBLE
                }

                if(data.refundBlance != null && data.refundBlance!!.toDouble() > 0){
                    ll_refundBlance.visibility = View.VISIBLE
                }

                if(data.refundHongbao != null && data.refundHongbao!!.toDouble() > 0){
                    ll_refundHongbao.visibility = View.VISIBLE
                }
            }
        }

        // Shows the typed length over 100. For example, 37 characters shows "37/100" and an empty
        // field shows "0/100".
        et_text.addTextChangedListener(object : TextWatcher{
            override fun afterTextChanged(it: Editable) {
                if (it.isNotEmpty()) {
                    tv_text_count.text = "${it.length}/100"
                }else{
                    tv_text_count.text = "0/100"
                }
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        back.setOnClickListener {
            this.finish()
        }

        bt_commit.setOnClickListener {
            // An empty reason stops here with a toast and no dialog is built.
            if (et_text.text.toString()?.length!! == 0) {
                ToastUtil.showToast(this, "请输入退款原因")
                return@setOnClickListener
            }else{

                // "是" dismisses the dialog before sending the request. "否" only dismisses it.
                applyDialog = PromptDialog(this).setContent("确认提交？").setRightButton("是",object : PromptDialog.ClickListener{
                    override fun onClick() {
                        applyDialog.dismiss()
                        submitRefund(order)
                    }
                }).setLeftButton("否", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        applyDialog.dismiss()
                    }
                })
            }
        }
    }

    /**
     * Runs the base exitPage and then finishes this page; the submit success path and the error
     * path both use it.
     */
    override fun exitPage() {
        super.exitPage()
        this.finish()
    }

    /**
     * Sends the reason exactly as typed. The response is parsed as MyShopOrderList, but its
     * contents are never read; success alone triggers the toast and exit.
     */
    private fun submitRefund(orderNo: String) {
        var map = hashMapOf<String, String>()
        map["orderNo"] = orderNo
        map["reason"] = et_text.text.toString()
        HttpUtil.postData("refund/apply", map, MyShopOrderList::class.java)
            .subscribe(object : SimpleObserver<MyShopOrderList>() {
                override fun onFinish() {
                    super.onFinish()
                    startActivity(Intent(this@MyShopApplyRefundActivity, PwdLoginActivity::class.java))
                }

                override fun onNext(shopOrderList: MyShopOrderList) {
                    ToastUtil.showToast(this@MyShopApplyRefundActivity, "申请已提交")
                    exitPage()
                }

                // When the error has a message, the toast shows it and the page stays open so the
                // user can submit again. When the message is null or empty, the page closes
                // without a toast.
                override fun onError(e: Throwable) {
                    if(e.message != null && e.message!!.isNotEmpty()){
                        ToastUtil.showToast(this@MyShopApplyRefundActivity, e.message)
                    }else{
                        exitPage()
                    }
                }
            })
    }
}
