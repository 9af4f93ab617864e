/*
 * Downloads an APK from an http or https address with the system DownloadManager, reports progress
 * as a floored percentage, and opens the package installer once done. download() must run first:
 * it stores the listener, keeps the enqueued id in downloadId and registers both a
 * DownloadProgressObserver and a completion receiver. The observer reads downloadId and listener
 * on each change. The receiver, on its own id's completion, unregisters the observer held in
 * progressObserver and then itself.
 */
package com.quaronor.rancher.utils

import android.annotation.TargetApi
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.support.v4.content.FileProvider
import java.io.File

class ApkDownloader {
    private var listener: DownloadListener? = null
    private var receiver: BroadcastReceiver? = null
    private lateinit var downloadManager: DownloadManager
    /**
     * Zero until download() enqueues a request.
     */
    private var downloadId: Long = 0
    private var progressObserver: DownloadProgressObserver? = null
    private var context: Context? = null

    /**
     * Inner so that onChange can read downloadId and listener; each notification triggers a fresh
     * query for this download's row.
     */
    inner class DownloadProgressObserver(handler: Handler?, private val context: Context) : ContentObserver(handler) {

        @TargetApi(Build.VERSION_CODES.N)
        override fun onChange(selfChange: Boolean) {
            val query = DownloadManager.Query().setFilterById(downloadId)
            val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val cursor = downloadManager.query(query)

            if (null != cursor && cursor.moveToFirst()) {
                val totalIdx = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val bytesIdx = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)
                val totalBytesInt = cursor.getInt(totalIdx)
                val currentBytesInt = cursor.getInt(bytesIdx)
                // For example, 2,500,000 of 10,000,000 bytes gives 25.0, and 9,990,000 gives 99.0
                // because the value is floored.
                val percent = Math.floor((currentBytesInt.toFloat() / totalBytesInt.toFloat() * 100).toDouble()).toFloat()

                listener?.onProgress(percent)
            }
            cursor?.close()

        }
    }

    interface DownloadListener {
        fun onProgress(progress: Float)
    }


    private fun registerReceiver(mContext: Context, id: Long, fileName: String?) {

        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)

        receiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context, intent: Intent) {

                val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
                // Completions of other downloads are ignored, as is a missing id, which reads as
                // -1.
                if (id == completedId) {
                    // The download is over: its progress observer and this receiver are done.
                    mContext.contentResolver.unregisterContentObserver(progressObserver!!)
                    mContext.unregisterReceiver(this)
                    val intentInstall = Intent(Intent.ACTION_VIEW)
                    // The file that download() asked the download manager to write.
                    val path = File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "$fileName.apk")
                    val uri: Uri
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        intentInstall.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                        val authorities = mContext.packageName + ".fileprovider"
                        uri = FileProvider.getUriForFile(context, authorities, path!!)
                    } else {
                        uri = Uri.fromFile(path)
                    }
                    intentInstall.setDataAndType(uri, "application/vnd.android.package-archive")
                    // mContext may be a non-activity context, which needs a new task to start an
                    // activity.
                    intentInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    mContext.startActivity(intentInstall)
                }
            }
        }
        mContext.registerReceiver(receiver, filter)
    }


    fun download(context: Context, apkPath: String, listener: DownloadListener) {
        this.listener = listener
        this.context = context;
        downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

        // Other addresses start nothing, yet the listener and context are still stored.
        if (apkPath.startsWith("http") || apkPath.startsWith("https")) {
            val request = DownloadManager.Request(Uri.parse(apkPath))
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setTitle("下载")
            request.setDescription("正在下载...")
            var fileName = apkPath.substringBefore("?").substringAfterLast("/")
            if (null == fileName || "" == fileName) {
                fileName = "version"
            }
            request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, "$fileName.apk")
            downloadId = downloadManager.enqueue(request)

            //监听下载进度
            progressObserver = DownloadProgressObserver(null, context)
            // Descendants are included so that updates to this download's row reach onChange.
            val uri = Uri.parse("content://downloads/my_downloads")
            context.contentResolver.registerContentObserver(uri, true, progressObserver!!)

            //完成下载后安装应用
            registerReceiver(context, downloadId, fileName)
        }
    }

}
