/*
 * Shows the sale details for one investment and lets the user confirm selling it. initView reads
 * the intent extras, wires the back and sale buttons, and prepares a four-column grid for property
 * cells. It then calls loadSaleInfo, which fetches the details by investmentId. The response
 * always fills the shared total and settlement fields. When type is "2" it builds a pager with one
 * page per bull; otherwise it fills single-bull rows and the property grid. Confirming the sale
 * calls requestSaleOut, which either shows a tips dialog or closes the activity.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.support.v7.widget.GridLayoutManager
import android.view.View
import android.widget.TextView
import unnamed.BaseActivity
import unnamed.PromptDialog
import com.quaronor.rancher.R
import com.quaronor.rancher.adapter.ClaimDetailAdapter
import com.quaronor.rancher.adapter.ViewPagerAdapter2
import com.quaronor.rancher.bean.Property
import com.quaronor.rancher.bean.SaleOrder
import com.quaronor.rancher.bean.SaleOrderBean
import com.quaronor.rancher.bean.SaleOutBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_sale_cow.*
import kotlinx.android.synthetic.main.item_sell_out_qun__layout.view.*

/*
 * 出售页面
 * */
class SaleCowActivity : BaseActivity() {
    private var id: Int = 0
    private var investmentId = 0
    // Stays empty unless the "type" extra is present; only the value "2" selects the group-sale
    // layout, and every other value uses the single-sale layout.
    var type:String=""
    // Assigned on each tap of the sale button before show() is called, so the button listeners can
    // dismiss the instance they belong to.
    lateinit var dialog: PromptDialog
    // Assigned in showTipsDialog before it is shown; its single button uses this field to dismiss
    // itself.
    lateinit var saleOutDialog: PromptDialog
    lateinit var adapter: ClaimDetailAdapter
    override fun getLayoutId(): Int {
        return R.layout.activity_sale_cow
    }

    @SuppressLint("CheckResult", "SetTextI18n")
    override fun initView() {
        super.initView()
       // The hasExtra check leaves type as "" when the extra is absent, which falls into the
       // single-sale branch.
       if(intent.hasExtra("type")){
           type= intent.getStringExtra("type")!!
       }
        tv_title.text = intent.getStringExtra("title")
        // Defaults to 0 when the extra is missing; both the sale-info request and the buy-back
        // request use this value.
        investmentId = intent.getIntExtra("investmentId", 0)
        id = intent.getIntExtra("id", 0)
        back.setOnClickListener {
            finish()
        }
        btn_sale.setOnClickListener {
            // A new dialog is built on every tap; only the "是" button calls requestSaleOut, after
            // dismissing the dialog.
            dialog = PromptDialog(this)
                .setContent("确认出售？")
                .setLeftButton("否", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        dialog.dismiss()
                    }
                })
                .setRightButton("是", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        dialog.dismiss()
                        requestSaleOut(investmentId)
                    }
                })
            dialog.show()
        }
        // The adapter receives a flat list of alternating key and value strings, so four columns
        // show two property pairs per row.
        adapter = ClaimDetailAdapter(R.layout.item_claim_detail_layout)
        rc_list.layoutManager = GridLayoutManager(this, 4)
        rc_list.adapter = adapter
        // Runs after the adapter is attached, because onNext writes into adapter.data.
        loadSaleInfo()

    }

    @SuppressLint("CheckResult")
    private fun requestSaleOut(investmentId: Int) {
        val params = HashMap<String, String>()
        params["imvestmentId"] = investmentId.toString()
        HttpUtil.getData("/investment/investmentBuyBack", params, SaleOutBean::class.java)
            .subscribe(object : SimpleObserver<SaleOutBean>() {
                override fun onNext(t: SaleOutBean) {
                    // isDialogs arrives as a string; parseBoolean returns true only for "true" in
                    // any letter case, so null or any other value closes the activity at once.
                    if (java.lang.Boolean.parseBoolean(t.isDialogs)) {
                        showTipsDialog(t.dialogsContent)
                    } else {
                        finish()
                    }
                }

                override fun onError(e: Throwable) {
                    // On failure the activity stays open, so the user can tap the sale button
                    // again.
                    ToastUtil.showToast(this@SaleCowActivity, e.message.toString())
                }
            })


    }


    @SuppressLint("CheckResult", "SetTextI18n")
    private fun loadSaleInfo() {
        val params = HashMap<String, String>()



        params["investId"] = investmentId.toString()
        HttpUtil.getData("investment/sellBullsInfo", params, SaleOrderBean::class.java)
            .subscribe(object : SimpleObserver<SaleOrderBean>() {
                // The company and settlement labels are set before the branch, so both layouts
                // show them.
                override fun onNext(t: SaleOrderBean) {
                    tv_hggs.text = t.companyLabel
                    tv_background.text = t.company
                    tv_jiesuan_title.text = t.settleLabel
                    //群卖
                    if("2"==type){
                        ll_no_qun.visibility= View.GONE
                        ll_qun_zj.visibility=View.VISIBLE
                        // The group layout hides the single-bull section and shows the total count
                        // and the pager instead.
                        ll_qun.visibility= View.VISIBLE

                        tv_qun_zj.text=t.totalNumLabel
                        tv_qun_zj_value.text=t.totalNumStr
                        tv_qun_order_no.text=t.orderNoLabel+" "+t.orderNo
                        // The pager is built only when bulls is non-null and non-empty; otherwise
                        // it keeps whatever adapter it already had.
                        if(t.bulls!=null){
                            if(t.bulls!!.size>0){
                                showBullsPager(t)
                            }
                        }
                    }else{//单卖
                        ll_qun.visibility= View.GONE
                        ll_qun_zj.visibility=View.GONE
                        ll_no_qun.visibility=View.VISIBLE
                        tv_order_no.text = t.orderNoLabel + t.orderNo
                        // This branch reads the first bull for image, name, ear number and amount;
                        // without one the image keeps its placeholder and the bull rows stay empty.
                        var order: SaleOrder? = t.bulls?.getOrNull(0)
                        Glide.with(this@SaleCowActivity).load(order?.path)
                            .placeholder(R.mipmap.default_f).into(iv_littleImagePath)

                        if(t.bulls!=null){
                            if(t.bulls!!.size>0){
                                tv_title1.text=t.titleLabel
                                tv_order_name.text=order?.bullsName
                                tv_ear_number.text=t.earNumberLabel
                                ear_number.text=order?.earNumber
                                tv_siyang.text=t.limitDaysLabel
                                tv_limity_days.text=t.limitDayStr
                                tv_niuz.text=t.projectDetailAmountLabel
                                tv_price.text=order?.accrualAmount
                            }
                        }

                        //绑定Item牛只属性
                        tv_cow_info.text=t.productLabel
                        // Clearing before addData makes a repeated load replace the grid contents
                        // instead of appending to them.
                        adapter.data.clear()
                        adapter.addData(flattenProperties(t.property))

                    }
                    // These totals, tips and the button label are filled in both branches.
                    tv_total_value.text = t.totalAmountLabel
                    tv_all_amount.text = t.totalAmountStr
                    tv_zongjiaz_t.text = t.totalAmountTips
                    tv_jsFreace.text = t.freezeAmountLabel
                    tv_interest_amount.text = t.interestAmountStr
                    tv_jsSum.text = t.totalLabel
                    tv_settle.text = t.investAmountStr
                    tv_tis.text = t.tips
                    btn_sale.text=t.buttonLabel

                }

                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@SaleCowActivity, e.message)
                }

            })
    }
   // Interleaves each key with its value. For example, [(color, black), (age, 2)] becomes [color,
   // black, age, 2]. An empty input gives an empty list.
   fun flattenProperties(proList: ArrayList<Property>): ArrayList<String>{
        var list = arrayListOf<String>()
        for (property in  proList){
            list.add(property.key)
            list.add(property.value)
        }

        return list
    }
    // Relies on t.bulls being non-null because of the !!; onNext calls this only after checking
    // that the list is non-null and non-empty.
    fun showBullsPager(t:SaleOrderBean) {
        var views = ArrayList<View>()
        var index = 0
        for (order  in t.bulls!!) {
            // Incremented before use, so pages are numbered from 1.
            index += 1
            // Each page is inflated with no parent and is added to the pager only through
            // ViewPagerAdapter2.
            var view = View.inflate(this, R.layout.item_sell_out_qun__layout, null)
            Glide.with(this).load(order.path)
                .placeholder(R.mipmap.default_f).into(view.iv_item_path)

            // The lookups run on the inflated page view, not on the activity, so each page's own
            // TextViews are filled.
            var tv_number: TextView = view.findViewById(R.id.tv_item_number)
            tv_number.text = index.toString()

            var tv_project: TextView = view.findViewById(R.id.tv_item_project)
            tv_project.text = t.titleLabel + " " + order.bullsName
            var tv_ear_number: TextView = view.findViewById(R.id.tv_item_title11)
            tv_ear_number.text = t.earNumberLabel
            var tv_ear_number_value: TextView = view.findViewById(R.id.tv_item_order_name11)
            tv_ear_number_value.text = order.earNumber

            var tv_limit_days: TextView = view.findViewById(R.id.tv_item_title21)
            tv_limit_days.text = t.limitDaysLabel
            var tv_limit_days_value: TextView = view.findViewById(R.id.tv_item_order_name22)
            tv_limit_days_value.text = t.limitDayStr


            var tv_sell_price: TextView = view.findViewById(R.id.tv_item_title31)
            tv_sell_price.text = t.projectDetailAmountLabel
            var tv_sell_price_value: TextView = view.findViewById(R.id.tv_item_order_name32)
            // The group pages show accrualAmountStr, while the single-sale branch shows
            // accrualAmount.
            tv_sell_price_value.text =order.accrualAmountStr
            //绑定牛卖出数据
            views.add(view)
            // The adapter is replaced on every pass with the growing list, so after the last bull
            // it holds every page.
            vp_qun.adapter = ViewPagerAdapter2(views)
            vp_qun.pageMargin = 10

        }
    }

    // The dialog's only button both dismisses it and finishes the activity, so acknowledging the
    // tips ends the screen.
    fun showTipsDialog(tips: String) {
        saleOutDialog = PromptDialog(this)
            .setContent(tips)
            .setRightButton("知道了", object : PromptDialog.ClickListener {
                override fun onClick() {
                    saleOutDialog.dismiss()
                    finish()
                }
            })
        saleOutDialog.show()

    }

}
