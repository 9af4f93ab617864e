/*
 * Infers soft keyboard visibility from changes in an activity window's visible display frame
 * height, checked on every global layout of the decor view. The first measurement becomes the
 * baseline. Later jumps of more than 200 pixels call the listener that attach sets after
 * construction.
 */
package com.quaronor.rancher.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 *
 * desc : 输入法监听
 */
public class SoftKeyboardWatcher {
    /**
     * The last visible frame height; 0 means no baseline yet.
     */
    int lastVisibleHeight = 0;
    /**
     * Null until setListener runs; changes seen before then still move the baseline but report
     * nothing.
     */
    private KeyboardListener listener;
    private View decorView;
    public SoftKeyboardWatcher(Activity activity) {
        this.decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                decorView.getWindowVisibleDisplayFrame(r);

                //获取当前页面试图的高度
                int visibleHeight = r.height();
                System.out.println("" + visibleHeight);
                // With a nonzero baseline, a shrink from 1800 to 1000 reports show with 800, and
                // growing back reports hide with 800; the baseline then moves to the new height.
                if (lastVisibleHeight != 0) {
                    //说明当前页面高度可能发生变化了
                    if (lastVisibleHeight == visibleHeight) {
                        //未发生变化
                        return;
                    }

                    if ((lastVisibleHeight - visibleHeight) > 200) {
                        //说明是键盘显示了
                        if (SoftKeyboardWatcher.this.listener != null) {
                            SoftKeyboardWatcher.this.listener.onKeyboardShow(lastVisibleHeight - visibleHeight);
                        }
                    } else if ((visibleHeight - lastVisibleHeight) > 200) {
                        //说明是键盘隐藏了
                        if (SoftKeyboardWatcher.this.listener != null) {
                            SoftKeyboardWatcher.this.listener.onKeyboardHide(visibleHeight - lastVisibleHeight);
                        }
                    } else {
                        // Changes of 200 pixels or less leave the baseline as it was, so several
                        // small changes are measured together against the old height.
                        return;
                    }
                }

                lastVisibleHeight = visibleHeight;
            }
        });
    }

    public static void attach(Activity activity, KeyboardListener  listener){
        new SoftKeyboardWatcher(activity).setListener(listener);
    }

    public interface KeyboardListener {
        void onKeyboardShow(int height);
        void onKeyboardHide(int height);
    }

    private void setListener( KeyboardListener listener) {
        this.listener = listener;
    }
}
