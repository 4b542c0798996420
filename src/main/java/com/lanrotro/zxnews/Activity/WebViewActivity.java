/*
 * Shows a web page in an in-app WebView, opened from an Intent that carries a title, a URL and an
 * optional flag to return to the main tab screen. onCreate reads the extras, sets up the WebView
 * and calls openUrl. openUrl hands phone, mail, map and similar schemes to other apps, and
 * otherwise appends the current user's login parameters before loading. The nested WebViewClient
 * keeps links on the starting host inside this screen by routing them back through openUrl, while
 * the chrome client drives the progress bar and the title bar. A popup menu under the title bar's
 * right button offers sharing, which waits for a full load and strips the login parameters from
 * the URL, and a text size choice stored through Global.
 */
package com.lanrotro.zxnews.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lanrotro.zxnews.Adapter.PopupMenuListAdapter;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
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

public class WebViewActivity extends BaseActivity {
	public static final String TAG = "WebViewActivity";
	private String mTitle;
	private String mUrl;
	private String mContent;
	private WebView mWebView ;
	private ProgressBar mProgressBar;
	/**
	 * Set false by each page load in openUrl and true when progress reaches 100; share() refuses
	 * to run while it is false.
	 */
	private boolean mIsComplete = false;      
	private ShareManager mShareManager;
	/**
	 * True while the current URL equals the one the activity started with; when it is false,
	 * captureWebView drops the old drawing cache before taking a new one.
	 */
	private boolean mIsRep = true;
	/**
	 * Holds the starting URL, set once in onCreate; its host decides which links stay inside this
	 * WebView.
	 */
	private String mPreUrl;
	private UserEntity mUser;
	/**
	 * Each entry has the keys "id", "title" and "img"; the click handler looks entries up by list
	 * position, so the order built in setupPopupMenuDataList is the menu order.
	 */
	private List<Map<String,Object>> mPopupMenuDataList = new ArrayList<Map<String,Object>>();
	private boolean mShouldGotoMain = false;
	private static final int POPUP_MENU_ID_SHARE = 0;
	private static final int POPUP_MENU_ID_TEXT_SIZE = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addContentView(R.layout.activity_webview);
		hideTitleRightFirstBtn(false);
		Intent itent = getIntent();
		mTitle = itent.getStringExtra("title");
		mUrl = itent.getStringExtra("url");
		ZxnewsLog.d(TAG, "In OnCreate and url =" + mUrl);
		mShouldGotoMain = itent.getBooleanExtra("go_to_main", false);
		// Recorded before any navigation so that it keeps the starting host and URL.
		mPreUrl = mUrl;
		setTitleBarText(mTitle);
		// initViews must run before initWebView, because initWebView uses the mWebView that
		// initViews finds.
		initViews();
		initWebView();
		if (Global.getPhoneAndroidSDK() >= 14) {
			getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					android.view.WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		mShareManager = new ShareManager(this);
		// The user is read before openUrl, because openUrl adds login parameters only when a user
		// is present.
		mUser = MyApplication.getInstance().getCurrentUser();
		// Passing true adds the auto-login parameters on this first load only; later in-page
		// navigation passes false.
		openUrl(mUrl, true);
	}
	@Override
	public void onTitleRightFirstButtonClick(){
		final PopupMenuListAdapter adapter = new PopupMenuListAdapter(this,mPopupMenuDataList);
		View view = LayoutInflater.from(this).inflate(R.layout.view_popup_menu, null);
		ListView listViewMenu = (ListView) view.findViewById(R.id.popup_menu_view_list);
		listViewMenu.setAdapter(adapter);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 设置宽高     
		  final PopupWindow popupWindow = new PopupWindow(view, dm.widthPixels/2, ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置点击窗口外边窗口消失     
		popupWindow.setFocusable(true);
		// 设置背景     
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		// 在按钮下方显示     
		popupWindow.showAsDropDown(getButtonFirstRight());
		// The position indexes mPopupMenuDataList directly because the adapter was built from that
		// same list.
		listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				Map<String,Object> map = mPopupMenuDataList.get(position);
				int id = (Integer) map.get("id");
				// The popup is dismissed before the action runs, so the share board or the dialog
				// is not shown beneath it.
				popupWindow.dismiss();
				switch (id){
					case POPUP_MENU_ID_SHARE:
						share();
						break;
					case POPUP_MENU_ID_TEXT_SIZE:
						onTextSizeMenuSelected();
						break;
				}
			}
		});
	}
	
	private void initViews(){
		mWebView = (WebView)findViewById(R.id.activity_webView_web_view);
		mProgressBar = (ProgressBar)findViewById(R.id.activity_webView_progress);
		// onCreate calls this once, so the menu holds two entries; a second call would add
		// duplicates.
		setupPopupMenuDataList();
	}
	
	
	private void initWebView(){
		WebSettings webSettings = mWebView.getSettings();  
		webSettings.setJavaScriptEnabled(true);                    // 启用javaScript  
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); // webview支持页面弹出窗口打开（通过javascript控制）  

        // 启用插件  
        webSettings.setPluginState(WebSettings.PluginState.ON);     

        webSettings.setAllowFileAccess(true);                     // 启用或禁止WebView访问文件数据
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);                     // 支持viewport
        webSettings.setSupportZoom(true);                         // 设置是否支持变焦
        webSettings.setBuiltInZoomControls(true);                 // 设置 WebView 使用内置的缩放机制
        // set zoom control if Android SDK can support.
        if(Build.VERSION.SDK_INT >= 11){
        	webSettings.setDisplayZoomControls(false);                // 不显示缩放按钮
        }

        String ua = webSettings.getUserAgentString(); 
        // The appended suffix marks requests as coming from this app while keeping the platform's
        // user agent.
        webSettings.setUserAgentString(ua + " ZXR/App");
        // 启用绘图缓存，分享时用于截图
        mWebView.setDrawingCacheEnabled(true);              
        // 增加一个javaScript到此WebView的JavaScript运行环境
        mWebView.addJavascriptInterface(new JavascriptInterface(this),"local_obj");             
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());   
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());
	}
	
	public class JavascriptInterface {

		Context mContext;
		JavascriptInterface(Context c) {
			mContext = c;
		}

		@android.webkit.JavascriptInterface
		public void createCopy(String str) {
			ZxnewsLog.d(TAG, "In InJavaScriptLocalObj and  createCopy str = "
							+ str);
			// Bridge calls arrive from the page's script thread, not from the UI thread.
			Global.clipBoard(WebViewActivity.this, str);
		}

		public void sendMessage(String json) {
			ZxnewsLog.d(TAG, "In JavascriptInterface and  sendMessage json = "+ json);
		}

		@android.webkit.JavascriptInterface
		public void showTitle(String o) {
			ZxnewsLog.d(TAG, " In JavascriptInterface o = : "+ o);
			JSONObject jsonObject;
			try {
				jsonObject = new JSONObject(o);
				int commentNum = jsonObject.getInt("pinglun");
				int newsId = jsonObject.getInt("news_id");
				ZxnewsLog.d(TAG, "In JavascriptInterface commentNum = "+ commentNum);
				ZxnewsLog.d(TAG, "In JavascriptInterface  newsId = " + newsId);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
    class MyWebViewClient extends WebViewClient{
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view,String url) {
    		ZxnewsLog.d(TAG, "In MyWebViewClient and  shouldOverrideUrlLoading url = "+url);
    		// 站外链接交给系统浏览器，不在带 local_obj 的 WebView 里打开，也不带登录参数
    		if(!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mPreUrl).getHost())){
    			try {
    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    			} catch (ActivityNotFoundException e) {
    			}
    			return true;
    		}
    		// mIsRep becomes true only when navigation returns to the exact starting URL.
    		if(mPreUrl.equals(url)){
    			mIsRep = true;
    		}
    		else{
    			mIsRep = false;
    		}
    		mUrl = url;
    		// Passing false leaves out the auto-login parameters, though the tokey parameter is
    		// still added if it is missing.
    		openUrl(url, false);
    		// Returns true because openUrl has already started the load with the extra header;
    		// returning false would make the WebView load the URL again without it.
    		return true;
    	}
    	@Override
    	public void onPageFinished(WebView view,String url){
			ZxnewsLog.d(TAG, "In MyWebViewClient and  onPageFinished url = "+url);
    		WebSettings webSettings = view.getSettings();
    		webSettings.setJavaScriptEnabled(true);
    		super.onPageFinished(view, url);
    		// The title from the finished page replaces the earlier one and is used later by
    		// share().
    		mTitle =  view.getTitle();
    	}
    }
    
    class MyWebChromeClient extends WebChromeClient{
    	@Override
    	public void onProgressChanged(WebView view,int newProgress){
			
			ZxnewsLog.d(TAG, "In MyWebViewClient and  MyWebChromeClient onProgressChanged newProgress= "	+ newProgress);
			mProgressBar.setProgress(newProgress);
			// The secondary bar runs one step ahead of the primary one.
			mProgressBar.setSecondaryProgress(newProgress + 1);
			// At 100 the page counts as complete and the bar is hidden; the next openUrl call
			// shows it again.
			if (newProgress == 100) {
				mIsComplete = true;
				mProgressBar.setVisibility(View.GONE);
			}
    		super.onProgressChanged(view, newProgress);
    		
    	}
    	@Override
    	public void onReceivedTitle(WebView view,String title){
    		super.onReceivedTitle(view, title);
			ZxnewsLog.d(TAG, "In MyWebViewClient and  MyWebChromeClient onProgressChanged title= " + title);
    		mTitle = title;
    		setTitleBarText(mTitle);
    	}
    }
   
    private class MyWebViewDownLoadListener implements DownloadListener{  
		@Override
		public void onDownloadStart(String url, String userAgent,  
				String contentDisposition, String mimetype,long contentLength){
			Uri uri = Uri.parse(url);  
			// Downloads are not handled in the app; the URL is passed to whatever app handles
			// ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
			startActivity(intent);  
		}
    }
    
	private void openUrl(String url,boolean isOpenUrl) {  
		// These schemes return right after starting the intent, so the progress bar and
		// mIsComplete are left as they were; with no app to handle the intent, nothing happens.
		if ((url.startsWith("mailto:")) ||(url.startsWith("geo:")) 
				|| (url.startsWith("tel:") || (url.startsWith("sms:")))
				|| url.startsWith("mqqwpa:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
			}
			return;
		}
		mIsComplete = false;
		mProgressBar.setVisibility(View.VISIBLE);
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Open-tools","ZXNews" );
		String str = url;
		ZxnewsLog.d(TAG,"In openUrl mUser = "+mUser);
		ZxnewsLog.d(TAG,"In openUrl addFlag = "+isOpenUrl);
		// With user id 7, "p?id=3" becomes "p?id=3&m_auto_login=1&m_from_uid=7", and the tokey
		// block below then appends "&tokey=" and the token; the contains checks stop the
		// parameters from being added twice.
		if(mUser != null && isOpenUrl){
			if(!str.contains("m_auto_login=1&m_from_uid=")){
				if(str.contains("?")){
					str  += "&m_auto_login=1&m_from_uid="+mUser.getUserId();
				}
				else{
					str  += "?m_auto_login=1&m_from_uid="+mUser.getUserId();
				}
			}
		}
		// Unlike the auto-login pair, tokey is added on every load while a user is set.
		if(mUser != null){
			if(!str.contains("tokey=")){
				if(str.contains("?")){
					str  += "&tokey="+mUser.getTokey();
				}
				else{
					str  += "?tokey="+mUser.getTokey();
				}
			}
		}
		ZxnewsLog.d(TAG,"In openUrl strUrl = "+str);
		// Every load that goes through openUrl sends the "Open-tools" header.
		mWebView.loadUrl(str, extraHeaders);
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
		// Back steps through the WebView history first and leaves the activity only when there is
		// no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {  
		    mWebView.goBack();		    
		    return true;  
		}  
	    return super.onKeyDown(keyCode, event);  
	}
	
	/**
	 * Calls a public no-argument WebView method by name through reflection; each failure is logged
	 * and ignored.
	 */
	private void callHiddenWebViewMethod(String name){
		if( mWebView != null ){    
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
	
	public void onPause() {
	    super.onPause();  
		mWebView.pauseTimers();  //pauseTimers()方法可停止所有webView的布局，解析和Javascript。
		callHiddenWebViewMethod("onPause");
	}
	
	public void onResume() {
		super.onResume();
		mWebView.resumeTimers();
		callHiddenWebViewMethod("onResume");
	}
	
	private void share(){
		// A share is blocked until progress has reached 100 for the current load.
		if(!mIsComplete){
			Toast.makeText(this, "页面加载中，请稍后分享！", Toast.LENGTH_SHORT).show();
			return;
		}
	    // Taken from the WebView, so the shared URL follows back navigation and redirects.
	    mUrl = mWebView.getUrl();
	    ShareInfo shareInfo = new ShareInfo();
	    shareInfo.setTitle(mTitle);
		shareInfo.setContent(mContent);
		shareInfo.setUrl(getShareUrl());
		shareInfo.setImageBitmap(captureWebView());
		mShareManager.OpenShareBoard(shareInfo);
	}
	
	private Bitmap captureWebView(){
		// The drawing cache is enabled in initWebView; destroying it makes getDrawingCache build a
		// new bitmap of the current page.
		if(mIsRep == false){
			mWebView.destroyDrawingCache();
		}
        return mWebView.getDrawingCache();
		}
	
	/*
	 * 控制Webview网页的文字的大小功能
	 * 通过浏览器的菜单选择设置网页文字的大小*/
	private void configWebViewTextSize(){
		WebSettings webSettings = mWebView.getSettings();
		int size = Global.getWebViewTextSizeFromSP(this);
		// The stored index maps 0 to LARGEST, 1 to NORMAL and 2 to SMALLER; any other value leaves
		// the setting unchanged, so the order of the string array should match.
		switch (size) {
		case 0:
			 webSettings.setTextSize(WebSettings.TextSize.LARGEST);
			 break;
		case 1:
			webSettings.setTextSize(WebSettings.TextSize.NORMAL);
			break;
		case 2:
			webSettings.setTextSize(WebSettings.TextSize.SMALLER);
			break;
		default:
			break;
		}
         
	}
	
	private void onTextSizeMenuSelected(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("正文字体");
		builder.setCancelable(true);
		// The stored index marks the checked item; a click saves the chosen index, applies it and
		// closes the dialog.
		builder.setSingleChoiceItems(getResources().getStringArray(R.array.web_view_text_size_array), Global.getWebViewTextSizeFromSP(this),new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {
            	Global.setWebViewTextSizeToSP(WebViewActivity.this,which);
            	configWebViewTextSize();
                dialog.dismiss();  
            }  
        }); 
		builder.show();
	}
	
	private void setupPopupMenuDataList(){
		Map<String,Object> map = new HashMap<String, Object>();
		map.put("id",POPUP_MENU_ID_SHARE);
		map.put("title","分享");
		map.put("img",R.drawable.icon_share);
		mPopupMenuDataList.add(map);

		Map<String,Object> map1 = new HashMap<String, Object>();
		map1.put("id",POPUP_MENU_ID_TEXT_SIZE);
		map1.put("title","字体大小");
		map1.put("img",R.drawable.icon_font);
		mPopupMenuDataList.add(map1);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mShareManager.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Strips the trailing login parameters: "p?id=3&m_auto_login=1&m_from_uid=7&tokey=T" loses
	 * "tokey=T" plus its separator, then "m_auto_login=1&m_from_uid=7" plus its separator, leaving
	 * "p?id=3"; a parameter is removed only when it sits at the end of the URL.
	 */
	private String getShareUrl(){
		String url = mUrl;
		if(mUser == null){
			return url;
		}
		String str = "tokey="+mUser.getTokey();
		ZxnewsLog.d(TAG,"In share url.endsWith(strSign)  = "+url.endsWith(str));
		if(url != null && mUrl.endsWith(str)){
			url = url.substring(0, mUrl.length() - str.length() - 1);
		}
		
		str = "m_auto_login=1&m_from_uid="+mUser.getUserId();
		if(url != null && url.endsWith(str)){
			url = url.substring(0, url.length() - str.length() - 1);
		}
		ZxnewsLog.d(TAG,"In share after sub  and url  = "+url);
		return url;
	}
	@Override
    protected void onDestroy(){
		super.onDestroy();
		// When the activity was started with "go_to_main" and no MainTabActivity instance exists,
		// closing this screen opens the main tabs with a slide animation.
		if(mShouldGotoMain && MainTabActivity.getInstance() == null){
			Intent intent = new Intent(this,MainTabActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		
	}
	
}
