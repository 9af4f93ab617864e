/*
 * Lists orders fetched from investment/getOrderList for one orderStatus and projectType, pages
 * them into a swipe-refresh list, and lets each row open a detail screen, be cancelled or be paid.
 * Paying runs through the inherited recharge flow. A tapped row is kept in myCow and its pay
 * channels are loaded. onPayChannelLoaded shows a pay-way dialog whose choice calls
 * submitRecharge. onRechargeResult then opens a code dialog whose confirm calls rechargeByFuiou,
 * and onFuiouRechargeResult ends the flow. page is shared by fetchOrders, the load-more listener,
 * resetAndLoad and the error handler, and resetAndLoad runs on every onResume and whenever the
 * fragment is shown again.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.CountDownTimer
import android.util.SparseArray
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.MyGroupBullsDetailActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyGroupBullsAdapter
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
import kotlinx.android.synthetic.main.fragment_my_group_cow.*
import org.greenrobot.eventbus.EventBus
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.PromptDialog

/**
 * code becomes the orderStatus filter and type the projectType filter sent with every page
 * request; neither is reassigned here.
 */
@SuppressLint("ValidFragment")
class MyGroupCowFragment @SuppressLint("ValidFragment") constructor(code: String, type: String) : RechargeFragment() {

    private var orderStatus: String = code
    private val projectType: String = type

    /**
     * 1-based number of the most recently requested page; fetchOrders sends it as is, so callers
     * must set it before fetching.
     */
    var page = 1

    /**
     * Row last tapped on go_pay or cancel_order; the pay callbacks later read its orderNo,
     * orderType and id, so it must be set before any pay dialog opens.
     */
    lateinit var myCow: MyCowBean

    lateinit var amountLable: String

    /**
     * Both are filled by the pay-way dialog's onPay; bankCardName is shown in the code dialog and
     * bankCardId goes to submitRecharge.
     */
    var bankCardId: String? = null
    var bankCardName: String? = null

    /**
     * Set in onPayChannelLoaded; showPayDialog reads needPayMoney from it, so that dialog can only
     * open after a channel has loaded.
     */
    lateinit var payChannel: PayChannel

    lateinit var adapter: MyGroupBullsAdapter

    lateinit var dialog: PromptDialog
    lateinit var dialogCheck: PayCodeDialog

    override fun getLayoutId(): Int = R.layout.fragment_my_group_cow

    override fun initView() {
        super.initView()
        val countDownTimerObjs = SparseArray<CountDownTimer>()
        adapter = MyGroupBullsAdapter(R.layout.item_group_cow_layout, countDownTimerObjs)
        rv_list.layoutManager = WrapContentLinearLayoutManager(activity!!)
        rv_list.adapter = adapter
        adapter.setOnItemClickListener { baseQuickAdapter, view, position ->
            val item = baseQuickAdapter.getItem(position) as MyCowBean
            val intent = Intent(activity, MyGroupBullsDetailActivity::class.java)
            intent.putExtra("investmentId", item.id)
            intent.putExtra("orderType", item.orderType)
            startActivity(intent)
        }
        adapter.setOnItemChildClickListener { baseQuickAdapter, view, position ->
            if (sr_refresh.isRefreshing) {
                return@setOnItemChildClickListener
            }
            myCow = baseQuickAdapter.getItem(position) as MyCowBean
            when (view?.id) {
                R.id.go_pay -> { //去支付
                    amountLable = myCow.amountLable!!
                    val data = hashMapOf<String, String>()
                    data["orderType"] = myCow.orderType!!
                    data["orderNo"] = myCow.orderNo!!
                    // Copies the row's type into the inherited orderType, which onPayChannelLoaded
                    // later writes into the channel's payType.
                    orderType = myCow.orderType!!
                    // The channels come back through onPayChannelLoaded, which continues the
                    // payment.
                    loadPayChannels(data)
                }
                R.id.cancel_order -> { //取消订单
                    showCancelConfirm(position, myCow.orderNo!!, myCow.orderType!!)
                }
            }
        }
        adapter.setOnLoadMoreListener({ //分页
            // The next page is requested before the reply is known; a failed reply steps page back
            // in onError.
            page += 1
            fetchOrders()
        })
        sr_refresh.setOnRefreshListener { resetAndLoad() }
        fetchOrders()
    }

    /**
     * Yes dismisses the prompt and calls cancelOrder with the captured position; no only
     * dismisses. The dialog is kept in a field so both listeners can reach it.
     */
    private fun showCancelConfirm(position: Int, orderNo: String, orderType: String) {
        dialog = PromptDialog(activity!!)
                .setContent("确认取消订单？")
                .setRightButton("是", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        cancelOrder(position, orderNo, orderType)
                    }
                })
                .setLeftButton("否", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                    }
                })
        dialog.show()
    }

    /**
     * On success only the row at the captured position is removed, with no refetch; on error the
     * message is toasted and the list is left as it was.
     */
    private fun cancelOrder(position: Int, orderNo: String, orderType: String) {
        val params = HashMap<String, String>()
        params["orderNo"] = orderNo
        params["orderType"] = orderType
        HttpUtil.postData("investment/cancelOrder", params, CommonBean::class.java)
                .subscribe(object : SimpleObserver<CommonBean>() {
                    override fun onNext(t: CommonBean) {
                        ToastUtil.showToast(activity!!, "取消订单成功")
                        adapter.remove(position)
                    }

                    override fun onError(e: Throwable) {
                        ToastUtil.showToast(activity!!, e.message)
                    }
                })
    }

    /**
     * Called after submitRecharge; mobile and orderNo must both be non-null here, or the !!
     * throws.
     */
    override fun onRechargeResult(bean: Byean) {
        val mobile = bean.mobile!!
        val orderNo = bean.orderNo!!
        showPayDialog(mobile, orderNo)
    }

    private fun showPayDialog(mobile: String, orderNo: String) {
        // The dialog is built and shown on the main thread, whichever thread delivered the
        // recharge result.
        activity!!.runOnUiThread {
            dialogCheck = PayCodeDialog(activity!!, payWayDialog.bitmap, bankCardName, payChannel.needPayMoney.toString(), mobile)
            // Cancelling closes both dialogs and opens the detail screen of myCow, the row that
            // started the payment.
            dialogCheck.setCancelListener { _, _ ->
                dialogCheck.dismiss()
                if (payWayDialog.isShowing) {
                    payWayDialog.dismiss()
                }
                val intent = Intent(activity!!, MyGroupBullsDetailActivity::class.java)
                intent.putExtra("investmentId", myCow.id)
                intent.putExtra("orderType", myCow.orderType)
                startActivity(intent)
            }
            // Sends the typed code together with the payOrderNo from the recharge result; this
            // listener does not dismiss the dialog.
            dialogCheck.setConfirmListener { _, _ ->
                val params = hashMapOf<String, String>()
                params["verifyCode"] = dialogCheck.inputCode
                params["payOrderNo"] = orderNo
                rechargeByFuiou(params)
            }
            dialogCheck.show()
        }
    }

    /**
     * Restarts paging: page 1, rows cleared, and load-more re-enabled after it may have been
     * turned off at the last page, then fetches.
     */
    private fun resetAndLoad() {
        page = 1
        adapter.data.clear()
        adapter.setEnableLoadMore(true)
        fetchOrders()
    }

    private fun fetchOrders() {
        sr_refresh.isRefreshing = true
        val params = hashMapOf<String, String>()
        params["page"] = page.toString()
        // A status such as "2.0" is sent as "2".
        params["orderStatus"] = orderStatus.replace(".0", "")
        params["projectType"] = projectType

        HttpUtil.getData("investment/getOrderList", params, MyCowList::class.java)
                .subscribe(object : SimpleObserver<MyCowList>() {
                    override fun onFinish() {
                        super.onFinish()
                        sr_refresh.isRefreshing = false
                        startActivity(Intent(activity, PwdLoginActivity::class.java))
                    }

                    override fun onNext(orders: MyCowList) {
                        // A page-1 reply replaces the rows, while later pages append to them.
                        if (page == 1) {
                            adapter.data.clear()
                        }
                        if (sr_refresh.isRefreshing) {
                            sr_refresh.isRefreshing = false
                        }
                        orders.run {
                            if (list != null && list.size > 0) {
                                adapter.addData(list!!)
                            }
                            // The empty view appears when the first page comes back with a null or
                            // empty list.
                            if (page == 1 && list.isNullOrEmpty()) {
                                adapter.emptyView = EmptyViewHelper.createEmptyView(activity!!, R.mipmap.no_cow, "暂无数据")
                            } else {
                                // When the requested page equals orders.pages, load-more ends and
                                // is disabled. For example, with pages 3, page 3 ends it, while
                                // page 2 only completes this round.
                                if (this@MyGroupCowFragment.page == orders.pages) {
                                    adapter.loadMoreEnd(false)
                                    adapter.setEnableLoadMore(false)
                                } else {
                                    adapter.loadMoreComplete()
                                }
                            }
                        }
                    }

                    override fun onError(e: Throwable) {
                        if (sr_refresh.isRefreshing) {
                            sr_refresh.isRefreshing = false
                        }
                        // A failed first page leaves an empty view with its own message instead of
                        // the list.
                        if (page == 1) {
                            adapter.emptyView = EmptyViewHelper.createEmptyView(activity!!, 0, "暂无记录")
                        } else {
                            // The failed page is asked for again by the next load-more.
                            page -= 1
                            adapter.loadMoreFail()
                        }
                        ToastUtil.showToast(activity!!, e.message)
                    }
                })
    }

    /**
     * Ends the pay flow: unregisters from EventBus, overwrites the AppPrefs.keyS value, finishes
     * the host activity and opens t.payResult in a web view tagged mycowList.
     */
    override fun onFuiouRechargeResult(t: PayBean) {
        EventBus.getDefault().unregister(this)
        AppPrefs.getInstance().putString(AppPrefs.keyS, "")
        activity!!.finish()
        AppUtils.openWebviewDirect(activity!!, t.payResult, "mycowList")
    }

    /**
     * Stores the channel, stamps it with orderType and opens the pay-way dialog. Picking a card
     * records its id and name, closes the dialog and submits a recharge for myCow's order.
     */
    override fun onPayChannelLoaded(t: PayChannel) {
        payChannel = t
        t.payType = orderType
        payWayDialog = PayWayDialog(activity!!, t)
        payWayDialog.setPayCallback(object : PayWayDialog.PayCallback {
            override fun onPay(bankCardId: String, bankCardName: String) {
                this@MyGroupCowFragment.bankCardId = bankCardId
                this@MyGroupCowFragment.bankCardName = bankCardName
                payWayDialog.dismiss()
                submitRecharge(myCow.orderNo!!, myCow.orderType!!, this@MyGroupCowFragment.bankCardId!!,
                    "mycowList")
            }
        })
        payWayDialog.show()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Showing the fragment again restarts from page 1, as onResume does.
        if (!hidden) {
            resetAndLoad()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Error messages from the base class are shown as a toast.
     */
    override fun showError(msg: String) {
        ToastUtil.showToast(activity!!, msg)
    }

    /**
     * Every resume reloads from page 1, so rows reflect changes made on screens opened from this
     * list.
     */
    override fun onResume() {
        super.onResume()
        resetAndLoad()
    }
}
