/*
 * Shows a paged list of shop orders filtered by the status passed to the constructor, and drives
 * cancel, pay, receipt confirmation and detail navigation from each row. loadOrders fetches the
 * page held in page from goods/orderList and feeds the adapter; pull-to-refresh, becoming visible,
 * load-more and several successful actions all go through it. Paying runs in a fixed order: a row
 * tap sets payOrderNo and keyValues and asks for pay channels, then onPayChannelLoaded builds
 * payDialog, then the recharge result reaches onRechargeResult, and finally the verify-code dialog
 * built from payDialog's choices sends the code through rechargeByFuiou. The fragment stays
 * registered on EventBus from initView until onDestroy, so orders posted there open their detail
 * page.
 */
package com.quaronor.rancher.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.MyShopDetailActivity
import com.quaronor.rancher.activity.MyShopRefundOkActivity
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MyAllShopAdapter
import com.quaronor.rancher.base.baseFragment.RechargeFragment
import com.quaronor.rancher.bean.Byean
import com.quaronor.rancher.bean.CommonBean
import com.quaronor.rancher.bean.KeyValue
import com.quaronor.rancher.bean.MyShopGoods
import com.quaronor.rancher.bean.MyShopOrder
import com.quaronor.rancher.bean.MyShopOrderList
import com.quaronor.rancher.bean.PayBean
import com.quaronor.rancher.bean.PayChannel
import com.quaronor.rancher.bean.UserAddress
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppInfo
import com.quaronor.rancher.utils.AppPrefs
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.WrapContentLinearLayoutManager
import com.chad.library.adapter.base.BaseQuickAdapter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import unnamed.OnPairCallback
import unnamed.OnPairResultListener
import unnamed.PayCodeDialog
import unnamed.PayWayDialog
import unnamed.PromptDialog

@SuppressLint("ValidFragment")
class MyAllShopFragment(var status: String) : RechargeFragment() {

    /**
     * Any message received here closes the pay-way and verify-code dialogs if they are showing.
     * Both lateinit dialogs must already be created, because reading an uninitialized lateinit
     * property throws.
     */
    private val handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (payDialog.isShowing) {
                payDialog.dismiss()
            }
            if (inputCodeDialog.isShowing) {
                inputCodeDialog.dismiss()
            }

        }
    }

    /**
     * One-based page number sent to the server. It is reset to 1 before every full reload,
     * incremented on load-more and stepped back when that page fails.
     */
    var page = 1
    lateinit var adapter: MyAllShopAdapter
    lateinit var payDialog: PayWayDialog
    /**
     * Order number of the row whose pay button was tapped. It is set before pay channels are
     * requested, so onPayChannelLoaded and the verify-code cancel path can read it.
     */
    lateinit var payOrderNo: String
    /**
     * Adapter index of that same row, stored at the same moment.
     */
    var selectedPosition = 0
    lateinit var confirmDialog: PromptDialog
    lateinit var cancelDialog: PromptDialog
    private lateinit var inputCodeDialog: PayCodeDialog


    /**
     * Called after a recharge request succeeds. Both fields are asserted non-null, so a missing
     * order number or mobile throws here.
     */
    override fun onRechargeResult(bean: Byean) {
        showVerifyCodeDialog(
            bean.orderNo!!,
            bean.mobile!!
        )

    }

    /**
     * Closes the host activity, then opens the returned payResult in a web view tagged
     * "myshopList".
     */
    override fun onFuiouRechargeResult(t: PayBean) {
        activity!!.finish()
        AppUtils.openWebviewDirect(activity!!, t.payResult, "myshopList")
    }

    /**
     * Marks the channels as a goods payment and shows the pay-way dialog. On confirm, the dialog's
     * selected code and the stored payOrderNo go to submitRecharge, whose result comes back
     * through onRechargeResult or onFuiouRechargeResult.
     */
    override fun onPayChannelLoaded(bean: PayChannel) {
        bean.payType = "goods"
        payDialog = PayWayDialog(activity!!, bean)
        payDialog.setPayCallback(object : PayWayDialog.PayCallback {
            override fun onPay(bankCardId: String, bankCardName: String) {
                submitRecharge(payOrderNo, "goods", payDialog.getSelectedCode(), "myshopList")
            }
        })
        payDialog.show()
    }

    /**
     * Clearing the rows and resetting page makes loadOrders treat the response as a fresh page 1.
     */
    fun onRefresh() {
        adapter.data.clear()
        page = 1
        loadOrders()
    }

    // MyShopActivity calls this with false when the user turns to this fragment's tab.
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            loadOrders()
        }
    }


    override fun getLayoutId() = R.layout.fragment_my_all_shop_fragment_new

    override fun initView() {
        super.initView()
        orderType = "goods"
        // Unregistering first keeps a repeated initView from registering twice, which EventBus
        // rejects with an exception.
        EventBus.getDefault().unregister(this)
        EventBus.getDefault().register(this)
        adapter = MyAllShopAdapter(
            R.layout.item_my_shop_layout
        )
        // The list is wired only if the inflated layout contains rv_list.
        if (view!!.findViewById<RecyclerView?>(R.id.rv_list) != null) {
            view!!.findViewById<RecyclerView>(
                R.id.rv_list
            ).layoutManager = WrapContentLinearLayoutManager(activity!!)
            view!!.findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
        }

        view!!.findViewById<SwipeRefreshLayout>(R.id.sr_refresh_shop)
            .setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    page = 1
                    adapter.data.clear()
                    adapter.setEnableLoadMore(true)
                    loadOrders()
                }

            })

        // Tapping a row opens its detail page, or the refund page for status 8.
        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                val item = adapter.data[position] as MyShopOrder
                openOrderDetail(item)
            }


        })
        adapter.setOnItemChildClickListener(object : BaseQuickAdapter.OnItemChildClickListener {
            override fun onItemChildClick(adapter: BaseQuickAdapter<*, *>, view: View?, position: Int) {
                val item = adapter.data[position] as MyShopOrder
                // The two buttons change meaning with order status. For 0 or 1, left cancels and
                // right starts payment. For 3 or 4, left opens expUrl in a web view. For 4, right
                // asks to confirm receipt. Any other status does nothing.
                when (view?.id) {
                    R.id.tv_my_order_left -> {
                        if (item.status == 0 || item.status == 1) {
                            showCancelConfirm(position, item.orderNo!!)
                        }
                        if (item.status == 3 || item.status == 4) {
                            AppUtils.openWebview(activity!!, item.expUrl, "", "")
                        }
                    }
                    R.id.tv_my_order_right -> {
                        if (item.status == 0 || item.status == 1) {
                            payOrderNo = item.orderNo!!
                            // keyValues is rebuilt for each payment: one entry per goods item,
                            // then the total. For example, two goods items give three entries.
                            keyValues.clear()
                            addGoodsItems(item.goodsInfoList)
                            keyValues.add(KeyValue("支付金额：", "${item.totalMoney}元", ""))
                            selectedPosition = position
                            loadPayChannels(
                                hashMapOf(
                                    "orderType" to orderType,
                                    "orderNo" to item.orderNo!!
                                )
                            )
                        }
                        if (item.status == 4) {
                            showConfirmReceipt(
                                item.orderNo!!,
                                position
                            )
                        }
                    }

                    R.id.tv_submit_order -> {
                    }

                }
            }
        })
        // Each load-more request asks for the next page; loadOrders appends it because page is no
        // longer 1.
        adapter.setOnLoadMoreListener(object : BaseQuickAdapter.RequestLoadMoreListener {
            override fun onLoadMoreRequested() {
                page++
                loadOrders()
            }
        })
    }

    /**
     * The first load happens once the host activity exists.
     */
    override fun afterActivityCreated() {
        super.afterActivityCreated()
        loadOrders()
    }

    override fun showError(msg: String) {
        ToastUtil.showToast(activity!!, msg)
    }

    var isClearOnLoad = false
    /**
     * The refresh spinner is turned on here and turned off again in both onNext and onError.
     */
    fun loadOrders() {
        view!!.findViewById<SwipeRefreshLayout>(R.id.sr_refresh_shop).isRefreshing = true
        HttpUtil.getData(
            "goods/orderList", hashMapOf(
                "status" to status,
                "page" to page.toString()
            )
            , MyShopOrderList::class.java
        ).subscribe(object : SimpleObserver<MyShopOrderList>() {
            override fun onNext(t: MyShopOrderList) {
                // When isClearOnLoad is set, the received rows are dropped, but the paging fields
                // of t still decide the branches below.
                if (isClearOnLoad) {
                    t.list = null
                }
                view!!.findViewById<SwipeRefreshLayout>(R.id.sr_refresh_shop).isRefreshing = false
                // Page 1 replaces the rows; later pages are appended.
                if (page == 1) adapter.data.clear()
                if (t.list != null) adapter.addData(t.list!!)
                // A response with page 1 and count 0 shows the empty view. With pages 3 and page 3
                // just loaded, load-more is ended and switched off. With page 2 of 3, load-more
                // stays enabled for the next request.
                if (t.page == 1 && t.count == 0) {
                    adapter.emptyView = EmptyViewHelper.createEmptyView(activity!!, R.mipmap.no_cow, "暂无数据")
                } else if (page == t.pages) {
                    adapter.loadMoreEnd(false)
                    adapter.setEnableLoadMore(false)
                } else {
                    adapter.setEnableLoadMore(true)
                    adapter.loadMoreComplete()
                }
            }

            override fun onError(e: Throwable) {
                view!!.findViewById<SwipeRefreshLayout>(R.id.sr_refresh_shop).isRefreshing = false
                ToastUtil.showToast(activity!!, e.message)
                // The empty view is set only when the first page fails; on later pages the loaded
                // rows are kept and the failed page can be asked for again.
                if (page == 1) adapter.emptyView = EmptyViewHelper.createEmptyView(activity!!, 0, "暂无记录")
                else {
                    page--
                    adapter.loadMoreComplete()
                }
            }

            override fun onFinish() {
                super.onFinish()
                startActivity((Intent(activity!!, PwdLoginActivity::class.java)))
            }
        })
    }

    /**
     * Asks for confirmation, then posts goods/confirmReceipt. The row position is captured when
     * the dialog is built.
     */
    private fun showConfirmReceipt(orderNo: String, position: Int) {
        confirmDialog = PromptDialog(activity!!)
            .setContent("确认收货？")
            .setRightButton("是", object : PromptDialog.ClickListener {
                override fun onClick() {
                    if (confirmDialog.isShowing) {
                        confirmDialog.dismiss()
                    }
                    HttpUtil.postData(
                        "goods/confirmReceipt",
                        hashMapOf("orderNo" to orderNo),
                        CommonBean::class.java
                    )
                        .subscribe(object : SimpleObserver<CommonBean>() {
                            override fun onNext(t: CommonBean) {
                                // With an empty status filter, the whole list is fetched again
                                // from page 1. With any other filter, only the confirmed row is
                                // removed.
                                if (status == "") {
                                    page = 1
                                    loadOrders()
                                } else {
                                    adapter.remove(position)
                                    // The whole adapter is refreshed once the last row has been
                                    // removed.
                                    if (adapter.data.size == 0) {
                                        adapter.notifyDataSetChanged()
                                    }
                                }
                            }

                            override fun onError(e: Throwable) {
                                ToastUtil.showToast(activity!!, e.message)
                            }
                        })
                }
            })
            .setLeftButton("否", object : PromptDialog.ClickListener {
                override fun onClick() {
                    if (confirmDialog.isShowing) {
                        confirmDialog.dismiss()
                    }
                }
            })
        confirmDialog.show()
    }

    /**
     * Summary lines for the payment being started, filled by the right-button handler.
     */
    var keyValues = ArrayList<KeyValue>()


    /**
     * Receives MyShopOrder objects posted on EventBus on the main thread and opens the same detail
     * page as a row tap.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun EventCall(data: MyShopOrder) {
        openOrderDetail(data)
    }


    /**
     *  打开订单详情页
     */
    private fun openOrderDetail(item: MyShopOrder) {
        // A refunded order (8) has its own page.
        var intent: Intent = Intent(activity!!, if (item.status == 8) MyShopRefundOkActivity::class.java else MyShopDetailActivity::class.java)
            .putExtra("orderNo", item.orderNo)
        // Only the order number is passed, under the "orderNo" extra.
        startActivity(intent)
    }

    /**
     * 取消订单提示
     */
    private fun showCancelConfirm(position: Int, orderNo: String) {
        cancelDialog = PromptDialog(activity!!)
            .setContent("确认取消订单？")
            .setLeftButton("否", object : PromptDialog.ClickListener {
                override fun onClick() {
                    if (cancelDialog.isShowing) {
                        cancelDialog.dismiss()
                    }
                }

            })
            .setRightButton("是", object : PromptDialog.ClickListener {
                override fun onClick() {
                    // Both buttons close the dialog, but only "是" then cancels, and only if the
                    // dialog was still showing, so a tap after dismissal does not cancel twice.
                    if (cancelDialog.isShowing) {
                        cancelDialog.dismiss()
                        cancelOrder(position, orderNo)
                    }

                }
            })
        cancelDialog.show()

    }

    fun cancelOrder(position: Int, orderNo: String) {
        // The loading dialog stays up until the cancel call returns and is closed in both onNext
        // and onError.
        showLoadingDialog("")
        HttpUtil.postData(
            "goods/cancelOrder",
            hashMapOf(
                "orderNo" to orderNo
            ),
            UserAddress::class.java
        )
            .subscribe(object : SimpleObserver<UserAddress>() {
                // The response body is parsed as UserAddress, but none of its content is read;
                // only success matters here.
                override fun onNext(t: UserAddress) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(activity!!, "取消成功")
                    // The row is removed first for immediate feedback, then the list is fetched
                    // again from page 1.
                    adapter.remove(position)
                    page = 1
                    loadOrders()
                }

                override fun onError(e: Throwable) {
                    dismissLoadingDialog()
                    ToastUtil.showToast(activity!!, e.message.toString())
                }

                override fun onFinish() {
                    super.onFinish()
                    startActivity((Intent(activity!!, PwdLoginActivity::class.java)))
                }
            })
    }

    /**
     * Appends one KeyValue per goods item with its name and "x" plus the count, so a count of 3
     * gives "x3". An empty list adds nothing.
     */
    private fun addGoodsItems(tempItems: ArrayList<MyShopGoods>) {
        for (goods in tempItems) {
            keyValues.add(KeyValue(goods.goodsName, "x${goods.count}", ""))
        }
    }

    /**
     * 显示验证码输入对话框
     */
    private fun showVerifyCodeDialog(orderNo: String, phoneNumber: String) {
        // Built on the UI thread so it works whichever thread delivers onRechargeResult. It reads
        // the bitmap, selected name and amount from payDialog, which onPayChannelLoaded must have
        // created.
        activity!!.runOnUiThread {
            inputCodeDialog = PayCodeDialog(
                activity!!,
                payDialog.getBitmap(),
                payDialog.selectedName,
                payDialog.getPayMoney(),
                phoneNumber
            )
            inputCodeDialog.setConfirmListener(object : OnPairResultListener {
                override fun onPair(cardNo: String, verifyCode: String) {
                    // The request carries the stored user token, the platform name, the app
                    // version name, the entered code and the pay order number from the recharge
                    // result.
                    val params = HashMap<String, String>();
                    params["token"] = AppPrefs.getInstance().getString(AppPrefs.keyUserToken)
                    params["client"] = "Android"
                    params["appVersion"] = AppInfo.getVersionName()
                    params["verifyCode"] = verifyCode
                    params["payOrderNo"] = orderNo
                    rechargeByFuiou(params);
                }
            })
            inputCodeDialog.setCancelListener(object : OnPairCallback {
                // Cancelling closes the host activity and opens the detail page for payOrderNo
                // instead.
                override fun onPair(name: String, defaultCode: String) {
                    activity!!.finish()
                    var intent = Intent(activity!!, MyShopDetailActivity::class.java)
                        .putExtra("orderNo", payOrderNo)
                    startActivity(intent)

                }
            })
            inputCodeDialog.show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in initView, so events stop reaching a destroyed fragment.
        EventBus.getDefault().unregister(this)
    }
}
