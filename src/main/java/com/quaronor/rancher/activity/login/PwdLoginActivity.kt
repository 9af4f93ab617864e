/*
 * Runs a two-tab login and register screen whose look comes from a server payload. initView writes
 * an empty user token, reads the intent extras, puts the login and register fragments into the
 * pager and then calls loadRegistData. Until that request stores a RegistData, page switches and
 * house-image updates return without doing anything. Keyboard callbacks and event-bus codes drive
 * updateHouseImage, which swaps between the open and closed house images. onDestroy posts
 * "backToHome" only when the intent asked for it and onRefresh did not run.
 */
package com.quaronor.rancher.activity.login

import android.annotation.SuppressLint
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.RegistData
import com.quaronor.rancher.fragment.LoginFragment
import com.quaronor.rancher.fragment.RegisterFragment
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.SoftKeyboardWatcher
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_pwd_login_new.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.BaseEventActivity

class PwdLoginActivity : BaseEventActivity() {

    //是否退出登录后返回首页
    private var needBackHome: Boolean = false

    /**
     * Set only by onRefresh; when true, onDestroy skips posting "backToHome" even if needBackHome
     * is set.
     */
    private var finishRequested: Boolean = false

    //手机号
    private var tel: String? = null
    //注册数据
    private var registData: RegistData? = null
    //房子图片是否已展开
    private var isExpanded = false
    //登录->注册 注册->登录 标志Tag
    fun getRegisterBackTag(): String = "tag_register_back"

    private val pageHeightTag = "tag_page_height"
    /**
     * Event code that makes EventCall recompute the house image from both fragments' input and the
     * keyboard state.
     */
    fun getContentLTag(): String = "tag_contentL"

    //键盘弹出/收起
    private var keyboardVisible: Boolean? = false

    val loginFragment = LoginFragment()
    val registerFragment = RegisterFragment()
    /**
     * Filled in initView in login-then-register order, so page 0 is login and page 1 is register;
     * the tab switching in loadRegistData and EventCall relies on this order.
     */
    private val fragments = ArrayList<Fragment>()
    private val titles = arrayOf("     登录     ", "     注册     ")

    /**
     * Taken from the "tag" extra; the value "register" makes loadRegistData open the register tab
     * once data arrives.
     */
    var tag = ""
        private set

    override fun getLayoutId(): Int {
        return R.layout.activity_pwd_login_new
    }

    override fun initView() {
        super.initView()
        needBackHome = intent.getBooleanExtra("isNeedBackHome", false)
        back.setOnClickListener { finish() }

        // Replaces any stored user token with an empty string each time this screen is built.
        AppPrefs.getInstance().putString(AppPrefs.keyUserToken, "")
        if (intent.hasExtra("tel")) tel = intent.getStringExtra("tel")
        if (intent.hasExtra("tag")) tag = intent.getStringExtra("tag")

        fragments.add(loginFragment)
        fragments.add(registerFragment)
        // Must run after both fragments are added, because the list fixes which page each tab
        // title maps to.
        st_layout_login.setViewPager(vp_login, titles, this, fragments)
        // 监听滑动选择
        vp_login.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) = Unit

            override fun onPageScrolled(
                position: Int, positionOffset: Float, positionOffsetPixels: Int
            ) = Unit

            override fun onPageSelected(position: Int) {
                // Before loadRegistData succeeds there is no data, so a page switch changes
                // nothing.
                val data = registData ?: return
                // The register page shows the register background and hands the data to both
                // fragments; the login page only gets the login background back.
                if (position == 1) {
                    GlideHelper.loadImage(this@PwdLoginActivity, iv_login_bg, data.registBackground)
                    registerFragment.bindRegistData(data)
                    loginFragment.setLoginLabel(data)
                } else {
                    GlideHelper.loadImage(this@PwdLoginActivity, iv_login_bg, data.loginBackground)
                }
            }
        })

        // 顶部图片随键盘切换
        SoftKeyboardWatcher.attach(
            this,
            object : SoftKeyboardWatcher.KeyboardListener {
                override fun onKeyboardShow(keyboardHeight: Int) {
                    // Records the keyboard state before anything else, because EventCall reads
                    // keyboardVisible when it picks the house image.
                    setKeyboardVisible(true)
                    updateHouseImage(true)

                    // 310 dp is converted to pixels for the current screen, e.g. 930 px at a
                    // density of 3.
                    vp_login.minimumHeight = AppUtils.dpToPx(this@PwdLoginActivity, 310f)
                }

                override fun onKeyboardHide(keyboardHeight: Int) {
                    setKeyboardVisible(false)
                    // Asking for the closed image still gives the open one if either fragment
                    // holds input; see updateHouseImage.
                    updateHouseImage(false)
                }
            }
        )
        loadRegistData()
    }

    private fun loadRegistData() {
        HttpUtil.getData("/regist", HashMap(), RegistData::class.java).subscribe(object : SimpleObserver<RegistData>() {
                @SuppressLint("SetTextI18n")
                override fun onNext(t: RegistData) {
                    // Stored first, so from this point the pager callback and updateHouseImage can
                    // act.
                    setRegistData(t)

                    GlideHelper.loadImage(this@PwdLoginActivity, iv_login_bg, t.loginBackground)
                    GlideHelper.loadImage(this@PwdLoginActivity, iv_house, t.closeGerImgPath)
                    cl_login.visibility = View.VISIBLE

                    // The tab moves only after the data is stored, so onPageSelected can load the
                    // register background and bind both fragments.
                    if (tag == "register") st_layout_login?.currentTab = 1
                }

                override fun onError(e: Throwable) {
                    // On failure only the message is shown; registData stays null and cl_login is
                    // left as the layout sets it.
                    ToastUtil.showToast(this@PwdLoginActivity, e.message)
                }
            })
    }

    fun setRegistData(registData: RegistData?) {
        this.registData = registData
    }

    fun getRegistData(): RegistData? = registData

    fun setKeyboardVisible(visible: Boolean?) {
        keyboardVisible = visible
    }

    fun setTel(tel: String?) {
        this.tel = tel
    }

    fun getTel(): String? = tel

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun EventCall(code: String) {

        // Goes back to the login tab and fills the login phone field with the number held in tel.
        if (getRegisterBackTag() == code) {
            st_layout_login.currentTab = 0
            loginFragment.setPhone(tel!!)
        }

        if (code.contains(pageHeightTag)) {
        }

        if (getContentLTag() == code) {
            //登录或注册Fragment有输入内容或键盘弹出时切换为打开的房子图片，否则切换为关闭的
            val loginHasInput = loginFragment.hasInput()
            val registerHasInput = registerFragment.hasAnyInput()
            // Example: no input in either fragment and the keyboard hidden give the closed image;
            // text in one fragment alone, or the keyboard shown, give the open one.
            if (!loginHasInput && !registerHasInput && !keyboardVisible!!) {
                updateHouseImage(false)
            } else {
                updateHouseImage(true)
            }
        }
    }

    fun updateHouseImage(expand: Boolean) {
        // isExpanded holds the state currently shown, so a repeated request for that state loads
        // nothing.
        if (isExpanded == expand) return
        val data = registData ?: return
        // Input in either fragment forces the open image even when expand is false, and isExpanded
        // is then set to true.
        val path = if (expand || loginFragment.hasInput() || registerFragment.hasAnyInput()) {
            isExpanded = true
            data.openGerImgPath
        } else {
            isExpanded = false
            data.closeGerImgPath
        }
        GlideHelper.loadImage(this, iv_house, path)
    }

    override fun onRefresh(str: String) {
        // Marks the close as requested so onDestroy does not also post "backToHome".
        finishRequested = true
        finish()
    }

    override fun exitPage() {
        super.exitPage()
        finish()
        EventBus.getDefault().post(BaseEventActivity.loginSuccessTag)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Posts "backToHome" only when the caller passed isNeedBackHome as true and the screen did
        // not close through onRefresh.
        if (needBackHome && !finishRequested) EventBus.getDefault().post("backToHome")
        EventBus.getDefault().unregister(this)
    }
}
