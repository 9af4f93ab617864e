/*
 * Reads the version name and channel id from PackageManager on each call: getVersionName through
 * the App singleton, getChannelId through the given context.
 */
package com.quaronor.rancher.utils

import android.content.Context
import android.content.pm.PackageManager
import com.quaronor.rancher.App

/**
 * The app's version name (from the manifest) and its distribution channel id (the manifest's
 * CHANNEL_ID meta-data, a code that ChannelUtils names); the channel id is what the server calls
 * the data source.
 */
object AppInfo {

    @JvmStatic
    fun getVersionName(): String {
        val app = App.getInstance()
        // A missing versionName gives "" rather than null.
        return app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
    }

    @JvmStatic
    fun getChannelId(context: Context): String {
        val info = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        // Without meta-data or the key, the id falls back to "0"; toString also covers a numeric
        // meta-data value.
        return info.metaData?.get("CHANNEL_ID")?.toString() ?: "0"
    }
}
