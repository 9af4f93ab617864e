/*
 * Collects a real name and an ID number, submits them to user/auth and, on success, closes and
 * announces the result on the default EventBus. Both text watchers call updateButtonState, so the
 * submit button is enabled only while both fields hold text. The optional TAG extra, read in
 * initView, decides in postResultEvent whether okTag or BaseEventActivity.refreshTag is posted.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_real_name_authen.*
import org.greenrobot.eventbus.EventBus
import unnamed.BaseActivity
import unnamed.BaseEventActivity

class RealNameAuthenActivity : BaseActivity() {

    /**
     * Empty unless the caller passed the TAG extra. Any value other than experienceTag leads to
     * refreshTag being posted.
     */
    private var tag = ""

    companion object {

        /**
         * Keys shared with other screens: TAG names the intent extra, experienceTag is the value a
         * caller passes, and okTag is the event posted back to that caller. Because they are var,
         * a reassignment anywhere changes them for every screen.
         */
        var okTag: String = "authen_Ok"
        var experienceTag: String = "tag_experience"
        var TAG: String = "TAG"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_real_name_authen
    }

    override fun initListeners() {
        super.initListeners()
    }

    override fun initView() {
        super.initView()
        tv_title.text = "实名认证"
        if (intent.hasExtra(TAG)) {
            tag = intent.getStringExtra(TAG)
        }
        bt_authen.setOnClickListener { submitAuthen() }
        back.setOnClickListener { finish() }
        et_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateButtonState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        et_card.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                updateButtonState()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        // The tips text comes from the keyAuthAssure preference, not a fixed string.
        tv_authen_tips.text = AppPrefs.getInstance().getString(AppPrefs.keyAuthAssure)
    }
    /*
    更新按钮的状态
     */
    fun updateButtonState(){
        // Only emptiness is checked, so whitespace counts as text. Until either field changes, the
        // button keeps the enabled state the layout gives it.
        bt_authen.isEnabled = (et_name.text.isNotEmpty() && et_card.text.isNotEmpty())
    }
    fun submitAuthen() {
        val map = HashMap<String, String>()
        // Both values are sent exactly as typed, with no trimming or format check.
        map.put("realName", et_name.text.toString())
        map.put("idNumber", et_card.text.toString())
        // dismissLoadingDialog is called in onNext, onError and onFinish, so the dialog closes
        // whichever of them runs.
        showLoadingDialog("")
        HttpUtil.postData("user/auth", map, CommonBean::class.java).subscribe(object : SimpleObserver<CommonBean>() {
            override fun onFinish() {
                super.onFinish()
                dismissLoadingDialog()
                startActivity(Intent(this@RealNameAuthenActivity, PwdLoginActivity::class.java))
            }

            override fun onNext(t: CommonBean) {
                dismissLoadingDialog()
                ToastUtil.showToast(this@RealNameAuthenActivity, "认证成功")
                // finish only schedules the close, so postResultEvent still runs, and the event is
                // posted after the success toast.
                finish()
                postResultEvent()
            }

            override fun onError(e: Throwable) {
                dismissLoadingDialog()
                // On failure the screen stays open and keeps its fields, so the user can correct
                // them and submit again.
                ToastUtil.showToast(this@RealNameAuthenActivity, e.message.toString())
            }
        })
    }

    fun postResultEvent() {
        if (tag == experienceTag) {
            EventBus.getDefault().post(okTag)
        } else {
            EventBus.getDefault().post(BaseEventActivity.refreshTag)
        }
    }

}
