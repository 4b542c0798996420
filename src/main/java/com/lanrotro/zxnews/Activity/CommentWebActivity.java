/*
 * Shows a news item's comment page in a WebView and lets the user post comments or replies to it.
 * onCreate builds the page address from the newsId and newsShowType extras and loads it through
 * openUrl, which adds an Open-tools header. MyWebViewClient sends each in-site link back through
 * openUrl and other links out to another app, while MyWebChromeClient drives the progress bar. The
 * page talks back through JavascriptInterface, which can set mCommentParentId and open a reply
 * dialog. sendComment posts the text with that parent id, and on success the handler clears the
 * editor, resets the parent id to 0 and reloads mUrl to refresh the list.
 */
package com.lanrotro.zxnews.Activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.EditTextDialog;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentWebActivity extends Activity implements View.OnClickListener {

	public static final String TAG = "CommentWebActivity";
	/**
	 * Message ids for mHandler: 0 reveals the bottom comment bar once a page finishes loading, 1
	 * resets the editor and reloads after the server accepts a comment.
	 */
	public static final int MSG_ID_SHOW_COMMENT_LAYOUT = 0; 
	public static final int MSG_ID_SEND_COMMENT_SUCCESS = 1; 
	private LinearLayout mTitleBackBtn;
	private WebView mWebView;
	private ProgressBar mProgressBar;
	private LinearLayout mSendCommentBtn;
	private RelativeLayout mBottomBar;
	private boolean mIsComplete = false;
	/**
	 * Set by shouldOverrideUrlLoading to whether the followed link equals the starting address
	 * mPreUrl.
	 */
	private boolean mIsRep = true;
	/**
	 * Stays -1 when the intent lacks the extra, and is then used as-is in both the page address
	 * and the comment request.
	 */
	private int mNewsId = -1;	
	private int mShowType = -1;	
	/**
	 * The address currently shown; it follows each in-site link, and it is what gets reloaded
	 * after a successful comment.
	 */
	private String mUrl;
	/**
	 * The starting address, fixed in onCreate; its host decides which links stay inside this
	 * WebView.
	 */
	private String mPreUrl;
	private UserEntity mUser;
	private EditText mCommentEditTv;
	private ProgressDialog mProgressDialog;
	/**
	 * Id of the comment being replied to, 0 for a top-level comment; set by the page through
	 * JavascriptInterface and put back to 0 after a successful send or a cancelled reply dialog.
	 */
	private int mCommentParentId = 0;
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there and may touch
	 * views; onPageFinished and the send callback post to it rather than changing these views
	 * directly.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_SHOW_COMMENT_LAYOUT:
				mBottomBar.setVisibility(View.VISIBLE);
				break;
			case MSG_ID_SEND_COMMENT_SUCCESS:
				
				// 清空编辑框，刷新列表
				mCommentEditTv.setText("");
				mCommentEditTv.setHint(R.string.comment_edit_hint);
				// Reset so the next comment typed in the bottom bar is not sent as a reply to the
				// previous target.
				mCommentParentId = 0;
				// 重新加载当前url即可刷新
				openUrl(mUrl);
				// 隐藏键盘
				Global.hideSoftKeyboard(CommentWebActivity.this);
				
				break;

			default:
				break;
			}
		}
		
	};
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_comment_web);
		
		initViews();
		initWebView();
		
		Intent intent = getIntent();
		mNewsId = intent.getIntExtra("newsId", -1);
		mShowType = intent.getIntExtra("newsShowType", -1);
		mUser = MyApplication.getInstance().getCurrentUser();
		// For example newsId 7 and newsShowType 2 give an address ending in
		// 7/comment.html?show_type=2.
		mUrl = "http://news.site.example/"+mNewsId+"/comment.html?show_type="+mShowType;
		
		ZxnewsLog.d(TAG, "In onCreate and mUrl = "+mUrl);
		
		// Remembered before any navigation changes mUrl, so its host stays the reference for later
		// links.
		mPreUrl = mUrl;
		
		if(Global.getPhoneAndroidSDK() >= 14){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		
		openUrl(mUrl);
	}
	
	private void initViews(){
		
		mTitleBackBtn = (LinearLayout)this.findViewById(R.id.activity_comment_web_title_back_btn);
		mWebView = (WebView)this.findViewById(R.id.activity_comment_web_web_view);
		mSendCommentBtn = (LinearLayout)this.findViewById(R.id.activity_comment_web_send_btn);
		mBottomBar = (RelativeLayout)this.findViewById(R.id.activity_comment_web_bottom_bar);
		mProgressBar = (ProgressBar)this.findViewById(R.id.activity_comment_web_progress);
		mCommentEditTv = (EditText)this.findViewById(R.id.activity_comment_web_comment_edit);
		
		mTitleBackBtn.setOnClickListener(this);
		mSendCommentBtn.setOnClickListener(this);
		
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
		// Exposes the bridge to page scripts as local_obj, so the page can call
		// local_obj.sendMessage with a JSON string; this relies on JavaScript being enabled above.
		mWebView.addJavascriptInterface(new JavascriptInterface(this), "local_obj");
		
		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setWebChromeClient(new MyWebChromeClient());
		mWebView.setWebViewClient(new MyWebViewClient());
		
	}

	class MyWebViewClient extends WebViewClient{

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			ZxnewsLog.d(TAG, "In MyWebViewClient and  shouldOverrideUrlLoading url = "+url);
			// A link without a host, such as mailto: or tel:, gives a null host here, compares
			// unequal and so also goes to an ACTION_VIEW intent instead of openUrl; if no app
			// handles it the exception is swallowed and the tap does nothing.
			if(!Uri.parse(mPreUrl).getHost().equals(Uri.parse(url).getHost())){
				// 其他网站的链接交给系统浏览器，不在带有local_obj的WebView中打开
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
				return true;
			}
			if(mPreUrl.equals(url)){
				mIsRep = true;
			}else{
				mIsRep = false;
			}
			
			// Returning true cancels the WebView's own load; openUrl loads the same address again
			// with the extra header, so each in-site page is fetched with it.
			mUrl = url;
			openUrl(url);
			return true;
		}
		
		
		
		@Override
		public void onPageFinished(WebView view, String url) {
			ZxnewsLog.d(TAG, "In MyWebViewClient and  onPageFinished url = "+url);
			// The bar is revealed through mHandler and is never hidden again, so it stays visible
			// for later pages.
			mHandler.sendEmptyMessage(MSG_ID_SHOW_COMMENT_LAYOUT);
			
			super.onPageFinished(view, url);
		}
	
	}
	
	class MyWebChromeClient extends WebChromeClient{

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			ZxnewsLog.d(TAG, "In MyWebViewClient and  MyWebChromeClient onProgressChanged newProgress= "+newProgress);
			
			mProgressBar.setProgress(newProgress);
			// Secondary progress runs one step ahead of the primary value, e.g. 40 puts the
			// secondary mark at 41.
			mProgressBar.setSecondaryProgress(newProgress+1);
			
			// Only the final value 100 hides the bar; openUrl makes it visible again for the next
			// load.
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
		}
		
		
	}
	
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {

		case R.id.activity_comment_web_title_back_btn:
			finish();
			break;
		case R.id.activity_comment_web_send_btn:{
			ZxnewsLog.d(TAG, "In OnClick activity_comment_web_send_btn");
			// 判断用户是否登录
			if(mUser == null){
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				// Request code 5000 is matched in onActivityResult, which re-reads the current
				// user when the login screen returns.
				startActivityForResult(intent, 5000);
				return;
			}else{
				String strComment = mCommentEditTv.getText().toString();
				if(Global.isEmpty(strComment)){
					Toast.makeText(this, R.string.pls_input_comment, Toast.LENGTH_SHORT).show();
				}else{
					sendComment(strComment);
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	private void sendComment(String strComment){
		ZxnewsLog.d(TAG, "In sendComment");
		// 判断用户是否登录
		if(mUser == null){
			// The login check is repeated here because the reply dialog calls sendComment
			// directly, without passing through onClick.
			Toast.makeText(this, R.string.pls_login_first, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivityForResult(intent, 5000);
			return;
		}
		
		FinalHttp fh = new FinalHttp();
		String url = "http://api.news.m.site.example/?m=news&a=comment";
		AjaxParams params = new AjaxParams();
		
		// Every value is sent as a string; parent_id is 0 for a new comment or the id set by the
		// page for a reply.
		params.put("news_id", ""+mNewsId);
		params.put("parent_id", ""+mCommentParentId);
		params.put("author", mUser.getTruename());
		params.put("author_id", ""+mUser.getUserId());
		params.put("content", strComment);
		params.put("show_type", ""+mShowType);
		
		fh.post(url, params, new AjaxCallBack<Object>(){

			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "sendComment onStart ");
				showProgressDialog(null, "正在发送...", false);
			}

			@Override
			public void onSuccess(Object o) {
				String content = o.toString();
				ZxnewsLog.d(TAG, "sendComment onSuccess content = "+content);
				closeProgress();
				
				try {
					JSONObject result = new JSONObject(content);
					
					if(result.getString("status").equals("0")){// 状态码为0，代表成功
						// 发送消息给主线程刷新主线程
						mHandler.sendEmptyMessage(MSG_ID_SEND_COMMENT_SUCCESS);
	
						// On status "0" the toast shows score_status.msg when that object's own
						// status is "success", otherwise the top-level msg; any other top-level
						// status shows only the top-level msg.
						JSONObject scoreStatusObject = result.getJSONObject("score_status");
						if(scoreStatusObject.getString("status").equals("success")){
							Toast.makeText(CommentWebActivity.this, scoreStatusObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}else{
							Toast.makeText(CommentWebActivity.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(CommentWebActivity.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Reached when the body is not JSON or lacks a key read above; the generic
					// failure toast is shown.
					Toast.makeText(CommentWebActivity.this, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
				}

			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loginServer onSuccess strMsg = "+strMsg);
				closeProgress();
				Toast.makeText(CommentWebActivity.this, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
			}
			
		});
	}
	
	private void openUrl(String url){
		// Schemes a WebView cannot render are handed to whichever app handles them; a missing
		// handler is silently ignored and nothing loads.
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
		// Back first walks the WebView's own history and only leaves the activity once there is
		// none left.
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
                // getMethod finds only public methods taking no arguments; the three caught
                // exceptions are just logged, so a missing method leaves that pause or resume step
                // undone without failing the lifecycle call.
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
	    
	    // pauseTimers acts on every WebView in the process, which is why onResume must call
	    // resumeTimers.
	    mWebView.pauseTimers();
	    if (isFinishing()){
	    	// When the activity is closing, loading a blank page stops the current page's scripts
	    	// and media.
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
	
	/**
	 * Bridge whose sendMessage reads a JSON string with a type field: "0" copies data to the
	 * clipboard, "1" starts a reply to parent_id, "2" opens url in WebViewActivity with an empty
	 * title; any other type is ignored.
	 */
	public class JavascriptInterface {
	    Context mContext;

	    /** Instantiate the interface and set the context */
	    JavascriptInterface(Context c) {
	        mContext = c;
	    }

	    /** Handle a JSON message posted by the web page */
	    @android.webkit.JavascriptInterface
	    public void sendMessage(String o) {
	    	ZxnewsLog.d(TAG, " In JavascriptInterface sendMessage o = : "+o);
	    	try {
				JSONObject jsonObject = new JSONObject(o);
				
				String type = jsonObject.getString("type");
				
				ZxnewsLog.d(TAG, "In JavascriptInterface sendMessage type = "+type);
				
				if(type.equals("0")){
					String data = jsonObject.getString("data");
					// 剪贴板
					Global.clipBoard(CommentWebActivity.this, data);
				}else if(type.equals("1")){
					// 回复
					mCommentParentId = jsonObject.getInt("parent_id");
					// For example {"type":"1","parent_id":42} sets the reply target to 42 and
					// shows the dialog; on OK sendComment posts parent_id "42", and a successful
					// send puts it back to 0.
					ZxnewsLog.d(TAG, "In JavascriptInterface sendMessage mCommentParentId = "+mCommentParentId);
					// 页面的回调不在主线程，对话框交给主线程显示
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							EditTextDialog editTextDialog = new EditTextDialog(CommentWebActivity.this);
							editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener(){

								@Override
								public void onEditDialogOkClick(String str) {
									sendComment(str);
								}

								@Override
								public void onEditDialogCancelClick() {
									// Cancelling drops the reply target so the next bottom-bar
									// comment is top-level.
									mCommentParentId = 0;
								}
								
							});
							editTextDialog.show();
							editTextDialog.setTitleText("回复");
						}
					});
				}else if(type.equals("2")){
					String url = jsonObject.getString("url");
					ZxnewsLog.d(TAG, "In JavascriptInterface sendMessage url = "+url);
					Intent intent = new Intent();
					intent.setClass(CommentWebActivity.this, WebViewActivity.class);
					intent.putExtra("title", "");
					intent.putExtra("url", url);
					startActivity(intent);
				}
				
			} catch (JSONException e) {
				// Malformed JSON or a missing key for the given type is only printed; no action is
				// taken.
				e.printStackTrace();
			}
	    	
	    }

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(requestCode == 5000){
			// Re-read whatever the result code, so a cancelled login leaves mUser null and the
			// next send asks for login again.
			mUser = MyApplication.getInstance().getCurrentUser();
		}
	}
	
	public void showProgressDialog(String progressTitle,String msg,boolean cancelable) {
		// A dialog already showing is reused with new text and cancelability, so repeated calls
		// never stack dialogs.
		if (mProgressDialog!=null && mProgressDialog.isShowing()) {
			mProgressDialog.setTitle(progressTitle);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setCancelable(cancelable);
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.setTitle(progressTitle);
			mProgressDialog.setMessage(msg);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(cancelable);
			mProgressDialog.show();
		}
		
	}
	public void closeProgress() {
		// Does nothing when no dialog has been created or it is already dismissed.
		if (mProgressDialog!=null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
}
