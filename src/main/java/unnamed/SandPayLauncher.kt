/*
 * Re-serializes the encrypt JSON through JSONObject, so malformed input throws JSONException to
 * the caller before the cashier starts.
 */
package unnamed

import android.app.Activity
import com.pay.paytypelibrary.PayUtil
import org.json.JSONObject

/**
 * Starts the Sand cashier (pay_channel "sand_syt") with the order's encrypt JSON, the way the
 * sand_syt_* channels do; the cashier answers the activity through onActivityResult. A null
 * encrypt starts nothing, as those channels skip it.
 */
object SandPayLauncher {
    fun launch(activity: Activity?, encrypt: String?) {
        encrypt?.let { PayUtil.CashierPay(activity, JSONObject(it).toString()) }
    }
}
