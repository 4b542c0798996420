/*
 * Shows a news item's comment page from the dingyue.example server in a WebView and lets the user
 * post comments and replies back to it. onCreate builds the comment URL from the "newsId" extra
 * and loads it through openUrl. The page and the bottom bar both end in sendComment: the page
 * calls the "local_obj" bridge, and the bar's send button is the other route. On success a Handler
 * message clears the input, resets the reply target and reloads mUrl. mCommentParentId is the
 * state shared between the bridge, the reply dialog and the request, and decides whether a post is
 * a top-level comment (0) or a reply.
 */
package com.lanrotro.zxnews.Activity;

import android.annotation.SuppressLint;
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

/**
 * 显示JS注入/Html5的评论列表页面
 */
public class SubCommentWebActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "SubCommentWebActivity";

    //获取消息的ID
    public static final int MSG_ID_SHOW_COMMENT_LAYOUT = 0;
    /**
     * Posted by sendComment's success callback once the server answers with status "0"; the
     * handler then resets the input and reloads the page.
     */
    public static final int MSG_ID_SEND_COMMENT_SUCCESS = 1;

    private LinearLayout mTitleBackBtn;

    private WebView mWebView;

    private LinearLayout mSendCommentBtn;

    private RelativeLayout mBottomBar;

    private ProgressBar mProgressBar;

    /**
     * URL of the page currently shown; it moves with in-site navigation, so a reload after posting
     * returns to the last page visited.
     */
    private String mUrl;
    /**
     * Set once in onCreate and never changed, so its host is the reference that decides which
     * links stay inside this WebView.
     */
    private String mPreUrl;
    /**
     * Cleared by openUrl on each load and set when progress reaches 100.
     */
    private boolean mIsComplete = false;
    private ProgressDialog mProgressDialog;
    /**
     * True when the link being followed is the original comment URL itself, false for any other
     * page on the same host.
     */
    private boolean mIsRep = true;

    private int mNewsId = -1;
    private int mShowType = -1;
    private EditText mCommentEditTv;

    private UserEntity mUser;

    /**
     * Zero means a top-level comment. It is set from the page's reply request and cleared on
     * dialog cancel or a successful send. A failed send leaves it as is, so the next send from the
     * bottom bar still replies to the same comment.
     */
    private int mCommentParentId = 0; //评论的父评论ID

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_web);

        initViews();

        initWebView();

        Intent intent = getIntent();
        // A missing extra leaves -1, which is then used as-is in the URL path and the request
        // parameters.
        mNewsId = intent.getIntExtra("newsId", -1);
        mShowType = intent.getIntExtra("newsShowType", -1);
        mUser = MyApplication.getInstance().getCurrentUser();

        mUrl = "http://dingyue.example/mobile/comment/index/id/" + mNewsId;
        ZxnewsLog.d(TAG, "In onCreate and mUrl = " + mUrl);
        mPreUrl = mUrl;


        // API 14 and up only; on older devices the window keeps its default rendering.
        if (Global.getPhoneAndroidSDK() >= 14) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        /**
         * 加载URL
         */
        openUrl(mUrl);

    }

    private void initViews() {
        mTitleBackBtn = (LinearLayout) findViewById(R.id.activity_comment_web_title_back_btn);

        mWebView = (WebView) findViewById(R.id.activity_comment_web_web_view);

        mSendCommentBtn = (LinearLayout) findViewById(R.id.activity_comment_web_send_btn);

        mBottomBar = (RelativeLayout) findViewById(R.id.activity_comment_web_bottom_bar);

        mProgressBar = (ProgressBar) findViewById(R.id.activity_comment_web_progress);

        mCommentEditTv = (EditText) findViewById(R.id.activity_comment_web_comment_edit);

        mTitleBackBtn.setOnClickListener(this);
        mSendCommentBtn.setOnClickListener(this);
    }

    /**
     * WebView初始化
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true); //打开js支持
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setAllowFileAccess(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true); // 支持缩放
        webSettings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webSettings.setDisplayZoomControls(false);
        }
        // Appends a marker to the system user agent so the server can recognise requests coming
        // from the app; the rest of the string is left intact.
        String strUserAgent = webSettings.getUserAgentString();
        webSettings.setUserAgentString(strUserAgent + " ZXR/App");
        mWebView.setDrawingCacheEnabled(true);
        // The page reaches this object as window.local_obj; only sendMessage is exposed to it,
        // through its annotation.
        mWebView.addJavascriptInterface(new SubCommentWebActivity.JavascriptInterface(this), "local_obj"); //添加和js交互的本地对象
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY); //设置滚动条样式

        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient()); //设置监听器
    }

    /**
     * WebView加载给定的URL
     *
     * @param url
     */
    private void openUrl(String url) {
        // These schemes cannot be rendered by the WebView, so they go to whatever app handles
        // ACTION_VIEW. If none is installed the exception is swallowed and nothing happens.
        if (url.startsWith("mailto:") ||                                                            //如果是邮件
                url.startsWith("geo:") ||                                                           //如果是地图
                url.startsWith("tel:") ||                                                           //如果是打电话
                url.startsWith("sms:") ||                                                           //如果是发短信
                url.startsWith("mqqwpa:")                                                           //如果是调用qq
                ) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            // The bar is shown here and hidden again by MyWebChromeClient when progress hits 100.
            mIsComplete = false;
            mProgressBar.setVisibility(View.VISIBLE);

            // The extra header goes only with loads made through this method. Back-navigation via
            // goBack reloads without it.
            Map<String, String> map = new HashMap<String, String>();
            map.put("Open-tools", "ZXNews");
            mWebView.loadUrl(url, map);
        }
    }

    //按下键盘上返回按钮
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the WebView history; only when there is no earlier page does the
        // activity handle the key and close.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack(); // goBack()表示返回WebView的上一页面
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 通过反射调用WebView的同名方法
     */
    private void callHiddenWebViewMethod(String name) {
        if (mWebView != null) {
            try {
                // getMethod finds only public methods without parameters, and any failure is just
                // logged. A missing method therefore costs nothing beyond a log line.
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

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers acts on all WebViews in the process, which is why onResume must call
        // resumeTimers to match.
        mWebView.pauseTimers();
        if (isFinishing()) {
            // When the activity is closing, loading a blank page stops the comment page's scripts
            // and media before the view goes away.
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

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_comment_web_title_back_btn:
                finish();
                break;
            case R.id.activity_comment_web_send_btn:
                ZxnewsLog.d(TAG, "In OnClick activity_comment_web_send_btn");
                // Without a logged-in user the request would have no author, so the user is sent
                // to log in first. The typed text stays in the field for the next tap.
                if (mUser == null) {
                    Intent intent = new Intent();
                    intent.setClass(SubCommentWebActivity.this, LoginActivity.class);
                    // Request code 5000 is what onActivityResult checks to re-read the current
                    // user.
                    startActivityForResult(intent, 5000);
                    return;
                }
                String strComment = mCommentEditTv.getText().toString();
                // Whitespace-only input counts as empty and only triggers the prompt toast; the
                // untrimmed text is what gets sent.
                if (Global.isEmpty(strComment.trim())) {
                    Toast.makeText(SubCommentWebActivity.this, R.string.pls_input_comment, Toast.LENGTH_SHORT).show();
                } else {
                    sendComment(strComment);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 发送评论内容
     * @param strComment
     */
    private void sendComment(String strComment){
        ZxnewsLog.d(TAG, "In sendComment");
        if (mUser == null) {
            Toast.makeText(SubCommentWebActivity.this, R.string.pls_login_first, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(SubCommentWebActivity.this, LoginActivity.class);
            startActivityForResult(intent, 5000);
            return;
        }
        //发送评论
        FinalHttp fh = new FinalHttp();
        String url = "http://dingyue.example/mobile/interface/add_comment";
        AjaxParams params = new AjaxParams();
        params.put("id", "" + mNewsId);
        // Carries the reply target chosen through the page bridge, or 0 for a plain comment from
        // the bottom bar.
        params.put("parent_id", ""+mCommentParentId);
        params.put("author", mUser.getTruename());
        params.put("author_id", "" + mUser.getUserId());
        params.put("content", strComment);
        params.put("show_type", "0");
        // The blocking dialog opened in onStart is closed in both onSuccess and onFailure.
        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "sendComment onStart ");
                showProgressDialog(null, "正在发送...", false);
            }

            @Override
            public void onSuccess(Object obj) {
                String content = obj.toString();
                ZxnewsLog.d(TAG, "sendComment onSuccess content = " + content);
                closeProgress();
                try {
                    JSONObject result = new JSONObject(content);
                    // The server reports success as the string "0". If "status" is missing, the
                    // JSONException branch shows the failure toast instead.
                    if (result.getString("status").equals("0")) {
                        mHandler.sendEmptyMessage(MSG_ID_SEND_COMMENT_SUCCESS);
                    }
                    // The server's own message is shown whether or not the status was success.
                    Toast.makeText(SubCommentWebActivity.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SubCommentWebActivity.this, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "sendComment onFailure strMsg = " + strMsg);
                closeProgress();
                Toast.makeText(SubCommentWebActivity.this, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5000) {
            mUser = MyApplication.getInstance().getCurrentUser();
        }

    }

    /**
     * If a dialog is already showing it is updated in place rather than stacked; otherwise a new
     * indeterminate spinner is created and shown.
     */
    public void showProgressDialog(String title, String message, boolean cancelable) {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            mProgressDialog.setCancelable(cancelable);
        } else {
            mProgressDialog = new ProgressDialog(SubCommentWebActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(cancelable);
            mProgressDialog.show();
        }
    }


    /**
     * Safe to call when no dialog exists or it was already dismissed; both checks make it a no-op
     * then.
     */
    public void closeProgress() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * 加载URL监听器
     *
     */
    class MyWebViewClient extends WebViewClient //重写方法
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ZxnewsLog.d(TAG, "In MyWebViewClient and  shouldOverrideUrlLoading url = " + url);
            // Links to any other host open outside the app. The host of a tel: or mailto: link is
            // null, so equals returns false and the link also goes to the system here. For
            // example, tel:123 ends up in the dialer even before openUrl's scheme check.
            if (!Uri.parse(mPreUrl).getHost().equals(Uri.parse(url).getHost())) {
                //其他网站的链接交给系统浏览器，不在带有local_obj的WebView中打开
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
            // Comparing to the original URL only records whether the user is back on the first
            // page. The load itself happens either way.
            if (mPreUrl.equals(url)) {
                mIsRep = true;
            } else {
                mIsRep = false;
            }

            // Loading through openUrl rather than letting the WebView follow the link keeps the
            // custom header and progress bar on every in-site page.
            mUrl = url;
            openUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The bottom comment bar starts hidden and is revealed after the first page finishes;
            // later loads leave it visible.
            ZxnewsLog.d(TAG, "In MyWebViewClient and  onPageFinished url = " + url);
            //显示底部评论栏
            mHandler.sendEmptyMessage(MSG_ID_SHOW_COMMENT_LAYOUT);
            super.onPageFinished(view, url);
        }
    }

    /**
     * 用于进度条变化的事件
     */
    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ZxnewsLog.d(TAG, "In MyWebViewClient and  MyWebChromeClient onProgressChanged newProgress= " + newProgress);
            mProgressBar.setProgress(newProgress);
            // Secondary progress runs one step ahead, so 40 shows a primary of 40 and a secondary
            // of 41.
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

        }
    }

    /**
     * Built on the main thread as part of the activity, so its messages run on the UI thread where
     * the views can be touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_SHOW_COMMENT_LAYOUT:
                    mBottomBar.setVisibility(View.VISIBLE);
                    break;
                case MSG_ID_SEND_COMMENT_SUCCESS:
                    // Clearing the field and resetting mCommentParentId to 0 makes the next send a
                    // fresh top-level comment.
                    mCommentEditTv.setText("");
                    mCommentEditTv.setHint(R.string.comment_edit_hint);
                    mCommentParentId = 0;
                    //重新加载URL
                    openUrl(mUrl);
                    Global.hideSoftKeyboard(SubCommentWebActivity.this);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * js的本地的监听类
     */
    public class JavascriptInterface {

        Context mContext;

        JavascriptInterface(Context context) {
            mContext = context;
        }

        /**
         * 获取和js交互的消息
         *
         * @param json
         */
        @android.webkit.JavascriptInterface
        public void sendMessage(final String json) {
            // Called by the page's script on the WebView's bridge thread, not the UI thread. It
            // expects a JSON object whose string "type" selects an action; unknown types are
            // ignored, and malformed JSON is only printed.
            ZxnewsLog.d(TAG, " In JavascriptInterface sendMessage o = : " + json);
            try {
                JSONObject jsonObject = new JSONObject(json);
                String type = jsonObject.getString("type");
                ZxnewsLog.d(TAG, "In JavascriptInterface sendMessage type = " + type);

                if (type.equals("0")) {//复制js传递过来的字符串
                    String data = jsonObject.getString("data");
                    // Type "0" copies the "data" string to the clipboard.
                    Global.clipBoard(SubCommentWebActivity.this, data);
                } else if (type.equals("1")) {//展示回复评论对话框
                    // getInt also accepts a numeric string; a missing or non-numeric parent_id
                    // throws and abandons the reply before any dialog appears.
                    mCommentParentId = jsonObject.getInt("parent_id");
                    ZxnewsLog.d(TAG, "In JavascriptInterface sendMessage mCommentParentId = " + mCommentParentId);
                    //js的回调不在主线程，对话框交给主线程显示
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The dialog's OK sends the entered text with the parent id just
                            // stored. Its text is not checked for emptiness the way the bottom
                            // bar's is.
                            EditTextDialog editTextDialog = new EditTextDialog(SubCommentWebActivity.this);
                            editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {
                                @Override
                                public void onEditDialogOkClick(String str) {
                                    sendComment(str);
                                }

                                @Override
                                public void onEditDialogCancelClick() {
                                    // Cancelling drops the reply target, so the bottom bar goes
                                    // back to posting top-level comments.
                                    mCommentParentId = 0;
                                }
                            });
                            editTextDialog.show();
                            editTextDialog.setTitleText("回复");
                        }
                    });
                } else if (type.equals("2")) {//跳转到新的URL页面
                    // Type "2" opens the given URL in WebViewActivity with an empty title, leaving
                    // this page and its state as they were.
                    String url = jsonObject.getString("url");
                    ZxnewsLog.d(TAG, "In JavascriptInterface sendMessage url = " + url);
                    Intent intent = new Intent();
                    intent.setClass(SubCommentWebActivity.this, WebViewActivity.class);
                    intent.putExtra("title", "");
                    intent.putExtra("url", url);
                    startActivity(intent);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
