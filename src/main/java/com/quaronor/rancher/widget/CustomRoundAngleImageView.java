/*
 * Draws its image clipped to a rectangle with separately rounded corners, with radii read from the
 * Custom_Round_Image_View XML attributes. onLayout stores the view's size. onDraw uses that size
 * and the radii to build a closed path, clips the canvas to it and lets the image view draw
 * inside. A view too small for its radii is drawn without clipping.
 */
package com.quaronor.rancher.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;

import com.quaronor.rancher.R;

public class CustomRoundAngleImageView extends AppCompatImageView {

    //四个角统一的圆角程度
    public int radius;

    private int topLeftRadius;//左上角圆角程度(值越大，圆角越大)

    private int topRightRadius;//右上角圆角程度(值越大，圆角越大)

    private int bottomRightRadius;//右下角圆角程度(值越大，圆角越大)

    private int bottomLeftRadius;//左下角圆角程度(值越大，圆角越大)

    private int defaultRadius = 0;//默认圆角程度

    /**
     * Set in onLayout; before the first layout both are 0, so onDraw draws unclipped: the width
     * test fails against positive radii, or the height test fails against all-zero ones.
     */
    float viewWidth, viewHeight;//控件宽高

    public CustomRoundAngleImageView(Context context) {
        this(context, null);
        initAttributes(context, null);
    }

    public CustomRoundAngleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initAttributes(context, attrs);
    }

    public CustomRoundAngleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * 初始化属性
     *
     * @param context
     * @param attrs
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // Canvas.clipPath is not supported with hardware acceleration before API 18, so older
        // devices draw this view in software.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            //软件加速
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.Custom_Round_Image_View);

        radius = typedArray.getDimensionPixelOffset(R.styleable.Custom_Round_Image_View_radius, defaultRadius);

        // A corner still at 0 after these reads takes the shared radius, so a corner explicitly
        // set to 0 gets it too; with radius 24 and only left_top_radius 8, the other three corners
        // become 24.
        topLeftRadius = typedArray.getDimensionPixelOffset(R.styleable.Custom_Round_Image_View_left_top_radius, defaultRadius);
        topRightRadius = typedArray.getDimensionPixelOffset(R.styleable.Custom_Round_Image_View_right_top_radius, defaultRadius);
        bottomRightRadius = typedArray.getDimensionPixelOffset(R.styleable.Custom_Round_Image_View_right_bottom_radius, defaultRadius);
        bottomLeftRadius = typedArray.getDimensionPixelOffset(R.styleable.Custom_Round_Image_View_left_bottom_radius, defaultRadius);

        //某个角没有设置时，使用统一的圆角设置
        if (defaultRadius == topLeftRadius) {
            topLeftRadius = radius;
        }
        if (defaultRadius == topRightRadius) {
            topRightRadius = radius;
        }
        if (defaultRadius == bottomRightRadius) {
            bottomRightRadius = radius;
        }
        if (defaultRadius == bottomLeftRadius) {
            bottomLeftRadius = radius;
        }
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width, height;
        // Each side must fit the larger radius at each of its ends: with all radii 40, the view
        // needs a width of at least 80 and a height over 80, otherwise it draws unclipped.
        width = Math.max(topLeftRadius, bottomLeftRadius) + Math.max(topRightRadius, bottomRightRadius);
        height = Math.max(topLeftRadius, topRightRadius) + Math.max(bottomLeftRadius, bottomRightRadius);

        if (viewWidth < width || viewHeight <= height) {
            super.onDraw(canvas);
            return;
        }

        // Each corner is a quadratic curve whose control point is the corner itself, joined by
        // straight edges; the path starts and ends at the end of the top-left curve.
        Path path = new Path();
        //左上
        path.moveTo(topLeftRadius, 0);
        //上边
        path.lineTo(viewWidth - topRightRadius, 0);
        //右上
        path.quadTo(viewWidth, 0, viewWidth, topRightRadius);
        //右边
        path.lineTo(viewWidth, viewHeight - bottomRightRadius);
        //右下
        path.quadTo(viewWidth, viewHeight, viewWidth - bottomRightRadius, viewHeight);
        //底部
        path.lineTo(bottomLeftRadius, viewHeight);
        //左下
        path.quadTo(0, viewHeight, 0, viewHeight - bottomLeftRadius);
        //左边
        path.lineTo(0, topLeftRadius);
        //左上闭合
        path.quadTo(0, 0, topLeftRadius, 0);

        //clipPath本质就是Path，它判断的是Path包围的区域而不是Path本身的轮廓
        canvas.clipPath(path);
        // Turns on anti-aliasing and bitmap filtering for paints used on this canvas, clearing no
        // flags.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }
}
