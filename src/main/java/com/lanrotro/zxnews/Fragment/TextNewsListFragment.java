/*
 * Shows one news category as a pull-to-refresh scroll view: a rotating picture banner sits above a
 * text news list. Both are backed by in-memory lists, which are filled from the local database at
 * creation and later replaced or extended by a paged HTTP request. loadData posts the category id
 * and parses "pic_list" and "news_list" into NewsEntity lists in its callback, then hands off to
 * mHandler. A finished load rebuilds the views and writes both lists back to the database, while a
 * parse error or request failure falls back to the stored lists. The network is first hit the
 * first time the page becomes visible, and banner rotation is a delayed message that is queued
 * again on every page selection or banner rebuild.
 */
package com.lanrotro.zxnews.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.LiveNewsActivity;
import com.lanrotro.zxnews.Activity.NewsWebActivity;
import com.lanrotro.zxnews.Activity.PicNewsDetailActivity;
import com.lanrotro.zxnews.Activity.WebViewActivity;
import com.lanrotro.zxnews.Adapter.BannerPagerAdapter;
import com.lanrotro.zxnews.Adapter.NewsListAdapter;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Bean.NewsEntity;
import com.lanrotro.zxnews.Layout.BannerDisplayView;
import com.lanrotro.zxnews.Layout.InsertedListView;
import com.lanrotro.zxnews.Layout.InsertedViewPager;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
import com.lanrotro.zxnews.Manager.NewsManager;
import com.lanrotro.zxnews.Manager.ReadRecordManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.BaseTools;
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
 * The arguments Bundle must exist and should hold an int "classId"; Bundle.getInt yields 0 when
 * the key is absent.
 */
public class TextNewsListFragment extends Fragment implements AdapterView.OnItemClickListener {
	public static final String TAG = "TextNewsListFragment";
	/**
	 * ALL and ALL_PULL replace the lists with page 1 while ADD appends the next page, and only ALL
	 * may switch to the full loading view.
	 */
	public static final int LOAD_TYPE_ALL = 1;
	public static final int LOAD_TYPE_ADD = 0;
	public static final int LOAD_TYPE_ALL_PULL = 2;
	/**
	 * What mHandler does for each of these message ids is decided in handleMessage.
	 */
	public static final int MSG_ID_LOAD_DATA_FINISH = 0;
	public static final int MSG_ID_lOAD_DATA_FROM_DB = 1;
	public static final int MSG_ID_BANNER_TAKE_TURNS = 2;
	/**
	 * Delay in milliseconds between automatic banner advances, here 5000.
	 */
	public static final int DELAY_TIME_BANNER_TAKE_TURNS = 5 * 1000;
	/**
	 * loadData writes this field and the response callback and handler read it later, so the most
	 * recently started request decides how any response is merged.
	 */
	private int mCurrentLoadType = LOAD_TYPE_ALL;
	private PullToRefreshScrollView mPullScrollView;
	private RelativeLayout mMainLayout;
	private LinearLayout mTipsLayout;
	private LinearLayout mBannerLayout;
	private LinearLayout mLoadingLayout;
	private LinearLayout mContentLayout;
	private TextView mTipsTv; 
	private InsertedListView mListView;
	private ViewPager mBannerViewPager;
	private NewsListAdapter mNewsListAdapter;
	private BannerPagerAdapter mBannerPagerAdapter;
	private Activity mActivity;
	/**
	 * Stays -1 until onAttach reads the argument.
	 */
	private int mClassId = -1;
	private ReadRecordManager mReadRecordManager;
	/**
	 * One indicator dot per banner view, in the same order as mPicNewsList, rebuilt by
	 * setupBanner.
	 */
	private List<ImageView> mTipsImageViews = new ArrayList<ImageView>();
	private List<BannerDisplayView> mBannerDisplayViews = new ArrayList<BannerDisplayView>();
	private FinalBitmap fb;
	private int mMainHeight = -1;
	private int mLoadingHeight = -1;
	private NewsManager mNewsManager;
	/**
	 * Both lists are only ever cleared and refilled, never reassigned, so the instances handed to
	 * the adapters in onCreateView stay the ones being changed.
	 */
	private List<NewsEntity> mPicNewsList = new ArrayList<NewsEntity>();
	private List<NewsEntity> mTextNewsList = new ArrayList<NewsEntity>();
	/**
	 * Page size sent as "num"; currentPage is 1-based, raised before a pull-up load and lowered
	 * again when that page brings nothing or the load fails.
	 */
	private int searchSize = 20;
	private int currentPage = 1;
	/**
	 * Set once the first network load has been started, so later visibility changes only redraw
	 * from memory.
	 */
	private boolean mHasFirstLoad = false;

	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Both refresh indicators are stopped because either pull direction may have started
			// the load; the views are rebuilt from the new lists before they are persisted.
			case MSG_ID_LOAD_DATA_FINISH:
				mPullScrollView.onPullDownRefreshComplete();
				mPullScrollView.onPullUpRefreshComplete();
				setLastUpdateTime();
				setUpViews();
				saveNewsListToDb();
				showContentView();
				break;
			// The page raised by a pull-up is undone so the next pull-up asks for the same page
			// again, e.g. page 3 becomes 4, the load fails, and it returns to 3. The in-memory
			// lists are then replaced by what the database holds.
			case MSG_ID_lOAD_DATA_FROM_DB:
				if(mCurrentLoadType == LOAD_TYPE_ADD){
					currentPage--;
				}
				mPullScrollView.onPullDownRefreshComplete();
				mPullScrollView.onPullUpRefreshComplete();
				loadDataFromDb();
				setUpViews();
				showContentView();
				break;
			case MSG_ID_BANNER_TAKE_TURNS:
				doBannerTakeTurns();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The index is never wrapped here; onPageSelected maps any position back onto the banner count
	 * with a modulo.
	 */
	private void doBannerTakeTurns(){
		if(mBannerViewPager != null){
			int index = mBannerViewPager.getCurrentItem() + 1;
			mBannerViewPager.setCurrentItem(index, true);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.mClassId = getArguments().getInt("classId");
		ZxnewsLog.d(TAG, "In onAttach classId = " + mClassId);
		mActivity = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ZxnewsLog.d(TAG, "In onCreate mClassId = " + mClassId + " savedInstanceState = " + savedInstanceState);

		// Images show a transparent drawable while they load.
		fb = FinalBitmap.create(mActivity);
		fb.configLoadingImage(R.drawable.transparent);
		mNewsManager = new NewsManager(mActivity);
		mReadRecordManager = new ReadRecordManager(mActivity);
		// Cached entries are loaded before any view exists, so the setUpViews call in onCreateView
		// can show them at once.
		loadDataFromDb();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ZxnewsLog.d(TAG, "In onCreateView classId = " + mClassId);
		mPullScrollView= new PullToRefreshScrollView(getActivity());
		mPullScrollView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mPullScrollView.setPullLoadEnabled(true);
		mPullScrollView.setPullRefreshEnabled(true);
		mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				ZxnewsLog.d(TAG, "In onPullDownToRefresh");
				// A pull-down always asks for the first page again.
				currentPage = 1;
				loadData(LOAD_TYPE_ALL_PULL);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				ZxnewsLog.d(TAG, "In onPullUpToRefresh");
				// The page is advanced before the request; onSuccess or the DB fallback lowers it
				// again when nothing new arrives.
				currentPage = currentPage + 1;
				loadData(LOAD_TYPE_ADD);
			}
		});

		ScrollView scrollView = mPullScrollView.getRefreshableView();

		View v = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_text_news_list, null);
		// The inflated layout becomes the only child of the inner ScrollView, which allows just
		// one direct child.
		scrollView.addView(v);

		mMainLayout = (RelativeLayout) v.findViewById(R.id.fragment_text_main_layout);
		mListView = (InsertedListView)v.findViewById(R.id.fragment_text_listView);
		mTipsLayout = (LinearLayout) v.findViewById(R.id.fragment_text_list_tips_layout);
		mTipsTv = (TextView) v.findViewById(R.id.fragment_text_list_tips_tv);
		mBannerViewPager = (ViewPager) v.findViewById(R.id.fragment_text_list_viewPage);
		mContentLayout = (LinearLayout) v.findViewById(R.id.fragment_text_content_layout);
		mLoadingLayout = (LinearLayout) v.findViewById(R.id.fragment_text_loading_layout);
		mBannerLayout = (LinearLayout) v.findViewById(R.id.fragment_text_banner_layout);

		mNewsListAdapter = new NewsListAdapter(mActivity, mTextNewsList);
		mBannerPagerAdapter = new BannerPagerAdapter(mBannerDisplayViews);

		mListView.setAdapter(mNewsListAdapter);
		mListView.setOnItemClickListener(this);
		
		mBannerViewPager.setAdapter(mBannerPagerAdapter);
		mBannerViewPager.setOnPageChangeListener(mBannerPageChangeListener);
		// Fills the banner and list from whatever onCreate loaded from the database.
		setUpViews();
		
		return mPullScrollView;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);

		ZxnewsLog.d(TAG, "In setUserVisibleHint classId = " + mClassId + " isVisibleToUser =" + isVisibleToUser);
		if(isVisibleToUser == true){
			if(mHasFirstLoad == false){
				loadData(LOAD_TYPE_ALL);
				mHasFirstLoad = true;
			}else{
				setUpViews();
			}
		}else{
			if(mPicNewsList.size()>1){
				mHandler.removeMessages(MSG_ID_BANNER_TAKE_TURNS);
			}
		}
	}

	private void setUpViews(){
		setupBanner();
		setupListView();
	}
	
	/**
	 * Display type 1 selects banner entries and 0 selects list entries, matching the values
	 * setDisplayType gets in onSuccess.
	 */
	private void loadDataFromDb(){
		mPicNewsList.clear();
		mPicNewsList.addAll(mNewsManager.getNewsEntityListFromDb(mClassId, 1));
		mTextNewsList.clear();
		mTextNewsList.addAll(mNewsManager.getNewsEntityListFromDb(mClassId, 0));
		ZxnewsLog.d(TAG, "In loadDataFromDb and mPicNewsList.size() = " + mPicNewsList.size());
		ZxnewsLog.d(TAG, "In loadDataFromDb and mTextNewsList.size() = " + mTextNewsList.size());
	}
	
	/**
	 * Both lists go into one combined list; the display type set on each entry is what separates
	 * them again in loadDataFromDb.
	 */
	private void saveNewsListToDb(){
		List<NewsEntity> tmpNewsList = new ArrayList<NewsEntity>();
		tmpNewsList.addAll(mPicNewsList);
		tmpNewsList.addAll(mTextNewsList);
		mNewsManager.insertNewsListToDb(mClassId, tmpNewsList);
	}
	
	/**
	 * Requests page currentPage with searchSize entries, sending the category as the POST field
	 * "cid". The callback builds new lists and merges them according to loadType.
	 */
	public void loadData(int loadType){
		ZxnewsLog.d(TAG, "In loadData loadType = " + loadType);
		mCurrentLoadType = loadType;
		FinalHttp fh = new FinalHttp();
		String url = "http://api.example/?m=news&a=category_news_list&p=" + currentPage + "&num=" + searchSize;
		AjaxParams params = new AjaxParams();
		params.put("cid", ""+mClassId);
		fh.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "loadData mClassId = " + mClassId + "  onStart");
				// The full loading view is used only for a plain first load with nothing cached;
				// pull loads rely on the pull header instead.
				if(mCurrentLoadType == LOAD_TYPE_ALL &&
						 mPicNewsList.size()<1 && mTextNewsList.size()<1){
					showLoadingView();
				}
			}

			@Override
			public void onSuccess(Object response) {
				String content = response.toString();
				ZxnewsLog.d(TAG, "loadData mClassId = " + mClassId + " onSuccess content = " + content);
				try {
					JSONObject jsonObject = new JSONObject(content);
					// getJSONArray throws JSONException when the key is missing, which sends
					// control to the database fallback below.
					JSONArray picListJsonArray =  jsonObject.getJSONArray("pic_list");
					int picNum = picListJsonArray.length();

					List<NewsEntity> tmpPicNewsList = new ArrayList<NewsEntity>();
					for(int i=0; i< picNum; i++){
						NewsEntity picNewsEntity = new NewsEntity();
						JSONObject picNewsObject = picListJsonArray.getJSONObject(i);
						picNewsEntity.setClassId(mClassId);
						picNewsEntity.setNewsId(picNewsObject.getInt("news_id"));
						picNewsEntity.setTitle(picNewsObject.getString("title"));
						picNewsEntity.setPicUrl(picNewsObject.getString("pic"));
						picNewsEntity.setUrl(picNewsObject.getString("url"));
						picNewsEntity.setIntro(picNewsObject.getString("intro"));
						picNewsEntity.setReply(picNewsObject.getString("replys"));
						picNewsEntity.setShowType(picNewsObject.getInt("show_type"));
						picNewsEntity.setDisplayType(1);
						
						if(picNewsEntity.getPicUrl()!= null){
							tmpPicNewsList.add(picNewsEntity);
						}
					}
					
					JSONArray newsListJsonArray =  jsonObject.getJSONArray("news_list");
					int newsNum = newsListJsonArray.length();

					List<NewsEntity> tmpTextNewsList = new ArrayList<NewsEntity>();
					ZxnewsLog.d(TAG, " In loadData and newsNum = " + newsNum);
					for(int i=0; i< newsNum; i++){
						NewsEntity textNewsEntity = new NewsEntity();
						JSONObject textNewsObject = newsListJsonArray.getJSONObject(i);
						ZxnewsLog.d(TAG, " In loadData and show_type = " + textNewsObject.getInt("show_type"));
						
						int showType = textNewsObject.getInt("show_type");
						// Entries with a show_type above 6 are dropped from the list.
						if(showType>6){
							continue;
						}
						
						// Types 1 and 4 carry a list of pictures; entries without any are skipped
						if(showType == 1 || 
								showType == 4){
							// A missing "pics" key throws and aborts the whole parse, not just
							// this entry.
							JSONArray picsJsonArray =  textNewsObject.getJSONArray("pics");
							if(picsJsonArray.length()<1){
								continue;
							}
							ArrayList<String> picsList = new ArrayList<String>();

							for(int k= 0; k < picsJsonArray.length(); k++){
								JSONObject picObject = picsJsonArray.getJSONObject(k);
								picsList.add(picObject.getString("url"));
							}
							textNewsEntity.setPics(picsList);
							textNewsEntity.setUrl(textNewsObject.getString("url"));
						}else{
							textNewsEntity.setUrl(textNewsObject.getString("url"));
						}
						
						textNewsEntity.setClassId(mClassId);
						textNewsEntity.setNewsId(textNewsObject.getInt("news_id"));
						textNewsEntity.setTitle(textNewsObject.getString("title"));
						textNewsEntity.setPicUrl(textNewsObject.getString("pic"));
						textNewsEntity.setIntro(textNewsObject.getString("intro"));
						textNewsEntity.setReply(textNewsObject.getString("replys"));
						textNewsEntity.setShowType(textNewsObject.getInt("show_type"));
						textNewsEntity.setDisplayType(0);

						// The read flag comes from the local read records, keyed by news_id.
						if(mReadRecordManager != null &&
								mReadRecordManager.isNewsHasRead(textNewsObject.getInt("news_id"))){
							textNewsEntity.setIsRead(1);
						}
						// click_cnt is read only for show types 0 and 1, so other types never need
						// that key.
						if(showType == 0 ||
								showType == 1){
							textNewsEntity.setClickCnt(textNewsObject.getInt("click_cnt"));
						}
						tmpTextNewsList.add(textNewsEntity);
					}
					ZxnewsLog.d(TAG, "In xxx tmpTextNewsList size = " + tmpTextNewsList.size());
					ZxnewsLog.d(TAG, "In xxx tmpPicNewsList size = " + tmpPicNewsList.size());
					ZxnewsLog.d(TAG, "In xxx tmpTextNewsList mCurrentLoadType = " + mCurrentLoadType);
					// A full load resets the page to 1. Each list is replaced only when the
					// response has entries for it, so an empty "pic_list" keeps the old banner
					// while a non-empty "news_list" still replaces the text list.
					if(mCurrentLoadType == LOAD_TYPE_ALL || mCurrentLoadType == LOAD_TYPE_ALL_PULL){
						currentPage = 1;

						if(tmpPicNewsList.size()>0){
							mPicNewsList.clear();
							mPicNewsList.addAll(tmpPicNewsList);
						}
						
						if(tmpTextNewsList.size()>0){
							mTextNewsList.clear();
							mTextNewsList.addAll(tmpTextNewsList);
						}
					}else{
						// An empty page rolls the page back and shows a toast, e.g. page 2 is
						// raised to 3, page 3 is empty, and it returns to 2.
						if(tmpTextNewsList.size()>0){
							mTextNewsList.addAll(tmpTextNewsList);
						}else{
							currentPage--;
							Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
						}
					}
					ZxnewsLog.d(TAG, "loadData mClassId = " + mClassId + " onSuccess picNum = " + picNum);
					ZxnewsLog.d(TAG, "loadData mClassId = " + mClassId + " onSuccess newsNum = " + newsNum);
					// View updates and the database write go through mHandler instead of running
					// here.
					mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);
				} catch (JSONException e) {
					e.printStackTrace();
					ZxnewsLog.d(TAG, "loadData mClassId = " + mClassId + " onSuccess JSONException");
					mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loadData onFailure  mClassId = " + mClassId + " strMsg = " + strMsg);
				Toast.makeText(mActivity, "数据加载失败，请稍候重试！", Toast.LENGTH_SHORT).show();
				mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
			}
		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		ZxnewsLog.d(TAG, "In onDestroyView  classId = " + mClassId);
		// Clears queued banner advances and any queued load results for this fragment.
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ZxnewsLog.d(TAG, "In onDestroy classId = " + mClassId);
	}

	/**
	 * The loading view and the content view are never shown at the same time.
	 */
	private void showLoadingView() {
		mContentLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
	}

	private void showContentView() {
		mContentLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
	}

	private ViewPager.OnPageChangeListener mBannerPageChangeListener = new ViewPager.OnPageChangeListener() {

		public void onPageScrollStateChanged(int arg0) {
		}

		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		// Maps the pager position onto the banner count and highlights that dot, e.g. 3 views at
		// position 7 gives 7 % 3 = 1. The caption is read from mPicNewsList at the same index, so
		// one banner view per picture entry is assumed. Each selection then queues the next
		// advance afresh.
		public void onPageSelected(int position) {
			LinearLayout.LayoutParams hoverLayoutParams = new LinearLayout.LayoutParams(15, 15);
			LinearLayout.LayoutParams unhoverLayoutParams = new LinearLayout.LayoutParams(10, 10);
			hoverLayoutParams.setMargins(2, 0, 2, 1);
			unhoverLayoutParams.setMargins(2, 0, 2, 1);
			
			int realPosition = position % mBannerDisplayViews.size();
			if(realPosition<0){
				realPosition = realPosition + mBannerDisplayViews.size();
			}
			
			for (int i = 0; i < mTipsImageViews.size(); i++) {
				mTipsImageViews.get(i).setBackgroundResource(R.drawable.slide_bithover);
				mTipsImageViews.get(i).setLayoutParams(hoverLayoutParams);
				if (realPosition != i) {
					mTipsImageViews.get(i).setBackgroundResource(R.drawable.slide_bit);
					mTipsImageViews.get(i).setLayoutParams(unhoverLayoutParams);
				}
				mTipsImageViews.get(i).requestLayout();
			}
			
			mTipsTv.setText(mPicNewsList.get(realPosition).getTitle());
			mHandler.removeMessages(MSG_ID_BANNER_TAKE_TURNS);
			mHandler.sendEmptyMessageDelayed(MSG_ID_BANNER_TAKE_TURNS, DELAY_TIME_BANNER_TAKE_TURNS);
		}
	};
	
	/**
	 * Opens the picture detail for the current banner item, using the same modulo mapping as
	 * onPageSelected.
	 */
	private InsertedViewPager.OnSingleTouchListener mBannerViewPagerSingleTouchListener = 
			new InsertedViewPager.OnSingleTouchListener(){

		@Override
		public void onSingleTouch() {
			int index = mBannerViewPager.getCurrentItem();
			index = index % mPicNewsList.size();
			if(index < 0){
				index = index + mPicNewsList.size();
			}
			int newsId = mPicNewsList.get(index).getNewsId();
			String replyNum = mPicNewsList.get(index).getReply();

			final Intent intent = new Intent(mActivity, PicNewsDetailActivity.class);
			intent.putExtra("newsId", newsId);
			intent.putExtra("replyNum", ""+replyNum);
			intent.putExtra("showType", 0);
			intent.putExtra("newsShowType", 0);
			startActivity(intent);
		}
		
	};

	private void setLastUpdateTime() {
		// Uses device local time, formatted like "05-17 14:03".
		SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm");
		String text = format.format(new Date(System.currentTimeMillis()));
		mPullScrollView.setLastUpdatedLabel(text);
	}

	/**
	 * Hides the banner when there are no picture entries. Otherwise it builds one view per entry
	 * on every call, builds one dot per view with the first dot highlighted, returns the pager to
	 * item 0 and starts the rotation timer again.
	 */
	private void setupBanner(){
		if(mPicNewsList.size() < 1){
			mBannerLayout.setVisibility(View.GONE);
		}else{
			mBannerLayout.setVisibility(View.VISIBLE);
			
			mBannerDisplayViews.clear();
			for(int i=0;i < mPicNewsList.size(); i++){
				BannerDisplayView bannerDisplayView = new BannerDisplayView(mActivity);
				ImageView imageView = bannerDisplayView.getImgView();
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				// Each image is requested at the window width by 180dp.
				fb.display(imageView, mPicNewsList.get(i).getPicUrl(),
						BaseTools.getWindowsWidth(mActivity), 
						DataTools.dip2px(mActivity, 180), R.drawable.transparent);
				// The per-entry values are copied into finals so each click listener keeps its own
				// entry's data.
				final String url = mPicNewsList.get(i).getUrl();
				final int newsId = mPicNewsList.get(i).getNewsId();
				final int showType = mPicNewsList.get(i).getShowType();
				final String replyNum = mPicNewsList.get(i).getReply();
				imageView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Show type 3 opens a web view only when a URL exists. Other types open
						// the picture detail when the URL is empty and the news web page when it
						// is not.
						if(showType == 3){
							if(!Global.isEmpty(url)){
								Intent intent = new Intent();   
								intent.setClass(mActivity, WebViewActivity.class);   
								intent.putExtra("title", "");  
								intent.putExtra("url", url);
								startActivity(intent);
							}
						}else{
							if(Global.isEmpty(url)){
								Intent intent = new Intent(mActivity, PicNewsDetailActivity.class);
								intent.putExtra("newsId", newsId);
								intent.putExtra("replyNum", ""+replyNum);
								intent.putExtra("showType", 0);
								intent.putExtra("newsShowType", 0);
								startActivity(intent);
							}else{
								Intent intent = new Intent(mActivity, NewsWebActivity.class);
								intent.putExtra("newsId", newsId);
								intent.putExtra("type", 0);
								intent.putExtra("show_type", 1);
								intent.putExtra("url", url);
								startActivity(intent);  
							}
						}
					}
				});
				mBannerDisplayViews.add(bannerDisplayView);
			}
			
			// Highlighted dots are 15x15 and the rest 10x10, matching the sizes onPageSelected
			// uses.
			LinearLayout.LayoutParams largeLayoutParams = new LinearLayout.LayoutParams(15, 15);
			LinearLayout.LayoutParams smallLayoutParams = new LinearLayout.LayoutParams(10, 10);
			largeLayoutParams.setMargins(2, 0, 2, 1);
			smallLayoutParams.setMargins(2, 0, 2, 1);
			
			mTipsImageViews.clear();
			mTipsLayout.removeAllViews();	
			for (int i = 0; i < mBannerDisplayViews.size(); i++) {
				ImageView tipImageView = new ImageView(mActivity);
				mTipsImageViews.add(tipImageView);
				if (i == 0) {
					mTipsImageViews.get(i).setBackgroundResource(R.drawable.slide_bithover);
					mTipsImageViews.get(i).setLayoutParams(largeLayoutParams);
					mTipsImageViews.get(i).requestLayout();
					mTipsTv.setText(mPicNewsList.get(0).getTitle());
				}else{
					mTipsImageViews.get(i).setBackgroundResource(R.drawable.slide_bit);
					mTipsImageViews.get(i).setLayoutParams(smallLayoutParams);
					mTipsImageViews.get(i).requestLayout();
				}
				mTipsLayout.addView(mTipsImageViews.get(i));
			}
			
			mBannerPagerAdapter.notifyDataSetChanged();
			// The first dot and caption were already set above, so item 0 is selected to match
			// them.
			mBannerViewPager.setCurrentItem(0, true);
			mHandler.removeMessages(MSG_ID_BANNER_TAKE_TURNS);
			mHandler.sendEmptyMessageDelayed(MSG_ID_BANNER_TAKE_TURNS, DELAY_TIME_BANNER_TAKE_TURNS);
		}
	}

	/**
	 * The adapter reads mTextNewsList, so only a change notice is needed here.
	 */
	private void setupListView() { 
		ZxnewsLog.d(TAG, "In setUpListView mClass = " + mClassId + " and mTextNewsList.size() = " + mTextNewsList.size());
		mNewsListAdapter.notifyDataSetChanged();
	}

	/**
	 * Marks the entry as read before leaving the list. Routing by show type: 2 opens live news; 1
	 * opens the news web page or, without a URL, the picture detail; 4 to 6 open a web view only
	 * when a URL exists; any other type opens the news web page.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view,
			int position, long id) {

		String title = mTextNewsList.get(position).getTitle();
		String url = mTextNewsList.get(position).getUrl();
		int newsId = mTextNewsList.get(position).getNewsId();
		int newsShowType = mTextNewsList.get(position).getShowType();

		ZxnewsLog.d(TAG, "onItemClick and url = " + url);
		ZxnewsLog.d(TAG, "onItemClick and newId = " + mTextNewsList.get(position).getNewsId());
		ZxnewsLog.d(TAG, "onItemClick and newsShowType = " + newsShowType);

		if(mReadRecordManager != null){
			mReadRecordManager.insertReadNewsToDb(newsId);
		}
		
		// Type 2 passes only the id and title, not the URL.
		if(newsShowType == 2){
			Intent intent = new Intent(mActivity, LiveNewsActivity.class);
			intent.putExtra("newsId", mTextNewsList.get(position).getNewsId());
			intent.putExtra("title", mTextNewsList.get(position).getTitle());
			startActivity(intent); 
		}else if(newsShowType == 1){
			if(!Global.isEmpty(url)){
				Intent intent = new Intent(mActivity, NewsWebActivity.class);
				intent.putExtra("newsId", newsId);
				intent.putExtra("type", 0);
				intent.putExtra("show_type", 1);
				intent.putExtra("url", url);
				startActivity(intent);
			}else{
				Intent intent = new Intent(mActivity, PicNewsDetailActivity.class);
				intent.putExtra("newsId", mTextNewsList.get(position).getNewsId());
				intent.putExtra("replyNum", mTextNewsList.get(position).getReply());
				intent.putExtra("showType", 0);
				intent.putExtra("newsShowType", 0);
				startActivity(intent); 
			}
		}else if(newsShowType == 4 || 
				newsShowType == 5 ||
				newsShowType == 6){
			if(!Global.isEmpty(url)){
				Intent intent = new Intent();   
				intent.setClass(mActivity, WebViewActivity.class);   
				intent.putExtra("title", "");  
				intent.putExtra("url", url);
				startActivity(intent);
			}
		}else{
			// Unlike type 1, the extras here carry no show_type.
			Intent intent = new Intent(mActivity, NewsWebActivity.class);
			intent.putExtra("newsId", mTextNewsList.get(position).getNewsId());
			intent.putExtra("type", 0);
			intent.putExtra("url", url);
			startActivity(intent);
		}
	}
}
