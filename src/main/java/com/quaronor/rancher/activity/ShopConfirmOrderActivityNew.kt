/*
 * Shows a shop order confirmation screen: it loads a priced order for the goods in the intent,
 * shows its address, items, shipping fee and first usable red packet, keeps a payable total, and
 * then submits the order and drives payment. Control runs loadIntentData → loadOrder, whose
 * response fires loadExpressFee and loadRedPacket; the red packet lookup ends in
 * requestPayChannels, and a channel result opens the pay-way dialog, whose pay callback runs
 * submitOrder. The fields addressId, hongbaoId, redAmount, expressFee and orderTotalMoney hold the
 * values most totals and requests are built from, and the EventBus handlers for a picked red
 * packet or a new address update them. After submission, an amount still due goes through
 * requestRecharge and a verification-code dialog; otherwise the result page opens directly.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.OrderAdapter
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.ExpressFee
import com.quaronor.rancher.bean.KeyValue
import com.quaronor.rancher.bean.MyRedPacketList
import com.quaronor.rancher.bean.OrderBean
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.bean.RedPacketBean
import com.quaronor.rancher.bean.ShopOrder
import com.quaronor.rancher.bean.SubmitBean
import com.quaronor.rancher.bean.UserAddress
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.ToastUtil

import kotlinx.android.synthetic.main.activity_shop_confirm_order.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.BasePayActivity
import unnamed.OnPairCallback
import unnamed.OnPairResultListener
import unnamed.BaseEventActivity
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.RedPacketDialog

/**
 * 商城确认订单页面
 */
class ShopConfirmOrderActivityNew : BasePayActivity(), View.OnClickListener {
    lateinit var adapter: OrderAdapter
    /**
     * Request parameters for goods/toAddOrder, either taken whole from the intent or built from
     * goodsIds, counts and activityId.
     */
    lateinit var maps: HashMap<String, String>
    /**
     * String copy of the order total, set in loadOrder's onNext; the express fee and red packet
     * handlers parse it back to Double for each total.
     */
    lateinit var orderTotalMoney: String
    /**
     * Zero means no activity: it is then left out of the order, channel and submit maps, though
     * loadExpressFee still sends "0".
     */
    private var activityId = 0
    lateinit var goodsIds: String
    lateinit var counts: String
    /**
     * The packet handed to RedPacketDialog; null means none chosen, and a click then passes a
     * placeholder with id 0.
     */
    var red: RedPacketBean? = null
    /**
     * Empty when no red packet applies; sent as-is to the channel and submit requests.
     */
    var hongbaoId = ""
    /**
     * Decimal string subtracted from every total; reset to "0.00" whenever the packet is cleared.
     */
    var redAmount = "0.00"
    var expressFee = "0.00"
    /**
     * Footer kept as a field so the address, delivery and fee views inside it can be looked up
     * again after each response.
     */
    lateinit var foot: View
    /**
     * Stays empty until an address arrives; loadExpressFee does nothing while it is empty.
     */
    var addressId = ""
    lateinit var orderData: OrderBean
    var orderNo = ""
    var orderType = ""
    /**
     * Name/value lines built up from the order response and, after submission, the order number;
     * each loadOrder response appends to it without clearing.
     */
    val orderItems = ArrayList<KeyValue>()
    /**
     * Set from the submit response and used for the verification-code recharge and for the order
     * detail screen on cancel.
     */
    var payOrderNo = ""
    lateinit var payDialog: PayCodeDialog

    override fun getLayoutId(): Int {
        return R.layout.activity_shop_confirm_order
    }

    override fun initView() {
        super.initView()
        ll_addr.scrollTo(0, 0)
        adapter = OrderAdapter(R.layout.item_order_layout)
        foot = View.inflate(this, R.layout.item_shop_foot_layout, null)

        // orderData is lateinit and is assigned only in loadOrder's onNext, so this click needs
        // the order response to have arrived first.
        foot.findViewById<LinearLayout>(R.id.ll_rp).setOnClickListener {
            if (red == null) {
                red =
                    RedPacketBean(0.0, "", "", "", "", "", "", "", "", 0, "", "", "", "", true, false)
            }

            // "3" is the same red packet type that loadRedPacket queries, and the current order
            // total is passed as the limit.
            RedPacketDialog(this, "3", "", orderData.orderTotalMoney.toString(), red!!).show()
        }
        // The footer is added before the adapter is attached, so it sits below the goods rows from
        // the first layout.
        adapter.addFooterView(foot)
        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.adapter = adapter
    }

    override fun initListeners() {
        super.initListeners()
        tv_title.text = "确认订单"

        tv_add_addr.setOnClickListener(this)
        ll_addr.setOnClickListener(this)
        back.setOnClickListener(this)
        tv_update_address.setOnClickListener(this)
        tv_commit_order.setOnClickListener(this)

        // Started here, after the click listeners are set, so the order request begins as soon as
        // the screen is wired up.
        loadIntentData()
    }

    fun loadIntentData() {
        //各种条件的map参数
        if (intent.hasExtra("activityId")) {
            activityId = intent.getIntExtra("activityId", 0)
        }

        // goodsIds and counts are read later by loadExpressFee, requestPayChannels and submitOrder,
        // so they must be supplied even when "maps" is.
        if (intent.hasExtra("goodsIds")) {
            goodsIds = intent.getStringExtra("goodsIds")
        }

        if (intent.hasExtra("counts")) {
            counts = intent.getStringExtra("counts")
        }

        if (intent.hasExtra("maps")) {
            // A "maps" extra is used unchanged; activityId, goodsIds and counts are then still
            // read from their own extras for the later requests.
            maps = intent.getSerializableExtra("maps") as HashMap<String, String>
        } else {
            maps = HashMap()
            maps["goodsIds"] = goodsIds
            maps["counts"] = counts
            if (activityId != 0) {
                maps["activityId"] = activityId.toString()
            }
        }

        loadOrder(maps)
    }

    fun loadOrder(maps: HashMap<String, String>) {
        showLoadingDialog("")

        //商城立即购买参数
        HttpUtil.postData("goods/toAddOrder", maps, OrderBean::class.java).subscribe(
            object : SimpleObserver<OrderBean>() {
                override fun onFinish() {
                    super.onFinish()
                    dismissLoadingDialog()
                    startActivity(Intent(this@ShopConfirmOrderActivityNew, PwdLoginActivity::class.java))
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()

                    ToastUtil.showToast(this@ShopConfirmOrderActivityNew, e.message.toString())
                }

                @SuppressLint("SetTextI18n")
                override fun onNext(data: OrderBean) {
                    // Stored first because the red packet, fee and submit steps all read
                    // orderData.
                    orderData = data
                    // Clearing before addData keeps a reload from listing the goods twice.
                    adapter.data.clear()
                    adapter.addData(data.goodses)

                    // An address only counts as usable when its detail text is non-empty; detail
                    // is force-unwrapped, so a present address with null detail throws here.
                    if (data.address != null && data.address.detail!!.length != 0) {

                        if (data.address != null) {
                            addressId = data.address.id.toString()
                            tv_update_address.text = "${data.address.provinceName}${data.address.cityName}${data.address.areaName}${data.address.detail}"
                            foot.findViewById<LinearLayout>(R.id.ll_address).visibility = View.VISIBLE
                        }

                        tv_add_addr.visibility = View.GONE
                        ll_user_info.visibility = View.VISIBLE
                        tv_use_name.text = data.address.name
                        tv_user_tel.text = data.address.phone
                    } else {
                        foot.findViewById<LinearLayout>(R.id.ll_address).visibility = View.GONE
                        tv_update_address.text = "暂无收货地址"
                        ll_user_info.visibility = View.GONE
                        tv_add_addr.visibility = View.VISIBLE
                        // Even an address with empty detail keeps its id, which lets
                        // loadExpressFee run while the add-address button stays visible.
                        if (data.address != null) {
                            addressId = data.address.id.toString()
                        }
                    }

                    orderTotalMoney = data.orderTotalMoney.toString()

                    tv_goodsCount.text = "共${data.totalCount}件，总金额"
                    addOrderItems(data.goodses)

                    // The payment line shows the raw order total, before fee and red packet.
                    orderItems.add(KeyValue("支付金额：", "${data.orderTotalMoney}元", ""))

                    // Both requests run together; each response recomputes the total from the
                    // fields the other one sets, so the final total includes both whichever
                    // answers last.
                    loadExpressFee()
                    loadRedPacket()
                }
            }
        )
    }

    private fun loadExpressFee() {
        // No fee is requested until an address id is known. expressFee then stays "0.00".
        if (addressId != "") {
            val maps = HashMap<String, String>()
            maps["addressId"] = addressId
            maps["goodsIds"] = goodsIds
            maps["counts"] = counts
            maps["activityId"] = activityId.toString()

            // The activityId sent here is "0" when no activity applies, unlike the other requests,
            // which omit it.
            HttpUtil.getData("goods/caculateExpressFee", maps, ExpressFee::class.java).subscribe(
                object : SimpleObserver<ExpressFee>() {
                    override fun onError(e: Throwable) {
                        ToastUtil.showToast(this@ShopConfirmOrderActivityNew, e.message)
                    }

                    override fun onNext(t: ExpressFee) {
                        foot.findViewById<LinearLayout>(R.id.ll_address).visibility = View.VISIBLE

                        expressFee = t.expressFee.toString()

                        foot.findViewById<TextView>(R.id.tv_seng_way).text = orderData.distributionLable
                        foot.findViewById<TextView>(R.id.tv_send_des).text = t.distribution

                        foot.findViewById<TextView>(R.id.tv_peisong).text = t.expressFeeStr

                        // Example: total "100.00", redAmount "10.00", fee "8.00" gives 100.0 −
                        // 10.0 + 8.0 = 98.0.
                        showTotalPrice(orderTotalMoney.toDouble() - redAmount.toDouble() + expressFee.toDouble())
                    }
                }
            )
        }
    }

    fun loadRedPacket() {
        val maps = HashMap<String, String>()
        maps["type"] = "3"
        maps["status"] = "0"
        maps["page"] = "1"
        // Asks for unused red packets of type "3" on page 1 whose limit fits the order total.
        maps["limitAmount"] = orderData.orderTotalMoney.toString()

        HttpUtil.getData("hongbao/list", maps, MyRedPacketList::class.java).subscribe(
            object : SimpleObserver<MyRedPacketList>() {
                override fun onFinish() {
                    super.onFinish()
                    startActivity(Intent(this@ShopConfirmOrderActivityNew, PwdLoginActivity::class.java))
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@ShopConfirmOrderActivityNew, e.message)
                }

                override fun onNext(t: MyRedPacketList) {
                    dismissLoadingDialog()
                    tv_goodsCount.text = "共${orderData.totalCount}件，总金额"

                    // Only the first returned packet is applied automatically; the user can pick
                    // another through RedPacketDialog.
                    if (t.rateCoupon != null && t.rateCoupon.size > 0) {
                        if (tv_red_package != null) {
                            tv_red_package.text = t.rateCoupon[0].useAmountStr
                            tv_red_package.setTextColor(resources.getColor(R.color.cEE4035))
                        }

                        hongbaoId = t.rateCoupon[0].id.toString()
                        redAmount = t.rateCoupon[0].amount
                        // 如果有可用红包的话，就拿红包的钱减去
                        val amount = orderData.orderTotalMoney!!.toDouble() - t.rateCoupon[0].amount.toDouble() + expressFee.toDouble()

                        showTotalPrice(amount)

                        // The placeholder carries only the chosen id, so RedPacketDialog can mark
                        // it as selected.
                        red =
                            RedPacketBean(0.0, "", "", "", "", "", "", "", "", t.rateCoupon[0].id, "", "", "", "", true, false)
                    } else {
                        red = null

                        if (tv_red_package != null) {
                            tv_red_package.text = "暂无可用红包"
                            tv_red_package.setTextColor(resources.getColor(R.color.color_999))
                        }

                        hongbaoId = ""
                        redAmount = "0.00"
                        val amount = orderData.orderTotalMoney!!.toDouble() + expressFee.toDouble()
                        showTotalPrice(amount)
                    }

                    // Channels are requested only after hongbaoId is settled, since it is sent
                    // with them.
                    requestPayChannels()
                }
            }
        )
    }

    /**
     * Builds the channel request from the current packet, address, counts and goods;
     * loadPaymentChannels from the base class takes it from there.
     */
    private fun requestPayChannels() {
        val map = HashMap<String, String>()

        map["hongbaoId"] = hongbaoId
        map["nums"] = counts
        map["addressId"] = addressId
        if (activityId != 0) {
            map["activityId"] = activityId.toString()
        }
        map["otherIds"] = goodsIds
        map["orderType"] = "goods"

        loadPaymentChannels(map)
    }

    fun addOrderItems(data: ArrayList<ShopOrder>) {
        for (good in data) {
            orderItems.add(KeyValue(good.goodsName, "x${good.goodsCount}", ""))
        }
    }

    /**
     * Any negative result, such as a packet larger than the total plus fee, is shown as ￥0 rather
     * than a minus price; other values go through AppUtils.formatTwoDecimals.
     */
    fun showTotalPrice(price: Double) {
        if (price.toString().contains("-") || price.toString().contains("_")) {
            tv_totalCount.text = "￥0"
        } else {
            tv_totalCount.text = "￥${AppUtils.formatTwoDecimals(price)}"
        }
    }

    /**
     * 监听选择红包之后变更红包的状态
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun claimState(redPacketBean: RedPacketBean) {
        // Assigned first, then replaced below by null or a placeholder holding only the id.
        this.red = redPacketBean
        // An id of 0 is the "don't use a red packet" choice, so all packet state is cleared.
        if (redPacketBean.id == 0) {
            tv_red_package.text = "不使用"
            tv_red_package.setTextColor(resources.getColor(R.color.c999999))

            hongbaoId = ""
            redAmount = "0.00"
            showTotalPrice(orderTotalMoney.toDouble() + expressFee.toDouble())

            red = null
        } else {
            redAmount = redPacketBean.amount.toString()
            tv_red_package.text = redPacketBean.amountStr
            tv_red_package.setTextColor(resources.getColor(R.color.cEE4035))

            showTotalPrice(orderTotalMoney.toDouble() - redPacketBean.amount.toDouble() + expressFee.toDouble())

            hongbaoId = redPacketBean.id.toString()

            red = RedPacketBean(0.0, "", "", "", "", "", "", "", "", redPacketBean.id, "", "", "", "", true, false)
        }

        // The packet choice changes what is sent with the channels, so they are requested again.
        requestPayChannels()
    }

    @SuppressLint("SetTextI18n")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun newAddress(address: UserAddress) {
        val detail = address.detail!!
        // A non-empty detail fills the header and recomputes the fee; an empty one reloads the
        // whole order from the intent.
        if (detail.length > 0) {
            addressId = address.id.toString()
            tv_update_address.text =
                "${address.provinceName}${address.cityName}${address.areaName}${address.detail}"
            tv_add_addr.visibility = View.GONE
            ll_user_info.visibility = View.VISIBLE
            tv_use_name.text = address.name
            tv_user_tel.text = address.phone

            // Recomputing the fee also redraws the total with the current redAmount.
            loadExpressFee()
        } else {
            loadIntentData()
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> {
                finish()
            }
            R.id.tv_add_addr, R.id.ll_addr -> { // 添加或修改地址
                val intent = Intent(this, AddressActivity::class.java)
                // Passes the current address id, which may be empty when none is known yet.
                intent.putExtra("id", addressId)
                startActivity(intent)
            }
            R.id.tv_commit_order -> { // 提交订单
                // The add-address button is visible only while no usable address is shown, so it
                // acts as the "no address" flag.
                if (tv_add_addr.visibility == View.VISIBLE) {
                    ToastUtil.showToast(this, "还未添加地址！")
                } else {
                    requestPayChannels()
                }
            }
            else -> {}
        }
    }

    /**
     * Needs payWayDialog, which is assigned in startPayment; it is only called from that dialog's
     * pay callback.
     */
    private fun submitOrder() {
        showLoadingDialog("")
        val map = HashMap<String, String>()
        // Strips currency signs and minus signs from the dialog's shown amounts, e.g. "-¥12.50"
        // becomes "12.50".
        map["balanceAmount"] = payWayDialog.getBalanceAmountText().replace("$", "").replace("¥", "").replace("-", "")
        map["creditAmount"] = payWayDialog.getCreditAmountText().replace("$", "").replace("¥", "").replace("-", "")
        map["addressId"] = addressId
        if (activityId != 0) {
            map["activityId"] = activityId.toString()
        }
        map["goodsIds"] = goodsIds
        map["addressId"] = addressId
        map["counts"] = counts
        map["hongbaoId"] = hongbaoId
        map["isAutoUseBalance"] = payWayDialog.getBalanceChecked()
        map["isAutoUseCredit"] = payWayDialog.getCreditChecked()
        HttpUtil.postData("goods/submitOrder", map, SubmitBean::class.java).subscribe(
            object : SimpleObserver<SubmitBean>() {
                override fun onFinish() {
                    super.onFinish()
                    dismissLoadingDialog()
                    startActivity(Intent(this@ShopConfirmOrderActivityNew, PwdLoginActivity::class.java))
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    val message = e.message.orEmpty()
                    // An HTTP 503 in the error text gets a fixed "too busy" message; any other
                    // error is shown as its own text.
                    if (message.contains("HTTP 503")) {
                        ToastUtil.showToast(this@ShopConfirmOrderActivityNew, "商品过于火爆，请稍后再试")
                    } else {
                        ToastUtil.showToast(this@ShopConfirmOrderActivityNew, message)
                    }
                }

                override fun onNext(t: SubmitBean) {
                    orderNo = t.orderNo
                    orderType = t.orderType
                    payOrderNo = t.orderNo
                    // The amount still due is stored in the pay dialog; showPayDialog reads it
                    // back through getPayMoney.
                    payWayDialog.setPayMoney(t.needPayMoney)
                    // Example: needPayMoney "0.00" means balance or credit covered the order and
                    // the result page opens at once; "35.00" starts a recharge with the chosen pay
                    // method.
                    if (t.needPayMoney.toDouble() > 0) {

                        // 还需要继续请求接口的
                        requestRecharge(orderNo, orderType, payWayDialog.getSelectedCode(), "shop_toPay", t.orderNo)

                    } else {
                        // 余额支付 或者 信用金支付够这一单
                        dismissLoadingDialog()
                        AppUtils.openWebviewWithExtras(this@ShopConfirmOrderActivityNew, t.payResult, t.orderNo, "", "shop_toPay", "")
                    }

                    orderItems.add(KeyValue("订单编号:", t.orderNo, ""))
                }
            }
        )
    }

    /**
     * Tags from BaseEventActivity: the refresh tag reloads the whole order, the finish tag closes
     * the screen.
     */
    override fun onRefresh(str: String) {
        if (str == BaseEventActivity.refreshTag) {
            loadIntentData()
        } else if (str == BaseEventActivity.finishTag) {
            finish()
        }
    }

    override fun onPayChannelResult(t: PayChannel) {
        availableMoney = t.availableMoney
        availableCreditMoney = t.availableCreditMoney

        if (activityId != 0) {
            // The channel result is tagged with the activity before it reaches the pay-way dialog.
            t.activityId = activityId
        }

        startPayment(t)
    }

    override fun onPayBeanResult(t: PayBean, orderNo: String) {
        // The screen closes before the result page opens, so going back does not return to this
        // order.
        finish()
        dismissLoadingDialog()

        AppUtils.openWebviewWithExtras(this@ShopConfirmOrderActivityNew, t.payResult, orderNo, "", "shop_toPay", "")
    }

    override fun onRechargeResponse(bean: Byean) {
        // mobile is force-unwrapped; it becomes the phone number shown in the verification-code
        // dialog.
        showPayDialog(bean.mobile!!)
    }

    override fun onPayError(msg: String) {
        ToastUtil.showToast(this, msg)
        // Unregistering stops red packet and address events from reaching this screen once it
        // hands off to the order detail page.
        EventBus.getDefault().unregister(this)
        val intent = Intent(this, MyShopDetailActivity::class.java)
        intent.putExtra("orderNo", orderNo)
        startActivity(intent)
    }

    private var availableMoney = 0.0
    private var availableCreditMoney = 0.0

    companion object

    private fun startPayment(channel: PayChannel) {

        channel.payType = "goods"
        channel.hongbaoId = hongbaoId
        channel.goosId = goodsIds
        // No order number exists yet at this point; submitOrder creates it after the user pays.
        channel.orderNo = ""
        channel.num = counts
        channel.addressId = addressId
        payWayDialog = PayWayDialog(this, channel)
        payWayDialog.closeListener = null
        // The callback ignores the bank card arguments; submitOrder reads everything it needs back
        // from the dialog.
        payWayDialog.payCallback = object : PayWayDialog.PayCallback {
            override fun onPay(bankCardId: String, bankCardName: String) {
                submitOrder()
            }
        }
        payWayDialog.show()
    }

    private fun showPayDialog(phone: String) {
        // Builds and shows the dialog on the main thread, whatever thread delivers the recharge
        // response.
        runOnUiThread {
            payDialog = PayCodeDialog(this, payWayDialog.getBitmap(), payWayDialog.getSelectedName(), payWayDialog.getPayMoney(), phone)
            // The first lambda argument is not used; the verification code and payOrderNo go into
            // the recharge request along with the stored user token, client type and app version.
            payDialog.setConfirmListener(OnPairResultListener { secret, code ->
                val maps = HashMap<String, String>()
                maps["token"] = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                maps["client"] = "Android"
                maps["appVersion"] = AppInfo.getVersionName()
                maps["verifyCode"] = code
                maps["payOrderNo"] = payOrderNo
                requestFuiouRecharge(maps, payOrderNo)
            })
            // Cancelling the code entry leaves the order unpaid and opens its detail page by
            // payOrderNo.
            payDialog.setCancelListener(OnPairCallback { secret: String, code: String ->
                val intent = Intent(this@ShopConfirmOrderActivityNew, MyShopDetailActivity::class.java)
                intent.putExtra("orderNo", payOrderNo)
                startActivity(intent)
            })
            payDialog.show()
        }
    }
}
