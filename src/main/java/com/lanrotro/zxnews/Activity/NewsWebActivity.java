/*
 * Shows a news, topic or data page in a WebView and adds comment, share, favorite and text-size
 * actions around it. onCreate reads the URL, type, news id and show type from the launching
 * Intent, sets up the views and the WebView, then loads the page through openUrl, which every
 * later in-site navigation also uses. While a page loads, mIsComplete stays false; the chrome
 * client sets it true at 100 percent, and share and favorite actions refuse to run until then. The
 * page can report its own news id, comment count and share texts through the local_obj bridge, and
 * those fields then feed the comment bar, the comment post and the share board.
 */
package com.lanrotro.zxnews.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Adapter.PopupMenuListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.FavoriteEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Manager.FavoriteManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Share.ShareInfo;
import com.lanrotro.zxnews.Share.ShareManager;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsWebActivity extends Activity implements View.OnClickListener {

	private WebView mWebView;
	// type 取值为 TYPE_NEWS、TYPE_TOPIC 或 TYPE_BIG_DATA
	private int mType = 0;
	private LinearLayout mSendCommentBtn;
	private EditText mCommentEditTv;
	private RelativeLayout mBottomBar;
	private LinearLayout mTitleBackBtn;
	private LinearLayout mTitleCommentBtn;
	private TextView mTitleCommentTv;
	private LinearLayout mTitleMoreBtn;
	private ProgressBar mProgressBar;

	public static final String TAG = "NewsWebActivity";

	public static final int MSG_ID_SHOW_COMMENT_TV = 0;
	public static final int MSG_ID_SEND_COMMENT_SUCCESS = 1;

	public static final int TYPE_NEWS = 0;
	public static final int TYPE_TOPIC = 1;
	public static final int TYPE_BIG_DATA = 2;

	private static final int POPUP_MENU_ID_SHARE = 0;
	private static final int POPUP_MENU_ID_ADD_FAV = 1;
	private static final int POPUP_MENU_ID_DELETE_FAV = 2;
	private static final int POPUP_MENU_ID_TEXT_SIZE = 3;
	/**
	 * Page title from onReceivedTitle; used as the favorite title and as the share title when the
	 * page gave none.
	 */
	private String mTitle = "";
	private String mContent = "";
	/**
	 * Current page URL: starts from the Intent, is replaced on each in-site link, is overwritten
	 * by WebView.getUrl() when sharing, and is loaded again after a comment is posted.
	 */
	private String mUrl;
	/**
	 * Stays -1 until the Intent or the page bridge supplies an id; it keys the favorite lookup and
	 * the comment post.
	 */
	private int mNewsId = -1;
	/**
	 * Label for the title comment button; the bridge rewrites it as count plus 评论, so a count of
	 * 12 gives "12评论".
	 */
	private String mStrComment = "评论";
	private ShareManager mShareManager;
	/**
	 * False from each openUrl load until progress reaches 100; share and favorite actions check
	 * it.
	 */
	private boolean mIsComplete = false;
	/**
	 * True when the last in-site link pointed exactly at mPreUrl; captureWebView keeps the cached
	 * drawing only then.
	 */
	private boolean mIsRep = true;
	private List<Map<String, Object>> mPopupMenuDataList = new ArrayList<Map<String, Object>>();
	private FavoriteManager mFavoriteManager;
	/**
	 * Starting URL without the ruid parameter; its host decides which links stay in this WebView.
	 */
	private String mPreUrl;
	private ProgressDialog mProgressDialog;
	private UserEntity mUser;
	private int mNewsShowType = 0;
	/**
	 * Share overrides filled by the bridge; while empty, share falls back to the page title,
	 * mContent and the page URL.
	 */
	private String mSpecShareTitle = "";
	private String mSpecShareContent = "";
	private String mSpecSharePicUrl = "";
	private String mSpecShareUrl = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_web);
		
		Intent intent = getIntent();
		mUrl = intent.getStringExtra("url");
		// A missing type gives -1, which matches no TYPE constant, so the comment bar is never
		// shown for such a page.
		mType = intent.getIntExtra("type", -1);
		mNewsId = intent.getIntExtra("newsId", -1);
		mNewsShowType = intent.getIntExtra("show_type", 0);
		
		ZxnewsLog.d(TAG, "In onCreate mUrl = " + mUrl);
		ZxnewsLog.d(TAG, "In onCreate mNewsId = " + mNewsId);
		ZxnewsLog.d(TAG, "In onCreate mType = " + mType);
		ZxnewsLog.d(TAG, "In onCreate mNewsShowType = " + mNewsShowType);

		mShareManager = new ShareManager(NewsWebActivity.this);
		mShareManager.setEnableAfterOperation(true);
		mFavoriteManager = new FavoriteManager(NewsWebActivity.this);
	
		// A null user means nobody is logged in; then no user id is added to loaded or shared
		// URLs.
		mUser = MyApplication.getInstance().getCurrentUser();
		initViews();
		initWebView();
		
		// Copied before ruid is appended, so host and equality checks use the plain URL.
		mPreUrl = mUrl;
		if (Global.getPhoneAndroidSDK() >= 14) {
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		String url = mUrl;
		if (mUser != null) {
			url += (url.contains("?") ? "&" : "?") + "ruid=" + mUser.getUserId();
		}
		openUrl(url);
	}

	private void initViews() {
		mTitleBackBtn = (LinearLayout) findViewById(R.id.activity_news_web_title_back_btn);
		mTitleCommentBtn = (LinearLayout) findViewById(R.id.activity_news_web_title_comment_btn);
		mTitleCommentTv = (TextView) findViewById(R.id.activity_news_web_title_comment_tv);
		mTitleMoreBtn = (LinearLayout) findViewById(R.id.activity_news_web_title_more_btn);
		mWebView = (WebView) findViewById(R.id.activity_news_web_web_view);
		mCommentEditTv = (EditText) findViewById(R.id.activity_news_web_comment_edit);
		mSendCommentBtn = (LinearLayout) findViewById(R.id.activity_news_web_send_btn);
		mBottomBar = (RelativeLayout) findViewById(R.id.activity_news_web_bottom_bar);
		mProgressBar = (ProgressBar) findViewById(R.id.activity_news_web_progress);
		
			mTitleBackBtn.setOnClickListener(this);
			mTitleCommentBtn.setOnClickListener(this);
			mTitleMoreBtn.setOnClickListener(this);
			mSendCommentBtn.setOnClickListener(this);
			// Needs mFavoriteManager, which onCreate creates before initViews, so the favorite
			// entry is included; the list uses the Intent's id and is rebuilt only after a
			// favorite add or delete.
			setupPopupMenuDataList();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_news_web_title_back_btn:	
			finish();
			break;
		case R.id.activity_news_web_title_comment_btn:
			// Passes the current id and show type, which may already come from the page bridge
			// rather than the Intent.
			Intent intent = new Intent();
			intent.setClass(this, CommentWebActivity.class);
			intent.putExtra("newsId", mNewsId);
			intent.putExtra("newsShowType",mNewsShowType);
			startActivity(intent);
			break;
		case R.id.activity_news_web_title_more_btn:
			onTitleMoreBtnClick();
			break;
		case R.id.activity_news_web_send_btn:// 发送评论
			ZxnewsLog.d(TAG, "Onclick activity_news_web_send_btn");
			sendComment();
			break;
		default:
			break;
		}
	}

	/**
	 * Builds a fresh adapter and popup on each tap from the current mPopupMenuDataList, half the
	 * screen wide, anchored under the more button.
	 */
	private void onTitleMoreBtnClick() {
		PopupMenuListAdapter popupMenuListAdapter = new PopupMenuListAdapter(
				this, mPopupMenuDataList);

		View popupView = LayoutInflater.from(this).inflate(
				R.layout.view_popup_menu, null);
		ListView listViewMenu = (ListView) popupView
				.findViewById(R.id.popup_menu_view_list);
		
		listViewMenu.setAdapter(popupMenuListAdapter);
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		final PopupWindow popupWindow = new PopupWindow(popupView,
				(metrics.widthPixels / 2), LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// With a background set and outside touches allowed, tapping outside the popup dismisses
		// it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);

		popupWindow.showAsDropDown(mTitleMoreBtn);

		listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// Dispatches on the stored "id" value, not the position, because the favorite
				// entry switches between add and delete.
				int menuId = (Integer) mPopupMenuDataList.get(position).get("id");
				popupWindow.dismiss();
				switch (menuId) {
				case POPUP_MENU_ID_SHARE:
					share();
					break;
				case POPUP_MENU_ID_ADD_FAV:
					addToFavorite();
					break;
				case POPUP_MENU_ID_DELETE_FAV:
					deleteFavorite();
					break;
				case POPUP_MENU_ID_TEXT_SIZE:
					onTextSizeMenuSelected();
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * The chosen index is saved through Global and applied at once by configWebViewTextSize; the
	 * dialog opens on the saved index.
	 */
	private void onTextSizeMenuSelected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("正文字体");
		builder.setCancelable(true);
		builder.setSingleChoiceItems(
				getResources().getStringArray(R.array.web_view_text_size_array),
				Global.getWebViewTextSizeFromSP(this),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Global.setWebViewTextSizeToSP(NewsWebActivity.this,
								which);
						configWebViewTextSize();
						dialog.dismiss();
					}
				});
		builder.show();
	}

	private void addToFavorite() {
		if ( ! mIsComplete) {
			Toast.makeText(this, "页面加载中，请稍后使用收藏功能！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (mFavoriteManager != null) {
			FavoriteEntity favoriteEntity = new FavoriteEntity();
			favoriteEntity.setType(mType);
			favoriteEntity.setNewsTitle(mTitle);
			favoriteEntity.setNewsId(mNewsId);
			favoriteEntity.setShowType(mNewsShowType);
			favoriteEntity.setNewsUrl(mUrl);
			// Saves an entity built from the current fields, then the menu is rebuilt so the next
			// popup offers delete instead of add.
			mFavoriteManager.updateNewsFavorite(favoriteEntity);
			
			setupPopupMenuDataList();
			
			Toast.makeText(NewsWebActivity.this, R.string.add_to_fav_success, Toast.LENGTH_SHORT).show();
		}

	}

	private void deleteFavorite() {
		if ( ! mIsComplete) {
			Toast.makeText(this, "页面加载中，请稍后使用收藏功能！",
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (mFavoriteManager != null) {
			FavoriteEntity favoriteEntity = new FavoriteEntity();
			favoriteEntity.setType(mType);
			favoriteEntity.setNewsTitle(mTitle);
			favoriteEntity.setNewsId(mNewsId);
			favoriteEntity.setShowType(mNewsShowType);
			favoriteEntity.setNewsUrl(mUrl);
			// Builds the same entity as addToFavorite so the manager can match the stored record;
			// the rebuilt menu then offers add again.
			mFavoriteManager.deleteFavorite(favoriteEntity);
			
			setupPopupMenuDataList();
			
			Toast.makeText(NewsWebActivity.this, R.string.delete_fav_success, Toast.LENGTH_SHORT).show();
		}
	}

	private void share() {
		if ( ! mIsComplete) {
			Toast.makeText(this, "页面加载中，请稍后分享！",
					Toast.LENGTH_SHORT).show();
			return;
		}
	
		// Takes the URL actually shown, which can differ from mUrl after redirects or back
		// navigation.
		mUrl = mWebView.getUrl();
		ShareInfo shareInfo = new ShareInfo();
		
		//先从专门的分享URL中取值，如果没有，再取用URL
		String url = Global.isEmpty(mSpecShareUrl)?mUrl:mSpecShareUrl;
		ZxnewsLog.d(TAG, "In share and mUrl = " + mUrl);
		if (mUser != null) {
			if (url.contains("?")) {
				url = url + "&uid=" + mUser.getUserId();
			} else {
				url = url + "?uid=" + mUser.getUserId();
			}
		}
		ZxnewsLog.d(TAG, "In share and url = " + url);
		shareInfo.setTitle(Global.isEmpty(mSpecShareTitle)?mTitle:mSpecShareTitle);
		shareInfo.setContent(Global.isEmpty(mSpecShareContent)?mContent:mSpecShareContent);
		shareInfo.setUrl(url);
		// Attaches a bitmap from the WebView drawing cache, enabled in initWebView.
		shareInfo.setImageBitmap(captureWebView());
		shareInfo.setIconUrl(mSpecSharePicUrl);
		mShareManager.OpenShareBoard(shareInfo);
	}

	private void initWebView() {
		WebSettings webSettings = mWebView.getSettings();
		// JavaScript must be on for the page to reach the local_obj bridge.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webSettings.setAllowFileAccess(true);
		webSettings.setLoadWithOverviewMode(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= 11) {
	         webSettings.setDisplayZoomControls(false);
		}
		String strUserAgent = webSettings.getUserAgentString();
		// Appends " ZXR/App" to the default user agent for every request from this WebView.
		webSettings.setUserAgentString(strUserAgent + " ZXR/App");
		configWebViewTextSize();
		// Lets captureWebView read the rendered page as a bitmap.
		mWebView.setDrawingCacheEnabled(true);
		// The page calls local_obj.sendMessage(json) to hand news data to JavascriptInterface.
		mWebView.addJavascriptInterface(new JavascriptInterface(this),
				"local_obj");
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
	}

	/**
	 * Maps the saved index 0 to LARGEST, 1 to NORMAL and 2 to SMALLER; any other value leaves the
	 * current size unchanged.
	 */
	private void configWebViewTextSize() {
		WebSettings webSettings = mWebView.getSettings();
		int textSize = Global.getWebViewTextSizeFromSP(this);
		switch (textSize) {
		case 0:
			webSettings.setTextSize(WebSettings.TextSize.LARGEST);
			break;
		case 1:
			webSettings.setTextSize(WebSettings.TextSize.NORMAL);
			break;
		case 2:
			webSettings.setTextSize(WebSettings.TextSize.SMALLER);
			break;
		}
	}

	private void openUrl(String url) {
		
		ZxnewsLog.d(TAG, "openUrl url = " + url);
		// These schemes go to the system as ACTION_VIEW; if no app handles one, the exception is
		// swallowed and nothing happens.
		if (url.startsWith("mailto:") || url.startsWith("geo:")
				|| url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mqqwpa:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
		} else {
			// Resets the ready flag and shows the progress bar before loading; the chrome client
			// undoes both at 100.
			mIsComplete = false;
			mProgressBar.setVisibility(View.VISIBLE);
			Map<String, String> morehHeaders = new HashMap<String, String>();
			morehHeaders.put("Open-tools", "ZXNews"); 
			// Sends the extra Open-tools header with this request.
			mWebView.loadUrl(url, morehHeaders);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back steps through the WebView history first and closes the activity only when there is
		// none.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ZxnewsLog.d(TAG, "In MyWebViewClient and  shouldOverrideUrlLoading url = " + url);
			// 站外链接交给系统浏览器，不在带 local_obj 的 WebView 里打开
			if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mPreUrl).getHost())) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			// The comment bar is hidden until onPageFinished posts the message that may show it
			// again.
			mBottomBar.setVisibility(View.GONE);
			mTitleCommentBtn.setVisibility(View.GONE);

			if (mPreUrl.equals(url)) {
				mIsRep = true;
			} else {
				mIsRep = false;
			}
			mUrl = url;
			
			// Loads through openUrl so the progress state resets; no ruid is added on these
			// navigations.
			openUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			ZxnewsLog.d(TAG, "In MyWebViewClient and  onPageFinished url = "
					+ url);
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			// Posts instead of touching views so the same handler path is used as for the bridge.
			mHandler.sendEmptyMessage(MSG_ID_SHOW_COMMENT_TV);
		}

	}

	/**
	 * Created without a Looper argument while the activity is built, so messages run on the main
	 * thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_SHOW_COMMENT_TV:// 使用js控制评论的显示
				ZxnewsLog.d(TAG, "In mHandler MSG_ID_SHOW_COMMENT_TV = " + mType);
				// Only news pages show the bottom comment bar and the comment count button.
				if (mType == TYPE_NEWS) {
					mBottomBar.setVisibility(View.VISIBLE);
					mTitleCommentBtn.setVisibility(View.VISIBLE);
					mTitleCommentTv.setText(mStrComment);
				} 
				break;
			case MSG_ID_SEND_COMMENT_SUCCESS:
				mCommentEditTv.setText("");
				Global.hideSoftKeyboard(NewsWebActivity.this);
				// Clears the input, hides the keyboard and loads mUrl again through openUrl after
				// a successful post.
				openUrl(mUrl);
				break;
			}
		};
	};

	class MyWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			ZxnewsLog
					.d(TAG,
							"In MyWebViewClient and  MyWebChromeClient onProgressChanged newProgress= "
									+ newProgress);
			mProgressBar.setProgress(newProgress);
			// Secondary progress stays one step ahead of the main progress.
			mProgressBar.setSecondaryProgress(newProgress + 1);
			
			// Reaching 100 is the only place that marks the page ready for share and favorite.
			if (newProgress == 100) {
				mIsComplete = true;
				mProgressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			ZxnewsLog
					.d(TAG,
							"In MyWebViewClient and  MyWebChromeClient onProgressChanged title= "
									+ title);
			mTitle = title;
		}
	}

	// 网页通过 local_obj.sendMessage(json) 传入新闻信息
	public class JavascriptInterface {
		Context mContext;

		JavascriptInterface(Context c) {
			mContext = c;
		}

		@android.webkit.JavascriptInterface
		public void sendMessage(String message) {
			ZxnewsLog.d(TAG, " In JavascriptInterface sendMessage o = : " + message);

			try {
				JSONObject jsonObject = new JSONObject(message);
				int commentNum  = jsonObject.getInt("pinglun"); // 评论
				mNewsId = jsonObject.getInt("news_id"); //服务器给的 news_id
				mNewsShowType = jsonObject.getInt("show_type"); //服务器给的 show_type
				mStrComment = commentNum + "评论";
				mHandler.sendEmptyMessage(MSG_ID_SHOW_COMMENT_TV);
				
				JSONObject scoreStatusObject = jsonObject.getJSONObject("score_status");
				
				if (scoreStatusObject.getString("status").equals("success")) {
					final String scoreMsg = scoreStatusObject.getString("msg");
					// 此方法不在主线程中调用
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(NewsWebActivity.this, scoreMsg, Toast.LENGTH_SHORT).show();
						}
					});
				}
				
				mSpecShareTitle = jsonObject.getString("title"); //分享Title
				mSpecShareContent = jsonObject.getString("intro"); //分享Content
				mSpecSharePicUrl = jsonObject.getString("pic"); //分享出去的图片URL
				mSpecShareUrl = jsonObject.getString("url");
				ZxnewsLog.d(TAG, "In JavascriptInterface commentNum = " + commentNum);
				ZxnewsLog.d(TAG, "In JavascriptInterface  newsId = " + mNewsId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Calls a public no-argument WebView method by name through reflection; a missing or failing
	 * method is only logged.
	 */
	private void callHiddenWebViewMethod(String name) {
		if (mWebView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(mWebView);
			} catch (NoSuchMethodException e) {
				Log.i("No such method: " + name, e.toString());
			} catch (IllegalAccessException e) {
				Log.i("Illegal Access: " + name, e.toString());
			} catch (InvocationTargetException e) {
				Log.d("Invocation Target Exception: " + name, e.toString());
			}
		}
	}

	// pause the WebView.
	@Override
	public void onPause() {
		super.onPause();
		// pauseTimers pauses JavaScript timers for all WebViews in the process, not just this one.
		mWebView.pauseTimers();

		if (isFinishing()) {
			// When the activity is closing, loading a blank page stops the current page's scripts
			// and media.
			mWebView.loadUrl("about:blank");
		}

		callHiddenWebViewMethod("onPause");

	}

	// resume the WebView.
	@Override
	public void onResume() {
		super.onResume();
		mWebView.resumeTimers();

		callHiddenWebViewMethod("onResume");

	}

	/**
	 * Always rebuilds from scratch: share, then add or delete favorite depending on the stored
	 * state, then text size, giving three entries while the manager exists.
	 */
	private void setupPopupMenuDataList() {
		mPopupMenuDataList.clear();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", POPUP_MENU_ID_SHARE);
		map.put("title", "分享");
		map.put("img", R.drawable.icon_share);
		mPopupMenuDataList.add(map);
		
		if (mFavoriteManager != null) {
			boolean isNewsHasFavorite = mFavoriteManager.isNewsHasFavorite(mType, mNewsId);
			
			if ( ! isNewsHasFavorite) {
				map = new HashMap<String, Object>();
				map.put("id", POPUP_MENU_ID_ADD_FAV);
				map.put("title", "收藏");
				map.put("img", R.drawable.icon_add_to_fav);
				mPopupMenuDataList.add(map);
			} else {
				map = new HashMap<String, Object>();
				map.put("id", POPUP_MENU_ID_DELETE_FAV);
				map.put("title", "取消收藏");
				map.put("img", R.drawable.icon_add_to_fav);
				mPopupMenuDataList.add(map);
			}
		}
		
		map = new HashMap<String, Object>();
		map.put("id", POPUP_MENU_ID_TEXT_SIZE);
		map.put("title", "字体大小");
		map.put("img", R.drawable.icon_font);
		mPopupMenuDataList.add(map);
	}

	private Bitmap captureWebView() {
		// 获取网页的屏幕截图
		if ( ! mIsRep) {
			// Clearing the cache forces getDrawingCache to render the current page instead of a
			// stale capture.
			mWebView.destroyDrawingCache();
		}
		return mWebView.getDrawingCache();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The share manager gets every result first, before the login result below is checked.
		mShareManager.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 5000 is the request code sendComment uses for LoginActivity; a successful login
			// refreshes mUser so the next send can proceed.
			case 5000:
				mUser = MyApplication.getInstance().getCurrentUser();
				break;
			}
		}
	}

	private void sendComment() {
		ZxnewsLog.d(TAG, "In sendComment");
		
		// Without a user, the tap opens the login screen and the typed comment stays in the box.
		if (mUser == null) {
			Toast.makeText(NewsWebActivity.this, R.string.pls_login_first, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(NewsWebActivity.this, LoginActivity.class);
			startActivityForResult(intent, 5000);
			return;
		}
		
		String strComment = mCommentEditTv.getText().toString();
		// Whitespace-only input counts as empty.
		if (Global.isEmpty(strComment.trim())) {
			Toast.makeText(NewsWebActivity.this, R.string.pls_input_comment, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		FinalHttp fh = new FinalHttp();
		String url = "http://api.news.example/?m=news&a=comment";
		AjaxParams params = new AjaxParams();
		// Sends mNewsId as is, -1 when neither the Intent nor the page provided an id.
		params.put("news_id", "" + mNewsId);
		params.put("parent_id", "" + 0);
		params.put("author", mUser.getTruename());
		params.put("author_id", "" + mUser.getUserId());
		params.put("content", strComment);
		params.put("show_type", "" + mNewsShowType);
	
		fh.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "sendComment onStart ");
				showProgressDialog(null, "正在发送...", false);
			}

			@Override
			public void onSuccess(Object t) {
				String content = t.toString();
				ZxnewsLog.d(TAG, "sendComment onSuccess content = "
						+ content);
				closeProgress();
				try {
					JSONObject result = new JSONObject(content);
					// Only status "0" counts as sent; it triggers the handler and a toast with the
					// score message or the server message. Other statuses close the dialog with no
					// toast.
					if (result.getString("status").equals("0")) { // 发送成功
						mHandler.sendEmptyMessage(MSG_ID_SEND_COMMENT_SUCCESS);
						JSONObject scoreStatusObject = result
								.getJSONObject("score_status");
						if (scoreStatusObject.getString("status").equals(
								"success")) {
							Toast.makeText(NewsWebActivity.this, scoreStatusObject.getString("msg"),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(NewsWebActivity.this, result.getString("msg"),
									Toast.LENGTH_SHORT).show();
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(NewsWebActivity.this, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loginServer onSuccess strMsg = " + strMsg);
				closeProgress();
				Toast.makeText(NewsWebActivity.this, R.string.send_comment_fail,
						Toast.LENGTH_SHORT).show();
			}
		});
	};

	public void showProgressDialog(String title, String message,
			boolean cancelable) {
		// Reuses a dialog that is still showing and only updates its texts, so repeated calls
		// never stack dialogs.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(message);
			mProgressDialog.setCancelable(cancelable);
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(message);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(cancelable);
			mProgressDialog.show();
		}
	}

	// 关闭进度对话框
	public void closeProgress() {
		// Safe to call when no dialog was ever created.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}
}
