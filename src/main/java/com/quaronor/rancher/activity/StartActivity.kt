/*
 * Launch screen: shows the start image, then either forwards an incoming link to HomeActivity at
 * once, or waits four seconds and routes through privacy consent to SplashActivity. In both cases
 * it also requests an interstitial with "0" and asks for READ_PHONE_STATE. When that permission is
 * granted, it passes the stored device token and the IMEI to InterstitialManager.saveDeviceToken.
 * The delayed step lives in handler, whose pending messages onDestroy removes.
 */
package com.quaronor.rancher.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import com.quaronor.rancher.R
import com.quaronor.rancher.UrlConfig
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.GlideHelper
import unnamed.AgreeListener
import unnamed.BaseActivity
import unnamed.InterstitialManager
import unnamed.TencentAgreeDialog

class StartActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_start
    }

    override fun initView() {
        super.initView()
        GlideHelper.loadResourceImage(this,findViewById(R.id.iv_start),R.mipmap.start);
        // Intent data is present when the screen is opened through a link; in that case the
        // delayed consent route below is skipped.
        if (intent!=null&&intent.data!=null){
            val data = getIntent().data
            finish()
            var current = data.toString()
            // After the configured scheme is removed, an empty remainder means the link was only
            // the scheme. Example: a link equal to h5Scheme gives "", so HomeActivity starts
            // without data.
            current = current.replace(UrlConfig.INSTANCE.h5Scheme, "")
            val intent = Intent(this@StartActivity, HomeActivity::class.java)
            if (current.isNotEmpty()) {
                intent.data = getIntent().data
            }
            startActivity(intent)
        }else{
            // The message carries no fields; handleMessage ignores them, so any message triggers
            // the routing.
            handler.sendMessageDelayed(Message(),4000)
        }
        // Runs in both branches above, after the navigation decision.
        InterstitialManager.showInterstitial(this, "0");

        WebView(this)
        requestPermissions(1, arrayOf(
            Manifest.permission.READ_PHONE_STATE
        ),object : BaseActivity.PermissionCallback{
            @SuppressLint("MissingPermission")
            override fun onGranted() {
                try {
                    super.onGranted()
                    // A missing token makes !! throw; the catch below then skips saveDeviceToken.
                    val deviceToken = AppPrefs.getInstance().getString(AppPrefs.keyDeviceToken)!!
                    // A null manager or a null IMEI falls back to an empty string.
                    val manager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                    val imei = manager?.getImei()?.toString() ?: ""
                    InterstitialManager.saveDeviceToken(this@StartActivity,deviceToken,imei)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    override fun onDestroy() {
        // A screen left during the 4-second wait moves on no further.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Created during activity construction, so it is bound to the looper of that thread.
     */
    private val handler:Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            val userPrivate = AppPrefs.getInstance().getString(AppPrefs.keyUserPrivate)
            // An empty consent value means no agreement has been recorded. SplashActivity is then
            // reached only from the dialog's onAgree callback.
            if (userPrivate.isEmpty()){
                findViewById<ImageView>(R.id.iv_start).setVisibility(View.GONE)
                TencentAgreeDialog(
                    this@StartActivity,
                    UrlConfig.INSTANCE.privacyUrl,
                    object : AgreeListener {
                        override fun onAgree() {
                            finish()
                            startActivity(Intent(this@StartActivity, SplashActivity::class.java))
                        }
                    })
            }else{
                // Consent already recorded, so the start image is hidden and SplashActivity
                // follows at once.
                findViewById<ImageView>(R.id.iv_start).setVisibility(View.GONE)
                finish()
                startActivity(Intent(this@StartActivity, SplashActivity::class.java))
            }
        }
    }
}
