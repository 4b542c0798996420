/*
 * Wraps the zoomable picture layout in a RelativeLayout filled to its size, usable from code or
 * XML, and hands its PhotoView to callers through getImgView so they can load the image.
 */
package com.lanrotro.zxnews.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.lanrotro.zxnews.Layout.AppLoadingViews.LoadingLayout;
import com.lanrotro.zxnews.Layout.PhotoView.PhotoView;
import com.lanrotro.zxnews.R;

/**
 * 可以放大缩小的ImageView
 */
public class PicDisplayView extends RelativeLayout {

	private PhotoView mImgView;
	private LoadingLayout mLoadingLayout;

	public PicDisplayView(Context context) {
		super(context);

		initViews(context);
	}

	public PicDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.view_pic_display, null);
		// Inflated without a parent, so full-size layout params are set before addView.
		v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mLoadingLayout = (LoadingLayout) v.findViewById(R.id.view_pic_display_loading_layout);
		mImgView = (PhotoView) v.findViewById(R.id.view_pic_display_img);

		addView(v);
	}

	public PhotoView getImgView() {
		return mImgView;
	}
}
