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
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Fragment.CommentFragment;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的评论Activity
 */
public class MyCommentActivity extends FragmentActivity implements View.OnClickListener {
	public static final String TAG = "MyCommentActivity";
	
	// 评论标签
	private static final int TAB_MY_COMMENT = 0;
	// 回复我的标签
	private static final int TAB_REPLAY_ME = 1;

	// 回复tab
	private RelativeLayout mReplyTab;
	// 评论tab
	private RelativeLayout mCommentTab;
	// fragment容器
	private ViewPager mViewPager;
	private LinearLayout mTitleBarBackBtn;
	private TextView mReplyUnReadCountTv;
	
	// fragments集合
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	// 当前tab
	private int mCurrentTab = TAB_MY_COMMENT;
	private boolean mShouldGotoMain = false;
	
	private UserEntity mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_comment);
		
		mUser = MyApplication.getInstance().getCurrentUser();
		mShouldGotoMain = getIntent().getBooleanExtra("go_to_main", false);
		initViews();
		initFragment();
		refreshTabViews();
		refreshReplyUnReadCount();
	}
	
	/**
	 * 初始化控件
	 */
	private void initViews() 
	{
		mCommentTab = (RelativeLayout)findViewById(R.id.activity_my_comment_comment_tab);
		mReplyTab = (RelativeLayout)findViewById(R.id.activity_my_comment_reply_tab);
		mViewPager = (ViewPager)findViewById(R.id.activity_my_comment_viewPager);
		mTitleBarBackBtn = (LinearLayout)findViewById(R.id.activity_my_comment_title_back_btn);
		mReplyUnReadCountTv = (TextView)findViewById(R.id.activity_my_comment_reply_unread_count_tv);
		mTitleBarBackBtn.setOnClickListener(this);
		mCommentTab.setOnClickListener(this);
		mReplyTab.setOnClickListener(this);
	}

	private void refreshTabViews() 
	{
		
		switch (mCurrentTab) 
		{
			case TAB_MY_COMMENT:
				mCommentTab.setSelected(true);
				mReplyTab.setSelected(false);
				break;
			case TAB_REPLAY_ME:
				mCommentTab.setSelected(false);
				mReplyTab.setSelected(true);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 初始化fragment
	 */
	private void initFragment()
	{
		
		Bundle bundleMyComment = new Bundle();
		bundleMyComment.putInt("displayType", CommentFragment.DISPLAY_TYPE_COMMENT);
		CommentFragment myCommentFragment = new CommentFragment();
		myCommentFragment.setArguments(bundleMyComment);
		fragments.add(myCommentFragment);
		
		Bundle bundleReplay = new Bundle();
		bundleReplay.putInt("displayType", CommentFragment.DISPLAY_TYPE_REPLY);
		CommentFragment replayFragment = new CommentFragment();
		replayFragment.setArguments(bundleReplay);
		fragments.add(replayFragment);
		
		FragmentPagerAdapter mAdapter = new FragmentPagerAdapter(getSupportFragmentManager(), fragments);
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(pageListener);

		if(mShouldGotoMain)
		{
			mViewPager.setCurrentItem(TAB_REPLAY_ME);
			mCurrentTab = TAB_REPLAY_ME;
			refreshTabViews();
		}
	}
	public void onClick(View v) {
		
		switch (v.getId()) 
		{
			case R.id.activity_my_comment_title_back_btn:
				setResult(RESULT_OK);
				finish();
				
				break;
			case R.id.activity_my_comment_comment_tab:
				mViewPager.setCurrentItem(TAB_MY_COMMENT);
				mCurrentTab = TAB_MY_COMMENT;
				refreshTabViews();
				break;
			case R.id.activity_my_comment_reply_tab:
				mViewPager.setCurrentItem(TAB_REPLAY_ME);
				mCurrentTab = TAB_REPLAY_ME;
				refreshTabViews();
				break;
		}
	}
	public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		
		public void onPageSelected(int position) 
		{
			mViewPager.setCurrentItem(position);
			mCurrentTab=position;
			refreshTabViews();
		}
		
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
		{
		}
		
		public void onPageScrollStateChanged(int state) 
		{
			
		}
	};

	public void refreshReplyUnReadCount()
	{
		if(mUser != null)
		{
			FinalHttp fh = new FinalHttp();
			String params = "&user_id=" + mUser.getUserId();
			String url = "http://api.app.example/?m=news&a=count_unread_follow" + params;
			ZxnewsLog.d(TAG, "In updateCommentUnReadLabel url = " + url);
			fh.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "updateCommentUnReadLabel onStart");
				}
	
				@Override
				public void onSuccess(Object response) {
					String content = response.toString();
					ZxnewsLog.d(TAG, "updateCommentUnReadLabel onSuccess content = " + content);
						
					try 
					{
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						
						if(status.equals("success"))
						{
							int unReadCount = jsonObject.getInt("count");
							if(unReadCount > 0)
							{
								mReplyUnReadCountTv.setVisibility(View.VISIBLE);
								mReplyUnReadCountTv.setText(unReadCount + "");
							}
							else
							{
								mReplyUnReadCountTv.setVisibility(View.GONE);
							}
	
						}
						else
						{
							Global.showToast(MyCommentActivity.this, jsonObject.getString("msg"));
						}
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						Global.showToast(MyCommentActivity.this, "数据异常");
					}
				}
	
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "updateCommentUnReadLabel onFailure strMsg = " + strMsg);

				}
			});
		}
	}

	public void clearReplyUnReadCount()
	{
		if(mUser != null)
		{
			FinalHttp fh = new FinalHttp();
			String params = "&user_id=" + mUser.getUserId();
			String url = "http://api.app.example/?m=news&a=read_follow" + params;
			ZxnewsLog.d(TAG, "In clearReplyUnReadCount url = " + url);
			fh.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "clearReplyUnReadCount onStart");
				}
	
				@Override
				public void onSuccess(Object response) {
					String content = response.toString();
					ZxnewsLog.d(TAG, "clearReplyUnReadCount onSuccess content = " + content);
						
					try 
					{
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						
						if(status.equals("success"))
						{
							mReplyUnReadCountTv.setVisibility(View.GONE);
						}
						else
						{
							Global.showToast(MyCommentActivity.this, jsonObject.getString("msg"));
						}
					} 
					catch (JSONException e) 
					{
						e.printStackTrace();
						Global.showToast(MyCommentActivity.this, "数据异常");
					}
				}
	
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "clearReplyUnReadCount onFailure strMsg = " + strMsg);
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if(mShouldGotoMain)
		{
			if(MainTabActivity.getInstance() == null)
			{
				Intent intent = new Intent(this, MainTabActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);		
			}
		}
		
	}
}
