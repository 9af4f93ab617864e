/*
 * Fetches, caches and reports interstitials, and registers the device push token. showInterstitial
 * requests the list for a request type, and InterstitialListCallback stores it in AppPrefs.
 * getInterstitial reads that cached list by key and starts a refresh. clickInterstitial reports a
 * click and refreshes the list once the report succeeds. saveDeviceToken sends the token together
 * with device details and a uuid it keeps in AppPrefs. Errors from every request are shown as
 * toasts.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build

import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.bean.InterstitialBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.Md5Utils
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.ToastUtil

import java.util.Date
import java.util.HashMap
import java.util.Random

class InterstitialManager {


    companion object {

        fun showInterstitial(ct: Context, requestType: String) {
            val parameter: MutableMap<String, String> = HashMap()
            parameter["position"] = ""
            parameter["requestType"] = requestType
            parameter["uuid"] = AppUtils.getUuid()
            // The request runs asynchronously, so this method returns before the cache is updated.
            HttpUtil.getListData<InterstitialBean>("interstitial/show", parameter, InterstitialBean::class.java)
                .subscribe(InterstitialListCallback(ct))
        }

        fun saveDeviceToken(context: Context, device: String, imei: String) {
            val parameter: MutableMap<String, String> = HashMap()
            parameter["devicetoken"] = device
            val uuid: String
            // A uuid is created on the first call and reused from AppPrefs afterwards, so every
            // later token save sends the same value. Its md5 input joins the seconds timestamp, a
            // random int below 100000 and a digit from 0 to 9 with dashes.
            if (AppPrefs.getInstance().getString(AppPrefs.keyUuid).isNullOrEmpty()){
                uuid = Md5Utils.md5(AppUtils.getTimestampSeconds(Date()).toString() + "-" + (Math.random() * 100000).toInt() + "-" + Random().nextInt(10))
                AppPrefs.getInstance().putString(AppPrefs.keyUuid,uuid)
            } else {
                uuid = AppPrefs.getInstance().getString(AppPrefs.keyUuid)
            }
            parameter["uuid"] = uuid
            parameter["imei"] = imei
            parameter["mobileVersion"] = "android=${Build.VERSION.RELEASE}"
            // Model and brand are sent as one labelled string, for example "机型=X1品牌=Y" for model
            // X1 and brand Y.
            parameter["mobileModel"] = "机型=${Build.MODEL}品牌=${Build.BRAND}"
            parameter["dataSource"] = AppInfo.getChannelId(context)
            HttpUtil.postData<CommonBean>("save/devicetoken", parameter, CommonBean::class.java)
                .subscribe(DeviceTokenCallback(context))
        }

        fun clickInterstitial(ct: Context, interstitialId: String) {
            val parameter: MutableMap<String, String> = HashMap()
            parameter["interstitialId"] = interstitialId
            parameter["uuid"] = AppUtils.getUuid()
            HttpUtil.postData<CommonBean>("interstitial/click", parameter, CommonBean::class.java)
                .subscribe(InterstitialClickCallback(ct))
        }

        /**
         * Returns the last bean whose key matches, or null. For cached keys [a, b, a] and key a,
         * it returns the third. Each lookup on a non-empty cache also sends a new type "1"
         * request, so the result comes from the earlier fetch, not this one. An empty or missing
         * cache returns before any request is made.
         */
        fun getInterstitial(ct: Context, key: String): InterstitialBean? {
            val list = AppPrefs.getInstance().getList(AppPrefs.keyInterstitialBean, InterstitialBean::class.java) as List<InterstitialBean>?;
            if(list == null ||  list.isEmpty()){

                return null
            }
            var result: InterstitialBean? = null
            for (bean in list){
                if(bean.key == key){
                    result = bean
                }
            }
            showInterstitial(ct, "1")
            return result
        }

        /**
         * Toasts the server's errorMsg after every response, whatever it says, and the exception
         * message on failure.
         */
        class DeviceTokenCallback(private val context: Context) : SimpleObserver<CommonBean>() {

            @SuppressLint("SetTextI18n")
            fun onDeviceTokenSuccess(data: CommonBean) {
                ToastUtil.showToast(context, data.errorMsg)
            }

            override fun onNext(t: CommonBean) {
                onDeviceTokenSuccess(t)
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(context, e.message.toString())
            }
        }

        class InterstitialListCallback(private val context: Context) : SimpleObserver<List<InterstitialBean>>() {

            override fun onNext(t: List<InterstitialBean>) {
                onListSuccess(t)
            }

            @SuppressLint("SetTextI18n")
            fun onListSuccess(t: List<InterstitialBean>) {
                // An empty result stores null. A later getInterstitial then finds no list and
                // returns null without sending a request.
                if (t.isNotEmpty()) {
                    AppPrefs.getInstance().putList(AppPrefs.keyInterstitialBean, t)
                }else{
                    AppPrefs.getInstance().putList(AppPrefs.keyInterstitialBean, null)
                }
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(context, e.message)
            }
        }

        class InterstitialClickCallback(private val context: Context) : SimpleObserver<CommonBean>() {

            override fun onNext(t: CommonBean) {
                onClickSuccess(t)
            }

            @SuppressLint("SetTextI18n")
            fun onClickSuccess(t: CommonBean) {
                // The response body is not read. A successful report triggers a fresh type "1"
                // fetch, so the cache follows the server's list after the click.
                showInterstitial(context, "1")
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(context, e.message)
            }
        }

    }

}
