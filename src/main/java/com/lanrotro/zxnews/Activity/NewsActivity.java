/*
 * Builds the news screen: a horizontally scrolling row of channel tabs above a ViewPager with one
 * fragment per channel, kept in step both ways. onCreate runs initContent, initViews and
 * setChannelView in that order. Subclasses such as BigDataActivity override those steps and
 * newPage for other layouts, channel sources and page types. setChannelView fills the parallel
 * name and id lists, and showChannels rebuilds tabs and fragments from them. A tab click moves the
 * pager, and a page change highlights and centers its tab. The more button opens
 * ChannelManagerActivity, and its result triggers a rebuild.
 */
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
	/**
	 * Protected so subclasses can hide or rewire the button that opens channel management.
	 */
	protected LinearLayout mChannelMoreColumnLayout;
	private ImageView mChannelColumnShadeLeftImg;
	private ImageView mChannelColumnShadeRightImg;

	private ViewPager mViewPager;
	private FragmentPagerAdapter mAdapter;

	/**
	 * findChannelViews hands this same list object to mAdapter. initFragment refills it in place
	 * and then notifies the adapter.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Parallel with mChannelIds: the name and id at one index describe the same channel and the
	 * same page.
	 */
	protected List<String> mChannelNames = new ArrayList<String>();
	protected List<Integer> mChannelIds = new ArrayList<Integer>();

	protected ChannelManager mChannelManager;

	/**
	 * Index of the highlighted tab and current page. It is kept across rebuilds unless it falls
	 * outside the new channel count.
	 */
	private int mColumnSelectIndex = 0;
	private int mScreenWidth = 0;
	private int mItemWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before initViews, because findViewById finds the channel views only after the
		// content layout is added.
		initContent();

		mScreenWidth = BaseTools.getWindowsWidth(this);
		// One seventh of the screen per tab: a 1080 px wide screen gives 154 px tabs, plus 5 px
		// margins on each side.
		mItemWidth = mScreenWidth / 7;

		mChannelManager = new ChannelManager(this);

		initViews();

		// Needs mChannelManager and the views from initViews, so it runs last.
		setChannelView();
	}

	protected void initContent() {
		setActivityContentType(ACTIVITY_CONTENT_TYPE_NEWS);
		setTitleBarText(R.string.news);
		addContentView(R.layout.activity_news);
		showContentView();
	}

	protected void initViews() {
		findChannelViews(R.id.news_channel_column_view, R.id.news_channel_column_view_content,
				R.id.news_channel_column_layout, R.id.news_more_column_layout, R.id.news_channel_column_shade_left,
				R.id.news_channel_column_shade_right, R.id.news_viewPager);

		mChannelMoreColumnLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent_channel = new Intent(getApplicationContext(), ChannelManagerActivity.class);
				startActivityForResult(intent_channel, MainNewsFragment.CHANNELREQUEST);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
	}

	// 频道栏和页面（新闻与大数据布局的id不同）
	protected void findChannelViews(int columnView, int columnContent, int columns, int moreColumn, int shadeLeft,
									int shadeRight, int viewPager) {
		mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(columnView);
		mChannelColumnContentLayout = (LinearLayout) findViewById(columnContent);
		mChannelColumnsLayout = (RelativeLayout) findViewById(columns);
		mChannelMoreColumnLayout = (LinearLayout) findViewById(moreColumn);
		mChannelColumnShadeLeftImg = (ImageView) findViewById(shadeLeft);
		mChannelColumnShadeRightImg = (ImageView) findViewById(shadeRight);
		mViewPager = (ViewPager) findViewById(viewPager);

		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(pageListener);
	}

	protected void setChannelView() {
		List<ChannelEntity> userChannelList = mChannelManager.getSelectedChannelList();

		ZxnewsLog.d(TAG, "setChannelView channel count = " + userChannelList.size());

		mChannelNames.clear();
		mChannelIds.clear();
		for (ChannelEntity channel : userChannelList) {
			mChannelNames.add(channel.getName());
			mChannelIds.add(channel.getId());
		}

		showChannels();
	}

	protected void showChannels() {
		// If page 5 was selected and the new list has 3 channels, the selection resets to the
		// first channel.
		if (mColumnSelectIndex >= mChannelNames.size()) {
			mColumnSelectIndex = 0;
		}

		initTabColumn();

		initFragment();
	}

	private void initTabColumn() {
		mChannelColumnContentLayout.removeAllViews();

		int count = mChannelNames.size();

		mColumnHorizontalScrollView.setParam(this, mScreenWidth, mChannelColumnContentLayout, mChannelColumnShadeLeftImg, mChannelColumnShadeRightImg, mChannelMoreColumnLayout, mChannelColumnsLayout);

		for (int i = 0; i < count; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mItemWidth, LinearLayout.LayoutParams.MATCH_PARENT);

			params.leftMargin = 5;
			params.rightMargin = 5;

			ChannelItemView channelItemView = new ChannelItemView(this);

			channelItemView.setId(i);
			channelItemView.setChannelName(mChannelNames.get(i));

			if (mColumnSelectIndex == i) {
				channelItemView.setSelected(true);
			}

			channelItemView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Clears every other tab and selects the clicked one. setCurrentItem then
					// fires onPageSelected when the page actually changes, which runs selectTab.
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

			// Lines the tab's center up with the screen's center. Left 600 and width 154 on a 1080
			// px screen give 600 + 77 - 540 = 137.
			int scrollX = left + width / 2 - mScreenWidth / 2;

			mColumnHorizontalScrollView.smoothScrollTo(scrollX, 0);
		}

		for (int j = 0; j < mChannelColumnContentLayout.getChildCount(); j++) {
			mChannelColumnContentLayout.getChildAt(j).setSelected(j == tab_position);
		}
	}

	private void initFragment() {
		fragments.clear();

		for (int i = 0; i < mChannelNames.size(); i++) {
			Bundle data = new Bundle();

			data.putString("name", mChannelNames.get(i));
			data.putInt("classId", mChannelIds.get(i));

			// newPage chooses the fragment class for each channel. Every page gets its channel
			// name and id as the arguments "name" and "classId".
			Fragment fragment = newPage(mChannelNames.get(i));
			fragment.setArguments(data);

			fragments.add(fragment);
		}

		// Each fragment instance has its own item id in the adapter, so the pager creates the new
		// fragments instead of reusing old ones at the same positions.
		mAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(mColumnSelectIndex);
	}

	// 频道的页面
	protected Fragment newPage(String channelName) {
		return new TextNewsListFragment();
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

		// Rebuilds the tabs from the stored channels. If the manager closed through a channel tap,
		// the pager jumps to sel_position; otherwise it keeps its current, possibly clamped, page.
		if (requestCode == MainNewsFragment.CHANNELREQUEST && resultCode == MainNewsFragment.CHANNELRESULT) {
			setChannelView();

			int selectPosition = data == null ? -1 : data.getIntExtra("sel_position", -1);

			if (selectPosition != -1) {
				mViewPager.setCurrentItem(selectPosition);
			}
		}
	}
}
