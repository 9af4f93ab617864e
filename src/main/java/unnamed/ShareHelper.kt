package unnamed

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.text.ClipboardManager
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.ShareBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URLDecoder

/**
 * Holds no state of its own; each call builds its own clipboard entry or share request from the
 * Context it is given.
 */
object ShareHelper {

    /**
     * The tag picks the action: a copy tag puts webUrl on the clipboard and returns, while any
     * other tag builds a web page message for WeChat under appId. Title and content are expected
     * URL-encoded as UTF-8.
     */
    fun shareWebPage(context: Context, tag: String, appId: String, webUrl: String,
                     title: String, content: String, bitmap: Bitmap) {

        // Each action accepts two spellings, a short name and the same name prefixed with
        // "shareTo".
        if (tag == "CopyText" || tag == "shareToCopyText") {
            ToastUtil.showToast(context, "复制成功")
            // Both branches copy only webUrl; title, content and bitmap play no part in copying.
            if (AppUtils.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cmb.text = webUrl
            } else {
                val cmb = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                //创建一个新的文本clip对象
                val clip = ClipData.newPlainText(null, webUrl)
                cmb.setPrimaryClip(clip)
            }
            return
        }
        val wxApi = WXAPIFactory.createWXAPI(context, appId)
        // When the app is missing, nothing is sent and only a toast is shown.
        if (!wxApi.isWXAppInstalled) {
            ToastUtil.showToast(context,"您还没有安装微信")
            return
        }
        val webpage = WXWebpageObject()
        webpage.webpageUrl = webUrl
        val msg = WXMediaMessage(webpage)
        msg.title = URLDecoder.decode(title, "utf-8")
        // A content of the literal text "null" gives an empty description instead of being
        // decoded; otherwise "a%20b" would decode to "a b".
        msg.description = if (content == "null") "" else URLDecoder.decode(content, "utf-8")
        msg.setThumbImage(bitmap)
        val req = SendMessageToWX.Req()
        req.transaction = "webpage"
        req.message = msg

        // A tag that matches neither scene check reaches sendReq with no scene assigned in this
        // method.
        if (tag == "WeChatSession" || tag == "shareToWeChatSession") {
            //发送给朋友
            req.scene = SendMessageToWX.Req.WXSceneSession
        }
        if (tag == "WeChatTimeLine" || tag == "shareToWeChatTimeLine") {
            //发送到朋友圈
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }

        // Hands the request to the WeChat app; no result is read back here.
        wxApi.sendReq(req)
    }

    /**
     * 分享
     */
    fun handleShareUrl(context: Context, url: String, callBack: ShareCallback) {
        // An empty url returns at once, so the callback is never invoked.
        if (url == "") {
            return
        }
        // URLs without "shareId=" are ignored silently. The query after "?" is split on "&".
        if (url.contains("shareId=")) { //是否含有分享链接
            // Only the text after the first "?" is parsed; for "x?shareId=5&k=v" the string passed
            // on is "shareId=5&k=v".
            val stringHashMap = AppUtils.parseQueryParams(url.substringAfter("?"), "&")
            requestShare(context, stringHashMap, callBack)
        }
    }

    private fun requestShare(context: Context, hashMap: HashMap<String, String>, callBack: ShareCallback) {
        // The response and any error are delivered to ShareSubscriber rather than returned to the
        // caller.
        HttpUtil.getData("share/get", hashMap, ShareBean::class.java)
            .subscribe(ShareSubscriber(callBack, context))
    }

    /**
     * Each ShareBean received goes to the callback, and an error becomes a toast of its message.
     */
    private class ShareSubscriber(
        private val callBack: ShareCallback,
        private val context: Context
    ) : SimpleObserver<ShareBean>() {
        override fun onNext(t: ShareBean) {
            callBack.onShare(t)
        }

        override fun onError(e: Throwable) {
            ToastUtil.showToast(context, e.message)
        }

        override fun onComplete() {
            super.onComplete()
            // On completion, after the superclass handling, the login screen is started from the
            // Context given to handleShareUrl.
            context.startActivity(Intent(context, PwdLoginActivity::class.java)) // 跳转到登录界面
        }

    }

    interface ShareCallback {
        /**
         * The empty default body means an implementer only needs to override onShare when it uses
         * the result.
         */
        fun onShare(t: ShareBean) {}
    }
}
