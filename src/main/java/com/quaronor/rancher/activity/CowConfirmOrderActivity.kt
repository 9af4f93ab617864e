/*
 * Shows the order confirmation screen for a cow project and takes the order through to payment.
 * initView reads the project and order kind from the intent and calls loadOrderConfirm. Its
 * response fills the layout through setShiYanUI for kind 2, or through showOrderInfo for kinds 0,
 * 1 and 3. showOrderInfo then loads red packets and, chained after them, type 6 coupons.
 * RedPacketBean events received by redState recompute the shown total and call submitOrder, which
 * hands the chosen ids to loadPaymentChannels; onPayChannelResult opens a PayWayDialog whose pay
 * callback runs submitPayment, and a paid order continues through requestRecharge,
 * onRechargeResponse and either the SDK or an SMS code dialog. The fields redPacketId,
 * couponIdValue, redPacket, couponBean, totalMoney and orderType carry the user's choice across
 * all of these steps.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quaronor.rancher.ActivityStack
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.Banners
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.MyRedPacketList
import com.quaronor.rancher.bean.OrderConfirm
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.bean.RedPacketBean
import com.quaronor.rancher.bean.SubmitBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GenderUtil
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.OrderNavigator
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.CustomRoundAngleImageView
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.BaseEventActivity
import unnamed.BasePayActivity
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.RedPacketDialog
import java.util.ArrayList
import java.util.HashMap

/**
 * Acts as its own View.OnClickListener, so a single onClick serves the agreement links, the commit
 * button, and the red packet and coupon rows. The payment callbacks it overrides come from
 * BasePayActivity.
 */
class CowConfirmOrderActivity : BasePayActivity(), View.OnClickListener {

    /**
     * Read from the intent. Every request sends it with ".0" removed, so "12.0" goes out as "12".
     */
    lateinit var projectId: String
    /**
     * Used only by kind 2, which shows this picture in place of the first picture from the order
     * info.
     */
    private lateinit var cowPicture: String
    /**
     * Display form of the total from the order info. It is shown again whenever a discount is set
     * back to none.
     */
    lateinit var totalMoneyStr: String
    lateinit var totalMoney: String
    lateinit var limitDays: String
    /**
     * Usable red packet count as text, set by showOrderInfo. The red packet row opens its dialog
     * only when this value parses above zero.
     */
    lateinit var redCount: String
    /**
     * Sent as hongbaoId. Empty text means no red packet is chosen.
     */
    var redPacketId: String = ""
    /**
     * Sent as couponId. Empty text means no coupon is chosen.
     */
    var couponIdValue: String = ""
    /**
     * The chosen red packet, or null for none. Its amount is subtracted when the coupon changes.
     */
    var redPacket: RedPacketBean? = null
    /**
     * The chosen coupon, or null for none. Its amount is subtracted when the red packet changes.
     */
    var couponBean: RedPacketBean? = null
    /**
     * True only when the order info's realName is "yes". When it is false, commit and the
     * automatic flow open RealNameAuthenActivity instead of submitting. The response's own
     * allowSale text only enables the button.
     */
    var allowSale: Boolean = false
    /**
     * Comes from the intent's "type" extra, with 0 as the default. Values 1, 2 and 3 choose the
     * request url, the layout, the payment type and the screen opened after payment.
     */
    var orderKind: Int = 0
    /**
     * Sent only for kind 1. loadOrderConfirm adds it only when it is not empty.
     */
    private var point: String = ""
    private var pinAmount: String = ""
    lateinit var buyAgreeUrl: String
    lateinit var backAgreeUrl: String
    /**
     * Copied from the order info. It is sent with submitOrder, submitPayment and requestRecharge,
     * so those calls need loadOrderConfirm's response first.
     */
    lateinit var orderType: String
    /**
     * The SMS code dialog, created anew on each showSmsVerify call.
     */
    lateinit var checkDialog: PayCodeDialog
    /**
     * The next five fields are filled by submitPayment's response and the PayWayDialog pay
     * callback, and are read by the recharge and SMS steps.
     */
    var orderNo: String? = null
    var investmentId: Int? = null
    var bankCardId: String? = null
    var bankCardName: String? = null
    var needPayMoney: String? = null
    /**
     * Null until loadOrderConfirm answers. While it is null the commit button does nothing.
     */
    var orderConfirm: OrderConfirm? = null
    lateinit var payBean: Byean
    /**
     * Usable coupon count as text. It starts empty, so the coupon row ignores taps until
     * loadRedPackets(6) finds at least one coupon.
     */
    var couponCount: String? = ""

    override fun getLayoutId(): Int = R.layout.activity_confirm_order

    override fun initView() {
        super.initView()
        findViewById<LinearLayout>(R.id.back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tv_title).text = "确认订单"
        // Paired with ActivityStack.remove in onDestroy.
        ActivityStack.push(this)

        // Both extras must be present, because !! throws if either is missing.
        projectId = intent.getStringExtra("projectId")!!
        cowPicture = intent.getStringExtra("cowPicture")!!
        // The commit button starts from the intent's allowSale. showOrderInfo or setShiYanUI later
        // resets it from the order info, except for kind 1.
        setCommitEnabled(intent.getBooleanExtra("allowSale", false))

        if (intent.hasExtra("type")) {
            orderKind = intent.getIntExtra("type", 0)
        }
        if (intent.hasExtra("point")) {
            point = intent.getStringExtra("point")!!
        }
        if (intent.hasExtra("pinAmount")) {
            pinAmount = intent.getStringExtra("pinAmount")!!
        }

        // extraInfo is the tag passed to the result web view and to requestRecharge. Kind 1 gives
        // "mycowList1", kind 2 gives "home" and any other kind "mycowList0". A "tag" extra
        // replaces the value.
        extraInfo = when (orderKind) {
            1 -> "mycowList1"
            2 -> "home"
            else -> "mycowList0"
        }
        if (intent.hasExtra("tag")) {
            extraInfo = intent.getStringExtra("tag")
        }

        findViewById<TextView>(R.id.tv_buyAgreeText).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_backAgreeText2).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_commit_order).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_red_p).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.ll_cow_juan).setOnClickListener(this)

        // Keeps the checkbox background in step with its state. setAgreeChecked assigns the same
        // state back, and CompoundButton does not notify again for an unchanged state, so this
        // does not loop.
        findViewById<CheckBox>(R.id.cb_agree).setOnCheckedChangeListener { _, isChecked ->
            setAgreeChecked(isChecked)
        }

        // Without a saved token the order info is never requested.
        val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
        if (token.isNotEmpty()) {
            loadOrderConfirm()
        }
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.ll_red_p -> {
                // Needs redCount from showOrderInfo. Empty text, "0" or a negative count leaves
                // the row inert.
                if (redCount.isEmpty()) return
                if (!(redCount.toDouble() > 0)) return
                // A bean with id 0 is the value redState treats as "no red packet".
                if (redPacket == null) {
                    redPacket = RedPacketBean(0)
                }
                // The dialog type follows getPaymentType: "4" for kind 1, "5" for kind 3 and "2"
                // otherwise. Limit days and total come from orderConfirm, which must already be
                // loaded.
                val type = getPaymentType(orderKind)
                RedPacketDialog(this, type, orderConfirm!!.limitDays.toString(),
                    orderConfirm!!.totalAmount.toString(), redPacket!!).show()
            }
            R.id.ll_cow_juan -> {
                if (couponCount.isNullOrEmpty()) return
                if (couponBean == null) {
                    // Type "6" is the value redState routes to the coupon branch, and id 0 again
                    // means none.
                    couponBean = RedPacketBean(0, "6")
                }
                RedPacketDialog(this, "6", orderConfirm!!.limitDays.toString(),
                    orderConfirm!!.totalAmount.toString(), couponBean!!).show()
            }
            // Both agreement urls are assigned only by showOrderInfo when the response carries
            // them.
            R.id.tv_buyAgreeText -> AppUtils.openWebview(this, buyAgreeUrl, "", "")
            R.id.tv_backAgreeText2 -> AppUtils.openWebview(this, backAgreeUrl, "", "")
            R.id.tv_commit_order -> {
                if (orderConfirm == null) return
                // Kind 2 skips the agreement check, while every other kind needs cb_agree ticked.
                if (orderKind != 2 && !findViewById<CheckBox>(R.id.cb_agree).isChecked) {
                    ToastUtil.showToast(this, "请先确认协议！")
                    return
                }
                // Users without real-name status go to RealNameAuthenActivity instead of to the
                // payment channels.
                if (allowSale) {
                    submitOrder()
                } else {
                    startActivity(Intent(this, RealNameAuthenActivity::class.java))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the activity from EventBus, so redState and claimState stop receiving
        // events.
        EventBus.getDefault().unregister(this)
        ActivityStack.remove(this)
    }

    /**
     * Handles chosen red packets and coupons on the main thread. Type "6" updates the coupon and
     * any other type the red packet. Id 0 clears that choice and shows totalMoneyStr; any other id
     * subtracts its amount along with the other chosen discount. Example: totalMoney "100.0" with
     * a coupon of 10 and a red packet of 5 gives 100 - 10 - 5 = 85.0, shown as "￥" plus its
     * two-decimal form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun redState(redPacketBean: RedPacketBean) {
        when (redPacketBean.type) {
            "6" -> {
                couponBean = redPacketBean
                // Id 0 means no coupon: the label reads 不使用 in grey and couponIdValue goes back to
                // empty.
                if (redPacketBean.id == 0) {
                    findViewById<TextView>(R.id.tv_cow_quan_package).text = "不使用"
                    findViewById<TextView>(R.id.tv_cow_quan_package).setTextColor(resources.getColor(R.color.c999999))
                    setTotalAmountText(totalMoneyStr)
                    couponIdValue = ""
                    couponBean = null
                } else {
                    findViewById<TextView>(R.id.tv_cow_quan_package).text = "-" + redPacketBean.amountStr
                    findViewById<TextView>(R.id.tv_cow_quan_package).setTextColor(resources.getColor(R.color.cEE4035))
                    // A red packet whose amount is 0.0 counts as none here.
                    val money = if (redPacket != null && redPacket!!.amount != 0.0) {
                        totalMoney.toDouble() - redPacketBean.amount - redPacket!!.amount
                    } else {
                        totalMoney.toDouble() - redPacketBean.amount
                    }
                    setTotalAmountText("￥" + AppUtils.formatTwoDecimals(money))
                    couponIdValue = redPacketBean.id.toString()
                    // The chosen bean keeps its amount, which a later red packet change subtracts.
                    couponBean = redPacketBean
                }
            }
            else -> {
                redPacket = redPacketBean
                // Id 0 means no red packet: the label reads 不使用 in grey and redPacketId goes back
                // to empty.
                if (redPacketBean.id == 0) {
                    findViewById<TextView>(R.id.tv_red_package).text = "不使用"
                    findViewById<TextView>(R.id.tv_red_package).setTextColor(resources.getColor(R.color.c999999))
                    setTotalAmountText(totalMoneyStr)
                    redPacketId = ""
                    redPacket = null
                } else {
                    findViewById<TextView>(R.id.tv_red_package).text = "-" + redPacketBean.amountStr
                    findViewById<TextView>(R.id.tv_red_package).setTextColor(resources.getColor(R.color.cEE4035))
                    // A coupon whose amount is 0.0 counts as none here.
                    val money = if (couponBean != null && couponBean!!.amount != 0.0) {
                        totalMoney.toDouble() - redPacketBean.amount - couponBean!!.amount
                    } else {
                        totalMoney.toDouble() - redPacketBean.amount
                    }
                    setTotalAmountText("￥" + AppUtils.formatTwoDecimals(money))
                    redPacketId = redPacketBean.id.toString()
                    // The chosen bean keeps its amount, which a later coupon change subtracts.
                    redPacket = redPacketBean
                }
            }
        }
        // Runs in every case, clearing included, so the payment channels are requested again with
        // the new ids.
        submitOrder()
    }

    /**
     * Only BindCardActivity.bindCowKey is acted on. It makes the current PayWayDialog reload its
     * payment channels, so payWayDialog must already exist.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun claimState(bindCardOk: String) {
        if (bindCardOk == BindCardActivity.bindCowKey) {
            payWayDialog!!.reloadPaymentChannels()
        }
    }

    /**
     * refreshTag reruns the whole chain: order info, then red packets, coupons and channels.
     * logoutTag closes the screen.
     */
    public override fun onRefresh(tag: String) {
        if (tag == BaseEventActivity.refreshTag) {
            loadOrderConfirm()
        } else if (tag == BaseEventActivity.logoutTag) {
            finish()
        }
    }

    override fun onRechargeResponse(payBean: Byean) {
        this.payBean = payBean
        // "evvinia_app" goes to the SDK with the returned params. Any other channel needs an SMS
        // code for the returned mobile and orderNo.
        if (payBean.pay_channel == "evvinia_app") {
            // The SDK branch needs params to be non-null, and the SMS branch needs mobile and
            // orderNo, each asserted with !!.
            setReturnUrl(payBean.payResult)
            startEvviniaPay(payBean.params!!)
        } else {
            showSmsVerify(payBean.mobile!!, payBean.orderNo!!)
        }
    }

    override fun onPayBeanResult(payBean: PayBean, order: String) {
        // Opens payResult in the result web view, with extraInfo as its tag.
        AppUtils.openCommetWebview(this, payBean.payResult, extraInfo!!)
    }

    /**
     * Locks on the activity. Fills the given channel with the current choice, always as one item
     * with an empty orderNo. It then shows a new PayWayDialog and stores it in payWayDialog,
     * replacing any earlier one.
     */
    @Synchronized
    override fun onPayChannelResult(channel: PayChannel) {
        val currentOrderNo = orderNo
        // orderConfirm and its orderType must be loaded before a channel arrives.
        channel.payType = orderConfirm!!.orderType!!
        channel.hongbaoId = redPacketId
        channel.juanId = couponIdValue
        // Sent without ".0", for example "12.0" becomes "12".
        channel.goosId = projectId.replace(".0", "")
        channel.orderNo = ""
        channel.num = "1"
        // Only kind 1 carries cowType "1" together with point and pinAmount.
        if (orderKind == 1) {
            channel.cowType = "1"
            channel.point = point
            channel.pinAmount = pinAmount
        }
        payWayDialog = PayWayDialog(this, channel)
        if (orderKind == 2) {
            // Kind 2 shows the experience tips, which must be non-null.
            payWayDialog!!.setTip(true, orderConfirm!!.experienceTips!!)
        }
        payWayDialog!!.closeListener = object : PayWayDialog.CloseListener {
            // Closing the pay dialog also closes any loading dialog left by submitPayment.
            override fun onClose() {
                dismissLoadingDialog()
            }
        }
        payWayDialog!!.payCallback = object : PayWayDialog.PayCallback {
            // Stores the card for later steps: bankCardId is read in submitPayment's response, and
            // bankCardName is shown in the SMS dialog.
            override fun onPay(bankCardId: String, bankCardName: String) {
                this@CowConfirmOrderActivity.bankCardId = bankCardId
                this@CowConfirmOrderActivity.bankCardName = bankCardName
                submitPayment(bankCardId)
            }
        }
        payWayDialog!!.show()
    }

    /**
     * Shows the message, stops EventBus delivery, and opens the same screen openOrderDetail
     * chooses for each orderKind.
     */
    override fun onPayError(msg: String) {
        ToastUtil.showToast(this@CowConfirmOrderActivity, msg)
        EventBus.getDefault().unregister(this@CowConfirmOrderActivity)
        when (orderKind) {
            1 -> startActivity(Intent(this@CowConfirmOrderActivity, MyPinBullsDetailActivity::class.java).apply {
                putExtra("investmentId", investmentId)
            })
            2 -> startActivity(Intent(this@CowConfirmOrderActivity, MyCowActivity::class.java).apply {
                putExtra("title", "我的牧场")
                putExtra("type", "0")
                putExtra("status", "")
            })
            3 -> startActivity(Intent(this@CowConfirmOrderActivity, MyGroupBullsDetailActivity::class.java).apply {
                putExtra("investmentId", investmentId)
            })
            else -> {
                val params = HashMap<String, String>()
                params["investId"] = investmentId.toString()
                OrderNavigator.loadOrderDetail(this@CowConfirmOrderActivity, params)
            }
        }
    }

    /**
     * Requests the order info. Kind 2 uses the experience endpoint with bullsType "2", and the
     * other kinds use the investment endpoint. The loading dialog shown here is closed by
     * setShiYanUI, by loadRedPackets' responses, or by onError and onFinish below.
     */
    private fun loadOrderConfirm() {
        showLoadingDialog("")
        val params = HashMap<String, String>()
        params["projectId"] = projectId.replace(".0", "")
        val url: String
        if (orderKind == 2) {
            params["bullsType"] = orderKind.toString()
            url = "experience/before/submitOrder"
        } else {
            url = "investment/before/submitOrder"
        }
        // Kind 1 adds point and pinAmount, but only those that are not empty.
        if (orderKind == 1) {
            if (point.isNotEmpty()) {
                params["point"] = point
            }
            if (pinAmount.isNotEmpty()) {
                params["pinAmount"] = pinAmount
            }
        }
        HttpUtil.getData(url, params, OrderConfirm::class.java).subscribe(object : SimpleObserver<OrderConfirm>() {
            override fun onNext(confirm: OrderConfirm) {
                // The content scroll view becomes visible only once a response arrives.
                findViewById<ScrollView>(R.id.sl_cow_confirm).visibility = View.VISIBLE
                orderConfirm = confirm
                allowSale = confirm.realName == "yes"
                orderType = confirm.orderType!!
                // The first project picture becomes the header image. Kind 2 then replaces it with
                // cowPicture.
                confirm.projectPictures?.let { pictures ->
                    if (pictures.size > 0) {
                        Glide.with(this@CowConfirmOrderActivity)
                                .load(pictures[0].pictureUrl)
                                .placeholder(R.mipmap.default_f)
                                .into(findViewById<CustomRoundAngleImageView>(R.id.cow_img))
                    }
                }
                when (orderKind) {
                    // Kinds 0 and 1 show the regular order block and hide the group rows.
                    0 -> {
                        findViewById<RelativeLayout>(R.id.rl_qun_count).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_conform_order).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.ll_qun_order).visibility = View.GONE
                    }
                    1 -> {
                        findViewById<RelativeLayout>(R.id.rl_qun_count).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_qun_order).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_conform_order).visibility = View.VISIBLE
                    }
                    2 -> {
                        GlideHelper.loadFragmentImage(this@CowConfirmOrderActivity,
                                findViewById<CustomRoundAngleImageView>(R.id.cow_img), cowPicture)
                        findViewById<RelativeLayout>(R.id.rl_qun_count).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_qun_order).visibility = View.GONE
                        findViewById<LinearLayout>(R.id.ll_conform_order).visibility = View.VISIBLE
                        setShiYanUI(confirm)
                        // Kind 2 stops here, so showOrderInfo and the red packet requests never
                        // run. setShiYanUI closes the loading dialog itself.
                        return
                    }
                    // Kind 3 shows the group layout: title, quantity, sex, the ear numbers laid
                    // out by setEarNumbers, and a picture strip.
                    3 -> {
                        findViewById<LinearLayout>(R.id.ll_conform_order).visibility = View.GONE
                        findViewById<RelativeLayout>(R.id.rl_qun_count).visibility = View.VISIBLE
                        findViewById<LinearLayout>(R.id.ll_qun_order).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_cow_info).text = confirm.title
                        findViewById<TextView>(R.id.tv_qun_count1).text = confirm.bullsQuantityLabel
                        findViewById<TextView>(R.id.tv_qun_count1_value).text = confirm.bullsQuantityStr
                        findViewById<TextView>(R.id.tv_sex).text = confirm.bullsSexLabel
                        findViewById<TextView>(R.id.tv_sex_value).text = confirm.bullsSexStr
                        findViewById<TextView>(R.id.tv_ear).text = confirm.bullsEarNumberLabel
                        confirm.bullsEarNumber?.let { ears ->
                            if (ears.isNotEmpty()) {
                                setEarNumbers(findViewById<LinearLayout>(R.id.ll_order_ear), ears)
                            }
                        }
                        showImages(confirm.projectPictures)
                        findViewById<TextView>(R.id.tv_qun_count).text = confirm.bullsQuantityLabel2
                        findViewById<TextView>(R.id.tv_qun_count_value).text = confirm.bullsQuantityStr
                    }
                    else -> return
                }
                // Kinds 0, 1 and 3 continue here, which also starts the red packet and coupon
                // requests.
                showOrderInfo(confirm)
            }

            override fun onError(e: Throwable) {
                // On failure the loading dialog closes and the error message is shown; the screen
                // stays open.
                dismissLoadingDialog()
                ToastUtil.showToast(this@CowConfirmOrderActivity, e.message)
            }

            // Closes this screen and opens the password login.
            override fun onFinish() {
                super.onFinish()
                dismissLoadingDialog()
                finish()
                startActivity(Intent(this@CowConfirmOrderActivity, PwdLoginActivity::class.java))
            }
        })
    }

    /**
     * Passes the chosen red packet and coupon ids, one item, the project id and orderType to
     * loadPaymentChannels. It needs orderType, so it can run only after loadOrderConfirm's
     * response.
     */
    private fun submitOrder() {
        val params = HashMap<String, String>()
        params["hongbaoId"] = redPacketId
        params["couponId"] = couponIdValue
        params["nums"] = "1"
        params["otherIds"] = projectId.replace(".0", "")
        params["orderType"] = orderType
        if (orderKind == 1) {
            params["pinAmount"] = pinAmount
            params["point"] = point
        }
        loadPaymentChannels(params)
    }

    /**
     * Layout for kind 2. It hides the cow block, the red packet row and the fee rows, switches the
     * order block to a gradient with white text, and fills it from confirm.label, which must be
     * non-null. It sets none of totalMoney, redCount or the agreement urls. When allowSale is
     * "yes" it calls submitOrder at once.
     */
    private fun setShiYanUI(confirm: OrderConfirm) {
        dismissLoadingDialog()
        findViewById<LinearLayout>(R.id.ll_cow).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_conform_order).setBackgroundResource(R.drawable.shape_task_halfcircle_with_gradient)
        findViewById<TextView>(R.id.earNumber).setTextColor(Color.WHITE)
        findViewById<TextView>(R.id.sex).setTextColor(Color.WHITE)
        findViewById<TextView>(R.id.annualized).setTextColor(Color.WHITE)
        findViewById<TextView>(R.id.feed_date).setTextColor(Color.WHITE)
        findViewById<LinearLayout>(R.id.ll_red_p).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_unitPrice).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_raiseFee).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.rl_manageFee).visibility = View.GONE
        findViewById<LinearLayout>(R.id.ll_pro).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.tv_total_value).setTextColor(resources.getColor(R.color.cEE4035))
        findViewById<TextView>(R.id.earNumber).text = confirm.title
        val label = confirm.label!!
        findViewById<TextView>(R.id.sex).text = label.sex + "：" + confirm.sexStr
        findViewById<TextView>(R.id.annualized).text = label.interestAmount + "：" + confirm.interestAmountStr
        findViewById<TextView>(R.id.feed_date).text = label.limitDays + "：" + confirm.limitDaysStr
        findViewById<TextView>(R.id.tv_entrustDate).text = label.entrustDate
        findViewById<TextView>(R.id.tv_entrustPasture).text = label.entrustPasture
        findViewById<TextView>(R.id.tv_total_lable).text = label.sumAmount
        findViewById<TextView>(R.id.limitDays).text = confirm.limitDaysStr
        findViewById<TextView>(R.id.enterpriseName).text = confirm.enterpriseName
        findViewById<TextView>(R.id.tv_total_value).text = confirm.totalAmountStr
        findViewById<TextView>(R.id.tv_dingdan_lable).text = label.totalAmount
        findViewById<TextView>(R.id.totalAmount).text = confirm.totalAmountStr
        setCommitEnabled(confirm.allowSale == "yes")
        if (confirm.allowSale == "yes") {
            submitOrder()
        }
    }

    /**
     * Layout for kinds 0, 1 and 3. It first undoes each style that setShiYanUI changes, then fills
     * in the labels. It stores limitDays, redCount, totalMoney and totalMoneyStr, which onClick,
     * redState and loadRedPackets read later. It ends by loading red packets, which then load
     * coupons.
     */
    private fun showOrderInfo(confirm: OrderConfirm) {
        findViewById<LinearLayout>(R.id.ll_cow).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_conform_order).setBackgroundResource(R.drawable.shape_white_rectangle)
        findViewById<TextView>(R.id.earNumber).setTextColor(resources.getColor(R.color.c333333))
        findViewById<TextView>(R.id.sex).setTextColor(resources.getColor(R.color.c333333))
        findViewById<TextView>(R.id.annualized).setTextColor(resources.getColor(R.color.c333333))
        findViewById<TextView>(R.id.feed_date).setTextColor(resources.getColor(R.color.c333333))
        findViewById<LinearLayout>(R.id.ll_red_p).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rl_unitPrice).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.ll_pro).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rl_raiseFee).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.rl_manageFee).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_total_value).setTextColor(resources.getColor(R.color.c333333))
        // The agreement starts ticked unless allow is "no", and a null allow counts as ticked.
        setAgreeChecked(confirm.allow != "no")
        confirm.buyAgreeUrl?.let { buyAgreeUrl = it }
        confirm.backAgreeUrl?.let { backAgreeUrl = it }
        findViewById<TextView>(R.id.cow_title).text = confirm.title
        val label = confirm.label!!
        findViewById<TextView>(R.id.earNumber).text = label.safeNumber + "：" + confirm.earNumber
        // Kind 1 keeps the commit state from the intent and shows the rate in the sex row instead
        // of the gender.
        if (orderKind != 1) {
            setCommitEnabled(confirm.allowSale == "yes")
            val sexText = label.sex + "：" + GenderUtil.getGenderLabel(confirm.sex)
            findViewById<TextView>(R.id.sex).text = sexText
        } else {
            val rateText = label.rateStr + "：" + confirm.rateStr
            findViewById<TextView>(R.id.sex).text = rateText
        }
        findViewById<TextView>(R.id.annualized).text = label.interestAmount + "：" + confirm.interestAmountStr
        findViewById<TextView>(R.id.feed_date).text = label.limitDays + "：" + confirm.limitDaysStr
        // limitDaysStr must be non-null. totalMoney keeps the numeric total as text for later
        // subtraction.
        limitDays = confirm.limitDaysStr!!
        redCount = confirm.hongbaoCount.toString()
        totalMoney = confirm.totalAmount.toString()
        totalMoneyStr = confirm.totalAmountStr

        // The new-customer badge is shown only when noob is 1.
        if (confirm.noob == 1) {
            findViewById<ImageView>(R.id.tv_new_customer).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.tv_new_customer).visibility = View.GONE
        }
        // sex 1 shows the cow icon; any other value shows the bull icon.
        val sexIconRes = if (confirm.sex == 1) R.mipmap.cow else R.mipmap.bull
        findViewById<ImageView>(R.id.iv_sex).setBackgroundResource(sexIconRes)

        findViewById<TextView>(R.id.tv_buyAgreeText).text = confirm.buyAgreeText
        findViewById<TextView>(R.id.tv_entrustDate).text = label.entrustDate
        findViewById<TextView>(R.id.tv_entrustPasture).text = label.entrustPasture
        findViewById<TextView>(R.id.tv_unitPrice).text = label.unitPrice
        findViewById<TextView>(R.id.tv_raiseFee).text = label.raiseFee
        findViewById<TextView>(R.id.tv_manageFee).text = label.manageFee
        findViewById<TextView>(R.id.tv_total_lable).text = label.sumAmount
        findViewById<TextView>(R.id.limitDays).text = confirm.limitDaysStr
        findViewById<TextView>(R.id.enterpriseName).text = confirm.enterpriseName
        findViewById<TextView>(R.id.unitPrice).text = confirm.unitPriceStr
        findViewById<TextView>(R.id.manageFee).text = confirm.manageFeeStr
        findViewById<TextView>(R.id.raiseFee).text = confirm.raiseFeeStr
        findViewById<TextView>(R.id.tv_total_value).text = confirm.totalAmountStr
        findViewById<TextView>(R.id.tv_dingdan_lable).text = label.totalAmount
        findViewById<TextView>(R.id.tv_backAgreeText2).text = confirm.backAgreeText

        // The second agreement link is hidden when its text is null or empty.
        if (confirm.backAgreeText == null || confirm.backAgreeText == "") {
            findViewById<TextView>(R.id.tv_backAgreeText2).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tv_backAgreeText2).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.cow_group).text = orderConfirm!!.rightLabel
        findViewById<TextView>(R.id.tv_hb_type).text = orderConfirm!!.hongbaoTypeDescription
        findViewById<TextView>(R.id.tv_cow_quan_type).text = orderConfirm!!.couponDescription
        // The type is 2 for kind 0, 4 for kind 1 and 5 for kind 3, passed as an int.
        loadRedPackets(getPaymentType(orderKind).toInt())
    }

    /**
     * Fetches page 1 with status "0" for the given type and the order's limit days. Types other
     * than 6 are red packets and chain a request for type 6 coupons. Both read the list from
     * rateCoupon and preselect its first entry. orderConfirm must already be loaded.
     */
    private fun loadRedPackets(type: Int) {
        val params = HashMap<String, String>()
        params["type"] = type.toString()
        params["status"] = "0"
        params["page"] = "1"
        params["limitDay"] = orderConfirm!!.limitDays.toString()
        HttpUtil.getData("hongbao/list", params, MyRedPacketList::class.java).subscribe(object : SimpleObserver<MyRedPacketList>() {
            override fun onError(e: Throwable) {
                dismissLoadingDialog()
            }

            override fun onFinish() {
                super.onFinish()
                dismissLoadingDialog()
                // Opens the password login without closing this screen.
                startActivity(Intent(this@CowConfirmOrderActivity, PwdLoginActivity::class.java))
            }

            override fun onNext(list: MyRedPacketList) {
                dismissLoadingDialog()
                val rateCoupon = list.rateCoupon
                // Type 6 fills the coupon row, or hides it when the list is null or empty.
                if (6 == type) {
                    if (rateCoupon != null && rateCoupon.size > 0) {
                        couponCount = rateCoupon.size.toString()
                        findViewById<LinearLayout>(R.id.ll_cow_juan).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_cow_quan_package).text = rateCoupon[0].useAmountStr
                        findViewById<TextView>(R.id.tv_cow_quan_package).setTextColor(resources.getColor(R.color.cEE4035))
                        couponIdValue = rateCoupon[0].id.toString()
                        // Example: totalMoney "100.0", a first coupon amount of 10 and a chosen
                        // red packet of 5 give 85.0.
                        val money = if (redPacket != null && redPacket!!.amount != 0.0) {
                            totalMoney.toDouble() - rateCoupon[0].amount.toDouble() - redPacket!!.amount
                        } else {
                            totalMoney.toDouble() - rateCoupon[0].amount.toDouble()
                        }
                        setTotalAmountText("￥" + AppUtils.formatTwoDecimals(money))
                        // Keeps the id and amount so that redState can subtract this coupon when
                        // the red packet changes.
                        couponBean = RedPacketBean(rateCoupon[0].id).copy(amount = rateCoupon[0].amount.toDouble())
                    } else {
                        findViewById<LinearLayout>(R.id.ll_cow_juan).visibility = View.GONE
                    }
                } else if (rateCoupon != null && rateCoupon.size > 0) {
                    // Shows the count, for example "3张可用" for three entries.
                    findViewById<TextView>(R.id.hongbaoCount).text = rateCoupon.size.toString() + "张可用"
                    findViewById<TextView>(R.id.tv_red_package).text = rateCoupon[0].useAmountStr
                    findViewById<TextView>(R.id.tv_red_package).setTextColor(resources.getColor(R.color.cEE4035))
                    redPacketId = rateCoupon[0].id.toString()
                    // Subtracts only this red packet. The coupon request runs after this one, and
                    // its total includes the red packet.
                    val money = totalMoney.toDouble() - rateCoupon[0].amount.toDouble()
                    setTotalAmountText("￥" + AppUtils.formatTwoDecimals(money))
                    redPacket = RedPacketBean(rateCoupon[0].id).copy(amount = rateCoupon[0].amount.toDouble())
                } else {
                    // With no entries, the red packet is cleared and the full total is shown.
                    redPacket = null
                    findViewById<TextView>(R.id.tv_red_package).text = "暂无可用红包"
                    findViewById<TextView>(R.id.tv_red_package).setTextColor(resources.getColor(R.color.color_999))
                    setTotalAmountText(totalMoneyStr)
                }
                // Coupons load only after red packets, so both preselections exist before the flow
                // moves on.
                if (type != 6) {
                    loadRedPackets(6)
                }
                // Only after the coupon response, and only when allow is "yes", does the flow
                // continue by itself: to submitOrder with real-name status, otherwise to
                // RealNameAuthenActivity.
                orderConfirm?.let { confirm ->
                    if ("yes" == confirm.allow) {
                        if (type == 6) {
                            if (allowSale) {
                                submitOrder()
                            } else {
                                startActivity(Intent(this@CowConfirmOrderActivity, RealNameAuthenActivity::class.java))
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Maps orderKind to a payment type: 1 gives "4", 3 gives "5", and anything else "2".
     */
    private fun getPaymentType(type: Int): String {
        return when (orderKind) {
            1 -> "4"
            3 -> "5"
            else -> "2"
        }
    }

    /**
     * The background image and the checked state always change together.
     */
    private fun setAgreeChecked(checked: Boolean) {
        if (checked) {
            findViewById<CheckBox>(R.id.cb_agree).setBackgroundResource(R.mipmap.choose_pay)
        } else {
            findViewById<CheckBox>(R.id.cb_agree).setBackgroundResource(R.mipmap.unchoose_pay)
        }
        findViewById<CheckBox>(R.id.cb_agree).isChecked = checked
    }

    /**
     * The colored background and the enabled state always change together, so a disabled button
     * also looks disabled.
     */
    private fun setCommitEnabled(enabled: Boolean) {
        if (enabled) {
            findViewById<TextView>(R.id.tv_commit_order).setBackgroundResource(R.drawable.shape_app_color_half_circle)
        } else {
            findViewById<TextView>(R.id.tv_commit_order).setBackgroundResource(R.drawable.shape_app_un_color_half_circle)
        }
        findViewById<TextView>(R.id.tv_commit_order).isEnabled = enabled
    }

    /**
     * Replaces the container's content with one weighted TextView per ear number and arranges them
     * in rows, so each row splits its width evenly.
     */
    fun setEarNumbers(contain: LinearLayout, list: Array<String>) {
        contain.removeAllViews()
        val views = ArrayList<TextView>()
        for (number in list) {
            val tv = TextView(this)
            tv.text = number
            tv.setSingleLine()
            tv.textSize = AppUtils.dpToPx(this, 6f).toFloat()
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f)
            tv.layoutParams = params
            params.setMargins(1, 0, 0, 0)
            tv.setPadding(20, 0, 0, 0)
            tv.gravity = Gravity.LEFT
            views.add(tv)
        }
        // maxLen is the widest label, measured with a text size of 7 dp.
        var maxLen = 0f
        for (tv in views) {
            val len = AppUtils.measureTextWidth(this, tv.text as String,
                AppUtils.dpToPx(this, 7f))
            if (maxLen < len) {
                maxLen = len
            }
        }

        // The available width is the screen minus 90 dp, minus the tv_ear title's measured width,
        // which is 0 if that view has not been measured yet.
        val containWidth = AppUtils.getScreenWidth(this) - AppUtils.dpToPx(this, 90f)
        val earWidth = containWidth - findViewById<TextView>(R.id.tv_ear).measuredWidth
        // Example with maxLen 100: earWidth 350 gives 3, 250 gives 2, and 200 gives 1. Exactly 300
        // also gives 1, because neither strict test holds.
        val max3width = 3 * maxLen
        // Ear numbers per row: as many of the widest label as fit beside the title, at most three
        val line = if (max3width > earWidth && earWidth > 2 * maxLen) {
            2
        } else if (!(earWidth > max3width)) {
            1
        } else {
            3
        }
        // Each list returned by splitList becomes one horizontal row with a 5 px top margin.
        val splitList = AppUtils.splitList(views, line)!!
        for (row in splitList) {
            val ll = LinearLayout(this)
            ll.orientation = LinearLayout.HORIZONTAL
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(0, 5, 0, 0)
            ll.layoutParams = params
            for (tv in row) {
                ll.addView(tv as View)
            }
            contain.addView(ll)
        }
    }

    fun showImages(list: ArrayList<Banners>?) {
        // A null or empty list leaves the current picture strip as it is.
        if (list == null || list.size <= 0) return
        findViewById<LinearLayout>(R.id.ll_cow_picture).removeAllViews()
        for (banner in list) {
            val view: View = View.inflate(this, R.layout.img_layout, null)
            // Each picture is a 90 dp square with a 10 dp gap on its right, and its pictureUrl
            // must be non-null.
            val params = LinearLayout.LayoutParams(AppUtils.dpToPx(this, 90f), AppUtils.dpToPx(this, 90f))
            params.setMargins(0, 0, AppUtils.dpToPx(this, 10f), 0)
            view.layoutParams = params
            val img = view.findViewById<ImageView>(R.id.img)
            Glide.with(this)
                    .load(banner.pictureUrl!!)
                    .placeholder(R.mipmap.default_f)
                    .into(img)
            findViewById<LinearLayout>(R.id.ll_cow_picture).addView(view)
        }
    }

    /**
     * Posts the order with the chosen discounts and card. The balance text has "$" and "¥"
     * removed, so "¥12.50" is sent as "12.50". The pay button stays disabled until an error
     * enables it again.
     */
    private fun submitPayment(bankId: String) {
        showLoadingDialog("")
        val params = HashMap<String, String>()
        params["projectId"] = projectId.replace(".0", "")
        params["hongbaoId"] = redPacketId
        params["couponId"] = couponIdValue
        params["orderType"] = orderType
        params["balanceAmount"] = payWayDialog!!.balanceAmountText.replace("$", "").replace("¥", "")
        params["bankCardId"] = bankId
        params["isAutoUseBalance"] = payWayDialog!!.balanceChecked
        if (orderKind == 1) {
            params["pinAmount"] = pinAmount
            params["point"] = point
        }
        payWayDialog!!.setPayEnabled(false)
        HttpUtil.postData("investment/submitOrder", params, SubmitBean::class.java).subscribe(object : SimpleObserver<SubmitBean>() {
            override fun onNext(bean: SubmitBean) {
                orderNo = bean.orderNo
                investmentId = bean.id
                needPayMoney = bean.needPayMoney
                // needPayMoney is text parsed as a double. A positive amount goes to
                // requestRecharge; zero or less opens payResult directly.
                if (bean.needPayMoney.toDouble() > 0) {
                    requestRecharge(orderNo!!, orderType, bankCardId!!,
                        extraInfo!!, investmentId.toString())
                } else {
                    dismissLoadingDialog()
                    EventBus.getDefault().unregister(this)
                    AppUtils.openCommetWebview(this@CowConfirmOrderActivity, bean.payResult, extraInfo!!)
                }
            }

            override fun onError(e: Throwable) {
                dismissLoadingDialog()
                EventBus.getDefault().unregister(this)
                ToastUtil.showToast(this@CowConfirmOrderActivity, e.message.toString())
                // Re-enabling the pay button lets the user try again after a failure.
                payWayDialog!!.setPayEnabled(true)
            }

            override fun onFinish() {
                super.onFinish()
                dismissLoadingDialog()
                startActivity(Intent(this@CowConfirmOrderActivity, PwdLoginActivity::class.java))
            }
        })
    }

    private fun startEvviniaPay(params: String) {
        // Passes the params string from the recharge response straight to the SDK.
        com.evvinia.unifypay.sdk.UnifyPayLauncher.startPay(this, params)
    }

    /**
     * Builds and shows the SMS code dialog on the UI thread, using the bank card image, the card
     * name and needPayMoney from earlier steps.
     */
    fun showSmsVerify(tel: String, orderNo: String) {
        runOnUiThread {
            checkDialog = PayCodeDialog(this@CowConfirmOrderActivity,
                payWayDialog!!.getBitmap(), bankCardName, needPayMoney, tel)
            checkDialog.setCancelListener { _, _ ->
                checkDialog.dismiss()
                // Cancelling closes both dialogs and opens the order detail, since the order has
                // already been submitted.
                if (payWayDialog!!.isShowing) {
                    payWayDialog!!.dismiss()
                }
                openOrderDetail()
            }
            checkDialog.setConfirmListener { _, _ ->
                val params = HashMap<String, String>()
                // The entered code and the recharge order number go to requestFuiouRecharge.
                params["verifyCode"] = checkDialog.inputCode
                params["payOrderNo"] = orderNo
                requestFuiouRecharge(params, orderNo)
            }
            checkDialog.show()
        }
    }

    /**
     * Kinds 1 and 3 open their detail screens by investmentId, and kind 2 opens MyCowActivity with
     * fixed extras. Kind 0 loads the detail through OrderNavigator. investmentId is set by
     * submitPayment's response; before that it is null, and toString gives "null".
     */
    fun openOrderDetail() {
        when (orderKind) {
            1 -> startActivity(Intent(this@CowConfirmOrderActivity, MyPinBullsDetailActivity::class.java).apply {
                putExtra("investmentId", investmentId)
            })
            2 -> startActivity(Intent(this@CowConfirmOrderActivity, MyCowActivity::class.java).apply {
                putExtra("title", "我的牧场")
                putExtra("type", "0")
                putExtra("status", "")
            })
            3 -> startActivity(Intent(this@CowConfirmOrderActivity, MyGroupBullsDetailActivity::class.java).apply {
                putExtra("investmentId", investmentId)
            })
            else -> {
                val params = HashMap<String, String>()
                params["investId"] = investmentId.toString()
                OrderNavigator.loadOrderDetail(this@CowConfirmOrderActivity, params)
            }
        }
    }

    /**
     * Any text containing "-" or "_" shows "0", so a total pushed below zero by discounts, such as
     * 20 - 30, reads 0 once it is formatted with a minus sign.
     */
    fun setTotalAmountText(value: String) {
        if (value.contains("-") || value.contains("_")) {
            findViewById<TextView>(R.id.totalAmount).text = "0"
        } else {
            findViewById<TextView>(R.id.totalAmount).text = value
        }
    }
}
