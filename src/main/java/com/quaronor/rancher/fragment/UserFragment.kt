/*
 * Account tab that requests user/home and redraws the header, level badge, asset amounts,
 * shop-order tabs and icon grid from each RancherBean. A load runs on every onResume, each time
 * the tab is shown again, and on pull-to-refresh. afterActivityCreated only wires listeners and
 * adapters. Most taps read the stored user token at click time and open the login page when it is
 * empty. Strings taken from the last response (rancherData, url, linkUrl) feed later clicks. An
 * interstitial is tried from onResume and from reshowing the tab.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.view.Gravity
import android.view.View

import com.quaronor.rancher.R
import com.quaronor.rancher.activity.AboutActivity
import com.quaronor.rancher.activity.AccountCentralActivity
import com.quaronor.rancher.activity.AddressManageActivity1
import com.quaronor.rancher.activity.HomeActivity
import com.quaronor.rancher.activity.MessegeCentralActivity
import com.quaronor.rancher.activity.MyCowActivity
import com.quaronor.rancher.activity.MyShopActivity
import com.quaronor.rancher.activity.MyShopCarActivity
import com.quaronor.rancher.activity.WithdrawActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.RancherAdapter
import com.quaronor.rancher.adapter.RancherNoBullAdapter
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.Icons1
import com.quaronor.rancher.bean.RancherBean
import com.quaronor.rancher.bean.Tabicons
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.StatusBarHelper
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.fragment_cowhost.*

import unnamed.AdvertPopup
import unnamed.InterstitialManager

/**
 * pageName comes in through the constructor, and the annotation silences the lint check that
 * expects fragments to have a no-argument constructor.
 */
@SuppressLint("ValidFragment")
class UserFragment(
    private val pageName: String
) : BaseFragment(), View.OnClickListener {
    /**
     * url holds the last head icon path and is passed to the account page. It stays empty until a
     * logged-in load with a head icon.
     */
    var url = ""
    /**
     * An empty linkUrl makes the ll_yuji click do nothing.
     */
    var linkUrl = ""
    /**
     * rancherData is set only by a successful load. The lableCharge and lable_more clicks read it,
     * so they depend on a load having finished first.
     */
    lateinit var rancherData: RancherBean


    /**
     * Bound to rv_user_data once and reused. Each load with icons clears and refills it.
     */
    private lateinit var otherAdapter: RancherAdapter
    /**
     * This is set in onPause and cleared in onResume. It keeps onHiddenChanged from showing the
     * interstitial while the fragment is paused.
     */
    private var paused = false

    /**
     * Kept so showInterstitialAd can tell whether a popup is still on screen.
     */
    var interstitialDialog: AdvertPopup? = null


    override fun getLayoutId() = R.layout.fragment_cowhost

    override fun afterActivityCreated() {
        super.afterActivityCreated()
        // Starts at the top. loadHomeData also scrolls to the top before and after each load.
        ns_scroll.smoothScrollTo(0, 0)
        if (activity != null) StatusBarHelper.setupStatusBar(activity!!)
        rl_info.setOnClickListener(this)
        lableWithdraw.setOnClickListener(this)
        lable_more.setOnClickListener(this)
        ll_user_info.setOnClickListener(this)
        ll_yuji.setOnClickListener(this)
        // All six views share onClick, which dispatches on view id.
        lableCharge.setOnClickListener(this)

        // Four icons per row.
        rv_user_data.layoutManager = GridLayoutManager(activity, 4)
        otherAdapter = RancherAdapter(R.layout.item_rancher_layout)
        rv_user_data.adapter = otherAdapter
        otherAdapter.bindToRecyclerView(rv_user_data)
        // Items in this adapter are Icons1 beans, so the cast matches what loadHomeData adds.
        otherAdapter.setOnItemClickListener { adapter, view, position ->
            val bean = adapter.getItem(position) as Icons1
            handleIconClick(bean)
        }

        // Only the gesture is wired here. The first load comes from onResume.
        sr_refresh.setOnRefreshListener { loadHomeData() }
    }

    /**
     * Apart from "about", every handled key requires a stored user token. Without one, the login
     * screen opens instead.
     */
    private fun handleIconClick(bean: Icons1) {
        // Keys outside this list fall to the empty else branch and only reach the link check
        // below.
        when (bean.key) {
            "myCattle" -> {
                val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    // The type extra differs by key: "0" for myCattle, "1" for
                    // orderPinCattleDetail and myPinCattle, "3" for myGroupBulls. All send an
                    // empty status.
                    startActivity(
                        Intent(activity, MyCowActivity::class.java)
                            .putExtra("title", bean.title)
                            .putExtra("type", "0")
                            .putExtra("status", ""))
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
            }
            "shoppingCar" -> {
                val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    startActivity(
                        Intent(activity, MyShopCarActivity::class.java)
                    )
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
            }
            "orderPinCattleDetail" -> {
                val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    startActivity(
                        Intent(activity, MyCowActivity::class.java)
                            .putExtra("title", bean.title)
                            .putExtra("type", "1")
                            .putExtra("status", ""))
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
            }
            "myPinCattle" -> {
                val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    startActivity(
                        Intent(activity, MyCowActivity::class.java)
                            .putExtra("title", bean.title)
                            .putExtra("type", "1")
                            .putExtra("status", "")
                    )
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
            }
            "about" -> startActivity(Intent(activity, AboutActivity::class.java))
            "myOrder" -> {
                val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    startActivity(Intent(activity, MyShopActivity::class.java).putExtra("title", bean.title))
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
            }
            "myTrans" -> {
                val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    // Opens the icon's link with empty values for the two trailing arguments, as
                    // every web view call in this file does.
                    AppUtils.openWebview(activity!!, bean.link!!, "", "")
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
                // Returning here stops the link check after the when from opening this icon's link
                // a second time.
                return
            }
            "myAddress" -> {
                val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    startActivity(Intent(activity, AddressManageActivity1::class.java))
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
            }
            "myGroupBulls" -> {
                val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    startActivity(
                        Intent(activity, MyCowActivity::class.java)
                            .putExtra("title", bean.title)
                            .putExtra("type", "3")
                            .putExtra("status", ""))
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
            }
            else -> {

            }
        }
        // Any icon carrying a link also opens it in the web view
        if (bean.link!!.isNotEmpty()) {
            // The token is read again at click time, so a login or logout after the page loaded is
            // honoured.
            val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
            // An empty link does nothing here. For example, "about" with a non-empty link opens
            // AboutActivity and then the web view or the login page.
            if (userToken.isNotEmpty()) {
                AppUtils.openWebview(activity!!, bean.link!!, "", "")
            } else {
                startActivity(Intent(activity!!, PwdLoginActivity::class.java))
            }
        }
    }

    /**
     * Each call sends a new request. Its response overwrites rancherData and every view bound
     * below.
     */
    private fun loadHomeData() {
        ns_scroll.smoothScrollTo(0, 0)
        // Code turns the spinner on too, so loads from onResume and reshows show it as well.
        sr_refresh.isRefreshing = true
        val params = HashMap<String, String>()
        // The data source is sent with every home request, and this needs an attached activity.
        params["dataSource"] = AppInfo.getChannelId(activity!!)
        HttpUtil.getData(
            "user/home", params, RancherBean::class.java
        )
            .subscribe(object : SimpleObserver<RancherBean>() {
                override fun onNext(data: RancherBean) {
                    // Set first, so the charge and more clicks use this response from now on.
                    rancherData = data
                    // Both the success and error paths end the refresh spinner, so it never stays
                    // spinning after a response.
                    sr_refresh.isRefreshing = false
                    // Made visible on every successful load. The error path leaves its visibility
                    // unchanged.
                    ns_scroll.visibility = View.VISIBLE
                    // Only the exact string "0" selects the info icon. Any other value, including
                    // null, selects info1.
                    val isMessageZero = data.message == "0"
                    iv_info.setImageResource(if (isMessageZero) R.mipmap.info else R.mipmap.info1)
                    // The level badge needs both the HTML link and the image. If either is
                    // missing, the phone number is shown instead.
                    if (data.memberLevelHtml.isNullOrEmpty() || data.memberLevelImage.isNullOrEmpty()) {
                        level.visibility = View.GONE
                        phone.visibility = View.VISIBLE
                        phone.text = data.phone

                    } else {
                        phone.visibility = View.GONE
                        level.visibility = View.VISIBLE
                        GlideHelper.loadImage(activity, level, data.memberLevelImage!!)
                        level.setOnClickListener {
                            AppUtils.openWebview(activity!!, data.memberLevelHtml!!, "", "")
                        }

                    }
                    tv_nick_name.text = data.userName

                    val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    // The token is checked when the response arrives, so the avatar follows the
                    // login state at that moment, not at request time.
                    if (userToken.isNotEmpty()) {
                        // The phone is stored in preferences only when the user is logged in and
                        // the head icon is non-empty.
                        if (data.headIcon!!.isNotEmpty()) {
                            // url keeps its previous value whenever the new headIcon is empty or
                            // the user is logged out.
                            url = data.headIcon.toString()
                            // Only this branch makes iv_info visible. The other branches leave its
                            // visibility unchanged.
                            iv_info.visibility = View.VISIBLE
                            GlideHelper.loadImage(activity, headIcon, data.headIcon!!)
                            AppPrefs.getInstance().putString(AppPrefs.keyUserPhone, data.phone)
                        } else {
                            GlideHelper.loadImage(activity, headIcon,"error")
                        }
                    } else {
                        // Without a token the avatar is always given the "error" path.
                        GlideHelper.loadImage(activity, headIcon,"error")

                    }
                    // Shop tabs are bound before the asset section, whatever bulls_show holds.
                    bindShopTabs(data)
                    // When bulls_show is false, the asset and withdraw sections are hidden and
                    // none of the amount fields are touched.
                    if (data.bulls_show!!) {
                        ll_zc.visibility = View.VISIBLE
                        rl_withdraw.visibility = View.VISIBLE
                        // A null lableLockUrl keeps the previous linkUrl rather than clearing it.
                        if (data.lableLockUrl != null) {
                            linkUrl = data.lableLockUrl!!
                        }
                        lableTotal.text = data.lableTotal
                        // Amounts below 1 are set as plain text, and larger ones go through
                        // setNumberString. For example "0.5" is set directly and "12.30" goes
                        // through setNumberString.
                        if (data.lableTotalAmount!!.toFloat() < 1) {
                            // The parsed lableTotalAmount decides the branch, but
                            // lableTotalAmountStrValue is what gets shown.
                            lableTotalAmount.text = data.lableTotalAmountStrValue
                        } else {
                            lableTotalAmount.setNumberString(data.lableTotalAmountStrValue)
                        }

                        lableLock.text = data.lableLock
                        if (data.lockAmount!!.toFloat() < 1) {
                            // Same rule for the lock amount. A lockAmount of exactly "1" is not
                            // below 1, so it goes through setNumberString.
                            lockAmount.text = data.lockAmountStrValue
                        } else {
                            lockAmount.setNumberString(data.lockAmountStrValue!!)
                        }

                        lableInterest.text = data.lableInterest
                        if (data.interestAmount!!.toFloat() < 1) {
                            // interestAmount decides and interestAmountStrValue is shown. For
                            // example, "0.35" is set as plain text.
                            interestAmount.text = data.interestAmountStrValue
                        } else {
                            interestAmount.setNumberString(data.interestAmountStrValue!!)
                        }

                        lableBance.text = data.lableBance
                        // The balance check parses the display string itself, not a separate
                        // amount field, so that string has to be numeric.
                        if (data.banceAmountStrValue!!.toFloat() < 1) {
                            // For example, "0.00" is set as plain text and "15.20" goes through
                            // setNumberString.
                            banceAmount.text = data.banceAmountStrValue
                        } else {
                            banceAmount.setNumberString(data.banceAmountStrValue!!)
                        }

                        lableWithdraw.text = data.lableWithdraw
                        lableWithdraw.visibility = View.VISIBLE
                        // The recharge button follows rechargeShow, while the withdraw button is
                        // always shown inside this section.
                        if (data.rechargeShow!!) {
                            // rechargeShow is read only inside this branch. With bulls_show false
                            // the button keeps whatever visibility it last had.
                            lableCharge.visibility = View.VISIBLE
                        } else {
                            lableCharge.visibility = View.GONE
                        }
                        ll_zc.visibility = View.VISIBLE
                        rl_withdraw.visibility = View.VISIBLE
                    } else {
                        // Hiding the section leaves the amount views holding their last values.
                        ll_zc.visibility = View.GONE
                        rl_withdraw.visibility = View.GONE
                    }

                    lable_class1.text = data.otherTitle
                    // A null or empty icon list hides the grid, leaving the previous items in the
                    // adapter.
                    if (data.icons.isNullOrEmpty() || data.icons!!.size == 0) {
                        rv_user_data.visibility = View.GONE
                    } else {
                        rv_user_data.visibility = View.VISIBLE
                        // Clearing before adding replaces the grid on each refresh instead of
                        // appending duplicate icons.
                        otherAdapter.data.clear()
                        otherAdapter.addData(data.icons!!)
                    }
                    // Scrolled to the top again once the new content is in place.
                    ns_scroll.smoothScrollTo(0, 0)
                }

                override fun onError(e: Throwable) {
                    sr_refresh.isRefreshing = false
                    // The toast is skipped when the fragment is no longer attached to an activity.
                    activity?.let { ToastUtil.showToast(it, e.message.toString()) }
                }
            })
    }

    private fun showInterstitialAd() {
        // An interstitial that is already on screen blocks a second one from stacking on top of
        // it.
        if (interstitialDialog != null && interstitialDialog!!.getPopupWindow().isShowing) {
            return
        }
        // Only show the interstitial when this page is the one currently selected in the home activity
        if (pageName == (activity as HomeActivity).currentKey) {
            // pageName is a non-null constructor value, so it goes straight through as the lookup
            // key.
            val interstitialBean = InterstitialManager.getInterstitial(activity!!, pageName)
            // Nothing is shown when the manager returns no bean or the bean has an empty
            // imagePath.
            if (!interstitialBean?.imagePath.isNullOrEmpty()) {
                interstitialDialog = AdvertPopup(
                    activity,
                    interstitialBean!!.imagePath!!,
                    null,
                    object : AdvertPopup.ImageClickListener {
                        override fun onImageClick() {
                            // The popup closes and the click is reported before its target opens.
                            interstitialDialog!!.dismissPopup()
                            InterstitialManager.clickInterstitial(activity!!, interstitialBean.id)
                            AppUtils.openUrlOrFallback(activity!!, interstitialBean.appKey, interstitialBean.link)
                        }
                    }
                )
                // Anchored to sr_refresh at the top. The -1, -1 values are the x and y offsets
                // passed to showAtLocation.
                interstitialDialog!!.createPopup().showAtLocation(
                    sr_refresh,
                    Gravity.TOP, -1, -1
                )
            }
        }
    }

    /**
     * Runs on each successful load and builds a fresh adapter every time.
     */
    fun bindShopTabs(data: RancherBean) {
        // With no shop icons the whole shop block is hidden and no adapter is set.
        if (data.shopIcons == null || data.shopIcons!!.size <= 0) {
            ll_shop.visibility = View.GONE
            return
        } else {
            ll_shop.visibility = View.VISIBLE
        }
        // shopLableTitle also titles the MyShopActivity opened by these tabs and by lable_more.
        lable_class.text = data.shopLableTitle
        lable_more.text = data.shopLableOperator
        val adapter = RancherNoBullAdapter(R.layout.layout_bottom_tab_defalut1)
        adapter.setOnItemClickListener { adapter, view, position ->
            val userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
            // Login is checked on each tab tap, not when the tabs are bound.
            if (userToken.isNotEmpty()) {
                val bean = adapter.data[position] as Tabicons
                if (data != null) {
                    // The tab key holds the order status after the '=' sign
                    val index: Int = bean.key!!.indexOf('=')
                    // The status is everything after the first '='. For example "status=2" gives
                    // "2". A key with no '=' gives index -1, so the whole key is used.
                    val status: CharSequence = bean.key!!.subSequence(index + 1, bean.key!!.length)
                    // The title comes from the response captured when these tabs were bound, not
                    // from a later load.
                    activity!!.startActivity(
                        Intent(activity, MyShopActivity::class.java).putExtra(
                            "status",
                            status
                        ).putExtra("title", data.shopLableTitle)
                    )
                }
            } else {
                startActivity(Intent(activity!!, PwdLoginActivity::class.java))
            }
        }
        // The column count equals the number of tabs, so all shop tabs share one row. A new
        // adapter is built on every load.
        rv_shop_tabs.layoutManager = GridLayoutManager(activity!!, data.shopIcons!!.size)
        rv_shop_tabs.adapter = adapter
        // Tabs appear in the order shopIcons gives them.
        adapter.addData(data.shopIcons!!)
    }

    /**
     * Becoming visible again reloads the data and resets the status bar, just as resuming does.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // activity!! and the HomeActivity cast require the fragment to still be attached to a
            // HomeActivity.
            StatusBarHelper.setupStatusBar(activity!!)
            (activity as HomeActivity).hideFloat()
            // Every reshow refetches user/home.
            loadHomeData()
            if (!paused) {
                showInterstitialAd()
            }
        }
    }

    /**
     * Each handler reads the token at click time and sends a logged-out user to the login screen.
     */
    override fun onClick(v: View?) {
        // Each branch that uses this val assigns it exactly once, which Kotlin's
        // definite-assignment check requires.
        val intent: Intent
        when (v!!.id) {
            R.id.ll_user_info -> {
                var userToken: String? = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (!userToken.isNullOrEmpty()) {
                    intent = Intent(activity, AccountCentralActivity::class.java)
                    // url is the last head icon path, or empty if no logged-in load has found one
                    // yet.
                    intent.putExtra("url", url)
                } else {
                    intent = Intent(activity!!, PwdLoginActivity::class.java)
                }
                startActivity(intent)
            }
            R.id.ll_yuji -> {
                // This is the only click target without a login check. It opens only the URL taken
                // from lableLockUrl.
                if (linkUrl.isNotEmpty()) {
                    AppUtils.openWebview(activity!!, linkUrl, "", "")
                }
            }
            R.id.lableCharge -> {
                var userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    // rechargeUrl comes from the last successful load, read through rancherData at
                    // tap time.
                    AppUtils.openWebview(activity!!, rancherData.rechargeUrl!!, "", "")
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
            }
            R.id.lable_more -> {
                var userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    intent = Intent(activity, MyShopActivity::class.java)
                    // The title comes from the last loaded response.
                    intent.putExtra("title", rancherData.shopLableTitle)
                } else {
                    intent = Intent(activity!!, PwdLoginActivity::class.java)
                }
                startActivity(intent)
            }
            R.id.rl_info -> {
                var userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    intent = Intent(activity, MessegeCentralActivity::class.java)
                } else {
                    intent = Intent(activity!!, PwdLoginActivity::class.java)
                }
                startActivity(intent)
            }
            R.id.lableWithdraw -> {
                var userToken: String = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                if (userToken.isNotEmpty()) {
                    startActivity(Intent(activity, WithdrawActivity::class.java))
                } else {
                    startActivity(Intent(activity!!, PwdLoginActivity::class.java))
                }
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume reloads, so coming back from any page opened here refreshes the account
        // data.
        loadHomeData()
        showInterstitialAd()
        // paused is cleared only after the ad attempt. While the fragment is paused,
        // onHiddenChanged skips the interstitial and only onResume tries it.
        paused = false

    }

    override fun onPause() {
        super.onPause()
        // Set on every pause, so a reshow while paused skips the interstitial until onResume runs.
        paused = true
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
