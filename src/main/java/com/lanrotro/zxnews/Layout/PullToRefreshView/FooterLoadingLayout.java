/*
 * Builds the footer shown under a list while more rows load. It inflates a layout into this frame,
 * and the owning list calls setState whenever the load state changes, which sets the spinner's
 * visibility and the hint text.
 */
package com.lanrotro.zxnews.Layout.PullToRefreshView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrotro.zxnews.R;

/**
 * 上拉加载的尾部，ListView滚动加载也用它
 */
class FooterLoadingLayout extends FrameLayout {

    private ProgressBar mProgressBar;
    private TextView mHintTv;

    FooterLoadingLayout(Context context) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params set on the next line are the ones this
        // frame uses: full width, with height wrapped to the content.
        View v = layoutInflater.inflate(R.layout.pull_to_load_footer, null);
        v.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mProgressBar = (ProgressBar) v.findViewById(R.id.pull_to_load_footer_loading_img);
        mHintTv = (TextView) v.findViewById(R.id.pull_to_load_footer_hint_textview);

        addView(v);
    }

    /**
     * The spinner is shown only in REFRESHING and is GONE in every other state. RESET and any
     * state not listed fall to the default hint, and REFRESHING reuses the header's loading
     * string.
     */
    void setState(PullToRefreshBase.State state) {
        mProgressBar.setVisibility(state == PullToRefreshBase.State.REFRESHING ? View.VISIBLE : View.GONE);

        switch (state) {
        case RELEASE_TO_REFRESH:
            mHintTv.setText(R.string.pull_to_refresh_footer_hint_ready);
            break;
        case REFRESHING:
            mHintTv.setText(R.string.pull_to_refresh_header_hint_loading);
            break;
        case NO_MORE_DATA:
            mHintTv.setText(R.string.pull_to_refresh_no_more_data);
            break;
        default:
            mHintTv.setText(R.string.pull_to_refresh_header_hint_normal2);
            break;
        }
    }
}
