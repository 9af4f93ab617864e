/*
 * Shows the earnings bill for one investment. The id passed in the intent is sent to
 * `investment/getInterestDetail`, and the returned `BackBillBean` fills the screen's text views.
 * Top-level fields supply the values, and the optional `labelObject` supplies the captions and the
 * tips text.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.BackBillBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_back_bill.*
import unnamed.BaseActivity

class BackBillActivity: BaseActivity() {

    /**
     * Defaults to 0 when the intent has no `investId` extra, and 0 is then sent to the server
     * unchanged.
     */
    private var investId = 0

    override fun getLayoutId(): Int = R.layout.activity_back_bill

    override fun initListeners() {
        super.initListeners()
        investId = intent.getIntExtra("investId", 0)
        loadInterestDetail(investId)
    }

    private fun loadInterestDetail(investId: Int) {
        val param = HashMap<String, String>()
        param["investId"] = investId.toString()
        HttpUtil.getData("investment/getInterestDetail", param, BackBillBean::class.java)
            .subscribe(object : SimpleObserver<BackBillBean>() {
                @SuppressLint("SetTextI18n")
                override fun onNext(t: BackBillBean) {
                    tv_ann.text = t.annualized
                    tv_bill1.text = t.interestStr
                    tv_bill_money.text = t.interestAmountStr
                    tv_bill_state.text = t.status
                    // When `labelObject` is null, the captions, tips and order line keep whatever
                    // text the layout gives them, while the value fields below are still filled.
                    if (t.labelObject != null) {
                        // Joins the caption and the number with a full-width colon, e.g. caption
                        // "Order" and `orderNo` 123 give "Order：123".
                        tv_order_id.text = "${t.labelObject!!.orderNo}：${t.orderNo}"
                        tv1.text = t.labelObject!!.amount
                        tv2.text = t.labelObject!!.limitDays
                        tv3.text = t.labelObject!!.annualized
                        tv4.text = t.labelObject!!.status
                        tv5.text = t.labelObject!!.interestStr
                        tv_tips.text = t.labelObject!!.tips
                    }
                    tv_claim_money.text = t.amountStr
                    // `limitDays` goes through `toString`, unlike the other fields, which are
                    // assigned directly.
                    tv_limit_day.text = t.limitDays.toString()
                }

                // On failure only a toast appears, and every view keeps its layout text.
                override fun onError(e: Throwable) {
                    ToastUtil.showToast(this@BackBillActivity, e.message)
                }
            })
    }

    override fun initView() {
        super.initView()
        tv_title.text = "收益账单"
        back.setOnClickListener {
            finish()
        }
    }
}
