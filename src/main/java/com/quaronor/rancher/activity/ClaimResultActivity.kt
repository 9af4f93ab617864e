/*
 * Shows the outcome of a claim application, filling a result screen entirely from Intent extras
 * passed by the screen that opened it. initView reads the "state" extra. okTag selects the success
 * look, with order details and a button to the detail screen. Any other value, including a missing
 * extra, shows the failure look with the "errorMsg" text and hides the order panel. claimId is
 * taken from the "id" extra during initView and later forwarded to the detail screen. Leaving
 * through the back control, or with a cancelled state, goes through exitPage, which also opens the
 * home screen.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import unnamed.BaseActivity

/**
 * 认领申请结果界面
 */
class ClaimResultActivity : BaseActivity() {
    /**
     * These values are compared with the "state" extra, and only these two make the result button
     * act.
     */
    companion object {
        val cancelTag = "cancel"

        /**
         * 认领申请成功
         */
        val okTag = "ok"
    }

    /**
     * Stays 0 when the "id" extra is absent; the private setter leaves initView as its only
     * writer.
     */
    var claimId: Int = 0
        private set

    /**
     * After the base exit behaviour, starts HomeActivity; both the back control and the button in
     * the cancel state end up here.
     */
    override fun exitPage() {
        super.exitPage()
        startActivity(
            Intent(
                this@ClaimResultActivity,
                HomeActivity::class.java
            )
        )
    }

    override fun initListeners() {
        super.initListeners()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_author_result
    }

    @SuppressLint("SetTextI18n")
    override fun initView() {
        super.initView()
        val state = intent.getStringExtra("state")
        findViewById<TextView>(R.id.tv_rate).text = intent.getStringExtra("rate")
        findViewById<TextView>(R.id.money).text = intent.getStringExtra("money")
        claimId = intent.getIntExtra("id", 0)
        // When the extra is absent this falls back to an empty string, so the failure description
        // below is simply blank.
        val errorMsg: String = if (intent.hasExtra("errorMsg")) {
            intent.getStringExtra("errorMsg")
        } else {
            ""
        }
        val text: String

        // The success branch fills the order panel and makes it visible; every label gets a
        // trailing colon appended.
        if (state == okTag) {
            text = "前往查看"
            findViewById<ImageView>(R.id.claim_icon).setImageResource(R.mipmap.claim_ok)
            findViewById<TextView>(R.id.tv_title).setText("认领申请成功")
            findViewById<TextView>(R.id.tv_state).setText("认领申请成功！")
            findViewById<TextView>(R.id.tv_suodingqi).setText(intent.getStringExtra("time"))
            findViewById<TextView>(R.id.tv_nhxx).text = intent.getStringExtra("nhxx") + ":"
            findViewById<TextView>(R.id.tv_lable_limit_days).text =
                intent.getStringExtra("entrustDate") + ":"
            findViewById<TextView>(R.id.tv_sexDes).text = intent.getStringExtra("sexDes") + ":"
            findViewById<TextView>(R.id.tv_totalAmount).text =
                intent.getStringExtra("totalAmount") + ":"
            findViewById<TextView>(R.id.tv_sex).text = intent.getStringExtra("sex")
            findViewById<TextView>(R.id.tv_state).setTextColor(
                resources.getColor(
                    R.color.app_color,
                    null
                )
            )
            findViewById<TextView>(R.id.tv_state_des).text =
                "您已成功认领\n订单编号为：${intent.getStringExtra("order")}"
            findViewById<LinearLayout>(R.id.ll_order_info).visibility = View.VISIBLE
        } else {
            // Reached for every state other than okTag, including null when no "state" extra was
            // sent.
            text = "重新认领"
            findViewById<ImageView>(R.id.claim_icon).setImageResource(R.mipmap.clai_no)
            findViewById<TextView>(R.id.tv_title).setText("认领失败")
            findViewById<TextView>(R.id.tv_state).setText("认领失败！")
            findViewById<TextView>(R.id.tv_state).setTextColor(resources.getColor(R.color.app_color))
            findViewById<TextView>(R.id.tv_state_des).text = errorMsg
            findViewById<LinearLayout>(R.id.ll_order_info).visibility = View.GONE
        }

        val btClaim = findViewById<Button>(R.id.bt_claim)
        btClaim.text = text
        btClaim.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The two checks are independent, and state cannot match both, so at most one
                // action runs per click.
                if (state == okTag) {
                    // finish is called first so this screen leaves the back stack; the activity is
                    // still a valid context for the startActivity that follows.
                    finish()
                    val detailIntent = Intent(
                        this@ClaimResultActivity,
                        MyFeedDetailActivity::class.java
                    )
                    detailIntent.putExtra("investmentId", claimId)
                    detailIntent.putExtra("type", MyFeedDetailActivity.TYPE_SHOW_SALE_TAG)
                    startActivity(detailIntent)
                }
                // Any state that is neither okTag nor cancelTag leaves the button without an
                // action.
                if (state == cancelTag) {
                    exitPage()
                }
            }

        })
        // The back control always exits through exitPage, whatever the state.
        findViewById<LinearLayout>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                exitPage()
            }
        })
    }
}
