/*
 * Adds payment handling to event-aware screens. A result for request code 100 that carries an
 * OrderInfo starts a WeChat mini program when tokenId is set, or UnionPay when only tradeNo is
 * set. onResume reads the shared PayState to reopen the web view with the pending payment URL. It
 * does so at once when payPending is set, and otherwise on the second resume that finds a URL.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.view.View

import com.quaronor.rancher.activity.WebviewActivity
import com.pay.paytypelibrary.OrderInfo
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.unionpay.UPPayAssistEx

import java.util.HashMap

abstract class PayActivity : BaseEventActivity() {

    override fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id, {findViewById(id)})
    }

    
    /**
     * Another private cache in the chain. Only this map serves findViewCached for pay screens.
     */
    private val viewCache = HashMap<Int, View?>()


    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent?.data?.getQueryParameter("payCode")

    }
    private fun launchMiniProgram(context: Context, orderInfo: OrderInfo) {
        val api = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID")
        api.registerApp("YOUR_WECHAT_APP_ID")
        val req = WXLaunchMiniProgram.Req()
        req.userName = orderInfo.ghOriId                // 小程序原始ID
        // The token is added as a token_id query parameter. For example, path pages/pay with token
        // t1 becomes pages/pay?token_id=t1.
        req.path = orderInfo.pathUrl + "?token_id=" + orderInfo.tokenId         // 小程序路径
        req.miniprogramType = orderInfo.miniProgramType.toInt()  // 可选打开 开发版，体验版和正式版
        api.sendReq(req)
    }

    private fun payWithUnionPay(context: Context?, tn: String) {
        // Only the trade number differs between calls. The other arguments are fixed.
        UPPayAssistEx.startPay(context, null, null, tn, "00")
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing extra, or one that is not an OrderInfo, does nothing. When both tokenId and
        // tradeNo are set, the mini program wins.
        if (requestCode == 100) {
            val orderInfo = data?.getSerializableExtra("orderInfo") as? OrderInfo
            orderInfo?.let {
                if (!TextUtils.isEmpty(it.tokenId)) {
                    // 小程序跳转
                    launchMiniProgram(this, it)
                } else if (!TextUtils.isEmpty(it.tradeNo)) {
                    // 银联支付
                    payWithUnionPay(this, it.tradeNo)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // When the pending flag is set, the web view opens at once and the counter resets,
        // skipping the counting below.
        if (PayState.payPending) {
            PayState.payPending = false
            val url = PayState.pendingUrl
            if (!url.isNullOrEmpty()) {
                val intent = Intent(this, WebviewActivity::class.java)
                intent.putExtra("url", url)
                intent.putExtra("tag", "bf_pay")
                startActivity(intent)
                PayState.pendingUrl = null
            }
            PayState.payReturnCount = 0
            return
        }
        // A count left at 2 is reset without opening anything.
        if (PayState.payReturnCount == 2) {
            PayState.payReturnCount = 0
            return
        }
        // Trace with a URL set and no flag: the first resume moves the count from 0 to 1 and opens
        // nothing. The second moves it to 2, opens the web view with tag bf_pay, clears the URL
        // and resets the count to 0.
        if (PayState.payReturnCount < 2) {
            val targetUrl = PayState.pendingUrl
            if (!targetUrl.isNullOrEmpty()) {
                PayState.payReturnCount++
            }
        }
        if (!PayState.pendingUrl.isNullOrEmpty() && PayState.payReturnCount == 2) {
            val intent = Intent(this, WebviewActivity::class.java)
            intent.putExtra("url", PayState.pendingUrl)
            intent.putExtra("tag", "bf_pay")
            startActivity(intent)
            PayState.pendingUrl = null
        }
        if (PayState.payReturnCount == 2) {
            PayState.payReturnCount = 0
        }
    }

}
