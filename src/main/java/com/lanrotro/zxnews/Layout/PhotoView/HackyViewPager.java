/*
 * ViewPager subclass whose two touch entry points swallow IllegalArgumentException and report the
 * event as not handled.
 */
package com.lanrotro.zxnews.Layout.PhotoView;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 多点缩放图片时ViewPager会抛出IllegalArgumentException(pointerIndex out of range)，这里捕获掉
 */
public class HackyViewPager extends ViewPager {

    public static final String TAG = "HackyViewPager";

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // Returning false means the pager does not intercept, so the event keeps going to the
            // child view.
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The failed event counts as unhandled instead of ending touch dispatch with an
            // exception.
            return false;
        }
    }
}
