/*
 * Centered container that, in both constructors, inflates one loading view from a layout resource
 * and adds it as its only child.
 */
package com.lanrotro.zxnews.Layout.AppLoadingViews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lanrotro.zxnews.R;

/**
 * 正在加载的提示View，进度圈只在显示时转动
 */
public class LoadingLayout extends LinearLayout {

    public LoadingLayout(Context context) {
        super(context);

        initViews(context);
    }

    public LoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context);
    }

    private void initViews(Context context) {
        // CENTER gravity keeps the wrap-sized child in the middle of the space this layout gets.
        setGravity(Gravity.CENTER);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root drops the XML root's layout params, so explicit WRAP_CONTENT
        // params are set right after.
        View v = layoutInflater.inflate(R.layout.view_loading, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(v);
    }
}
