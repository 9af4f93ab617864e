/*
 * A NestedScrollView that reports when scrolling starts and stops and can ignore touch input. The
 * first scroll change after idle reports onScrollStart and posts a check task. Each change stamps
 * lastScrollTime. The task re-posts itself every 100 ms until 100 ms pass without a change, then
 * resets and reports onFinished.
 */
package com.quaronor.rancher.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollViewWithFinish extends NestedScrollView {

    // 监听类 以便在滚动停止时获得状态
    OnFinishedListener finishListener;

    //屏幕状态
    Integer screenState = 0;

    // 时间阀值
    private boolean scrollEnabled = true; // 是否允许滚动
    private long delayMillis = 100; // 时间间隔
    private long lastScrollTime = -1; // 上次滚动时间

    public ScrollViewWithFinish(Context context) {
        super(context);
    }

    public ScrollViewWithFinish(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollViewWithFinish(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // -1 marks idle; testing it before storing the time is what lets only the first change of
        // a scroll report a start.
        if (lastScrollTime == -1) {
            // 如果开始滚动
            if (finishListener != null) {
                finishListener.onScrollStart();
            }
            // 开始新的计数线程
            postDelayed(scrollCheckTask, delayMillis);
        }
        // 存储当前滚动时间
        lastScrollTime = System.currentTimeMillis();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollEnabled){
            return super.onTouchEvent(ev);
        }
        // With scrolling disabled, touch events are not handled here, so drags on this view do not
        // scroll it; scrolls made in code still reach onScrollChanged.
        return false;
    }

    /**
     * 滚动事件计数线程
     */
    private Runnable scrollCheckTask = new Runnable() {
        @Override
        public void run() {
            // With scrolls at 0, 50 and 120 ms, the checks at 100 and 200 ms see gaps of 50 and 80
            // and re-post; the check at 300 ms sees 180 and reports onFinished.
            if (System.currentTimeMillis() - lastScrollTime > delayMillis) {
                // 如果当前时间减上次滚动时间大于 阀值 认为滚动停止
                lastScrollTime = -1; // 重置上次滚动时间
                if (finishListener != null) {
                    finishListener.onFinished();
                }
            } else {
                // 否则 递归计数线程 再次检测
                ScrollViewWithFinish.this.postDelayed(this, delayMillis);
            }
        }
    };

    /**
     * 设置是否允许滚动
     *
     * @param scroll 是否允许滚动
     */
    public void setScroll(boolean scroll) {
        this.scrollEnabled = scroll;
    }

    /**
     * 获得滚动停止时间监听
     *
     * @param finishListener
     */
    public void setOnFinishedListener(OnFinishedListener finishListener) {
        this.finishListener = finishListener;
    }

    /**
     * 设置状态
     */
    public void setScreenState(Integer screenState) {
        // Stored only; nothing in this class reads screenState.
        this.screenState = screenState;
    }

    /**
     *
     * desc : 自定义滚动停止事件监听
     */
    public interface OnFinishedListener {
        void onFinished(); // 滚动停止

        void onScrollStart(); // 开始滚动
    }
}
