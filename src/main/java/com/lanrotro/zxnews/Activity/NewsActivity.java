package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanrotro.zxnews.Adapter.FragmentPagerAdapter;
import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Fragment.MainNewsFragment;
import com.lanrotro.zxnews.Fragment.TextNewsListFragment;
import com.lanrotro.zxnews.Layout.ChannelItemView;
import com.lanrotro.zxnews.Layout.ColumnHorizontalScrollView;
import com.lanrotro.zxnews.Manager.ChannelManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.BaseTools;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 新闻Activity（侧边栏）
 */
public class NewsActivity extends BaseDrawerActivity {
	public static final String TAG = "NewsActivity";

	private ColumnHorizontalScrollView mColumnHorizontalScrollView;
	private LinearLayout mChannelColumnContentLayout;
	private RelativeLayout mChannelColumnsLayout;
	private LinearLayout mChannelMoreColumnLayout;
	private ImageView mChannelColumnShadeLeftImg;
	private ImageView mChannelColumnShadeRightImg;

	private ViewPager mViewPager;
	private FragmentPagerAdapter mAdapter;

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private List<ChannelEntity> userChannelList = new ArrayList<ChannelEntity>();

	private ChannelManager mChannelManager;

	private int mColumnSelectIndex = 0;
	private int mScreenWidth = 0;
	private int mItemWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityContentType(ACTIVITY_CONTENT_TYPE_NEWS);
		setTitleBarText(R.string.news);
		addContentView(R.layout.activity_news);
		showContentView();

		mScreenWidth = BaseTools.getWindowsWidth(this);
		mItemWidth = mScreenWidth / 7;

		mChannelManager = new ChannelManager(this);

		initViews();

		setChannelView();
	}

	private void initViews() {
		mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(R.id.news_channel_column_view);
		mChannelColumnContentLayout = (LinearLayout) findViewById(R.id.news_channel_column_view_content);
		mChannelColumnsLayout = (RelativeLayout) findViewById(R.id.news_channel_column_layout);
		mChannelMoreColumnLayout = (LinearLayout) findViewById(R.id.news_more_column_layout);
		mChannelColumnShadeLeftImg = (ImageView) findViewById(R.id.news_channel_column_shade_left);
		mChannelColumnShadeRightImg = (ImageView) findViewById(R.id.news_channel_column_shade_right);
		mViewPager = (ViewPager) findViewById(R.id.news_viewPager);

		mChannelMoreColumnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent_channel = new Intent(getApplicationContext(), ChannelManagerActivity.class);
				startActivityForResult(intent_channel, MainNewsFragment.CHANNELREQUEST);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});

		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(pageListener);
	}

	private void setChannelView() {
		userChannelList = mChannelManager.getSelectedChannelList();

		ZxnewsLog.d(TAG, "setChannelView channel count = " + userChannelList.size());

		if (mColumnSelectIndex >= userChannelList.size()) {
			mColumnSelectIndex = 0;
		}

		initTabColumn();

		initFragment();
	}

	private void initTabColumn() {
		mChannelColumnContentLayout.removeAllViews();

		int count = userChannelList.size();

		mColumnHorizontalScrollView.setParam(this, mScreenWidth, mChannelColumnContentLayout, mChannelColumnShadeLeftImg, mChannelColumnShadeRightImg, mChannelMoreColumnLayout, mChannelColumnsLayout);

		for (int i = 0; i < count; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mItemWidth, LinearLayout.LayoutParams.MATCH_PARENT);

			params.leftMargin = 5;
			params.rightMargin = 5;

			ChannelItemView channelItemView = new ChannelItemView(this);

			channelItemView.setId(i);
			channelItemView.setChannelName(userChannelList.get(i).getName());

			if (mColumnSelectIndex == i) {
				channelItemView.setSelected(true);
			}

			channelItemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					for (int i = 0; i < mChannelColumnContentLayout.getChildCount(); i++) {
						View localView = mChannelColumnContentLayout.getChildAt(i);

						if (localView != v) {
							localView.setSelected(false);
						} else {
							localView.setSelected(true);
							mViewPager.setCurrentItem(i);
						}
					}
				}
			});

			mChannelColumnContentLayout.addView(channelItemView, i, params);
		}
	}

	private void selectTab(int tab_position) {
		mColumnSelectIndex = tab_position;

		View checkView = mChannelColumnContentLayout.getChildAt(tab_position);

		if (checkView != null) {
			int width = checkView.getMeasuredWidth();
			int left = checkView.getLeft();

			int scrollX = left + width / 2 - mScreenWidth / 2;

			mColumnHorizontalScrollView.smoothScrollTo(scrollX, 0);
		}

		for (int j = 0; j < mChannelColumnContentLayout.getChildCount(); j++) {
			mChannelColumnContentLayout.getChildAt(j).setSelected(j == tab_position);
		}
	}

	private void initFragment() {
		fragments.clear();

		for (int i = 0; i < userChannelList.size(); i++) {
			Bundle data = new Bundle();

			data.putString("name", userChannelList.get(i).getName());
			data.putInt("classId", userChannelList.get(i).getId());

			TextNewsListFragment textNewsListFragment = new TextNewsListFragment();
			textNewsListFragment.setArguments(data);

			fragments.add(textNewsListFragment);
		}

		mAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(mColumnSelectIndex);
	}

	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			selectTab(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == MainNewsFragment.CHANNELREQUEST && resultCode == MainNewsFragment.CHANNELRESULT) {
			setChannelView();

			int selectPosition = data == null ? -1 : data.getIntExtra("sel_position", -1);

			if (selectPosition != -1) {
				mViewPager.setCurrentItem(selectPosition);
			}
		}
	}
}
