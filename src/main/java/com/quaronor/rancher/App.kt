/*
 * Application entry point that, on process start, records itself as the global instance,
 * initialises crash reporting, WeChat and Umeng, and stores the channel id in preferences. Vendor
 * push registrations and Umeng analytics settings run only in the main process, while the steps
 * before that check run in every process. It also exposes a list of activities that finishAll
 * closes in iteration order.
 */
package com.quaronor.rancher

import android.app.Activity
import android.app.Application
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.ChannelUtils
import com.quaronor.rancher.utils.ProcessUtil
import com.quaronor.rancher.utils.UmengUtils
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

class App : Application() {

    private val activities = ArrayList<Activity>()

    fun finishAll(){
        activities.forEach {
            it.finish()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned first so getInstance works for the rest of startup; calling getInstance before
        // this throws, because instance is lateinit.
        instance = this
        CrashReport.initCrashReport(applicationContext, "YOUR_BUGLY_APP_ID", true)
        //注册微信
        val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")

        AppUtils.hideHiddenApiWarning()
        AppPrefs.getInstance().putString(AppPrefs.keyDatasource1, AppInfo.getChannelId(this))

        UmengUtils.initUmeng(this)
        if (ProcessUtil.isMainProcess(this)) {
            MiPushRegistar.register(this, "YOUR_MI_APP_ID", "YOUR_MI_APP_KEY")
            VivoRegister.register(this)
            HuaWeiRegister.register(this)
            OppoRegister.register(this, "YOUR_OPPO_APP_KEY", "YOUR_OPPO_APP_SECRET")
            MeizuRegister.register(this, "YOUR_MEIZU_APP_ID", "YOUR_MEIZU_APP_KEY")
            UMConfigure.setLogEnabled(false)
            // 1000*40 is 40000 ms, so a return to the app within 40 seconds continues the same
            // session.
            MobclickAgent.setSessionContinueMillis(1000*40);
            UMConfigure.init(this, "YOUR_UMENG_APP_KEY", ChannelUtils.channelName(AppInfo.getChannelId(this)),UMConfigure.DEVICE_TYPE_PHONE ,"")
        }

    }

    fun getActivities() = activities

    companion object {
        private lateinit var instance: App
        @JvmStatic
        fun getInstance() = instance
    }
}
