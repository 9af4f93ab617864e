/*
 * Shows an about screen: it sets the title and the app version, then fetches "aboutus" data
 * through HttpUtil to fill the phone and hours labels and a list of icon items. The fetched
 * AboutBean is stored in aboutBean so that the phone label's click handler can offer to call
 * lable_tel_value once the CALL_PHONE permission is granted. Taps on a list item open its link in
 * a web view when the link starts with "http". Child taps open the link the same way, or otherwise
 * copy the subtitle of items flagged canEdit while loading.
 */
package com.quaronor.rancher.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.os.Build
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.ClipboardManager
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.adapter.Adapter
import com.quaronor.rancher.bean.AboutBean
import com.quaronor.rancher.bean.PageData.Bean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import unnamed.BaseActivity

class AboutActivity : BaseActivity() {
    /**
     * Built with the row layout and filled only when loadAboutData delivers, so the list starts
     * empty.
     */
    val adapter = Adapter(R.layout.item_list_layout)

    override fun getLayoutId(): Int = R.layout.activity_about


    override fun initView() {
        super.initView()

        findViewById<TextView>(R.id.tv_title).text = "关于我们"
        findViewById<LinearLayout>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.tv_version).text = "Version" + AppInfo.getVersionName()

        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter

        // Whole-row taps act only on links starting with "http", which also covers "https"; other
        // rows do nothing here.
        adapter.setOnItemClickListener { adapter, view, position ->
            val bean = adapter.data[position] as Bean
            if (bean.link.startsWith("http") || bean.link.startsWith("https")) {
                AppUtils.openWebview(this@AboutActivity, bean.link, "", "")
            }

        }

        // The link check comes first and returns after opening, so an item with a web link is
        // never copied.
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val bean = adapter.data[position] as Bean
            if (bean.link.startsWith("http") || bean.link.startsWith("https")) {
                AppUtils.openWebview(this@AboutActivity, bean.link, "", "")
                return@setOnItemChildClickListener
            }

            // Non-link items that are marked editable copy their subtitle to the clipboard
            if (!bean.canEdit) return@setOnItemChildClickListener
            // Both branches put bean.subtitle on the system clipboard, each through a different
            // ClipboardManager class picked by SDK level.
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                val clip = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clip.text = bean.subtitle
            } else {
                val clip = getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                clip.primaryClip = ClipData.newPlainText(null, bean.subtitle)
            }

            ToastUtil.showToast(this@AboutActivity, "复制成功")
        }

        findViewById<TextView>(R.id.tv_lable_tel_value).setOnClickListener {
            // The dial prompt runs only from onGranted and only once aboutBean is set; a tap
            // before the response arrives shows nothing.
            requestPermissions(1, arrayOf(Manifest.permission.CALL_PHONE), object : BaseActivity.PermissionCallback {
                override fun onGranted() {
                    super.onGranted()
                    aboutBean?.let { it ->
                        AppUtils.showCallDialog(this@AboutActivity, "", "确认拨打？", it.lable_tel_value)
                    }
                }
            })

        }

        loadAboutData()
    }

    /**
     * Null until the first successful onNext; read by the phone label's click handler.
     */
    var aboutBean: AboutBean? = null
    private fun loadAboutData() {
        HttpUtil.getData("aboutus", HashMap(), AboutBean::class.java)
            .subscribe(object : SimpleObserver<AboutBean>() {
                @SuppressLint("SetTextI18n")
                override fun onNext(t: AboutBean) {
                    aboutBean = t

                    findViewById<TextView>(R.id.tv_lable_tel).text = t.lable_tel
                    findViewById<TextView>(R.id.tv_lable_tel_value).text = t.lable_tel_value
                    // Label and value are joined with no separator, so "Hours" and "9-18" give
                    // "Hours9-18".
                    findViewById<TextView>(R.id.tv_lable_time).text = "${t.lable_time}${t.lable_time_value}"

                    adapter.addData(t.icons)
                    // canEnter is true for any non-empty link; items titled customer service email
                    // or WeChat official account get canEdit so child taps copy them.
                    t.icons.forEach { item ->
                        item.canEnter = item.link.isNotEmpty()

                        if ("客服邮箱" == item.title) {
                            item.canEdit = true
                        }
                        if ("微信公众号" == item.title) {
                            item.canEdit = true
                        }
                    }
                }

                // A failure only shows the exception message as a toast; the labels and the list
                // keep their earlier content.
                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@AboutActivity, e.message)
                }
            })
    }
}
