package com.lanrotro.zxnews.Activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanrotro.zxnews.Adapter.FragmentPagerAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Bean.BdChannelEntity;
import com.lanrotro.zxnews.Fragment.BigDataGridFragment;
import com.lanrotro.zxnews.Fragment.BigDataListFragment;
import com.lanrotro.zxnews.Layout.ChannelItemView;
import com.lanrotro.zxnews.Layout.ColumnHorizontalScrollView;
import com.lanrotro.zxnews.Manager.ChannelManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.BaseTools;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 大数据Activity
 */
public class BigDataActivity extends BaseDrawerActivity {
	public static final String TAG = "BigDataActivity";

	private ColumnHorizontalScrollView mColumnHorizontalScrollView;
	private LinearLayout mChannelColumnContentLayout;
	private RelativeLayout mChannelColumnsLayout;
	private LinearLayout mChannelMoreColumnLayout;
	private ImageView mChannelColumnShadeLeftImg;
	private ImageView mChannelColumnShadeRightImg;

	private ViewPager mViewPager;
	private FragmentPagerAdapter mAdapter;

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	private List<BdChannelEntity> mBdChannelList = new ArrayList<BdChannelEntity>();

	private ChannelManager mChannelManager;

	private int mColumnSelectIndex = 0;
	private int mScreenWidth = 0;
	private int mItemWidth = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityContentType(ACTIVITY_CONTENT_TYPE_BIG_DATA);
		setTitleBarText(R.string.big_data);
		addContentView(R.layout.activity_big_data);

		mScreenWidth = BaseTools.getWindowsWidth(this);
		mItemWidth = mScreenWidth / 7;

		mChannelManager = new ChannelManager(this);

		initViews();

		setChannelView();

		loadChannels();
	}

	private void initViews() {
		mColumnHorizontalScrollView = (ColumnHorizontalScrollView) findViewById(R.id.big_data_channel_column_view);
		mChannelColumnContentLayout = (LinearLayout) findViewById(R.id.big_data_channel_column_view_content);
		mChannelColumnsLayout = (RelativeLayout) findViewById(R.id.big_data_channel_column_layout);
		mChannelMoreColumnLayout = (LinearLayout) findViewById(R.id.big_data_more_column_layout);
		mChannelColumnShadeLeftImg = (ImageView) findViewById(R.id.big_data_channel_column_shade_left);
		mChannelColumnShadeRightImg = (ImageView) findViewById(R.id.big_data_channel_column_shade_right);
		mViewPager = (ViewPager) findViewById(R.id.big_data_viewPager);

		// 大数据频道不能管理
		mChannelMoreColumnLayout.setVisibility(View.GONE);

		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(pageListener);
	}

	private void setChannelView() {
		mBdChannelList = mChannelManager.getBdChannelList();

		if (mBdChannelList.size() > 0) {
			showContentView();
		} else {
			showLoadingView();
		}

		if (mColumnSelectIndex >= mBdChannelList.size()) {
			mColumnSelectIndex = 0;
		}

		initTabColumn();

		initFragment();
	}

	private void initTabColumn() {
		mChannelColumnContentLayout.removeAllViews();

		int count = mBdChannelList.size();

		mColumnHorizontalScrollView.setParam(this, mScreenWidth, mChannelColumnContentLayout, mChannelColumnShadeLeftImg, mChannelColumnShadeRightImg, mChannelMoreColumnLayout, mChannelColumnsLayout);

		for (int i = 0; i < count; i++) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mItemWidth, LinearLayout.LayoutParams.MATCH_PARENT);

			params.leftMargin = 5;
			params.rightMargin = 5;

			ChannelItemView channelItemView = new ChannelItemView(this);

			channelItemView.setId(i);
			channelItemView.setChannelName(mBdChannelList.get(i).getTitle());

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

		// 分类接口不带类型：名称含“书”的是图书频道，用九宫格（点开图集），其余用列表
		for (int i = 0; i < mBdChannelList.size(); i++) {
			Bundle data = new Bundle();

			data.putString("name", mBdChannelList.get(i).getTitle());
			data.putInt("classId", mBdChannelList.get(i).getClassId());

			Fragment fragment;
			if (mBdChannelList.get(i).getTitle().contains("书")) {
				fragment = new BigDataGridFragment();
			} else {
				fragment = new BigDataListFragment();
			}
			fragment.setArguments(data);

			fragments.add(fragment);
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

	/**
	 * 从服务器获取大数据频道，有变化时保存并刷新
	 */
	private void loadChannels() {
		FinalHttp fh = new FinalHttp();

		String url = "http://content-backend.example/?m=news&a=bigdata_category";

		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "loadChannels onStart");
			}

			@Override
			public void onSuccess(Object o) {
				String content = o.toString();

				ZxnewsLog.d(TAG, "loadChannels onSuccess content = " + content);

				try {
					JSONArray jsonArray = new JSONArray(content);

					List<BdChannelEntity> list = new ArrayList<BdChannelEntity>();

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);

						BdChannelEntity bdChannelEntity = new BdChannelEntity();
						bdChannelEntity.setClassId(jsonObject.getInt("class_id"));
						bdChannelEntity.setTitle(jsonObject.getString("title"));
						bdChannelEntity.setOrderId(i);

						list.add(bdChannelEntity);
					}

					if (list.size() > 0 && isChannelListChanged(list)) {
						mChannelManager.clearBdChannels();
						mChannelManager.insertBdChannelListToDb(list);

						setChannelView();
					} else if (mBdChannelList.size() == 0) {
						showLoadEmptyView();
					}
				} catch (JSONException e) {
					e.printStackTrace();

					if (mBdChannelList.size() == 0) {
						showLoadFailView();
					}
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loadChannels onFailure strMsg = " + strMsg);

				if (mBdChannelList.size() == 0) {
					showLoadFailView();
				}
			}
		});
	}

	private boolean isChannelListChanged(List<BdChannelEntity> list) {
		if (list.size() != mBdChannelList.size()) {
			return true;
		}

		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getClassId() != mBdChannelList.get(i).getClassId()
					|| !list.get(i).getTitle().equals(mBdChannelList.get(i).getTitle())) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onReloadButtonClick() {
		showLoadingView();

		loadChannels();
	}
}
