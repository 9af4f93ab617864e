/*
 * Shows a paged list of the user's orders for one order status, and lets the user open, cancel or
 * pay for a row. loadOrderList reads the shared page counter. refreshList, onResume and
 * onHiddenChanged reset it to 1, and load-more raises it. A pay tap stores the row in currentBean
 * and passes its keys to loadPayChannels. onPayChannelLoaded opens a PayWayDialog whose choice
 * calls submitRecharge, onRechargeResult opens the code dialog whose confirm calls
 * rechargeByFuiou, and onFuiouRechargeResult closes the flow. showPayDialog reads payChannel and
 * payWayDialog, so onPayChannelLoaded must have run first.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.util.SparseArray
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.MyCowNoPayDetailActivity
import com.quaronor.rancher.activity.MyFeedDetailActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyCowAdapter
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
import kotlinx.android.synthetic.main.fragment_my_cow_no_pay.*
import unnamed.PayCodeDialog
import unnamed.OnPairCallback
import unnamed.OnPairResultListener
import unnamed.PayWayDialog
import unnamed.PromptDialog

/**
 * The constructor takes an argument. The annotation silences the lint check that asks fragments
 * for a no-argument constructor.
 */
@SuppressLint("ValidFragment")
class MyCowNoPayFragment(private val type: String) : RechargeFragment() {
    lateinit var adapter: MyCowAdapter
    lateinit var investId: String
    lateinit var payChannel: PayChannel
    lateinit var bankId: String
    lateinit var dialog: PromptDialog
    lateinit var dialog_check: PayCodeDialog
    private var bankCardName: String? = null
    var orderNo: String? = ""
    var projectId: String? = ""
    var page = 1
    /**
     * Holds the row last touched through a child view. cancelOrder, onPayChannelLoaded, the
     * PayWayDialog callback and the code dialog all read it, so it must be set before any payment
     * step runs.
     */
    var currentBean: MyCowBean? = null
    override fun getLayoutId(): Int {
        return R.layout.fragment_my_cow_no_pay
    }

    override fun initView() {
        super.initView()
        adapter = MyCowAdapter(R.layout.item_cow_layout,SparseArray())
        rv_list.layoutManager = WrapContentLinearLayoutManager(activity!!)
        rv_list.adapter = adapter
        // orderType is stored before the skip check, so even a skipped row changes it.
        adapter.setOnItemClickListener { adapter, view, position ->
            var bean = adapter.getItem(position) as MyCowBean
            orderType = bean.orderType!!
            // Rows with projectType 2 and projectId -1 open nothing. The cancel path of the code
            // dialog applies the same rule.
            if (bean.projectType == 2 && bean.projectId == -1) {
                return@setOnItemClickListener
            }
            // Status 0 opens the unpaid-order detail. Any other status opens the feed detail, and
            // only status 2 shows the sale tag.
            when (bean.orderStatus) {
                0 -> {
                    startActivity(Intent(activity!!, MyCowNoPayDetailActivity::class.java).apply {
                        putExtra("investId", bean.id)
                        putExtra("orderType", bean.orderType)
                        putExtra("amountLable",bean.amountLable)
                        putExtra("orderType", bean.orderType)
                    })
                }
                else -> {
                    val intent=Intent(activity,MyFeedDetailActivity::class.java)
                    val type=if (bean.orderStatus==2) MyFeedDetailActivity.TYPE_SHOW_SALE_TAG else MyFeedDetailActivity.TYPE_HIDE_SALE_TAG
                    intent.putExtra("type",type)
                    intent.putExtra("investmentId",bean.id)
                    startActivity(intent)

                }

            }

        }

        adapter.setOnItemChildClickListener { adapter, view, position ->
            if (sr_refresh_nopay.isRefreshing) {
                return@setOnItemChildClickListener
            }
            currentBean = adapter.getItem(position) as MyCowBean
            when (view?.id) {
                R.id.cancel_order -> showCancelConfirm(position)
                R.id.go_pay -> {
                    // Each !! throws if the row lacks orderType, orderNo or projectId. The map
                    // sends projectId under the key otherIds.
                    var hashMap = hashMapOf<String, String>("orderType" to currentBean!!.orderType!!, "orderNo" to currentBean!!.orderNo!!, "otherIds" to currentBean!!.projectId!!.toString())
                    investId = currentBean!!.id.toString()
                    orderType = currentBean!!.orderType!!
                    orderNo = currentBean!!.orderNo!!
                    projectId = currentBean!!.projectId!!.toString()
                    loadPayChannels(hashMap)
                }
            }
        }


        // page is raised before the request. refreshList and onHiddenChanged reset it to 1.
        adapter.setOnLoadMoreListener { page = page + 1;loadOrderList() }
        sr_refresh_nopay.setOnRefreshListener { refreshList() }
        loadOrderList()
    }

    //加载订单列表
    private fun loadOrderList() {
        sr_refresh_nopay.setRefreshing(true)
        val hashMap = HashMap<String, String>()
        hashMap["page"] = page.toString()
        // Strips ".0" so a status such as "1.0" is sent as "1".
        hashMap["orderStatus"] = type.replace(".0", "")
        HttpUtil.getData("investment/getOrderList", hashMap, MyCowList::class.java).subscribe(object : SimpleObserver<MyCowList>() {
            override fun onFinish() {
                super.onFinish()
                sr_refresh_nopay.setRefreshing(false)
                startActivity(Intent(activity, PwdLoginActivity::class.java))
            }

            override fun onNext(t: MyCowList) {
                sr_refresh_nopay.setRefreshing(false)
                // Only a first-page response replaces the rows. Later pages are appended to the
                // existing list.
                if (page == 1)
                    adapter.data.clear()
                if (t.list != null) {
                    adapter.addData(t.list)
                }
                // The placeholder is used only when the server reports page 1 with count 0. For
                // example, with pages = 3, the response for page 3 ends load-more. refreshList
                // turns it back on.
                if (t.page == 1 && t.count == 0) {
                    adapter.setEmptyView(EmptyViewHelper.createEmptyView(activity!!, R.mipmap.no_cow, "暂无数据"))
                } else if (page == t.pages) {
                    adapter.loadMoreEnd(false)
                    adapter.setEnableLoadMore(false)

                } else {
                    adapter.loadMoreComplete()
                }
            }

            override fun onError(e: Throwable) {
                sr_refresh_nopay.setRefreshing(false)
                // The error placeholder replaces the list only on the first page, so rows already
                // loaded stay visible after a later failure; that page is asked for again later.
                if (page == 1) {
                    adapter.setEmptyView(EmptyViewHelper.createEmptyView(activity!!, 0, "暂无记录"))
                } else {
                    // Undoes the increment made by the load-more listener, so the next attempt
                    // asks for the same page.
                    page -= 1
                    adapter.loadMoreFail()
                }
                ToastUtil.showToast(activity!!, e.message)
            }

        })
    }

    override fun onResume() {
        super.onResume()
        // Each return to the fragment reloads the list from page 1 with load-more re-enabled.
        refreshList()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // The old rows are cleared only when this page-1 response arrives in onNext. The
            // load-more setting is left as it was.
            page=1
            loadOrderList()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        adapter.cancelAll()
    }

    //刷新列表
    private fun refreshList() {
        page = 1
        // The rows are cleared before the request, so the list is empty while it reloads.
        adapter.data.clear()
        adapter.setEnableLoadMore(true)
        loadOrderList()
    }

    //    确认取消dialog
    private fun showCancelConfirm(position: Int) {
        // The dialog is kept in a field so the button listeners can dismiss the same instance.
        dialog = PromptDialog(activity!!)
                .setContent("确认取消订单？")
                .setRightButton("是", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (dialog.isShowing)
                            dialog.dismiss()
                        // The position is the one captured when the dialog was opened.
                        cancelOrder(position)
                    }
                })
                .setLeftButton("否", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (dialog.isShowing)
                            dialog.dismiss()
                    }
                })
        dialog.show()
    }

    //取消订单
    private fun cancelOrder(position: Int) {
        var hashMap = HashMap<String, String>()
        // If currentBean is null, the map stays empty and the request is sent without order keys.
        currentBean?.let {
            hashMap["orderNo"] = it.orderNo!!
            hashMap["orderType"] = it.orderType!!
        }

        HttpUtil.postData("investment/cancelOrder", hashMap, CommonBean::class.java).subscribe(object : SimpleObserver<CommonBean>() {
            override fun onNext(t: CommonBean) {
                ToastUtil.showToast(activity!!, "取消订单成功")
                // On success, only the row at the captured position is removed, without reloading
                // the list.
                adapter.remove(position)
            }

            override fun onError(e: Throwable) {
                ToastUtil.showToast(activity!!, e.message)
            }

        })
    }

    override fun onRechargeResult(bean: Byean) {
        // Uses the mobile number and payment order number from the recharge result. Either being
        // null throws here.
        showPayDialog(bean.mobile!!, bean.orderNo!!)
    }

    // shows the verification code dialog for the pending payment
    fun showPayDialog(tel: String, orderNo: String) {
        // runOnUiThread makes sure the dialog is built on the main thread, whatever thread calls
        // this method.
        activity!!.runOnUiThread {
            // bankCardName comes from the PayWayDialog choice, and the amount comes from
            // payChannel.needPayMoney.
            dialog_check = PayCodeDialog(activity!!, payWayDialog.bitmap, bankCardName, payChannel.needPayMoney.toString(), tel)
            dialog_check.setCancelListener(object : OnPairCallback {
                // Closing the code dialog also closes the pay-way dialog, then opens the order
                // detail unless the row matches the skip rule.
                override fun onPair(str: String, code: String) {
                    dialog_check.dismiss()
                    if (payWayDialog.isShowing)
                        payWayDialog.dismiss()
                    if (currentBean!!.projectType != null && currentBean!!.projectType == 2
                            && currentBean!!.projectId != null && currentBean!!.projectId == -1) {
                        return
                    }
                    val intent = Intent(activity!!, MyCowNoPayDetailActivity::class.java)
                    intent.putExtra("investId", currentBean!!.id)
                    intent.putExtra("orderType", currentBean!!.orderType)
                    startActivity(intent)
                }
            })
            dialog_check.setConfirmListener(object : OnPairResultListener {
                override fun onPair(str: String, code: String) {
                    val hashMap = HashMap<String, String>()
                    // The order number sent here is the parameter from the recharge result. It
                    // shadows the field of the same name.
                    hashMap["verifyCode"] = dialog_check.inputCode
                    hashMap["payOrderNo"] = orderNo
                    rechargeByFuiou(hashMap)
                }
            })
            dialog_check.show()
        }
    }

    override fun onFuiouRechargeResult(t: PayBean) {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this)

        // finish() only schedules the close, so activity is still non-null for the following
        // calls.
        activity!!.finish()
        AppUtils.openWebviewDirect(activity!!, t.payResult,"mycowList")
        // The value under AppPrefs.keyS is reset to an empty string once payment returns.
        AppPrefs.getInstance().putString(AppPrefs.keyS, "")
    }

    override fun onPayChannelLoaded(t: PayChannel) {
        payChannel = t
        // The pay type is taken from orderType, which the item click or the pay tap set last.
        t.payType = orderType
        currentBean?.let {
            t.orderNo = it.orderNo!!
            // A null projectId becomes the text "null" here.
            t.goosId = it.projectId.toString()
        }
        payWayDialog = PayWayDialog(activity!!, t)
        payWayDialog.setPayCallback(object : PayWayDialog.PayCallback {
            override fun onPay(bankCardId: String, bankCardName: String) {
                bankId = bankCardId
                this@MyCowNoPayFragment.bankCardName = bankCardName
                // The pay button is turned off before submitting, so a second tap cannot send the
                // same recharge twice.
                payWayDialog.setPayEnabled(false)
                payWayDialog.dismiss()
                val orderNo:String=currentBean!!.orderNo!!
                // The order number is read from currentBean again rather than from the orderNo
                // field.
                submitRecharge(orderNo, orderType, bankId, "mycowList")
            }

        })
        payWayDialog.show()

    }

    override fun showError(msg: String) {
        ToastUtil.showToast(activity!!, msg)
    }

}
