/*
 * Drives paged loading for list screens. pageIndex is the shared state: the pull and load-more
 * listeners set in initView change it, and clearIfFirstPage and updateLoadMoreState read it. A
 * subclass calls those two when a page arrives. clearIfFirstPage must come before addItems, or the
 * new rows are cleared. updateLoadMoreState then takes the page count.
 */
package unnamed

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import com.quaronor.rancher.R
import com.quaronor.rancher.utils.EmptyViewHelper
import com.chad.library.adapter.base.BaseQuickAdapter

/**
 * A BaseEventActivity showing one paged list: a title bar, a pull-to-refresh and a recycler view
 * with the adapter and layout manager the subclass creates. A pull resets pageIndex to 1 and calls
 * onRefresh(); reaching the end of the list raises pageIndex and calls onLoadMore(). Child clicks
 * on a row go to onItemChildClick.
 */
abstract class BaseListActivity : BaseEventActivity() {

    /**
     * Set only in initView; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var adapter: BaseQuickAdapter<*, *>
        private set

    /** The page the next request asks for; it starts at 1. */
    var pageIndex: Int = 1

    override fun getLayoutId(): Int = R.layout.activity_base_list

    abstract fun createLayoutManager(): RecyclerView.LayoutManager

    abstract fun createAdapter(): BaseQuickAdapter<*, *>

    /** Asks for page pageIndex again after a pull (pageIndex is already 1). */
    abstract fun onRefresh()

    /** Asks for page pageIndex, already raised by one. */
    abstract fun onLoadMore()

    open fun onItemChildClick(adapter: BaseQuickAdapter<*, *>?, view: View?, position: Int) {}

    override fun initView() {
        super.initView()
        // createAdapter and createLayoutManager are each called once, here.
        adapter = createAdapter()
        val list = findViewById<RecyclerView>(R.id.rv_list)
        list.layoutManager = createLayoutManager()
        list.adapter = adapter
        adapter.setOnItemChildClickListener { a, view, position -> onItemChildClick(a, view, position) }
        adapter.setOnLoadMoreListener {
            // The index rises before onLoadMore runs, so after page 1 a scroll to the end asks for
            // page 2.
            pageIndex++
            onLoadMore()
        }
        findViewById<SwipeRefreshLayout>(R.id.sr_refresh).setOnRefreshListener {
            pageIndex = 1
            // Load-more is turned back on, since updateLoadMoreState may have switched it off at
            // the last page.
            adapter.setEnableLoadMore(true)
            onRefresh()
        }
    }

    fun getItemAt(position: Int): Any? = adapter.getItem(position)

    /** The first page replaces what the list shows; later pages are added after it. */
    fun clearIfFirstPage() {
        if (pageIndex == 1) {
            adapter.data.clear()
            // The adapter's backing list was cleared directly, so the whole list is reported as
            // changed.
            adapter.notifyDataSetChanged()
        }
    }

    /** Once the last of pages has arrived no further page is asked for. */
    fun updateLoadMoreState(pages: Int) {
        // With 3 pages, pageIndex 3 stops loading, while 2 finishes this load and leaves loading
        // on. A count of 0 also stops it.
        if (pageIndex >= pages) {
            adapter.loadMoreEnd(false)
            adapter.setEnableLoadMore(false)
        } else {
            adapter.setEnableLoadMore(true)
            adapter.loadMoreComplete()
        }
    }

    /** Shows the icon and text in place of the rows while the list is empty. */
    fun showErrorView(iconRes: Int, text: String) {
        adapter.setEmptyView(EmptyViewHelper.createEmptyView(this, iconRes, text))
    }

    /**
     * The unchecked cast accepts any items; they must be of the type the subclass's adapter binds.
     */
    @Suppress("UNCHECKED_CAST")
    fun addItems(items: Collection<*>) {
        (adapter as BaseQuickAdapter<Any?, *>).addData(items)
    }
}
