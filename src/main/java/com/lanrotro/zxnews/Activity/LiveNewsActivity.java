/*
 * Hosts a two-page pager for one news item, a live list page and a chat room page, each given the
 * newsId from the launching intent. mCurrentTab keeps the tab headers and the pager in step: a tab
 * tap or a page swipe sets it, and refreshTabViews marks the matching header as selected. The add
 * button opens AddLiveActivity when a user is logged in and LoginActivity otherwise.
 * onActivityResult then refreshes the user state of both fragments after a login, or pulls fresh
 * list data after a live entry was added.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrotro.zxnews.Adapter.FragmentPagerAdapter;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Fragment.LiveChatRoomFragment;
import com.lanrotro.zxnews.Fragment.LiveListFragment;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;

public class LiveNewsActivity extends FragmentActivity implements View.OnClickListener {

    public final static String TAG = "LiveNewsActivity";

    /**
     * These indexes must match the order in which initFragment adds the pages, with the live list
     * first.
     */
    private static final int TAB_LIVE = 0;
    private static final int TAB_CHAT_ROOM = 1;
    /**
     * The login request uses the literal 5000 instead, both in onClick and in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_LIVE = 6000;

    private UserEntity mUser;

    //title
    private LinearLayout mTitleBackBtn;
    private LinearLayout mTitleAddBtn;

    //tabs
    private RelativeLayout mLiveTab;
    private RelativeLayout mChatRoomTab;
    private ViewPager mViewPager;

    private LiveListFragment mLiveListFragment;
    private LiveChatRoomFragment mLiveChatRoomFragment;
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    private int mCurrentTab = TAB_LIVE;
    /**
     * Stays -1 when the intent has no newsId extra, and is passed on unchanged to both fragments
     * and to AddLiveActivity.
     */
    private int mNewsId = -1;
    private String mStrTitle = "";
    private TextView mTitleTv;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);
        mUser = MyApplication.getInstance().getCurrentUser();

        Intent intent = getIntent();
        mNewsId = intent.getIntExtra("newsId", -1);
        mStrTitle = intent.getStringExtra("title");
        initViews();
        // Views must exist before initFragment, which uses mViewPager, and before refreshTabViews,
        // which selects the initial live tab.
        initFragment();
        refreshTabViews();
    }

    private void initViews() {
        mTitleBackBtn = (LinearLayout) findViewById(R.id.activity_live_title_back_btn);
        mTitleAddBtn = (LinearLayout) findViewById(R.id.activity_live_title_add_btn);
        mViewPager = (ViewPager) findViewById(R.id.activity_live_viewPager);
        mLiveTab = (RelativeLayout) findViewById(R.id.activity_live_live_tab);
        mChatRoomTab = (RelativeLayout) findViewById(R.id.activity_live_chat_room_tab);
        mTitleTv = (TextView) findViewById(R.id.activity_live_title_tv);


        mTitleTv.setText(mStrTitle);
        mTitleBackBtn.setOnClickListener(this);
        mTitleAddBtn.setOnClickListener(this);

        mLiveTab.setOnClickListener(this);
        mChatRoomTab.setOnClickListener(this);
        mTitleAddBtn.setVisibility(View.VISIBLE);
    }

    private void initFragment() {
        // Clearing first keeps a second call from appending duplicate pages.
        fragments.clear();

        Bundle liveData = new Bundle();
        liveData.putInt("newsId", mNewsId);

        mLiveListFragment = new LiveListFragment();
        mLiveListFragment.setArguments(liveData);
        fragments.add(mLiveListFragment);

        Bundle chatRoomData = new Bundle();
        chatRoomData.putInt("newsId", mNewsId);

        mLiveChatRoomFragment = new LiveChatRoomFragment();
        mLiveChatRoomFragment.setArguments(chatRoomData);
        fragments.add(mLiveChatRoomFragment);

        // Page positions follow the order of the list, live list at 0 and chat room at 1.
        FragmentPagerAdapter mAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), fragments);
        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(pageListener);
        mAdapter.notifyDataSetChanged();
    }

    public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            mViewPager.setCurrentItem(position);
            // Keeps mCurrentTab in step with swipes so the header highlight follows the visible
            // page.
            mCurrentTab = position;
            refreshTabViews();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private void refreshTabViews() {
        // Any value other than the two tab indexes leaves the header selection as it was.
        switch (mCurrentTab) {
            case TAB_LIVE:
                mLiveTab.setSelected(true);
                mChatRoomTab.setSelected(false);
                break;
            case TAB_CHAT_ROOM:
                mLiveTab.setSelected(false);
                mChatRoomTab.setSelected(true);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.activity_live_title_back_btn:
            finish();
            break;
            case R.id.activity_live_title_add_btn:
            // Reads the current user again, not mUser, so a login made after this screen opened is
            // seen.
            if (MyApplication.getInstance().getCurrentUser() != null) {
                Intent addIntent = new Intent();
                addIntent.setClass(this, AddLiveActivity.class);
                addIntent.putExtra("newsId", mNewsId);

                startActivityForResult(addIntent, REQUEST_CODE_ADD_LIVE);
            } else {
                Intent intent = new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivityForResult(intent, 5000);
            }
            break;
            case R.id.activity_live_live_tab:
            // State is set here directly as well as in the page listener, because no page-selected
            // callback fires when the tapped tab is already showing.
            mViewPager.setCurrentItem(TAB_LIVE);
            mCurrentTab = TAB_LIVE;
            refreshTabViews();
            break;
            case R.id.activity_live_chat_room_tab:
            mViewPager.setCurrentItem(TAB_CHAT_ROOM);
            mCurrentTab = TAB_CHAT_ROOM;
            refreshTabViews();
            break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        ZxnewsLog.d(TAG, "In onActivityResult requestCode = " + requestCode);
        // Cancelled results are ignored, so backing out of login or add changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {

                // After a login, both fragments reload the user so they can act for the logged-in
                // account.
                case 5000:
                if (mLiveChatRoomFragment != null) {
                    mLiveChatRoomFragment.refreshUserEntity();
                }

                if (mLiveListFragment != null) {
                    mLiveListFragment.refreshUserEntity();
                }
                break;

                case REQUEST_CODE_ADD_LIVE:
                if (mLiveListFragment != null) {
                    // After a live entry is added, the list refreshes as if pulled, so the new
                    // entry can appear.
                    mLiveListFragment.refreshDataByPull();
                }
                break;
            }
        }
    }
}
