/*
 * Horizontal scroller that shows or hides two shadow images depending on how much of a content
 * view is hidden to each side. setParam supplies the content view, the shadows and a fallback
 * width, and updateShade recomputes visibility after setParam, every layout and every scroll.
 * Before setParam is called, updateShade does nothing.
 */
package com.lanrotro.zxnews.Layout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

/**
 * 频道栏的横向滚动View，两边的阴影按滚动位置显示或隐藏
 */
public class ColumnHorizontalScrollView extends HorizontalScrollView {

    public static final String TAG = "ColumnHorizontalScrollView";

    private View mColumnContentLayout;// 频道内容布局
    private ImageView mLeftShadeImg;
    private ImageView mRightShadeImg;
    private int mScreenWidth;

    public ColumnHorizontalScrollView(Context context) {
        super(context);
    }

    public ColumnHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColumnHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 设置频道内容和两边的阴影
     */
    public void setParam(Activity activity, int screenWidth, View columnContentLayout, ImageView leftShade,
            ImageView rightShade, View moreColumnLayout, View columnsLayout) {
        // Used as the visible width only while this view has not been laid out and getWidth() is
        // still 0.
        mScreenWidth = screenWidth;
        mColumnContentLayout = columnContentLayout;
        mLeftShadeImg = leftShade;
        mRightShadeImg = rightShade;

        updateShade();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Widths are only known after layout, so the shade state is recomputed here as well as on
        // scroll.
        updateShade();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateShade();
    }

    private void updateShade() {
        if (mColumnContentLayout == null || mLeftShadeImg == null || mRightShadeImg == null) {
            return;
        }
        int visibleWidth = getWidth() > 0 ? getWidth() : mScreenWidth;
        int scrollX = getScrollX();

        // Example: visible width 400 and content 1000; scrollX 0 shows only the right shade,
        // scrollX 300 shows both, and scrollX 600 reaches 600 + 400 >= 1000 and shows only the
        // left shade.
        if (mColumnContentLayout.getWidth() <= visibleWidth) {
            mLeftShadeImg.setVisibility(View.GONE);
            mRightShadeImg.setVisibility(View.GONE);
        } else if (scrollX <= 0) {
            mLeftShadeImg.setVisibility(View.GONE);
            mRightShadeImg.setVisibility(View.VISIBLE);
        } else if (scrollX + visibleWidth >= mColumnContentLayout.getWidth()) {
            mLeftShadeImg.setVisibility(View.VISIBLE);
            mRightShadeImg.setVisibility(View.GONE);
        } else {
            mLeftShadeImg.setVisibility(View.VISIBLE);
            mRightShadeImg.setVisibility(View.VISIBLE);
        }
    }
}
