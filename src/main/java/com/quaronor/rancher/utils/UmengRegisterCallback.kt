/*
 * Receives the Umeng push registration result. On success it stores the device token in AppPrefs,
 * then passes the token to InterstitialManager.saveDeviceToken along with the IMEI when that can
 * be read, or an empty string otherwise. A failure is only logged.
 */
package com.quaronor.rancher.utils

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import com.umeng.message.IUmengRegisterCallback
import pub.devrel.easypermissions.EasyPermissions
import unnamed.InterstitialManager

class UmengRegisterCallback constructor(private val context: Context) : IUmengRegisterCallback {
    /**
     * The READ_PHONE_STATE runtime check through EasyPermissions guards the imei access, so the
     * missing-permission lint warning is suppressed.
     */
    @SuppressLint("MissingPermission")
    override fun onSuccess(deviceToken: String?) {
        Log.e("TAG88", "Umeng注册成功：-------->  $deviceToken")
        // The token is saved before the branches below, so it is stored even if a later step
        // throws.
        AppPrefs.getInstance().putString(AppPrefs.keyDeviceToken,deviceToken)
        // 注册成功会返回device token[设备唯一标识]
        // From Android 10 only privileged apps may read the IMEI; others get a SecurityException.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && EasyPermissions.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
            val telephonyManager = context
                .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            if (telephonyManager.imei != null) {
                // deviceToken!! throws NullPointerException on a null token in every branch.
                InterstitialManager.saveDeviceToken(context, deviceToken!!, telephonyManager.imei.toString())
            } else {
                InterstitialManager.saveDeviceToken(context, deviceToken!!,"")
            }
        } else {
            InterstitialManager.saveDeviceToken(context, deviceToken!!, "")
        }
    }

    override fun onFailure(s: String?, s1: String?) {
        Log.e("TAG88", "Umeng注册失败：-------->  s:$s,s1:$s1")
    }
}
