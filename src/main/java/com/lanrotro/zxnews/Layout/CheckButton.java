/*
 * A two-image toggle: the layout holds an unchecked and a checked image, and setupViews makes
 * exactly one of them visible. mIsChecked is the only state. setChecked stores it and reapplies
 * the visibility, and the constructors apply it once so a new button shows unchecked. No click
 * handling is attached here, so callers change the state themselves.
 */
package com.lanrotro.zxnews.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lanrotro.zxnews.R;

/**
 * 按钮是否处于选中状态
 */
public class CheckButton extends RelativeLayout {

    private ImageView mUnCheckedImg;
    private ImageView mCheckedImg;

    private boolean mIsChecked = false;

    private Context mContext;
    private LayoutInflater mInflater;

    public CheckButton(Context context) {
        super(context);
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initViews();
        setupViews();
    }

    public CheckButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        initViews();
        setupViews();
    }

    private void initViews() {
        View v = mInflater.inflate(R.layout.view_check_button, null);

        mUnCheckedImg = (ImageView) v.findViewById(R.id.view_check_button_unCheck_img);
        mCheckedImg = (ImageView) v.findViewById(R.id.view_check_button_check_img);

        // Wrap content keeps the button the size of its images.
        v.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(v);
    }

    private void setupViews() {
        if (mIsChecked) {
            mUnCheckedImg.setVisibility(View.GONE);
            mCheckedImg.setVisibility(View.VISIBLE);
        } else {
            mUnCheckedImg.setVisibility(View.VISIBLE);
            mCheckedImg.setVisibility(View.GONE);
        }
    }

    /**
     * Changes only which image shows; no listener is notified.
     */
    public void setChecked(boolean isChecked) {
        mIsChecked = isChecked;
        setupViews();
    }

    public boolean isChecked() {
        return mIsChecked;
    }
}
