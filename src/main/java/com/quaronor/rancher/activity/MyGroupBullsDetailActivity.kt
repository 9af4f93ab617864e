/*
 * Shows the detail of one group-bull investment order and lets the user cancel or pay it while it
 * is unpaid. initListeners builds the request map, and loadDetail fetches
 * "investment/getOrderDetail"; onResume calls loadDetail again. OrderDetailCallback hands the
 * result to onDetailLoaded, which renders the screen and stores the lateinit detail that the
 * click, cancel and pay code read. The payment path is split across base-class hooks: the pay
 * button calls loadPaymentChannels, and onPayChannelResult shows a pay-way dialog whose choice
 * calls requestRecharge. onRechargeResponse then opens a verification-code dialog that calls
 * requestFuiouRecharge, and onPayBeanResult opens the payment result page.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.FeedDetailAdapter
import com.quaronor.rancher.adapter.MyOrderShopCostAdapter1
import com.quaronor.rancher.adapter.ViewPagerAdapter2
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.KeyValue
import com.quaronor.rancher.bean.LableDetail
import com.quaronor.rancher.bean.MyOrderDetail
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.bean.UserAddress
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.FormattedCountDownTimer
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.MixViewPager
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import kotlinx.android.synthetic.main.activity_my_group_bulls_detail.*
import unnamed.BasePayActivity
import unnamed.OnPairCallback
import unnamed.OnPairResultListener
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.PromptDialog

class MyGroupBullsDetailActivity : BasePayActivity(), View.OnClickListener {
    /**
     * Order status codes from the server: unpaid is 0, holding is 1, selling is 2 and finished is
     * 100. Every status branch on this screen compares against these values.
     */
    companion object {
        private var unpaidStatus = 0//待支付
        private var holdingStatus = 1
        private var finishedStatus = 100
        private var sellingStatus = 2//出售中

        fun getUnpaidStatus(): Int {
            return unpaidStatus
        }

        fun getSellingStatus(): Int {
            return sellingStatus
        }
    }

    /**
     * Stays 0 unless the "investmentId" extra was passed. It is sent on as the investId for the
     * sell, report and web-link actions.
     */
    private var investmentId = 0
    /**
     * Set only in onDetailLoaded, so anything that reads it (onClick, the pay callbacks, the code
     * dialog) must run after the first detail response has arrived.
     */
    lateinit var detail: MyOrderDetail
    lateinit var dialog: PromptDialog
    /**
     * Query parameters for the detail request. They are kept so that every reload in onResume
     * sends the same request.
     */
    private var maps: HashMap<String, String>? = null
    /**
     * Stays "" when no "orderType" extra is passed, and cancelOrder then sends that empty value.
     */
    private var orderType: String? = ""
    private lateinit var adapterShopOrderCost: MyOrderShopCostAdapter1
    override fun getLayoutId(): Int {
        return R.layout.activity_my_group_bulls_detail
    }

    fun getInvestmentId(): Int {
        return investmentId
    }

    override fun initView() {
        super.initView()
        tv_title.text = "详情"
        if (intent.hasExtra("orderType")) {
            orderType = intent.getStringExtra("orderType")
        }
        tv_pay_order.setOnClickListener(this)
        findViewById<LinearLayout>(R.id.back).setOnClickListener(this)
        tv_cancel_order.setOnClickListener(this)
    }

    override fun initListeners() {
        super.initListeners()

        if (intent.hasExtra("maps")) {
            // A whole parameter map can be passed in as a serializable extra and sent unchanged to
            // the detail endpoint.
            maps = intent.getSerializableExtra("maps") as HashMap<String, String>
        }
        // When "investmentId" is present, it replaces any map taken from "maps", so a request
        // built this way carries only investId.
        if (intent.hasExtra("investmentId")) {
            maps = HashMap<String, String>()
            investmentId = intent.getIntExtra("investmentId", 0)
            maps!!["investId"] = investmentId.toString()
        }
        loadDetail()
    }

    private fun loadDetail() {
        HttpUtil.getData("investment/getOrderDetail", maps, MyOrderDetail::class.java)
            .subscribe(OrderDetailCallback())
    }

    inner class OrderDetailCallback : SimpleObserver<MyOrderDetail>() {
        override fun onNext(t: MyOrderDetail) {
            onDetailLoaded(t)
        }

        override fun onError(e: Throwable) {
            ToastUtil.showToast(this@MyGroupBullsDetailActivity, e.message)
        }

        override fun onFinish() {
            super.onFinish()
            startActivity(Intent(this@MyGroupBullsDetailActivity, PwdLoginActivity::class.java))
        }
    }

    @SuppressLint("SetTextI18n")
    fun onDetailLoaded(t: MyOrderDetail) {
        detail = t
        // The content container is revealed only once data has arrived.
        findViewById<RelativeLayout>(R.id.rl_group_detail_content).visibility = View.VISIBLE
        t.topTips?.let {
            // The tip shows only when it is non-empty and the order is not unpaid, because 0 is
            // the value of unpaidStatus.
            if (it.isNotEmpty() && t.orderStatus != 0) {
                tv_tips.visibility = View.VISIBLE
                tv_tips.setText(t.topTips)
            }
        }
        // The status header with its description, extra text and image exists only for unpaid
        // orders. statusDesc must be non-null in that case, or the !! throws.
        if (t.orderStatus == getUnpaidStatus()) {
            findViewById<RelativeLayout>(R.id.rl_group_goods_state).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_order_sstate_des).text = t.statusDesc!!
            findViewById<TextView>(R.id.tv_statusDesc).text = t.statusDescExtend
            GlideHelper.loadFragmentImage(
                this@MyGroupBullsDetailActivity,
                findViewById<ImageView>(R.id.iv_detail_statusImg),
                t.statusImg
            )
            // lockTime is in seconds and must be positive. The second check repeats the unpaid
            // test, since unpaidStatus is 0.
            if (t.lockTime > 0 && t.orderStatus == 0) {
                findViewById<LinearLayout>(R.id.ll_timer).visibility = View.VISIBLE
                startCountdown(t.lockTime)
            }
        } else {
            findViewById<RelativeLayout>(R.id.rl_group_goods_state).visibility = View.GONE
        }

        // Builds one inflated card per bull and shows the cards as pages. A null or empty list
        // leaves the pager without an adapter.
        t.bulls?.let { its ->
            if (its.size > 0) {
                val views = ArrayList<View>()
                its.forEachIndexed { index, item ->
                    val i = index + 1
                    val view = View.inflate(
                        this@MyGroupBullsDetailActivity, R.layout.item_my_groups_layout, null
                    )
                    val tv_cow_billnmber = view.findViewById<TextView>(R.id.tv_cow_billnmber)
                    val tv_cow_name = view.findViewById<TextView>(R.id.tv_cow_name)
                    val iv_position = view.findViewById<ImageView>(R.id.iv_position)
                    val cow_pic = view.findViewById<ImageView>(R.id.cow_pic)
                    val iv_cow_sex = view.findViewById<ImageView>(R.id.iv_cow_sex)
                    val iv_detail_statusImg =
                        view.findViewById<ImageView>(R.id.iv_detail_statusImg)
                    // The status image on each card appears only while the order is selling, which
                    // is status 2.
                    if (getSellingStatus() == t.orderStatus) {
                        iv_detail_statusImg.visibility = View.VISIBLE
                    } else {
                        iv_detail_statusImg.visibility = View.GONE
                    }
                    // The card's position button is set up only when the bull has a detailButton
                    // and the order is not unpaid. Its picture loads only for a non-empty URL,
                    // while the click handler is attached either way and passes the button's key
                    // and link to openUrlOrFallback.
                    if (item.detailButton != null && t.orderStatus != 0) {
                        item.detailButton?.pictureUrl?.let {
                            if (it.isNotEmpty()) {
                                GlideHelper.loadFragmentImage(
                                    this@MyGroupBullsDetailActivity, iv_position, it
                                )
                            }
                        }
                        iv_position.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                AppUtils.openUrlOrFallback(
                                    this@MyGroupBullsDetailActivity,
                                    item.detailButton.key,
                                    item.detailButton.link
                                )
                            }
                        })
                    }
                    // Null or empty photo paths leave the image view as it was from inflation;
                    // Glide's placeholder covers only the loading of a real path.
                    item.path?.let {
                        if (it.isNotEmpty()) {
                            Glide.with(this@MyGroupBullsDetailActivity).load(it)
                                .placeholder(R.mipmap.default_f).into(cow_pic)
                        }
                    }
                    item.sexImg?.let {
                        if (it.isNotEmpty()) {
                            GlideHelper.loadFragmentImage(
                                this@MyGroupBullsDetailActivity, iv_cow_sex, it
                            )
                        }
                    }
                    tv_cow_billnmber.text = i.toString()
                    // Each text line is "label: value"; for example, a label "A" with a value "B"
                    // shows "A: B". A null part appears as the text "null", because string
                    // concatenation is used.
                    tv_cow_name.text = item.bullsNameLabel + ": " + item.bullsName

                    view.findViewById<TextView>(R.id.tv_month).text =
                        item.monthLabel + ": " + item.monthStr
                    view.findViewById<TextView>(R.id.tv_weight).text =
                        item.weightLabel + ": " + item.weightStr
                    view.findViewById<TextView>(R.id.tv_earnumber).text =
                        item.earNumberLabel + ": " + item.earNumber
                    view.findViewById<TextView>(R.id.tv_health).text =
                        item.healthLabel + ": " + item.health


                    // The price and fee rows keep label and value in separate views, unlike the
                    // rows above.
                    view.findViewById<TextView>(R.id.tv_danjia).text = item.unitAmountLabel
                    view.findViewById<TextView>(R.id.tv_danjia_value).text = item.unitAmountStr
                    view.findViewById<TextView>(R.id.tv_raise).text = item.raiseFeeLabel
                    view.findViewById<TextView>(R.id.tv_raise_value).text = item.raiseFeeStr
                    view.findViewById<TextView>(R.id.tv_manage).text = item.manageFeeLabel
                    view.findViewById<TextView>(R.id.tv_manage_value).text = item.manageFeeStr
                    views.add(view)
                }
                findViewById<MixViewPager>(R.id.vp_my_group).adapter = ViewPagerAdapter2(views)
                // The page gap is 5 dp, converted to pixels for this device.
                findViewById<MixViewPager>(R.id.vp_my_group).pageMargin =
                    AppUtils.dpToPx(this@MyGroupBullsDetailActivity, 5F)
            }
        }
        // buildCostList always runs, even when there are no bulls. Passing t guarantees a non-null
        // detail here, so the adapter is always assigned.
        buildCostList(t)

        t?.detailButtons?.let {
            // Action buttons are listed only when there is at least one and the order is not
            // unpaid. For unpaid orders, the pay and cancel bar takes their place.
            if (it.size > 0 && t?.orderStatus != getUnpaidStatus()) {
                val feedListAdapter = FeedDetailAdapter(R.layout.item_pin_feed_detail_layout, 1)
                rv_list.adapter = feedListAdapter
                feedListAdapter.onItemClickListener = object : BaseQuickAdapter.OnItemClickListener {
                    override fun onItemClick(
                        adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int
                    ) {
                        val item = adapter.getItem(position) as LableDetail
                        // A button counts as actionable when it has no show value or its show
                        // value is anything but 0. Items with show 0 are listed but ignore clicks.
                        if (item.show == null || item.show?.toInt() != 0) {
                            // The key selects the action. "myBullsSell" opens the sell screen with
                            // the project id, type "2" and the investment id. "myReport" opens the
                            // report screen with investId. A button with no key opens its link in
                            // a web view with "investId=<id>" as the query.
                            if (item.key == "myBullsSell") {
                                val intent = Intent(
                                    this@MyGroupBullsDetailActivity, SaleCowActivity::class.java
                                )
                                intent.putExtra("id", detail.projectId)
                                intent.putExtra("type", "2")
                                intent.putExtra("investmentId", investmentId)
                                intent.putExtra("title", "我要出售")
                                startActivity(intent)
                            } else if (item.key == "myReport") {
                                val intent = Intent(
                                    this@MyGroupBullsDetailActivity, BackBillActivity::class.java
                                )
                                intent.putExtra("investId", investmentId)
                                startActivity(intent)
                            } else if (item.key == null && item.link!!.isNotEmpty()) {
                                AppUtils.openWebview(
                                    this@MyGroupBullsDetailActivity,
                                    item.link!!,
                                    "investId=$investmentId",
                                    ""
                                )
                            }
                        }
                    }
                }
                rv_list.visibility = View.VISIBLE
                // Two columns are used for more than one button and one column otherwise. For
                // example, three buttons fill a 2-column grid as two rows.
                if (t.detailButtons!!.size > 1) {
                    rv_list.layoutManager = GridLayoutManager(this@MyGroupBullsDetailActivity, 2)
                } else {
                    rv_list.layoutManager = GridLayoutManager(this@MyGroupBullsDetailActivity, 1)
                }

                t?.detailButtons?.let { its ->
                    feedListAdapter.addData(its)
                }
            }
        }
        t?.helpVo?.let {
            // The help banner appears only when helpPic is non-empty, and its click passes helpKey
            // and helpUrl to openUrlOrFallback.
            if (it.helpPic.isNotEmpty()) {
                iv_group_zhuli.visibility = View.VISIBLE
                GlideHelper.loadFragmentImage(
                    this@MyGroupBullsDetailActivity, iv_group_zhuli, t.helpVo!!.helpPic!!
                )
                iv_group_zhuli.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        AppUtils.openUrlOrFallback(
                            this@MyGroupBullsDetailActivity, t.helpVo!!.helpKey, t.helpVo!!.helpUrl
                        )
                    }

                })
            }
        }
        // This runs last, so the pay and cancel bar's visibility always follows the status of the
        // latest response.
        updateNoPayVisibility(t.orderStatus)
    }

    private fun updateNoPayVisibility(orderStatus: Int) {
        // The bar holding the pay and cancel buttons is shown for unpaid orders only.
        findViewById<LinearLayout>(R.id.ll_nopay).visibility = if (orderStatus == unpaidStatus) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Builds the info rows for the order. The four listed statuses fill them; any other status
     * (a cancelled order, say) lists none.
     */
    private fun buildCostList(orderDetail: MyOrderDetail?) {
        // The rows are filled in display order, so each list's last index is the last row added.
        val keyValues = mutableListOf<KeyValue>()
        orderDetail?.let {
            // Unpaid order rows run: order number, total count, unit price, limit days, raise fee,
            // manage fee, optional red bag, optional coupon, then the amount to pay
            // (remainAmountStr). For example, hongbaoMoney "5" with no coupon gives 8 rows.
            if (it.orderStatus == unpaidStatus) {
                val keyValue = KeyValue(it.orderNoLabel, it.orderNo, "")
                val keyValueWtlimitDays =
                    KeyValue(it.wtlimitDaysLabel, it.limitDaysStr, "")
                val keyValueTotalNum = KeyValue(it.totalNumLabel, it.totalNumStr, "")
                val keyValueUnitPrice = KeyValue(it.unitPriceLabel, it.unitPriceStr, "")
                val keyValueRaiseFee = KeyValue(it.raiseFeeLabel, it.raiseFeeStr, "")
                val keyValueManageFee = KeyValue(it.manageFeeLabel, it.manageFeeStr, "")
                // This row form takes two color values instead of a type string; here both use the
                // same color.
                val keyValueRedBag =
                    KeyValue(
                        it.redbagDeductionLabel,
                        it.hongbaoMoneyStr,
                        Color.parseColor("#FF373C"),
                        Color.parseColor("#FF373C")
                    )
                val keyValueCoupon =
                    KeyValue(
                        it.couponAmountLabel,
                        it.couponAmountStr,
                        Color.parseColor("#FF373C"),
                        Color.parseColor("#FF373C")
                    )
                val keyValueSum = KeyValue(
                    it.sumLabel,
                    it.remainAmountStr,
                    Color.parseColor("#333333"),
                    Color.parseColor("#333333")
                )

                keyValues.add(keyValue)
                keyValues.add(keyValueTotalNum)
                keyValues.add(keyValueUnitPrice)
                keyValues.add(keyValueWtlimitDays)
                keyValues.add(keyValueRaiseFee)
                keyValues.add(keyValueManageFee)
                if (it.hongbaoMoney != null && it.hongbaoMoney!!.isNotEmpty() && it.hongbaoMoney!!.toDouble() > 0) {
                    keyValues.add(keyValueRedBag)
                }
                // A coupon row is added only for an amount above 0; a null or zero amount adds
                // nothing.
                if (it.couponAmount != null && it.couponAmount!! > 0) {
                    keyValues.add(keyValueCoupon)
                }
                keyValues.add(keyValueSum)

                adapterShopOrderCost = MyOrderShopCostAdapter1(this@MyGroupBullsDetailActivity, keyValues)

            } else if (it.orderStatus == holdingStatus || it.orderStatus == finishedStatus || it.orderStatus == sellingStatus) {
                val keyValue = KeyValue(it.orderNoLabel, it.orderNo, "")
                val keyValueTotalNum = KeyValue(it.totalNumLabel, it.totalNumStr, "")
                val keyValueTotalAmount =
                    KeyValue(it.fosterTotalPriceLabel, it.totalAmountStr, "")
                val keyValueAnnualized = KeyValue(it.annualizedLabel, it.annualizedStr, "")
                val keyValueInterest =
                    KeyValue(
                        it.interestLabel,
                        it.interestAmountStr,
                        0,
                        Color.parseColor("#FF373C")
                    )
                val keyValueFosterDate =
                    KeyValue(it.fosterDateLabel, it.deadlineStr, "")
                val keyValueSellDate = KeyValue(it.sellDateLabel, it.sellDateStr, "")
                val keyValueWtlimitDays =
                    KeyValue(it.limitDaysLabel, it.limitDaysStr, "")
                // In this branch the red bag row uses the adapter's TYPE_RED marker as its type
                // string instead of two colors.
                val keyValueRedBag = KeyValue(
                    it.redbagDeductionLabel,
                    it.hongbaoMoneyStr,
                    MyOrderShopCostAdapter1.TYPE_RED.toString()
                )
                val keyValueCoupon =
                    KeyValue(
                        it.couponAmountLabel,
                        it.couponAmountStr,
                        Color.parseColor("#FF373C"),
                        Color.parseColor("#FF373C")
                    )
                // The agreement row is the only clickable entry in this list. With no red bag and
                // no coupon, there are 9 rows and it sits at index 8.
                val keyValueAgree = KeyValue(
                    it.buyAgreeLabel,
                    it.buyAgreeText,
                    0,
                    Color.parseColor("#576B95")
                )
                keyValues.add(keyValue)
                keyValues.add(keyValueTotalNum)
                keyValues.add(keyValueTotalAmount)
                keyValues.add(keyValueAnnualized)
                keyValues.add(keyValueInterest)
                keyValues.add(keyValueFosterDate)
                keyValues.add(keyValueSellDate)
                keyValues.add(keyValueWtlimitDays)
                if (it.hongbaoMoney != null && it.hongbaoMoney!!.isNotEmpty() && it.hongbaoMoney!!.toDouble() > 0) {
                    keyValues.add(keyValueRedBag)
                }
                if (it.couponAmount != null && it.couponAmount!! > 0) {
                    keyValues.add(keyValueCoupon)
                }
                keyValues.add(keyValueAgree)
                adapterShopOrderCost = MyOrderShopCostAdapter1(this@MyGroupBullsDetailActivity, keyValues)
                adapterShopOrderCost.setOnItemChildClickListener(object :
                    BaseQuickAdapter.OnItemChildClickListener {
                    override fun onItemChildClick(
                        adapter: BaseQuickAdapter<Any, BaseViewHolder>,
                        view: View,
                        position: Int
                    ) {
                        // The agreement row is the last one, after the red-bag and coupon rows
                        // when they were added.
                        when (position) {
                            // The agreement URL comes from the same detail that built the rows, so
                            // a click always opens the URL of the response that produced this
                            // list.
                            keyValues.lastIndex -> AppUtils.openWebview(
                                this@MyGroupBullsDetailActivity,
                                it.buyAgreeUrl,
                                "", ""
                            )
                        }
                    }
                })
            } else {
                // For other statuses, the adapter gets the empty list, so the info section shows
                // no rows.
                adapterShopOrderCost = MyOrderShopCostAdapter1(this@MyGroupBullsDetailActivity, keyValues)
            }

        }
        rv_list_infos.layoutManager = LinearLayoutManager(this@MyGroupBullsDetailActivity)
        rv_list_infos.adapter = adapterShopOrderCost


    }

    override fun onClick(v: View?) {
        // The cancel and pay branches read detail, so these buttons depend on a loaded order; the
        // bar holding them is visible only after onDetailLoaded.
        when (v!!.id) {
            R.id.back -> exitPage()
            R.id.tv_cancel_order -> {
                showCancelDialog(detail.orderNo)
            }
            R.id.tv_pay_order -> {
                // The payment-channel request names the order type "investment" and the order
                // number. The response arrives in onPayChannelResult.
                val map = HashMap<String, String>()
                map["orderType"] = "investment"
                map["orderNo"] = detail.orderNo
                loadPaymentChannels(map)
            }
        }
    }

    private fun showCancelDialog(orderNo: String) {
        // A new dialog is built on every cancel tap and stored in the field, so the listeners
        // always check the dialog currently shown.
        dialog = PromptDialog(this@MyGroupBullsDetailActivity).setContent("确认取消订单？")
            .setLeftButton("否", object : PromptDialog.ClickListener {
                override fun onClick() {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                }
            }).setRightButton("是", object : PromptDialog.ClickListener {
                override fun onClick() {
                    // The cancel request is sent only if the dialog was still showing, so a second
                    // tap after dismissal sends nothing.
                    if (dialog.isShowing) {
                        dialog.dismiss()
                        cancelOrder(orderNo)
                    }
                }
            })
        dialog.show()
    }

    private fun cancelOrder(orderNo: String) {
        val params = HashMap<String, String>()
        params["orderNo"] = orderNo
        // The order type comes from the "orderType" intent extra, not from the loaded detail.
        params["orderType"] = orderType!!
        showLoadingDialog("")
        HttpUtil.postData("investment/cancelOrder", params, UserAddress::class.java)
            .subscribe(object : SimpleObserver<UserAddress>() {
                override fun onNext(t: UserAddress) {
                    // On success, the screen leaves through exitPage, which opens the cow list and
                    // finishes this activity.
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@MyGroupBullsDetailActivity, "取消成功")
                    exitPage()
                }

                override fun onError(e: Throwable) {
                    // Each path dismisses the loading dialog, so it closes whether the request
                    // succeeds or fails.
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@MyGroupBullsDetailActivity, e.message.toString())
                }

                override fun onFinish() {
                    dismissLoadingDialog()
                    super.onFinish()
                    startActivity(Intent(this@MyGroupBullsDetailActivity, PwdLoginActivity::class.java))
                }
            })
    }

    @SuppressLint("SetTextI18n")
    private fun startCountdown(time: Int) {
        // The timer receives milliseconds: lockTime seconds times 1000, ticking once per second.
        // For example, a lockTime of 90 runs for 90000 ms.
        val timer = FormattedCountDownTimer(this, time.toLong() * 1000, 1000)
        timer.listener = object : FormattedCountDownTimer.FormatTimerCallback {

            override fun onTicked(tickTime: Long) {
                // Taking tickTime modulo dayUnit drops whole days, so the hour field shows only
                // the hours left within the current day.
                var hours = AppUtils.formatRatio(tickTime % timer.dayUnit, timer.hourUnit) + ":"
                val minutes = AppUtils.formatRatio(tickTime % timer.hourUnit, timer.minuteUnit)
                val seconds = AppUtils.formatRatio(tickTime % timer.minuteUnit, timer.secondUnit)
                // the hour part is left out while it is zero
                if (hours == "00:") {
                    hours = ""
                }
                findViewById<TextView>(R.id.tv_time).text = "$hours$minutes:${seconds}后自动关闭"
            }

            // Nothing happens at zero; the label keeps its last ticked text.
            override fun onFinished() {}
        }
        timer.start()
    }

    private lateinit var inputCodeDialog: PayCodeDialog
    /**
     * Any message closes both the pay-way dialog and the code dialog if they are showing. The only
     * sender is the code dialog's cancel listener, so both dialogs exist by the time it runs.
     */
    private val handler = object : Handler() {
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (payWayDialog.isShowing) {
                payWayDialog.dismiss()
            }

            if (inputCodeDialog.isShowing) {
                inputCodeDialog.dismiss()
            }
        }
    }

    private fun showInputCodeDialog(phone: String) {
        // The dialog is built on the UI thread because this can be called from a network callback.
        runOnUiThread {
            // The code dialog repeats the pay-way dialog's chosen channel image, name and amount,
            // so payWayDialog must already exist.
            inputCodeDialog = PayCodeDialog(
                this@MyGroupBullsDetailActivity,
                payWayDialog.bitmap,
                payWayDialog.selectedName,
                payWayDialog.payMoney,
                phone
            )
            inputCodeDialog.setConfirmListener(object : OnPairResultListener {
                override fun onPair(str: String, verifyCode: String) {
                    val params = HashMap<String, String>()
                    // The confirm request sends the stored login token, the client name, the app
                    // version, the entered code and the order number as payOrderNo.
                    params["token"] = AppPrefs.getInstance().getString(AppPrefs.keyToken)
                    params["client"] = "Android"
                    params["appVersion"] = AppInfo.getVersionName()
                    params["verifyCode"] = verifyCode
                    params["payOrderNo"] = detail.orderNo
                    requestFuiouRecharge(params, detail.orderNo)
                }
            })
            inputCodeDialog.setCancelListener(object : OnPairCallback {
                override fun onPair(str: String, code: String) {
                    dismissLoadingDialog()
                    // This posts an empty message to the handler, which closes both dialogs.
                    handler.sendEmptyMessage(0)
                }
            })
            inputCodeDialog.show()
        }
    }

    override fun onRechargeResponse(response: Byean) {
        // The phone number passed to the code dialog comes from the recharge response. A null
        // mobile throws at the !!.
        showInputCodeDialog(response.mobile!!)
    }

    /**
     * Passed as the "title" extra to the cow list by both exitPage and onBackPressed.
     */
    private var title = ""

    override fun exitPage() {
        // The cow list opens with type "3", and then this screen finishes so it is not left on the
        // back stack.
        super.exitPage()
        val intent = Intent(this@MyGroupBullsDetailActivity, MyCowActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("type", "3")
        startActivity(intent)
        finish()
    }

    override fun onBackPressed() {
        // super finishes this screen; the cow list then opens with type "3" and an empty status.
        super.onBackPressed()
        val intent = Intent(this@MyGroupBullsDetailActivity, MyCowActivity::class.java)
        intent.putExtra("title", title)
        intent.putExtra("status", "")
        intent.putExtra("type", "3")
        startActivity(intent)
    }

    override fun onResume() {
        super.onResume()
        // Reloads with the stored request map each time the screen comes to the foreground, so
        // status changes made on other screens show up here.
        loadDetail()
    }

    override fun onPayChannelResult(response: PayChannel) {
        // The channel response is filled with this order's data before the dialog is built: the
        // type "investment", the red bag id (only when non-empty), the order id as goosId and the
        // order number.
        response.payType = "investment"
        if (detail.hongbaoId != null && detail.hongbaoId!!.isNotEmpty()) {
            response.hongbaoId = detail.hongbaoId!!
        }
        response.goosId = detail.id.toString()
        response.orderNo = detail.orderNo!!
        payWayDialog = PayWayDialog(this@MyGroupBullsDetailActivity, response)
        payWayDialog.setPayCallback(object : PayWayDialog.PayCallback {
            // The bank card arguments are not used; the recharge request takes the channel code
            // from the dialog's current selection.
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

    override fun onPayBeanResult(response: PayBean, orderNo: String) {
        // This screen is finished before the payment result page opens in a web view, with the
        // order number and "shop_toPay" as extras.
        finish()
        AppUtils.openWebviewWithExtras(
            this@MyGroupBullsDetailActivity,
            response.payResult,
            orderNo,
            "",
            "shop_toPay",
            ""
        )
    }

    override fun onPayError(msg: String) {
        ToastUtil.showToast(this@MyGroupBullsDetailActivity, msg)
    }

    override fun onRefresh(refresh: String) {

    }
}
