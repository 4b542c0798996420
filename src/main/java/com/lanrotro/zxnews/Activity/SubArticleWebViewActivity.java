/*
 * Shows one article page in a WebView, with a title bar, a comment bar and a popup menu for
 * sharing, font size and opening the article's subscription. onCreate reads the url, type, newsId
 * and go_to_main extras, appends the logged-in user's tokey, loads the page and asks the server
 * for the article's subscribe id. The two WebView clients keep links to the starting host inside
 * this view, send other hosts to the system, and track load progress and page title. The page
 * reports its news id, comment count and share fields through the "local_obj" JavaScript object,
 * and mHandler turns those reports and a successful comment post into UI changes on the main
 * thread. Share, favorite and menu actions read fields that these callbacks fill in, so what they
 * do depends on how far loading has got.
 */
package com.lanrotro.zxnews.Activity;

import android.annotation.SuppressLint;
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

public class SubArticleWebViewActivity extends Activity implements View.OnClickListener{
	public static final String TAG = "SubArticleWebViewActivity";
	
	/**
	 * Menu ids stored under the "id" key of each popup menu map and matched in the item click
	 * switch, so each value must stay distinct.
	 */
	private static final int POPUP_MENU_ID_SHARE 		= 0;
	private static final int POPUP_MENU_ID_ADD_FAV 		= 1;
	private static final int POPUP_MENU_ID_DELETE_FAV 	= 2;
	private static final int POPUP_MENU_ID_TEXT_SIZE 	= 3;
	private static final int POPUP_MENU_ID_VIEW_SUB     = 4;
	
	/**
	 * Message codes for mHandler. MSG_ID_SHOW_COMMENT_TV is sent both from onPageFinished and from
	 * the JavaScript bridge, so the UI changes it triggers always run on the main thread.
	 */
	public static final int MSG_ID_SHOW_COMMENT_TV		  = 0;
	public static final int MSG_ID_SEND_COMMENT_SUCCESS	  = 1;
	
	// type define
	public static final int TYPE_NEWS 	= 0;
	public static final int TYPE_TOPIC 	= 1;
	public static final int TYPE_BIG_DATA = 2;
	
	private WebView mWebView;
	private LinearLayout mTitleBackBtn;
	private LinearLayout mTitleCommentBtn;
	private LinearLayout mTitleMoreBtn;
	private TextView mTitleCommentTv;
	private RelativeLayout mBottomBar;
	
	private LinearLayout mSendCommentBtn;
	private EditText mCommentEditTv;
	private ProgressDialog mProgressDialog;
	
	private ProgressBar mProgressBar;
	private int mType; // 新闻类型：普通新闻、专题、大数据等
	/**
	 * The URL of the current load, normally with tokey appended when a user is logged in; share()
	 * also overwrites it with the WebView's current URL.
	 */
	private String mUrl;
	/**
	 * The Intent URL before tokey is appended; its host decides which links stay in this view, and
	 * an exact match sets mIsRep.
	 */
	private String mPreUrl;
	private String mTitle = "";
	private String mContent = "";
	/**
	 * Stays -1 until the "newsId" extra or the page's info message supplies an id;
	 * updateSubScribeId skips its request when this is not positive.
	 */
	private int mNewsId = -1;
	/**
	 * Label for the title comment button, replaced by the bridge with the count followed by the
	 * same word, e.g. a count of 12 gives "12评论".
	 */
	private String mStrComment = "评论";
	/**
	 * Reset to false by every openUrl and set to true when progress reaches 100; share and both
	 * favorite actions refuse to run while it is false.
	 */
	private boolean mIsComplete = false;
	/**
	 * True when the last intercepted link equals mPreUrl; captureWebView throws away the cached
	 * bitmap only when this is false.
	 */
	private boolean mIsRep = true;
	private UserEntity mUser;
	
	private List<Map<String, Object>> mPopupMenuDataList = new ArrayList<Map<String,Object>>();
	
	private ShareManager mShareManager;
	private FavoriteManager mFavoriteManager;
	
	/**
	 * Show type reported by the page, passed on to the comment screen and stored in favorites; -1
	 * until the page reports it.
	 */
	private int mNewsShowType = -1;
	
	/**
	 * When true, closing this screen opens the main tab screen if it is not already running.
	 */
	private boolean mShouldGotoMain = false;
	
	// add special share info
	private String mSpecShareTitle 	 = "";
	/**
	 * Filled from the page's info message; non-empty title and content override the page title and
	 * mContent in share(), and the picture URL becomes the share icon.
	 */
	private String mSpecShareContent = "";
	private String mSpecSharePicUrl = "";
	private String mSpecShareUrl	 = "";
	
	/**
	 * Stays -1 until updateSubScribeId gets a success response; a positive value adds the
	 * view-subscription menu entry and lets that entry open SubDetailActivity.
	 */
	private int mSubscribeId = -1;
	
	/*
	 * 事件分发handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				// Reveals the bottom bar and comment button that shouldOverrideUrlLoading hides,
				// and shows the latest comment label.
				case MSG_ID_SHOW_COMMENT_TV:
					ZxnewsLog.d(TAG, "In mHandler MSG_ID_SHOW_COMMENT_TV = " + mType);
					mBottomBar.setVisibility(View.VISIBLE);
					mTitleCommentBtn.setVisibility(View.VISIBLE);
					mTitleCommentTv.setText(mStrComment);
					break;
					
				case MSG_ID_SEND_COMMENT_SUCCESS:
					// After a successful post, clears the input, hides the keyboard and reloads
					// mUrl (tokey still attached) so the page shows the new comment.
					mCommentEditTv.setText("");
					Global.hideSoftKeyboard(SubArticleWebViewActivity.this);
					// 刷新页面
					openUrl(mUrl);
			}
		}
		
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_web);
		
		Intent intent = getIntent();
		mUrl = intent.getStringExtra("url");
		mType = intent.getIntExtra("type", -1);
		mNewsId = intent.getIntExtra("newsId", -1);
		mShouldGotoMain = intent.getBooleanExtra("go_to_main", false);
		
		ZxnewsLog.d(TAG, "In onCreate mUrl = " + mUrl);
		ZxnewsLog.d(TAG, "In onCreate mType = " + mType);
		
		mShareManager = new ShareManager(this);
		mShareManager.setEnableAfterOperation(true);
		mFavoriteManager = new FavoriteManager(this);
		
		// Snapshot of the logged-in user, or null; it is refreshed only when the login screen
		// returns to onActivityResult.
		mUser = MyApplication.getInstance().getCurrentUser();
		
		// initViews must run before initWebView, because initWebView configures mWebView, which
		// initViews looks up.
		initViews();
		initWebView();
		
		// Saved before tokey is appended, so host checks and the mIsRep comparison use the bare
		// URL.
		mPreUrl = mUrl;
		
		if (Global.getPhoneAndroidSDK() >= 14) {
			// 开启硬件加速
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		// load url
		if (mUser != null) {
			// Picks the separator from whether a query string exists, e.g. "/a?id=3" becomes
			// "/a?id=3&tokey=T" and "/a" becomes "/a?tokey=T".
			if (mUrl.contains("?")) {
				mUrl = mUrl + "&tokey=" + mUser.getTokey();
			} else {
				mUrl = mUrl + "?tokey=" + mUser.getTokey();
			}
		}
		openUrl(mUrl);
		// Runs once with the Intent's news id; an id learned later from the page does not start
		// another request.
		updateSubScribeId();
	}

	private void initViews() {
		mTitleBackBtn = (LinearLayout)findViewById(R.id.activity_news_web_title_back_btn);
		mTitleCommentBtn = (LinearLayout)findViewById(R.id.activity_news_web_title_comment_btn);
		mTitleCommentTv = (TextView)findViewById(R.id.activity_news_web_title_comment_tv);
		mTitleMoreBtn = (LinearLayout)findViewById(R.id.activity_news_web_title_more_btn);
		mWebView = (WebView)findViewById(R.id.activity_news_web_web_view);
		mCommentEditTv = (EditText)findViewById(R.id.activity_news_web_comment_edit);
		mSendCommentBtn = (LinearLayout)findViewById(R.id.activity_news_web_send_btn);
		mBottomBar = (RelativeLayout)findViewById(R.id.activity_news_web_bottom_bar);
		
		mProgressBar = (ProgressBar)findViewById(R.id.activity_news_web_progress);
		
		mTitleBackBtn.setOnClickListener(this);
		mTitleCommentBtn.setOnClickListener(this);
		mTitleMoreBtn.setOnClickListener(this);
		mSendCommentBtn.setOnClickListener(this);
		
		// Builds the initial menu; mSubscribeId is still -1 here, so only share and font size are
		// listed.
		setupPopupMenuDataList();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.activity_news_web_title_back_btn:
				finish();
				break;
				
			case R.id.activity_news_web_title_comment_btn:
				// Opens the comment list with the current id and show type, which are still -1 if
				// neither the Intent nor the page has supplied them.
				Intent intent = new Intent();
				intent.setClass(this, SubCommentWebActivity.class);
				intent.putExtra("newsId", mNewsId);
				intent.putExtra("newsShowType", mNewsShowType);
				startActivity(intent);
				break;
				
			case R.id.activity_news_web_title_more_btn:
				onTitleMoreBtnClick();
				break;
				
			case R.id.activity_news_web_send_btn:
				ZxnewsLog.d(TAG, "Onclick activity_news_web_send_btn");
				sendComment();
				
				break;
			default:
				break;
		}
	}
	
	/*
	 * 标题更多按钮被点击时的处理
	 * 包含：分享、字体大小、查看订阅号等
	 */
	private void onTitleMoreBtnClick() {
		// A new adapter is built over the shared list on every click, so the menu reflects the
		// latest setupPopupMenuDataList result.
		PopupMenuListAdapter adapter = new PopupMenuListAdapter(this, mPopupMenuDataList);
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.view_popup_menu, null);
		ListView listViewMenu = (ListView)view.findViewById(R.id.popup_menu_view_list);
		listViewMenu.setAdapter(adapter);

		DisplayMetrics dm = new DisplayMetrics();  
	    getWindowManager().getDefaultDisplay().getMetrics(dm);  
		// The popup is half the screen width, e.g. 540 px on a 1080 px wide display, and as tall
		// as its items.
		final PopupWindow popupWindow = new PopupWindow(view, dm.widthPixels/2, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setFocusable(true);
		// A background drawable, together with outside-touchable, lets a tap outside or the back
		// key dismiss the popup on older Android releases.
		popupWindow.setBackgroundDrawable(new BitmapDrawable()); 
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAsDropDown(mTitleMoreBtn);
		
		listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// The action is looked up from the map's id rather than the position, because the
				// entries vary with mSubscribeId.
				int menuId = (Integer)mPopupMenuDataList.get(position).get("id");
				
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
						
					case POPUP_MENU_ID_VIEW_SUB:
						if (mSubscribeId > 0) {
							Intent intent = new Intent();
							intent.setClass(SubArticleWebViewActivity.this, SubDetailActivity.class);
							intent.putExtra("id", mSubscribeId);
							startActivityForResult(intent, SubDetailActivity.MODIFY_REQUEST);
						}
						break;
					default:
						break;
				}
			}});
	}
	
	/*
	 * 正文字体大小菜单被选中时的处理
	 */
	private void onTextSizeMenuSelected() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("正文字体");
		builder.setCancelable(true);
	    // 菜单选项数据
	    String[] textSizeMenu = getResources().getStringArray(R.array.web_view_text_size_array);
	    // 定义已选择了的数据
	    builder.setSingleChoiceItems(textSizeMenu, Global.getWebViewTextSizeFromSP(this), new DialogInterface.OnClickListener() {  
	           public void onClick(DialogInterface dialog, int which) {
	        	   Global.setWebViewTextSizeToSP(SubArticleWebViewActivity.this, which);
	        	   configWebViewTextSize();
	               dialog.dismiss();
	           }
	     });
	    builder.show();
	}
	
	/*
	 * 加入到收藏
	 */
	private void addToFavorite() {
		// Loading must be complete so that mTitle holds the received page title before it is
		// stored.
		if (!mIsComplete) {
			Toast.makeText(SubArticleWebViewActivity.this, "页面加载中，请稍后使用收藏功能！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (mFavoriteManager != null) {
			// The favorite holds the current fields, including mUrl as loaded, which carries tokey
			// when a user is logged in.
			FavoriteEntity fav = new FavoriteEntity();
			fav.setType(mType);
			fav.setNewsTitle(mTitle);
			fav.setNewsId(mNewsId);
			fav.setShowType(mNewsShowType);
			fav.setNewsUrl(mUrl);
			mFavoriteManager.updateNewsFavorite(fav);
			
			// The menu is rebuilt after the change so the next popup is built from fresh entries.
			setupPopupMenuDataList();
			Toast.makeText(SubArticleWebViewActivity.this, R.string.add_to_fav_success, Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * 从收藏中移除
	 */
	private void deleteFavorite() {
		if (!mIsComplete) {
			Toast.makeText(SubArticleWebViewActivity.this, "页面加载中，请稍后使用收藏功能！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (mFavoriteManager != null) {
			// The entity is built from the same fields as in addToFavorite, so that
			// FavoriteManager gets the same data to match on.
			FavoriteEntity fav = new FavoriteEntity();
			fav.setType(mType);
			fav.setNewsTitle(mTitle);
			fav.setNewsId(mNewsId);
			fav.setShowType(mNewsShowType);
			fav.setNewsUrl(mUrl);
			mFavoriteManager.deleteFavorite(fav);
			
			setupPopupMenuDataList();
			Toast.makeText(SubArticleWebViewActivity.this, R.string.delete_fav_success, Toast.LENGTH_SHORT).show();
		}
	}
	
	/*
	 * 分享
	 */
	private void share() {
		if (!mIsComplete) {
			Toast.makeText(SubArticleWebViewActivity.this, "页面加载中，请稍后分享！", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Uses the WebView's current URL, which can differ from mUrl after redirects, and stores
		// it back into mUrl.
		mUrl = mWebView.getUrl();
		ShareInfo info = new ShareInfo();
		
		String url = mUrl;
		
		ZxnewsLog.d(TAG, "In share and mUrl = " + maskTokey(mUrl));
		// remove token
		if (mUser != null) {
			// Strips a trailing tokey and the separator before it, e.g. "/a?id=3&tokey=T" ends
			// with "tokey=T" (7 chars), so the first length - 8 chars give "/a?id=3". A tokey that
			// is not last is left in place.
			String strSign = "tokey=" + mUser.getTokey();
			ZxnewsLog.d(TAG, "In share url.endsWith(strSign)  = " + url.endsWith(strSign));

			if (url != null && mUrl.endsWith(strSign)) {
				url = url.substring(0, mUrl.length() - strSign.length() - 1);
				ZxnewsLog.d(TAG, "In share after sub  and url  = " + url);
			}
		}
		
		// 加上uid标志
		if (mUser != null) {
			if (mUser != null) {				
				if (url.contains("?")) {
					url = url + "&uid=" + mUser.getUserId();
				} else {
					url = url + "?uid=" + mUser.getUserId();
				}
			}
		}
		
		ZxnewsLog.d(TAG, "In share and url = " + url);
		
		// Non-empty fields from the page's info message win over the received title and mContent.
		info.setTitle(Global.isEmpty(mSpecShareTitle) ? mTitle : mSpecShareTitle);
		info.setContent(Global.isEmpty(mSpecShareContent) ? mContent : mSpecShareContent);
		info.setUrl(url);
		
		// The share image is a snapshot of the WebView, and may be null if no drawing cache could
		// be built.
		info.setImageBitmap(captureWebView());
		
		// set icon url
		info.setIconUrl(mSpecSharePicUrl);
		
		ZxnewsLog.d(TAG, "In share and shareInfo = " + info);
		
		mShareManager.OpenShareBoard(info);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		WebSettings webSettings = mWebView.getSettings();  
        webSettings.setJavaScriptEnabled(true);  
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);  
        webSettings.setPluginState(WebSettings.PluginState.ON);  
        webSettings.setAllowFileAccess(true);  
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        
        if (Build.VERSION.SDK_INT >= 11) {
            webSettings.setDisplayZoomControls(false);
        }

        // 设置User Agent
        String userAgentString = webSettings.getUserAgentString();
        // Keeps the platform user agent and appends a fixed suffix to it.
        webSettings.setUserAgentString(userAgentString + " ZXR/App");
        
        configWebViewTextSize();
        
        // Needed so that captureWebView can read the view's drawing cache as a bitmap.
        mWebView.setDrawingCacheEnabled(true);
        
        // Exposes JavascriptInterface to page scripts as window.local_obj, which calls sendMessage
        // with a JSON string.
        mWebView.addJavascriptInterface(new JavascriptInterface(this), "local_obj");
        
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        
        // The chrome client tracks progress and title; the view client routes link clicks and
        // signals when a page finishes.
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
	}
	
	private void configWebViewTextSize() {
        WebSettings settings = mWebView.getSettings();
        // Maps the saved index 0, 1, 2 to largest, normal and smaller; any other value leaves the
        // current size as it is.
        switch (Global.getWebViewTextSizeFromSP(this)) {
        case 0:
            settings.setTextSize(WebSettings.TextSize.LARGEST);
            break;

        case 1:
            settings.setTextSize(WebSettings.TextSize.NORMAL);
            break;

        case 2:
            settings.setTextSize(WebSettings.TextSize.SMALLER);
            break;

        default:
            break;
        }
	}
	
	private void openUrl(String url) {
		ZxnewsLog.d(TAG, "openUrl url = " + maskTokey(url));
		// These schemes are handed to whatever app handles ACTION_VIEW instead of being loaded in
		// the WebView.
		if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mqqwpa:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } else {
        	// Marks the load as incomplete and shows the bar; onProgressChanged clears both when
        	// progress reaches 100.
        	mIsComplete = false;
			mProgressBar.setVisibility(View.VISIBLE);
			
			Map<String, String> extraHeaders = new HashMap<String, String>();
			// The extra header is sent with this request only, and it has to be added again for
			// each load, which is why every load goes through openUrl.
			extraHeaders.put("Open-tools", "ZXNews");
			mWebView.loadUrl(url, extraHeaders);
        }
	}
	
	/*
	 * 日志输出前隐藏url中的tokey
	 */
	private static String maskTokey(String url) {
		if (url == null) {
			return null;
		}
		// Replaces the value up to the next '&', e.g. "a?tokey=abc&x=1" becomes "a?tokey=***&x=1".
		return url.replaceAll("tokey=[^&]*", "tokey=***");
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		
		// Back steps through the WebView history first; only when there is none does the default
		// handling close the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		
		return ret;
	}

	class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			ZxnewsLog.d(TAG, "In MyWebViewClient and  shouldOverrideUrlLoading url = " + maskTokey(url));
			// 站外链接交给系统浏览器，不在带 local_obj 的 WebView 里打开，也不带 tokey
			if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mPreUrl).getHost())) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			// Comment UI stays hidden until the new page finishes or reports info.
			mBottomBar.setVisibility(View.GONE);
			mTitleCommentBtn.setVisibility(View.GONE);
			
			if (mPreUrl.equals(url)) {
				mIsRep = true;
			} else {
				mIsRep = false;
			}
			// Every same-host link gets tokey appended, even when it already has one.
			mUrl = url;
			
			if (mUser != null) {
				if (mUrl.contains("?")) {
					mUrl = mUrl + "&tokey=" + mUser.getTokey();
				} else {
					mUrl = mUrl + "?tokey=" + mUser.getTokey();
				}
			}
			
			// Loading through openUrl resets progress and adds the header; returning true stops
			// the WebView from also loading the bare URL.
			openUrl(mUrl);
			return true;
		}
		
		@Override 
		public void onPageFinished(WebView view, String url) {
            ZxnewsLog.d(TAG, "In MyWebViewClient and  onPageFinished url = " + maskTokey(url));
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			
			// Shows the comment UI after each page finishes, with whatever label the last info
			// message set.
			mHandler.sendEmptyMessage(MSG_ID_SHOW_COMMENT_TV);
		}
	}
	
	class MyWebChromeClient extends WebChromeClient{
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			ZxnewsLog.d(TAG, "In MyWebViewClient and  MyWebChromeClient onProgressChanged newProgress= " + newProgress);
			mProgressBar.setProgress(newProgress);
			// The secondary progress runs one step ahead of the primary progress.
			mProgressBar.setSecondaryProgress(newProgress + 1);
			if (newProgress == 100) {
				mIsComplete = true;
				mProgressBar.setVisibility(View.GONE);
			}
			super.onProgressChanged(view, newProgress);
		}
		
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			
			ZxnewsLog.d(TAG, "In MyWebViewClient and  MyWebChromeClient onProgressChanged title= " + title);
			// Received title, used by favorites and as the share title fallback.
			mTitle = title;
		}
	}
	 private void callHiddenWebViewMethod(String name){
         if( mWebView != null ){
                 try{
                         // Calls a public no-argument WebView method by name through reflection;
                         // lookup, access and invocation failures are only logged.
                         Method method = WebView.class.getMethod(name);
                         method.invoke(mWebView);
                 }catch(NoSuchMethodException e){
                         Log.i("No such method: " + name, e.toString());
                 }catch(IllegalAccessException e){
                         Log.i("Illegal Access: " + name, e.toString());
                 }catch(InvocationTargetException e){
                         Log.d("Invocation Target Exception: " + name, e.toString());
                 }
         }
 }
	@Override
	public void onPause() {
	super.onPause();
	// pauseTimers pauses JavaScript timers for every WebView in the process, so onResume must
	// resume them.
	mWebView.pauseTimers();
	if( isFinishing() ){
	        // Loading a blank page when the screen is closing stops the article's scripts and
	        // media.
	        mWebView.loadUrl("about:blank");
	        
	}
	callHiddenWebViewMethod("onPause");
	}

	@Override
	public void onResume() {
	super.onResume();
	mWebView.resumeTimers();
	callHiddenWebViewMethod("onResume");
	}
	
	private void setupPopupMenuDataList() {
		
		// The list is cleared and rebuilt in a fixed order: share, font size, then view
		// subscription only when mSubscribeId is positive. Each map has the keys id, title and
		// img.
		mPopupMenuDataList.clear();
		
		Map<String, Object> map;
		
		map = new HashMap<String, Object>();
		map.put("id", POPUP_MENU_ID_SHARE);
		map.put("title", "分享");
		map.put("img", R.drawable.icon_share);
		mPopupMenuDataList.add( map );
		
		map = new HashMap<String, Object>();
		map.put("id", POPUP_MENU_ID_TEXT_SIZE);
		map.put("title", "字体大小");
		map.put("img", R.drawable.icon_font);
		mPopupMenuDataList.add( map );
		
		if (mSubscribeId > 0) {
			map = new HashMap<String, Object>();
			map.put("id", POPUP_MENU_ID_VIEW_SUB);
			map.put("title", "查看订阅号");
			map.put("img", R.drawable.icon_sub);
			mPopupMenuDataList.add( map );
		}
	}
	
	/*
	 * 截屏时调用，用于分享的bitmap截取
	 */
	private Bitmap captureWebView() {
		// When the page differs from the starting URL the old cache is dropped, so getDrawingCache
		// rebuilds it from what is shown now; otherwise the cached bitmap is reused.
		if (!mIsRep) {			
			mWebView.destroyDrawingCache();
		}
		return mWebView.getDrawingCache();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The share manager sees every result, before the RESULT_OK filter below.
		mShareManager.onActivityResult(requestCode, resultCode, data);
		
		if (resultCode != RESULT_OK) {
			return;
		}

		switch(requestCode) {
			case 5000:
				// 5000 is the login request started by sendComment; the new user is read back, but
				// the loaded page keeps its old URL.
				mUser = MyApplication.getInstance().getCurrentUser();
				break;
			default:
				break;
		}
	}
	
	/*
	 * 发送评论
	 */
	private void sendComment() {
		ZxnewsLog.d(TAG, "In sendComment");
		
		// A logged-out user is sent to login, and the result comes back as request 5000.
		if (mUser == null) {
			Toast.makeText(this, R.string.pls_login_first, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(SubArticleWebViewActivity.this, LoginActivity.class);
			startActivityForResult(intent, 5000);
		} else {
			// 检查评论是否为空
			String strComment = mCommentEditTv.getText().toString();
			
			// Input that is empty or only whitespace is rejected before any request is made.
			if (Global.isEmpty(strComment.trim())) {
				Toast.makeText(this, R.string.pls_input_comment, Toast.LENGTH_SHORT).show();
			} else {
				FinalHttp fh = new FinalHttp();
				String url = "http://api.example/mobile/interface/add_comment";
				AjaxParams params = new AjaxParams();
				// The post uses the current news id, a fixed parent id of 0 and show type "0", and
				// sends the text untrimmed.
				params.put("id", "" + mNewsId); // 新闻id
				params.put("parent_id", "0");
				params.put("author", mUser.getTruename());
				params.put("author_id", "" + mUser.getUserId());
				params.put("content", strComment);
				params.put("show_type", "0");
				
				fh.post(url, params, new AjaxCallBack<Object>() {
					
					@Override
					public void onStart() {
						ZxnewsLog.d(TAG, "sendComment onStart ");
						
						// The spinner cannot be cancelled, so it stays until onSuccess or
						// onFailure calls closeProgress.
						showProgressDialog(null, "正在发送...", false);
					}

					@Override
					public void onSuccess(Object o) {
						String content = o.toString();
						ZxnewsLog.d(TAG, "sendComment onSuccess content = " + content);
						
						closeProgress();
						try {
							JSONObject jsonObject = new JSONObject(content);
							// Only status "0" clears the input and reloads the page, but the
							// server's message is shown in both cases; unparsable JSON or a
							// missing key gives the failure toast.
							if (jsonObject.getString("status").equals("0")) {
								mHandler.sendEmptyMessage(MSG_ID_SEND_COMMENT_SUCCESS);
							}
							Toast.makeText(SubArticleWebViewActivity.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(SubArticleWebViewActivity.this, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
						}
					}

					@Override
					public void onFailure(Throwable t, int errorNo,
							String strMsg) {
						ZxnewsLog.d(TAG, "sendComment onSuccess strMsg = " + strMsg);
						closeProgress();
						Toast.makeText(SubArticleWebViewActivity.this, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	/*
	 * 显示进度Dialog
	 */
	public void showProgressDialog(String title, String message, boolean bIsCancelabel) {
		// A dialog that is already showing is reused and its texts updated; otherwise a new
		// spinner dialog is created and shown.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(message);
			mProgressDialog.setCancelable(bIsCancelabel);
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setTitle(title);
			mProgressDialog.setMessage(message);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(bIsCancelabel);
			mProgressDialog.show();
		}
	}
	
	/*
	 * 关闭进度Dialog
	 */
	public void closeProgress() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/*
	 * js接口
	 */
	public class JavascriptInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		JavascriptInterface(Context c) {
			mContext = c;
		}

		/** Receive a message from the web page */
		@android.webkit.JavascriptInterface
		public void	sendMessage (String o) {
			ZxnewsLog.d(TAG, " In JavascriptInterface sendMessage o = : " + o);
			JSONObject jsonObject;
			String type;
			try {
				// Expects JSON with a "type" key. For "info", the keys are read in order and a
				// missing one throws, leaving the fields set before it updated and the rest
				// unchanged; e.g. a missing "pic" leaves title and intro new but pic and url old.
				jsonObject = new JSONObject(o);
				type = jsonObject.getString("type");
				if (type.equals("info")) {
					int commentNum = jsonObject.getInt("pinglun");
					mNewsId = jsonObject.getInt("news_id");
					mNewsShowType = jsonObject.getInt("show_type");
					mStrComment = commentNum + "评论";
					
					mHandler.sendEmptyMessage(MSG_ID_SHOW_COMMENT_TV);
					ZxnewsLog.d(TAG, "In JavascriptInterface commentNum = " + commentNum);
					ZxnewsLog.d(TAG, "In JavascriptInterface  newsId = " + mNewsId);
					
					// get special share info
					mSpecShareTitle = jsonObject.getString("title");
					mSpecShareContent = jsonObject.getString("intro");
					mSpecSharePicUrl = jsonObject.getString("pic");
					mSpecShareUrl = jsonObject.getString("url");
				} else if (type.equals("exchange_record")) {
					Intent intent = new Intent();
					intent.setClass(SubArticleWebViewActivity.this, ExchangeRecordActivity.class);
					startActivity(intent);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Opens the main tab screen only when go_to_main was requested and
		// MainTabActivity.getInstance() returns null.
		if (mShouldGotoMain && MainTabActivity.getInstance() == null) {
			Intent intent = new Intent(this, MainTabActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	/*
	 * 更新订阅号Id
	 */
	private void updateSubScribeId() {
		// No request when no positive news id is known yet.
		if (mNewsId > 0) {
			FinalHttp fh = new FinalHttp();
			String url = "http://api.example/mobile/interface/returnSubscribeId/news_id/" + mNewsId;
			ZxnewsLog.d(TAG, "updateSubScribeId  url = " + url);
			
			fh.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "updateSubScribeId onStart");
				}

				@Override
				public void onSuccess(Object o) {
					String content = o.toString();
					ZxnewsLog.d(TAG, "updateSubScribeId  onSuccess content = " + content);
					
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(content);
						// On "success" the id is stored and the menu list rebuilt; a popup that is
						// already open keeps its adapter over the same list. Other statuses, parse
						// errors and failures are only logged.
						if (jsonObject.getString("status").equals("success")) {
							mSubscribeId = jsonObject.getInt("subscribe_id");
							setupPopupMenuDataList();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "updateSubScribeId onFailure strMsg = " + strMsg);
				}});
		}
	}
}
