/*
 * Lists the user's messages page by page from "message/list" and lets the user open or delete each
 * one. initListeners wires the adapter, load-more and pull-to-refresh, and all of them feed the
 * shared page counter into loadMessages. onResume also restarts from page 1, so the list is
 * refetched each time the screen comes back to the front. A tap sends the row's MsgBean to
 * MessageDetailActivity, and a long press builds a confirm dialog whose "是" button calls
 * deleteMessage. Both requests stop the refresh spinner and toast the error message on failure.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.MessageAdapter
import com.quaronor.rancher.bean.MsgBean
import com.quaronor.rancher.bean.MsgListBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.EmptyViewHelper
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import kotlinx.android.synthetic.main.activity_messege_central.*
import unnamed.BaseEventActivity
import unnamed.OnItemButtonListener
import unnamed.PromptDialog
import java.io.Serializable
import java.util.HashMap

class MessegeCentralActivity : BaseEventActivity(),OnItemButtonListener {

    /**
     * Pages start at 1. A pull refresh or a resume resets this to 1, and load-more increments it
     * before each request.
     */
    var page:Int = 1
    /**
     * Assigned in initListeners; loadMessages, deleteMessage and the item callbacks all read it,
     * so none of them may run before that.
     */
    lateinit var adapter : MessageAdapter
    /**
     * Rebuilt on each long press; its button listeners read this field when clicked, so they act
     * on the latest dialog.
     */
    lateinit var dialog : PromptDialog

    override fun getLayoutId(): Int = R.layout.activity_messege_central

    override fun initView() {
        super.initView()
        tv_title.text = "消息中心"
        back.setOnClickListener { finish() }
    }

    override fun initListeners() {
        super.initListeners()
        adapter = MessageAdapter(R.layout.item_messege_layout)
        adapter.listener = this

        rv_list.layoutManager = LinearLayoutManager(this)
        rv_list.adapter = adapter

        //上拉加载
        adapter.setOnLoadMoreListener {
            // The counter moves before the request, so after page 1 the next scroll to the end
            // asks for page 2.
            page++
            loadMessages()
        }

        sr_refresh.setOnRefreshListener {
            page = 1
            // Load more may have been switched off when the last page arrived, so a refresh turns
            // it back on.
            adapter.setEnableLoadMore(true)
            loadMessages()
        }
    }

    /**
     * Status "2" deletes the message. position is the adapter row to drop once the server confirms.
     */
    private fun deleteMessage(id: String,position: Int) {
        sr_refresh.isRefreshing = true
        val params : HashMap<String,String> = HashMap()
        params["id"] = id
        params["status"] = "2"
        params["type"] = "1"

        val observable = HttpUtil.postData("message/update",params,MsgListBean::class.java)
        observable.subscribe(object : SimpleObserver<MsgListBean>(){
            @SuppressLint("SetTextI18n", "NewApi")
            override fun onNext(t: MsgListBean) {
                ToastUtil.showToast(this@MessegeCentralActivity,"成功删除")
                sr_refresh.isRefreshing = false
                // position was captured at long-press time and is the row removed here.
                adapter.remove(position)
                if (adapter.data.size == 0) {
                    adapter.setEmptyView(EmptyViewHelper.createEmptyView(this@MessegeCentralActivity, R.mipmap.no_msg, "暂无消息"))
                }
            }

            override fun onFinish() {
                super.onFinish()
                startActivity(Intent(this@MessegeCentralActivity, PwdLoginActivity::class.java))
            }

            override fun onError(e: Throwable) {
                sr_refresh.isRefreshing = false
                ToastUtil.showToast(this@MessegeCentralActivity, e.message)
            }
        })
    }

    private fun loadMessages() {
        sr_refresh.isRefreshing = true
        val params : HashMap<String,String> = HashMap()
        params["page"] = page.toString()
        val observable = HttpUtil.getData("message/list",params,MsgListBean::class.java)
        observable.subscribe(object : SimpleObserver<MsgListBean>(){
            @SuppressLint("SetTextI18n", "NewApi")
            override fun onNext(t: MsgListBean) {
                sr_refresh.isRefreshing = false
                // t.page is the page the server says it returned; when it is 1 the old rows are
                // dropped, so a refresh replaces the list instead of appending to it.
                if (t.page == 1) {
                    adapter.data.clear()
                }
                if (page == 1) {
                    // The !! throws if the server sends no list; an empty first page shows the
                    // no-messages view.
                    if (t.list!!.isEmpty()){
                        adapter.setEmptyView(EmptyViewHelper.createEmptyView(this@MessegeCentralActivity, R.mipmap.no_msg, "暂无消息"))
                    }
                }
                //停止上拉加载
                if (page >= t.pages) {
                    adapter.loadMoreEnd(false)
                    adapter.setEnableLoadMore(false)
                } else {
                    adapter.loadMoreComplete()
                    adapter.setEnableLoadMore(true)
                }
                // Rows are appended after any clearing above, so later pages extend the list.
                adapter.addData(t.list!!)
            }

            override fun onFinish() {
                super.onFinish()
                startActivity(Intent(this@MessegeCentralActivity, PwdLoginActivity::class.java))
            }

            override fun onError(e: Throwable) {
                sr_refresh.isRefreshing = false
                ToastUtil.showToast(this@MessegeCentralActivity, e.message)
            }
        })
    }

    override fun onItemButtonClick(view: View, position: Int) {
        val intent = Intent(this, MessageDetailActivity::class.java)
        // The detail screen reads this extra back by casting it to MsgBean.
        intent.putExtra("data",adapter.getItem(position) as Serializable)
        startActivity(intent)
    }

    override fun onItemButtonLongClick(view: View, position: Int) {
        dialog = PromptDialog(this).setContent("确认删除？")
                .setLeftButton("否", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        dialog.dismiss()
                    }
                }).setRightButton("是", object : PromptDialog.ClickListener {
                    override fun onClick() {
                        if (dialog.isShowing) {
                            dialog.dismiss()
                        }
                        // The row is looked up when "是" is pressed, using the position given to
                        // the long press.
                        val msg : MsgBean = adapter.data[position] as MsgBean
                        deleteMessage(msg.id.toString(), position)
                    }
                })

    }

    override fun onResume() {
        super.onResume()
        // Resetting here makes each return to the screen, such as from the detail view, refetch
        // the first page.
        page = 1
        loadMessages()
    }

    override fun onRefresh(refresh: String) {
        // The activity closes when the shared logout event arrives.
        if (refresh == BaseEventActivity.finishTag) {
            finish()
        }
    }
}
