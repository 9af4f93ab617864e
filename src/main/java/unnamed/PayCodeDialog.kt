/*
 * Payment confirmation dialog that shows the bank icon, bank name, amount and phone number given
 * to the constructor. It asks for an SMS code and hands that code to the confirm or cancel
 * listener. A one-minute countdown on the resend button starts with the views. Tapping resend
 * posts the stored user token, app version and client name, and restarts the countdown only when
 * that request succeeds. Both listeners must be set before their buttons are tapped, because the
 * click handlers dereference them with !!.
 */
package unnamed

import android.content.Context
import android.graphics.Bitmap
import android.text.format.DateUtils
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.BaseBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.SimpleCountDownTimer
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.ToastUtil

class PayCodeDialog(context: Context, private val bankIcon: Bitmap?, private val bankName: String?, private val payMoney: String?, private val phone: String?) : BaseDialog(context) {
    private var cancelListener: OnPairCallback? = null
    private var confirmListener: OnPairResultListener? = null
    /**
     * Assigned only in initViews, so reading it or resending before the views are initialised
     * throws for an uninitialised lateinit property.
     */
    lateinit var countdownTool: SimpleCountDownTimer

    override fun getLayoutId(): Int {
        return R.layout.dialog_pay_layout
    }

    fun setCancelListener(listener: OnPairCallback) {
        cancelListener = listener
    }

    fun setConfirmListener(listener: OnPairResultListener) {
        confirmListener = listener
    }

    fun getConfirmListener(): OnPairResultListener? {
        return confirmListener
    }

    fun getCancelListener(): OnPairCallback? {
        return cancelListener
    }

    override fun initViews() {
        findViewById<TextView>(R.id.tv_bank_code).text = bankName
        findViewById<TextView>(R.id.tv_pay_money).text = "支付￥$payMoney"
        findViewById<TextView>(R.id.tv_tel_prompt).text = "交易需要短信确认，验证码已发送至${phone}"
        // Runs 60000 ms in 1000 ms steps on tv_send_code5, giving sixty one-second ticks.
        countdownTool = SimpleCountDownTimer(context, DateUtils.MINUTE_IN_MILLIS, DateUtils.SECOND_IN_MILLIS, findViewById(R.id.tv_send_code5), R.color.color_fff, R.color.color_fff, R.drawable.shape_gray_click_timer, R.drawable.shape_gray_unclick_timer)
        findViewById<TextView>(R.id.tv_ok).setOnClickListener {
            if (findViewById<EditText>(R.id.et_code).text.toString().isEmpty()) {
                ToastUtil.showToast(context, "请输入验证码！")
                return@setOnClickListener
            }
            // The first argument is always an empty string. The entered code, already checked to
            // be non-empty, goes in the second.
            confirmListener!!.onPair("", findViewById<EditText>(R.id.et_code).text.toString())
        }
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            // Cancel does no check, so the code passed here may be empty.
            cancelListener!!.onPair("", findViewById<EditText>(R.id.et_code).text.toString())
        }
        findViewById<TextView>(R.id.tv_send_code5).setOnClickListener {
            requestResendCode()
        }
        // The countdown starts right away, matching the prompt text that says a code has already
        // been sent.
        countdownTool.start()
        findViewById<ImageView>(R.id.iv_bank_icon).setImageBitmap(bankIcon)
    }

    /**
     * Reads the field again on each access, untrimmed, so it can be empty.
     */
    val inputCode: String
        get() = findViewById<EditText>(R.id.et_code).text.toString()

    private fun requestResendCode() {
        val map: MutableMap<String, String> = HashMap()
        map["token"] = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
        map["appVersion"] = AppInfo.getVersionName()
        map["client"] = "Android"
        HttpUtil.postData("assets/recharge/fuiou/resend", map, BaseBean::class.java).subscribe(object : SimpleObserver<BaseBean>() {
            override fun onNext(t: BaseBean) {
                countdownTool.start()
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(context, e.message.toString())
            }
        })
    }
}
