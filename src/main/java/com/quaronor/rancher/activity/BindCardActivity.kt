/*
 * Binds a bank card in two server round trips to user/bindCard. initView fills the card and phone
 * from an optional maps extra, sets up the 60-second resend countdown and calls loadAuthInfo. That
 * response stores userInfo and decides whether the name and ID card are shown read-only or typed
 * in. The send-code button posts reqStep 1 and starts the countdown on success. The bind button
 * posts reqStep 2 with the entered verification code, then finishes and posts an EventBus string
 * chosen from the hasTag and bindTag extras; both submits return silently until userInfo has
 * arrived.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.text.Editable
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.BaseBean
import com.quaronor.rancher.bean.UserInfoBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.SimpleCountDownTimer
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_bind_card2.*
import org.greenrobot.eventbus.EventBus
import unnamed.BaseEventActivity

/**
 * 绑定银行卡
 */
class BindCardActivity : BaseEventActivity(), View.OnClickListener {

    override fun onRefresh(str: String) {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_bind_card2
    }

    /**
     * Read only in the reqStep 2 success path, through isBindTag, to pick the posted event when no
     * hasTag extra was given.
     */
    private var bindTag: Boolean = false
    private var extraMaps: Map<String, String>? = null
    lateinit var userInfo: UserInfoBean
    /**
     * Taken from the maps extra and sent with both steps, but only when non-empty, so requests
     * without it omit the key entirely.
     */
    private var bindCardId: String? = null
    private lateinit var countdownTool: SimpleCountDownTimer
    var tag: String? = null
    private var pendingValue = ""

    /**
     * bindCowKey is one of the event strings posted after a successful bind; hasTagKey is the
     * extra name whose value, when present, is posted instead.
     */
    companion object StateKeys {
        val bindCowKey = "bind_cow"
        val hasTagKey = "hasTag"
    }

    override fun initView() {
        super.initView()
        tv_title.text = "绑定银行卡"

        // The hasExtra guards keep the defaults, false and null, when an extra is absent.
        if (intent.hasExtra("bindTag")) {
            bindTag = intent.getBooleanExtra("bindTag", false)
        }
        if (intent.hasExtra(hasTagKey)) {
            tag = intent.getStringExtra(hasTagKey)
        }
        if (intent.hasExtra("maps")) {
            // Unchecked cast: a Serializable extra that is not a Map throws ClassCastException
            // here. Keys other than cardNo, phone and bindCardId are ignored.
            extraMaps = intent.getSerializableExtra("maps") as Map<String, String>
            for (key in extraMaps!!.keys) {
                val value = extraMaps!![key]
                // A supplied card number is locked so both requests send exactly that number, and
                // the grey text marks it as read-only.
                if ("cardNo" == key) {
                    tv_bind_card.setText(Editable.Factory.getInstance().newEditable(value.toString()))
                    tv_bind_card.isEnabled = false
                    tv_bind_card.setTextColor(resources.getColor(R.color.c666666))
                }

                if ("phone" == key) {
                    tv_bind_tel.setText(Editable.Factory.getInstance().newEditable(value.toString()))
                }
                if ("bindCardId" == key) {
                    bindCardId = value
                }
            }
        }
        tv_right.text = AppPrefs.getInstance().getString(AppPrefs.keyBindCardLabel)
        tv_right.visibility = View.VISIBLE
        tv_right.setOnClickListener(View.OnClickListener {
            val href = AppPrefs.getInstance().getString(AppPrefs.keyBindCardUrl)
            AppUtils.openWebview(this, href, "", "")
        })

        back.setOnClickListener(this)
        bt_bind_card.setOnClickListener(this)
        tv_send_code.setOnClickListener(this)

        // Counts down 60000 ms in 1000 ms ticks on the send-code view; it is started only from a
        // successful reqStep 1 response.
        this.countdownTool = SimpleCountDownTimer(
            this,
            60 * 1000,
            1000,
            tv_send_code,
            R.color.color_fff,
            R.color.color_fff,
            R.drawable.shape_btn_select_rectangle,
            R.drawable.shape_btn_unselect_rectangle
        )

        // Until this response lands, userInfo is uninitialised and both submit methods return
        // early without a message.
        loadAuthInfo()
    }

    override fun onClick(v: View?) {

        // bt_bind_card runs submitVerifyCode, which performs the bind with reqStep 2, while
        // tv_send_code runs submitBindCard, which requests the code with reqStep 1.
        when (v?.id) {
            R.id.back -> {
                finish()
            }
            R.id.bt_bind_card -> {
                submitVerifyCode()
            }
            R.id.tv_send_code -> {
                submitBindCard()
            }
        }
    }

    //发送绑定
    private fun submitBindCard() {

        // The edit fields are checked only when visible, which loadAuthInfo makes them only when
        // no stored name and ID card exist.
        if (et_name.visibility == View.VISIBLE && et_name.text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请输入姓名");
            return;
        }


        if (et_card_id.visibility == View.VISIBLE && et_card_id.text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请输入身份证");
            return;
        }

        if (tv_bind_card.text.isEmpty()) {
            ToastUtil.showToast(this, "请输入银行卡")
            return
        }

        if (tv_bind_tel.text.isEmpty()) {
            ToastUtil.showToast(this, "请输入预留手机号")
            return
        }

        var name: String
        var cardId: String

        // Requires userInfo from loadAuthInfo, so a tap before that response arrives does nothing;
        // a null name or identityCard throws on the !!. With a stored name or ID card the read-only
        // server values are sent, as shown; otherwise the typed ones.
        if (!::userInfo.isInitialized) return
        if (!userInfo.trueName!!.isEmpty() || !userInfo.identityCard!!.isEmpty()) {
            name = tv_name.text.toString()
            cardId = tv_card_id.text.toString()
        } else {
            name = et_name.text.toString()
            cardId = et_card_id.text.toString()
        }

        val maps = HashMap<String, String>()
        maps["cardNo"] = tv_bind_card.text.toString()
        maps["phoneNo"] = tv_bind_tel.text.toString()
        // Step 1 asks the server to send the verification code, so no verifycode is included yet.
        maps["reqStep"] = "1"
        maps["trueName"] = name
        maps["idCard"] = cardId

        // For example a bindCardId of null or an empty string leaves the key out of the request.
        if (bindCardId != null && bindCardId?.isNotEmpty() == true) {
            if (bindCardId != null) {
                maps["bindCardId"] = bindCardId!!
            }
        }

        showLoadingDialog("")
        HttpUtil.postData(
            "user/bindCard",
            maps,
            BaseBean::class.java
        ).subscribe(object : SimpleObserver<BaseBean>() {
            override fun onFinish() {
                super.onFinish()
                dismissLoadingDialog()
                startActivity(Intent(this@BindCardActivity, PwdLoginActivity::class.java))
            }

            // Success starts the 60-second countdown on tv_send_code, so the send-code view is not
            // ready for reuse until it ends.
            override fun onNext(t: BaseBean) {
                dismissLoadingDialog()
                countdownTool.start();
                ToastUtil.showToast(this@BindCardActivity, "发送成功")
            }

            override fun onError(e: Throwable) {
                dismissLoadingDialog()
                ToastUtil.showToast(this@BindCardActivity, e.message)
            }
        })
    }

    //执行绑定
    private fun submitVerifyCode() {

        if (et_name.visibility == View.VISIBLE && et_name.text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请输入姓名");
            return;
        }

        if (et_card_id.visibility == View.VISIBLE && et_card_id.text.toString().isEmpty()) {
            ToastUtil.showToast(this, "请输入身份证");
            return;
        }

        if (tv_bind_card.text.isEmpty()) {
            ToastUtil.showToast(this, "请输入银行卡")
            return
        }

        if (tv_bind_tel.text.isEmpty()) {
            ToastUtil.showToast(this, "请输入预留手机号")
            return
        }

        if (tv_bind_tel.text.isEmpty()) {
            ToastUtil.showToast(this, "请输入预留手机号")
            return
        }

        if (et_res_code.text.isEmpty()) {
            ToastUtil.showToast(this, "请输入验证码")
            return
        }
        // Same card, phone and bindCardId fields as step 1, plus the typed verifycode and reqStep
        // 2.
        val maps = HashMap<String, String>()
        maps["cardNo"] = tv_bind_card.text.toString()
        maps["phoneNo"] = tv_bind_tel.text.toString()
        if (bindCardId != null && bindCardId?.isNotEmpty() == true) {
            if (bindCardId != null) {
                maps["bindCardId"] = bindCardId!!
            }
        }
        maps["verifycode"] = et_res_code.text.toString()
        maps["reqStep"] = "2"

        if (!::userInfo.isInitialized) return
        // This condition is the negation of loadAuthInfo's both-empty test, so it reads whichever
        // pair of views that method made visible. For example, a stored name with an empty ID card
        // sends the read-only texts, including the empty ID.
        if (!userInfo.trueName!!.isEmpty() || !userInfo.identityCard!!.isEmpty()) {
            maps["trueName"] = tv_name.text.toString()
            maps["idCard"] = tv_card_id.text.toString()
        } else {
            maps["trueName"] = et_name.text.toString()
            maps["idCard"] = et_card_id.text.toString()
        }

        HttpUtil.postData(
            "user/bindCard",
            maps,
            BaseBean::class.java
        ).subscribe(object : SimpleObserver<BaseBean>() {
            override fun onFinish() {
                super.onFinish()
                dismissLoadingDialog()
                startActivity(Intent(this@BindCardActivity, PwdLoginActivity::class.java))
            }

            override fun onNext(t: BaseBean) {
                // tag starts as null and is replaced only by the hasTag extra, so without that
                // extra the null branch posts bindCowKey or refreshTag according to bindTag;
                // otherwise tag itself is posted.
                val event: String? = when (tag) {
                    null -> {
                        this@BindCardActivity.finish()
                        when (isBindTag()) {
                            false -> bindCowKey
                            true -> BaseEventActivity.refreshTag
                        }
                    }

                    else -> {
                        this@BindCardActivity.finish()
                        tag
                    }
                }
                // For example, bindTag true with no hasTag extra finishes the screen and posts
                // refreshTag, while a hasTag extra of "x" posts "x" whatever bindTag is.
                EventBus.getDefault().post(event)
            }

            // Falls back to a fixed message when the error carries no text; step 1 passes
            // e.message to the toast as it is.
            override fun onError(e: Throwable) {
                if (e.message != null) {
                    ToastUtil.showToast(this@BindCardActivity, e.message)
                } else {
                    ToastUtil.showToast(this@BindCardActivity, "绑卡异常")
                }
            }
        })
    }

    fun isBindTag(): Boolean {
        return bindTag
    }

    private fun loadAuthInfo() {
        HttpUtil.getData(
            "user/getAuthInfo",
            HashMap<String, String>(),
            UserInfoBean::class.java
        ).subscribe(object : SimpleObserver<UserInfoBean>() {
            override fun onFinish() {
                super.onFinish()
                startActivity(Intent(this@BindCardActivity, PwdLoginActivity::class.java))
            }

            override fun onNext(data: UserInfoBean) {
                userInfo = data
                tv_name.text = data.trueName
                tv_card_id.text = data.identityCard
                // Editable fields appear only when both stored values are empty. If either one is
                // set, both read-only views are shown, so a missing value stays blank and cannot
                // be typed. A null trueName or identityCard throws on the !! after the texts are
                // set but before any visibility changes.
                if (data.trueName!!.isEmpty() && data.identityCard!!.isEmpty()) {
                    et_name.visibility = View.VISIBLE
                    et_card_id.visibility = View.VISIBLE
                } else {
                    tv_name.visibility = View.VISIBLE
                    tv_card_id.visibility = View.VISIBLE
                }
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(this@BindCardActivity, e.message)
            }
        })
    }
}
