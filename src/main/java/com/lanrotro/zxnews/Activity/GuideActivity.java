/*
 * Runs the first-launch guide: a five-page image pager whose last page shows the entry buttons. At
 * the same time it makes sure a channel list exists locally and, if a username and password are
 * saved, refreshes the stored user record from the server. Both network calls report failure
 * through mHandler. That handler then either proceeds to the main screen or, when no channels are
 * stored, shows an error and closes. Choosing guest, login or register writes a per-version "guide
 * shown" flag before leaving.
 */
package com.lanrotro.zxnews.Activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Manager.ChannelManager;
import com.lanrotro.zxnews.Manager.UserManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuideActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "GuideActivity";

	/**
	 * The handler below switches on these two message ids; any other id is ignored.
	 */
	private static final int MSG_ID_GO_TO_MAIN = 0;// 进入主界面
	private static final int MSG_ID_LOAD_DATA_FAIL = 1;// 加载列表失败

	/**
	 * Set only once, in checkChannels. A later successful download does not update it, so the
	 * failure branch in mHandler still sees the count taken at startup.
	 */
	private long mDbChannelCount = 0;// 数据库保存的频道记录数（为0的话需要去服务器加载频道列表）
	public ViewPager mViewPager;
	public LinearLayout mOperationLayout;// 最后一张引导图的操作布局（播客、注册、游客访问）
	/**
	 * Visible only when no username or password is saved (see checkHasLogin).
	 */
	public LinearLayout mOperationItem;// 应该是登录的情况下不显示按钮
	private TextView mGotoViewTv;
	private TextView mGotoLoginTv;
	private TextView mGotoRegisterTv;
	private List<ImageView> mImageViewList;
	private ChannelManager mChannelManager;

	/**
	 * Created only in checkHasLogin's saved-credentials branch, which is the only place that calls
	 * updateUserSelfInfoToDb. That method's success path needs it to be non-null.
	 */
	private UserManager mUserManager;// 用户信息管理类

	/**
	 * 导航页面图片
	 */
	public int[] guides = { R.drawable.guide_page_1, R.drawable.guide_page_2,
			R.drawable.guide_page_3, R.drawable.guide_page_4,
			R.drawable.guide_page_5 };

	// view页面适配器
	private PagerAdapter mViewPagerAdapter = new PagerAdapter() {

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages map one-to-one to mImageViewList entries, so the position indexes the same
			// ImageView that instantiateItem added.
			container.removeView(mImageViewList.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Returning the view itself as the page key is what lets isViewFromObject use a plain
			// identity check.
			container.addView(mImageViewList.get(position), 0);
			return mImageViewList.get(position);
		}

		@Override
		public int getCount() {

			return mImageViewList.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {

			return arg0 == arg1;
		}
	};

	// view页面切换监听器
	private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			// With five guide images the last index is 4, so the operation buttons appear only on
			// page 4 and hide again if the user swipes back.
			if (position == mImageViewList.size() - 1) {
				mOperationLayout.setVisibility(View.VISIBLE);
			} else {
				mOperationLayout.setVisibility(View.GONE);
			}

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	// 消息处理方法
	private Handler mHandler = new Handler() {
		// Built with the default constructor during activity construction, so it runs on the main
		// thread. This lets network callbacks post here before showing toasts or starting
		// activities.
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case MSG_ID_GO_TO_MAIN:// 进入主界面
				goToMainStraightly();
				break;
			case MSG_ID_LOAD_DATA_FAIL:// 加载列表失败
				// loadData失败后，只有有频道信息，即可进入主界面。
				if (mDbChannelCount > 0) {
					mHandler.sendEmptyMessage(MSG_ID_GO_TO_MAIN);
				} else {
					Toast.makeText(GuideActivity.this, "网络连接错误，请稍后重试！",
							Toast.LENGTH_SHORT).show();

					GuideActivity.this.finish();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		// Must exist before checkChannels reads the database count.
		mChannelManager = new ChannelManager(GuideActivity.this);
		// Views must be bound first, because checkHasLogin changes mOperationItem's visibility.
		initViews();// 初始化加载view
		checkHasLogin();// 检测登录情况

		// 执行检查频道方法
		checkChannels();
	}

	/**
	 * 初始化加载view
	 */
	private void initViews() {
		mViewPager = (ViewPager) findViewById(R.id.activity_guide_view_page);
		mOperationLayout = (LinearLayout) findViewById(R.id.activity_guide_operation_layout);
		mOperationItem = (LinearLayout) findViewById(R.id.activity_guide_operation_item);
		mGotoViewTv = (TextView) findViewById(R.id.activity_guide_go_to_view);
		mGotoLoginTv = (TextView) findViewById(R.id.activity_guide_go_to_login);
		mGotoRegisterTv = (TextView) findViewById(R.id.activity_guide_go_to_register);
		mGotoViewTv.setOnClickListener(this);
		mGotoLoginTv.setOnClickListener(this);
		mGotoRegisterTv.setOnClickListener(this);

		mImageViewList = new ArrayList<ImageView>();

		// 初始化引导图片列表
		for (int i = 0; i < guides.length; i++) {
			ImageView iv = new ImageView(this);

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 takes 2 bytes per pixel instead of 4 for ARGB_8888, halving memory for these
			// full-screen images.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			// 获取资源图片
			InputStream is = getResources().openRawResource(guides[i]);
			Bitmap bm = BitmapFactory.decodeStream(is, null, opt);
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The decoded bitmap becomes the view's background so it stretches with the
			// MATCH_PARENT layout params below.
			BitmapDrawable bd = new BitmapDrawable(getResources(), bm);
			iv.setBackgroundDrawable(bd);

			LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			iv.setLayoutParams(mParams);
			mImageViewList.add(iv);
		}

		mViewPager.setAdapter(mViewPagerAdapter);
		mViewPager.setOnPageChangeListener(mPageChangeListener);
	}

	private void checkChannels() {

		mDbChannelCount = mChannelManager.getChannelCountInDb();
		// Downloads the list only when the database has no channels. Otherwise the stored list is
		// kept and no request is made.
		if (mDbChannelCount <= 0) {
			loadChannels();
		}
	}

	private void loadChannels() {
		ZxnewsLog.d(TAG, ">>>>>> loadChannels");

		FinalHttp fh = new FinalHttp();
		String url = "http://api.news.example/?m=news&a=category";
		// Runs asynchronously; loadChannels returns before either callback fires, so the closing
		// log line only marks the request being sent.
		fh.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "loadChannels onStart");
			}

			@Override
			public void onSuccess(Object t) {
				String content = t.toString();
				ZxnewsLog.d(TAG, "loadChannels onSuccess content = " + content);

				try {
					JSONArray jsonArray = new JSONArray(content);
					List<ChannelEntity> channelList = new ArrayList<ChannelEntity>();
					// Array position becomes the order id, and only the first eight entries
					// (indices 0–7) start selected. Example: with 10 channels, indices 8 and 9 are
					// saved unselected.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						ChannelEntity channelEntity = new ChannelEntity();
						channelEntity.setId(jsonObject.getInt("class_id"));
						channelEntity.setName(jsonObject
								.getString("class_name"));
						channelEntity.setOrderId(i);
						if (i > 7) {
							channelEntity.setSelected(0);
						} else {
							channelEntity.setSelected(1);
						}
						channelList.add(channelEntity);
					}
					// The table is cleared and refilled only when parsing produced at least one
					// channel. An empty array leaves the database untouched and sends no message.
					if (channelList.size() > 0) {
						mChannelManager.clearChannels();
						mChannelManager.insertChannelListToDb(channelList);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A malformed response is treated the same as a network failure.
					mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FAIL);
				}

			}

			@Override
			public void onFailure(Throwable t,  int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loadChannels onFailure strMsg = " + strMsg);
				mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FAIL);
			}

		});

		ZxnewsLog.d(TAG, "<<<<<< loadChannels");
	}

	/**
	 * 直接进入主界面 Activity
	 */
	public void goToMainStraightly() {
		// Drops any queued go-to-main message so a pending one cannot start MainTabActivity a
		// second time after this call.
		mHandler.removeMessages(MSG_ID_GO_TO_MAIN);
		Intent mainIntent = new Intent(this, MainTabActivity.class);
		// Asks the main screen to run its version check.
		mainIntent.putExtra("needToCheckVersion", true);
		startActivity(mainIntent);
		finish();
	}

	/**
	 * 检测是否登录
	 */
	private void checkHasLogin() {
		ZxnewsLog.d(TAG, "In checkHasLogin");
		// 读取登录信息保存的文件
		SharedPreferences sharedPreferences = getSharedPreferences("user_info",
				Activity.MODE_PRIVATE);
		String userName = sharedPreferences.getString("username", "");
		String password = sharedPreferences.getString("password", "");

		ZxnewsLog.d(TAG, "In checkHasLogin userName = " + userName);

		// 隐藏第五张图的操作布局
		mOperationItem.setVisibility(View.GONE);

		// 询问登录状态
		if (Global.isEmpty(userName) || Global.isEmpty(password)) {
			// 没有保存的登录信息，需要用户选择后面的操作
			mOperationItem.setVisibility(View.VISIBLE);
		} else {
			mUserManager = new UserManager(this);
			UserEntity user = mUserManager.find();
			ZxnewsLog.d(TAG, "In checkHasLogin user = " + user);
			// 有保存的登录信息，去服务器更新用户信息
			updateUserSelfInfoToDb(userName, password);
		}
	}

	public void updateUserSelfInfoToDb(final String userName,
			final String password) {

		FinalHttp fh = new FinalHttp();
		String url = "https://api.news.example/?m=login";
		AjaxParams params = new AjaxParams();
		params.put("username", userName);
		params.put("password", password);
		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "updateUserSelfInfoToDb onStart ");
			}

			@Override
			public void onSuccess(Object t) {
				String content = t.toString();
				ZxnewsLog.d(TAG, "updateUserSelfInfoToDb onSuccess content = "
						+ content);
				try {
					JSONObject result = new JSONObject(content);
					// Only a "success" status replaces the stored user. Any other status just
					// shows the server's msg, and the guide stays open.
					if (result.getString("status").equals("success")) {

						// user_id and is_mysite arrive as strings and are parsed to integers. A
						// non-numeric value throws NumberFormatException, which the JSONException
						// handler below does not catch.
						Integer userId = Integer.parseInt(result
								.getString("user_id"));
						UserEntity nUser = new UserEntity();
						nUser.setUserId(userId);
						nUser.setUsername(result.getString("username"));
						nUser.setTokey(result.getString("tokey"));
						nUser.setTruename(result.getString("truename"));
						nUser.setIcon(result.getString("icon"));
						nUser.setHomesite(result.getString("homesite"));
						nUser.setIsMysite(Integer.parseInt(result
								.getString("is_mysite")));
						nUser.setXingxiaourl(result.getString("xingxiaourl"));
						nUser.setZhaoshangurl(result.getString("zhaoshangurl"));
						nUser.setWmpurl(result.getString("wmpurl"));
						nUser.setProvince(result.getString("province"));
						nUser.setCity(result.getString("city"));
						nUser.setJobCorp(result.getString("job_corp"));
						mUserManager.add(nUser);
					} else {
						// 更新用户信息失败，提示服务器返回的信息
						Toast.makeText(GuideActivity.this,
								result.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A parse error or network failure here goes through the same failure message
					// as channel loading. So with no stored channels, a failed login refresh also
					// closes the activity.
					mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FAIL);
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loginServer onSuccess strMsg = " + strMsg);
				mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FAIL);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_guide_go_to_view:// 游客访问
			// Each of the three buttons records that the guide was shown before navigating.
			updateGuideRecord();
			goToMainStraightly();
			break;
		case R.id.activity_guide_go_to_login:// 播客登录
			updateGuideRecord();
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			// Request code 5000 is matched in onActivityResult so that only a successful login
			// moves on to the main screen.
			startActivityForResult(intent, 5000);
			break;
		case R.id.activity_guide_go_to_register:
			updateGuideRecord();
			Intent intent1 = new Intent();
			intent1.setClass(this, RegisterActivity.class);
			// Started without a result, so registering does not leave the guide by itself.
			startActivity(intent1);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			if (requestCode == 5000) {
				goToMainStraightly();
			}
		}
	}

	private void updateGuideRecord() {
		SharedPreferences sharedPreferences = getSharedPreferences("zxnews",
				Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The key is prefixed with the app_version string, so a different value of that resource
		// gives a key that has not been set yet.
		editor.putBoolean(getString(R.string.app_version) + "has_show_guide",
				true);
		editor.commit();
	}

}
