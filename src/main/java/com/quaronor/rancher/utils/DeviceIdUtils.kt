/*
 * Builds a device id by passing ANDROID_ID joined with Build.SERIAL to Md5Utils.md5.
 */
package com.quaronor.rancher.utils

import android.content.Context
import android.os.Build
import android.provider.Settings

object DeviceIdUtils {
    fun getDeviceId(context: Context): String {
        val androidId = Settings.Secure.getString(
            context.getContentResolver(),
            Settings.Secure.ANDROID_ID
        )
        return Md5Utils.md5(androidId + Build.SERIAL)
    }
}
