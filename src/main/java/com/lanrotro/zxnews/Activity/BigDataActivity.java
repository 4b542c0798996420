/*
 * Shows big-data channels in the same tab bar and pager as the news screen. It reuses
 * NewsActivity's lifecycle but swaps in its own layout ids, channel source and page type.
 * super.onCreate first fills the tabs from the channels stored by ChannelManager. loadChannels
 * then fetches the list from the server and, when it differs from what is stored, replaces the
 * stored rows and rebuilds the tabs. The empty and fail views appear only while no stored channel
 * exists, so a cached list stays on screen when the fetch fails.
 */
package com.lanrotro.zxnews.Activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Bean.BdChannelEntity;
import com.lanrotro.zxnews.Fragment.BigDataGridFragment;
import com.lanrotro.zxnews.Fragment.BigDataListFragment;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 大数据Activity（频道栏和页面同新闻Activity）
 */
public class BigDataActivity extends NewsActivity {
	public static final String TAG = "BigDataActivity";

	/**
	 * Channels currently on screen. Each setChannelView call replaces this list, and
	 * isChannelListChanged compares fresh server data against it.
	 */
	private List<BdChannelEntity> mBdChannelList = new ArrayList<BdChannelEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate has already called setChannelView, so mBdChannelList holds the
		// stored channels by the time the response arrives.
		loadChannels();
	}

	@Override
	protected void initContent() {
		setActivityContentType(ACTIVITY_CONTENT_TYPE_BIG_DATA);
		setTitleBarText(R.string.big_data);
		addContentView(R.layout.activity_big_data);
	}

	@Override
	protected void initViews() {
		findChannelViews(R.id.big_data_channel_column_view, R.id.big_data_channel_column_view_content,
				R.id.big_data_channel_column_layout, R.id.big_data_more_column_layout,
				R.id.big_data_channel_column_shade_left, R.id.big_data_channel_column_shade_right,
				R.id.big_data_viewPager);

		// 大数据频道不能管理
		mChannelMoreColumnLayout.setVisibility(View.GONE);
	}

	@Override
	protected void setChannelView() {
		mBdChannelList = mChannelManager.getBdChannelList();

		// With no stored channel the loading view stays until loadChannels ends in content, the
		// empty view or the fail view.
		if (mBdChannelList.size() > 0) {
			showContentView();
		} else {
			showLoadingView();
		}

		mChannelNames.clear();
		mChannelIds.clear();
		for (BdChannelEntity channel : mBdChannelList) {
			mChannelNames.add(channel.getTitle());
			mChannelIds.add(channel.getClassId());
		}

		showChannels();
	}

	// 分类接口不带类型：名称含“书”的是图书频道，用九宫格（点开图集），其余用列表
	@Override
	protected Fragment newPage(String channelName) {
		if (channelName.contains("书")) {
			return new BigDataGridFragment();
		}
		return new BigDataListFragment();
	}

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
						// Order comes from the array index, so the first channel in the response
						// gets order 0.
						bdChannelEntity.setOrderId(i);

						list.add(bdChannelEntity);
					}

					// An empty response never clears the stored channels; it only shows the empty
					// view when nothing is stored.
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

	/**
	 * The comparison depends on order. Stored [{1,"A"},{2,"B"}] against a response of
	 * [{2,"B"},{1,"A"}] counts as changed, even though the same channels are present.
	 */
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
		// Shows the loading view again while the request is repeated; a failure with nothing
		// stored brings the fail view back.
		showLoadingView();

		loadChannels();
	}
}
