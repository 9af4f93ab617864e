/*
 * Shows the outcome of a shop purchase from the Intent extras it is started with. A "state" of 1
 * means success and lists the bought items; any other value shows the failure text. The bottom
 * button then either opens the shop orders or returns home. Leaving by back or by exitPage starts
 * HomeActivity after the base exit.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.adapter.KeyValueAdapter
import com.quaronor.rancher.bean.KeyValue
import kotlinx.android.synthetic.main.activity_shop_result.*
import unnamed.BaseActivity

class ShopResultActivity : BaseActivity() {

    lateinit var orderNo: String
    /**
     * Filled only when the activity is started with state 1 and a "data" extra; otherwise it stays
     * unset, and setupRecyclerView is its only reader.
     */
    lateinit var resultData: ArrayList<KeyValue>
    lateinit var resultAdapter: KeyValueAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_shop_result
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        // A missing "state" extra reads as 0, which takes the failure branch; errorMsg falls back
        // to an empty string and is shown only on failure.
        val state = intent.getIntExtra("state", 0)
        var errorMsg = if (intent.hasExtra("errorMsg")) intent.getStringExtra("errorMsg") else ""
        orderNo = intent.getStringExtra("orderNo")
        if (state == 1) {
            if (intent.extras != null) {
                if (intent.hasExtra("data")) {
                    resultData = intent.getSerializableExtra("data") as java.util.ArrayList<KeyValue>
                    setupRecyclerView()
                }
            }


            claim_icon.setImageResource(R.mipmap.claim_ok)
            tv_title.text = "购买成功"
            tv_state.setText("购买成功！")
            tv_state.setTextColor(resources.getColor(R.color.app_color))
            tv_state_des.text = "您已成功购买"
            ll_order_info.visibility = View.VISIBLE
            bt.text = "前往查看"
        } else {
            claim_icon.setImageResource(R.mipmap.clai_no)
            tv_title.text = "购买失败"
            tv_state.setText("购买失败！")
            tv_state.setTextColor(resources.getColor(R.color.c_app_color))
            tv_state_des.text = errorMsg
            ll_order_info.visibility = View.GONE
            bt.text = "重新下单"
        }

        bt.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Success opens the shop orders; any other state leaves the page.
                if (state == 1) {
                    // finish runs before startActivity, so the result page is not kept under the
                    // orders page in the back stack.
                    finish()
                    startActivity(Intent(this@ShopResultActivity, MyShopActivity::class.java))
                } else {
                    exitPage()
                }
            }

        })

        back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                exitPage()
            }

        })
    }

    private fun setupRecyclerView() {
        // An empty list leaves the adapter and layout manager unset, so the goods area shows
        // nothing.
        if (resultData.isNotEmpty()) {
            resultAdapter = KeyValueAdapter(R.layout.item_result_layout)
            rv_goods_list.layoutManager =
                    android.support.v7.widget.LinearLayoutManager(this)
            rv_goods_list.adapter = resultAdapter

            resultAdapter.addData(resultData)
        }
    }

    override fun exitPage() {
        super.exitPage()
        val intent = Intent(this, HomeActivity::class.java)
        startActivity(intent)
    }

}
