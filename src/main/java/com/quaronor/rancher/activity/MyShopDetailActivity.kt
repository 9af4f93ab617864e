/*
 * Shows the detail screen for one shop order and drives its actions. refreshOrderDetail loads the
 * order from the server and fills the header, address, refund and package views. It then builds a
 * status-dependent cost list and shows the bottom panel that matches the status. onResume, the end
 * of the countdown timer and a confirmed receipt each call refreshOrderDetail again, and every
 * response overwrites detail, status, deliverFlag and title, which later clicks and payment
 * callbacks read. Paying goes through the base payment activity: the pay button loads channels,
 * onPayChannelResult shows payWayDialog, and the recharge response opens the code dialog, whose
 * confirmation sends the final recharge request.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyOrderListAdapter
import com.quaronor.rancher.adapter.MyOrderShopCostAdapter
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.bean.KeyValue
import com.quaronor.rancher.bean.MyShopOrderDetail
import com.quaronor.rancher.bean.MyShopOrderList
import com.quaronor.rancher.bean.Package
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.bean.UserAddress
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.FormattedCountDownTimer
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_my_shop_detail.*
import unnamed.BasePayActivity
import unnamed.OnPairCallback
import unnamed.OnPairResultListener
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.PromptDialog

class MyShopDetailActivity : BasePayActivity(), View.OnClickListener {


    /**
     * Built anew on each tv_conform_order click; its button listeners read this field, so they
     * always act on the newest dialog.
     */
    lateinit var dialogConfirm: PromptDialog
    /**
     * Created on the first successful detail response and then reused, so the status passed to its
     * constructor comes from that first response only.
     */
    private var orderListAdapter: MyOrderListAdapter? = null
    /**
     * Replaced by buildCostList on every refresh. On the first refresh the status must match one
     * of the seven branches there, otherwise assigning it to rv_list_infos reads an uninitialised
     * lateinit.
     */
    private lateinit var adapterShopOrderCost: MyOrderShopCostAdapter
    /**
     * Query parameters for the detail request, set once in initListeners; refreshOrderDetail reads
     * it, so initListeners must run first.
     */
    lateinit var maps: HashMap<String, String>
    /**
     * Last detail response; tv_reback_order and onPayChannelResult read it, so they need at least
     * one response to have arrived.
     */
    lateinit var detail: MyShopOrderDetail
    /**
     * Copied from detail on each refresh; buildCostList and updateStatusViews branch on it, and it
     * is compared with the STATUS_ constants.
     */
    var status = 0
    /**
     * Copied from detail.isShowTui; a value of 1 is the only one that shows ll_nodeliver in the
     * unshipped state.
     */
    var deliverFlag = 0
    /**
     * Taken from titleLable in each response and passed as the "title" extra to MyShopActivity and
     * the refund screen; stays "" until a response arrives.
     */
    private var title = ""
    lateinit var dialog: PromptDialog
    lateinit var dialogDel: PromptDialog
    /**
     * Order number used by the cancel, receipt, delete and pay requests and as payOrderNo in the
     * code dialog.
     */
    lateinit var order: String
    private lateinit var inputCodeDialog: PayCodeDialog
    /**
     * Handler() binds to the looper of the thread that builds the activity, the main thread, so
     * the dismissals below run on the UI thread. Every message dismisses both dialogs whatever its
     * what value; only the code dialog's cancel listener sends one, after inputCodeDialog has been
     * assigned.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(message: Message) {
            super.handleMessage(message)
            if (payWayDialog.isShowing) payWayDialog.dismiss()
            if (inputCodeDialog.isShowing) inputCodeDialog.dismiss()
        }
    }


    /**
     * Hides every panel first, so a status change between refreshes never leaves an older panel
     * visible, then shows the ones for the new status. For example, status 2 with deliverFlag 0
     * shows only ll_botttom. tv_conform_order is never reset here: it turns visible for status 4
     * and is hidden again only for status 7.
     */
    private fun updateStatusViews(status: Int) {
        ll_nodeliver.visibility = View.GONE
        ll_nopay.visibility = View.GONE
        ll_over_time.visibility = View.GONE
        ll_nodeliver.visibility = View.GONE
        ll_notake.visibility = View.GONE
        ll_botttom.visibility = View.GONE

        // Statuses 7 and 8 leave ll_botttom hidden, and any value with no branch leaves every
        // panel hidden.
        when (status) {
            STATUS_UNPAID -> {
                ll_nopay.visibility = View.VISIBLE
                ll_botttom.visibility = View.VISIBLE
            }
            STATUS_UNRECEIVED -> {
                ll_notake.visibility = View.VISIBLE
                tv_conform_order.visibility = View.VISIBLE
                ll_botttom.visibility = View.VISIBLE
            }
            STATUS_UNSHIPPED -> {
                if (deliverFlag == 1) ll_nodeliver.visibility = View.VISIBLE
                ll_botttom.visibility = View.VISIBLE
            }

            STATUS_TIMED_OUT, STATUS_CANCELLED -> {
                ll_over_time.visibility = View.VISIBLE
                ll_botttom.visibility = View.VISIBLE
            }
            STATUS_DONE ->{
                tv_conform_order.visibility = View.GONE
            }
        }
    }

    /**
     * Fills rv_list_infos with KeyValue rows (label, value, type) for the current status. An empty
     * type is a plain row, TYPE_HIGHLIGHT marks the red-packet row, and TYPE_SUMMARY marks the
     * trailing total row. The adapter's totalPrice, payText and goodsCount carry that row's text.
     * Optional money rows are added only when their amount parses to more than zero: "0.00" gives
     * 0.0 and is skipped, "5" gives 5.0 and is shown. A null amount throws at !!, and non-numeric
     * text throws NumberFormatException.
     */
    private fun buildCostList(detail: MyShopOrderDetail) {
        val shopCostList = ArrayList<KeyValue>()
        if (status == STATUS_UNPAID || status == STATUS_UNPAID) {
            ll_goods_addre1.visibility = View.VISIBLE
            tv_refund_state.visibility = View.GONE
            val info0 = KeyValue(detail.orderNoLable, detail.orderNo, "")
            val info1 = KeyValue(detail.submitTimeLable, detail.submitTime, "")
            val info2 = KeyValue(detail.totalMoneyLable, detail.goodsMoneyStr, "")
            val info3 = KeyValue(detail.expressFeeLable, detail.expressFeeStr, "")
            val info4 = KeyValue(detail.hongbaoMoneyLable, detail.hongbaoMoneyStr, MyOrderShopCostAdapter.TYPE_HIGHLIGHT.toString())
            val info6 = KeyValue(detail.balancePayMoneyLable, detail.balancePayMoneyStr, "")
            val info7 = KeyValue(detail.creditPayMoneyLable, detail.creditPayMoneyStr, "")
            val totalPrice = KeyValue("total", "total", MyOrderShopCostAdapter.TYPE_SUMMARY.toString())

            shopCostList.add(info0)
            shopCostList.add(info1)
            shopCostList.add(info2)
            shopCostList.add(info3)
            // Each amount field is parsed separately from its display string, so a row appears or
            // hides by the raw amount even when the Str text is non-empty.
            if (detail.hongbaoMoney!!.toDouble() > 0) shopCostList.add(info4)
            if (detail.balancePayMoney!!.toDouble() > 0) shopCostList.add(info6)
            if (detail.creditPayMoney!!.toDouble() > 0) shopCostList.add(info7)


            shopCostList.add(totalPrice)
            adapterShopOrderCost = MyOrderShopCostAdapter(this, shopCostList)
            adapterShopOrderCost.totalPrice = detail.shouldPayMoneyStr!!
            adapterShopOrderCost.payText = detail.shouldPayMoneyLable!!
            // Sums the count of each goods entry, e.g. entries with counts 2 and 3 give "5"; a
            // null or empty list gives "0".
            var i = 0
            if (detail.goodsInfoList != null && detail.goodsInfoList!!.size > 0) {
                for (t in detail.goodsInfoList!!) {
                    i += t.count
                }
            }
            adapterShopOrderCost.goodsCount = i.toString()
        } else if (status == STATUS_UNSHIPPED) {
            ll_goods_addre1.visibility = View.VISIBLE
            tv_refund_state.visibility = View.GONE
            val info0 = KeyValue(detail.orderNoLable, detail.orderNo, "")
            val info1 = KeyValue(detail.submitTimeLable, detail.submitTime, "")
            val info2 = KeyValue(detail.payTimeLable, detail.payTime, "")
            val info3 = KeyValue(detail.totalMoneyLable, detail.goodsMoneyStr, "")
            val info4 = KeyValue(detail.expressFeeLable, detail.expressFeeStr, "")
            val info5 = KeyValue(detail.hongbaoMoneyLable, detail.hongbaoMoneyStr, MyOrderShopCostAdapter.TYPE_HIGHLIGHT.toString())
            val info6 = KeyValue(detail.creditPayMoneyLable, detail.creditPayMoneyStr, "")
            val info7 = KeyValue(detail.balancePayMoneyLable, detail.balancePayMoneyStr, "")
            val info8 = KeyValue(detail.realPayMoneyLable, detail.realPayMoneyStr, "")
            val totalPrice = KeyValue("total", "total", MyOrderShopCostAdapter.TYPE_SUMMARY.toString())

            shopCostList.add(info0)
            shopCostList.add(info1)
            shopCostList.add(info2)
            shopCostList.add(info3)
            // In this branch the express fee row is always added; only the red packet and payment
            // rows that follow depend on their amounts.
            shopCostList.add(info4)
            if (detail.hongbaoMoney!!.toDouble() > 0) shopCostList.add(info5)
            if (detail.creditPayMoney!!.toDouble() > 0) shopCostList.add(info6)
            if (detail.balancePayMoney!!.toDouble() > 0) shopCostList.add(info7)
            if (detail.realPayMoney!!.toDouble() > 0) shopCostList.add(info8)
            shopCostList.add(totalPrice)
            adapterShopOrderCost = MyOrderShopCostAdapter(this, shopCostList)
            adapterShopOrderCost.totalPrice = detail.shouldPayMoneyStr!!
            adapterShopOrderCost.payText = detail.shouldPayMoneyLable!!
            var i = 0
            if (detail.goodsInfoList != null && detail.goodsInfoList!!.size > 0) {
                for (t in detail.goodsInfoList!!) {
                    i += t.count
                }
            }
            adapterShopOrderCost.goodsCount = i.toString()
        } else if (status == STATUS_UNRECEIVED) {
            ll_goods_addre1.visibility = View.VISIBLE
            tv_refund_state.visibility = View.GONE
            val info0 = KeyValue(detail.orderNoLable, detail.orderNo, "")
            val info1 = KeyValue(detail.submitTimeLable, detail.submitTime, "")
            val info2 = KeyValue(detail.totalMoneyLable, detail.goodsMoneyStr, "")
            val info3 = KeyValue(detail.expressFeeLable, detail.expressFeeStr, "")
            val info4 = KeyValue(detail.hongbaoMoneyLable, detail.hongbaoMoneyStr, MyOrderShopCostAdapter.TYPE_HIGHLIGHT.toString())
            val info5 = KeyValue(detail.creditPayMoneyLable, detail.creditPayMoneyStr, "")
            val info6 = KeyValue(detail.balancePayMoneyLable, detail.balancePayMoneyStr, "")
            val info7 = KeyValue(detail.realPayMoneyLable, detail.realPayMoneyStr, "")
            val totalPrice = KeyValue("total", "total", MyOrderShopCostAdapter.TYPE_SUMMARY.toString())

            shopCostList.add(info0)
            shopCostList.add(info1)
            shopCostList.add(info2)
            shopCostList.add(info3)
            if (detail.hongbaoMoney!!.toDouble() > 0) shopCostList.add(info4)
            if (detail.creditPayMoney!!.toDouble() > 0) shopCostList.add(info5)
            if (detail.balancePayMoney!!.toDouble() > 0) shopCostList.add(info6)
            if (detail.realPayMoney!!.toDouble() > 0) shopCostList.add(info7)
            shopCostList.add(totalPrice)
            adapterShopOrderCost = MyOrderShopCostAdapter(this, shopCostList)
            adapterShopOrderCost.totalPrice = detail.shouldPayMoneyStr!!
            adapterShopOrderCost.payText = detail.shouldPayMoneyLable!!
            var i = 0
            if (detail.goodsInfoList != null && detail.goodsInfoList!!.size > 0) {
                for (t in detail.goodsInfoList!!) {
                    i += t.count
                }
            }
            adapterShopOrderCost.goodsCount = i.toString()
        } else if (status == STATUS_DONE) {
            ll_goods_addre1.visibility = View.VISIBLE
            tv_refund_state.visibility = View.GONE
            val info0 = KeyValue(detail.orderNoLable, detail.orderNo, "")
            val info1 = KeyValue(detail.submitTimeLable, detail.submitTime, "")
            val info2 = KeyValue(detail.payTimeLable, detail.payTime, "")
            val info3 = KeyValue(detail.successTimeLable, detail.successTime, "")
            val info4 = KeyValue(detail.totalMoneyLable, detail.goodsMoneyStr, "")
            val info5 = KeyValue(detail.expressFeeLable, detail.expressFeeStr, "")
            val info6 = KeyValue(detail.hongbaoMoneyLable, detail.hongbaoMoneyStr, MyOrderShopCostAdapter.TYPE_HIGHLIGHT.toString())
            val info7 = KeyValue(detail.creditPayMoneyLable, detail.creditPayMoneyStr, "")
            val info8 = KeyValue(detail.balancePayMoneyLable, detail.balancePayMoneyStr, "")
            val info9 = KeyValue(detail.realPayMoneyLable, detail.realPayMoneyStr, "")
            val totalPrice = KeyValue("total", "total", MyOrderShopCostAdapter.TYPE_SUMMARY.toString())

            shopCostList.add(info0)
            shopCostList.add(info1)
            shopCostList.add(info2)
            shopCostList.add(info3)
            shopCostList.add(info4)
            shopCostList.add(info5)
            if (detail.hongbaoMoney!!.toDouble() > 0) shopCostList.add(info6)
            if (detail.creditPayMoney!!.toDouble() > 0) shopCostList.add(info7)
            if (detail.balancePayMoney!!.toDouble() > 0) shopCostList.add(info8)
            if (detail.realPayMoney!!.toDouble() > 0) shopCostList.add(info9)
            shopCostList.add(totalPrice)
            adapterShopOrderCost = MyOrderShopCostAdapter(this, shopCostList)
            adapterShopOrderCost.totalPrice = detail.shouldPayMoneyStr!!
            adapterShopOrderCost.payText = detail.shouldPayMoneyLable!!
            var i = 0
            if (detail.goodsInfoList != null && detail.goodsInfoList!!.size > 0) {
                for (t in detail.goodsInfoList!!) {
                    i += t.count
                }
            }
            adapterShopOrderCost.goodsCount = i.toString()
        } else if (status == STATUS_TIMED_OUT) {
            // Only this status hides the address block and shows tv_refund_state. Its list has no
            // money rows and no summary row, although totalPrice and payText are still set.
            ll_goods_addre1.visibility = View.GONE
            tv_refund_state.visibility = View.VISIBLE
            val info0 = KeyValue(detail.orderNoLable, detail.orderNo, "")
            val info1 = KeyValue(detail.submitTimeLable, detail.submitTime, "")
            val info2 = KeyValue(detail.payTimeLable, detail.payTime, "")
            val info3 = KeyValue(detail.refundApplyTimeLable, detail.refundApplyTime, "")
            val info4 = KeyValue(detail.refundFinishTimeLable, detail.refundFinishTime, "")

            shopCostList.add(info0)
            shopCostList.add(info1)
            shopCostList.add(info2)
            shopCostList.add(info3)
            shopCostList.add(info4)
            adapterShopOrderCost = MyOrderShopCostAdapter(this, shopCostList)
            adapterShopOrderCost.totalPrice = detail.shouldPayMoneyStr!!
            adapterShopOrderCost.payText = detail.shouldPayMoneyLable!!
            var i = 0
            if (detail.goodsInfoList != null && detail.goodsInfoList!!.size > 0) {
                for (t in detail.goodsInfoList!!) {
                    i += t.count
                }
            }
            adapterShopOrderCost.goodsCount = i.toString()
        } else if (status == STATUS_REFUNDED) {
            ll_goods_addre1.visibility = View.VISIBLE
            tv_refund_state.visibility = View.GONE
            val info0 = KeyValue(detail.orderNoLable, detail.orderNo, "")
            val info1 = KeyValue(detail.submitTimeLable, detail.submitTime, "")
            val info2 = KeyValue(detail.payTimeLable, detail.payTime, "")
            val info3 = KeyValue(detail.refundApplyTimeLable, detail.refundApplyTime, "")
            val info4 = KeyValue(detail.refundTotalAmountLable, detail.refundTotalAmountStr, "")
            val info5 = KeyValue(detail.refundFrozenLable, detail.refundFrozenStr, "")
            val info6 = KeyValue(detail.refundBlanceLable, detail.refundBlanceStr, "")
            val info7 = KeyValue(detail.refundHongbaoLable, detail.refundHongbaoStr, "")
            val info8 = KeyValue(detail.refundMoneyLable, detail.refundMoneyStr, "")
            val info9 = KeyValue(detail.realPayMoneyLable, detail.realPayMoneyStr, "")

            shopCostList.add(info0)
            shopCostList.add(info1)
            shopCostList.add(info2)
            shopCostList.add(info3)
            shopCostList.add(info4)
            // The refunded list ends with its last optional row: it gets no summary row, and
            // totalPrice, payText and goodsCount are not set on the adapter.
            if (detail.refundFrozen!!.toDouble() > 0) shopCostList.add(info5)
            if (detail.refundBlance!!.toDouble() > 0) shopCostList.add(info6)
            if (detail.refundHongbao!!.toDouble() > 0) shopCostList.add(info7)
            if (detail.refundMoney!!.toDouble() > 0) shopCostList.add(info8)
            if (detail.realPayMoney!!.toDouble() > 0) shopCostList.add(info9)
            adapterShopOrderCost = MyOrderShopCostAdapter(this, shopCostList)
        } else if (status == STATUS_CANCELLED) {
            ll_goods_addre1.visibility = View.VISIBLE
            tv_refund_state.visibility = View.GONE
            val info0 = KeyValue(detail.orderNoLable, detail.orderNo, "")
            val info1 = KeyValue(detail.submitTimeLable, detail.submitTime, "")
            val info2 = KeyValue(detail.totalMoneyLable, detail.goodsMoneyStr, "")
            val info3 = KeyValue(detail.expressFeeLable, detail.expressFeeStr, "")
            val info4 = KeyValue(detail.hongbaoMoneyLable, detail.hongbaoMoneyStr, MyOrderShopCostAdapter.TYPE_HIGHLIGHT.toString())
            val info6 = KeyValue(detail.balancePayMoneyLable, detail.balancePayMoneyStr, "")
            val info7 = KeyValue(detail.creditPayMoneyLable, detail.creditPayMoneyStr, "")
            val totalPrice = KeyValue("total", "total", MyOrderShopCostAdapter.TYPE_SUMMARY.toString())

            shopCostList.add(info0)
            shopCostList.add(info1)
            shopCostList.add(info2)
            shopCostList.add(info3)
            if (detail.hongbaoMoney!!.toDouble() > 0) shopCostList.add(info4)
            if (detail.balancePayMoney!!.toDouble() > 0) shopCostList.add(info6)
            if (detail.creditPayMoney!!.toDouble() > 0) shopCostList.add(info7)
            shopCostList.add(totalPrice)
            adapterShopOrderCost = MyOrderShopCostAdapter(this, shopCostList)
            adapterShopOrderCost.totalPrice = detail.shouldPayMoneyStr!!
            adapterShopOrderCost.payText = detail.shouldPayMoneyLable!!
            var i = 0
            if (detail.goodsInfoList != null && detail.goodsInfoList!!.size > 0) {
                for (t in detail.goodsInfoList!!) {
                    i += t.count
                }
            }
            adapterShopOrderCost.goodsCount = i.toString()
        }
        // The layout manager and adapter are reassigned on every call, so a refresh fully replaces
        // the previous list.
        rv_list_infos.layoutManager = LinearLayoutManager(this)
        rv_list_infos.adapter = adapterShopOrderCost
    }

    /**
     * Runs on the UI thread, so it can be called from a network callback. The dialog takes the
     * bitmap, name and amount to pay currently selected in payWayDialog, which must already exist.
     */
    private fun showPayCodeDialog(mobile: String) {
        this@MyShopDetailActivity.runOnUiThread {
            inputCodeDialog = PayCodeDialog(this@MyShopDetailActivity, payWayDialog.bitmap, payWayDialog.selectedName, payWayDialog.payMoney, mobile)
            inputCodeDialog.setConfirmListener(OnPairResultListener { _, code ->
                val map = HashMap<String, String>()
                map["token"] = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                map["client"] = "Android"
                map["appVersion"] = AppInfo.getVersionName()
                map["verifyCode"] = code
                map["payOrderNo"] = order
                requestFuiouRecharge(map, order)
            })
            // Cancelling the code dialog messages the handler, which closes both this dialog and
            // payWayDialog.
            inputCodeDialog.setCancelListener(OnPairCallback { _, _ -> handler.sendEmptyMessage(0) })
            inputCodeDialog.show()
        }
    }

    /**
     * Asks for confirmation before cancelling. The field must hold the dialog before a button is
     * tapped, because both listeners read it.
     */
    private fun showCancelConfirm(orderNo: String) {
        dialog = PromptDialog(this).setContent("确认取消订单？")
                .setLeftButton("否", object  : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (dialog.isShowing) dialog.dismiss()
                    }

                })
                .setRightButton("是", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        // Acting only while the dialog is showing means a second quick tap after
                        // the dismissal does not send a second cancel request.
                        if (dialog.isShowing) {
                            dialog.dismiss()
                            cancelOrder(orderNo)
                        }
                    }

                })
        dialog.show()
    }

    /**
     * Posts the order number; the parsed response body is not read. On success it shows a toast
     * and leaves through exitPage, which reopens the order list.
     */
    private fun cancelOrder(orderNo: String) {
        val maps = HashMap<String, String>()
        maps["orderNo"] = orderNo
        showLoadingDialog("")
        HttpUtil.postData("goods/cancelOrder", maps, UserAddress::class.java).subscribe(object : SimpleObserver<UserAddress>() {
            override fun onNext(t: UserAddress) {
                dismissLoadingDialog()
                ToastUtil.showToast(this@MyShopDetailActivity, "取消成功")
                exitPage()
            }

            // The server's error message is shown as text; a null message shows as the string
            // "null" because of toString().
            override fun onError(e: Throwable) {
                dismissLoadingDialog()
                ToastUtil.showToast(this@MyShopDetailActivity, e.message.toString())
            }

            override fun onFinish() {
                dismissLoadingDialog()
                super.onFinish()
                startActivity(Intent(this@MyShopDetailActivity, PwdLoginActivity::class.java))

            }
        })
    }

    /**
     * Unlike cancelOrder this shows no loading dialog. A successful delete leaves through
     * exitPage.
     */
    private fun deleteOrder(orderNo: String) {
        val maps = HashMap<String, String>()
        maps["orderNo"] = orderNo
        HttpUtil.postData("goods/delOrder", maps, MyShopOrderList::class.java).subscribe(object : SimpleObserver<MyShopOrderList>() {
            override fun onNext(t: MyShopOrderList) {
                ToastUtil.showToast(this@MyShopDetailActivity, "删除成功")
                exitPage()
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(this@MyShopDetailActivity, e.message)
            }

            override fun onFinish() {
                super.onFinish()
                startActivity(Intent(this@MyShopDetailActivity, PwdLoginActivity::class.java))

            }
        })
    }


    /**
     * timestamp is in seconds: 90 becomes 90000 ms, ticking every 1000 ms into tv_time with the
     * suffix appended. When it ends, the detail is reloaded so the status the server now reports
     * replaces the expired one.
     */
    private fun startCountdownTimer(timestamp: Int) {
        val timer = FormattedCountDownTimer(this, timestamp.toLong() * 1000, 1000, tv_time)
        timer.suffix = "后自动关闭"
        timer.finishTextRes = R.string.empty
        timer.textColor = R.color.color_fff
        timer.listener = object  : FormattedCountDownTimer.FormatTimerCallback {
            override fun onTicked(millisUntilFinished: Long) {

            }

            override fun onFinished() {
                refreshOrderDetail()
            }

        }
        timer.start()
    }


    @SuppressLint("SetTextI18n")
    private fun refreshOrderDetail() {
        HttpUtil.getData("goods/getGoodsOrderDtail", maps, MyShopOrderDetail::class.java)
                .subscribe(object : SimpleObserver<MyShopOrderDetail>() {
                    override fun onNext(t: MyShopOrderDetail) {
                        detail = t
                        status = detail.status
                        deliverFlag = detail.isShowTui
                        title = t.titleLable!!
                        // topTips must be non-null. tv_tips is only ever made visible here, so it
                        // keeps showing after a later response with empty tips.
                        if (t.topTips!!.isNotEmpty()) {
                            tv_tips.visibility = View.VISIBLE
                            tv_tips.text = t.topTips
                        }
                        tv_order_sstate_des.text = t.statusStr
                        tv_statusDesc.text = t.statusDesc

                        val statusImg = t.statusImg
                        if (statusImg != null) GlideHelper.loadFragmentImage(this@MyShopDetailActivity, iv_detail_statusImg, statusImg)
                        // The countdown runs only for unpaid or unreceived orders with a positive
                        // lockTime; each qualifying refresh starts a new timer.
                        if ((status == STATUS_UNPAID || status == STATUS_UNRECEIVED) && t.lockTime > 0) {
                            ll_timer.visibility = View.VISIBLE
                            startCountdownTimer(t.lockTime)
                        }
                        tv_use_name.text = t.addresseeName
                        tv_user_tel.text = t.addresseePhone
                        tv_update_address.text = t.addressDetail
                        tv_refundTotalAmountLable.text = t.refundTotalAmountLable
                        tv_to_money.text = t.refundTotalAmountStr
                        tv_refundFrozenLable1.text = t.refundFrozenLable
                        tv_refundFrozen1.text = t.refundFrozenStr
                        tv_refundBlanceLable.text = t.refundBlanceLable
                        tv_refundBlance.text = t.refundBlanceStr
                        tv_refundHongbaoLable1.text = t.refundHongbaoLable
                        tv_refundHongbao.text = t.refundHongbaoStr
                        tv_refundMoneyLable1.text = t.refundMoneyLable
                        tv_refundMoney1.text = t.refundMoneyStr
                        // These checks guard against null before parsing, unlike the amount checks
                        // in buildCostList; each row is only ever shown here, never hidden again.
                        if ( t.refundFrozen != null && t.refundFrozen!!.toDouble() > 0) rl_refundFrozen.visibility = View.VISIBLE
                        if (t.refundBlance != null &&t.refundBlance!!.toDouble() > 0) rl_refundBlance.visibility = View.VISIBLE
                        if (t.hongbaoMoney != null && t.hongbaoMoney!!.toDouble() > 0) rl_hongbao.visibility = View.VISIBLE
                        if (orderListAdapter == null) {
                            orderListAdapter = MyOrderListAdapter(R.layout.item_my_order_list_layout, t.status)

                            orderListAdapter!!.setOnItemChildClickListener({ _, view, position->
                                when (view.id) {
                                    R.id.tv_logistics -> {
                                        // The tapped item is cast to Package, and its expUrl opens
                                        // in a web view; other child views do nothing.
                                        AppUtils.openCommetWebview(this@MyShopDetailActivity, (orderListAdapter!!.getItem(position)!! as Package).expUrl, "")
                                    }
                                    else -> {
                                    }
                                }
                            })
                            rv_list_goods.layoutManager = LinearLayoutManager(this@MyShopDetailActivity)
                            rv_list_goods.adapter = orderListAdapter
                        }
                        // Clearing before adding keeps repeated refreshes from stacking the same
                        // packages twice.
                        orderListAdapter!!.data.clear()
                        tv_orderr.text = "订单编号:" + t.orderNo
                        if (t.packages != null) {
                            orderListAdapter!!.addData(t.packages!!)
                        }
                        buildCostList(detail)
                        updateStatusViews(status)
                    }

                    override fun onError(e: Throwable) {
                        ToastUtil.showToast(this@MyShopDetailActivity, e.message)
                    }

                    override fun onFinish() {
                        super.onFinish()
                        startActivity(Intent(this@MyShopDetailActivity, PwdLoginActivity::class.java))
                    }
                })
    }

    companion object {
        /**
         * These values are compared with the status field returned for the order. STATUS_TIMED_OUT
         * and STATUS_CANCELLED share the ll_over_time panel.
         */
        private var STATUS_UNPAID = 1// 待付款
        private var STATUS_UNSHIPPED = 2// 待发货
        /**
         * Only buildCostList handles this status; updateStatusViews has no branch for it, so all
         * bottom panels stay hidden.
         */
        private var STATUS_REFUNDED = 8
        private var STATUS_TIMED_OUT = 6
        private var STATUS_CANCELLED = 5
        private var STATUS_UNRECEIVED = 4// 待收货

        private var STATUS_DONE = 7

    }


    /**
     * Called by the base class after requestRecharge succeeds. The response must carry a mobile
     * number, which the code dialog shows.
     */
    override fun onRechargeResponse(data: Byean) {
        showPayCodeDialog(data.mobile!!)
    }

    /**
     * Closes this screen, then opens the payment result in a web view tagged "shop_toPay" for the
     * given order.
     */
    override fun onPayBeanResult(t: PayBean, order: String) {
        finish()
        AppUtils.openWebviewWithExtras(this, t.payResult, order, "", "shop_toPay", "")
    }

    /**
     * Fills the channel with this order's data before showing the pay-way dialog. num is the
     * number of goods entries, not their total count: entries with counts 2 and 3 give "2", while
     * goodsCount in the cost list shows "5".
     */
    override fun onPayChannelResult(t: PayChannel) {
        t.payType = "goods"
        t.hongbaoId = detail.hongbaoMoney!!
        t.goosId = detail.id.toString()
        t.orderNo = detail.orderNo!!
        t.num = detail.goodsInfoList!!.size.toString()
        payWayDialog = PayWayDialog(this@MyShopDetailActivity, t)
        payWayDialog.setPayCallback(object : PayWayDialog.PayCallback{
            // The bank card arguments are not used. The channel code selected in payWayDialog goes
            // to requestRecharge with the order, and its response returns through
            // onRechargeResponse.
            override fun onPay(bankCardId: String, bankCardName: String) {
                showLoadingDialog("")
                requestRecharge(order, "goods", payWayDialog.selectedCode, "myshopList", "")

            }

        })
        payWayDialog.show()
    }

    override fun onRefresh(str: String) {

    }

    /**
     * Shows the message the base payment flow reports.
     */
    override fun onPayError(msg: String) {
        ToastUtil.showToast(this@MyShopDetailActivity, msg)
    }

    /**
     * Posts the order number. On success it reloads the detail, so the new status redraws the
     * panels and hides tv_conform_order once the order reaches status 7.
     */
    fun confirmReceipt(orderNo: String) {
        val maps = HashMap<String, String>()
        maps["orderNo"] = orderNo
        HttpUtil.postData("goods/confirmReceipt", maps, CommonBean::class.java).subscribe(object : SimpleObserver<CommonBean>() {
            override fun onNext(t: CommonBean) {
                refreshOrderDetail()

            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(this@MyShopDetailActivity, e.message)
            }
        })
    }

    /**
     * Finishes this screen and opens MyShopActivity with the current title, which is "" if no
     * detail response has arrived.
     */
    override fun exitPage() {
        finish()
        val data = Intent(this@MyShopDetailActivity, MyShopActivity::class.java)
        data.putExtra("title", this.title)
        startActivity(data)
    }

    /**
     * Supports two launch routes: an "orderNo" string extra, or a serialized "maps" HashMap that
     * must hold "orderNo", or the !! throws. In both cases order and maps end up holding the same
     * order number.
     */
    override fun initListeners() {
        super.initListeners()
        if (intent.hasExtra("orderNo")) {
            order = intent.getStringExtra("orderNo")
            maps = HashMap()
            maps["orderNo"] = intent.getStringExtra("orderNo")
        } else {
            maps = intent.getSerializableExtra("maps") as HashMap<String, String>
            order = maps["orderNo"]!!
        }

    }

    override fun getLayoutId(): Int = R.layout.activity_my_shop_detail

    /**
     * The back arrow uses exitPage rather than a plain finish, so the order list screen is opened
     * again. The action buttons all route to onClick below.
     */
    override fun initView() {
        super.initView()
        tv_title.text = "详情"
        back.setOnClickListener {
            exitPage()
        }
        tv_cancel_order.setOnClickListener(this)
        tv_conform_order.setOnClickListener(this)
        tv_del_order.setOnClickListener(this)
        tv_reback_order.setOnClickListener(this)
        tv_pay_order.setOnClickListener(this)
        tv_pay_order.setOnClickListener(this)
    }

    override fun onClick(v: View?) {
        when (v!!.id) {

            R.id.tv_cancel_order -> {
                showCancelConfirm(order)
            }

            // Same confirm pattern as the cancel dialog: only the right button, while the dialog
            // is still showing, sends confirmReceipt.
            R.id.tv_conform_order -> {
                dialogConfirm = PromptDialog(this).setContent("确认收货")
                        .setLeftButton("否", object : PromptDialog.ClickListener {
                            override fun onClick() {
                                if (dialogConfirm.isShowing) dialogConfirm.dismiss()
                            }

                        })
                        .setRightButton("是", object : PromptDialog.ClickListener {
                            override fun onClick() {
                                if (dialogConfirm.isShowing) {
                                    dialogConfirm.dismiss()
                                    confirmReceipt(order)
                                }
                            }

                        })
                dialogConfirm.show()
            }

            R.id.tv_del_order -> {
                dialogDel = PromptDialog(this).setContent( "确认删除")
                        .setLeftButton("否", object : PromptDialog.ClickListener {
                            override fun onClick() {
                                if (dialogDel.isShowing) dialogDel.dismiss()
                            }

                        })
                        .setRightButton("是", object : PromptDialog.ClickListener {
                            override fun onClick() {
                                if (dialogDel.isShowing) {
                                    dialogDel.dismiss()
                                    deleteOrder(order)
                                }
                            }

                        })
                dialogDel.show()
            }
            // Requests payment channels for this goods order; the result arrives in
            // onPayChannelResult, which shows the pay-way dialog.
            R.id.tv_pay_order -> {
                val map = HashMap<String, String>()
                map["orderType"] = "goods"
                map["orderNo"] = order
                loadPaymentChannels(map)
            }
            // Passes the whole detail object as the "data" extra, so it must be Serializable or
            // Parcelable, and it needs a detail response to have arrived.
            R.id.tv_reback_order -> {
                val intent = Intent(this, MyShopApplyRefundActivity::class.java)
                intent.putExtra("data", detail)
                intent.putExtra("title", title)
                startActivity(intent)
            }
            else->{

            }
        }
    }

    /**
     * Reloads on every resume, so returning from the refund or payment screens shows the order's
     * current state.
     */
    override fun onResume() {
        super.onResume()
        refreshOrderDetail()
    }
}
