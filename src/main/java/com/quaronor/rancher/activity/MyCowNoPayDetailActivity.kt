/*
 * Shows the details of one unpaid order and lets the user either cancel it or pay for it.
 * initListeners reads the order key from the intent and loads the detail. The loaded detail is
 * stored in the detail field, and the click handlers and payment callbacks all read it. Payment
 * runs as a chain: the pay click requests the channels, onPayChannelResult opens the pay-way
 * dialog, the chosen card triggers a recharge request, and onRechargeResponse opens a code dialog
 * whose confirm sends the verify code. Cancelling confirms with a prompt, posts the cancel request
 * and returns to the order list.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.bean.MyOrderDetail
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.FormattedCountDownTimer
import com.quaronor.rancher.utils.GenderUtil
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.CustomRoundAngleImageView
import com.bumptech.glide.Glide
import org.greenrobot.eventbus.EventBus
import unnamed.BasePayActivity
import unnamed.OnPairCallback
import unnamed.OnPairResultListener
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.PromptDialog

class MyCowNoPayDetailActivity : BasePayActivity(), View.OnClickListener {

  /**
   * Assigned in showCancelDialog before show(); the button listeners read it only after a click,
   * so it is always set by then.
   */
  lateinit var dialog: PromptDialog
  lateinit var dialog_check: PayCodeDialog
  /**
   * Defaults to "investment" unless the intent carries an orderType extra. It is sent with the
   * cancel, channel and recharge requests.
   */
  lateinit var orderType: String
  private var investId: Int = 0
  /**
   * Query parameters for the detail request: either just investId, or the map passed whole in the
   * "maps" extra.
   */
  lateinit var maps: HashMap<String, String>
  /**
   * Set only when the detail request succeeds. Cancel, pay, the rancher item and the payment
   * callbacks all dereference it, so they depend on that load having finished.
   */
  lateinit var detail: MyOrderDetail
  /**
   * Stays empty until the detail loads, so exitPage passes an empty title if it runs earlier.
   */
  var orderTitle: String = ""
  private var amountLabel: String = ""
  /**
   * Filled by the pay-way dialog callback. The name is later shown in the verify-code dialog.
   */
  var bankCardId: String? = null
  var bankCardName: String? = null
  /**
   * Set in onPayChannelResult. showPayDialog reads needPayMoney from it, so it must come after a
   * channel result.
   */
  lateinit var payChannel: PayChannel

  override fun getLayoutId(): Int {
    return R.layout.activity_my_cow_detail
  }

  override fun initView() {
    super.initView()
    val tvTitle = findViewById<TextView>(R.id.tv_title)
    tvTitle.text = "详情"
    val back = findViewById<LinearLayout>(R.id.back)
    back.setOnClickListener(this)
    val tvOrderCancel = findViewById<TextView>(R.id.tv_order_cancel)
    tvOrderCancel.setOnClickListener(this)
    val tvOrderPay = findViewById<TextView>(R.id.tv_order_pay)
    tvOrderPay.setOnClickListener(this)
    val itemRancher = findViewById<LinearLayout>(R.id.item_rancher)
    itemRancher.setOnClickListener(this)

  }

  override fun initListeners() {
    super.initListeners()

    orderType = "investment"
    if (intent.hasExtra("orderType")) {
      orderType = intent.getStringExtra("orderType")
    }
    if (intent.hasExtra("investId")) {
      investId = intent.getIntExtra("investId", 0)
      maps = HashMap()
      maps["investId"] = investId.toString()
    } else {
      // With no investId extra, the caller must supply a serializable HashMap<String, String>
      // under "maps". The cast is unchecked, so a wrong type fails only when the map is read.
      maps = intent.getSerializableExtra("maps") as HashMap<String, String>
    }
    if (intent.hasExtra("amountLable")) {
      amountLabel = intent.getStringExtra("amountLable")
    }
    // Runs last, after maps is built, because the request sends maps as its parameters.
    loadOrderDetail()
  }

  override fun onClick(v: View?) {
    when (v?.id) {
      R.id.back -> {
        exitPage()
      }
      R.id.tv_order_cancel -> {

        showCancelDialog(detail.orderNo)
      }
      R.id.tv_order_pay -> {

        val params = HashMap<String, String>()
        params["orderType"] = orderType
        params["orderNo"] = detail.orderNo
        // Starts the payment chain with the order type and number, which the channel result then
        // feeds into the pay-way dialog.
        loadPaymentChannels(params)
      }
      R.id.item_rancher -> {
        val intent = Intent(this@MyCowNoPayDetailActivity, ClaimDetailActivity::class.java)
        // The project id comes from the loaded detail, not from the intent.
        intent.putExtra("projectId", detail.projectId)
        startActivity(intent)
      }
    }
  }

  /**
   * Copies the order identity (type, id as a string, number, amount) into the channel before
   * building the dialog. The dialog then has everything it needs for the chosen card.
   */
  override fun onPayChannelResult(body: PayChannel) {
    payChannel = body
    payChannel.payType = orderType
    payChannel.goosId = detail.id.toString()
    payChannel.orderNo = detail.orderNo
    payChannel.num = detail.amount

    payWayDialog = PayWayDialog(this, payChannel)
    payWayDialog.setPayCallback(object : PayWayDialog.PayCallback {
      override fun onPay(bankId: String, bankName: String) {
        bankCardId = bankId
        bankCardName = bankName
        showLoadingDialog("")
        // The "mycowList" tag is the same one passed to openWebviewDirect in onPayBeanResult.
        requestRecharge(detail.orderNo, orderType, bankCardId.toString(), "mycowList", "")
      }
    })
    payWayDialog.show()

  }


  /**
   * Stops EventBus delivery to this activity, then opens the pay result in a web view tagged
   * "mycowList".
   */
  override fun onPayBeanResult(body: PayBean, orderNo: String) {
    EventBus.getDefault().unregister(this@MyCowNoPayDetailActivity)
    AppUtils.openWebviewDirect(this, body.payResult, "mycowList")
  }

  /**
   * 充值响应
   */
  override fun onRechargeResponse(byean: Byean) {
    // Both fields are force-unwrapped, so a response missing the mobile or the order number throws
    // here instead of opening the dialog.
    showPayDialog(byean.mobile!!, byean.orderNo!!)
  }

  override fun onPayError(msg: String) {
    ToastUtil.showToast(this, msg)
  }

  /**
   * Goes back to the order list with an empty status and type "0", and finishes this screen so it
   * is not left on the back stack.
   */
  override fun exitPage() {
    var intent = Intent(this, MyCowActivity::class.java)
    intent.putExtra("title", orderTitle)
    intent.putExtra("status", "")
    intent.putExtra("type", "0")
    startActivity(intent)
    finish()
  }

  override fun onRefresh(msg: String) {

  }

  /**
   * lockTime is in seconds. For example, 90 becomes 90000 ms of countdown, with one tick per
   * second.
   */
  fun startCountdown(lockTime: Int) {
    val timer = FormattedCountDownTimer(this@MyCowNoPayDetailActivity, lockTime * 1000L, 1000)
    timer.listener = object : FormattedCountDownTimer.FormatTimerCallback {
      override fun onTicked(millisUntilFinished: Long) {
        // Each piece takes the remainder below the next larger unit and scales it by its own unit.
        // When the hour piece formats as "00", it is dropped, so short locks show only minutes and
        // seconds.
        var hour = AppUtils.formatRatio(millisUntilFinished % timer.dayUnit, timer.hourUnit) + ":"
        val min = AppUtils.formatRatio(millisUntilFinished % timer.hourUnit, timer.minuteUnit)
        val second = AppUtils.formatRatio(millisUntilFinished % timer.minuteUnit, timer.secondUnit)
        if (hour == "00:") {
          hour = ""
        }
        val count = hour + min + ":" + second + "后自动关闭"
        // The view is looked up again on every tick rather than cached.
        val tvTime = findViewById<TextView>(R.id.tv_time1)
        tvTime.text = count
      }

      override fun onFinished() {

      }

    }
    timer.start()
  }

  private fun loadOrderDetail() {
    HttpUtil.getData("investment/getOrderDetail", maps, MyOrderDetail::class.java).subscribe(object : SimpleObserver<MyOrderDetail>() {
      override fun onError(e: Throwable) {
        ToastUtil.showToast(this@MyCowNoPayDetailActivity, e.message)
      }

      @SuppressLint("SetTextI18n")
      override fun onNext(t: MyOrderDetail) {

        val llOrderDetail = findViewById<LinearLayout>(R.id.ll_order_detail)
        // The detail sections become visible only once data has arrived.
        llOrderDetail.visibility = View.VISIBLE
        val tvCowState = findViewById<RelativeLayout>(R.id.tv_cow_state)
        tvCowState.visibility = View.VISIBLE
        orderTitle = t.titleLable
        detail = t
        // The timer row and countdown appear only for a positive lockTime. With zero or less, the
        // row keeps its layout visibility.
        if (t.lockTime > 0) {
          val llTimer = findViewById<LinearLayout>(R.id.ll_timer)
          llTimer.visibility = View.VISIBLE
          startCountdown(t.lockTime)
        }
        val tvStatusDesc = findViewById<TextView>(R.id.tv_statusDesc)
        tvStatusDesc.text = t.statusDesc
        val tvwtlimitDays = findViewById<TextView>(R.id.tv_wtlimitDays)
        tvwtlimitDays.text = t.wtlimitDaysLabel
        val tvraiseFeeLable = findViewById<TextView>(R.id.tv_raiseFeeLable)
        tvraiseFeeLable.text = t.raiseFeeLabel
        val tvmanageFeeLable = findViewById<TextView>(R.id.tv_manageFeeLable)
        tvmanageFeeLable.text = t.manageFeeLabel
        val tvunitPriceLable = findViewById<TextView>(R.id.tv_unitPriceLable)
        tvunitPriceLable.text = t.unitPriceLabel
        val tvunitPrice = findViewById<TextView>(R.id.tv_unitPrice)
        tvunitPrice.text = t.unitPriceStr
        //资料
        val tvOrderNo = findViewById<TextView>(R.id.tv_order_no)
        tvOrderNo.text = "订单编号：" + t.orderNo
        val itemName = findViewById<TextView>(R.id.tv_project_name)
        itemName.text = t.titleLabel + "：" + t.title
        val itemSex = findViewById<TextView>(R.id.tv_sex)
        itemSex.text = t.sexLabel + "：" + GenderUtil.getGenderLabel(t.sex)
        val itemEarNumber = findViewById<TextView>(R.id.tv_ear_number1)
        itemEarNumber.text = t.earNumberLabel + "：" + t.earNumber
        val itemOrderTime = findViewById<TextView>(R.id.tv_order_time)
        itemOrderTime.text = t.submitDateLabel + "：" + t.createDateStr
        val wtlimitDays = findViewById<TextView>(R.id.tv_wtlimitDays_value)
        wtlimitDays.text = t.limitDaysStr
        val raiseFee = findViewById<TextView>(R.id.tv_feed_money)
        raiseFee.text = t.raiseFeeStr
        val manageFee = findViewById<TextView>(R.id.tv_manager_money)
        manageFee.text = t.manageFeeStr
        val manage = findViewById<TextView>(R.id.tv_manageFeeLable)
        manage.text = t.manageFeeLabel

        val statusImg = t.statusImg
        // A null or empty image URL skips the small status picture.
        if (statusImg != null && statusImg.isNotEmpty()) {
          GlideHelper.loadFragmentImage(this@MyCowNoPayDetailActivity, findViewById<ImageView>(R.id.iv_smallPic), statusImg)
        }
        Glide.with(this@MyCowNoPayDetailActivity)
                .load(t.path)
                .placeholder(R.mipmap.default_f)
                .into(findViewById<CustomRoundAngleImageView>(R.id.cow_img))
        // hongbaoMoney is a string, parsed as a double only when it is non-null and non-empty. "0"
        // keeps the row hidden, while "5.00" shows it.
        if (t.hongbaoMoney != null && t.hongbaoMoney!!.isNotEmpty()) {
          if (t.hongbaoMoney!!.toDouble() > 0) {
            val rlHongbao = findViewById<RelativeLayout>(R.id.rl_hongbao)
            rlHongbao.visibility = View.VISIBLE
            val redMoney = findViewById<TextView>(R.id.tv_hongbao_money)
            redMoney.text = t.hongbaoMoneyStr
            val reDeduction = findViewById<TextView>(R.id.tv_redbag_deduction)
            reDeduction.text = t.redbagDeductionLabel
          }
        }
        // balancePayMoney is parsed with no empty check. The row appears only for an amount above
        // zero.
        if (t.balancePayMoney.toDouble() > 0) {
          val yue = findViewById<RelativeLayout>(R.id.rl_yue)
          yue.visibility = View.VISIBLE
          val yueText = findViewById<TextView>(R.id.tv_yueLable)
          yueText.text = t.balancePayMoneyLable
          val yueMoney = findViewById<TextView>(R.id.tv_yue_money)
          yueMoney.text = t.balancePayMoneyStr
        }
        // The coupon row needs a non-null amount above zero.
        if (t.couponAmount != null && t.couponAmount!! > 0) {
          val juan = findViewById<RelativeLayout>(R.id.rl_juan)
          juan.visibility = View.VISIBLE
          val juanText = findViewById<TextView>(R.id.tv_juan_deduction)
          juanText.text = t.couponAmountLabel
          val juanMoney = findViewById<TextView>(R.id.tv_juan_money)
          juanMoney.text = t.couponAmountStr
        }

        val hejiMoney = findViewById<TextView>(R.id.tv_heji)
        hejiMoney.text = t.sumLabel

        val total = findViewById<TextView>(R.id.tv_total)
        // The figure shown as the total is remainAmountStr, not the order amount.
        total.text = t.remainAmountStr

      }
    })
  }

  /**
   * The loading dialog is dismissed in both onError and onNext, and again in onFinish. On success,
   * the user is sent back to the order list.
   */
  private fun cancelOrder(orderNo: String) {
    val map = HashMap<String, String>()
    map["orderNo"] = orderNo
    map["orderType"] = orderType
    showLoadingDialog("")
    HttpUtil.postData("investment/cancelOrder", map, CommonBean::class.java).subscribe(object : SimpleObserver<CommonBean>() {
      override fun onError(e: Throwable) {
        dismissLoadingDialog()
        ToastUtil.showToast(this@MyCowNoPayDetailActivity, e.message)
      }

      override fun onNext(t: CommonBean) {
        dismissLoadingDialog()
        ToastUtil.showToast(this@MyCowNoPayDetailActivity, "取消订单成功")
        exitPage()
      }

      // Runs in addition to onNext or onError and opens the password login screen.
      override fun onFinish() {
        super.onFinish()
        dismissLoadingDialog()
        startActivity(Intent(this@MyCowNoPayDetailActivity, PwdLoginActivity::class.java))
      }
    })


  }

  private fun showCancelDialog(orderNo: String) {
    dialog = PromptDialog(this).setContent("确认取消订单？")
            .setLeftButton("否", object : PromptDialog.ClickListener {
              override fun onClick() {
                if (dialog.isShowing) {
                  dialog.dismiss()
                }
              }

            }).setRightButton("是", object : PromptDialog.ClickListener {
              override fun onClick() {
                // The cancel request goes out only if the prompt was still showing when the right
                // button was pressed.
                if (dialog.isShowing) {
                  dialog.dismiss()
                  cancelOrder(orderNo)
                }
              }

            })
    dialog.show()

  }

  private fun showPayDialog(mobile: String, orderNo: String) {

    // Posts to the UI thread so the dialog is built there, whichever thread delivers the recharge
    // response.
    runOnUiThread {
      // Passes the bitmap held by the pay-way dialog and the needed amount as text. It depends on
      // payWayDialog and payChannel set in onPayChannelResult.
      dialog_check = PayCodeDialog(this@MyCowNoPayDetailActivity, payWayDialog.bitmap, bankCardName, payChannel.needPayMoney.toString(), mobile)
      dialog_check.setCancelListener(object : OnPairCallback {
        // Closes both dialogs and starts a new instance of this screen keyed by investId =
        // detail.id, so that instance takes the investId branch in initListeners. This instance is
        // not finished.
        override fun onPair(str: String, code: String) {
          dialog_check.dismiss()
          if (payWayDialog.isShowing) {
            payWayDialog.dismiss()
          }
          val intent = Intent(this@MyCowNoPayDetailActivity, MyCowNoPayDetailActivity::class.java)
          intent.putExtra("investId", detail.id)
          intent.putExtra("orderType", orderType)
          startActivity(intent)
        }

      })
      dialog_check.setConfirmListener(object : OnPairResultListener {
        override fun onPair(str: String, code: String) {
          val params = HashMap<String, String>()
          // The code the user typed is sent with the order number from the recharge response,
          // which is not necessarily detail.orderNo.
          params["verifyCode"] = dialog_check.inputCode
          params["payOrderNo"] = orderNo
          requestFuiouRecharge(params, orderNo)
        }

      })
      dialog_check.show()
    }
  }
}
