/*
 * Base for the app's screens. onCreate adds the activity to the App-wide list, sets the layout
 * from getLayoutId, and then calls initData, initView and initListeners in that order. onDestroy
 * removes it from the list. The back key and back press both go through exitPage. onResume and
 * onPause report to the analytics agent. Permission results pass through EasyPermissions to a
 * single stored PermissionCallback. The class also keeps a view cache, loading-dialog helpers and
 * an IO-to-main Rx transformer.
 */
package unnamed

import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.KeyEvent
import android.view.View

import com.quaronor.rancher.App
import com.quaronor.rancher.utils.LogUtils
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity
import com.umeng.analytics.MobclickAgent
import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import pub.devrel.easypermissions.EasyPermissions

import java.util.HashMap

abstract class BaseActivity : RxAppCompatActivity(), EasyPermissions.PermissionCallbacks {

    /**
     * Holds the dialog from the latest showLoadingDialog call. Outside code can read it, but only
     * this class can replace it.
     */
    var loadingDialog: LoadingDialog? = null
        private set

    /**
     * Maps a view id to its findViewById result, so each view is looked up once per activity.
     */
    private val viewCache = HashMap<Int, View?>()

    /**
     * Only one callback is kept. A newer requestPermissions call replaces it, so results for an
     * earlier pending request reach the newer callback.
     */
    private var permissionCall: PermissionCallback? = null

    /**
     * getOrPut treats a null value as missing, so an id that finds no view is looked up again on
     * every call rather than cached as absent.
     */
    open fun findViewCached(id: Int): View? {
        return viewCache.getOrPut(id, {findViewById(id)})
    }

    protected open fun initListeners() {

    }

    protected open fun initData(saveInstanceState: Bundle?) {
    }


    protected abstract fun getLayoutId(): Int

    /**
     * 退出当前页面 ,默认当前Activity 执行finish() ,子类可重写
     */
    open fun exitPage(){
        finish()
    }

    /**
     * Builds a new dialog on each call, and as a dialog it must be shown from the UI thread. An
     * empty tipMessage skips setTip.
     */
    protected open fun showLoadingDialog(tipMessage: String) {
        loadingDialog = LoadingDialog(this)
        if (tipMessage.isNotEmpty()) {
            loadingDialog!!.setTip(tipMessage)
        }
        loadingDialog!!.show()
    }

    /**
     * Posts to the UI thread, so it can be called from background callbacks. Only the dialog from
     * the latest show call is dismissed.
     */
    protected open fun dismissLoadingDialog() {
        runOnUiThread {
            if (loadingDialog != null) {
                if (loadingDialog!!.isShowing) {
                    loadingDialog!!.dismiss()
                }
            }
        }
    }

    protected open fun initView() {}

    /**
     * Runs the upstream on the IO thread and delivers on the main thread, for use with compose.
     */
    fun <T> iOThreadObserver(): ObservableTransformer<T, T> = ObservableTransformer { upstream ->
        upstream.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The default back handling runs before exitPage, so an overridden exitPage adds to that
     * handling here rather than replacing it.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        exitPage()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.show("UI_Activity: " + this.javaClass.name)
        App.getInstance().getActivities().add(this)
        // The layout is set before initData, so subclasses can find views there. BaseEventActivity
        // registers with the event bus in that step.
        setContentView(getLayoutId())
        initData(savedInstanceState)
        initView()
        initListeners()
    }

    override fun onDestroy() {
        super.onDestroy()
        App.getInstance().getActivities().remove(this)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back is consumed here: exitPage runs and the base handling is skipped. Every other key
        // falls through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            exitPage()
            // 点击了，不需要关闭页面，如果重写，记得不要调用 父的onKeyDown
            return false
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Paired with onResume, so the analytics agent sees each period this activity is in front.
     */
    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions turns the raw result into calls to onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    override fun onResume() {
        super.onResume()
        MobclickAgent.onResume(this)
    }

    // 权限回调
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // Does nothing if requestPermissions was never called. The requestCode is not checked, so
        // results of any request go to the one stored callback.
        if (permissionCall != null) permissionCall!!.onGranted()
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (permissionCall != null)
            permissionCall!!.onDenied()
    }

    /**
     * If every permission is already held, onGranted runs at once and no system dialog appears.
     * Otherwise the answer returns through onRequestPermissionsResult.
     */
    fun requestPermissions(requestCode: Int, permission: Array<out String>, call: PermissionCallback) {
        this.permissionCall = call
        if (EasyPermissions.hasPermissions(this, *permission)) {
            permissionCall!!.onGranted()
        } else {
            ActivityCompat.requestPermissions(this, permission, requestCode)
        }
    }

    /**
     * Both methods have empty defaults, so implementers override only what they need.
     */
    interface PermissionCallback {

        fun onGranted() {}

        fun onDenied() {}

    }
}
