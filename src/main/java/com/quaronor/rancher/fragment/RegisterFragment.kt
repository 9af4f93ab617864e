/*
 * Runs the phone registration form inside a PwdLoginActivity. The user types a phone number and a
 * verification code. The code is requested through user/regist1, and both values are then
 * submitted to user/regist2. Text watchers on both fields keep the register button and the clear
 * icon in step with whether both fields hold text, and they post the host's content tag on
 * EventBus after every edit. A successful registration hands the phone number to the host, posts
 * the host's register-back tag and resets the form. bindRegistData fills the labels and the
 * agreement link, so it needs the views to exist.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.BaseBean
import com.quaronor.rancher.bean.RegistData
import com.quaronor.rancher.bean.Register2Bean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.SimpleCountDownTimer
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.SpanUtils
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.fragment_register.*
import org.greenrobot.eventbus.EventBus

@SuppressLint("ValidFragment")
class RegisterFragment : BaseFragment(), View.OnClickListener {

    /**
     * Stays null until bindRegistData runs; while it is null, tapping the agreement text does
     * nothing.
     */
    private var registData: RegistData? = null
    /**
     * Built at the end of initView with a 60000 ms span and a 1000 ms tick, driving the send-code
     * view between the two given colors.
     */
    private lateinit var countdownTool: SimpleCountDownTimer
    override fun getLayoutId(): Int = R.layout.fragment_register

    override fun initView() {
        super.initView()
        tv_agree.setOnClickListener(this)
        tv_rg_send_code.setOnClickListener(this)
        iv_rg_del.setOnClickListener(this)
        tv_register_fra.setOnClickListener(this)
        tv_agree.setOnClickListener(this)
        // The checkbox starts unchecked with the unchecked drawable set by hand; the listener
        // below only reacts to later changes.
        cb_agree.isChecked = false
        cb_agree.setButtonDrawable(R.mipmap.unchoose_regtangle)
        cb_agree.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) cb_agree.setButtonDrawable(R.mipmap.choose_regtangle) else cb_agree.setButtonDrawable(
                R.mipmap.unchoose_regtangle
            )
        }
        //输入的手机号码不为空，验证码不为空 ->注册可用
        et_res_tel.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Both fields must be non-empty, so a phone of "138" with an empty code keeps
                // register disabled and hides the clear icon.
                if (s.toString().isNotEmpty() && et_rg_res_pwd.text.toString().isNotEmpty()){
                    iv_rg_del.visibility = View.VISIBLE
                    tv_register_fra.isEnabled = true
                }else{
                    tv_register_fra.isEnabled = false
                    iv_rg_del.visibility = View.GONE
                }
                // Posted after every edit, whether or not the enabled state changed; the fragment
                // must be attached to a PwdLoginActivity.
                EventBus.getDefault().post((activity!! as PwdLoginActivity).getContentLTag())
            }
        })
        //输入的验证码不为空，手机号码不为空 ->注册可用
        et_rg_res_pwd.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Mirrors the phone watcher, so whichever field changed last sets the shared
                // button and icon state.
                if (s.toString().isNotEmpty() && et_res_tel.text.toString().isNotEmpty()){
                    iv_rg_del.visibility = View.VISIBLE
                    tv_register_fra.isEnabled = true
                }else{
                    iv_rg_del.visibility = View.GONE
                    tv_register_fra.isEnabled = false
                }
                EventBus.getDefault().post((activity!! as PwdLoginActivity).getContentLTag())
            }
        })
        countdownTool = SimpleCountDownTimer(activity!!, 60000L, 1000L, tv_rg_send_code,R.color.c999999,R.color.c00CC9F)
        // Disabled at first because the watchers only run once a field is edited.
        tv_register_fra.isEnabled = false
    }


    //判断输入框是否有内容
    fun hasAnyInput():Boolean{
        // Returns false only when both fields are empty; text in either field is enough for true.
        if (et_res_tel.text.toString().isEmpty() && et_rg_res_pwd.text.toString().isEmpty()) return false
        return true
    }




    override fun onClick(v: View?) {
        when (v!!.id) {
            //服务协议
            R.id.tv_agree -> {
                // Opens the agreement only after bindRegistData has supplied a non-empty URL.
                registData?.let {
                    if (it.registerAgreeUrl.isNotEmpty()) {
                        AppUtils.openWebview(activity!!, it.registerAgreeUrl,"","")
                    }
                }
            }
            //获取验证码
            R.id.tv_rg_send_code -> {
                sendVerifyCode()
            }
            //注册
            R.id.tv_register_fra -> {
                submitRegistration()
            }
            //清空账号
            R.id.iv_rg_del -> {
                // Clearing the phone fires its watcher, which disables register and hides this
                // icon.
                et_res_tel.setText(Editable.Factory.getInstance().newEditable(""))
            }
        }
    }

    /**
     * 获取验证码
     */
    private fun sendVerifyCode(){
        // Only the phone is checked for emptiness; its format is left to the server.
        if (et_res_tel.text.toString().isEmpty()){
            ToastUtil.showToast(activity!!,"请输入账号")
            return
        }
        val map : MutableMap<String,String> = HashMap()
        map["phone"] = et_res_tel.text.toString()
        showLoadingDialog("")
        HttpUtil.postData("user/regist1",map,BaseBean::class.java)
            .subscribe(object : SimpleObserver<Any>() {
                override fun onNext(o: Any) {
                    dismissLoadingDialog()
                    // The countdown starts only after the server accepts the request; on error it
                    // is not started.
                    countdownTool.start()
                }
                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(activity!!,e.message.toString())
                }
            })
    }

    private fun submitRegistration(){
        // Agreement is the only check made here; the watchers already keep the button disabled
        // unless both fields hold text.
        if (!cb_agree.isChecked){
            ToastUtil.showToast(activity!!,"请先确认注册协议！")
            return
        }
        val map : MutableMap<String,String> = HashMap()
        map["phone"] = et_res_tel.text.toString()
        map["verifyCode"] = et_rg_res_pwd.text.toString()
        showLoadingDialog("")
        HttpUtil.postData("user/regist2",map,Register2Bean::class.java)
            .subscribe(object : SimpleObserver<Register2Bean>() {
            override fun onNext(o: Register2Bean) {
                dismissLoadingDialog()
                (activity as PwdLoginActivity).setTel(et_res_tel.text.toString())
                EventBus.getDefault().post((activity as PwdLoginActivity).getRegisterBackTag())
                // Reset only on success, so a failed attempt keeps the user's input.
                clearInputs()
            }
            override fun onError(e: Throwable) {
                dismissLoadingDialog()
                ToastUtil.showToast(activity!!,e.message.toString())
            }
        })
    }



    /**
     * Each setText fires the matching watcher, which disables register and hides the clear icon.
     */
    private fun clearInputs() {
        et_res_tel.setText(Editable.Factory.getInstance().newEditable(""))
        et_rg_res_pwd.setText(Editable.Factory.getInstance().newEditable(""))
        cb_agree.isChecked = false
        // Set explicitly because the change listener does not fire when the box is already
        // unchecked.
        cb_agree.setButtonDrawable(R.mipmap.unchoose_regtangle)
    }


    fun bindRegistData(t: RegistData) {
        registData = t
        tv_tips.text = t.registerAssure
        tv_register_fra.text = t.registeLable
        // registerAgreeText and registerAgreeName must both be non-null, or the !! throws before
        // the text is set.
        tv_agree.text = SpanUtils.highlightParam(t.registerAgreeText!!,t.registerAgreeName!!,"#00CC9F",5)
    }
}
