/*
 * Lists the user's addresses so they can be edited, made the default, or deleted; the default and
 * delete actions first ask for confirmation in a PromptDialog. loadData fetches `page` from
 * "user/addressList", and refresh or login events, the swipe listener and the load-more listener
 * set `page` before calling it. The default and delete actions send their change through
 * HttpUtil.postData. The adapter's selected position records which row is the default, and
 * setDefault reads it to clear the old default before moving it to the new row.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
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
import kotlinx.android.synthetic.main.activity_address.*
import unnamed.BaseDialog
import unnamed.BaseEventActivity
import unnamed.PromptDialog

class AddressManageActivity : BaseEventActivity() {

    /**
     * Page number for the next list request, starting at 1; reset to 1 before a full reload and
     * incremented before a load-more request.
     */
    var page: Int = 1
    lateinit var adapter: AddressManageAdapter
    /**
     * Holds the delete dialog built most recently so its own button listeners can dismiss it; each
     * delete tap replaces it.
     */
    lateinit var dialogDel: BaseDialog
    /**
     * Holds the default-address dialog built most recently, for the same reason; each tap on a
     * non-default row replaces it.
     */
    lateinit var dialog: PromptDialog

    /**
     * A login success or a refresh reloads the list from page 1; a login failure closes this screen.
     */
    override fun onRefresh(str: String) {
        if (str == BaseEventActivity.loginSuccessTag || str == BaseEventActivity.refreshTag) {
            page = 1
            loadData()
        } else if (str == BaseEventActivity.loginFailTag) {
            finish()
        }
    }

    override fun initListeners() {
        super.initListeners()
        loadData()
    }

    override fun getLayoutId(): Int = R.layout.activity_address

    override fun initView() {
        super.initView()
        tv_title.text = "收货地址"
        tv_right.text = "添加地址"
        tv_right.visibility = View.VISIBLE

        tv_right.setOnClickListener { startActivity(Intent(this, AddAddressActivity::class.java)) }

        back.setOnClickListener { finish() }
        adapter = AddressManageAdapter(R.layout.item_address_manage_layout)
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val data = adapter.data[position] as UserAddress
            when (view?.id) {
                R.id.iv_update_addre ->  {
                    val intent = Intent(this@AddressManageActivity, AddAddressActivity::class.java)
                    intent.putExtra("data", data)
                    startActivity(intent)
                }
                // Only rows whose reserve is null or any value other than 1 open the dialog;
                // tapping the current default does nothing.
                R.id.ll_update_default_addre -> if (data.reserve == null || data.reserve != 1) {
                    dialog = PromptDialog(this@AddressManageActivity)
                            .setContent("确认添加为默认地址？")
                            .setLeftButton("是", object : PromptDialog.ClickListener {
                                override fun onClick() {
                                    if (dialog.isShowing) {
                                        dialog.dismiss()
                                    }
                                    // The dialog is dismissed first, then the change is applied to
                                    // the row and position captured when the row was tapped.
                                    setDefault(data, position)
                                }
                            })
                            .setRightButton("否", object : PromptDialog.ClickListener {
                                override fun onClick() {
                                    if (dialog.isShowing) {
                                        dialog.dismiss()
                                    }
                                }
                            })
                    dialog.show()
                }
                // The !! throws if the row's id is null.
                R.id.iv_delete_addre ->
                    showDeleteDialog(position, data.id!!)
            }
        }
        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.adapter = adapter
        // A swipe empties and redraws the list before the page 1 request goes out, whereas a
        // load-more keeps the existing rows.
        sr_refresh.setOnRefreshListener {
            page = 1
            adapter.data.clear()
            adapter.notifyDataSetChanged()
            adapter.setEnableLoadMore(true)
            loadData()
        }
        adapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                page++
                loadData()
            }
        })
    }

    private fun showDeleteDialog(position: Int, id: Int) {
        dialogDel = PromptDialog(this)
                .setContent("确认删除地址？")
                .setLeftButton("否", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (dialogDel.isShowing) {
                            dialogDel.dismiss()
                        }
                    }
                })
                .setRightButton("是", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (dialogDel.isShowing) {
                            dialogDel.dismiss()
                        }
                        // The position passed here is the index the row had when the delete icon
                        // was tapped.
                        deleteAddress(position, id)
                    }
                })
        dialogDel.show()
    }

    fun loadData() {
        sr_refresh.isRefreshing = true
        val map = HashMap<String, String>()
        map["page"] = page.toString()
        HttpUtil.getData("user/addressList", map, UserAddressList::class.java)
                .subscribe(object : SimpleObserver<UserAddressList>() {
                    override fun onFinish() {
                        super.onFinish()
                        // Whenever SimpleObserver calls onFinish for this request, the password
                        // login screen is started on top of this one.
                        startActivity(Intent(this@AddressManageActivity, PwdLoginActivity::class.java))
                    }

                    override fun onNext(data: UserAddressList) {
                        sr_refresh.isRefreshing = false
                        // Rows are cleared only for page 1, so a refresh replaces the list while
                        // later pages append to it.
                        if (page == 1) {
                            adapter.data.clear()
                        }
                        // Example: with pages = 3, a response for page 3 ends load-more and
                        // disables it, while pages 1 and 2 keep it enabled.
                        if (page == data.pages) {
                            adapter.loadMoreEnd(false)
                            adapter.setEnableLoadMore(false)
                        } else {
                            adapter.setEnableLoadMore(true)
                        }

                        // An empty first page shows the placeholder and opens the add-address
                        // screen.
                        if (page == 1 && data.list.size == 0) {
                            adapter.setEmptyView(EmptyViewHelper.createEmptyView(this@AddressManageActivity, R.mipmap.no_addre, "你还没有收货地址请添加"))
                            startActivity(Intent(this@AddressManageActivity, AddAddressActivity::class.java))
                        }

                        adapter.addData(data.list)
                        // Called after the rows are added, on every successful response, including
                        // one that has already called loadMoreEnd.
                        adapter.loadMoreComplete()

                    }

                    override fun onError(e: Throwable) {
                        sr_refresh.isRefreshing = false
                        ToastUtil.showToast(this@AddressManageActivity, e.message.toString())
                    }
                })
    }

    /**
     * Toggles reserve on the given row. A row at 1 becomes 0 and the method returns without any
     * request; any other value becomes 1 and the method continues.
     */
    private fun setDefault(data : UserAddress , position : Int) {
        if (data.reserve == 1) {
           data.reserve = 0
        } else {
            data.reserve = 1
        }
        if (data.reserve == 0) {
            return
        }
        //先清除原先的默认地址  并用position记录新的默认地址
        adapter.data.getOrNull(adapter.getSelectedPosition())?.reserve = 0
        // Redraws the old default row; getOrNull above skips clearing its flag when the selected
        // position is outside the list.
        adapter.notifyItemChanged(adapter.getSelectedPosition())
        adapter.data[position].reserve = 1
        // The selected position now points at the new default, so the next call to this method
        // clears this row.
        adapter.setSelectedPosition(position)
        adapter.notifyItemChanged(position)
        val map = HashMap<String, String>()
        map["id"] = data.id.toString()
        // The list is already updated before the server answers, so onNext has nothing left to do.
        HttpUtil.postData("user/editDefaultAddress", map, CommonBean::class.java)
                .subscribe(object : SimpleObserver<CommonBean>() {
                    override fun onNext(data: CommonBean) {
                    }

                    override fun onError(e: Throwable) {
                        // On failure the new row's flag goes back to 0, the row is redrawn, and
                        // the error message is shown in a toast.
                        adapter.data[position].reserve = 0
                        adapter.notifyItemChanged(position)
                        ToastUtil.showToast(this@AddressManageActivity, e.message)
                    }
                })
    }


    /**
     * The row is removed only after the server accepts the delete request; on error the list stays
     * unchanged and a toast shows the message.
     */
    private fun deleteAddress(position: Int, id: Int) {
        val map = HashMap<String, String>()
        map["id"] = id.toString()
        HttpUtil.postData("user/deleteAddress", map, CommonBean::class.java)
                .subscribe(object : SimpleObserver<CommonBean>() {
                    override fun onNext(data: CommonBean) {
                        ToastUtil.showToast(this@AddressManageActivity, "删除成功")
                        adapter.remove(position)
                        // When the last row is removed the empty placeholder appears, but unlike
                        // loadData this does not open the add-address screen.
                        if (adapter.data.size == 0){
                            adapter.setEmptyView(EmptyViewHelper.createEmptyView(this@AddressManageActivity, R.mipmap.no_addre, "你还没有收货地址请添加"))
                        }
                    }

                    override fun onError(e: Throwable) {
                        ToastUtil.showToast(this@AddressManageActivity, e.message)
                    }

                })
    }
}
