/*
 * Shows one investment order's detail and lets the user pay for it, cancel it, or act on it
 * through server-sent buttons. initListeners builds the query map from the intent, then
 * loadOrderDetail fetches a MyOrderDetail; its onNext stores it in detail, fills the header views
 * and calls applyOrderDetail to build the cost rows for the order's status. Payment runs through
 * the base class's callbacks in order: onPayChannelResult creates payWayDialog, its pay callback
 * calls requestRecharge, and onRechargeResponse opens the code dialog, which reuses payWayDialog's
 * selection. Every click and pay path reads detail, so none of them can run before the first
 * successful load.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Message
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.FeedDetailAdapter
import com.quaronor.rancher.adapter.MyOrderShopCostAdapter1
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.KeyValue
import com.quaronor.rancher.bean.LableDetail
import com.quaronor.rancher.bean.MyOrderDetail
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
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.activity_my_pinbulls_detail.*
import unnamed.BasePayActivity
import unnamed.OnPairCallback
import unnamed.OnPairResultListener
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.PromptDialog
import java.util.ArrayList
import java.util.HashMap

class MyPinBullsDetailActivity : BasePayActivity(), View.OnClickListener {
    /**
     * Query for the detail request; assigned only in initListeners, so loadOrderDetail requires
     * one of the "maps" or "investmentId" extras.
     */
    lateinit var maps: HashMap<String, String>
    /**
     * Set only in loadOrderDetail's onNext; reading it before that throws, since it is lateinit.
     */
    lateinit var detail: MyOrderDetail
    lateinit var dialog: PromptDialog
    private lateinit var adapterShopOrderCost: MyOrderShopCostAdapter1
    /**
     * Stays 0 when the page opens with only the "maps" extra, so the buttons then pass 0 as the
     * investment id.
     */
    private var investmentId = 0
    private var feedType = 0
    private lateinit var inputCodeDialog: PayCodeDialog
    private var title = ""
    /**
     * Starts as an empty string and is replaced only by the "orderType" extra; cancelOrder unwraps
     * it with !!.
     */
    private var orderType: String? = ""

    /**
     * Order status codes: unpaid 0, holding 1, selling 2, closed 4. Any other value, such as 3,
     * gets an empty cost list in applyOrderDetail.
     */
    companion object {
        private const val statusHolding = 1
        private const val statusSelling = 2
        /**
         * A var, but nothing in this class reassigns it, so getUnpaidStatus returns 0 here.
         */
        private var statusUnpaid = 0
        private const val statusClosed = 4

        fun getUnpaidStatus(): Int {
            return statusUnpaid
        }
    }

    override fun onRefresh(str: String) {}
    /**
     * The mobile number must be non-null; the code dialog shows it while the user enters the code.
     */
    override fun onRechargeResponse(response: Byean) {
        showInputCodeDialog(response.mobile!!)
    }

    /**
     * Any message closes both pay dialogs. The only sender is the code dialog's cancel listener,
     * and by then both inputCodeDialog and payWayDialog have been assigned.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (payWayDialog.isShowing) {
                payWayDialog.dismiss()
            }
            if (inputCodeDialog.isShowing) {
                inputCodeDialog.dismiss()
            }
        }
    }

    /**
     * Wrapped in runOnUiThread so the dialog is built and shown on the main thread, whichever
     * thread delivers the recharge response. It takes the bank bitmap, selected name and amount
     * from payWayDialog, so onPayChannelResult must have run first.
     */
    private fun showInputCodeDialog(phone: String) {
        runOnUiThread {
            inputCodeDialog = PayCodeDialog(
                this@MyPinBullsDetailActivity,
                payWayDialog.bitmap,
                payWayDialog.selectedName,
                payWayDialog.payMoney,
                phone
            )
            // On confirm, the entered code goes into a fresh request together with the stored user
            // token, client name and app version, then requestFuiouRecharge submits it for the
            // same order.
            inputCodeDialog.setConfirmListener(object : OnPairResultListener {
                override fun onPair(str: String, verifyCode: String) {
                    val params: HashMap<String, String> =
                        HashMap<String, String>()
                    params["token"] = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    params["client"] = "Android"
                    params["appVersion"] = AppInfo.getVersionName()
                    params["verifyCode"] = verifyCode
                    // The pay order number comes from the loaded detail; the dialog passes in no
                    // order number.
                    params["payOrderNo"] = detail.orderNo
                    requestFuiouRecharge(params, detail.orderNo)
                }
            })
            // Cancelling clears the loading dialog that the pay callback opened, then posts
            // message 0 so the handler closes both dialogs.
            inputCodeDialog.setCancelListener(object :
                OnPairCallback {
                override fun onPair(str: String, code: String) {
                    dismissLoadingDialog()
                    handler.sendEmptyMessage(0)
                }
            })
            inputCodeDialog.show()
        }
    }

    /**
     * Returns to the order list. title is never changed in this class, so the extra is always an
     * empty string; type is "1".
     */
    override fun exitPage() {
        super.exitPage()
        val intent = Intent(this, MyCowActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("type", "1")
        startActivity(intent)
        finish()
    }

    /**
     * Builds the cost rows for one of the four statuses. Any other status lists no rows.
     */
    private fun applyOrderDetail(orderDetail: MyOrderDetail) {

        // Each branch fills this list in a fixed row order and then replaces adapterShopOrderCost.
        // The final else leaves the list empty, so an unknown status shows no rows.
        var costBeans: MutableList<KeyValue> = ArrayList()
        if (orderDetail.orderStatus == statusClosed) {
            // Rows are declared in a different order from the one they are added in; only the add
            // calls below decide the display order.
            val limitDaysRow: KeyValue =
                KeyValue(orderDetail.wtlimitDaysLabel, orderDetail.limitDaysStr, "")
            val totalAmountRow: KeyValue =
                KeyValue(orderDetail.totalAmountLabel, "" + orderDetail.amountStr, "")
            val interestRow: KeyValue =
                KeyValue(orderDetail.interestLabel, orderDetail.interestAmountStr, "")
            // Uses the four-argument KeyValue form, which takes two colour ints; here the first is
            // 0 and the second is green.
            val statusRow: KeyValue =
                KeyValue(
                    orderDetail.statusLabel,
                    orderDetail.statusMsg,
                    0,
                    Color.parseColor("#00CC9F")
                )
            val redBagRow: KeyValue = KeyValue(
                orderDetail.redbagDeductionLabel,
                orderDetail.hongbaoMoneyStr,
                Color.parseColor("#FF373C"),
                Color.parseColor("#FF373C")
            )
            val couponRow: KeyValue = KeyValue(
                orderDetail.couponAmountLabel,
                orderDetail.couponAmountStr,
                Color.parseColor("#FF373C"),
                Color.parseColor("#FF373C")
            )
            // Closed orders list total amount, interest, limit days and status, then the optional
            // red-bag and coupon rows.
            costBeans.add(totalAmountRow)
            costBeans.add(interestRow)
            costBeans.add(limitDaysRow)
            costBeans.add(statusRow)

            if (orderDetail.hongbaoMoney != null) {
                if (orderDetail.hongbaoMoney!!.length > 0) {
                    if (orderDetail.hongbaoMoney!!.toDouble() > 0) {
                        costBeans.add(redBagRow)
                    }
                }
            }
            // The coupon row appears only for a non-null amount above zero; 0 or a negative amount
            // leaves it out.
            if (orderDetail.couponAmount != null) {
                if (orderDetail.couponAmount!! > 0) {
                    costBeans.add(couponRow)
                }
            }

            adapterShopOrderCost = MyOrderShopCostAdapter1(this, costBeans)
        } else if (orderDetail.orderStatus == statusUnpaid) { // 未支付的订单
            val limitDaysRow =
                KeyValue(orderDetail.wtlimitDaysLabel, orderDetail.limitDaysStr, "")
            val unitPriceRow =
                KeyValue(orderDetail.unitPriceLabel, orderDetail.unitPriceStr, "")
            val raiseFeeRow =
                KeyValue(orderDetail.raiseFeeLabel, orderDetail.raiseFeeStr, "")
            val manageFeeRow =
                KeyValue(orderDetail.manageFeeLabel, orderDetail.manageFeeStr, "")
            val redBagRow: KeyValue = KeyValue(
                orderDetail.redbagDeductionLabel,
                orderDetail.hongbaoMoneyStr,
                Color.parseColor("#FF373C"),
                Color.parseColor("#FF373C")
            )
            val couponRow: KeyValue = KeyValue(
                orderDetail.couponAmountLabel,
                orderDetail.couponAmountStr,
                Color.parseColor("#FF373C"),
                Color.parseColor("#FF373C")
            )
            // The sum row shows remainAmountStr in the dark grey used for both colour arguments.
            val sumRow: KeyValue = KeyValue(
                orderDetail.sumLabel,
                orderDetail.remainAmountStr,
                Color.parseColor("#333333"),
                Color.parseColor("#333333")
            )
            costBeans.add(unitPriceRow)
            costBeans.add(limitDaysRow)
            costBeans.add(raiseFeeRow)
            costBeans.add(manageFeeRow)
            if (orderDetail.hongbaoMoney != null) {
                if (orderDetail.hongbaoMoney!!.length > 0) {
                    if (orderDetail.hongbaoMoney!!.toDouble() > 0) {
                        costBeans.add(redBagRow)
                    }
                }
            }
            if (orderDetail.couponAmount != null) {
                if (orderDetail.couponAmount!! > 0) {
                    costBeans.add(couponRow)
                }
            }
            // Added after the optional discount rows, so the total always sits last.
            costBeans.add(sumRow)
            adapterShopOrderCost = MyOrderShopCostAdapter1(this, costBeans)
        }else if (orderDetail.orderStatus == statusHolding) {
            val totalPriceRow =
                KeyValue(orderDetail.fosterTotalPriceLabel, orderDetail.amountStr, "")
            val fosterDateRow =
                KeyValue(orderDetail.fosterDateLabel, orderDetail.deadlineStr, "")
            val limitDaysRow =
                KeyValue(orderDetail.limitDaysLabel,orderDetail.limitDaysStr,"")
            // Interest passes 0 and red for the two colour arguments, unlike the plain
            // three-argument rows.
            val interestRow =
                KeyValue(orderDetail.interestLabel, orderDetail.interestAmountStr, 0, Color.parseColor("#FF373C"))

            val sellDateRow =
                KeyValue(orderDetail.sellDateLabel,orderDetail.sellDateStr,"")
            val redBagRow: KeyValue = KeyValue(
                orderDetail.redbagDeductionLabel,
                orderDetail.hongbaoMoneyStr,
                Color.parseColor("#FF373C"),
                Color.parseColor("#FF373C")
            )
            val couponRow: KeyValue = KeyValue(
                orderDetail.couponAmountLabel,
                orderDetail.couponAmountStr,
                Color.parseColor("#FF373C"),
                Color.parseColor("#FF373C")
            )
            costBeans.add(totalPriceRow)
            costBeans.add(interestRow)
            costBeans.add(limitDaysRow)
            costBeans.add(fosterDateRow)
            costBeans.add(sellDateRow)
            if (orderDetail.hongbaoMoney != null) {
                if (orderDetail.hongbaoMoney!!.length > 0) {
                    if (orderDetail.hongbaoMoney!!.toDouble() > 0) {
                        costBeans.add(redBagRow)
                    }
                }
            }
            if (orderDetail.couponAmount != null) {
                if (orderDetail.couponAmount!! > 0) {
                    costBeans.add(couponRow)
                }
            }
            adapterShopOrderCost = MyOrderShopCostAdapter1(this, costBeans)
        }else if (orderDetail.orderStatus == statusSelling) {
            val totalPriceRow =
                KeyValue(orderDetail.fosterTotalPrice, orderDetail.amountStr, "")
            val fosterDateRow =
                KeyValue(orderDetail.fosterDateLabel, orderDetail.deadlineStr, "")
            val limitDaysRow =
                KeyValue(orderDetail.limitDaysLabel,orderDetail.limitDaysStr,"")
            val interestRow =
                KeyValue(orderDetail.interestLabel, orderDetail.interestAmountStr, 0, Color.parseColor("#FF373C"))

            val sellDateRow =
                KeyValue(orderDetail.sellDateLabel,orderDetail.sellDateStr,"")
            val redBagRow: KeyValue = KeyValue(
                orderDetail.redbagDeductionLabel,
                orderDetail.hongbaoMoneyStr,
                Color.parseColor("#FF373C"),
                Color.parseColor("#FF373C")
            )
            val couponRow: KeyValue = KeyValue(
                orderDetail.couponAmountLabel,
                orderDetail.couponAmountStr,
                Color.parseColor("#FF373C"),
                Color.parseColor("#FF373C")
            )
            costBeans.add(totalPriceRow)
            costBeans.add(interestRow)
            costBeans.add(limitDaysRow)
            costBeans.add(fosterDateRow)
            costBeans.add(sellDateRow)
            if (orderDetail.hongbaoMoney != null) {
                if (orderDetail.hongbaoMoney!!.length > 0) {
                    if (orderDetail.hongbaoMoney!!.toDouble() > 0) {
                        costBeans.add(redBagRow)
                    }
                }
            }
            if (orderDetail.couponAmount != null) {
                if (orderDetail.couponAmount!! > 0) {
                    costBeans.add(couponRow)
                }
            }
            adapterShopOrderCost = MyOrderShopCostAdapter1(this, costBeans)
        } else {
            adapterShopOrderCost = MyOrderShopCostAdapter1(this, costBeans)
        }


        // A new layout manager and adapter are set on every call, so a later reload replaces the
        // rows rather than appending to them.
        rv_list_infos.setLayoutManager(LinearLayoutManager(this))
        rv_list_infos.setAdapter(adapterShopOrderCost)
    }

    /**
     * Asks for confirmation; the left "否" button only closes the dialog. The right "是" button
     * closes it and then cancels the order.
     */
    private fun showCancelConfirm(orderNo: String) {
        dialog = PromptDialog(this)
            .setContent("确认取消订单？")
            .setLeftButton("否", object : PromptDialog.ClickListener {
                override fun onClick() {
                    // The listeners read the dialog field, which is assigned before show() and so
                    // before either button can be pressed.
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            })
            .setRightButton("是", object : PromptDialog.ClickListener {
                override fun onClick() {
                    // cancelOrder runs only if the dialog was still showing, so a press after it
                    // has closed does not cancel anything.
                    if (dialog.isShowing) {
                        dialog.dismiss()
                        cancelOrder(orderNo)
                    }
                }
            })
        dialog.show()
    }

    /**
     * The no-pay bar is visible only for status 0 and hidden for every other status.
     */
    private fun updateNoPayVisibility(status: Int) {
        if (status == statusUnpaid) {
            ll_nopay.visibility = View.VISIBLE
        } else {
            ll_nopay.visibility = View.GONE
        }
    }


    /**
     * Sends the order number and the orderType taken from the intent. On success it shows a toast
     * and leaves through exitPage; on error it shows the error message as a toast.
     */
    private fun cancelOrder(orderNo: String) {
        val maps = HashMap<String, String>()
        maps["orderNo"] = orderNo
        maps["orderType"] = orderType!!

        // The loading dialog is dismissed in each of onNext, onError and onFinish, so it closes on
        // success and on failure.
        showLoadingDialog("")
        HttpUtil.postData("investment/cancelOrder", maps, UserAddress::class.java)
            .subscribe(object : SimpleObserver<UserAddress>() {
                override fun onFinish() {
                    dismissLoadingDialog()
                    super.onFinish()
                    startActivity(Intent(this@MyPinBullsDetailActivity, PwdLoginActivity::class.java))
                }

                override fun onNext(t: UserAddress) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@MyPinBullsDetailActivity, "取消成功")
                    exitPage()
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@MyPinBullsDetailActivity, e.message.toString())
                }
            })
    }

    /**
     * lockTime is in seconds and is converted to milliseconds, with one tick per second; 125
     * becomes a 125000 ms countdown.
     */
    private fun startCountDownTimer(lockTime: Int) {
        val timer = FormattedCountDownTimer(
            this,
            lockTime.toLong() * 1000,
            1000L
        )
        // onFinished does nothing, so the label keeps the text from the last tick.
        timer.listener = object : FormattedCountDownTimer.FormatTimerCallback {
            override fun onFinished() {
            }

            @SuppressLint("SetTextI18n")
            override fun onTicked(ms: Long) {
                // Taking ms modulo dayUnit first drops whole days, so only the remainder within
                // the current day becomes hours.
                var hours =
                    AppUtils.formatRatio(ms % timer.dayUnit, timer.hourUnit) + ":" // 时
                val minutes = AppUtils.formatRatio(ms % timer.hourUnit, timer.minuteUnit) // 分
                val seconds = AppUtils.formatRatio(
                    ms % timer.minuteUnit,
                    timer.secondUnit
                ) // 秒

                // When the hours part formats as "00", it is dropped and the label shows only
                // minutes and seconds before the "后自动关闭" suffix.
                if (hours == "00:") {
                    hours = ""
                }
                tv_time!!.text = hours + minutes + ":" + seconds + "后自动关闭"
            }
        }
        timer.start()
    }

    private fun loadOrderDetail() {
        // A GET with the map built in initListeners; everything shown below depends on this one
        // response.
        HttpUtil.getData(
            "investment/getOrderDetail",
            maps,
            MyOrderDetail::class.java
        )
            .subscribe(object : SimpleObserver<MyOrderDetail>() {
                override fun onFinish() {
                    super.onFinish()
                    startActivity(Intent(this@MyPinBullsDetailActivity, PwdLoginActivity::class.java))
                }

                @SuppressLint("SetTextI18n")
                override fun onNext(t: MyOrderDetail) {
                    // Stored first so the button, click and pay handlers can read the order.
                    detail = t
                    rl_pin_detail_content.visibility = View.VISIBLE
                    tv_buyAgreeText.text = t.buyAgreeText
                    tv_backAgreeText.text = t.backAgreeText
                    // The return-agreement link is hidden for unpaid orders (status 0) and when
                    // its text is empty.
                    if (t.backAgreeText == "" || t.orderStatus == 0) {
                        tv_backAgreeText.visibility = View.GONE
                    } else {
                        tv_backAgreeText.visibility = View.VISIBLE
                    }
                    // Tips appear only for a non-empty text on an order with a status other than
                    // 0. This code never hides them again, so they otherwise keep the layout's own
                    // visibility.
                    if (t.topTips != null) {
                        if (t.topTips!!.length > 0 && t.orderStatus != 0) {
                            tv_tips.visibility = View.VISIBLE
                            tv_tips.text = t.topTips
                        }
                    }

                    // statusDesc must be non-null, since it is unwrapped with !!.
                    tv_order_sstate_des.text = t.statusDesc!!
                    tv_statusDesc.text = t.statusDescExtend
                    GlideHelper.loadImage(
                        this@MyPinBullsDetailActivity,
                        iv_detail_statusImg,
                        t.statusImg
                    )
                    // Both status checks compare against 0, so the countdown starts only for an
                    // unpaid order with a positive lockTime.
                    if (t.orderStatus == getUnpaidStatus() && t.lockTime > 0 && t.orderStatus == 0) {
                        ll_timer.visibility = View.VISIBLE
                        startCountDownTimer(t.lockTime)
                    }
                    tv_orderr.text = "订单编号：" + t.orderNo

                    Glide.with(this@MyPinBullsDetailActivity).load(t.path)
                        .placeholder(R.mipmap.default_f).into(
                            cow_img
                        )
                    tv1.text = t.titleLable + "：" + t.title
                    tv2.text = t.pinRateLabel + "：" + t.pinRate
                    tv3.text = t.earNumberLabel + "：" + t.earNumber
                    // The submit date line is shown only for unpaid orders.
                    if (t.orderStatus==0){
                        tv4.text = t.submitDateLabel + "：" + t.createDateStr
                        tv4.visibility = View.VISIBLE
                    }else{
                        tv4.visibility = View.GONE
                    }
                    // Cost rows are built after the header is filled; this call also sets the cost
                    // list's layout manager.
                    applyOrderDetail(t)
                    if (t.detailButtons != null) {
                        // Action buttons are built only when the list is non-empty and the order
                        // is not unpaid.
                        if (t.detailButtons!!.size > 0 && t.orderStatus != 0) {
                            val adapter: FeedDetailAdapter =
                                FeedDetailAdapter(R.layout.item_pin_feed_detail_layout, 0)
                            rv_list.adapter = adapter
                            adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
                                override fun onItemClick(
                                    adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                                    view: View,
                                    position: Int
                                ) {
                                    // Items are cast to LableDetail. A show value that parses to 0
                                    // disables the item, while a null show does not.
                                    val lableDetail: LableDetail = adapter.getItem(position) as LableDetail
                                    if (lableDetail.show?.toInt() == 0) {
                                        return
                                    }
                                    // Buttons are dispatched by key: "myBullsSell" opens the sale
                                    // screen, "myReport" opens the bill screen, and a null key
                                    // with a non-empty link opens that link in a web view. The
                                    // null-key case requires link to be non-null, since it is
                                    // unwrapped with !!.
                                    if (lableDetail.key == "myBullsSell") {
                                        // feedType is only ever 0 in this class, the ready state,
                                        // so selling opens.
                                        if (feedType != 0) {
                                            return
                                        }
                                        val intent: Intent = Intent(
                                            this@MyPinBullsDetailActivity,
                                            SaleCowActivity::class.java
                                        )
                                        // Passes the loaded order's projectId plus investmentId,
                                        // which is 0 when the page was opened with only the "maps"
                                        // extra.
                                        intent.putExtra("id", detail.projectId)
                                        intent.putExtra("investmentId", getInvestmentId())
                                        intent.putExtra("title", "我要出售")
                                        startActivity(intent)
                                    } else if (lableDetail.key=="myReport"){
                                        val intent: Intent = Intent(
                                            this@MyPinBullsDetailActivity,
                                            BackBillActivity::class.java
                                        )
                                        intent.putExtra("investId", getInvestmentId())
                                        startActivity(intent)
                                    } else if (lableDetail.key == null && lableDetail.link!!.length > 0) {
                                        AppUtils.openWebview(
                                            this@MyPinBullsDetailActivity,
                                            lableDetail.link!!,
                                            "investId=" + getInvestmentId(),
                                            ""
                                        )
                                    }
                                }
                            })
                            rv_list.visibility = View.VISIBLE
                            // Two or more buttons use a two-column grid; a single button gets one
                            // column to itself.
                            if (t.detailButtons!!.size > 1) {
                                rv_list.layoutManager = GridLayoutManager(
                                    this@MyPinBullsDetailActivity, 2
                                )
                            } else {
                                rv_list.layoutManager = GridLayoutManager(
                                    this@MyPinBullsDetailActivity, 1
                                )
                            }
                            adapter.addData(t.detailButtons!!)
                        }
                    }
                    // Runs last, after the buttons, so the no-pay bar always matches the loaded
                    // status.
                    updateNoPayVisibility(t.orderStatus)
                }

                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@MyPinBullsDetailActivity, e.message)
                }
            })
    }

    override fun onPayBeanResult(
        response: PayBean,
        orderNo: String
    ) {
        // Closes this page before opening the payment web view, which gets the payResult, the
        // order number and the "shop_toPay" tag.
        finish()
        AppUtils.openWebviewWithExtras(
            this,
            response.payResult,
            orderNo,
            "",
            "shop_toPay",
            ""
        )
    }

    override fun onPayError(msg: String) {
        ToastUtil.showToast(this@MyPinBullsDetailActivity, msg)
    }


    /**
     * Fills the channel response from the loaded order before building the dialog: the pay type is
     * fixed to "investment", hongbaoId is copied only when non-empty, and goosId is the order id
     * as text.
     */
    override fun onPayChannelResult(response: PayChannel) {
        response.payType = "investment"
        if (detail.hongbaoId != null) {
            if (detail.hongbaoId!!.length > 0) {
                response.hongbaoId = detail.hongbaoId//红包id
            }
        }
        response.goosId = detail.id.toString()
        response.orderNo = detail.orderNo!!
        // Assigning payWayDialog here is what showInputCodeDialog and the handler later rely on.
        payWayDialog = PayWayDialog(this, response)
        payWayDialog.setPayCallback(object : PayWayDialog.PayCallback {
            // Ignores the bank card arguments it is given; the recharge uses the dialog's
            // selectedCode and the loaded order number.
            override fun onPay(bankCardId: String, bankCardName: String) {
                showLoadingDialog("")
                requestRecharge(
                    detail.orderNo,
                    "investment",
                    payWayDialog.selectedCode,
                    "myshopList",
                    ""
                )
            }
        })
        payWayDialog.show()

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_my_pinbulls_detail
    }

    override fun initView() {
        super.initView()

        tv_title.text = "详情"
        // Read before any click can happen; cancelOrder later depends on this value.
        if (intent.hasExtra("orderType")) {
            orderType = intent.getStringExtra("orderType")
        }
        // Registers six views with this activity's onClick, which tells them apart by view id.
        tv_pay_order.setOnClickListener(this)
        back.setOnClickListener(this)
        tv_cancel_order.setOnClickListener(this)
        cow_img.setOnClickListener(this)
        tv_buyAgreeText.setOnClickListener(this)
        tv_backAgreeText.setOnClickListener(this)
    }

    override fun initListeners() {
        super.initListeners()
        // The "maps" extra is used as is. If "investmentId" is also present, the map is replaced
        // by a new one holding only investId, so the id extra wins.
        if (intent.hasExtra("maps")) {
            // An unchecked cast; the extra must be a HashMap of strings.
            maps = intent.getSerializableExtra("maps") as HashMap<String, String>
        }
        if (intent.hasExtra("investmentId")) {
            maps =
                HashMap()
            investmentId = intent.getIntExtra("investmentId", 0)
            maps["investId"] = investmentId.toString()
        }
        // The load starts here, once the map is ready; without either extra, the map is still
        // unset when this request reads it.
        loadOrderDetail()
    }

    fun getInvestmentId(): Int {
        return investmentId
    }

    fun getFeedType(): Int {
        return feedType
    }

    /**
     * Unlike exitPage, this also passes an empty "status" extra. It finishes this page and reopens
     * the order list with type "1".
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
        val intent = Intent(this@MyPinBullsDetailActivity, MyCowActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("status", "")
        intent.putExtra("type", "1")
        startActivity(intent)
    }

    override fun onClick(v: View?) {
        // The view must be non-null, because the id is read through !!. Every branch except back
        // reads detail, so they need a loaded order.
        when (v!!.id) {
            R.id.back -> {
                exitPage()
            }

            R.id.tv_buyAgreeText -> {
                AppUtils.openWebview(
                    this, detail.buyAgreeUrl, "",
                    ""
                )
            }
            R.id.cow_img -> {
                val intent = Intent(this, ClaimDetailActivity::class.java)
                intent.putExtra("projectId", detail.projectId)
                startActivity(intent)
            }
            R.id.tv_backAgreeText -> {
                AppUtils.openWebview(
                    this, detail.backAgreeUrl, "",
                    ""
                )
            }
            // Always sends "investment" as the order type, not the orderType field, together with
            // the loaded order number.
            R.id.tv_pay_order -> {
                val map: HashMap<String, String> = HashMap<String, String>()
                map["orderType"] = "investment"
                map["orderNo"] = detail.orderNo
                loadPaymentChannels(map)
            }
            R.id.tv_cancel_order -> showCancelConfirm(detail.orderNo)

        }
    }
}
