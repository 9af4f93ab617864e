/*
 * Shows one message passed as a serialized MsgBean under the "data" extra and, as soon as it is
 * displayed, tells the server it has been read. initView fills the title, time and content views
 * and then calls markAsRead, which posts to "message/update" and reacts only on failure.
 */
package com.quaronor.rancher.activity

import android.annotation.SuppressLint
import com.quaronor.rancher.R
import com.quaronor.rancher.bean.MsgBean
import com.quaronor.rancher.bean.MsgListBean
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.ToastUtil
import com.quaronor.rancher.utils.SimpleObserver
import kotlinx.android.synthetic.main.activity_message_detail.*
import unnamed.BaseActivity
import java.util.HashMap

class MessageDetailActivity : BaseActivity() {

    lateinit var msg:MsgBean

    override fun getLayoutId(): Int = R.layout.activity_message_detail

    override fun initView() {
        super.initView()
        // getSerializableExtra returns null when "data" is missing, and casting that null to
        // MsgBean throws.
        msg = intent.getSerializableExtra("data") as MsgBean
        tv_title.text = "详情"
        back.setOnClickListener { finish() }
        tv_time.text = msg.title
        tv_date.text = msg.receive_time
        tv_content.text = msg.content
        markAsRead(msg.id.toString())
    }

    override fun initListeners() {
        super.initListeners()
    }

    private fun markAsRead(id:String) {
        val params : HashMap<String,String> = HashMap()
        params["id"] = id
        // Status "1" marks the message read, while the list screen sends status "2" to the same
        // endpoint to delete.
        params["status"] = "1"
        params["type"] = "1"
        val observable = HttpUtil.postData("message/update",params,MsgListBean::class.java)
        observable.subscribe(object :SimpleObserver<MsgListBean>(){
            @SuppressLint("SetTextI18n", "NewApi")
            override fun onNext(t: MsgListBean) {

            }

            // A successful reply needs no UI change, so only a failure stops the refresh indicator
            // and shows the error text.
            override fun onError(e: Throwable) {
                sr_refresh.isRefreshing = false
                // A Throwable with a null message shows an empty toast.
                ToastUtil.showToast(this@MessageDetailActivity, e.message)
            }
        })
    }
}
