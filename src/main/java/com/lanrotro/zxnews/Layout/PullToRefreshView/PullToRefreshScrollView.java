package com.lanrotro.zxnews.Layout.PullToRefreshView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * 下拉刷新的ScrollView，内容由调用者addView到getRefreshableView()
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        // The pull-down can start only when the scroll view is at its top.
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        ScrollView scrollView = getRefreshableView();
        View child = scrollView.getChildAt(0);
        if (child != null) {
            // The scroll view is at its bottom once scrollY reaches the child height minus the
            // view height; for example, a 1000 px child in an 800 px view needs scrollY ≥ 200.
            // With no child it never loads.
            return scrollView.getScrollY() >= child.getHeight() - scrollView.getHeight();
        }
        return false;
    }
}
