/*
 * Shows the page at a fixed address in a WebView under a title bar. onCreate sets up the title
 * bar, finds the views, configures the WebView and loads the start address through openUrl, which
 * adds an Open-tools header. MyWebViewClient sends every link, whatever its host, back through
 * openUrl, and MyWebChromeClient moves the progress bar and keeps mTitle in step with the page
 * title. onPause and onResume pause and resume WebView timers and call the WebView's own onPause
 * and onResume by reflection.
 */
package com.lanrotro.zxnews.Activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DynamicActivity extends BaseActivity {

	public static final String TAG = "DynamicActivity";
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private boolean mIsComplete = false;
	private boolean mIsRep = true;
	private String mTitle;
	private String mUrl;
	private String mPreUrl;
	private String mContent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleBarText(R.string.dynamic);
		setTitleBarBackground(R.color.title_bar_bg_green);
		setTitleLeftBtnImg(R.drawable.icon_back_white);
		setTitleBarTextColor(this.getResources().getColor(R.color.text_white));
		addContentView(R.layout.activity_dynamic);
		
		// 初始化
		getIntent();
		
		// The title starts as the string resource and is later replaced in mTitle by the page
		// title as pages load.
		mTitle = getString(R.string.dynamic);
		mUrl = "http://gonggao.blog.site.example/";
		
		
		// Kept as the reference that shouldOverrideUrlLoading compares each followed link against.
		mPreUrl = mUrl;
		
		setTitleBarText(mTitle);

		// Views are looked up only after the layout has been added above, since findViewById needs
		// it in place.
		initViews();
		initWebView();
		
		if(Global.getPhoneAndroidSDK() >= 14){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		openUrl(mUrl);
	}
	
	private void initViews(){
		// 正文
		mWebView = (WebView)this.findViewById(R.id.activity_dynamic_web_view);
		// 进度条
		mProgressBar = (ProgressBar)this.findViewById(R.id.activity_dynamic_progress);
		
	}
	
	private void initWebView(){
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setAllowFileAccess(true);
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		if(android.os.Build.VERSION.SDK_INT >= 11)
			settings.setDisplayZoomControls(false);
		String strUserAgent = settings.getUserAgentString();
		// Appends a fixed token to the default user agent, so every request from this view carries
		// it.
		settings.setUserAgentString(strUserAgent+" ZXR/App");
		
		mWebView.setDrawingCacheEnabled(true);
		
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		
	}

	class MyWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			ZxnewsLog.d(TAG, "In MyWebViewClient and  shouldOverrideUrlLoading url = "+url);
			// No host check is made here, so links to any site load inside this WebView; mIsRep
			// records only whether the link equals the start address.
			if(mPreUrl.equals(url)){
				mIsRep = true;
			}else{
				mIsRep = false;
			}
			
			mUrl = url;
			openUrl(url);
			// Returning true cancels the WebView's own load, and openUrl reloads the address with
			// the extra header.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			ZxnewsLog.d(TAG, "In MyWebViewClient and  onPageFinished url = "+url);
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			
			// Takes the title of the finished page, overwriting any value set earlier by
			// onReceivedTitle.
			mTitle = view.getTitle();
			
		}
	
	}
	
	class MyWebChromeClient extends WebChromeClient{

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			ZxnewsLog.d(TAG, "In MyWebViewClient and  MyWebChromeClient onProgressChanged newProgress= "+newProgress);
			
			mProgressBar.setProgress(newProgress);
			// Secondary progress runs one step ahead, e.g. 70 puts the secondary mark at 71.
			mProgressBar.setSecondaryProgress(newProgress+1);
			
			// Only 100 hides the bar; openUrl shows it again when the next load starts.
			if(newProgress == 100){
				mIsComplete = true;
				mProgressBar.setVisibility(View.GONE);
			}

			super.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			ZxnewsLog.d(TAG, "In MyWebViewClient and  MyWebChromeClient onProgressChanged title= "+title);
			mTitle = title;
		}
		
		
	}
	
	private void openUrl(String url){
		// Non-web schemes go to whichever app handles them; with no handler the link is silently
		// dropped.
		if(url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mqqwpa:")){
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		try {
    			startActivity(intent);
    		} catch (ActivityNotFoundException e) {
    		}
    	}else{
    		mIsComplete = false;
        	mProgressBar.setVisibility(View.VISIBLE);
        	Map<String, String> _extraHeaders = new HashMap<String, String>();
			_extraHeaders.put("Open-tools","ZXNews");
			mWebView.loadUrl(url,_extraHeaders);
    	}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// Back walks the WebView history first and leaves the activity only when there is none.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			flag = true;
		}else{
			flag = super.onKeyDown(keyCode, event);
		}
		
		return flag;
	}
	
	// 通过反射调用WebView的方法，失败时只记录日志
	private void callHiddenWebViewMethod(String name){
        if ( mWebView != null ){
            try{
                // Only public no-argument methods are found; the caught exceptions are logged and
                // the lifecycle call carries on.
                Method method = WebView.class.getMethod(name);
                method.invoke(mWebView);
            }catch (NoSuchMethodException e){
                Log.i("No such method: " + name, e.toString());
            }catch (IllegalAccessException e){
                Log.i("Illegal Access: " + name, e.toString());
            }catch ( InvocationTargetException e){
                Log.d("Invocation Target Exception: " + name, e.toString());
            }
        }
    }
	
	@Override
	public void onPause(){

	    super.onPause();
	    
	    // pauseTimers is process-wide for WebViews, so onResume must call resumeTimers to restart
	    // them.
	    mWebView.pauseTimers();
	    callHiddenWebViewMethod("onPause");   
	}
	
	@Override  
    public void onResume() {  
        super.onResume();  
  
        mWebView.resumeTimers();  
           
        callHiddenWebViewMethod("onResume");  
    } 
}
