/*
 * Builds the header shown above pulled content. The constructor inflates the layout once and keeps
 * references to its parts. setState then turns a pull-to-refresh state into visibility, arrow
 * rotation and hint text. setLastUpdatedLabel fills in the time row and reveals it, and it can be
 * called in any state.
 */
package com.lanrotro.zxnews.Layout.PullToRefreshView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanrotro.zxnews.R;

/**
 * 下拉刷新的头部
 */
class HeaderLoadingLayout extends FrameLayout {

    private View mContentLayout;
    private ImageView mArrowImg;
    private ProgressBar mProgressBar;
    private TextView mHintTv;
    private TextView mTimeLabelTv;
    private TextView mTimeTv;
    private TextView mDoneTv;

    HeaderLoadingLayout(Context context) {
        super(context);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = layoutInflater.inflate(R.layout.pull_to_refresh_header, null);
        v.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mContentLayout = v.findViewById(R.id.pull_to_refresh_header_content);
        mArrowImg = (ImageView) v.findViewById(R.id.pull_to_refresh_header_arrow);
        mProgressBar = (ProgressBar) v.findViewById(R.id.pull_to_refresh_header_progressbar);
        mHintTv = (TextView) v.findViewById(R.id.pull_to_refresh_header_hint_textview);
        mTimeLabelTv = (TextView) v.findViewById(R.id.pull_to_refresh_last_update_time_text);
        mTimeTv = (TextView) v.findViewById(R.id.pull_to_refresh_header_time);
        mDoneTv = (TextView) v.findViewById(R.id.pull_to_refresh_header_done_textview);

        addView(v);
    }

    /**
     * Until this is first called, the time label and value keep the visibility from the inflated
     * layout. After a call, both stay visible because nothing here hides them again.
     */
    void setLastUpdatedLabel(CharSequence label) {
        mTimeTv.setText(label);
        mTimeLabelTv.setVisibility(View.VISIBLE);
        mTimeTv.setVisibility(View.VISIBLE);
    }

    void setState(PullToRefreshBase.State state) {
        // COMPLETE hides the content with INVISIBLE rather than GONE, so the content keeps its
        // space while the done text is shown instead.
        mContentLayout.setVisibility(state == PullToRefreshBase.State.COMPLETE ? View.INVISIBLE : View.VISIBLE);
        mDoneTv.setVisibility(state == PullToRefreshBase.State.COMPLETE ? View.VISIBLE : View.GONE);
        // The arrow and the spinner trade places with INVISIBLE, so each keeps its space while
        // hidden. Only REFRESHING shows the spinner.
        mArrowImg.setVisibility(state == PullToRefreshBase.State.REFRESHING ? View.INVISIBLE : View.VISIBLE);
        mProgressBar.setVisibility(state == PullToRefreshBase.State.REFRESHING ? View.VISIBLE : View.INVISIBLE);
        // The arrow is flipped 180 degrees only in RELEASE_TO_REFRESH. Every other state sets it
        // back to 0, so it turns back if the user pulls less again.
        mArrowImg.setRotation(state == PullToRefreshBase.State.RELEASE_TO_REFRESH ? 180 : 0);

        switch (state) {
        case RELEASE_TO_REFRESH:
            mHintTv.setText(R.string.pull_to_refresh_header_hint_ready);
            break;
        case REFRESHING:
            mHintTv.setText(R.string.pull_to_refresh_header_hint_loading);
            break;
        // COMPLETE leaves the hint text unchanged, because the content that holds it is hidden in
        // that state.
        case COMPLETE:
            break;
        default:
            mHintTv.setText(R.string.pull_to_refresh_header_hint_normal);
            break;
        }
    }
}
