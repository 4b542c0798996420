/*
 * Calls the activity's doBack(null) on a fling that is mostly to the right. Any other fling
 * returns false and is left to the detector's owner.
 */
package com.lanrotro.zxnews.Listener;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lanrotro.zxnews.Activity.BaseActivity;

/**
 * 右滑返回手势：只有向右的快速滑动才处理，其他触摸都不拦截
 */
public class BackGestureListener extends GestureDetector.SimpleOnGestureListener {

    // 最小水平滑动距离和速度（像素）
    private static final int MIN_DISTANCE = 120;
    private static final int MIN_VELOCITY = 200;

    private BaseActivity mActivity;

    public BackGestureListener(BaseActivity activity) {
        mActivity = activity;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Either event may be null, and such a fling is ignored.
        if (e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // The fling must move right by more than 120 px, move sideways more than twice as far as
        // it moves vertically, and be faster than 200 px/s horizontally. For example, dx 150 and
        // dy 60 at speed 300 goes back, while dy 80 fails because 150 is not greater than 160. A
        // leftward fling always fails because dx is negative.
        if (dx > MIN_DISTANCE && Math.abs(dx) > Math.abs(dy) * 2 && Math.abs(velocityX) > MIN_VELOCITY) {
            mActivity.doBack(null);
            return true;
        }
        return false;
    }
}
