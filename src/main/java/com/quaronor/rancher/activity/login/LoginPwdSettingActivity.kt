/*
 * Changes the logged-in user's password. The form collects the old password and the new one twice,
 * validates them and posts all three to user/updateUserPassword. On success it calls logout, which
 * posts the app version and stored token to user/logout, then closes the screen and opens
 * PwdLoginActivity. The submit button is disabled while the change request is in flight and is
 * re-enabled only on error. initView sets the title and wires the back and submit buttons.
 */
package com.quaronor.rancher.activity.login

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.BaseBean
import com.quaronor.rancher.bean.LoginBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import unnamed.BaseActivity

/**
 * 修改登录密码
 */
class LoginPwdSettingActivity : BaseActivity() {
    /**
     * The empty checks run in the order old, new, repeated; the first empty field shows its own
     * toast and returns without sending anything.
     */
    private fun onSubmitClick() {
        findViewById<EditText>(R.id.et_old_pwd).run {
            if (text.toString().length == 0) {
                ToastUtil.showToast(this@LoginPwdSettingActivity,"请输入旧密码")
                return
            }
        }
        findViewById<EditText>(R.id.et_new_pwd).run {
            if (text.toString().length == 0) {
                ToastUtil.showToast(this@LoginPwdSettingActivity,"请输入新密码")
                return
            }
        }
        findViewById<EditText>(R.id.et_new_pwd_again).run {
            if (text.toString().length == 0) {
                ToastUtil.showToast(this@LoginPwdSettingActivity,"请再次输入新密码")
                return
            }
        }
        // This is exact string equality between the repeat and the new password; the old password
        // is not compared with either.
        if (findViewById<EditText>(R.id.et_new_pwd_again).text.toString().equals(findViewById<EditText>(R.id.et_new_pwd).text.toString())) {
            showLoadingDialog("")
            val map = HashMap<String, String>()
            findViewById<EditText>(R.id.et_old_pwd).run {
                map.put("oldPassword",text.toString())
            }
            findViewById<EditText>(R.id.et_new_pwd).run {
                map.put("newPassword",text.toString())
            }
            findViewById<EditText>(R.id.et_new_pwd_again).run {
                map.put("confirmPassword",text.toString())
            }
            // The button is disabled before the request so repeated taps cannot resend it; only
            // onError turns it back on.
            findViewById<Button>(R.id.bt_next).run {
                isEnabled = false
            }
            HttpUtil.postData("user/updateUserPassword", map, LoginBean::class.java)
                .compose(iOThreadObserver())
                .subscribe(object : SimpleObserver<LoginBean>() {
                    override fun onNext(t: LoginBean) {
                        dismissLoadingDialog()
                        logout()
                    }
                    override fun onFinish() {
                        super.onFinish()
                        dismissLoadingDialog()
                        startActivity(Intent(this@LoginPwdSettingActivity, PwdLoginActivity::class.java))
                    }
                    override fun onError(e: Throwable) {
                        dismissLoadingDialog()
                        findViewById<Button>(R.id.bt_next).run {
                            isEnabled = true
                        }
                        ToastUtil.showToast(this@LoginPwdSettingActivity,e.message)
                    }
                })
        } else {
            ToastUtil.showToast(this@LoginPwdSettingActivity,"两次密码不一致")
        }
    }
    /**
     * The saved token is read from AppPrefs and sent with the app version. Closing the screen and
     * navigating happen only in onNext; on error only a toast is shown and the screen stays open.
     */
    fun logout() {
        val map = HashMap<String, String>()
        map.put("appVersion", AppInfo.getVersionName())
        val saveToken = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
        map.put("token", saveToken)
        HttpUtil.postData("user/logout", map, BaseBean::class.java).subscribe(object :
            SimpleObserver<BaseBean>() {
            override fun onNext(t: BaseBean) {
                // finish only schedules the close, so the toast and startActivity after it still
                // run.
                finish()
                ToastUtil.showToast(this@LoginPwdSettingActivity,"修改成功")
                startActivity(Intent(this@LoginPwdSettingActivity, PwdLoginActivity::class.java))
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(this@LoginPwdSettingActivity,e.message)
            }
        })
    }

    override fun getLayoutId() = R.layout.activity_login_pwd_setting

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).run {
            text = "修改密码"
        }
        findViewById<LinearLayout>(R.id.back).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<Button>(R.id.bt_next).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onSubmitClick()
            }
        })

    }

}
