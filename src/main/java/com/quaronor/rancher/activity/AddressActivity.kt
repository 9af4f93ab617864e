/*
 * Shows the user's saved addresses in a paged, pull-to-refresh list and lets the user pick one.
 * The picked address is posted on the EventBus and the screen closes. An "id" extra marks that
 * address as preselected in the adapter. loadData fetches the current `page` from
 * "user/addressList". The swipe listener, the load-more listener and refresh or login events each
 * set `page` before calling it, and onNext uses `page` to choose between replacing and appending
 * rows and to decide whether more pages remain.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.AddressListAdapter
import com.quaronor.rancher.bean.UserAddress
import com.quaronor.rancher.bean.UserAddressList
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.chad.library.adapter.base.BaseQuickAdapter
import kotlinx.android.synthetic.main.activity_address.*
import org.greenrobot.eventbus.EventBus
import unnamed.BaseEventActivity

class AddressActivity : BaseEventActivity() {

    /**
     * Empty unless the launching intent carries an "id" extra; a non-empty value turns on
     * preselection and the post-on-back behaviour.
     */
    var addressId: String = ""
        private set
    /**
     * Page number sent with the next request, starting at 1; it is reset to 1 before a full reload
     * and incremented before a load-more request.
     */
    var page: Int = 1
    lateinit var adapter: AddressListAdapter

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
        // Starts the first fetch of the list, for whatever `page` currently holds.
        loadData()
    }

    override fun getLayoutId(): Int = R.layout.activity_address

    override fun initView() {
        super.initView()
        tv_title.text = "收货地址"
        tv_right.text = "添加地址"
        tv_right.visibility = View.VISIBLE
        if (intent.hasExtra("id")) {
            addressId = intent.getStringExtra("id")
        }

        tv_right.setOnClickListener { startActivity(Intent(this, AddAddressActivity::class.java)) }

        back.setOnClickListener {
            if (addressId.isNotEmpty()) {
                // When opened with an "id", backing out also posts the currently selected address,
                // so the caller gets a choice even if no row was tapped; with no row there, none.
                adapter.data.getOrNull(adapter.getSelectedPosition())?.let { EventBus.getDefault().post(it) }
            }
            finish()
        }
        adapter = AddressListAdapter(R.layout.item_address_layout)
        if (addressId.isNotEmpty())
            // toInt throws NumberFormatException if the "id" extra is not a plain integer string.
            adapter.setSelectedId(addressId.toInt())
        // A tapped row is posted as the chosen address and the screen closes, whether or not an
        // "id" extra was given.
        adapter.setOnItemClickListener { adapter, _, position ->
            EventBus.getDefault().post(adapter.data[position])
            finish()
        }
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val data = adapter.data[position] as UserAddress
            // Only the edit icon is handled; the whole address goes to AddAddressActivity as the
            // "data" extra.
            if (view?.id == R.id.iv_update_addre) {
                val intent = Intent(this@AddressActivity, AddAddressActivity::class.java)
                intent.putExtra("data", data)
                startActivity(intent)
            }
        }
        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.adapter = adapter
        sr_refresh.setOnRefreshListener {
            // Load-more may have been switched off when the last page arrived, so it is turned
            // back on before reloading page 1.
            adapter.setEnableLoadMore(true)
            page = 1
            loadData()
        }
        adapter.setOnLoadMoreListener(object :  BaseQuickAdapter.RequestLoadMoreListener{
            override fun onLoadMoreRequested() {
                page++
                loadData()
            }
        })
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
                        startActivity(Intent(this@AddressActivity, PwdLoginActivity::class.java))
                    }

                    override fun onNext(data: UserAddressList) {
                        sr_refresh.isRefreshing = false
                        // Rows are cleared only for page 1, so a refresh replaces the list while
                        // later pages append to it.
                        if (page == 1) {
                            adapter.data.clear()
                        }
                        // Example: with pages = 3, a response for page 3 ends load-more, while
                        // pages 1 and 2 keep it enabled.
                        if (page == data.pages) {
                            adapter.loadMoreEnd(false)
                            adapter.setEnableLoadMore(false)
                        } else {
                            adapter.setEnableLoadMore(true)
                            adapter.loadMoreComplete()
                        }

                        // An empty first page shows the placeholder and opens the add-address
                        // screen straight away.
                        if (page == 1 && data.list.size == 0) {
                            adapter.setEmptyView(EmptyViewHelper.createEmptyView(this@AddressActivity, R.mipmap.no_addre, "你还没有收货地址请添加"))
                            gotoAddAddress()
                        }

                        adapter.addData(data.list)

                    }

                    override fun onError(e: Throwable) {
                        sr_refresh.isRefreshing = false
                        ToastUtil.showToast(this@AddressActivity, e.message.toString())
                    }
                })
    }

    fun gotoAddAddress() {
        startActivity(Intent(this, AddAddressActivity::class.java))
    }

}
