/*
 * Opens a page given by the launching intent ("title", "url", "shouldBackToMain") in a WebView
 * with JavaScript, zoom and a script bridge named local_obj. MyWebViewClient routes link clicks:
 * links to another host go to an external app, and same-host links are loaded through openUrl,
 * which also hands mailto, tel and similar schemes to the system. MyWebChromeClient drives the
 * progress bar and sets mIsComplete at 100%, which gates sharing. The title-bar menu shares a
 * snapshot of the page or picks a text size kept in preferences. Back walks the page history
 * before leaving.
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
import android.view.WindowManager;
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

public class AdWebViewActivity extends BaseActivity {

    public static final String TAG = "AdWebViewActivity";

    /**
     * Stored under "id" in each popup menu entry; onItemClick switches on them, so they must stay
     * distinct.
     */
    private static final int POPUP_MENU_ID_SHARE = 0;
    private static final int POPUP_MENU_ID_TEXT_SIZE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addContentView(R.layout.activity_webview);

        hideTitleRightFirstBtn(true);
        Intent intent = getIntent();
        mTitle = intent.getStringExtra("title");
        mUrl = intent.getStringExtra("url");
        // When true, leaving this screen starts MainTabActivity before finishing.
        mShouldBackToMain = intent.getBooleanExtra("shouldBackToMain", false);
        // Set only here: its host decides which links stay in this WebView, and an exact match
        // marks a repeated load.
        mPreUrl = mUrl;

        setTitleBarText(mTitle);
        initViews();
        initWebView();

        if (Global.getPhoneAndroidSDK() >= 14) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        mShareManager = new ShareManager(this);

        // Must come after initViews and initWebView, since openUrl uses mProgressBar and the
        // configured WebView.
        openUrl(mUrl);
    }

    @Override
    public void onTitleRightFirstButtonClick() {
        PopupMenuListAdapter popupMenuListAdapter = new PopupMenuListAdapter(this, mPopupMenuDataList);

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.view_popup_menu, null);

        ListView listViewMenu = (ListView)view.findViewById(R.id.popup_menu_view_list);
        listViewMenu.setAdapter(popupMenuListAdapter);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The popup is half the screen width, for example 540 px on a 1080 px wide display, and
        // its height wraps the list.
        final PopupWindow popupWindow = new PopupWindow(view, dm.widthPixels / 2,
                WindowManager.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        // A non-null background lets the popup close on touches outside it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(getButtonFirstRight());

        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Reads the id stored in the clicked entry rather than relying on the position, so
                // the switch still works if the entries are reordered.
                int menuId = (Integer)mPopupMenuDataList.get(position).get("id");
                popupWindow.dismiss();
                switch (menuId){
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

    private void initViews() {
        mWebView = (WebView) findViewById(R.id.activity_webView_web_view);
        mProgressBar = (ProgressBar) findViewById(R.id.activity_webView_progress);

        setupPopupMenuDataList();
    }

    /**
     * 系统设置WebView组件
     */
    @SuppressWarnings("deprecation")
    private void initWebView() {

        final WebSettings settings = mWebView.getSettings(); // 设置WebView属性

        settings.setJavaScriptEnabled(true); // webView控件设置支持JS

        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        settings.setPluginState(WebSettings.PluginState.ON); // 如果访问的页面中有Flash，加载Flash

        settings.setAllowFileAccess(true);

        settings.setLoadWithOverviewMode(true);

        settings.setUseWideViewPort(true);

        // ********************支持Zoom显示开始***************************
        settings.setSupportZoom(true); // 支持缩放，默认为true
        settings.setBuiltInZoomControls(true); // 设置内置的缩放控件。若为false，则该WebView不可缩放
        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false); // 隐藏原生的缩放控件
        }

        // ********************支持Zoom显示结束***************************

        settings.setUserAgentString(settings.getUserAgentString() + " ZXR/App"); // ZXR为标示

        mWebView.setDrawingCacheEnabled(true); // 设置可以截图

        // 注册供页面JS调用的接口 local_obj
        mWebView.addJavascriptInterface(new JavascriptInterface(AdWebViewActivity.this), "local_obj");

        // 滚动条在WebView外侧显示, 不预留空间
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // 覆写WebChromeClient类,处理标题,进度条显示
        mWebView.setWebChromeClient(new MyWebChromeClient());

        // 覆写WebViewClient类,处理各种通知、请求事件
        mWebView.setWebViewClient(new MyWebViewClient());

        // 添加下载WebView监听器
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());
    }

    private void openUrl(String url) {
        // Only these schemes leave the WebView; every other URL, http and https included, loads
        // inline with an extra "Open-tools" request header.
        if (!url.startsWith("mailto:") && !url.startsWith("geo:") && !url.startsWith("tel:")
                && !url.startsWith("sms:") && !url.startsWith("mqqwpa:")) {
            // Cleared before each load, so share() refuses until MyWebChromeClient reports 100%
            // progress.
            mIsComplete = false;
            mProgressBar.setVisibility(View.VISIBLE);
            Map<String, String> map = new HashMap<String, String>();
            map.put("Open-tools", "ZXNews");
            mWebView.loadUrl(url, map);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                // If no app handles the scheme, the exception is caught and nothing happens.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // Back first steps through the WebView history, and only when no history is left does it
        // act like the title-bar back button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                onTitleLeftButtonClick();
            }
        } else {
            // Other keys keep their default handling, while the back key always returns true, so
            // the system never handles it.
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    /**
     * Calls a public no-argument WebView method by name through reflection; a missing or
     * inaccessible method is logged, and an exception thrown inside it is ignored.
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
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pauseTimers affects all WebViews in the process, so it is paired with resumeTimers in
        // onResume.
        mWebView.pauseTimers();
        callHiddenWebViewMethod("onPause");
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebView.resumeTimers();
        callHiddenWebViewMethod("onResume");
    }

    private void share() {
        if (!mIsComplete) {
            Toast.makeText(this, "页面加载中，请稍后分享！", Toast.LENGTH_SHORT).show();
        } else {
            // 一般网页分享参数
            mUrl = mWebView.getUrl();
            ShareInfo shareInfo = new ShareInfo();
            shareInfo.setTitle(mTitle);
            shareInfo.setContent(this.mContent);
            shareInfo.setUrl(mUrl);
            // 截取WebView当前画面作为分享图片
            shareInfo.setImageBitmap(captureWebView());
            // 分享
            mShareManager.OpenShareBoard(shareInfo);
        }
    }

    /**
     * When mIsRep is false, meaning the last link went somewhere other than the first URL, the old
     * cache is dropped so getDrawingCache builds a fresh snapshot; otherwise the cached bitmap is
     * reused.
     */
    private Bitmap captureWebView() {
        if (!mIsRep) {
            mWebView.destroyDrawingCache();
        }
        return mWebView.getDrawingCache();
    }

    /**
     * Maps the stored index to a WebView text size: 0 is largest, 1 normal and 2 smaller, and any
     * other value leaves the size unchanged.
     */
    private void configWebViewTextSize(){
        WebSettings webSettings = mWebView.getSettings();
        int textSize = Global.getWebViewTextSizeFromSP(this);
        switch (textSize){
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

    private void onTextSizeMenuSelected(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("正文字体");
        builder.setCancelable(true);
        // The stored index is also the pre-checked item, so the order of the array must match the
        // cases in configWebViewTextSize.
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.web_view_text_size_array),
                Global.getWebViewTextSizeFromSP(this),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Saves before applying, because configWebViewTextSize reads the value back from
                // preferences.
                Global.setWebViewTextSizeToSP(AdWebViewActivity.this, i);
                configWebViewTextSize();
                dialogInterface.dismiss();
            }
        });

        builder.show();

    }

    private void setupPopupMenuDataList(){

        Map<String, Object> item = null;

        item = new HashMap<String, Object>();
        item.put("id", POPUP_MENU_ID_SHARE);
        item.put("title", "分享");
        item.put("img", R.drawable.icon_share);
        mPopupMenuDataList.add(item);

        item = new HashMap<String, Object>();
        item.put("id", POPUP_MENU_ID_TEXT_SIZE);
        item.put("title", "字体大小");
        item.put("img", R.drawable.icon_font);
        mPopupMenuDataList.add(item);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mShareManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onTitleLeftButtonClick() {
        if(mShouldBackToMain){
            Intent mainIntent = new Intent(this, MainTabActivity.class);
            startActivity(mainIntent);
        }
        finish();
    }

    /**
     * Exposed to page scripts as local_obj. Only showTitle carries the JavascriptInterface
     * annotation; it parses a JSON string and logs its integer "pinglun" and "news_id" fields,
     * printing a stack trace when either is missing or not a number.
     */
    public class JavascriptInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        JavascriptInterface(Context c) {
            mContext = c;
        }

        public void sendMessage(String json) {

            ZxnewsLog.d(TAG,"In JavascriptInterface and  sendMessage json = " + json);

        }

        @android.webkit.JavascriptInterface
        public void showTitle(String o) {

            ZxnewsLog.d(TAG , " In JavascriptInterface o = : " + o);

            try {
                JSONObject jsonObject = new JSONObject(o);
                int commentNum = jsonObject.getInt("pinglun");
                int newsId = jsonObject.getInt("news_id");
                ZxnewsLog.d(TAG,"In JavascriptInterface commentNum = " + commentNum);
                ZxnewsLog.d(TAG,"In JavascriptInterface  newsId = " + newsId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ZxnewsLog.d(TAG,"In MyWebViewClient and  shouldOverrideUrlLoading url = " + url);
            // 站外链接交给系统浏览器，不在带 local_obj 的 WebView 里打开
            if (!TextUtils.equals(Uri.parse(url).getHost(), Uri.parse(mPreUrl).getHost())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
            // mIsRep is true only when the link is exactly the first URL, which lets
            // captureWebView reuse its cached snapshot.
            if (mPreUrl.equals(url)) {
                mIsRep = true;
            } else {
                mIsRep = false;
            }

            mUrl = url;
            openUrl(url);
            // Returning true after loading through openUrl keeps the extra header and the progress
            // handling on every same-host navigation.
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onPageFinished(WebView view, String url) {

            ZxnewsLog.d(TAG,"In MyWebViewClient and  onPageFinished url = " + url);
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageFinished(view, url);

            // onReceivedTitle can overwrite this later; share() uses whichever title arrived last.
            mTitle = view.getTitle();

        }

    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            ZxnewsLog.d(TAG,"In MyWebViewClient and  MyWebChromeClient onProgressChanged newProgress= " + newProgress);
            mProgressBar.setProgress(newProgress);
            // The secondary progress runs one step ahead of the primary one, so 43 shows 44.
            mProgressBar.setSecondaryProgress(newProgress + 1);
            // Only the 100% callback marks the page as done and hides the bar.
            if (newProgress == 100) {
                mIsComplete = true;
                mProgressBar.setVisibility(View.GONE);
            }
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);

            ZxnewsLog.d(TAG,"In MyWebViewClient and  MyWebChromeClient onProgressChanged title= " + title);

            mTitle = title;
            // Keeps the title bar in step with the page, and share() uses the same value.
            setTitleBarText(mTitle);
        }

    }

    /**
     * Hands every download to whatever app handles the URL, through ACTION_VIEW.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                long contentLength) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

    }

    private WebView mWebView;
    private ProgressBar mProgressBar;

    private String mTitle;
    private String mContent;
    private String mUrl;
    private String mPreUrl;

    /**
     * Set by MyWebChromeClient at 100% progress and cleared by openUrl; share() checks it.
     */
    private boolean mIsComplete = false;
    /**
     * Starts true so that the first capture can reuse the cache; shouldOverrideUrlLoading updates
     * it on each link.
     */
    private boolean mIsRep = true;

    private ShareManager mShareManager;

    /**
     * Each entry holds "id", "title" and "img"; setupPopupMenuDataList fills the list, and the
     * popup adapter and click handler read it.
     */
    private List<Map<String, Object>> mPopupMenuDataList = new ArrayList<Map<String, Object>>();

    private boolean mShouldBackToMain = false;
}
