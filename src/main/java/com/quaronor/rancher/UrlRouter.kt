/*
 * Turns a route name plus an "&"-separated query string into a screen launch, a browser or web
 * view, or a share action, and returns the Boolean that each branch chooses. Query strings are
 * parsed into a string map by AppUtils.parseQueryParams and usually passed to the target Activity
 * as the Serializable extra "maps". Many routes first read the stored user token from AppPrefs and
 * open PwdLoginActivity instead when it is empty. Real-name and share routes hand off to
 * AuthHelper and ShareHelper. The listener classes at the end then start the next screen or show a
 * ShareDialog, using the same possibly wrapped context that route built.
 */
package com.quaronor.rancher

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri

import com.quaronor.rancher.activity.AboutActivity
import com.quaronor.rancher.activity.AccountCentralActivity
import com.quaronor.rancher.activity.AddressManageActivity
import com.quaronor.rancher.activity.BindCardActivity
import com.quaronor.rancher.activity.ClaimDetailActivity
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.MessegeCentralActivity
import com.quaronor.rancher.activity.MyCouponsActivity
import com.quaronor.rancher.activity.MyCowActivity
import com.quaronor.rancher.activity.MyGroupBullsDetailActivity
import com.quaronor.rancher.activity.MyPinBullsDetailActivity
import com.quaronor.rancher.activity.MyShopActivity
import com.quaronor.rancher.activity.MyShopCarActivity
import com.quaronor.rancher.activity.MyShopDetailActivity
import com.quaronor.rancher.activity.RealNameAuthenActivity
import com.quaronor.rancher.activity.ShopDetailActivity
import com.quaronor.rancher.activity.ShopTypeActivity
import com.quaronor.rancher.activity.login.ForgetStep1Activity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.bean.ShareBean
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.AuthHelper
import com.quaronor.rancher.utils.OrderNavigator
import java.io.Serializable
import unnamed.ShareDialog
import unnamed.ShareHelper

class UrlRouter {
    /**
     * Every branch calls startActivity without FLAG_ACTIVITY_NEW_TASK; a non-Activity context (a push
     * receiver's or service's) is wrapped so that the screens it starts open in a new task.
     */
    companion object {
        /**
         * 处理跳转路由
         * @param context 上下文
         * @param url 目标路由
         * @param params 参数
         * @param tag 页签标记
         */
        fun route(context: Context, url: String, params: String,tag: String): Boolean {
            // An empty route name returns false before anything else runs. An empty params string
            // is not rejected here and reaches the parser as it is.
            if (url.isEmpty()) return false;
            // This val shadows the parameter, so every branch below, and every callback built from
            // context, uses the wrapper. An Activity is used as it is.
            val context = if (context is Activity) context else object : ContextWrapper(context) {
                // addFlags changes the Intent passed in and returns that same object, so the flag
                // also stays on the caller's Intent.
                override fun startActivity(intent: Intent) = super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            // These two route names are matched before the when and return true here.
            if (url == "orderCattleDetail") {
                val query = params
                // The raw query is split on "&" into a key/value map. For "id=7&type=2" the detail
                // lookup receives the pairs id and type.
                val params = AppUtils.parseQueryParams(query, "&")
                OrderNavigator.loadOrderDetail(context, params)
                return true
            }
            if (url == "orderGoodsDetail") {
                val query = params
                val params = AppUtils.parseQueryParams(query, "&")
                val intent = Intent(context, MyShopDetailActivity::class.java)
                // The cast only succeeds if the map returned by the parser is a Serializable class
                // at runtime; otherwise it throws ClassCastException.
                intent.putExtra("maps",params as Serializable)
                context.startActivity(intent)
                return true
            }
            when (url) {
                "passWordLogin" ->{
                    context.startActivity(Intent(context, PwdLoginActivity::class.java))
                    return true
                }
                "index"->{
                    val intent = Intent(context, HomeActivity::class.java)
                    // The four HomeActivity routes all open the same Activity and differ only in
                    // the "home_tag" value and the optional map extras.
                    intent.putExtra("home_tag","index")
                    context.startActivity(intent)
                    return true
                }
                "bulls"->{
                    val mapCow: MutableMap<String, String> =
                        AppUtils.parseQueryParams(params, "&")
                    val intent = Intent(context, HomeActivity::class.java)
                    intent.putExtra("home_tag","bulls")
                    // When the parsed map is null or empty, the extra is left out entirely, so the
                    // receiver sees no "maps_cow" key rather than an empty map.
                    if (!mapCow.isNullOrEmpty()){
                        intent.putExtra("maps_cow", mapCow as Serializable)
                    }
                    context.startActivity(intent)
                    return true
                }
                "shop"->{
                    val map: MutableMap<String, String> =
                        AppUtils.parseQueryParams(params, "&")
                    val intent = Intent(context, HomeActivity::class.java)
                    // The same rule applies here: "maps" is attached only when parsing produced at
                    // least one pair.
                    if (!map.isNullOrEmpty()){
                        intent.putExtra("maps", map as Serializable)
                    }
                    intent.putExtra("home_tag","shop")
                    context.startActivity(intent)
                    return true
                }
                "user"->{
                    val intent = Intent(context, HomeActivity::class.java)
                    intent.putExtra("home_tag","user")
                    context.startActivity(intent)
                    return true
                }
                "forgotPassword"->{
                    context.startActivity(Intent(context, ForgetStep1Activity::class.java))
                    return true
                }
                "registerApp"->{
                    val intent = Intent(context, PwdLoginActivity::class.java)
                    // This opens the same login screen as "passWordLogin" and is told apart only
                    // by the extra "tag" set to "register".
                    intent.putExtra("tag","register")
                    context.startActivity(intent)
                    return true
                }
                "about"->{
                    val intent = Intent(context, AboutActivity::class.java)
                    context.startActivity(intent)
                    return true
                }
                "goodsDetail"->{
                    val map: MutableMap<String, String> =
                        AppUtils.parseQueryParams(params, "&")
                    val intent = Intent(context, ShopDetailActivity::class.java)
                    intent.putExtra("maps", map as Serializable)
                    context.startActivity(intent)
                    return false
                }
                "myBouns"->{
                    // A non-empty stored token opens the coupons screen, and an empty one opens
                    // PwdLoginActivity. The route returns true in both cases. The address,
                    // message, cart and account routes below follow the same pattern.
                    val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    if (token.isNotEmpty()){
                        context.startActivity(Intent(context,MyCouponsActivity::class.java))
                    }else{
                        context.startActivity(Intent(context,PwdLoginActivity::class.java))
                    }
                    return true
                }
                "myAddress"->{
                    val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    if (token.isNotEmpty()){
                        context.startActivity(Intent(context,AddressManageActivity::class.java))
                    }else{
                        context.startActivity(Intent(context,PwdLoginActivity::class.java))
                    }
                    return true
                }
                "myMsgCenter"->{
                    val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    if (token.isNotEmpty()){
                        context.startActivity(Intent(context,MessegeCentralActivity::class.java))
                    }else{
                        context.startActivity(Intent(context,PwdLoginActivity::class.java))
                    }
                    return true
                }
                "cattleDetail"->{
                    val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)

                    // The query is parsed only on the token branch. The login Intent carries no
                    // params, so the requested detail id is not passed to the login screen.
                    val intent = if (token.isNotEmpty()){
                        val intent = Intent(context,ClaimDetailActivity::class.java)
                        val map: MutableMap<String, String> =
                                AppUtils.parseQueryParams(params, "&")
                        intent.putExtra("maps", map as Serializable)
                        intent
                    }else{
                        Intent(context,PwdLoginActivity::class.java)
                    }
                    context.startActivity(intent)
                    return true
                }
                "shoppingCar"->{
                    val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    if (token.isNotEmpty()){
                        context.startActivity(Intent(context,MyShopCarActivity::class.java))
                    }else{
                        context.startActivity(Intent(context,PwdLoginActivity::class.java))
                    }
                    return true
                }
                "myAccountCenter"->{
                    val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    if (token.isNotEmpty()){
                        context.startActivity(Intent(context,AccountCentralActivity::class.java))
                    }else{
                        context.startActivity(Intent(context,PwdLoginActivity::class.java))
                    }
                    return true
                }
                "myRealName"->{
                    // This returns true at once. Which screen opens is decided later by
                    // RealNameCallback, depending on the result AuthHelper reports.
                    AuthHelper.checkAuthInfo(context,RealNameCallback(context))
                    return true
                }
                "share"->{
                    val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)

                    // With a token, the raw params string goes unparsed to ShareHelper, and any
                    // resulting ShareBean reaches ShareCallback, which shows the dialog. Without a
                    // token the login screen opens.
                    if (token.isNotEmpty()){
                        //处理分享
                        ShareHelper.handleShareUrl(context,params,ShareCallback(context))
                    }else{
                        context.startActivity(Intent(context,PwdLoginActivity::class.java))
                    }

                    return false
                }
                "addCard"->{
                    // The map is parsed before the token check but used only when a token exists,
                    // and it is attached only if it is non-empty.
                    val map: MutableMap<String, String> =
                        AppUtils.parseQueryParams(params, "&")
                    val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    if (token.isNotEmpty()){
                        val intent = Intent(context,BindCardActivity::class.java)
                        if (!map.isNullOrEmpty()){
                            intent.putExtra("maps", map as Serializable)
                        }
                        context.startActivity(intent)
                    }else{
                        context.startActivity(Intent(context,PwdLoginActivity::class.java))
                    }

                    return false
                }
                "user"->{
                    val intent = Intent(context, HomeActivity::class.java)
                    intent.putExtra("home_tag","user")
                    context.startActivity(intent)
                    return true
                }
                "orderPinCattleDetail"->{
                    val query = params
                    // The parsed map is passed whole as "maps". No key is read or checked here, so
                    // the detail screen gets whatever pairs the query held.
                    val params = AppUtils.parseQueryParams(query, "&")
                    val intent = Intent(context, MyPinBullsDetailActivity::class.java)
                    intent.putExtra("maps",params as Serializable)
                    context.startActivity(intent)
                    return true
                }
                "myGroupBullsDetail"->{
                    val query = params
                    val params = AppUtils.parseQueryParams(query, "&")
                    val intent = Intent(context, MyGroupBullsDetailActivity::class.java)
                    intent.putExtra("maps",params as Serializable)
                    context.startActivity(intent)
                    return true
                }
                "orderCattleDetail"->{
                    val query = params
                    val params = AppUtils.parseQueryParams(query, "&")
                    OrderNavigator.loadOrderDetail(context, params as HashMap<String, String>)
                    return true
                }
                "orderGoodsDetail"->{
                    val query = params
                    val params = AppUtils.parseQueryParams(query, "&")
                    val intent = Intent(context, MyShopDetailActivity::class.java)
                    intent.putExtra("maps",params as Serializable)
                    context.startActivity(intent)
                    return true
                }
                "shopList"->{
                    val intent = Intent(context, ShopTypeActivity::class.java)

                    // Unlike "shop", this attaches "maps" even when the parsed map is empty.
                    val map = AppUtils.parseQueryParams(params, "&")
                    intent.putExtra("maps", map as Serializable)
                    context.startActivity(intent)
                    return true
                }
                "myCattle"->{
                    val map = AppUtils.parseQueryParams(params, "&")
                    val intent = Intent(context, MyCowActivity::class.java)
                    intent.putExtra("maps", map as Serializable)
                    // "status" is fixed to an empty string and "type" to "0". The tag extra, under
                    // the key from MyCowActivity.getTag(), is added only when the caller passed a
                    // non-empty tag.
                    intent.putExtra("status", "")
                    intent.putExtra("type", "0")
                    if (tag.isNotEmpty()){
                        intent.putExtra(MyCowActivity.getTag(),tag)
                    }
                    context.startActivity(intent)
                    return true
                }
                "orderCattleList"->{
                    val map = AppUtils.parseQueryParams(params, "&")
                    // This opens the same screen as "myCattle" but sets neither "status" nor the
                    // tag extra.
                    val intent = Intent(context, MyCowActivity::class.java)
                    intent.putExtra("maps", map as Serializable)
                    intent.putExtra("type", "0")
                    context.startActivity(intent)
                    return true
                }
                "myOrder"->{
                    val map = AppUtils.parseQueryParams(params, "&")
                    val intent = Intent(context, MyShopActivity::class.java)
                    intent.putExtra("maps", map as Serializable)
                    context.startActivity(intent)
                    return true
                }
                "openInExplorer"->{
                    val uri = Uri.parse(params)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // An exception from startActivity, for example when no app can handle the URI,
                    // is caught and printed. The branch has no return of its own and ends at the
                    // final return false.
                    try {
                        context.startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                "webView"->{
                    val map = AppUtils.parseQueryParams(params, "&")
                    // params must contain a "url" key. If it is missing, the non-null assertion
                    // throws NullPointerException before the web view opens.
                    AppUtils.openWebview(context,map["url"]!!,"","")
                    return false
                }
                "shareTo","shareToWeChatSession","shareToWeChatTimeLine","shareToCopyText"->{
                    val map = AppUtils.parseQueryParams(params, "&")

                    // The bean starts with all nine constructor fields null, and only four of them
                    // are filled in below.
                    val shareBean = ShareBean(null, null, null, null, null, null, null, null, null)
                    // The platform comes from the query, not from the route name, so all four
                    // share route names behave the same. A missing key gives the text "null", not
                    // a null value, because toString is called on the nullable map result.
                    val type= map["platform"].toString()
                    shareBean.sharePic = map["img"].toString()
                    shareBean.link = map["url"].toString()
                    shareBean.title = map["title"].toString()
                    shareBean.context = map["content"].toString()

                    // ShareDialog.share receives the wrapped context, so any Activity it starts
                    // also gets the new-task flag when route was given a non-Activity context.
                    ShareDialog.share(context,type,shareBean)
                    return true
                }
            }
            // Route names that match no branch return false here.
            return false
        }

        //带回调的实名
        class RealNameCallback(private val context: Context): AuthHelper.AuthListener{
            /**
             * Passing the check opens RealNameAuthenActivity through the context captured when
             * route created this callback.
             */
            override fun onAuthPassed() {
                val intent = Intent(context,RealNameAuthenActivity::class.java)
                context.startActivity(intent)
            }

            /**
             * Failing the check sends the user to the password login screen instead.
             */
            override fun onAuthFailed() {
                context.startActivity(Intent(context,PwdLoginActivity::class.java))
            }

        }

        /**
         * This is private and built only by the "share" branch, which gives it the context that
         * route may have wrapped.
         */
        private class ShareCallback(private val context: Context): ShareHelper.ShareCallback{
            override fun onShare(t: ShareBean) {
                // The interface's own onShare runs first, then the ShareBean produced by
                // ShareHelper is shown in a new ShareDialog on the captured context.
                super.onShare(t)
                ShareDialog(context,t).show()
            }
        }
    }
}
