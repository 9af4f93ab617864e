/*
 * Shows the user's delivery addresses as a paged list and lets them edit, set the default and
 * delete entries. `initListeners` starts the first `loadAddressList`, which requests page
 * `pageIndex` of `user/addressList` and hands the results to the list helpers inherited from
 * `BaseListActivity`. Pull-to-refresh, load-more and the refresh event all go through that same
 * loader. Taps on a row's buttons are dispatched by view id: edit opens `AddAddressActivity` with
 * the row, while default and delete first ask for confirmation in a `PromptDialog` and then post a
 * request. After a successful default change the list is reloaded, but after a successful delete
 * only that row is removed locally.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.AddressManageAdapter
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.bean.UserAddress
import com.quaronor.rancher.bean.UserAddressList
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import unnamed.BaseDialog
import unnamed.BaseEventActivity
import unnamed.BaseListActivity
import unnamed.PromptDialog

@Suppress("UNCHECKED_CAST")
class AddressManageActivity1: BaseListActivity() {

    /**
     * Holds the delete confirmation built in `showDeleteDialog`, so its own button listeners can
     * dismiss it; it is rebuilt on every delete tap.
     */
    lateinit var dialogDel: BaseDialog
    /**
     * Holds the default-address confirmation, rebuilt on every tap of the default area, so the
     * listeners inside it can reach it to dismiss.
     */
    lateinit var dialog: PromptDialog

    override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {
        super.onItemChildClick(adapter, view, position)
        // Unchecked cast: every adapter row is expected to be a `UserAddress`, and the captured
        // `data` and `position` are used later by the dialog callbacks.
        val data = getItemAt(position) as UserAddress
        when (view?.id) {
            R.id.iv_update_addre -> {
                val intent = Intent(this, AddAddressActivity::class.java)
                intent.putExtra("data", data)
                startActivity(intent)
            }
            R.id.ll_update_default_addre -> {
                // A `reserve` of 1 marks the current default address, so tapping it again shows no
                // dialog.
                if (data.reserve == 1) return
                dialog = PromptDialog(this)
                    .setContent("确认添加为默认地址？")
                    .setLeftButton("是", object : PromptDialog.ClickListener{
                        override fun onClick() {
                            if (dialog.isShowing) dialog.dismiss()
                            setDefaultAddress(data, position)
                        }
                    }).setRightButton("否", object : PromptDialog.ClickListener{
                        override fun onClick() {
                            if (dialog.isShowing) dialog.dismiss()
                        }
                    })
                dialog.show()
            }
            R.id.iv_delete_addre -> {
                // 删除地址
                showDeleteDialog(position, data.id!!)
            }
        }
    }

    private fun setDefaultAddress(data: UserAddress, position: Int) {
        // The local flag is flipped before the server answers; because the caller already returned
        // when `reserve` was 1, e.g. a 0 becomes 1 and the request goes out.
        data.reserve = if (data.reserve == 1) 0 else 1
        if (data.reserve == 0) return
        val params = HashMap<String, String>()
        params["id"] = data.id.toString()
        HttpUtil.postData("user/editDefaultAddress", params, CommonBean::class.java)
            .subscribe(object : SimpleObserver<CommonBean>() {
                override fun onNext(t: CommonBean) {
                    ToastUtil.showToast(this@AddressManageActivity1, "设置成功")
                    // Reloads at the current `pageIndex` instead of editing rows, so the flag of
                    // the previous default row is refreshed from the server as well.
                    loadAddressList()
                }

                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@AddressManageActivity1, e.message)
                }
            })
    }

    private fun showDeleteDialog(position: Int, id: Int) {
        dialogDel = PromptDialog(this)
            .setContent("确认删除地址？")
            .setLeftButton("否", object : PromptDialog.ClickListener{
                override fun onClick() {
                    if (dialogDel.isShowing) dialogDel.dismiss()
                }
            }).setRightButton("是", object : PromptDialog.ClickListener{
                override fun onClick() {
                    if (dialogDel.isShowing) dialogDel.dismiss()
                    // 删除地址请求
                    requestDeleteAddress(position, id)
                }
            })
        dialogDel.show()
    }

    /**
     * On success, removes the row at the position captured when the delete was tapped, and
     * installs the no-address empty view once the adapter holds no rows.
     */
    private fun requestDeleteAddress(position: Int, id: Int) {
        val params = HashMap<String, String>()
        params["id"] = id.toString()
        HttpUtil.postData("user/deleteAddress", params, CommonBean::class.java)
            .subscribe(object : SimpleObserver<CommonBean>() {
                override fun onNext(t: CommonBean) {
                    ToastUtil.showToast(this@AddressManageActivity1, "删除成功")
                    adapter.remove(position)
                    if (adapter.data.size == 0)
                        adapter.emptyView =
                            EmptyViewHelper.createEmptyView(this@AddressManageActivity1, R.mipmap.no_addre, "你还没有收货地址请添加")
                }

                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@AddressManageActivity1, e.message)
                }

            })
    }

    override fun onRefresh(tag: String) {
        if (tag == BaseEventActivity.refreshTag) {
            // A refresh event resets paging to the first page before reloading; the finish tag
            // closes the screen instead.
            pageIndex = 1
            loadAddressList()
        } else if (tag == BaseEventActivity.finishTag) {
            finish()
        }
    }

    override fun initListeners() {
        super.initListeners()
        // The first page is requested right after the inherited listeners are set up.
        loadAddressList()
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager = LinearLayoutManager(this)

    override fun createAdapter(): BaseQuickAdapter<*, *> {
        return AddressManageAdapter(R.layout.item_address_manage_layout)
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "收货地址"
        findViewById<TextView>(R.id.tv_right).text = "添加地址"
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            startActivity(Intent(this, AddAddressActivity::class.java))
        }
        // 返回
        findViewById<LinearLayout>(R.id.back).setOnClickListener {
            finish()
        }
    }

    override fun onRefresh() {
        loadAddressList()
    }

    override fun onLoadMore() {
        loadAddressList()
    }

    fun loadAddressList() {
        // The spinner is shown for every load, including load-more, and each callback below clears
        // it again.
        findViewById<SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing = true
        val params = HashMap<String, String>()
        params["page"] = pageIndex.toString()

        HttpUtil.getData("user/addressList", params, UserAddressList::class.java)
            .subscribe(object : SimpleObserver<UserAddressList>() {
                override fun onNext(data: UserAddressList) {
                    findViewById<SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing = false
                    clearIfFirstPage()
                    // `data.pages` is handed to the base class's load-more handling before the
                    // items are appended.
                    updateLoadMoreState(data.pages)
                    // An empty first page shows the no-address view and immediately opens
                    // `AddAddressActivity` so the user can create one; `addItems` still runs, with
                    // the empty list.
                    if (pageIndex == 1 && data.list.size == 0) {
                        showErrorView(R.mipmap.no_addre, "你还没有收货地址请添加")
                        startActivity(Intent(this@AddressManageActivity1, AddAddressActivity::class.java))
                    }
                    addItems(data.list)
                }

                override fun onComplete() {
                    super.onComplete()
                    findViewById<SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing = false
                    startActivity(Intent(this@AddressManageActivity1, PwdLoginActivity::class.java))
                }

                override fun onError(e: Throwable) {
                    findViewById<SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing = false
                    // `toString` turns a null message into the text "null" rather than passing
                    // null to the toast.
                    ToastUtil.showToast(this@AddressManageActivity1, e.message.toString())
                }

            })
    }
}
