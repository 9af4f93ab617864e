/*
 * Lets the user withdraw wallet balance to a bank card. initView wires the clicks and calls
 * loadWithdrawHome, which fetches assets/withdrawHome into data, fills the balance, tips, fee and
 * card row, and sets hasBankCard. A BankBean posted on the event bus reaches bankCall and replaces
 * the selected card, and login or refresh events reload the data. Confirming posts through
 * submitWithdraw with confirm "false". A 998 ApiException opens showConfirmDialog, whose confirm
 * button posts again with "true".
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.BankBean
import com.quaronor.rancher.bean.WithdrawBean
import com.quaronor.rancher.bean.WithdrawConfirmBean
import com.quaronor.rancher.bean.WithdrawTipsBean
import com.quaronor.rancher.exception.ApiException
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.GsonUtils
import com.quaronor.rancher.utils.HtmlUtils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.AmountTextWatcher
import kotlinx.android.synthetic.main.activity_withdraw.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.BaseEventActivity
import unnamed.PromptDialog

class WithdrawActivity : BaseEventActivity(), View.OnClickListener {
    /**
     * Set only in loadWithdrawHome's onNext, so every click handler checks isInitialized before
     * reading it.
     */
    lateinit var data: WithdrawBean
    /**
     * Replaced on each showConfirmDialog call; the button listeners read this field to dismiss the
     * dialog they belong to.
     */
    lateinit var dialog: PromptDialog

    /**
     * Sent as cardId in submitWithdraw. It is set by bankCall or by the loaded entity's id, and
     * stays 0 if neither supplies one.
     */
    var cardId = 0
    lateinit var bankBean: BankBean
    var hasBankCard = false//是否已绑定银行卡，决定跳转银行卡列表页还是绑定页

    override fun getLayoutId(): Int {
        return R.layout.activity_withdraw
    }

    override fun initView() {
        super.initView()
        back.setOnClickListener(this)
        tv_right.setOnClickListener(this)
        tv_all_withdraw.setOnClickListener(this)
        tv_add_bank.setOnClickListener(this)
        bt_confirm_withdraw.setOnClickListener(this)
        tv_title.text = "钱包提现"
        tv_right.visibility = View.VISIBLE
        tv_right.text = "提现记录"

        // Places the cursor after any text already in the amount field.
        et_amount.setSelection(et_amount.text.toString().length)

        bt_confirm_withdraw.isEnabled = true

        // The buttons stay inert until this request succeeds and sets data.
        loadWithdrawHome()
    }

    /**
     * Runs on the main thread because it updates views. It changes only cardId and the card row;
     * hasBankCard and data.bankTxt keep their loaded values.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("SetTextI18n")
    fun bankCall(bean: BankBean) {
        cardId = bean.id
        bankBean = bean
        iv_bank_img.visibility = View.VISIBLE
        bean.bankIcon?.let { GlideHelper.loadFragmentImage(this@WithdrawActivity, iv_bank_img, it) }
        // The label is the bank name plus the last four characters of protoColNo, so "6222001234"
        // with bank "X" shows "X(1234)". protoColNo needs at least four characters and bank must
        // be non-null.
        tv_add_bank.text = bean.bank!!.name + "(" + bean.protoColNo.substring(
            bean.protoColNo.length - 4,
            bean.protoColNo.length
        ) + ")"
        tv_add_bank.setTextColor(
            ContextCompat.getColor(
                this@WithdrawActivity,
                R.color.c576B95
            )
        )
    }

    override fun onRefresh(str: String) {
        // Reloads the withdraw data after login or a refresh (a card bound) so balance and card state match.
        if (loginSuccessTag == str || refreshTag == str) {
            loadWithdrawHome()
        }
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.back -> {
                finish()
            }
            R.id.tv_add_bank -> {
                val intent: Intent
                // hasBankCard picks the card list page when a card exists and the bind page
                // otherwise, each with its own boolean extra.
                if (hasBankCard) {
                    intent = Intent(this, MyBankActivity::class.java)
                    intent.putExtra("tag", true)
                } else {
                    intent = Intent(this, BindCardActivity::class.java)
                    intent.putExtra("bindTag", true)
                }
                startActivity(intent)
            }
            R.id.bt_confirm_withdraw -> {
                // Nothing happens until the withdraw home has loaded. A null or empty bankTxt
                // means no card is bound; both checks guard the all-amount and record buttons too.
                if (!::data.isInitialized) return
                if (data.bankTxt == null || data.bankTxt == "") {
                    ToastUtil.showToast(this@WithdrawActivity, "请先绑定银行卡！")
                } else {
                    if (et_amount.text.toString().isNullOrEmpty() || et_amount.text.toString()
                            .toDouble() == 0.toDouble()
                    ) {
                        ToastUtil.showToast(this, "请输入提现金额！")
                    } else {
                        // The first attempt is unconfirmed, and the server may answer with code
                        // 998 to ask for a second confirmation.
                        submitWithdraw("false")
                    }
                }
            }
            R.id.tv_all_withdraw -> {
                if (!::data.isInitialized) return
                if (data.bankTxt == null || data.bankTxt == "") {
                    ToastUtil.showToast(this@WithdrawActivity, "请先绑定银行卡！")
                } else {
                    // Fills the field with the balance string exactly as the server sent it.
                    et_amount.text = Editable.Factory.getInstance().newEditable(data.balanceAmount)
                }
                // Runs in both branches, so the cursor always ends up after the text.
                et_amount.setSelection(et_amount.text.toString().length)
            }
            R.id.tv_right -> {
                if (!::data.isInitialized) return
                if (data.bankTxt == null || data.bankTxt == "") {
                    ToastUtil.showToast(this@WithdrawActivity, "请先绑定银行卡！")
                } else {
                    // recordUrl must be non-null; an empty URL opens nothing.
                    if (data.recordUrl!!.isNotEmpty()) {
                        AppUtils.openWebview(this, data.recordUrl!!, "", "")
                    }
                }
            }
        }
    }

    private fun loadWithdrawHome() {
        val params: MutableMap<String, String> = HashMap()
        // The same type "1" is sent again by submitWithdraw.
        params["type"] = "1"
        HttpUtil.getData("assets/withdrawHome", params, WithdrawBean::class.java)
            .subscribe(object : SimpleObserver<WithdrawBean>() {
                @SuppressLint("SetTextI18n", "NewApi")
                override fun onNext(entity: WithdrawBean) {
                    // Stored first so the click handlers see the new response even if a later step
                    // throws.
                    data = entity
                    // A null id keeps the previous cardId instead of resetting it.
                    entity.id?.let {
                        cardId = it
                    }
                    tv_dollar.text = entity.balanceAmount
                    // Newlines become <br/> so the line breaks survive the HTML conversion: "a\nb"
                    // becomes "a <br/>b".
                    val content = entity.content.toString()
                        .replace("\n", " <br/>", true)
                    tv_withdraw_tips.text = HtmlUtils.htmlToSpanned(content)
                    et_amount.hint = "0"
                    tv_lableBankCard.text = entity.lableBankCard
                    tv_withdrawFee.text = "手续费：${entity.withdrawFee}"
                    // A null or empty bankTxt means no card: the row shows the add prompt with no
                    // arrow, and the icon is hidden.
                    if (entity.bankTxt == null || entity.bankTxt == "") {
                        hasBankCard = false
                        tv_add_bank.text = "添加银行卡"
                        tv_add_bank.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                        iv_bank_img.visibility = View.GONE
                        tv_add_bank.setTextColor(
                            ContextCompat.getColor(
                                this@WithdrawActivity,
                                R.color.c576B95
                            )
                        )
                    } else {
                        // A bound card shows its icon and bankTxt with an enter arrow at the end,
                        // leading to the card list.
                        hasBankCard = true
                        iv_bank_img.visibility = View.VISIBLE
                        entity.bankIcon?.let {
                            GlideHelper.loadFragmentImage(
                                this@WithdrawActivity,
                                iv_bank_img,
                                it
                            )
                        }
                        tv_add_bank.text = entity.bankTxt
                        tv_add_bank.setTextColor(
                            ContextCompat.getColor(
                                this@WithdrawActivity,
                                R.color.c576B95
                            )
                        )
                        tv_add_bank.setCompoundDrawablesRelativeWithIntrinsicBounds(
                            0,
                            0,
                            R.mipmap.enter,
                            0
                        )
                    }
                    // The watcher gets the balance as a double, so balanceAmount must be non-null
                    // and numeric or this line throws.
                    et_amount.addTextChangedListener(
                        AmountTextWatcher(
                            et_amount,
                            data.balanceAmount!!.toDouble()
                        )
                    )
                }

                // Errors only show a toast. If the first load fails, data stays unset and the
                // guarded buttons do nothing.
                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@WithdrawActivity, e.message)
                }
            })
    }

    private fun submitWithdraw(confirm: String) {
        // The loading dialog is dismissed in onNext, onError and onFinish.
        showLoadingDialog("")
        val params: MutableMap<String, String> = HashMap()
        // The amount is sent exactly as typed; only cardId, type and confirm carry real values
        // besides it.
        params["amount"] = et_amount.text.toString()
        params["pwd"] = ""
        params["isOk"] = ""
        params["cardId"] = cardId.toString()
        params["provinceCode"] = ""
        params["cityCode"] = ""
        params["bankBranch"] = ""
        params["type"] = "1"
        params["withdrawCouponId"] = ""
        // "false" on the first submit; showConfirmDialog's confirm button resubmits with "true".
        params["confirm"] = confirm
        HttpUtil.postData("assets/withdraw", params, WithdrawConfirmBean::class.java)
            .subscribe(object : SimpleObserver<WithdrawConfirmBean>() {
                // Whenever SimpleObserver calls onFinish, this dismisses the loader and then opens
                // PwdLoginActivity.
                override fun onFinish() {
                    super.onFinish()
                    dismissLoadingDialog()
                    startActivity(Intent(this@WithdrawActivity, PwdLoginActivity::class.java))
                }

                @SuppressLint("SetTextI18n")
                override fun onNext(entity: WithdrawConfirmBean) {
                    dismissLoadingDialog()
                    finish()
                    ToastUtil.showToast(this@WithdrawActivity, "提现申请成功")
                }

                override fun onError(t: Throwable) {
                    dismissLoadingDialog()
                    // An ApiException carries the code and data read below; any other error, such
                    // as a network failure, only shows its message.
                    val e = t as? ApiException
                    // 998：需要用户二次确认提现
                    if (e != null && "998" == e.code) {
                        // For code 998, the exception's data is parsed as JSON into the title and
                        // content shown in the confirmation dialog.
                        val errorInfo = e.data
                        showConfirmDialog(GsonUtils.fromJson(errorInfo, WithdrawTipsBean::class.java))
                    } else {
                        ToastUtil.showToast(this@WithdrawActivity, t.message)
                    }
                }
            })
    }

    private fun showConfirmDialog(bean: WithdrawTipsBean) {
        // A null title is replaced with an empty string so setTitle's non-null assertion holds;
        // content has no such default and must be present.
        if (bean.title == null) {
            bean.title =""
        }
        // Assigned before show so both listeners can reach this instance through the field.
        dialog = PromptDialog(this)
            .setTitle(bean.title!!)
            .setContent(bean.content!!)
            .setRightButton(
                "确认提现",
                object : PromptDialog.ClickListener {
                    // Dismisses, then resubmits with the amount and cardId held at click time,
                    // which may differ from the first attempt if they changed in between.
                    override fun onClick() {
                        if (dialog.isShowing) dialog.dismiss()
                        submitWithdraw("true")
                    }
                })
            .setLeftButton("取消", object : PromptDialog.ClickListener {
                // Cancelling only closes the dialog; no request is sent.
                override fun onClick() {
                    if (dialog.isShowing) dialog.dismiss()
                }
            })
        dialog.show()
    }
}
