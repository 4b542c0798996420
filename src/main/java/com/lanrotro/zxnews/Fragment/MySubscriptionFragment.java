/*
 * Shows the signed-in user's subscriptions as an expandable list inside a pull-to-refresh scroll
 * view, with each subscription as a group and its articles as the group's children. initViews
 * wires up the views once the activity exists and starts the first load. loadData then requests
 * one page over HTTP, parses the JSON into SubGroupEntity and SubItemEntity objects, and posts a
 * message to mHandler. mHandler updates the adapter and chooses which one of five panels is
 * visible: content, loading, fail, empty or login. currentPage, mCurrentLoadType and mSubGroupList
 * are shared by the pull callbacks, the HTTP callback and the handler, and the host activity
 * forwards results and login changes through the two public methods.
 */
package com.lanrotro.zxnews.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.SubArticleWebViewActivity;
import com.lanrotro.zxnews.Activity.SubDetailActivity;
import com.lanrotro.zxnews.Adapter.SubGroupListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.SubGroupEntity;
import com.lanrotro.zxnews.Bean.SubItemEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.AppLoadingViews.LoadingLayout;
import com.lanrotro.zxnews.Layout.InsertedExpandListView;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySubscriptionFragment extends Fragment
{
	public static final String TAG = "MySubscriptionFragment";
	
	/**
	 * Set in onAttach and used to start activities for a result, so those results arrive at the
	 * host activity rather than at this fragment.
	 */
	private MainTabActivity mActivity;
	
	/**
	 * Null while no user is signed in; loadData then shows the login panel and sends no request.
	 */
	private UserEntity mUser;
	
	private PullToRefreshScrollView mPullScrollView;
	
	private LoadingLayout mLoadingLayout;
	private LinearLayout mLoadingFailLayout;
	private Button mReloadButton;
	private LinearLayout mEmptyLayout;
	private LinearLayout mLoginLayout;
	private LinearLayout mLoginView;
	
	/**
	 * Shared with the adapter and changed in place, so the adapter only shows changes after
	 * notifyDataSetChanged.
	 */
	private ArrayList<SubGroupEntity> mSubGroupList = new ArrayList<SubGroupEntity>();
	
	private InsertedExpandListView mExpandListView;
    private SubGroupListAdapter mAdapter;
    
    /**
     * Set true after the first non-empty page; the finish handler steps currentPage back only
     * while it is still false.
     */
    private boolean isPage = false;
    /**
     * One-based page number sent in the request. A pull-down resets it to 1, and a pull-up
     * increments it before the request is sent.
     */
    private int currentPage = 1;
    /**
     * Page size sent as the num part of the request path.
     */
    private int searchSize = 20;
    /**
     * Read later by the HTTP callback and the handler, so it always holds the type of the latest
     * loadData call.
     */
    private int mCurrentLoadType = LOAD_TYPE_ALL;//当前的加载类型
	private static final int LOAD_TYPE_ALL = 1;//加载所有数据
	private static final int LOAD_TYPE_ADD = 0;//加载增量数据
	private static final int LOAD_TYPE_ALL_PULL = 2;//加载所有数据，用户下拉刷新

	/**
	 * Lets doActivityResult and refreshUserLoginStatus skip view work until initViews has run.
	 */
	private boolean mHasInit = false;
	
    /**
     * Message ids that the HTTP callback posts to mHandler.
     */
    private static final int MSG_ID_LOAD_FINISH = 0;
	private static final int MSG_ID_LOAD_FAIL = 1;
	private static final int MSG_ID_RELOAD = 2;
	private static final int MSG_ID_LOAD_RESULT_EMPTY = 3;
	
	AdapterView.OnItemClickListener onSubItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		}
	};
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		ZxnewsLog.d(TAG, "In onAttach");
		
		// Throws ClassCastException if the host is not a MainTabActivity.
		mActivity = (MainTabActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		ZxnewsLog.d(TAG, "In onCreateView");

		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_my_subscription, container, false);
	}
	
    @Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		ZxnewsLog.d(TAG, "In onActivityCreated");
		
		// Views are looked up here, after getView() returns the inflated layout.
		initViews();
	}
	
	private void initViews()
	{
		mLoadingLayout = (LoadingLayout) getView().findViewById(R.id.fragment_loading_view);
		mLoadingFailLayout = (LinearLayout) getView().findViewById(R.id.fragment_load_fail_View);
		mReloadButton = (Button) getView().findViewById(R.id.fragment_reload_btn);
		mEmptyLayout = (LinearLayout) getView().findViewById(R.id.fragment_load_empty_View);
		mLoginLayout = (LinearLayout) getView().findViewById(R.id.fragment_my_subscription_login_layout);
		mLoginView = (LinearLayout) getView().findViewById(R.id.fragment_my_subscription_login_view);
		
		mLoginView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, LoginActivity.class);
				
				// The request code comes from MainMeFragment, and the result goes to the host
				// activity's onActivityResult.
				mActivity.startActivityForResult(intent, MainMeFragment.REQUEST_CODE_LOGIN);		
			}
		});
		
		mReloadButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Goes through the handler, which calls loadData with LOAD_TYPE_ALL, so the
				// loading panel replaces the fail panel.
				mHandler.sendEmptyMessage(MSG_ID_RELOAD);
			}
		});
		
		mPullScrollView = (PullToRefreshScrollView)getView().findViewById(R.id.fragment_my_subscription_pull_list_view);
		
		mPullScrollView.setPullLoadEnabled(true);
		mPullScrollView.setPullRefreshEnabled(true);
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				ZxnewsLog.d(TAG, "In onPullDownToRefresh");

			    // Reset here because loadData only resets the page for LOAD_TYPE_ALL, not for
			    // LOAD_TYPE_ALL_PULL.
			    currentPage = 1;
			    loadData(LOAD_TYPE_ALL_PULL);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				ZxnewsLog.d(TAG, "In onPullUpToRefresh");

				// Incremented before the request; a failure or an empty result makes the handler
				// undo it, for example from 3 back to 2.
				currentPage++;
				loadData(LOAD_TYPE_ADD);			
			}
		});
		
		ScrollView scrollView = mPullScrollView.getRefreshableView();
        // Inflated without a parent and added as the scroll view's content further down.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_my_subscription_inner, null);
        mExpandListView = (InsertedExpandListView)v.findViewById(R.id.fragment_my_subscription_inner_expand_list_view);
		mAdapter = new SubGroupListAdapter(mActivity, mSubGroupList);
		mAdapter.setShowLeftBottomTv(2);
        mExpandListView.setAdapter(mAdapter);
       
        // Returning true consumes the click, so groups neither collapse nor expand on tap. It
        // opens the group's detail screen with request code 3001, which doActivityResult answers
        // with a refresh.
        mExpandListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) { 
				Intent intent = new Intent();
	        	intent.setClass(mActivity, SubDetailActivity.class);

	        	ZxnewsLog.d(TAG, "In setOnGroupClickListener and group id = " + mSubGroupList.get(groupPosition).getId());

	        	intent.putExtra("id", mSubGroupList.get(groupPosition).getId());		        	
				
	        	mActivity.startActivityForResult(intent, 3001);
				return true;
			}}); 
              
	 
        mExpandListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			  
			@Override    
			public boolean onChildClick(ExpandableListView parent, View v,    
					int groupPosition,  
					int childPosition, long id) {  
				// Passes the tapped article's id and url, looked up by group and child position in
				// mSubGroupList.
				Intent intent = new Intent(mActivity, SubArticleWebViewActivity.class);
                intent.putExtra("newsId", mSubGroupList.get(groupPosition).getItemList().get(childPosition).getId());
                intent.putExtra("url", mSubGroupList.get(groupPosition).getItemList().get(childPosition).getUrl());

                startActivity(intent);
				return true;  
			}});
		
        scrollView.addView(v);
        
        mHasInit = true;
        
        // The user is read only after all views exist, because both branches below change view
        // visibility.
        mUser = MyApplication.getInstance().getCurrentUser();

		if (mUser == null) {
			showLoginViews();
		} else {
			loadData(LOAD_TYPE_ALL);
		}
		
		setLastUpdateTime();
	}
	
	/**
	 * ALL resets to page 1 and shows the loading panel, ALL_PULL reloads while the pull header
	 * stays visible, and ADD appends the page in currentPage.
	 */
	private void loadData(final int loadType)
	{
		ZxnewsLog.d(TAG, "loadData mUser = " + mUser);
		
		if (mUser == null) {
			showLoginViews();
			
			return;
		}
		
		// Stored in a field because the callback and the handler read it after this method
		// returns.
		mCurrentLoadType = loadType;
		if (loadType == LOAD_TYPE_ALL) {
			currentPage = 1;
		}
		
		FinalHttp finalHttp = new FinalHttp();
		
		// The path carries the user id, page and size; for example, page 2 with size 20 ends in
		// /p/2/num/20.
		String url = "http://subscribe.example/mobile/interface/my_subscribe/userid/" + mUser.getUserId() + "/p/" + currentPage + "/num/" + searchSize;
		ZxnewsLog.d(TAG, "loadData URL = " + url);
		
		finalHttp.get(url, new AjaxCallBack<Object>() {

			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "loadData onStart");
				
				// Only a plain full load swaps in the loading panel; pull loads rely on the pull
				// header or footer instead.
				if (mCurrentLoadType == LOAD_TYPE_ALL) {
					showLoadingView();
				}
			}

			@Override
			public void onSuccess(Object object) {
				String content = object.toString();
				
				ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);

				try {
					// Full loads empty the list before parsing, so a parse error leaves the list
					// empty rather than stale.
					if (mCurrentLoadType == LOAD_TYPE_ALL || mCurrentLoadType == LOAD_TYPE_ALL_PULL)
					{
						mSubGroupList.clear();
						mAdapter.notifyDataSetChanged();
					}
					
					JSONObject userSubObject = new JSONObject(content); 
					
					JSONArray jsonArray = userSubObject.getJSONArray("data");

					// Groups are collected in a temporary list, so an empty page adds nothing to
					// mSubGroupList.
					List<SubGroupEntity> tmpSubGroupList = new ArrayList<SubGroupEntity>();
					
					int length = jsonArray.length();
					for (int i = 0; i < length; i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						
						SubGroupEntity subGroup = new SubGroupEntity();
						
						// getInt and getString throw JSONException when a key is missing, which
						// ends in the catch below and a fail message.
						subGroup.setId(jsonObject.getInt("subscribe_id"));
						subGroup.setName(jsonObject.getString("name"));
						subGroup.setIconUrl(jsonObject.getString("iconurl"));
						
                        ArrayList<SubItemEntity> subItemList = new ArrayList<SubItemEntity>();
                        
                        JSONArray subItemJsonArray = jsonObject.getJSONArray("list");
                        
                        for (int j = 0; j < subItemJsonArray.length(); j++) {  
                        	JSONObject subItemJsonObject = subItemJsonArray.getJSONObject(j);
                        	
                        	SubItemEntity subItem = new SubItemEntity();
                        	
                        	subItem.setId(subItemJsonObject.getInt("id"));
                        	subItem.setTitle(subItemJsonObject.getString("title"));                     	
                        	subItem.setIntro(subItemJsonObject.getString("content"));
                        	subItem.setIconUrl(subItemJsonObject.getString("thumb"));
                        	subItem.setTime(subItemJsonObject.getString("createtime"));
                        	subItem.setReadCount(subItemJsonObject.getString("click"));
                        	subItem.setUrl(subItemJsonObject.getString("url"));
                        	subItemList.add(subItem);
                        }
                        
                        subGroup.setItemList(subItemList);
                        
                        tmpSubGroupList.add(subGroup);
					}
					
					// An empty page sends the empty message, which the handler reads as "no more
					// data" for appends and as the empty panel otherwise.
					if (tmpSubGroupList.size() > 0)
					{
						if (mCurrentLoadType == LOAD_TYPE_ALL || mCurrentLoadType == LOAD_TYPE_ALL_PULL)
						{
							mSubGroupList.clear();
						}
						
						mSubGroupList.addAll(tmpSubGroupList);
						
						isPage = true;
						
						// All view updates for the result happen in handleMessage rather than in
						// this callback.
						mHandler.sendEmptyMessage(MSG_ID_LOAD_FINISH);
					} else {
						mHandler.sendEmptyMessage(MSG_ID_LOAD_RESULT_EMPTY);
					}
                    
                    
				} catch (JSONException e) {
					e.printStackTrace();
					Global.showToast(mActivity, "数据异常");
					
					mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL); 
				}				
			}

			@Override
			public void onFailure(Throwable throwable, int errorNo, String strMsg) {
				
				ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);
				
				mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
			} 	
		});
	}
	
	/**
	 * Created without a Looper argument, so it binds to the looper of the thread that constructs
	 * the fragment.
	 */
	private Handler mHandler = new Handler()
	{
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_LOAD_FINISH:
			    // Steps the page back only when no page has loaded yet.
			    if (!isPage && currentPage > 1)
			    {
				    currentPage--;
			    }
				mAdapter.notifyDataSetChanged();
                // Expands every group so each subscription's articles show without a tap.
                for(int i=0;i<mAdapter.getGroupCount();i++){                     
                    mExpandListView.expandGroup(i);    
                }
                
                // Both completion calls stop whichever indicator, header or footer, started the
                // load.
                mPullScrollView.onPullUpRefreshComplete();
				mPullScrollView.onPullDownRefreshComplete();
				
				setLastUpdateTime();
				
				showContentView();
				
				break;
			case MSG_ID_LOAD_FAIL:
			    // A failed full load shows the fail panel. A failed append keeps the current list,
			    // undoes the page increment and shows a toast.
			    if (mCurrentLoadType == LOAD_TYPE_ALL || mCurrentLoadType == LOAD_TYPE_ALL_PULL)
			    {
			    	showLoadFailView();
			    } else if (mCurrentLoadType == LOAD_TYPE_ADD) {
			    	currentPage--;
			    	Toast.makeText(mActivity, "加载数据失败，请重试！", Toast.LENGTH_SHORT).show();
			    }
			    
			    mPullScrollView.onPullUpRefreshComplete();
				mPullScrollView.onPullDownRefreshComplete();
			    
			    break;
			case MSG_ID_RELOAD:
				loadData(LOAD_TYPE_ALL);
				
				break;
			case MSG_ID_LOAD_RESULT_EMPTY:
				// An empty append undoes the increment; for example, if page 4 is empty the page
				// returns to 3, so the next pull-up asks for page 4 again.
				if (mCurrentLoadType == LOAD_TYPE_ADD)
				{
					currentPage--;
					mPullScrollView.onPullUpRefreshComplete();
					mPullScrollView.onPullDownRefreshComplete();
					
					Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
				} else {
					showLoadEmptyView();
				}
				
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * Each show method makes exactly one of the five panels visible and hides the other four.
	 */
	private void showContentView()
	{
		mPullScrollView.setVisibility(View.VISIBLE);
		mLoadingFailLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mEmptyLayout.setVisibility(View.GONE);
		mLoginLayout.setVisibility(View.GONE);
	}
	
	private void showLoadFailView()
	{
		mPullScrollView.setVisibility(View.GONE);
		mLoadingFailLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		mEmptyLayout.setVisibility(View.GONE);
		mLoginLayout.setVisibility(View.GONE);
	}
	
	private void showLoadEmptyView()
	{
		mPullScrollView.setVisibility(View.GONE);
		mLoadingFailLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mEmptyLayout.setVisibility(View.VISIBLE);
		mLoginLayout.setVisibility(View.GONE);
	}
	
	private void showLoadingView()
	{		
		mPullScrollView.setVisibility(View.GONE);
		mLoadingFailLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mEmptyLayout.setVisibility(View.GONE);
		mLoginLayout.setVisibility(View.GONE);
	}
	
	private void showLoginViews()
	{
		mPullScrollView.setVisibility(View.GONE);
		mLoadingFailLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mEmptyLayout.setVisibility(View.GONE);
		
		mLoginLayout.setVisibility(View.VISIBLE);
	}
	
	private void setLastUpdateTime()
	{		
		// Month-day and 24-hour time, shown as the pull header's last-updated label.
		SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
		String text = mDateFormat.format(new Date(System.currentTimeMillis()));
		
		mPullScrollView.setLastUpdatedLabel(text);
	}
	
	/**
	 * The adapter receives every result, even one that is not RESULT_OK; after that, only
	 * RESULT_OK with request code 3001 triggers a refresh here.
	 */
	public void doActivityResult(int requestCode, int resultCode, Intent data)
	{
		ZxnewsLog.d(TAG, "doActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);

		if (mAdapter != null) {
			mAdapter.doActivityResult(requestCode, resultCode, data);
		}
		
		if (resultCode != Activity.RESULT_OK)
		{
			return;
		}

		switch (requestCode) {
		case 3001:
			if (mHasInit) {
				// The user is read again before refreshing, so the reload uses whoever is signed
				// in now.
				mUser = MyApplication.getInstance().getCurrentUser();

				mPullScrollView.doPullRefreshing(true, 100L);
			}			
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reads the current user again; if initViews has run, loadData either shows the login panel
	 * for a signed-out user or reloads page 1.
	 */
	public void refreshUserLoginStatus()
	{
		mUser = MyApplication.getInstance().getCurrentUser();
		
		if (mHasInit) {
			loadData(LOAD_TYPE_ALL);
		}
	}

}
