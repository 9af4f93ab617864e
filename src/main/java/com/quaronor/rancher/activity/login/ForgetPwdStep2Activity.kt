/*
 * Second step of resetting a forgotten login password. The screen collects a new password twice,
 * checks that both are filled in and equal, then posts them to user/getBackPassword3. On success
 * it shows a toast, opens PwdLoginActivity and finishes itself. On failure it shows the error
 * message and stays open so the user can retry. initListeners wires the back and next buttons to
 * onClick, sets the title and shows a stored hint text.
 */
package com.quaronor.rancher.activity.login

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.Register2Bean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import unnamed.BaseActivity

/**
 * 重置登录密码 下一步
 */
class ForgetPwdStep2Activity : BaseActivity(),  View.OnClickListener {
    /**
     * The checks run in order and stop at the first failure: empty new password, then empty
     * confirmation, then mismatch. A request is sent only when all three pass. Here et_tel holds
     * the new password and et_res_code_f holds its confirmation.
     */
    private fun onSubmitClick() {
        findViewById<EditText>(R.id.et_tel).run {
            if (text.toString().length == 0) {
                ToastUtil.showToast(this@ForgetPwdStep2Activity,"请输入密码")
                return
            }
        }
        findViewById<EditText>(R.id.et_res_code_f).run {
            if (text.toString().length == 0) {
                ToastUtil.showToast(this@ForgetPwdStep2Activity,"请再次确认密码")
                return
            }
        }
        // The comparison is exact string equality, so "abc" and "abc " differ and show the
        // mismatch toast.
        if (findViewById<EditText>(R.id.et_tel).text.toString().equals(findViewById<EditText>(R.id.et_res_code_f).text.toString())) {
            val map = HashMap<String, String>()
            findViewById<EditText>(R.id.et_tel).run {
                map.put("newPassword",text.toString())
            }
            findViewById<EditText>(R.id.et_res_code_f).run {
                map.put("confirmPassoword",text.toString())
            }
            // The dialog is dismissed in both onNext and onError, so it closes on either outcome.
            showLoadingDialog("")
            HttpUtil.postData("user/getBackPassword3", map, Register2Bean::class.java)
                .subscribe(object : SimpleObserver<Register2Bean>() {
                    override fun onNext(t: Register2Bean) {
                        dismissLoadingDialog()
                        ToastUtil.showToast(this@ForgetPwdStep2Activity,"修改成功")
                        startActivity(Intent(this@ForgetPwdStep2Activity,PwdLoginActivity::class.java))
                        finish()
                    }
                    override fun onError(e: Throwable) {
                        dismissLoadingDialog()
                        ToastUtil.showToast(this@ForgetPwdStep2Activity,e.message.toString())
                    }

                })
        } else {
            ToastUtil.showToast(this@ForgetPwdStep2Activity,"两次密码不一致")

        }
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_reset_stpe2
    }

    override fun initListeners() {
        super.initListeners()
        findViewById<LinearLayout>(R.id.back1).setOnClickListener(this)
        findViewById<Button>(R.id.next).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_title).run {
            text = "重置登录密码"
        }
        findViewById<TextView>(R.id.tv_pwd_reset).run {
            // The text is set from the stored value first; the view is made visible only when that
            // value is non-null, otherwise it keeps the visibility from the layout.
            text = AppPrefs.getInstance().getString(AppPrefs.keyPwdAssure)
            if(AppPrefs.getInstance().getString(AppPrefs.keyPwdAssure) != null)
                visibility = View.VISIBLE

        }

    }

    override fun onClick(view: View?) {
        // The view is nullable; a null view or any id other than these two does nothing.
        when (view?.id) {
            R.id.back1 -> finish()
            R.id.next -> onSubmitClick()
        }
    }
}
