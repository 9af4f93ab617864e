/*
 * Screen for posting a goods review. initView sets the title bar, shows a right-side publish
 * label, and attaches a GoodsCommentAdapter to a vertical RecyclerView. As a BaseEventActivity it
 * receives string events through onRefresh. A login-success event calls publishComment, a logout
 * event closes the screen, and any other event is ignored.
 */
package com.quaronor.rancher.activity

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.adapter.GoodsCommentAdapter
import unnamed.BaseEventActivity

/**
 * 发表商品评论界面
 */
class CommentGoodsActivity : BaseEventActivity() {
    /**
     * Assigned only in initView; reading it earlier throws because it is lateinit.
     */
    lateinit var adapter: GoodsCommentAdapter
    override fun onRefresh(str: String) {
        // Compared against the shared event tags, so only these two strings trigger any action.
        if (str == BaseEventActivity.loginSuccessTag) {
            publishComment()
        } else if (str == BaseEventActivity.logoutTag) {
            finish()
        }
    }

    override fun initListeners() {
        super.initListeners()
    }

    fun publishComment() {

    }

    override fun getLayoutId(): Int {
        return R.layout.activity_goods_comment
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).setText("发表评价")
        findViewById<TextView>(R.id.tv_right).setText("发布")
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        findViewById<TextView>(R.id.tv_right).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

            }
        })
        // The adapter is created with the row layout for each comment item.
        adapter = GoodsCommentAdapter(R.layout.item_comment_layout)
        val rvList = findViewById<RecyclerView>(R.id.rv_list)
        // A RecyclerView lays out no items without a layout manager, so this is set alongside the
        // adapter.
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = adapter
    }
}
