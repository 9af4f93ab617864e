/*
 * Update dialog built from an UpdateDetails. It shows the version and HTML notes, and its start
 * button downloads the package at updateDetails.url through ApkDownloader, feeding progressBar and
 * a percent label from the progress callbacks. With forceUpdate the close icon is hidden, the
 * header image is shown, and the start button gives way to the progress row, so the dialog stays
 * until progress hits 100. Without it, the dialog closes on tap and the download is still started.
 * The dialog cannot be cancelled and consumes back and home keys.
 */
package unnamed

import android.annotation.SuppressLint
import android.app.Activity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.bean.UpdateDetails
import com.quaronor.rancher.utils.ApkDownloader
import com.quaronor.rancher.utils.HtmlUtils
import com.quaronor.rancher.widget.CustomScrollView

class UpdateDialog(private val ct: Activity, private val forceUpdate: Boolean, private val updateDetails: UpdateDetails) : BaseDialog(ct), View.OnKeyListener {
    lateinit var progressBar: ProgressBar

    override fun getLayoutId(): Int {
        return R.layout.dialog_down_version_layout
    }

    override fun initViews() {
        setCancelable(false)
        findViewById<ImageView>(R.id.iv_cancel).setOnClickListener { dismiss() }
        // iv_hide_cont is shown on any scroll and hidden once the bottom is reached.
        findViewById<CustomScrollView>(R.id.cs_version).listener = object : CustomScrollView.ScrollListener {
            override fun onScrolled() {
                findViewById<ImageView>(R.id.iv_hide_cont).visibility = View.VISIBLE
            }

            override fun onReachBottom() {
                findViewById<ImageView>(R.id.iv_hide_cont).visibility = View.INVISIBLE
            }
        }
        if (!forceUpdate) {
            findViewById<ImageView>(R.id.iv_version_head).visibility = View.GONE
            findViewById<ImageView>(R.id.iv_cancel).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_version_head).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.iv_cancel).visibility = View.GONE
        }
        val noticeHtml = updateDetails.noticeHtml
        // Null or empty notes leave the layout's own text in place.
        if (!noticeHtml.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_version_content).text = HtmlUtils.htmlToSpanned(updateDetails.noticeHtml!!)
        }
        progressBar = findViewById(R.id.pb_progress)
        // For example, version 2.3.1 is shown as v2.3.1.
        findViewById<TextView>(R.id.tv_version).text = "v" + updateDetails.version
        findViewById<Button>(R.id.bt_version_start).setOnClickListener {
            if (forceUpdate) {
                findViewById<Button>(R.id.bt_version_start).visibility = View.GONE
                findViewById<LinearLayout>(R.id.ll_version_progress).visibility = View.VISIBLE
            } else {
                dismiss()
            }
            val url = updateDetails.url
            // A null or empty URL returns only after the button state has changed. In the forced
            // case the progress row is then left showing with no download running.
            if (url.isNullOrEmpty()) return@setOnClickListener
            ApkDownloader().download(ct, updateDetails.url!!, object : ApkDownloader.DownloadListener {
                @SuppressLint("SetTextI18n")
                override fun onProgress(progress: Float) {
                    // toInt truncates, so 99.9 shows as 99%, and the dialog closes only once the
                    // bar reads 100.
                    val progressInt = progress.toInt()
                    progressBar.progress = progressInt
                    findViewById<TextView>(R.id.tv_progress).text = "$progressInt%"
                    if (progressBar.progress == 100) {
                        dismiss()
                    }
                }
            })
        }
        findViewById<TextView>(R.id.tv_expl).setOnClickListener {
            UrlRouter.route(ct, "openInExplorer", "https://wap.app-site.example/downLoad.html", "")
        }
    }

    /**
     * Treats back and home as handled and lets every other key through.
     */
    override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
        return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME
    }

    /**
     * Together with setCancelable(false), consuming back keeps a forced update from being closed.
     * Other keys get the default dialog handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }
}
