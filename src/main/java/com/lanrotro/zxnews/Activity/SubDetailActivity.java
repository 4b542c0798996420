/*
 * Shows the detail page of one subscription source: a header with its icon, name, intro,
 * subscriber count and a subscribe toggle, above a pull-to-refresh list of its articles. loadData
 * fetches one page from the details endpoint, parses the JSON into mSubGroup and mSubItemList, and
 * posts a message to mHandler, which refreshes the adapter, header and refresh widgets, or rolls
 * paging back. Pull-down resets currentPage to 1 and pull-up advances it, and both set
 * mCurrentLoadType before each request. The toggle calls the add or cancel endpoint, or sends a
 * user who is not logged in to LoginActivity with request code 5000. Any server reply to those
 * calls, or a completed login, sets mHasModify, so leaving the page returns RESULT_OK.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Adapter.SubItemListAdapter;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.SubGroupEntity;
import com.lanrotro.zxnews.Bean.SubItemEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshListView;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.DataTools;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订阅详情页
 * 
 */
public class SubDetailActivity extends BaseActivity {
	public static final String TAG = "SubDetailActivity";
	
	/**
	 * Message codes handled by mHandler; the network callbacks report results only by sending
	 * these codes.
	 */
	private static final int MSG_ID_LOAD_FINISH = 0;
	private static final int MSG_ID_LOAD_FAIL = 1;
	private static final int MSG_ID_RELOAD = 2;
	private static final int MSG_ID_LOAD_RESULT_EMPTY = 3;
	
	/**
	 * ADD appends the next page; ALL and ALL_PULL replace the list, and only ALL shows the
	 * full-screen loading view.
	 */
	private static final int LOAD_TYPE_ADD = 0;
	private static final int LOAD_TYPE_ALL = 1;
	private static final int LOAD_TYPE_ALL_PULL = 2;
	
	public static final int MODIFY_REQUEST = 3001;
	
	/**
	 * Subscription source id from the "id" extra; it stays -1 if the extra is absent, and it goes
	 * into every request URL.
	 */
	private int mId = -1;
	
	/**
	 * Page size sent as the num segment, with currentPage as the p segment; for example, the
	 * second pull-up requests page 3 with 20 items.
	 */
	private int searchSize = 20;
	private boolean isPage = false;
	private int currentPage = 1;
	private int mCurrentLoadType = LOAD_TYPE_ALL;
	
	// Layout
	private ImageView mIconImg = null;
	private TextView mNameTv = null;
	private TextView mDescTv = null;
	private LinearLayout mOperationBackBtn = null;
	private LinearLayout mOperationSubBtn = null;
	private TextView mSubStateTv = null;
	private TextView mSubNumTv = null;
	
	private PullToRefreshListView mPullToRefreshListView = null;
	private ListView mListView = null;
	private SubItemListAdapter mAdapter = null;
	
	// 订阅项
	private ArrayList<SubItemEntity> mSubItemList = new ArrayList<SubItemEntity>();
	private SubGroupEntity mSubGroup = null;
	
	private FinalBitmap fb = null;

	/**
	 * Set after a subscribe or unsubscribe reply or a successful login; it decides whether
	 * RESULT_OK is returned when the page closes.
	 */
	private boolean mHasModify = false;
	
	private UserEntity mUser = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getIntExtra("id", -1);
		// mUser must be read before initViews, because initViews starts loadData, and the URL
		// includes the user id only when a user is logged in.
		mUser = MyApplication.getInstance().getCurrentUser();
		fb = FinalBitmap.create(this);
		fb.configLoadingImage(R.drawable.bg_white);
		fb.configLoadfailImage(R.drawable.bg_white);
		
		initViews();
	}
	
	private void initViews() {
		addContentView(R.layout.activity_sub_detail);
		hideTitle(true);
		
		mIconImg = (ImageView) findViewById(R.id.activity_sub_detail_icon_img);
		mNameTv = (TextView) findViewById(R.id.activity_sub_detail_name_tv);
		mDescTv = (TextView) findViewById(R.id.activity_sub_detail_desc_tv);
		mOperationBackBtn = (LinearLayout) findViewById(R.id.activity_sub_detail_back_btn);
		mOperationSubBtn = (LinearLayout) findViewById(R.id.activity_sub_detail_sub_btn);
		mSubStateTv = (TextView) findViewById(R.id.activity_sub_detail_sub_state_tv);
		mSubNumTv = (TextView) findViewById(R.id.activity_sub_detail_num_tv);
		mOperationBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mHasModify) {
					setResult(RESULT_OK);
				}
				finish();
			}
		});
		mOperationSubBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mSubGroup is null until the first successful load, so taps before that do
				// nothing.
				if (mSubGroup != null) {
					if (mSubGroup.isSub()) {
						cancelSubscription();
					} else {
						addSubscription();
					}
				}
			}
		});
		
		mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.activity_sub_detail_pull_list_view);
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setCacheColorHint(getResources().getColor(R.color.list_view_hint));
		mListView.setDivider(getResources().getDrawable(R.color.list_view_divider_sub));
		// Converts a 10 dp gap between cards into pixels for this device.
		mListView.setDividerHeight(DataTools.dip2px(this, 10));
		mListView.setFooterDividersEnabled(false);
		// Only scroll-to-bottom loading is enabled, so onPullUpToRefresh fires when the list is
		// scrolled to its end.
		mPullToRefreshListView.setPullLoadEnabled(false);
		mPullToRefreshListView.setScrollLoadEnabled(true);
		mAdapter = new SubItemListAdapter(this, mSubItemList);
		mAdapter.setShowLeftBottomTv(SubItemListAdapter.SHOW_READ_COUNT);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(onSubItemClickListener);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				currentPage = 1;
				loadData(LOAD_TYPE_ALL_PULL);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// isPage is cleared here and set to true again only when this page returns items,
				// and the finish handler checks it.
				isPage = false;
				currentPage++;
				loadData(LOAD_TYPE_ADD);
			}
		});
		
		// The first load uses LOAD_TYPE_ALL, so the loading view covers the page until the first
		// response arrives.
		loadData(LOAD_TYPE_ALL);
		setLastUpdateTime();
	}
	
    @Override
	public void onBackPressed() {
		if (mHasModify) {
			setResult(RESULT_OK);
		}
		finish();
	}
	
	private void loadData(int loadType) {
		// The callbacks read this field, not a captured value, so they act on the type of the most
		// recent loadData call.
		mCurrentLoadType = loadType;
		FinalHttp fh = new FinalHttp();
		String url;
		if(mUser == null){//没登录
			url = "http://subscribe.example/mobile/interface/details/id/" + mId + "/p/" + currentPage + "/num/" + searchSize;
		} else {
			url = "http://subscribe.example/mobile/interface/details/id/" + mId + "/userid/" + mUser.getUserId() + "/p/" + currentPage + "/num/" + searchSize;
		}
		ZxnewsLog.d(TAG, "loadData URL = " + url);
		fh.get(url, new AjaxCallBack<Object>() {
			
			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "loadData onStart");
				if (mCurrentLoadType == LOAD_TYPE_ALL) {
					showLoadingView();
				}
			}

			@Override
			public void onSuccess(Object response) {
				String content = response.toString();
				ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);
				try  {
					// For full loads the old list is emptied before parsing, so a bad status or
					// malformed JSON leaves it empty.
					if (mCurrentLoadType == LOAD_TYPE_ALL || mCurrentLoadType == LOAD_TYPE_ALL_PULL) {
						mSubItemList.clear();
					}
					JSONObject wholeJsonObject = new JSONObject(content);
					// Any missing key below throws JSONException, which is reported through the
					// catch as a load failure.
					if (wholeJsonObject.getString("status").equals("success")) {
						mSubGroup = new SubGroupEntity();
						JSONObject dataObject = wholeJsonObject.getJSONObject("data");
						mSubGroup.setId(dataObject.getInt("subscribe_id"));
						mSubGroup.setIconUrl(dataObject.getString("iconurl"));
						mSubGroup.setBannerUrl(dataObject.getString("banner"));
						mSubGroup.setName(dataObject.getString("name"));
						mSubGroup.setIntro(dataObject.getString("subtitle"));
						mSubGroup.setSubNum(dataObject.getString("subscribe_number"));
						// Only the value 1 counts as subscribed; any other number is stored as
						// false.
						if (dataObject.getInt("is_subscribe") == 1) {
							mSubGroup.setIsSub(true);
						} else {
							mSubGroup.setIsSub(false);
						}
						JSONArray jsonArray = dataObject.getJSONArray("list");
						List<SubItemEntity> tmpSubItemList = new ArrayList<SubItemEntity>();
						int n = jsonArray.length();
						for (int i = 0; i < n; i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							SubItemEntity subItem = new SubItemEntity();
							subItem.setId(jsonObject.getInt("id"));
							subItem.setTitle(jsonObject.getString("title"));
							subItem.setIntro(jsonObject.getString("content"));
							subItem.setIconUrl(jsonObject.getString("thumb"));
							subItem.setTime(jsonObject.getString("createtime"));
							subItem.setUrl(jsonObject.getString("url"));
							subItem.setReadCount(jsonObject.getString("click"));
							tmpSubItemList.add(subItem);
						}
						// An empty page is not treated as a failure: for appends it ends paging,
						// and for full loads it still refreshes the header.
						if (tmpSubItemList.size() > 0) {
							if (mCurrentLoadType == LOAD_TYPE_ALL || mCurrentLoadType == LOAD_TYPE_ALL_PULL) {
								mSubItemList.clear();
							}
							mSubItemList.addAll(tmpSubItemList);
							isPage = true;
							mHandler.sendEmptyMessage(MSG_ID_LOAD_FINISH);
						} else {
							mHandler.sendEmptyMessage(MSG_ID_LOAD_RESULT_EMPTY);
						}
					} else {
						Global.showToast(SubDetailActivity.this, wholeJsonObject.getString("msg"));
						mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
						// A non-success status closes the page after queuing the failure message
						// and showing the server's msg.
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Global.showToast(SubDetailActivity.this, "数据异常");
					mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);
				mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
			}
			
		});
	}

	AdapterView.OnItemClickListener onSubItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			Intent intent = new Intent(SubDetailActivity.this, SubArticleWebViewActivity.class);
			// position indexes mSubItemList directly; the adapter was built on this same list.
			intent.putExtra("newsId", mSubItemList.get(position).getId());
			intent.putExtra("url", mSubItemList.get(position).getUrl());
			startActivity(intent);
		}
	};
	
	/**
	 * Created with no Looper argument while the activity is being constructed, so every message is
	 * handled on that thread, where touching the views is allowed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case MSG_ID_RELOAD:
				loadData(LOAD_TYPE_ALL);
				break;
				
			case MSG_ID_LOAD_FINISH:
				// Steps the page back when the request that ended here added no items, while
				// keeping currentPage at 1 or above.
				if(!isPage){
					if(currentPage > 1){
						currentPage--;
					}
				}
				
				mAdapter.notifyDataSetChanged();
				// Both refresh indicators are completed whichever gesture started the load, so
				// neither stays spinning.
				mPullToRefreshListView.onPullUpRefreshComplete();
				mPullToRefreshListView.onPullDownRefreshComplete();
				
				updateInfoViews();
				setLastUpdateTime();
				
				showContentView();
				break;
				
			case MSG_ID_LOAD_FAIL:
				// A failed full load swaps in the failure view; a failed append keeps the list and
				// steps the page back, for example from 3 to 2, so the next pull-up asks for page
				// 3 again.
				if (mCurrentLoadType == LOAD_TYPE_ALL || mCurrentLoadType == LOAD_TYPE_ALL_PULL) {
					showLoadFailView();
				} else if (mCurrentLoadType == LOAD_TYPE_ADD) {
					currentPage--;
					Toast.makeText(SubDetailActivity.this, "加载数据失败，请重试！", Toast.LENGTH_SHORT).show();
				}
				
				mPullToRefreshListView.onPullUpRefreshComplete();
				mPullToRefreshListView.onPullDownRefreshComplete();
				break;
				
			case MSG_ID_LOAD_RESULT_EMPTY:
				// An empty append means there are no further pages: the page number steps back and
				// scroll loading is told there is no more data.
				if (mCurrentLoadType == LOAD_TYPE_ADD) {
					currentPage--;
					mPullToRefreshListView.onPullUpRefreshComplete();
					mPullToRefreshListView.onPullDownRefreshComplete();
					mPullToRefreshListView.setHasMoreData(false);
					Toast.makeText(SubDetailActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
				} else {
					// For full loads an empty result goes through the normal finish path, so the
					// header and refresh state are still updated.
					mHandler.sendEmptyMessage(MSG_ID_LOAD_FINISH);
				}
				break;
			}
		}
	};
	
	private void updateInfoViews() {
		if (mSubGroup != null) {
			// Every header field comes from the last parsed mSubGroup, and the button label
			// follows isSub.
			fb.display(mIconImg, mSubGroup.getIconUrl());
			mNameTv.setText(mSubGroup.getName());
			mDescTv.setText(mSubGroup.getIntro());
			mSubNumTv.setText(mSubGroup.getSubNum());
			if (mSubGroup.isSub()) {
				mSubStateTv.setText("退订");
			} else {
				mSubStateTv.setText("订阅");
			}
		}
	}
	
	/**
	 * 设置下拉刷新 更新时间标签
	 */
	private void setLastUpdateTime() {
		// Formats the current time as month-day hour:minute in the default locale and time zone,
		// for example 03-07 14:05.
		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		String text = mDateFormat.format(new Date(System.currentTimeMillis()));
		mPullToRefreshListView.setLastUpdatedLabel(text);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mAdapter != null) {
			// The adapter receives every result first, whatever the request code or result code.
			mAdapter.doActivityResult(requestCode, resultCode, data);
		}
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 5000 is the login request sent by both subscription methods; after login the user is
			// read again, so the next request includes the user id.
			case 5000:
				mUser = MyApplication.getInstance().getCurrentUser();
				mHasModify = true;
				break;
			}
		}
	}
	
	private void addSubscription() {
		// With no user, login is started instead, and the subscription is not retried when login
		// returns.
		if (mUser == null) {
			Global.showToast(SubDetailActivity.this, getResources().getString(R.string.pls_login_first));
			Intent intent = new Intent();
			intent.setClass(SubDetailActivity.this, LoginActivity.class);
			SubDetailActivity.this.startActivityForResult(intent, 5000);
		} else {
			FinalHttp fh = new FinalHttp();
			String url = "http://subscribe.example/mobile/interface/add_subscribe/sn_id/" + mId + "/userid/" + mUser.getUserId();
			ZxnewsLog.d(TAG, "addSubscription url = " + url);
			fh.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "addSubscription onStart");
					showProgressDialog(null, "订阅中,请稍候...", false);
				}

				@Override
				public void onSuccess(Object response) {
					String content = response.toString();
					ZxnewsLog.d(TAG, "addSubscription onSuccess content = " + content);
					closeProgress();
					// mHasModify is set before the reply is parsed, so even an error status or
					// malformed JSON makes the page return RESULT_OK.
					mHasModify = true;
					try {
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getString("status").equals("success")) {
							// score_status is required on success; if it is missing, a
							// JSONException is thrown before isSub is flipped, and only the
							// data-error toast is shown.
							JSONObject scoreStatusObject = jsonObject.getJSONObject("score_status");
							if (mSubGroup != null) {
								// The state is flipped locally instead of being reloaded, so the
								// subscriber count shown stays at its last loaded value.
								mSubGroup.setIsSub(!mSubGroup.isSub());
								updateInfoViews();
							}
							// The nested score status chooses which message is shown: its own msg
							// on success, otherwise the top-level msg.
							if (scoreStatusObject.getString("status").equals("success")) {
								Toast.makeText(SubDetailActivity.this, scoreStatusObject.getString("msg"), Toast.LENGTH_SHORT).show();
							} else {
								Global.showToast(SubDetailActivity.this, jsonObject.getString("msg"));
							}
						} else {
							Global.showToast(SubDetailActivity.this, jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Global.showToast(SubDetailActivity.this, "数据异常");
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "addSubscription onFailure strMsg = " + strMsg);
					Global.showToast(SubDetailActivity.this, "操作失败,请稍候再试!");
					closeProgress();
				}

			});
		}
	}
	
	private void cancelSubscription() {
		// Same login gate as addSubscription, using the same request code, so onActivityResult
		// handles both the same way.
		if (mUser == null) {
			Global.showToast(SubDetailActivity.this, getResources().getString(R.string.pls_login_first));
			Intent intent = new Intent();
			intent.setClass(SubDetailActivity.this, LoginActivity.class);
			SubDetailActivity.this.startActivityForResult(intent, 5000);
		} else {
			FinalHttp fh = new FinalHttp();
			String url = "http://subscribe.example/mobile/interface/cancel_subscribe/sn_id/" + mId + "/userid/" + mUser.getUserId();
			ZxnewsLog.d(TAG, "cancelSubscription url = " + url);
			fh.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "addSubscription onStart");
					showProgressDialog(null, "退订中,请稍候...", false);
				}

				@Override
				public void onSuccess(Object response) {
					String content = response.toString();
					ZxnewsLog.d(TAG, "addSubscription onSuccess content = " + content);
					closeProgress();
					mHasModify = true;
					try {
						JSONObject jsonObject = new JSONObject(content);
						// Only a success status flips the state, but the server's msg is shown in
						// either case.
						if (jsonObject.getString("status").equals("success")) {
							if (mSubGroup != null) {
								mSubGroup.setIsSub(!mSubGroup.isSub());
								updateInfoViews();
							}
						}
						Global.showToast(SubDetailActivity.this, jsonObject.getString("msg"));
					} catch (JSONException e) {
						e.printStackTrace();
						Global.showToast(SubDetailActivity.this, "数据异常");
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "addSubscription onFailure strMsg = " + strMsg);
					// A transport failure leaves mHasModify and the subscription state unchanged
					// and only closes the progress dialog.
					Global.showToast(SubDetailActivity.this, "操作失败,请稍候再试!");
					closeProgress();
				}

			});
		}
	}
	
}
