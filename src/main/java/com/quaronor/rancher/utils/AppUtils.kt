/*
 * Static Android helpers used across the app: routing a link string either to the native router or
 * to an in-app web page, building web-page URLs that carry the user's token and app version,
 * showing prompt dialogs, and converting units, durations and screen metrics. Link handling always
 * goes through handleUrlWithTag first, which stores the route part in bridgeUrl; UrlRouter.route
 * then reads that value. The dialog helpers keep a single PromptDialog in a companion field, and
 * the private click listeners reach it through getDialog to dismiss it. The duration formatter
 * writes into a shared StringBuilder that each call clears first.
 */
package com.quaronor.rancher.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.TextPaint
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import com.quaronor.rancher.UrlConfig
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.activity.CommetWebviewActivity
import com.quaronor.rancher.activity.WebviewActivity
import com.quaronor.rancher.bean.YmBean
import java.text.DecimalFormat
import java.util.ArrayList
import java.util.Date
import java.util.Formatter
import java.util.HashMap
import java.util.Locale
import java.util.Random
import unnamed.PromptDialog

class AppUtils {
    companion object {
        /**
         * Holds only the most recently built dialog; calling getDialog before any setDialog
         * throws, because the property is lateinit.
         */
        private lateinit var dialog: PromptDialog

        /**
         * Written as a side effect of handleUrlWithTag and read right after by every
         * UrlRouter.route call, so the two calls must stay in that order.
         */
        private var bridgeUrl: String? = null

        fun getDialog() = dialog
        fun setDialog(dialog: PromptDialog) {
            this.dialog = dialog
        }

        fun setBridgeUrl(url: String?) {
            bridgeUrl = url
        }

        fun getBridgeUrl() = bridgeUrl

        /*
            url 前缀
         */
        val jumpPrefix = "http://jump/"
        val httpPrefix = "http://"
        val httpsPrefix = "https://"
        val nativeBack1 = "http://jump/nativeBack1"
        val nativeBack2 = "http://jump/nativeBack2"


        /**
         * A vendor push message's content: the same YmBean JSON the other receivers pass to
         * openBeanUrl.
         */
        @JvmStatic
        fun handlePushMessage(context: Context, content: String) {
            // Push content is handled exactly like any other YmBean payload, so both its key and
            // url fields are acted on.
            openBeanUrl(context, content)
        }

        private fun openUrl(context: Context, url: String) {

            if (url.contains(jumpPrefix)) {
                val paramStr = handleUrlWithTag(url, "#")
                UrlRouter.route(context, bridgeUrl!!, paramStr, "")
            } else if (url.contains(httpsPrefix) || url.contains(httpPrefix)) {
                openWebview(context, url, "", "")
            } else {
                val paramStr = handleUrlWithTag(url, "#")
                UrlRouter.route(context, bridgeUrl!!, paramStr, "")
            }
        }


        /*
           获取当前字符串的宽度
        * */
        fun measureTextWidth(context: Context, text: String?, textSize: Int): Float {
            val textPaint = TextPaint()
            // textSize is taken in sp: scaledDensity turns it into pixels before measuring, so a
            // size of 14 at scaledDensity 3.0 measures at 42 px.
            textPaint.textSize = context.resources.displayMetrics.scaledDensity * textSize
            return textPaint.measureText(text)
        }

        /*
        时长格式化用的缓冲区
        * */
        val builder = StringBuilder()
        /**
         * Writes into builder above; formatDuration empties builder before each use, because
         * otherwise the new text would be appended to the previous result.
         */
        val formatter = Formatter(builder, Locale.getDefault())


        fun getStatusBarHeight(context: Context): Int {
            var result = 0
            try {
                // Reads the platform's internal status_bar_height resource id by reflection and
                // resolves it to pixels for this context; any failure is logged and reported as -1
                // rather than 0.
                val c = Class.forName("com.android.internal.R\$dimen")
                val obj = c.newInstance()
                val field = c.getField("status_bar_height")
                val statusBarResId = Integer.parseInt(field[obj].toString())
                result = context.resources.getDimensionPixelSize(statusBarResId)
            } catch (e: Exception) {
                e.printStackTrace()
                result = -1
            }

            return result
        }

        /**
         * 倒计时的一段：remainder 中含有几个 unit，补足两位，例如 125000 ms 按分钟得 "02"
         */
        fun formatTimePart(remainder: Long, unit: Long): String {
            return String.format(Locale.getDefault(), "%02d", remainder / unit)
        }

        /**
         * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
         */
        fun dpToPx(context: Context, dp: Float): Int {
            val metrics = context.resources.displayMetrics
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics).toInt()
        }

        /*
        日期时间戳, 返回 秒
        * */
        fun getTimestampSeconds(date: Date?): Int {
            if (date == null) {
                return 0
            }

            // Drops the last three digits of the millisecond value as text, which is integer
            // division by 1000: 123456 ms becomes "123" and then 123. Values of three digits or
            // fewer return 0.
            val str = date.time.toString()
            val len = str.length
            return if (len > 3) str.substring(0, len - 3).toInt() else 0
        }

        fun formatTwoDecimals(value: Double): String {
            // A new DecimalFormat is built per call; "0.00" always keeps two decimals and a
            // leading zero, so 0.5 becomes "0.50".
            val df = DecimalFormat("0.00")
            return df.format(value)
        }

        /*
        时长格式化
        * */
        fun formatDuration(duration: Int): String {
            // duration is in milliseconds; 3725000 gives 3725 s, so hours 1, minutes 2, seconds 5,
            // and "1:02:05". Under an hour only minutes and seconds are shown, so 65000 gives
            // "01:05".
            val totalSeconds = duration / 1000
            val seconds: Int
            val minutes: Int
            seconds = totalSeconds % 60
            minutes = totalSeconds / 60 % 60
            val hours = totalSeconds / 3600

            // formatter appends to the shared builder, so clearing it here is what keeps each
            // result from containing earlier ones.
            builder.setLength(0)
            return if (hours > 0) {
                formatter.format("%d:%02d:%02d", hours, minutes, seconds)
                    .toString()
            } else {
                formatter.format("%02d:%02d", minutes, seconds).toString()
            }
        }

        /*
            计算 分子 /分母 的长对比值
        */

        fun formatRatio(remainder: Long, unit: Long): String {
            // Returns the whole count of unit in remainder, padded to two digits: 125000 over
            // 60000 is 2, giving "02". Below one unit the result is "00", and three or more digits
            // are kept as they are.
            if (remainder < unit) {
                return "00"
            }
            val temp = remainder / unit
            if (temp.toString().length == 1) {
                return "0$temp"
            }
            return temp.toString()

        }

        /*
            格式化参数
         */
        fun parseQueryParams(parameters: String, splitTag: String): HashMap<String, String> {
            val hashMap = HashMap<String, String>()
            if (parameters.trim().isEmpty()) {
                return hashMap
            }
            // splitTag is used as a regular expression, so characters such as "." or "|" act as
            // regex syntax. An item without "=" is skipped, "a=" maps a to "", "=b" is dropped for
            // its blank key, and "a=b=c" splits into three parts and is ignored. For example
            // "x=1&y=&z" with "&" gives {x=1, y=}.
            val list = parameters.split(splitTag.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            for (item in list) {
                if (item.trim { it <= ' ' }.contains("=")) {
                    val tmp = item.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    if (tmp.size == 1) {
                        hashMap[tmp[0]] = ""
                    } else if (tmp.size == 2) {
                        if ("" != tmp[0].trim { it <= ' ' }) {
                            hashMap[tmp[0]] = tmp[1]
                        }

                    }
                }
            }
            return hashMap
        }


        /**
         * 把给定 List 按照 num 为等分进行分组
         *
         * @param data 要分割的list
         * @param num  每组多少个元素
         * @return 分组后的结果
         */
        fun splitList(data: List<*>?, num: Int): List<List<*>>? {

            // null is returned, not an empty list, for a null or empty list or a group size below
            // 1.
            if (data == null || data.isEmpty() || num < 1) {
                return null
            }

            val result = ArrayList<List<*>>()

            val size = data.size
            // Ceiling division: 7 items in groups of 3 give count 3, i.e. index ranges 0–3, 3–6
            // and 6–7, with the last group cut short at size.
            val count = (size + num - 1) / num

            for (i in 0 until count) {
                val startIndex = i * num
                var endIndex = (i + 1) * num

                if (endIndex > size) {
                    endIndex = size
                }
                // subList returns views backed by data, so the groups reflect later changes to the
                // source list.
                result.add(data.subList(startIndex, endIndex))
            }

            return result

        }

        fun setFullScreen(activity: Activity, fullScreen: Boolean) {
            // From API 11 to 18 the visibility value is set directly; below API 11 the next branch
            // returns without changing anything. From KitKat on, true sets only the fullscreen
            // flag, while false hides the navigation bar and status bar with sticky immersive
            // mode.
            if (Build.VERSION_CODES.HONEYCOMB_MR1 <= Build.VERSION.SDK_INT && Build.VERSION_CODES.JELLY_BEAN_MR2 >= Build.VERSION.SDK_INT) {
                if (fullScreen) {
                    activity.window.decorView.systemUiVisibility = View.GONE
                } else {
                    activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
                }
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                return
            } else if (fullScreen) {
                activity.window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_FULLSCREEN
            } else {
                activity.window.decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            }
        }

        /**
         * 打开 WebView
         *
         * @param context Context 实例
         * @param data  YmBean 的 JSON 字符串
         */
        fun openBeanUrl(context: Context, data: String) {
            var infobean: YmBean? = null
            try {
                // A parse failure is logged and leaves infobean null, so nothing is routed or
                // opened.
                infobean = GsonUtils.fromJson(data, YmBean::class.java)
            } catch (e: Throwable) {
                e.printStackTrace()
                Log.i("TAG1", "解析e  $e")
            }
            if(infobean!=null){
                // The key and url fields are handled independently: a bean with both first routes
                // the key natively and then opens the url in a WebView.
                if (!infobean.key.isNullOrEmpty()) {

                    Log.i("TAG1", "解析start2  ")
                    // Must run before route because it sets bridgeUrl, which route then reads.
                    val paramStr = handleUrlWithTag(infobean.key!!, "#")

                    Log.i("TAG1", "解析start3  ")
                    UrlRouter.route(context, bridgeUrl!!, paramStr, "")

                } else {
                    Log.i("TAG1", "解析null  ")
                }
            }else {
                Log.i("TAG1", "解析null  ")
            }
            Log.i("TAG1", "解析start4  ")
            if(infobean!=null){
                if (!infobean.url.isNullOrEmpty()) {
                    var tokenParam = "token"
                    // The token is joined with "&" when the url already has a query and with "?"
                    // otherwise, so "a?b=1" becomes "a?b=1&token=...".
                    if (infobean.url!!.contains("?")){
                        tokenParam = "&$tokenParam"
                    }else{
                        tokenParam = "?$tokenParam"
                    }
                    var urls = "${infobean.url}${tokenParam}=${tokenFor(infobean.url!!)}&appVersion=${AppInfo.getVersionName()}&appVersion=${AppInfo.getVersionName()}"
                    val intent = Intent(context, WebviewActivity::class.java)

                    intent.putExtra(WebviewActivity.urlKey, urls)

                    // Required because this path can be reached from a push receiver whose context
                    // is not an Activity; the other WebView openers here do not add the flag.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK

                    context.startActivity(intent)
                }
            }



        }

        /**
         * The user's token for a page of the app's own server (UrlConfig's base URL); a page on any
         * other host gets an empty token.
         */
        @JvmStatic
        fun tokenFor(url: String): String =
                if (url.startsWith(UrlConfig.INSTANCE.baseUrl)) AppPrefs.getInstance().getString(AppPrefs.keyUserToken) else ""

        /**
         * 打开 WebView
         *
         * @param context Context 实例
         * @param url  网页路由地址
         * @param params 网页路由地址后面得参数
         */
        fun openCommetWebview(context: Context, url: String, params: String) {
            var tokenParam = "token"
            if (url.contains("?")){
                tokenParam = "&$tokenParam"
            }else{
                tokenParam = "?$tokenParam"
            }

            var urls = "${url}${tokenParam}=${tokenFor(url)}&appVersion=${AppInfo.getVersionName()}"

            // params are appended as raw query text after "&", so callers pass already-encoded
            // "k=v" pairs.
            if (params.length > 0){
                urls = urls + "&" + params
            }

            val intent = Intent(context, CommetWebviewActivity::class.java)
            intent.putExtra(WebviewActivity.urlKey, urls)
            context.startActivity(intent)
        }

        /**
         * 打开 WebView
         *
         * @param context Context 实例
         * @param url  网页路由地址
         * @param params 网页路由地址后面得参数
         * @param tag  toolbar标题
         */
        fun openWebview(context: Context, url: String, params: String, tag : String) {

            // An empty url opens nothing.
            if (url == "") {
               return
            }

            // Links marked with needNativePhoto go to CommetWebviewActivity instead, and the tag
            // is dropped.
            if (url.contains("needNativePhoto")){
                openCommetWebview(context, url, params)
                return
            }

            // A local builder that shadows the shared companion builder, so this method does not
            // disturb formatDuration's buffer.
            val builder = StringBuilder()
            builder.append("$url")
            if (url.contains("?")){
                // Only this opener adds client=Android next to the token and version.
                builder.append("&token=${tokenFor(url)}&appVersion=${AppInfo.getVersionName()}&client=Android")
            }else{
                builder.append("?token=${tokenFor(url)}&appVersion=${AppInfo.getVersionName()}&client=Android")
            }

            var urls = builder.toString()
            if (params.isNotEmpty()){
                urls = "$urls&$params"
            }

            val intent = Intent(context, WebviewActivity::class.java)
            intent.putExtra(WebviewActivity.urlKey, urls)
            // The title extra is set only when tag is non-empty, so the activity's default title
            // applies otherwise.
            if (tag != "" && tag.isNotEmpty()){
                intent.putExtra(WebviewActivity.tagKey, tag)
            }
            context.startActivity(intent)
        }
        /**
         * 打开 WebView
         *
         * @param context Context 实例
         * @param url  网页路由地址
         * @param params 网页路由地址后面得参数
         * @param params1 网页路由地址后面得参数
         * @param tag  toolbar标题
         * @param nolink  是否需要添加http 例如二维码msg
         */
        fun openWebviewWithExtras(context: Context, url: String, params: String, params1: String, tag: String, nolink: String) {
            // Here params and params1 are not added to the URL; they travel as separate intent
            // extras, with nolink sent only when non-empty.
            if (url.contains("needNativePhoto")){
                openCommetWebview(context, url, params)
                return
            }

            var tokenParam = "token"
            if (url.contains("?")){
                tokenParam = "&$tokenParam"
            }else{
                tokenParam = "?$tokenParam"
            }

            var urls = "${url}${tokenParam}=${tokenFor(url)}&appVersion=${AppInfo.getVersionName()}"

            val intent = Intent(context, WebviewActivity::class.java)
            intent.putExtra(WebviewActivity.urlKey, urls)
            intent.putExtra(WebviewActivity.tagKey, tag)
            intent.putExtra(WebviewActivity.PARAM, params)
            intent.putExtra(WebviewActivity.param1Key, params1)
            if (nolink != "" && nolink.isNotEmpty()){
                intent.putExtra(WebviewActivity.param2Key, nolink)
            }
            context.startActivity(intent)
        }

        /**
         * 获取屏幕宽度
         *
         * @param context
         * @return
         */
        fun getScreenWidth(context: Context): Int {
            val wm = context
                .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val outMetrics = DisplayMetrics()
            // getMetrics gives the area apps may use, which excludes system decorations such as a
            // navigation bar; getBottomOffset depends on that difference.
            wm.defaultDisplay.getMetrics(outMetrics)
            return outMetrics.widthPixels
        }

        fun spToPx(context: Context, spValue: Float): Int {
            val fontScale = context.resources.displayMetrics.scaledDensity
            // Adding 0.5 before truncating rounds positive values to the nearest pixel: 14 sp at
            // scaledDensity 2.75 is 38.5, which rounds to 39.
            return (spValue * fontScale + 0.5f).toInt()
        }

        /**
         * 将 tag 从 url 中单独抽出来
         *
         * @param url  tag#params
         * @param splitTag 参数
         * @return
         */
        fun handleUrlWithTag(url: String, splitTag: String): String {
            var paramStr = ""
            if (url.trim().isEmpty()) {
                return paramStr;
            }

            if (url.contains(splitTag)) {
                val list = url.split(splitTag)
                if (list.isNotEmpty()) {
                    setBridgeUrl(if (list[0].contains(jumpPrefix)) list[0].replace(jumpPrefix,"") else list[0])

                    if (list.size > 1) {
                        paramStr = list[1]
                    }
                }
            } else {
                // With no tag the whole url, minus the jump prefix, becomes bridgeUrl and the
                // returned params are "".
                setBridgeUrl(if (url.contains(jumpPrefix)) url.replace(jumpPrefix,"") else url)
            }
            return paramStr
        }

        /**
         * 直接打开 url，不追加 token 等参数
         *
         * @param context Context 实例
         * @param url  网页地址
         * @param tag  toolbar标题
         */
        fun openWebviewDirect(context: Context, url: String, tag: String) {
            if (url.contains("needNativePhoto")) {
                // Even this direct opener diverts needNativePhoto links, and that path does append
                // the token and version.
                openCommetWebview(context, url, "")
            } else {
                val intent = Intent(context, WebviewActivity::class.java)
                intent.putExtra(WebviewActivity.urlKey, url)
                if (tag != "" && tag.isNotEmpty()) {
                    intent.putExtra(WebviewActivity.tagKey, tag)
                }
                context.startActivity(intent)
                Log.e("Utils", "前往WebView页面")
            }
        }

        /**
         * 拨打电话
         *
         * @param context
         */
        fun showCallDialog(context: Context, title: String, content: String, tel: String) {
            // The listeners find the dialog through getDialog, so setDialog must run before show;
            // a newer dialog replaces the stored one.
            val callClickListener = CallClickListener(tel, context)
            val dismissClickListener = DismissClickListener()
            setDialog(
                    PromptDialog(context)
                            .setContent(content)
                            .setRightButton("是", callClickListener)
                            .setLeftButton("否", dismissClickListener)
            )
            getDialog().show()
        }

        /**
         * 判断是否是http url
         */
        fun isHttpUrl(url: String): Boolean {
            return url.startsWith("https://") || url.startsWith("http://")
        }

        /**
         * 获取屏幕高
         */
        fun getScreenHeight(context: Context): Int {
            val wm = context
                    .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val outMetrics = DisplayMetrics()
            wm.defaultDisplay.getMetrics(outMetrics)
            return outMetrics.heightPixels
        }

        /**
         * 获取屏幕底部不可用的高度（虚拟导航栏），即屏幕实际高度减去可用高度
         */
        fun getBottomOffset(context: Context): Int {
            val wm = context
                    .getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val realMetrics = DisplayMetrics()
            wm.defaultDisplay.getRealMetrics(realMetrics)
            // Real height includes system decorations and usable height does not: 2340 real minus
            // 2214 usable gives 126 px.
            return realMetrics.heightPixels - getScreenHeight(context)
        }

        /**
         * px 转 dp
         */
        fun pxToDp(context: Context, pxValue: Float): Int {
            val scale = context.resources.displayMetrics.density
            // Divides by density and rounds to the nearest dp: 100 px at density 3.0 is 33.33,
            // which becomes 33.
            return (pxValue / scale + 0.5f).toInt()
        }

        /**
         * 优先打开 url，为空时打开 fallback
         */
        fun openUrlOrFallback(context: Context, url: String?, fallback: String?) {
            // A null or empty url falls back to fallback; if both are empty nothing happens.
            if (url != null && url.isNotEmpty()) {
                openUrl(context, url)
            } else if (fallback != null && fallback.isNotEmpty()) {
                openUrl(context, fallback)
            }
        }

        /**
         *  创建移动网络数据设置弹窗
         */
        fun showMobileDataDialog(context: Context) {
            // Nothing is built while a network is available.
            if (NetworkUtils.isNetworkAvailable()) {
                return
            }

            // The dialog is stored through setDialog so that its Settings and OK listeners can
            // reach it to dismiss it.
            setDialog(
                    PromptDialog(context)
                            .setBoldTitle("\"示例应用\"发现您未开启蜂窝\n移动数据网络", true)
                            .setContent("你可以在\"设置\"中为此应用打开蜂窝移动数据")
                            .setLeftButton("设置", SettingsClickListener(context))
                            .setRightButton("好", OkClickListener())
            )
        }

        /**
         *
         *获取安卓系统版本号码
         */
        fun getSdkVersion(): Int {
            try {
                // Build.VERSION.SDK is the version as text; 0 is returned if it is not a number.
                return Build.VERSION.SDK.toInt()
            } catch (e: NumberFormatException) {
                return 0
            }

        }

        /**
         * 标记隐藏 API 警告已显示，避免再次弹出
         */
        fun hideHiddenApiWarning() {
            try {
                // Each reflective step has its own try block, so a failure in the first does not
                // stop the second.
                val declaredConstructor = Class.forName("android.content.pm.PackageParser\$Package").getDeclaredConstructor(String::class.java)
                declaredConstructor.isAccessible = true
            } catch (e: Exception) {
                e.printStackTrace()
            }

            try {
                @SuppressLint("PrivateApi")
                val clazz = Class.forName("android.app.ActivityThread")
                val currentActivityThread = clazz.getDeclaredMethod("currentActivityThread")
                currentActivityThread.isAccessible = true
                val activityThread = currentActivityThread.invoke(null)
                // Sets the current ActivityThread's mHiddenApiWarningShown flag to true, the flag
                // the method's doc ties to the warning being shown.
                val mHiddenApiWarningShown = clazz.getDeclaredField("mHiddenApiWarningShown")
                mHiddenApiWarningShown.isAccessible = true
                mHiddenApiWarningShown.setBoolean(activityThread, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        /**
         * This listener and DismissClickListener dismiss only when the dialog is showing, so a
         * second tap does nothing.
         */
        private class OkClickListener : PromptDialog.ClickListener {
            override fun onClick() {
                if (getDialog().isShowing) {
                    getDialog().dismiss()
                }
            }
        }

        private class SettingsClickListener internal constructor(private val context: Context) : PromptDialog.ClickListener {
            override fun onClick() {
                // Dismisses without checking isShowing, then opens the system settings screen.
                getDialog().dismiss()
                val intent = Intent(Settings.ACTION_SETTINGS)
                context.startActivity(intent)
            }
        }

        private class DismissClickListener : PromptDialog.ClickListener {
            override fun onClick() {
                if (getDialog().isShowing) {
                    getDialog().dismiss()
                }
            }
        }

        private class CallClickListener internal constructor(private val tel: String, private val context: Context) : PromptDialog.ClickListener {

            @SuppressLint("MissingPermission")
            override fun onClick() {
                if (getDialog().isShowing) {
                    getDialog().dismiss()
                }
                // ACTION_CALL places the call at once rather than opening the dialer, which needs
                // the CALL_PHONE permission; the annotation only silences the lint check.
                val intent = Intent(Intent.ACTION_CALL)
                val data = Uri.parse("tel:$tel")
                intent.data = data
                context.startActivity(intent)
            }
        }

        /**
         * 获取默认的UUID,如果有返回之前的uuid,如果没有，生成新的并返回
         * @return
         */
        fun getUuid(): String {
            val oldUuid = AppPrefs.getInstance().getString(AppPrefs.keyUuid)
            if (oldUuid.isNullOrEmpty()) {
                // Built from the current time in seconds, a random number from 0 to 99999 and one
                // from 0 to 9, then MD5-hashed and stored, so every later call returns the same
                // stored value.
                var hash = getTimestampSeconds(Date()).toString() + "-" + (Math.random() * 100000).toInt() + "-" + Random().nextInt(10)
                hash = Md5Utils.md5(hash)
                AppPrefs.getInstance().putString(AppPrefs.keyUuid, hash)
                return hash
            }
            return AppPrefs.getInstance().getString(AppPrefs.keyUuid)

        }
    }
}
