/*
 * Makes an image draggable within the screen and snaps it to an edge on release. The touch
 * listener moves the view by raw-coordinate deltas, clamped to the screen width and to the screen
 * height minus a bottom offset, all read once from AppUtils in the constructor. On release, a
 * small movement counts as a tap and calls the view's click listener. The view is then snapped to
 * the top, to the bottom when canShowBottom allows, or to the nearer side.
 */
package com.quaronor.rancher.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.quaronor.rancher.utils.AppUtils;

import java.lang.reflect.Field;

public class FloatImg extends AppCompatImageView {

    //是否能吸附到底部
    Boolean canShowBottom = true;
    int screenWidth;
    int screenHeight;
    int bottomOffset;
    /**
     * Recomputed on each release as a fifth of the horizontal free space: a 180-pixel view on a
     * 1080-pixel screen gets 180.
     */
    int snapThreshold;
    public FloatImg(Context context, AttributeSet attrs) {
        super(context, attrs);
        screenWidth = AppUtils.Companion.getScreenWidth(context);
        screenHeight = AppUtils.Companion.getScreenHeight(context);
        bottomOffset = AppUtils.Companion.getBottomOffset(context);
        setOnTouchListener(touchListener);
    }

    public void setCanShowBottom(Boolean canShowBottom) {
        this.canShowBottom = canShowBottom;
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        private int lastRawX = 0; //最后一次触碰本控件的 X 坐标
        private int lastRawY = 0; //最后一次触碰本控件的 Y 坐标

        private int downRawX = 0;
        private int downRawY = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    downRawX = (int) event.getRawX();
                    downRawY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Offsets are measured from the previous event, not from the down point,
                    // because lastRawX and lastRawY are updated after each move.
                    int offsetX = (int) event.getRawX() - lastRawX;
                    int offsetY = (int) event.getRawY() - lastRawY;
                    int newLeft = v.getLeft() + offsetX;
                    int newTop = v.getTop() + offsetY;
                    int newRight = v.getRight() + offsetX;
                    int newBottom = v.getBottom() + offsetY;

                    // Clamping keeps the size: a 180-wide view dragged to left -20 is placed from
                    // 0 to 180.
                    if (newLeft < 0) {
                        newLeft = 0;
                        newRight = 0 + v.getWidth();
                    }
                    if (newRight > screenWidth) {
                        newRight = screenWidth;
                        newLeft = newRight - v.getWidth();
                    }
                    if (newTop < 0) {
                        newTop = 0;
                        newBottom = 0 + v.getHeight();
                    }
                    // The lower limit is screenHeight minus bottomOffset, so dragging never moves
                    // the view into that bottom strip.
                    if (newBottom > screenHeight - bottomOffset) {
                        newBottom = screenHeight - bottomOffset;
                        newTop = newBottom - v.getHeight();
                    }
                    v.layout(newLeft, newTop, newRight, newBottom);
                    lastRawX = (int) event.getRawX();
                    lastRawY = (int) event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:

                    // 如果移动距离小于10 认为是一次点击事件
                    if (Math.abs(event.getRawX() - downRawX) < 10 && Math.abs(event.getRawY() - downRawY) < 10) {
                        // 执行OnClick
                        try {
                            // Reads View's internal ListenerInfo and then its mOnClickListener
                            // field; any exception, such as a missing field, is swallowed and the
                            // tap does nothing.
                            Field field = View.class.getDeclaredField("mListenerInfo");
                            field.setAccessible(true);
                            Object mListenerInfo = field.get(v);

                            field = mListenerInfo.getClass().getDeclaredField("mOnClickListener");
                            field.setAccessible(true);
                            Object mOnClickListener = field.get(mListenerInfo);
                            if(null != mOnClickListener && mOnClickListener instanceof View.OnClickListener)
                            {
                                ((View.OnClickListener) mOnClickListener).onClick(v);
                            }
                        } catch (Exception e) {

                        }
                    }

                    int upOffsetX = (int) event.getRawX() - lastRawX;
                    int upOffsetY = (int) event.getRawY() - lastRawY;
                    int upNewLeft = v.getLeft() + upOffsetX;
                    int upNewTop = v.getTop() + upOffsetY;
                    int upNewRigth = v.getRight() + upOffsetX;
                    int upNewBottom = v.getBottom() + upOffsetY;

                    int x = 0, y = upNewTop;
                    int rx = upNewRigth, by = upNewBottom;
                    snapThreshold = (screenWidth - v.getWidth())/5;
                    // upNewTop - upOffsetY equals the current top, so the view snaps to the top
                    // when that top is within snapThreshold.
                    if(snapThreshold >= upNewTop - upOffsetY){
                        y = 0;
                        x = upNewLeft;
                        by = v.getHeight();
                    }else if(canShowBottom&&snapThreshold > (screenHeight - upNewBottom)){
                        // The distance to the bottom is measured from screenHeight, while the
                        // snapped top sits bottomOffset plus the view's height above it.
                        y = screenHeight - bottomOffset - v.getHeight();
                        x = upNewLeft;
                        by = screenHeight- bottomOffset - upOffsetY;
                    }else if(upNewLeft <= screenWidth-upNewRigth){
                        // Otherwise the view keeps its vertical position and goes to the side with
                        // the smaller gap, ties going left; left 300 and right 600 on a 1080
                        // screen with a 180-wide view picks the left edge.
                        x = 0;
                        rx = 0 + v.getWidth();
                    }else {
                        x = screenWidth - v.getWidth();
                        rx = screenWidth;
                    }
                    v.layout(x, y, rx, by);
                    break;
            }
            // Consuming every event stops the view's own click handling, so a tap reaches the
            // click listener only through the reflection call above.
            return true;
        }
    };
}
