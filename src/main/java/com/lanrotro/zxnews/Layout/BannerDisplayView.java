/*
 * Wraps the banner layout in a RelativeLayout so it can be built from code or XML. Both
 * constructors inflate the same child, stretch it to fill this view, and keep references to its
 * image and loading views; callers put the banner picture in through getImgView.
 */
package com.lanrotro.zxnews.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanrotro.zxnews.Layout.AppLoadingViews.LoadingLayout;
import com.lanrotro.zxnews.R;

/**
 * 广告展示View
 */
public class BannerDisplayView extends RelativeLayout {

    private ImageView mImgView;
    private LoadingLayout mLoadingLayout;

    public BannerDisplayView(Context context) {
        super(context);

        initViews(context);
    }

    public BannerDisplayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so full-size layout params are set by hand before addView.
        View v = layoutInflater.inflate(R.layout.view_banner_display, null);
        v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        mLoadingLayout = (LoadingLayout) v.findViewById(R.id.view_banner_display_loading_layout);
        mImgView = (ImageView) v.findViewById(R.id.view_banner_display_img);

        addView(v);
    }

    public ImageView getImgView() {
        return mImgView;
    }
}
