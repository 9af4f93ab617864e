/*
 * Shows a paged, pull-to-refresh list of red packets filtered by type, day limit and amount limit,
 * and reports the user's pick over EventBus before closing. initViews wires the list and its
 * listeners and starts the first load. loadRedPackets fetches one page from hongbao/list and, on
 * page 1, rebuilds the list with an id-0 entry at row 0 ahead of the server rows. Load-more raises
 * the page counter and refresh resets it before each fetch, and the selected row index lives in a
 * companion field that every instance shares.
 */
package unnamed

import android.content.Context
import android.content.Intent
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.ImageView
import android.widget.LinearLayout
import com.quaronor.rancher.R
import com.quaronor.rancher.activity.login.PwdLoginActivity
import com.quaronor.rancher.adapter.RedPacketAdapter
import com.quaronor.rancher.bean.RedPacketBean
import com.quaronor.rancher.bean.RedPacketList
import com.quaronor.rancher.http.api.HttpUtil
import com.quaronor.rancher.utils.SimpleObserver
import com.quaronor.rancher.utils.ToastUtil
import org.greenrobot.eventbus.EventBus

class RedPacketDialog(context: Context, val type: String, val limitDay: String, val limitAmount: String, val redSelect: RedPacketBean) : BaseDialog(context) {

    companion object {
        /**
         * Row index of the current pick, stored as a string and parsed with Integer.parseInt; it
         * is shared by every instance and reset to "0" in initViews, so row 0 starts as the
         * selection.
         */
        var selectedIndex: String = "0"
    }

    var adapter: RedPacketAdapter =  RedPacketAdapter(R.layout.dialog_item_red_packet_layout, redSelect)
        private set
    var page: Int = 1

    override fun getLayoutId(): Int {
        return R.layout.dialog_red_packet_layout
    }

    override fun initViews() {
        selectedIndex = "0"
        findViewById<ImageView>(R.id.iv_close).setOnClickListener { dismiss() }

        findViewById<RecyclerView>(R.id.rv_list).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rv_list).adapter = adapter
        findViewById<LinearLayout>(R.id.ll_out).setOnClickListener { dismiss() }

        adapter.setOnItemClickListener { adapter, view, position ->
            val data = adapter.data
            var tapped = (data[position] as RedPacketBean)
            tapped.select = true
            // Clears the flag on the previously selected row so only one row stays selected;
            // tapping the same row again skips this. E.g. selectedIndex "2", tap row 4: row 2 is
            // unselected, then selectedIndex becomes "4".
            if (selectedIndex.trim().isNotEmpty() && Integer.parseInt(selectedIndex) != position) {
                val previous = (data[Integer.parseInt(selectedIndex)] as RedPacketBean)
                previous.select = false
            }
            selectedIndex = position.toString()
            // For row 0, listeners receive a new bean built from id 0 and that row's type rather
            // than the row object; any other row posts the list item itself.
            if (position == 0) {
                EventBus.getDefault().post(RedPacketBean(0,(data[position] as RedPacketBean).type))
            } else {
                EventBus.getDefault().post((data[Integer.parseInt(selectedIndex)] as RedPacketBean))
            }
            dismiss()
        }
        adapter.setOnLoadMoreListener {
            // Raised before the fetch so onNext appends the next page instead of clearing the
            // list.
            page++
            loadRedPackets(type, "0", limitDay, limitAmount)
        }

        findViewById<SwipeRefreshLayout>(R.id.sr_refresh).setOnRefreshListener {
            page = 1
            loadRedPackets(type, "0", limitDay, limitAmount)
        }
        loadRedPackets(type, "0", limitDay, limitAmount)
    }

    fun loadRedPackets(redType: String, status: String, limitDay: String, limitAmount: String) {
        findViewById<SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing =true
        val map = HashMap<String, String>()
        map["type"] = redType
        map["status"] = status
        map["limitAmount"] = limitAmount
        map["limitDay"] = limitDay
        map["page"] = page.toString()
        HttpUtil.getData("hongbao/list", map, RedPacketList::class.java).subscribe(object : SimpleObserver<RedPacketList>() {
            override fun onFinish() {
                super.onFinish()
                findViewById<SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing =false
                context.startActivity(Intent(context, PwdLoginActivity::class.java))
            }

            override fun onError(e: Throwable) {
                findViewById<SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing =false
                ToastUtil.showToast(context,e.message)
            }

            override fun onNext(t: RedPacketList) {
                findViewById<SwipeRefreshLayout>(R.id.sr_refresh).isRefreshing =false
                // The first page replaces the whole list: old rows are cleared and an id-0 entry
                // of the requested type goes to index 0, so server rows start at index 1.
                if (page == 1) {
                    adapter.data.clear()
                    if (redSelect.id == 0) {
                        adapter.addData(0,RedPacketBean(0, redType))
                    } else {
                        adapter.addData(0,RedPacketBean(0, redType))
                    }
                }
                adapter.addData(t.rateCoupon)
                // Once the current page reaches the server's page count, load-more is ended and
                // disabled; e.g. pages = 3 stops after page 3. Otherwise the footer is reset for
                // the next scroll.
                if (page >= t.pages) {
                    adapter.loadMoreEnd(false)
                    adapter.setEnableLoadMore(false)
                } else {
                    adapter.loadMoreComplete()
                    adapter.setEnableLoadMore(true)
                }
            }
        })
    }
}
