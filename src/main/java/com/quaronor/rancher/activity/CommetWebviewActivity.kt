/*
 * Hosts a web page in a WebView, with a title bar, pull-to-refresh and a right-hand button that
 * either opens a link in a new instance or shows a share dialog. The page URL comes from the
 * launching intent. initView configures the WebView, loads the page with the stored user token
 * appended, and installs the clients. The chrome client stores file-chooser requests in
 * filePathCallback. The photo dialog, the permission callbacks and onActivityResult later answer
 * that request with a compressed image or null. The view client turns URLs containing the jump
 * prefix into native actions instead of loading them.
 */
package com.quaronor.rancher.activity

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import com.quaronor.rancher.R
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.ShareBean
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils

import kotlinx.android.synthetic.main.activity_webview_comment.*

import unnamed.BaseActivity
import unnamed.PhotoDialog
import unnamed.PhotoPicker
import unnamed.ShareDialog

import java.io.File
import java.util.HashMap

class CommetWebviewActivity : BaseActivity() {
    /**
     * Share data for the right-hand button; while it is null, a tap by a logged-in user does
     * nothing.
     */
    var shareBean: ShareBean? = null
        private set
    /**
     * Read from the intent in initView; later code dereferences it with !!, so the activity must
     * be started with a URL under extraUrlKey.
     */
    var pageUrl: String? = null
        private set
    /**
     * Opened in a new instance by the right-hand button when pageUrl contains toLink=1; while it
     * is empty the button falls through to sharing.
     */
    var linkUrl = ""
        private set

    /**
     * Created on the first chooser request and reused, so its click listener is attached only
     * once.
     */
    private var photoDialog:PhotoDialog? = null


    /**
     * Every choice in this dialog must end in exactly one reply to filePathCallback, because the
     * WebView waits for an answer to each chooser request.
     */
    private fun showPhotoDialog(){
        if (null == photoDialog){
            photoDialog = PhotoDialog(this,View.OnClickListener{
                when (it.id){
                    R.id.tv_camera->{
                        openCamera()
                    }
                    R.id.tv_photo->{
                        openGallery()
                    }
                    R.id.tv_cancel->{
                        // Cancel replies null and clears the callback, so the next chooser request
                        // starts fresh.
                        filePathCallback?.onReceiveValue(null)
                        filePathCallback = null
                    }
                }
            })
        }
        photoDialog?.show()
    }

    fun openCamera(){
        // On grant the camera starts and its result arrives in onActivityResult; on denial the
        // pending chooser is answered with null.
        requestPermissions(2,arrayOf(Manifest.permission.CAMERA),object : PermissionCallback{
            override fun onGranted() {
                super.onGranted()
                PhotoPicker.openCamera(this@CommetWebviewActivity)
            }

            override fun onDenied() {
                super.onDenied()
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        })
    }

    private fun openGallery(){
        // Both storage permissions are requested together; on grant the gallery result arrives in
        // onActivityResult, and on denial the chooser gets null.
        requestPermissions(4,arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE),object : PermissionCallback{
            override fun onGranted() {
                super.onGranted()
                PhotoPicker.openGallery(this@CommetWebviewActivity)
            }

            override fun onDenied() {
                super.onDenied()
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            }
        })
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The camera path comes from the picker's stored photo path and the gallery path from the
        // returned URI. Any other request code, or a cancelled result, answers null and stops.
        super.onActivityResult(requestCode, resultCode, data)

        // 请求码 2 为拍照，4 为相册
        val path = if (requestCode == PhotoPicker.REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            PhotoPicker.takePhotoPath()!!
        } else if (requestCode == PhotoPicker.REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            data?.data?.let { uri ->
                PhotoPicker.getPathFromUri(this, uri)
            }
        } else {
            filePathCallback?.onReceiveValue(null)
            return
        }

        // A gallery result without data or with an unresolvable URI lands here and answers null.
        if (null == path) {
            filePathCallback?.onReceiveValue(null)
            return
        }
        // Only a real path reaches compression, which replies asynchronously.
        returnCompressedFile(path)


    }

    private fun returnCompressedFile(path: String) {
        // The WebView receives one file URI for the compressed image, or null if compression
        // fails.
        PhotoPicker.compressImage(this, path, object : PhotoPicker.Callback {
            override fun onSuccess(file: File) {
                filePathCallback?.let {
                    val uri = Uri.fromFile(file)
                    it.onReceiveValue(arrayOf(uri))
                }

            }

            override fun onError(e: Throwable) {
                filePathCallback?.let {
                    it.onReceiveValue(null)
                }
            }

        })

    }


    override fun initView() {
        super.initView()
        back_web1.setOnClickListener {
            exitPage()
        }
        // A non-empty stored token counts as logged in. Logged-in users get either a new instance
        // for linkUrl or the share dialog, and everyone else is sent to password login.
        tv_right_web1.setOnClickListener {
            val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
            if (token.isNotEmpty()){
                if (null != shareBean){
                    if (pageUrl!!.contains("toLink=1") && linkUrl.isNotEmpty()){
                        val intent = Intent(this,CommetWebviewActivity::class.java)
                        intent.putExtra(extraUrlKey,linkUrl)
                        startActivity(intent)
                    }else{
                        if (null !=  shareBean){
                            ShareDialog(this, shareBean).show()
                        }
                    }
                }
            }else{
                startActivity(Intent(this,PwdLoginActivity::class.java))
            }

        }
        sr_refresh1.setOnRefreshListener {
            webView1.reload()
        }
        // This must run before the lines below, which dereference pageUrl. For example, a URL
        // containing isRefresh=false disables pull-to-refresh.
        pageUrl = intent.getStringExtra(extraUrlKey)
        sr_refresh1.isEnabled = !pageUrl!!.contains("isRefresh=false")
        // The title bar's initial visibility is decided from the URL alone, before any page
        // starts.
        if (webView1 != null) pageUrl?.let { updateTitleVisibility(it) }
        if (webView1 != null) pageUrl?.let { updateTitleVisibility(it) }
        webView1.settings.javaScriptEnabled = true


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {      //适配5.0不允许http和https混合使用情况
            webView1.getSettings().mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        webView1.settings.setSupportZoom(true)//支持缩放
        webView1.settings.useWideViewPort = true
        webView1.settings.loadWithOverviewMode = true
        webView1.settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
        //打开页面时， 自适应屏幕：
        webView1.settings.builtInZoomControls
        webView1.setLayerType(View.LAYER_TYPE_HARDWARE, null);      //设置加速器
        // Images load automatically only from KitKat onwards; on older releases this is false.
        webView1.settings.loadsImagesAutomatically = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT   //支持自动加载图片

        webView1.settings.setRenderPriority(WebSettings.RenderPriority.HIGH)          // 优先加载视觉资源
        iv_img1.visibility = View.GONE
        // The page is always fetched from the network, never from the WebView cache.
        webView1.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        //网页加载逻辑
        if (Build.VERSION.RELEASE == "4.4.3" || Build.VERSION.RELEASE == "4.4.4"){
            webView1.loadDataWithBaseURL("wap.shop.example", "<script>window.location.href=\"$pageUrl\";</script>", "text/html", "utf-8", null);
        }else{
            val map = HashMap<String, String>()
            map.put("Referer", "wap.shop.example")
            loadUrlWithToken(pageUrl!!, map)
        }

        webView1.webChromeClient = object : WebChromeClient() {
            // Returning true tells the WebView that this code will deliver the reply itself
            // through the stored callback.
            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams): Boolean {
                this@CommetWebviewActivity.filePathCallback = filePathCallback
                val acceptTypes = fileChooserParams.acceptTypes
                if (acceptTypes.contains("image/*")) {
                    showPhotoDialog()
                } else {
                    // Only pictures are offered; any other chooser is answered with nothing.
                    filePathCallback.onReceiveValue(null)
                    this@CommetWebviewActivity.filePathCallback = null
                }
                return true
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                // The bar keeps its text unless the title lacks "jump" and is not part of the
                // current URL, so a title that merely repeats the URL is not shown.
                if (!title!!.contains("jump")) {
                    if (!view!!.url.toString().contains(title)) {
                        tv_title_web1.text = view.title
                    }
                }
            }
        }
        webView1.webViewClient = object : WebViewClient() {
            // The refresh spinner runs from page start to page finish, and every started page
            // re-evaluates the title bar from its URL.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                sr_refresh1.isRefreshing = false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                sr_refresh1.isRefreshing = true
                updateTitleVisibility(url!!)
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // 默认实现会取消加载
                super.onReceivedSslError(view, handler, error)
            }

            // Both overloads delegate to shouldOverrideUrl, one for request-based WebViews and one
            // for string-based ones; true stops the WebView from loading the URL.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return shouldOverrideUrl(request!!.url.toString())
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return shouldOverrideUrl(url!!)
            }
        }
    }

    private fun loadUrlWithToken(pageUrl: String, map: HashMap<String, String>) {
        var loadUrl = pageUrl
        if (!loadUrl.contains("token=")){
             loadUrl = if (loadUrl.contains("?")){
                "$loadUrl&token=${AppPrefs.getInstance().getString(AppPrefs.keyUserToken)}"
            }else{
                 "$loadUrl?token=${AppPrefs.getInstance().getString(AppPrefs.keyUserToken)}"
            }
        }
        webView1.loadUrl(loadUrl)
    }


    private fun updateTitleVisibility(pageUrl: String){
        // For example, a URL containing showNav=0 hides the bar, while one without either marker
        // shows it.
        if (!pageUrl.contains("showNav=0") && !pageUrl.contains("jump/nativeBack1")){
            rl_title1.visibility = View.VISIBLE
        }else{
            rl_title1.visibility = View.GONE
        }
    }


    @SuppressLint("SetJavaScriptEnabled")
    fun shouldOverrideUrl(url:String):Boolean{
        if (url.contains(AppUtils.jumpPrefix)) {
            if (url == AppUtils.nativeBack1) {
                finish()
                return true
            }
            if (url == AppUtils.nativeBack2) {
                if (webView1.canGoBack()) {
                    webView1.goBack()
                } else {
                    finish()
                }
                return true
            }
            val params = AppUtils.handleUrlWithTag(url, "#")
            if ("tel" == AppUtils.getBridgeUrl()) {
                // Only onGranted is overridden, so a denied call permission leaves the tap without
                // effect.
                requestPermissions(1,arrayOf(Manifest.permission.CALL_PHONE),object : PermissionCallback{
                    override fun onGranted() {
                        super.onGranted()
                        AppUtils.showCallDialog(this@CommetWebviewActivity, "", "确认拨打？",params)
                    }
                })
            } else {
                // Every non-tel bridge value is handed to UrlRouter, and the URL is consumed
                // either way.
                UrlRouter.route(this, AppUtils.getBridgeUrl()!!, params, "")
            }
            return true
        }
        return false
    }

    /**
     * 回传值
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_webview_comment
    }


    /**
     * The WebView is stopped, stripped of JavaScript, history and child views, and destroyed
     * before the base class tears down the activity.
     */
    override fun onDestroy() {
        webView1?.let {
            parent?.let { parent->
                (parent as ViewGroup).removeView(it)
            }
            it.stopLoading()
            it.onPause()
            it.settings.javaScriptEnabled = false
            it.clearHistory()
            it.clearView()
            it.removeAllViews()
            it.destroy()
        }
        super.onDestroy()
    }
    companion object {
        /**
         * The intent extra key for the page URL; the right-hand button uses it when it starts a
         * new instance.
         */
        var extraUrlKey = "url"
            private set
    }
}
