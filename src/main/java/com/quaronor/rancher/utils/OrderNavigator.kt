/*
 * Fetches one order's detail using the caller's query parameters and opens the screen that fits
 * its status. loadOrderDetail sends the request, and OrderDetailCallback receives the
 * MyOrderDetail and passes its status and id to openOrderDetail. A failed request opens
 * MyCowActivity instead and shows the error message as a toast.
 */
package com.quaronor.rancher.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.quaronor.rancher.activity.MyCowActivity
import com.quaronor.rancher.activity.MyCowNoPayDetailActivity
import com.quaronor.rancher.activity.MyFeedDetailActivity
import com.quaronor.rancher.bean.MyOrderDetail
import com.quaronor.rancher.http.api.HttpUtil

object OrderNavigator {


    fun loadOrderDetail(context: Context, maps: HashMap<String, String>) {
        HttpUtil.getData("investment/getOrderDetail", maps, MyOrderDetail::class.java)
                .subscribe(OrderDetailCallback(context))
    }


    private class OrderDetailCallback(private val context: Context) : SimpleObserver<Any>() {
        override fun onNext(o: Any) {
            handleOrderDetail(o as MyOrderDetail)
        }

        @SuppressLint("SetTextI18n")
        private fun handleOrderDetail(t: MyOrderDetail) {
            openOrderDetail(context, t.orderStatus, t.id)
        }

        override fun onError(e: Throwable) {
            context.startActivity(Intent(context, MyCowActivity::class.java))
            ToastUtil.showToast(context, e.message)
        }
    }

    private fun openOrderDetail(context: Context, orderStatus: Int, id: Int) {
        val intent: Intent
        // Status 0 opens the unpaid detail with the id under "investId". Status 1 opens
        // MyFeedDetailActivity with the sale tag shown, and any other status, such as 2 or -1,
        // opens the same screen with the tag hidden. Both feed cases pass the id as
        // "investmentId", so the extra's key depends on the target screen.
        when (orderStatus) {
            0 -> {
                intent =
                        Intent(context, MyCowNoPayDetailActivity::class.java)
                intent.putExtra("investId", id)
            }
            1 -> {
                intent = Intent(context, MyFeedDetailActivity::class.java)
                intent.putExtra("investmentId", id)
                intent.putExtra("type", MyFeedDetailActivity.TYPE_SHOW_SALE_TAG)
            }
            else -> {
                intent = Intent(context, MyFeedDetailActivity::class.java)
                intent.putExtra("investmentId", id)
                intent.putExtra("type", MyFeedDetailActivity.TYPE_HIDE_SALE_TAG)
            }
        }

        context.startActivity(intent)
    }
}
