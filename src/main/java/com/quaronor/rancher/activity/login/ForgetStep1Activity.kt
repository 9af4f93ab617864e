/*
 * First step of resetting a forgotten login password: the user enters a phone number, a picture
 * captcha and an SMS code. Typing an 11-character phone number loads the captcha image. Tapping
 * send posts the phone and captcha to user/resetPassword and, on success, starts a 60-second
 * countdown on the send button. Tapping next posts the SMS code and captcha to
 * user/getBackPassword2 and opens ForgetPwdStep2Activity. countdownTool is lateinit and is created
 * in initListeners, so that must run before a send request can succeed.
 */
package com.quaronor.rancher.activity.login

import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.BaseBean
import com.quaronor.rancher.bean.LoginBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleCountDownTimer
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import unnamed.BaseEventActivity
import com.quaronor.rancher.UrlConfig
import unnamed.PathConfig

/**
 * 重置登录密码 第一步
 * 获取验证码
 */
class ForgetStep1Activity : BaseEventActivity(), View.OnClickListener {
    /**
     * Created in initListeners; a message whose what is 1 reloads the captcha after the toast.
     */
    private var handler: Handler? = null
    private lateinit var countdownTool: SimpleCountDownTimer
    private lateinit var errorMsg: String
    /**
     * Any event finishes the screen; eventName is not inspected.
     */
    override fun onRefresh(eventName: String) {
        finish()
    }

    override fun getLayoutId() = R.layout.activity_forget_step1

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).run {
            text = "重置登录密码"
        }
        findViewById<LinearLayout>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<ImageView>(R.id.iv_code_switch1).setOnClickListener(this)
        findViewById<Button>(R.id.bt_next).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_send_code).setOnClickListener(this)
        findViewById<EditText>(R.id.et_res_tel).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // This runs after every edit, and the captcha loads each time the length is exactly
            // 11. For example, typing the 11th digit loads it, a 12th digit does not, and deleting
            // back to 11 loads it again.
            override fun afterTextChanged(s: Editable?) {
                if (findViewById<EditText>(R.id.et_res_tel).text.length == 11) {
                    loadCaptcha()
                }
            }
        })
    }

    /**
     * 加载图形验证码
     */
    fun loadCaptcha() {
        // The phone is trimmed here, while the watcher's length check uses the untrimmed text. For
        // input 13800000000 the query becomes "?phone=13800000000&appVersion=" + version +
        // "&client=Android".
        val parameter = "?phone=" + findViewById<EditText>(R.id.et_res_tel).text.toString().trim()
        val parameters = parameter + "&appVersion=" + AppInfo.getVersionName() + "&client=Android"
        // The URL is captchaHost + captcha path + query, and each call issues a new load into
        // iv_code_switch1; tapping the image calls this again.
        GlideHelper.loadImageNoCache(
            this, findViewById<ImageView>(R.id.iv_code_switch1),
            UrlConfig.INSTANCE.captchaHost + PathConfig.getCaptchaPath() + parameters
        )
    }

    override fun initListeners() {
        super.initListeners()

        val tv_send_code = findViewById<TextView>(R.id.tv_send_code)
        // 60000 ms in total with 1000 ms ticks, so 60 one-second ticks drive tv_send_code's text
        // and colours.
        countdownTool = SimpleCountDownTimer(
            this, 60000, 1000, tv_send_code, R.color.color_fff, R.color.color_fff, R.color.cCCCCCC,
            R.color.c00CC9F
        )

        handler = object : Handler() {
            override fun handleMessage(msg: Message?) {
                super.handleMessage(msg)
                ToastUtil.showToast(this@ForgetStep1Activity,errorMsg)
                if (msg != null && msg.what == 1) {
                   loadCaptcha()
                }
            }
        }
    }

    override fun onClick(v: View?) {
        // A null view or an id not listed here is ignored.
        when (v?.id) {
            R.id.iv_code_switch1 -> loadCaptcha()
            R.id.bt_next -> verifyResetCode()
            R.id.tv_send_code -> requestSmsCode()
            R.id.back1 -> finish()
            R.id.tv_login -> {
                startActivity(Intent(this, PwdLoginActivity::class.java))
                finish()
            }
        }
    }

    /**
     * 获取验证码
     */
    private fun requestSmsCode() {
        // Only emptiness is checked here, not the 11-character length that triggers the captcha.
        if (findViewById<EditText>(R.id.et_res_tel).text.toString().length == 0) {
            ToastUtil.showToast(this,"请输入手机号")
            return
        }
        showLoadingDialog("")
        // The stored user token is overwritten with an empty string before the request is sent,
        // whatever its outcome.
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "")
        val map = HashMap<String, String>()
        findViewById<EditText>(R.id.et_res_tel).run {
            map.put("phone", text.toString())
        }
        findViewById<EditText>(R.id.et_res_code).run {
            map.put("capImgCode", text.toString())
        }
        // The observer is typed as Any, so the response body is not read; any onNext counts as
        // success.
        HttpUtil.postData("user/resetPassword", map, BaseBean::class.java)
            .subscribe(object : SimpleObserver<Any>() {
                override fun onNext(model: Any) {
                    dismissLoadingDialog()
                    // The countdown starts only after a successful response; on error only the
                    // message is shown.
                    countdownTool.start()
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@ForgetStep1Activity,e.message.toString())
                }
            })
    }

    /**
     * 验证图形验证码和短信验证码
     */
    private fun verifyResetCode() {
        // The three fields are checked in order and the first empty one is reported. The phone is
        // required here but is not put into the request map below.
        if (findViewById<EditText>(R.id.et_res_tel).text.toString().length == 0) {
            ToastUtil.showToast(this,"请输入手机号")
            return
        }
        if (findViewById<EditText>(R.id.et_res_code).text.toString().length == 0) {
            ToastUtil.showToast(this,"请输入图形验证码")
            return
        }
        if (findViewById<EditText>(R.id.et_send_code1).text.toString().length == 0) {
            ToastUtil.showToast(this,"请输入短信验证码")
            return
        }
        val map = HashMap<String, String>()
        findViewById<EditText>(R.id.et_send_code1).run {
            map.put("verifyCode", text.toString())
        }
        findViewById<EditText>(R.id.et_res_code).run {
            map.put("capImgCode", text.toString())
        }
        showLoadingDialog("")
        // iOThreadObserver() is composed here, whereas requestSmsCode subscribes to postData
        // directly.
        HttpUtil.postData("user/getBackPassword2", map, LoginBean::class.java)
            .compose(iOThreadObserver())
            .subscribe(object : SimpleObserver<LoginBean>() {
                override fun onNext(t: LoginBean) {
                    dismissLoadingDialog()
                    // This screen is not finished, so it stays on the back stack behind step 2.
                    val intent = Intent(this@ForgetStep1Activity, ForgetPwdStep2Activity::class.java)
                    startActivity(intent)
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(this@ForgetStep1Activity, e.message)
                }

            })
    }
}
