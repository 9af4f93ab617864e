/*
 * Hosts the bottom-tab screen: a home request supplies the tab list, buildTabs fills the bottom
 * bar from it, buildFragments makes one fragment per known tab key, and showTab hides every
 * fragment and shows the chosen one in fl_content. The wanted tab can come from bar clicks, from a
 * deep-link URI handled in onResume, from a home_tag intent extra, or from string events posted on
 * EventBus. When tabs are not loaded yet, the wanted key waits in homeTag until buildFragments
 * applies it. The fields fragments, tabIcons and currentIndex must stay aligned by position. A
 * second request drives a floating entrance button, and back presses within two seconds exit.
 */
package com.quaronor.rancher.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Toast
import com.quaronor.rancher.App
import com.quaronor.rancher.R
import com.quaronor.rancher.UrlConfig
import com.quaronor.rancher.UrlRouter
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.base.baseFragment.BaseFragment
import com.quaronor.rancher.bean.FloatBean
import com.quaronor.rancher.bean.HomeData
import com.quaronor.rancher.bean.TabBean
import com.quaronor.rancher.bean.Tabicons
import com.quaronor.rancher.fragment.HomeFeedFragment
import com.quaronor.rancher.fragment.HomeFragment
import com.quaronor.rancher.fragment.UserFragment
import com.quaronor.rancher.fragment.ShopCartFragment
import com.quaronor.rancher.fragment.ShopListFragment
import com.quaronor.rancher.fragment.ShopTypeFragment
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.DeviceIdUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_home.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.AppExceptionDialog
import unnamed.AppExceptionListener
import unnamed.BaseActivity
import unnamed.BaseEventActivity
import unnamed.BottomTabAdapter
import unnamed.PathConfig
import unnamed.UpdateDialog

/**
 * Overrides the getLayoutId, initData, initView and initListeners hooks of BaseActivity, and
 * reaches the tab, fl_content, tv_nologin, rl_float and fi_img views through synthetic view
 * access.
 */
class HomeActivity : BaseActivity() {

    // ================= 字段 =================
    var currentIndex = 0
    /**
     * Time of the last counted back or home press. Both onBackPressed and exitOnDoubleTap read and
     * reset it, so a press on either path arms the other for 2000 ms.
     */
    private var lastBackPressTime: Long = 0
    /**
     * Latest home response; onNext stores it before applyHomeData runs.
     */
    var homeData: HomeData? = null
    /**
     * Tab descriptors from the last rebuild. Position i matches fragments[i] only when every key
     * is one of the six handled in buildFragments. It is null until the first rebuild, and several
     * callers use !! on it.
     */
    var tabIcons: ArrayList<Tabicons>? = null
        private set
    /**
     * Key of the tab that showTab last displayed.
     */
    var currentKey: String = ""
    /**
     * Set only by the unsubscribe event; it makes the next buildFragments pick the user tab.
     */
    private var needSelectUserTab = false
    private var callDialog: AppExceptionDialog? = null
    /**
     * One fragment per recognised tab, in tab order; showTab indexes it with the tab position.
     */
    private val fragments = ArrayList<BaseFragment>()
    /**
     * Key of the tab to open once tabs exist. buildFragments picks the matching position, or 0
     * when this is null or unmatched. Bar clicks clear it.
     */
    private var homeTag: String? = null
    /**
     * Cleared on every bar click, before the same-tab check.
     */
    val pendingParams: HashMap<String, String>? = HashMap()
    private var feedShow: String? = ""
    private var lastUri = ""
    // ================= 底部 Tab 适配器 =================
    lateinit var tabAdapter: BottomTabAdapter

    // ================= 底部 Tab 数据 =================
    private var tabBeans = ArrayList<TabBean>()
    /**
     * These tab positions live in the companion, so they are shared across instances and reset by
     * each buildFragments; -1 means the current tab list has no such tab.
     */
    companion object {
        // 刷新首页的全局标记
        private var REFRESH_HOME = "refresh_home"
        // 其他点击的全局标记
        private var OTHER_CLICK_CODE = "other_click"
        private var REFRESH_NO = "refresh_no"
        /** 返回首页需要刷新数据的标记 */
        fun getRefreshHomeTag() = REFRESH_HOME

        private var shopListIndex = -1

        // Position of the shopList tab, read by the switchShopType event handler.
        fun getShopListIndex(): Int {
            return shopListIndex
        }

        // 购物车 tab 的索引
        private var shoppingCarIndex =  -1

        fun getShoppingCarIndex(): Int {
            return shoppingCarIndex
        }

        private var userIndex = -1

    }

    // ===========================================================
    //                     生命周期
    // ===========================================================

    override fun getLayoutId(): Int = R.layout.activity_home

    /**
     * Restores the shown tab position from saved state under the index key, keeping the current
     * value when there is none. Registration here is paired with the unregister in onDestroy.
     */
    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        currentIndex = savedInstanceState?.getInt("index", 0) ?: currentIndex
        EventBus.getDefault().register(this)
    }

    override fun initView() {
        super.initView()
        AppPrefs.getInstance().putString(AppPrefs.keyAppName, getString(R.string.app_name))
        // Popping with a null name and INCLUSIVE empties the whole back stack, so the screen
        // starts with no stacked fragment transactions.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)

        // 未登录按钮
        tv_nologin.setOnClickListener { startActivity(Intent(this, PwdLoginActivity::class.java)) }

        // 底部 Tab 点击
        tab.setOnItemClickListener { index ->
            setHomeTag(null)
            pendingParams?.clear()

            // Clicking the tab that is already shown does nothing.
            if (index == currentIndex) return@setOnItemClickListener

            // No showTab is called for tab 0: loadHomeData(false) ends in applyHomeData, which
            // shows position 0 when currentIndex is not 0, so the switch waits for the response.
            if (index == 0) {
                loadHomeData(false) // 数据获取 更新页面
                loadFloatEntrance() // 加载浮窗入口
            } else {
                // 需要登录的 Tab
                if (shoppingCarIndex == index) {
                    // Only the shopping-cart tab checks login. With an empty token the login
                    // screen opens with isNeedBackHome, and the bar stays on the current tab.
                    val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    if (token.isEmpty()) {
                        val intent = Intent(this, PwdLoginActivity::class.java).apply {
                            putExtra("isNeedBackHome", true)
                        }
                        startActivity(intent)
                        return@setOnItemClickListener
                    }
                }

                showTab(index, tabIcons!!)
            }
        }

        homeTag = null
        // homeTag is reset first, so only a home_tag extra on the launch intent sets it.
        readIntentExtras()
    }

    override fun initListeners() {
        super.initListeners()
        AppPrefs.getInstance().putString(AppPrefs.keyDatasource1,AppInfo.getChannelId(this))
        loadFloatEntrance()
    }

    override fun onBackPressed() {
        // A second back press within 2000 ms goes to the default handling; a single press shows a
        // toast and starts the window.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "点击两次退出", Toast.LENGTH_SHORT).show()
            lastBackPressTime = System.currentTimeMillis()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK -> {
                // Back and home key-downs are consumed here and never reach the default handling.
                // A second one within 2000 ms finishes every activity through App.
                exitOnDoubleTap()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // 激活这个新的 Intent，并使用 getIntent() 方法来获取它
        setIntent(intent)
        // Re-reads the extras after setIntent, so a home_tag on the new intent switches the tab
        // when tabs are loaded. The URI in its data is handled by the onResume that follows.
        readIntentExtras()
        val data = intent!!.data
        if (data != null) {
            Log.e("HomeActivity", "payCode:" + data.getQueryParameter("payCode"))
        }
    }

    override fun onResume() {
        super.onResume()
        AppUtils.showMobileDataDialog(this)
        // Whenever position 0 is shown, each resume reloads home data with isShowNoLogin true,
        // which rebuilds the bar and fragments and reselects by homeTag.
        if (currentIndex == 0) {
            loadHomeData(true)
            lastUri = ""
        }
        if (intent != null && intent.data != null) { //确保 data 不为空
            val uri = intent.data ?: return // Kotlin 非空安全
            val segment = uri.path ?: ""
            // Slashes are removed from the path, so a URI with path /shop gives the controller
            // shop, which is then matched against tab keys.
            val controller  = segment.replace("/", "")
            val mRunnable = Runnable {
                // Only these six controllers count as tabs; any other path is routed by UrlRouter.
                val isTab = controller in listOf("index", "bulls", "shop", "user", "shoppingCar", "shopList")

                // Both kinds clear intent.data once handled, so a later resume does not handle the
                // URI again (a tab URI would force its tab over the user's choice).
                if (!isTab) {
                    var params = uri.toString()
                    // Strips the scheme, the controller and the ? so only the query remains. If
                    // the URI string is h5Scheme followed by goods?id=5, params becomes id=5; when
                    // that prefix is absent, the whole URI string is passed on.
                    params = params.replace("${UrlConfig.INSTANCE.h5Scheme}$controller?", "")

                    // When nothing is left, data is kept and nothing is routed.
                    if (params.isNotEmpty()) {
                        // 消费后清空 data，防止 onResume 二次触发
                        intent.data = null
                        UrlRouter.route(this@HomeActivity, controller, params,"")
                    }
                } else {
                    intent.data = null
                    // 有数据且不为空 防止出现这个数组没有初始化的情况
                    if (tabIcons != null && tabIcons!!.size > 0) {
                        // The last tab with a matching key wins. With no match, currentIndex keeps
                        // its value and the current tab is shown again.
                        for ((index, tab) in tabIcons!!.withIndex()) {
                            if (controller == tab.key) { //找到对应 tab 的索引
                                currentIndex = index
                            }
                        }
                        currentKey = tabIcons!![currentIndex].key!!
                        setHomeTag(tabIcons!![currentIndex].key!!)
                        showTab(currentIndex, tabIcons!!)
                    }else{
                        // Before tabs are loaded, the controller is saved in homeTag, and
                        // buildFragments selects it when the home response arrives, for example
                        // from the reload started above.
                        setHomeTag(controller)
                    }
                }
            }
            // On the main thread: showTab restyles the bottom bar (views and Glide loads), which only
            // that thread may do.
            runOnUiThread(mRunnable)
        }
    }

    override fun onStop() {
        super.onStop()
        // Dismisses the error dialog so it does not stay open after the activity stops. Only the
        // dialog from the latest showCallDialog call is referenced here.
        if (callDialog != null && callDialog!!.isShowing()) {
            callDialog!!.dismiss()
        }
    }

    fun setHomeTag(homeTag: String?) {
        this.homeTag = homeTag
    }

    // ===========================================================
    //                     数据加载
    // ===========================================================

    private fun loadHomeData(isShowNoLogin: Boolean) {
        // The home request is keyed by device id and channel id.
        val params = HashMap<String, String>()
        params["deviceToken"] = DeviceIdUtils.getDeviceId(this)
        params["dataSource"] = AppInfo.getChannelId(this)

        HttpUtil.getData(PathConfig.homePath, params, HomeData::class.java)
            .subscribe(object : SimpleObserver<HomeData>() {
                override fun onNext(data: HomeData) {
                    homeData = data
                    applyHomeData(data, isShowNoLogin)
                }

                // Any failure of the home request opens the call dialog, and each failure builds a
                // new one.
                override fun onError(e: Throwable) {
                    showCallDialog()
                }
            })
    }

    private fun applyHomeData(data: HomeData, isShowNoLogin: Boolean) {
        // Tracks whether tabs were rebuilt. If they were not, position 0 is shown and only project
        // is copied.
        var needRefreshTabs = false

        if (isShowNoLogin) {
            // onNext has already stored data in homeData, so this check compares the new tab list
            // with itself. With isShowNoLogin true, the bar and fragments are rebuilt from data.
            if (homeData == null || homeData!!.tabicons == data.tabicons) {
                tabIcons = data.tabicons!!
                buildTabs(tabIcons!!, isShowNoLogin)
                buildFragments(data.tabicons!!, isShowNoLogin)
                homeData = data
                needRefreshTabs = true
            }
        }

        if (!needRefreshTabs) {
            // This is where a click on tab 0 actually switches the shown fragment.
            if (currentIndex != 0) showTab(0, tabIcons!!)
            homeData?.project = data.project
        }

        // 存本地
        AppPrefs.getInstance().apply {
            // On every response, each of these string fields is written to AppPrefs under its own
            // key.
            putString(AppPrefs.keyRegisterAgreeText, data.register_agree_text)
            putString(AppPrefs.keyAuthAssure, data.auth_assure)
            putString(AppPrefs.keyPwdAssure, data.pwd_assure)
            putString(AppPrefs.keyPayPwdAssure, data.pay_pwd_assure)
            putString(AppPrefs.keyRegisterAgreeUrl, data.register_agree_url)
            putString(AppPrefs.keyRegisterAssure, data.register_assure)
            putString(AppPrefs.keyDatasource, data.data_source)
            putString(AppPrefs.keyBindCardLabel, data.bind_card_lable) //绑卡渠道标签
            putString(AppPrefs.keyBindCardUrl, data.bind_card_url) //绑定渠道链接
        }

        // isForceLogin must be non-null; true shows the not-logged-in button and false hides it.
        tv_nologin.visibility = if (data.isForceLogin!!) View.VISIBLE else View.GONE

        // An update value of yes opens UpdateDialog on every response that carries it.
        if ("yes" == data.update) {
            UpdateDialog(this, true, data.updateDetails).show()
        }
    }

    private fun buildTabs(tabList: ArrayList<Tabicons>?, isShowNoLogin: Boolean) {
        // Nothing changes for an empty list or when isShowNoLogin is false.
        if (tabList.isNullOrEmpty() || !isShowNoLogin) return
        tabBeans.clear()
        tabList.forEach { tab ->
            val icon = tab.path!!
            // Each tab needs path, pathGray and title. A null one throws while tabBeans is only
            // partly refilled.
            val grayIcon = tab.pathGray!!
            val title = tab.title!!

            tabBeans.add(TabBean(icon, grayIcon, title))
        }
        // Old tab views are removed before the new adapter is set, so a rebuild does not add a
        // second set.
        tab.removeAllViews()

        tabAdapter = BottomTabAdapter(this, tabBeans)
        tab.setAdapter(tabAdapter)
    }

    // ===========================================================
    //                     Fragment & Tab
    // ===========================================================

    private fun buildFragments(tabList: ArrayList<Tabicons>?, isShowNoLogin: Boolean) {
        if (tabList.isNullOrEmpty() || !isShowNoLogin) return

        // All three positions start at -1 on each rebuild, so a key missing from the new list
        // leaves its getter at -1.
        shoppingCarIndex = -1
        shopListIndex = -1
        userIndex = -1
        fragments.clear()
        // A key outside these six cases adds no fragment, so fragments then holds fewer entries
        // than tabList and later positions no longer match.
        tabList.forEachIndexed { index, tab ->
            when (tab.key) {
                "index" -> {
                    val fragment = HomeFragment(tab.key)
                    if (!fragments.contains(fragment)) fragments.add(fragment)
                }
                "bulls" -> {
                    if (null == tab.headerTitle) tab.headerTitle = ""
                    val fragment = HomeFeedFragment(tab.key)
                    if (!fragments.contains(fragment)) fragments.add(fragment)
                }
                "shop" -> {
                    if (null == tab.headerTitle) tab.headerTitle = ""
                    val fragment = ShopListFragment(tab.key)
                    if (!fragments.contains(fragment)) fragments.add(fragment)
                }
                "user" -> {
                    userIndex = index
                    val fragment = UserFragment(tab.key!!)
                    if (!fragments.contains(fragment)) fragments.add(fragment)
                }
                "shopList" -> {
                    shopListIndex = index
                    val fragment = ShopTypeFragment()
                    if (!fragments.contains(fragment)) fragments.add(fragment)
                }
                "shoppingCar" -> {
                    shoppingCarIndex = index
                    val fragment = ShopCartFragment()
                    if (!fragments.contains(fragment)) fragments.add(fragment)
                }
            }
        }

        // Defaults to position 0. When homeTag is set, the last tab whose key equals it is chosen.
        var selectIndex = 0
        if (homeTag != null) {
            tabList.forEachIndexed { index, tab ->
                if (homeTag == tab.key) selectIndex = index
            }
        }

        // Set only by the "unsubscribe" event and cleared here, so the user tab is forced only
        // once (and only when the list has one).
        if (needSelectUserTab) {
            needSelectUserTab = false
            if (userIndex != -1) selectIndex = userIndex
        }

        showTab(selectIndex, tabList)
    }

    /**
     * Fragments are tagged with their class simple name, so the manager looks up each fragment
     * class by a single tag.
     */
    fun showTab(index: Int, tabList: ArrayList<Tabicons>) {
        // Returns without change until both tabs and fragments exist.
        if (tabList.isEmpty() || fragments.isEmpty()) return
        try {
            // Errors from restyling the bar are only printed, so the fragment switch still runs.
            tab.selectTab(index, tabList)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        val ft = getSupportFragmentManager().beginTransaction()

        // Hides every fragment and removes any manager fragment under the same tag that is not in
        // the current list, such as one left from before a rebuild.
        fragments.forEachIndexed { index, f ->
            ft.hide(fragments[index])
            val fragmentByTag: Fragment? = getSupportFragmentManager().findFragmentByTag(f.javaClass.simpleName)
            if (fragmentByTag == null || !fragments.contains(fragmentByTag)) {
                fragmentByTag?.let {
                    ft.remove(it)
                }
            }
        }
        // The target is reused when the manager already holds this exact list entry. Otherwise the
        // old tagged fragment is removed and the list entry is added to fl_content.
        var fragment  = getSupportFragmentManager().findFragmentByTag(fragments[index].javaClass.simpleName)
        if (fragment == null || !fragments.contains(fragment)) {
            fragment?.let {
                ft.remove(it)
            }
            fragment = fragments[index]
            ft.add(R.id.fl_content, fragment, fragment.javaClass.simpleName)
        }
        // Hiding and showing share one transaction, so after commit only the chosen fragment is
        // visible.
        ft.show(fragment).commit()

        currentIndex = index
        currentKey = tabList[index].key!!

    }

    // ===========================================================
    //                     浮窗
    // ===========================================================

    private fun loadFloatEntrance() {
        // Fetched in initListeners, on a tab-0 click and on the REFRESH_HOME event.
        HttpUtil.getData("/investment/paradiseEntrance", HashMap(), FloatBean::class.java)
            .subscribe(object : SimpleObserver<FloatBean>() {
                @SuppressLint("SetTextI18n", "NewApi")
                override fun onNext(floatBean: FloatBean) {
                    // show must equal yes; any other value hides both the float container and the
                    // image.
                    if ("yes" == floatBean.show) {
                        fi_img.setCanShowBottom(false)
                        fi_img.setOnClickListener {
                            // The token is read at click time, so a login made after loading takes
                            // effect without reloading.
                            val token = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                            if (token.isNotEmpty()) {
                                AppUtils.openWebview(this@HomeActivity, floatBean.goParadiseUrl!!, "", "")
                            } else {
                                startActivity(Intent(this@HomeActivity, PwdLoginActivity::class.java))
                            }
                        }
                        rl_float.visibility = View.VISIBLE
                        fi_img.visibility = View.VISIBLE
                        GlideHelper.loadFragmentImage(this@HomeActivity, fi_img, floatBean.bullIcon!!)
                    } else {
                        rl_float.visibility = View.GONE
                        fi_img.visibility = View.GONE
                    }
                }

                override fun onError(e: Throwable) {
                    // A failure only shows its message as a toast; the float keeps its previous
                    // visibility.
                    ToastUtil.showToast(this@HomeActivity, e.message)
                }
            })
    }

    fun hideFloat() {
        // Both helpers skip the change when the view is not available.
        if (rl_float != null) rl_float.visibility = View.GONE
    }

    fun showFloat() {
        if (rl_float != null) rl_float.visibility = View.VISIBLE
    }

    // ===========================================================
    //                     电话 / 退出
    // ===========================================================

    fun showCallDialog() {
        // Replaces any earlier dialog reference.
        callDialog =
            AppExceptionDialog(this, object : AppExceptionListener {
                override fun onButtonClick(what: Int) {
                    // Button 1 asks for CALL_PHONE and, once granted, opens
                    // AppUtils.showCallDialog with a fixed number; button 0 finishes every
                    // activity.
                    if (1 == what) {
                        requestPermissions(1, arrayOf(Manifest.permission.CALL_PHONE), object : BaseActivity.PermissionCallback {
                            override fun onGranted() {
                                super.onGranted()
                                AppUtils.showCallDialog(this@HomeActivity, "", "确认拨打？", "4000000000")
                            }
                        })
                    }
                    if (what == 0) {
                        App.getInstance().finishAll()
                    }
                }
            })
        callDialog!!.show()
    }

    private fun exitOnDoubleTap() {
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show()
            lastBackPressTime = System.currentTimeMillis()
        } else {
            App.getInstance().finishAll()
        }
    }

    // ===========================================================
    //                     意图 / 事件
    // ===========================================================

    private fun readIntentExtras() {
        // feedShow and homeTag are overwritten only when their extra is present.
        if (intent!!.hasExtra("feedShow"))
            feedShow = getIntent().getStringExtra("feedShow")

        if (intent!!.hasExtra("home_tag")) {
            homeTag = getIntent().getStringExtra("home_tag")

            getIntent().hasExtra("maps")
            // 切换到首页对应 tab
            val icons = tabIcons
            // With tabs loaded, the matching tab is shown now, falling back to position 0.
            // Otherwise homeTag waits for buildFragments.
            if (!icons.isNullOrEmpty()) {
                var select = 0
                icons.forEachIndexed { index, tab ->
                    if (homeTag == tab.key) select = index
                }
                showTab(select, icons)
            }
        }
    }

    /**
     * POSTING runs this on the poster's thread. Each code is checked in turn, and the tab-switch
     * cases use tabIcons!!, so they need the tab list loaded.
     */
    @Subscribe(threadMode = ThreadMode.POSTING)
    fun EventCall(code: String) {
        if (OTHER_CLICK_CODE == code) {
            // Always switches to position 1, whatever tab that is.
            showTab(1,tabIcons!!)
        }
        if (REFRESH_HOME == code) {
            // Reloads without rebuilding tabs, so applyHomeData shows position 0 when another tab
            // is shown.
            loadHomeData(false)
            loadFloatEntrance()
        }
        // 跳转到首页上
        if ("backToHome" == code) {
            showTab(0,tabIcons!!)
        }

        // 切换到商品列表 tab
        if ("switchShopType" == code) {
            // This is -1 when the current tab list has no shopList key.
            val goTabIndex = getShopListIndex()
            showTab(goTabIndex,tabIcons!!)
        }
        // 登录或注册成功的时候复原点击的位置
        if (BaseEventActivity.loginSuccessTag == code
        ) {
            // Setting 0 makes the next onResume reload home data and rebuild the tabs.
            currentIndex = 0
        }
        if ("unsubscribe" == code) {
            // The flag is consumed by buildFragments in the rebuild that this reload triggers.
            needSelectUserTab = true
            loadHomeData(true)
        }
    }
}
