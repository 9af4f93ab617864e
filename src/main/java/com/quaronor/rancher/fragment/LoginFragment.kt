/*
 * Password login screen hosted by PwdLoginActivity, which it casts its activity to in several
 * places. Two text watchers enable the login button and post the host's content tag to EventBus on
 * every edit. login() checks the fields and posts the credentials to "user/login". On success it
 * stores the token and account, then after a delay posts login-success and refresh events. An
 * error body whose errorCount reaches 3 reveals a captcha row, which refreshCaptcha fills.
 */
package com.quaronor.rancher.fragment

import android.content.Intent
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.ForgetStep1Activity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.LoginBean
import com.quaronor.rancher.bean.RegistData
import com.quaronor.rancher.exception.ApiException
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.GsonUtils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.fragment_login.*
import org.greenrobot.eventbus.EventBus
import unnamed.BaseEventActivity
import unnamed.InterstitialManager
import com.quaronor.rancher.UrlConfig
import unnamed.PathConfig

class LoginFragment : BaseFragment(), View.OnClickListener {

    /**
     * Exposed through getHandler, and used to run the delayed success steps after login.
     */
    private val handler = object : Handler() {}

    /**
     * Each time the fragment is hidden, any non-empty phone number held by the host activity is
     * copied into the phone field.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            if (activity!! != null) {
                if ((activity as PwdLoginActivity).getTel()?.length!! > 0) {
                    et_res_tel.setText(Editable.Factory.getInstance().newEditable((activity as PwdLoginActivity).getTel()))
                }
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_login
    }

    override fun initView() {
        super.initView()
        login.setOnClickListener(this)
        tv_forget.setOnClickListener(this)
        iv_code_switch.setOnClickListener(this)
        iv_lg_del.setOnClickListener(this)
        // The button starts disabled, and only the two watchers below turn it on.
        login.isEnabled = false
        et_res_tel.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // A non-empty phone enables login once a password exists, with no length check here.
            // Clearing the phone hides the captcha row and empties the captcha and password
            // fields. Emptying the password fires the password watcher, which keeps login
            // disabled.
            override fun afterTextChanged(s: Editable) {
                if (s.toString().isNotEmpty()) {
                    iv_lg_del.visibility = View.VISIBLE
                    if (et_res_pwd.text.isNotEmpty()) {
                        login.isEnabled = true
                    }
                } else {
                    iv_lg_del.visibility = View.GONE
                    login.isEnabled = false
                    ll_res_code.visibility = View.GONE
                    et_res_code.text = Editable.Factory.getInstance().newEditable("")
                    et_res_pwd.text = Editable.Factory.getInstance().newEditable("")
                }
                EventBus.getDefault().post((activity!! as PwdLoginActivity).getContentLTag())
            }
        })
        et_res_pwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Both lengths are required: an 11-digit phone with "abc123" enables login, while
                // a 10-digit phone or a 5-character password does not.
                login.isEnabled = et_res_pwd.text.length >= 6 && et_res_tel.length() == 11
                EventBus.getDefault().post((activity!! as PwdLoginActivity).getContentLTag())
            }
        })
    }

    fun getHandler(): Handler {
        return handler
    }

    /**
     * Each check shows a toast and stops, in this order: phone, password, then the captcha only
     * while its row is visible.
     */
    private fun login() {
        if (et_res_tel.text.toString().isEmpty()) {
            ToastUtil.showToast(activity!!, "请输入手机号")
            return
        }
        if (et_res_pwd.text.toString().isEmpty()) {
            ToastUtil.showToast(activity!!, "请输入密码")
            return
        }
        if (ll_res_code.visibility == View.VISIBLE) {
            if (et_res_code.text.toString().isEmpty()) {
                ToastUtil.showToast(activity!!, "请输入图形验证码")
                return
            }
        }
        val map = HashMap<String, String>()
        map["account"] = et_res_tel.text.toString()
        map["password"] = et_res_pwd.text.toString()
        map["deviceToken"] = AppPrefs.getInstance().getString(AppPrefs.keyDeviceToken)
        map["equipment"] = ""
        // The captcha key is sent only when the row is shown and filled, so earlier attempts carry
        // no capImgCode.
        if (ll_res_code.visibility == View.VISIBLE)
            if (et_res_code.text.toString().isNotEmpty())
                map["capImgCode"] = et_res_code.text.toString()
        showLoadingDialog("")
        // bindToLifecycle ties the request to the fragment's lifecycle, so results are not
        // delivered to it after teardown.
        HttpUtil.postData("user/login", map, LoginBean::class.java)
            .compose(this.bindToLifecycle())
            .subscribe(object : SimpleObserver<LoginBean>() {

                override fun onNext(loginBean: LoginBean) {
                    // Token and typed account are saved at once, before the delayed block
                    // dismisses the dialog and fires the events.
                    AppPrefs.getInstance().putString(AppPrefs.keyUserToken, loginBean.token)
                    AppPrefs.getInstance().putString(AppPrefs.keyUserAccount, et_res_tel.text.toString())

                    InterstitialManager.showInterstitial(activity!!, "0")

                    // The loading dialog stays up for 1000 ms after the token is saved. The login
                    // success tag is always posted before the refresh tag (which closes the login page).
                    handler.postDelayed({
                        dismissLoadingDialog()
                        EventBus.getDefault().post(BaseEventActivity.loginSuccessTag)
                        EventBus.getDefault().post(BaseEventActivity.refreshTag)
                    }, 1000)
                }

                override fun onError(throwable: Throwable) {
                    dismissLoadingDialog()
                    // The server's response body is read from the ApiException's data, so errors
                    // are assumed to be of that type.
                    var msg = (throwable as ApiException).data
                    msg = msg.replace("token=", "token=1")

                    // Only bodies mentioning errorCount are parsed. For example, errorCount 2 only
                    // shows the message, while 3 or more also shows the captcha row and loads a
                    // fresh image.
                    if (msg.contains("errorCount")) {
                        val info = GsonUtils.fromJson(msg, LoginBean::class.java)
                        ToastUtil.showToast(activity!!, throwable.message.toString())
                        if (info != null && info.errorCount >= 3) {
                            ll_res_code.visibility = View.VISIBLE
                            refreshCaptcha()
                        }
                    } else {
                        ToastUtil.showToast(activity!!, throwable.message)
                    }

                }
            })
    }

    fun refreshCaptcha() {
        // The phone is trimmed so stray spaces do not reach the captcha request, and app version
        // and client are appended as query parameters.
        val query = "?phone=" + et_res_tel!!.text.toString().trim() +
                "&appVersion=" + AppInfo.getVersionName() +
                "&client=Android"

        // Loaded without cache, so each call fetches a new image. The image view is also the click
        // target that calls this again.
        GlideHelper.loadImageNoCache(
            activity!!,
            iv_code_switch,
            UrlConfig.INSTANCE.captchaHost + PathConfig.getCaptchaPath() + query
        )

    }

    /**
     * Setting the text fires the phone watcher, so the button state and delete icon update as if
     * the number were typed.
     */
    fun setPhone(phone: String) {
        et_res_tel.setText(Editable.Factory.getInstance().newEditable(phone))
    }

    /**
     * True when either field has text; false when the synthetic view reference is null, for
     * example before the view exists.
     */
    fun hasInput(): Boolean {
        return if (et_res_tel != null) {
            !(et_res_tel.text.toString().isEmpty() && et_res_pwd.text.toString().isEmpty())
        } else {
            false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.tv_forget -> {
                // Clearing the password fires its watcher and disables login before the reset flow
                // opens.
                et_res_pwd.setText("")
                val intent = Intent(activity!!, ForgetStep1Activity::class.java)
                startActivity(intent)
            }
            R.id.login -> {
                login()
            }
            R.id.iv_code_switch -> refreshCaptcha()
            // The tag is posted first, then emptying the phone triggers the watcher's full reset
            // of password, captcha and button.
            R.id.iv_lg_del -> {
                EventBus.getDefault().post((activity!! as PwdLoginActivity).getContentLTag())
                et_res_tel.text = Editable.Factory.getInstance().newEditable("")
            }
            else -> {}
        }
    }

    /**
     * Shows the label from the registration data on the login button.
     */
    fun setLoginLabel(dataBean: RegistData) {
        login.text = dataBean.loginLable
    }
}
