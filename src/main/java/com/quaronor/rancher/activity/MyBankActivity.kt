/*
 * Shows the user's bank cards fetched from the server, with a title-bar action that opens card
 * binding only when the server allows more cards, and can act as a card picker. initView reads the
 * "tag" extra into selectMode before calling loadBankCards. The response sets canAddBankCards and
 * its tip text, which the add button reads on each tap. In select mode a tapped card is posted on
 * EventBus and the screen closes. onRefresh reloads the list on any refresh event.
 */
package com.quaronor.rancher.activity

import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quaronor.rancher.R
import com.quaronor.rancher.adapter.MyBankAdapter
import com.quaronor.rancher.bean.BankBean
import com.quaronor.rancher.bean.BankBeanList
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import org.greenrobot.eventbus.EventBus
import unnamed.BaseEventActivity

class MyBankActivity : BaseEventActivity() {

    /**
     * Set from the "tag" extra. When true, tapping a card returns it; when false, item taps do
     * nothing.
     */
    var selectMode = false
        private set
    var canAddBankCards = false
    /**
     * Text of the toast shown when adding is refused. It is only replaced by a non-empty tip from
     * the server, so an empty or null tip keeps the previous text.
     */
    var canAddBankCardsTips = ""
    lateinit var adapter: MyBankAdapter

    override fun getLayoutId(): Int {
        return R.layout.activity_my_bank
    }

    override fun initView() {
        super.initView()
        findViewById<TextView>(R.id.tv_title).text = "我的银行卡"
        findViewById<TextView>(R.id.tv_right).text = "添加银行卡"
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
        if (intent.hasExtra("tag")) {
            selectMode = intent.getBooleanExtra("tag", false)
        }
        // The check uses values from the most recent response. Before the first reply arrives,
        // canAddBankCards is still false, so a tap shows the toast.
        findViewById<TextView>(R.id.tv_right).setOnClickListener {
            if (canAddBankCards) {
                val intent = Intent(this, BindCardActivity::class.java)
                intent.putExtra("bindTag", true)
                startActivity(intent)
            } else {
                ToastUtil.showToast(this@MyBankActivity, canAddBankCardsTips)
            }
        }
        findViewById<LinearLayout>(R.id.back).setOnClickListener {
            finish()
        }
        loadBankCards()
    }

    override fun onRefresh(str: String) {
        this.loadBankCards()
    }

    /**
     * Each response builds a new adapter and attaches it to the list, so a reload replaces the
     * shown cards rather than appending to the old adapter.
     */
    fun loadBankCards() {
        HttpUtil.getData("user/getBankCardList", HashMap(), BankBeanList::class.java).subscribe(object : SimpleObserver<BankBeanList>() {

            override fun onNext(t: BankBeanList) {
                canAddBankCards = t.canAddBankCards
                t.canAddBankCardsTips?.takeIf { it.isNotEmpty() }?.let { canAddBankCardsTips = it }
                adapter = MyBankAdapter(R.layout.item_my_bank_layout, t.cardType)
                adapter.setOnItemClickListener { adapter, _, position ->
                    // In select mode, hand the chosen card back to the caller
                    if (selectMode) {
                        val bankBean = adapter.getItem(position) as BankBean
                        // The card is posted after finish() is called; any subscriber to BankBean
                        // events receives it.
                        finish()
                        EventBus.getDefault().post(bankBean)
                    }
                }
                findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(this@MyBankActivity)
                findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
                findViewById<TextView>(R.id.tv_tip).text = t.rule_lable
                adapter.addData(t.bankCards)
                // The two server texts are joined with a line break, so they appear on separate
                // lines.
                findViewById<TextView>(R.id.tv_tips).text = "${t.tips}\n${t.telphoneTips}"
            }

            override fun onError(t: Throwable) {
                ToastUtil.showToast(this@MyBankActivity, t.message)
            }
        })
    }

}
