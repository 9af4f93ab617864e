/*
 * Base for fragments that inflate the layout from getLayoutId and then call hooks in lifecycle
 * order: initData from onCreate, initView from onViewCreated, and afterActivityCreated from
 * onActivityCreated. Each instance is registered on the default EventBus from onCreate until
 * onDestroy, so subclasses can declare their own @Subscribe methods; call(String) is a main-thread
 * String subscriber that does nothing. Views looked up by id are kept in a map that is emptied
 * when the view is destroyed. The loadingDialog field holds only the dialog shown most recently.
 */
package com.quaronor.rancher.base.baseFragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.quaronor.rancher.utils.LogUtils
import com.trello.rxlifecycle2.components.support.RxFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.LoadingDialog
import java.util.HashMap

abstract class BaseFragment : RxFragment() {

    /**
     * Created on first use by findCachedView; it can hold null for ids that were not found.
     */
    private var viewCache: HashMap<Int, View?>? = null
    lateinit var loadingDialog: LoadingDialog
    protected abstract fun getLayoutId(): Int

    protected open fun initView() {}

    protected open fun afterActivityCreated() {}


    protected open fun showLoadingDialog(title: String) {
        // A new dialog replaces the field on each call, so dismissLoadingDialog only reaches the
        // latest one. An empty title keeps the dialog's default tip.
        loadingDialog = LoadingDialog(activity!!)
        if (title.isNotEmpty())
            loadingDialog.setTip(title)
        loadingDialog.show()
    }
    protected open fun dismissLoadingDialog() {
        // Needs an earlier showLoadingDialog call, because reading the lateinit field before it is
        // assigned throws.
        if (loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    // Looks views up in the fragment's root view once and keeps them by id
    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view: View? = viewCache!![id]
        // A cached null counts as a miss, so an id that was not found is looked up again on the
        // next call.
        if (view == null) {
            // Before onCreateView or after onDestroyView, this returns null and caches nothing.
            val root = this.view ?: return null
            view = root.findViewById(id)
            viewCache!![id] = view
        }
        return view
    }

    /**
     * The fragment's root view; throws IllegalStateException before onCreateView or after
     * onDestroyView (support 28's Fragment has no requireView of its own).
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this did not return a View from onCreateView() or this was called before onCreateView().")

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LogUtils.show("UI_Fragment: ${this.javaClass.name}")
        EventBus.getDefault().register(this)
        // initData runs before any view exists, so it must not touch views.
        initData(savedInstanceState)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        afterActivityCreated()
    }

     protected open fun initData(savedInstanceState: Bundle?) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun call(str: String) {
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The cached views belong to the destroyed hierarchy, so keeping them would return stale
        // views after the view is created again.
        clearViewCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

}
