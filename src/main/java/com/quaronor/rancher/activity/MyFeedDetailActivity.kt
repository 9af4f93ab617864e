/*
 * Shows the detail of one investment order. The request parameters come from the launching intent,
 * and loadOrderDetail fetches "investment/getOrderDetail". Its onNext copies the response into
 * labels, the sale-tag image, the cow picture, an optional help image and the button grid. The
 * fetch runs from initListeners and again on every onResume, and each response replaces
 * orderDetail, investmentId and pageTitle. The agreement links and the ranch entry do nothing
 * until a response has arrived. The back control calls exitPage, which closes this screen and
 * opens MyCowActivity with the last page title.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.adapter.FeedDetailAdapter
import com.quaronor.rancher.bean.LableDetail
import com.quaronor.rancher.bean.MyOrderDetail
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.AppUtils
import com.quaronor.rancher.utils.GenderUtil
import com.quaronor.rancher.utils.GlideHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.widget.CustomRoundAngleImageView
import com.bumptech.glide.Glide
import unnamed.BaseActivity

class MyFeedDetailActivity : BaseActivity(), View.OnClickListener {

    /**
     * Set only by a successful response. onClick checks isInitialized before reading it, and grid
     * items exist only after a response has filled the adapter.
     */
    lateinit var orderDetail: MyOrderDetail
    /**
     * Parameters for every detail request. The intent must carry either "maps" or "investmentId";
     * with neither, this stays unset and the first loadOrderDetail throws. With both, the
     * investmentId branch runs second and replaces the map with one holding only investId.
     */
    lateinit var maps: HashMap<String, String>
    /**
     * Starts from the intent and is overwritten by detail.id on each response. It is sent as
     * investId to the repayment list and the web pages.
     */
    var investmentId: Int = 0
    /**
     * Read once from the intent, and 0 when absent. Responses change the sale-tag image but never
     * this field, so the "myBullsSell" check keeps using the intent value.
     */
    var type = 0 //1隐藏转让标签 2显示转让标签
        private set
    /**
     * Empty until a response arrives; exitPage passes it on as the next screen's title.
     */
    var pageTitle = ""

    companion object {
        val TYPE_HIDE_SALE_TAG = 1

        val TYPE_SHOW_SALE_TAG = 2
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_my_cow_feed
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "详情"
        findViewById<LinearLayout>(R.id.back).setOnClickListener { exitPage() }
        if (intent.hasExtra("maps")) {
            maps = intent.getSerializableExtra("maps") as HashMap<String, String>
        }
        if (intent.hasExtra("investmentId")) {
            investmentId = intent.getIntExtra("investmentId", 0)
            maps = HashMap()
            maps["investId"] = investmentId.toString()
        }
        type = intent.getIntExtra("type", 0)
        findViewById<TextView>(R.id.tv_buyAgreeText).setOnClickListener(this)
        findViewById<LinearLayout>(R.id.my_feed_item_rancher).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_backAgreeText).setOnClickListener(this)
        // The adapter must exist before loadOrderDetail runs, because onNext fills it. The grid
        // has two columns.
        adapter = FeedDetailAdapter(R.layout.item_feed_detail_layout, 1)
        findViewById<RecyclerView>(R.id.rv_list_myFeed).layoutManager = GridLayoutManager(this, 2)
        findViewById<RecyclerView>(R.id.rv_list_myFeed).adapter = adapter
        adapter.setOnItemClickListener { adapter, view, position ->
            val item: LableDetail = adapter.getItem(position) as LableDetail
            // A null show counts as clickable; only an explicit 0 blocks the tap.
            if (item.show != null && item.show == 0)//是否可跳转(1：可以,0:不可以)
                return@setOnItemClickListener
            when (item.key) {
                "myReport" -> {//查看还息流水
                    val intent = Intent(this, BackBillActivity::class.java)
                    intent.putExtra("investId", investmentId)
                    startActivity(intent)
                }
                "myBullsSell" -> {//我要出售
                    // Selling opens only when the intent type equals TYPE_HIDE_SALE_TAG (1). Type
                    // 2, or a missing type (0), makes the tap do nothing.
                    if (type != TYPE_HIDE_SALE_TAG)
                        return@setOnItemClickListener
                    val intent = Intent(this, SaleCowActivity::class.java)
                    intent.putExtra("id", orderDetail.projectId)
                    intent.putExtra("investmentId", investmentId)
                    intent.putExtra("title", "我要出售")
                    startActivity(intent)
                }
                else
                -> {
                    // Any other key closes this screen first. Only a null key with a non-empty
                    // link also opens that link, passing "investId=" plus this order's id.
                    finish()
                    if (item.key == null) {
                        if (item.link!!.isNotEmpty()) {
                            AppUtils.openWebview(this, item.link!!, "investId=" + investmentId, "")
                        }
                    }
                }
            }
        }
        // This is the initial state from the intent. Each detail response sets it again from
        // detail.status.
        when (type) {
            TYPE_HIDE_SALE_TAG -> findViewById<ImageView>(R.id.iv_sale_tag).visibility = View.GONE
            TYPE_SHOW_SALE_TAG -> findViewById<ImageView>(R.id.iv_sale_tag).visibility = View.VISIBLE
        }

    }

    override fun initListeners() {
        super.initListeners()
        // Loads the detail once setup is done. onResume loads it again, so each return to the
        // screen refreshes the data.
        loadOrderDetail()
    }

    private fun loadOrderDetail() {
        HttpUtil
            .getData("investment/getOrderDetail", maps, MyOrderDetail::class.java)
            .subscribe(object : SimpleObserver<MyOrderDetail>() {
                @SuppressLint("SetTextI18n", "NewApi")
                override fun onNext(detail: MyOrderDetail) {
                    investmentId = detail.id
                    pageTitle = detail.titleLable
                    orderDetail = detail
                    // A server status of 2 shows the sale tag and any other value hides it,
                    // overriding what initView set from the intent type.
                    if (detail.status != 2) {
                        findViewById<ImageView>(R.id.iv_sale_tag).visibility = View.GONE
                    } else {
                        findViewById<ImageView>(R.id.iv_sale_tag).visibility = View.VISIBLE
                    }
                    Glide.with(this@MyFeedDetailActivity).load(detail.path).placeholder(R.mipmap.default_f).into(findViewById<CustomRoundAngleImageView>(R.id.feed_cow_img))

                    val topTips = detail.topTips
                    // The tips line needs both a non-empty topTips and an orderStatus other than
                    // 0. For example, orderStatus 0 hides it even when tips are present.
                    if (topTips!!.isNotEmpty() && detail.orderStatus != 0) {
                        findViewById<TextView>(R.id.tv_details_text).visibility = View.VISIBLE
                    } else {
                        findViewById<TextView>(R.id.tv_details_text).visibility = View.GONE
                    }

                    findViewById<TextView>(R.id.tv_pin_order_no).text = "订单编号：" + detail.orderNo
                    findViewById<TextView>(R.id.tv_pin_project_name).text = detail.titleLabel + "：" + detail.title
                    findViewById<TextView>(R.id.tv_pin_sex).text = detail.sexLabel + "：" + GenderUtil.getGenderLabel(detail.sex)
                    findViewById<TextView>(R.id.tv_pin_ear_number1).text = detail.earNumberLabel + "：" + detail.earNumber
                    findViewById<TextView>(R.id.tv_details_text).text = detail.topTips
                    findViewById<TextView>(R.id.tv_buyAgreeText).text = detail.buyAgreeText
                    findViewById<TextView>(R.id.tv_backAgreeText).text = detail.backAgreeText
                    // Each agreement link is hidden when its text is empty, so it cannot be tapped
                    // then.
                    if (detail.backAgreeText == "") {
                        findViewById<TextView>(R.id.tv_backAgreeText).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tv_backAgreeText).visibility = View.VISIBLE
                    }
                    if (detail.buyAgreeText == "") {
                        findViewById<TextView>(R.id.tv_buyAgreeText).visibility = View.GONE
                    } else {
                        findViewById<TextView>(R.id.tv_buyAgreeText).visibility = View.VISIBLE
                    }
                    findViewById<TextView>(R.id.tv_foster_total_price).text = detail.fosterTotalPriceLabel
                    findViewById<TextView>(R.id.tv_total_amount).text = detail.totalAmountStr
                    findViewById<TextView>(R.id.tv_foster_date).text = detail.fosterDateLabel
                    findViewById<TextView>(R.id.tv_create_date).text = detail.deadlineStr
                    findViewById<TextView>(R.id.tv_lable_annualized).text = detail.annualizedLabel
                    findViewById<TextView>(R.id.tv_increase_annualized).text = detail.annualizedStr
                    findViewById<TextView>(R.id.tv_lable_interest).text = detail.interestLabel
                    findViewById<TextView>(R.id.tv_interest_amount).text = detail.interestAmountStr
                    findViewById<TextView>(R.id.tv_lable_limit_days).text = detail.limitDaysLabel
                    findViewById<TextView>(R.id.tv_limit_daty).text = detail.limitDaysStr
                    findViewById<TextView>(R.id.tv_details_egg).text = detail.detailsEgg
                    findViewById<TextView>(R.id.tv_lable_sell_date).text = detail.sellDateLabel
                    findViewById<TextView>(R.id.tv_sell_date).text = detail.sellDateStr

                    // Clearing before adding keeps repeated loads from onResume from duplicating
                    // grid items.
                    adapter.data.clear()
                    adapter.addData(detail.detailButtons!!)
                    val helpVo = detail.helpVo
                    // The help image is only ever made visible here. Without helpVo, or with an
                    // empty helpPic, its visibility stays as the layout or an earlier response
                    // left it.
                    if (helpVo != null && helpVo.helpPic.isNotEmpty()) {
                        findViewById<ImageView>(R.id.iv_zhuli).visibility = View.VISIBLE
                        GlideHelper.loadFragmentImage(this@MyFeedDetailActivity, findViewById<ImageView>(R.id.iv_zhuli), helpVo.helpPic)
                        findViewById<ImageView>(R.id.iv_zhuli).setOnClickListener {
                            AppUtils.openUrlOrFallback(this@MyFeedDetailActivity, helpVo.helpKey, helpVo.helpUrl)
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@MyFeedDetailActivity, e.message)
                }
            })

    }

    lateinit var adapter: FeedDetailAdapter

    override fun onClick(v: View?) {
        // Before the detail has arrived, or after it failed, a tap does nothing.
        if (!::orderDetail.isInitialized) return
        when (v?.id) {
            R.id.back -> finish()
            R.id.tv_buyAgreeText -> {
                AppUtils.openWebview(this, orderDetail.buyAgreeUrl, "investId=" + investmentId, "")
            }
            R.id.my_feed_item_rancher -> { //牧企
                //跳转牧企详情
                val intent = Intent(this, ClaimDetailActivity::class.java)
                intent.putExtra("projectId", orderDetail.projectId)
                startActivity(intent)
            }
            R.id.tv_backAgreeText -> {
                AppUtils.openWebview(this, orderDetail.backAgreeUrl, "investId=" + investmentId, "")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadOrderDetail()
    }

    /**
     * Called by the back control. It closes this screen and starts MyCowActivity with pageTitle,
     * an empty status and type "0". pageTitle is still empty if no response has arrived.
     */
    override fun exitPage() {
        super.exitPage()
        finish()
        val intent = Intent(this, MyCowActivity::class.java)
        intent.putExtra("title", pageTitle)
        intent.putExtra("status", "")
        intent.putExtra("type", "0")
        startActivity(intent)
    }
}
