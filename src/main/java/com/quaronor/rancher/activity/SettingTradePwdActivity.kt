/*
 * Shows a screen titled for setting the withdrawal password. Both the back button and the set
 * button simply finish the activity.
 */
package com.quaronor.rancher.activity

import unnamed.BaseActivity
import com.quaronor.rancher.R
import kotlinx.android.synthetic.main.activity_settingn_trade_pwd.*

/*
 * 设置交易密码页面
 * */
class SettingTradePwdActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_settingn_trade_pwd

    }
    override fun initView() {
        super.initView()
        tv_title.text = "设置提现密码"
        back.setOnClickListener {
            finish()
        }
        btn_set.setOnClickListener {
            finish()
        }
    }
}
