/*
 * Shows a paged, pull-to-refresh list of orders for one status code and project type, and lets
 * each row be opened, paid or cancelled. loadOrderList fetches the pages, driven by pageIndex:
 * refreshList resets it to 1 and clears the rows, load-more raises it, and a failed later page
 * lowers it again. A row tap opens the detail screen. A row's buttons either confirm and post a
 * cancel or start payment. Payment stores the tapped order in myCow, then onPayChannelLoaded, the
 * PayWayDialog callback and showPayCheckDialog read myCow, payChannel, payWayDialog and
 * bankCardName in turn, so those fields must be set before the pay-code dialog is built.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.CountDownTimer
import android.util.SparseArray
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.MyPinBullsDetailActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyPinBullsAdapter
import com.quaronor.rancher.base.baseFragment.RechargeFragment
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.bean.MyCowBean
import com.quaronor.rancher.bean.MyCowList
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.WrapContentLinearLayoutManager
import kotlinx.android.synthetic.main.fragment_my_pin_cow.*
import org.greenrobot.eventbus.EventBus
import unnamed.OnPairCallback
import unnamed.OnPairResultListener
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.PromptDialog

@SuppressLint("ValidFragment")
class PinCowOrderFragment(
        private var code: String,
        private val type :String
) : RechargeFragment() {
    /**
     * One-based page number sent as "page"; load-more raises it, refreshList resets it, and a
     * failed later page lowers it back.
     */
    var pageIndex = 1
    lateinit var adapter: MyPinBullsAdapter
    lateinit var confirmDialog: PromptDialog
    /**
     * Order whose button was tapped last; the payment steps and the pay-code dialog's cancel path
     * read it, so it must be set before loadPayChannels runs.
     */
    lateinit var myCow: MyCowBean

    lateinit var payChannel: PayChannel
    lateinit var payCheckDialog: PayCodeDialog
    /**
     * Set from the PayWayDialog callback; bankCardName is later shown in the pay-code dialog.
     */
    var bankCardId: String? = null
    var bankCardName: String? = null
    lateinit var payAmount: String

    override fun getLayoutId(): Int = R.layout.fragment_my_pin_cow

    override fun initView() {
        super.initView()
        // One SparseArray of timers is handed to the adapter and shared by its rows.
        val countTimers = SparseArray<CountDownTimer>()
        adapter = MyPinBullsAdapter(R.layout.item_pin_cow_layout, countTimers)
        rv_list.layoutManager = WrapContentLinearLayoutManager(activity!!)
        rv_list.adapter = adapter
        // The detail screen gets the order's id as "investmentId" together with its orderType.
        adapter.setOnItemClickListener { baseAdapter, view, position ->
            val bean = baseAdapter.getItem(position) as MyCowBean
            val intent = Intent(activity, MyPinBullsDetailActivity::class.java)
            intent.putExtra("investmentId", bean.id)
            intent.putExtra("orderType",bean.orderType)
            startActivity(intent)
        }

        adapter.setOnItemChildClickListener { baseAdapter, view, position ->
            if (sr_refresh.isRefreshing) return@setOnItemChildClickListener
            myCow = baseAdapter.getItem(position) as MyCowBean
            when (view?.id) {
                R.id.go_pay -> {
                    payAmount = myCow.amountLable!!
                    val map = HashMap<String, String>()
                    map["orderType"] = myCow.orderType!!
                    map["orderNo"] = myCow.orderNo!!
                    // orderType belongs to the base class; onPayChannelLoaded copies it into the
                    // channel's payType, so it is set before the channels are loaded.
                    orderType = myCow.orderType!!
                    loadPayChannels(map)
                }
                // Cancelling asks for confirmation first; the position and order keys are captured
                // now and used after the user agrees.
                R.id.cancel_order -> showCancelDialog(position, myCow.orderNo!!, myCow.orderType!!)
            }
        }

        // Each load-more asks for the next page; the list's onError lowers pageIndex again if that
        // page fails.
        adapter.setOnLoadMoreListener {
            pageIndex += 1
            loadOrderList()
        }

        sr_refresh.setOnRefreshListener { refreshList() }
        loadOrderList()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Shown again, the list restarts from page 1, as onResume does.
        if (!hidden) refreshList()
    }

    override fun onResume() {
        super.onResume()
        refreshList()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun refreshList() {
        pageIndex = 1
        adapter.data.clear()
        // Load-more is switched back on because reaching the last page turns it off.
        adapter.setEnableLoadMore(true)
        loadOrderList()
    }

    private fun loadOrderList() {
        sr_refresh.isRefreshing = true
        val map: MutableMap<String, String> = HashMap()
        map["page"] = pageIndex.toString()
        // The trailing ".0" is stripped, so a status code such as "3.0" is sent as "3".
        map["orderStatus"] = code.replace(".0", "")
        map["projectType"] = type
        HttpUtil.getData("investment/getOrderList", map, MyCowList::class.java)
                .subscribe(object : SimpleObserver<MyCowList>() {
                    override fun onError(e: Throwable) {
                        if (sr_refresh.isRefreshing) sr_refresh.isRefreshing = false
                        if (pageIndex == 1) adapter.setEmptyView(EmptyViewHelper.createEmptyView(activity!!, 0, "暂无记录"))
                        // A failed later page is asked for again by the next load-more.
                        else { pageIndex -= 1; adapter.loadMoreFail() }
                        ToastUtil.showToast(activity!!, e.message)
                    }

                    override fun onNext(t: MyCowList) {
                        // A first page replaces all shown rows, while later pages are appended
                        // after them.
                        if (pageIndex == 1) adapter.data.clear()
                        if (sr_refresh.isRefreshing) sr_refresh.isRefreshing = false
                        val list = t.list
                        if (list != null && list.size > 0) adapter.addData(list)
                        // Example: with t.pages = 3, pages 1 and 2 end in loadMoreComplete, and
                        // page 3 ends loading and disables load-more until the next refreshList.
                        // An empty first page shows the no-data view instead.
                        when {
                            t.page == 1 && t.count == 0 -> adapter.setEmptyView(EmptyViewHelper.createEmptyView(activity!!, R.mipmap.no_cow, "暂无数据"))
                            pageIndex == t.pages -> {
                                adapter.loadMoreEnd(false)
                                adapter.setEnableLoadMore(false)
                            }
                            else -> adapter.loadMoreComplete()
                        }
                    }

                    override fun onFinish() {
                        super.onFinish()
                        sr_refresh.isRefreshing = false
                        startActivity(Intent(activity, PwdLoginActivity::class.java))
                    }
                })
    }

    private fun showCancelDialog(position: Int, orderNo: String, orderType: String) {
        // The dialog is kept in a field so both button listeners can dismiss it.
        confirmDialog = PromptDialog(activity!!).setContent("确认取消订单？")
                .setRightButton("是", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (confirmDialog.isShowing) confirmDialog.dismiss()
                        cancelOrder(position, orderNo, orderType)
                    }
                }).setLeftButton("否", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (confirmDialog.isShowing) confirmDialog.dismiss()
                    }
                })
        confirmDialog.show()
    }

    private fun cancelOrder(position: Int, orderNo: String, orderType: String) {
        val map: MutableMap<String, String> = HashMap()
        map["orderNo"] = orderNo
        map["orderType"] = orderType
        HttpUtil.postData("investment/cancelOrder", map, CommonBean::class.java)
                .subscribe(object : SimpleObserver<CommonBean>() {
                    override fun onError(e: Throwable) = ToastUtil.showToast(activity!!, e.message)

                    override fun onNext(t: CommonBean) {
                        ToastUtil.showToast(activity!!, "取消订单成功")
                        // Only the row at the position captured at tap time is removed; the list
                        // is not reloaded.
                        adapter.remove(position)
                    }
                })
    }

    override fun onPayChannelLoaded(t: PayChannel) {
        payChannel = t
        // Copies the orderType stored at the pay tap into the channel before the pay-way dialog is
        // built from it.
        t.payType = orderType
        payWayDialog = PayWayDialog(activity!!, t)
        payWayDialog.setPayCallback(object : PayWayDialog.PayCallback {
            override fun onPay(bankCardId: String, bankCardName: String) {
                this@PinCowOrderFragment.bankCardId = bankCardId
                this@PinCowOrderFragment.bankCardName = bankCardName
                payWayDialog.dismiss()
                // The order number and type come from myCow, set by the last button tap, and the
                // card id comes from the choice just made in the dialog.
                submitRecharge(myCow.orderNo!!, myCow.orderType!!, this@PinCowOrderFragment.bankCardId!!,"mycowList");
            }
        })
        payWayDialog.show()
    }

    override fun showError(msg: String) {
        ToastUtil.showToast(activity!!, msg)
    }

    /**
     * The result's mobile and order number must be non-null, since the !! calls throw otherwise.
     */
    override fun onRechargeResult(bean: Byean) = showPayCheckDialog(bean.mobile!!, bean.orderNo!!)

    override fun onFuiouRechargeResult(t: PayBean) {
        // Unregisters this fragment from EventBus, clears the AppPrefs.keyS entry, finishes the
        // host activity and opens the pay-result web view tagged "mycowList".
        EventBus.getDefault().unregister(this)
        AppPrefs.getInstance().putString(AppPrefs.keyS, "")
        activity!!.finish()
        AppUtils.openCommetWebview(activity!!, t.payResult, "mycowList")
    }

    private fun showPayCheckDialog(mobile: String, orderNo: String) {

        // The dialog is created inside runOnUiThread, so it is built on the main thread whichever
        // thread calls this method.
        activity!!.runOnUiThread {
            // Reuses the bitmap of the PayWayDialog built in onPayChannelLoaded and the
            // needPayMoney of payChannel, so both must already be set.
            payCheckDialog = PayCodeDialog(activity!!, payWayDialog.bitmap, bankCardName, payChannel.needPayMoney.toString(), mobile)
            // Cancelling closes both dialogs and opens the detail screen for myCow instead of
            // returning to the list.
            payCheckDialog.setCancelListener(object : OnPairCallback {
                override fun onPair(str: String, code: String) {
                    payCheckDialog.dismiss()
                    if (payWayDialog.isShowing) payWayDialog.dismiss()
                    val intent = Intent(activity!!, MyPinBullsDetailActivity::class.java)
                    intent.putExtra("investmentId", myCow.id)
                    intent.putExtra("orderType",myCow.orderType)
                    startActivity(intent)
                }
            })
            payCheckDialog.setConfirmListener(object : OnPairResultListener {
                override fun onPair(str: String, code: String) {
                    val map = HashMap<String, String>()
                    // The typed code goes to rechargeByFuiou with the order number from the
                    // recharge result, not the one in myCow.
                    map["verifyCode"] = payCheckDialog.inputCode
                    map["payOrderNo"] = orderNo
                    rechargeByFuiou(map)
                }
            })
            payCheckDialog.show()
        }
    }
}
