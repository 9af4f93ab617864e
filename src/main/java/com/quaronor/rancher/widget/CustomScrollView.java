/*
 * Reports scroll events to a listener and signals when the content's bottom is reached, with a 200
 * ms lock so that one arrival at the bottom fires onReachBottom once.
 */
package com.quaronor.rancher.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 *
 * desc : 监听滚动位置
 */
public class CustomScrollView extends ScrollView {

    //加载更多的锁,防止抖动 多次加载
    private boolean loadingMore = false;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Created on the constructing thread's looper; message 2 releases the bottom lock and message
     * 1 does nothing.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    break;
                case 2:
                    loadingMore = false;
                    break;
            }
        }
    };

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // With no listener, scrolls are neither checked nor reported. Bottom needs exact equality,
        // e.g. content 2000 tall, view 800 tall and scrollY 1200; message 2, posted 200 ms later,
        // releases the lock, so bottom hits within that window are not repeated.
        if (listener != null) {
            //查看该scrollview包裹的子控件
            View contentView = getChildAt(0);
            //滑动到底部就是contentView的measure height 等于 scrollview的height + scroll距顶部滑过的距离，且不在加载更多中
            if (contentView != null && contentView.getMeasuredHeight() == getScrollY() + getHeight() && !loadingMore) {
                //加锁
                loadingMore = true;

                //发送延迟
                handler.sendEmptyMessageDelayed(2, 200);

                //回调接口
                listener.onReachBottom();
            } else {
                // Also reached at the bottom while the lock is held, so those scrolls report
                // onScrolled.
                listener.onScrolled();
            }

        }
    }

    //滑动事件监听器，自定义，实现上拉加载的功能
    public ScrollListener listener;

    //滑动事件监听器，自定义，实现上拉加载的功能
    public interface ScrollListener {

        //滑动过程中
        void onScrolled();

        //滑动到底部了
        void onReachBottom();
    }
}
