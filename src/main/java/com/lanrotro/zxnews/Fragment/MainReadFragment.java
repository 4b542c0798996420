/*
 * Hosts two child pages in a ViewPager, with two tab labels and an add button above them. Tapping
 * a tab or swiping both end in onPageSelected, which stores the position in mCurrentTab and
 * restyles the tabs from it. The add button opens SubSquareActivity through the host activity, so
 * that activity must hand results back through doActivityResult, which passes each one to both
 * children. onAttach stores the host first, and initViews runs later from onActivityCreated, once
 * the inflated view exists.
 */
package com.lanrotro.zxnews.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.SubSquareActivity;
import com.lanrotro.zxnews.Adapter.FragmentPagerAdapter;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;

/**
 * 阅读页：我的订阅 + 推荐阅读
 */
public class MainReadFragment extends Fragment {
    public static final String TAG = "MainReadFragment";

    /**
     * Tab constants double as ViewPager positions, which holds only because the fragments are
     * added in this same order in initViews.
     */
    private static final int TAB_MY_SUBSCRIPTION = 0;
    private static final int TAB_RECOMMEND = 1;

    /**
     * Request code for the screen opened by the add button; its result arrives at the host
     * activity, not at this fragment.
     */
    private static final int REQUEST_CODE_SUB_SQUARE = 3001;

    private MainTabActivity mActivity;

    private TextView mMySubscriptionTab;
    private TextView mRecommendTab;
    private View mTitleAddBtn;
    private ViewPager mViewPager;

    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
    private MySubscriptionFragment mMySubscriptionFragment;
    private RecommendReadFragment mRecommendReadFragment;

    private int mCurrentTab = TAB_MY_SUBSCRIPTION;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ZxnewsLog.d(TAG, "In onAttach");
        // The cast throws ClassCastException if the fragment is attached to any activity other
        // than MainTabActivity.
        mActivity = (MainTabActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG, "In onCreateView");
        return inflater.inflate(R.layout.fragment_main_read, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ZxnewsLog.d(TAG, "In onActivityCreated");
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout, which initViews searches by id.
        initViews();
    }

    private void initViews() {
        mMySubscriptionTab = (TextView) getView().findViewById(R.id.fragment_main_read_tab_my_subscription_tv);
        mRecommendTab = (TextView) getView().findViewById(R.id.fragment_main_read_tab_recommend_tv);
        mTitleAddBtn = getView().findViewById(R.id.fragment_main_read_title_add);
        mViewPager = (ViewPager) getView().findViewById(R.id.fragment_main_read_view_pager);

        mMySubscriptionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(TAB_MY_SUBSCRIPTION);
            }
        });

        mRecommendTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(TAB_RECOMMEND);
            }
        });

        // 订阅广场，经MainTabActivity返回结果后刷新我的订阅
        mTitleAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SubSquareActivity.class);
                // Started from the activity rather than the fragment, so the activity's
                // onActivityResult receives the result and must forward it through
                // doActivityResult for the children to see it.
                mActivity.startActivityForResult(intent, REQUEST_CODE_SUB_SQUARE);
            }
        });

        mMySubscriptionFragment = new MySubscriptionFragment();
        mRecommendReadFragment = new RecommendReadFragment();
        // fragments is a field, so clearing it keeps a second initViews call, such as after the
        // view is recreated, from leaving four pages in the list.
        fragments.clear();
        fragments.add(mMySubscriptionFragment);
        fragments.add(mRecommendReadFragment);

        // The child fragment manager makes the two pages nested fragments owned by this one.
        FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager(), fragments);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(pageListener);

        refreshTabViews();
    }

    private void refreshTabViews() {
        mMySubscriptionTab.setSelected(mCurrentTab == TAB_MY_SUBSCRIPTION);
        mRecommendTab.setSelected(mCurrentTab == TAB_RECOMMEND);

        mMySubscriptionTab.setTextColor(mCurrentTab == TAB_MY_SUBSCRIPTION ? Color.WHITE : 0xFFB8E6CC);
        mRecommendTab.setTextColor(mCurrentTab == TAB_RECOMMEND ? Color.WHITE : 0xFFB8E6CC);
    }

    public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // position is stored as the tab index directly: 0 selects the first tab and 1 the
            // second.
            mCurrentTab = position;
            refreshTabViews();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public void refreshUserLoginStatus() {
        // Null until initViews has run, in which case the call is skipped.
        if (mMySubscriptionFragment != null) {
            mMySubscriptionFragment.refreshUserLoginStatus();
        }
    }

    /**
     * No requestCode filtering happens here: both children receive every forwarded result, and a
     * child that is still null is skipped.
     */
    public void doActivityResult(int requestCode, int resultCode, Intent data) {
        ZxnewsLog.d(TAG, "doActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

        if (mMySubscriptionFragment != null) {
            mMySubscriptionFragment.doActivityResult(requestCode, resultCode, data);
        }

        if (mRecommendReadFragment != null) {
            mRecommendReadFragment.doActivityResult(requestCode, resultCode, data);
        }
    }
}
