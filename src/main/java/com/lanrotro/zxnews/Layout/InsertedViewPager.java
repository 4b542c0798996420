/*
 * A ViewPager that takes every touch for itself and turns short, still touches into a single-tap
 * callback, passing all other gestures to the normal paging logic. onTouchEvent records position
 * and time on down and compares them on up; a match calls onSingleTouch, which forwards to the
 * listener if one is set.
 */
package com.lanrotro.zxnews.Layout;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class InsertedViewPager extends ViewPager {

	public static final String TAG = "InsertedViewPager";

	private long downTime;
	private long upTime;

	private PointF downP = new PointF();
	private PointF curP = new PointF();
	private PointF movingP = new PointF();

	private OnSingleTouchListener onSingleTouchListener;

	public InsertedViewPager(Context context) {
		super(context);
	}

	public InsertedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {

		// Intercepting every event means child pages never receive touches; taps reach them only
		// through the single-touch listener.
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		curP.x = event.getX();
		curP.y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downP.x = event.getX();
			downP.y = event.getY();
			downTime = System.currentTimeMillis();
		}
		if (event.getAction() == MotionEvent.ACTION_UP) {
			upTime = System.currentTimeMillis();
			// Tap rule: under 200 ms and under 8 pixels of travel on each axis; e.g. down at
			// (100,50) and up at (105,53) after 150 ms counts as a tap, and that up event is not
			// passed on to ViewPager.
			if (upTime - downTime < 200 && Math.abs(curP.x - downP.x) < 8 && Math.abs(curP.y - downP.y) < 8) {
				onSingleTouch();
				return true;
			}
		}

		return super.onTouchEvent(event);
	}

	public void onSingleTouch() {
		if (onSingleTouchListener != null) {
			onSingleTouchListener.onSingleTouch();
		}
	}

	public void setOnSingleTouchListener(OnSingleTouchListener onSingleTouchListener) {
		this.onSingleTouchListener = onSingleTouchListener;
	}

	public interface OnSingleTouchListener {
		public void onSingleTouch();
	}
}
