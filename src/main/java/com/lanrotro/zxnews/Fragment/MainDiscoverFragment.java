/*
 * Hosts a web portal in a pull-to-refresh WebView. init builds the home address, adding uid and
 * tokey query parameters when a user is logged in, then configures the WebView and loads the page.
 * openUrl is the common load path and also sets the back button's visibility and whether pull-down
 * is allowed. Links on the home page's host load in place and become mUrl, so a pull-down reloads
 * the current page. Links to other hosts, and downloads, go to an external ACTION_VIEW intent, and
 * page scripts reach the fragment through a bridge object named local_obj.
 */
package com.lanrotro.zxnews.Fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lanrotro.zxnews.Activity.ExchangeRecordActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshWebView;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainDiscoverFragment extends Fragment {

    public static final String TAG = "MainDiscoverFragment";

    private PullToRefreshWebView mPullToRefreshWebView;
    private FrameLayout          mWebViewContentLayout;
    private ProgressBar          mProgressBar;
    private LinearLayout         mBackBtm;
    private WebView              mWebView;
    private String               mUrl;
    /**
     * The cast in onAttach means the host activity must be a MainTabActivity.
     */
    private MainTabActivity      mActivity;
    private UserEntity           mUser;
    private boolean              mIsComplete = false;
    /**
     * Lets refreshUserLoginStatus rerun init only after the views have been found once.
     */
    private boolean              mHasInit = false;
    private String               mTitle;
    private String               mContent;
    private String               mHost;


    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        ZxnewsLog.d(TAG, "In onAttach");
        mActivity = (MainTabActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG, "In onCreateView");
        // Views are wired later in onActivityCreated, because init relies on getView.
        return inflater.inflate(R.layout.fragment_main_discover, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ZxnewsLog.d(TAG, "In onActivityCreated");
        init();

    }

    private void init()
    {
        // The user is read once per init. The back button later rebuilds the home address from
        // this same snapshot.
        mUser = MyApplication.getInstance().getCurrentUser();
        mUrl = "https://app.newsportal.example";
        if(mUser != null)
        {
            mUrl = "https://app.newsportal.example/?uid=" + mUser.getUserId() + "&tokey=" + mUser.getTokey();
        }
        else
        {
            mUrl = "https://app.newsportal.example";
        }
        initViews();
        initWebView();
        // The host is taken from the home address, and shouldOverrideUrlLoading compares every
        // clicked link against it.
        mHost = Uri.parse(mUrl).getHost();
        // The flag is set on the host activity's window, so it applies to the whole activity, not
        // only this WebView.
        if (Global.getPhoneAndroidSDK() >= 14) {
            /**硬件加速*/
            mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED ,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        openUrl(mUrl);
        mHasInit = true;

    }

    private void initViews()
    {
        mWebViewContentLayout = (FrameLayout) getView().findViewById(R.id.fragment_main_discover_web_view_content_layout);
        // Clearing the container first means a rerun of init replaces the old WebView instead of
        // stacking a second one.
        mWebViewContentLayout.removeAllViews();
        mPullToRefreshWebView = new PullToRefreshWebView(mActivity);
        mPullToRefreshWebView.setShowComplete(false);
        mPullToRefreshWebView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
        mPullToRefreshWebView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<WebView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<WebView> refreshView) {

                // Reloads mUrl, which tracks the last page loaded, not necessarily the home page.
                openUrl(mUrl);

            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<WebView> refreshView) {


            }
        });
        mWebView = mPullToRefreshWebView.getRefreshableView();
        mWebView.setVerticalScrollBarEnabled(false);
        mWebViewContentLayout.addView(mPullToRefreshWebView);

        mProgressBar = (ProgressBar) getView().findViewById(R.id.fragment_main_discover_progressbar);
        mBackBtm = (LinearLayout) getView().findViewById(R.id.fragment_main_discover_title_back);
        mBackBtm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through WebView history first. With no history left, it reloads the
                // home address.
                if(mWebView.canGoBack())
                {
                    mWebView.goBack();
                }
                else
                {
                    mUrl = "https://app.newsportal.example";
                    if(mUser != null)
                    {
                        mUrl = "https://app.newsportal.example/?uid=" + mUser.getUserId() + "&tokey=" + mUser.getTokey();
                    }
                    else
                    {
                        mUrl = "https://app.newsportal.example";
                    }
                    openUrl(mUrl);
                }

            }
        });

    }

    private void initWebView()
    {
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        //是否允许访问文件
        settings.setAllowFileAccess(true);
        //自适应屏幕
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        //放大缩小
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists from API 11. It hides the on-screen zoom buttons while
        // pinch zoom stays enabled.
        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        }
        //自定义useragent
        String strUserAgent = settings.getUserAgentString();
        // A suffix is appended to the WebView's default user agent rather than replacing it.
        settings.setUserAgentString(strUserAgent + " ZXR/App");

        mWebView.setDrawingCacheEnabled(true);
        // Exposes the JavascriptInterface instance to page scripts under the name local_obj.
        mWebView.addJavascriptInterface(new JavascriptInterface(), "local_obj");
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebView.setWebChromeClient(new MyWebChromeClient());
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setDownloadListener(new MyWebViewDownLoadListener());

    }

    private void openUrl(String url)
    {

        // Stops any load in progress so the new address is not overtaken by an older page.
        mWebView.stopLoading();
        refreshTitleBackBtn(url);
        refreshPullState(url);
        // These schemes are handed to other apps. If no app handles them, nothing happens, but the
        // label and pull indicator below are still updated.
        if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:") || url.startsWith("sms:") || url.startsWith("mqqwpa:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
        } else {
            // The progress bar stays visible until onProgressChanged reports 100.
            mIsComplete = false;
            mProgressBar.setVisibility(View.VISIBLE);
            Map<String,String> map = new HashMap<String,String>();
            // This header is sent only on loads made through openUrl, not on resources the page
            // fetches itself.
            map.put("Open-tools","ZXNews");

            mWebView.loadUrl(url, map);
        }
        setLastUpdateTime();
        // Ends the pull indicator as soon as the load starts, not when the page finishes.
        mPullToRefreshWebView.onPullDownRefreshComplete();
    }

    private void refreshTitleBackBtn(String url)
    {
        // Three forms count as the home page: with the uid query, bare, or with a trailing slash.
        // The back button is hidden on all three.
        if(url.startsWith("https://app.newsportal.example/?uid=") || url.equals("https://app.newsportal.example") || url.equals("https://app.newsportal.example/"))
        {
            mBackBtm.setVisibility(View.GONE);
        }
        else
        {
            mBackBtm.setVisibility(View.VISIBLE);
        }
    }

    private void refreshPullState(String url)
    {
        // Pages under the game path turn pull-down off; every other page turns it back on.
        if(url.startsWith("https://app.newsportal.example/game"))
        {
            mPullToRefreshWebView.setPullRefreshEnabled(false);
        }
        else
        {
            mPullToRefreshWebView.setPullRefreshEnabled(true);
        }

    }

    public void refreshUserLoginStatus()
    {
        // init needs the fragment's views, so calls made before onActivityCreated are ignored.
        if(mHasInit) {
            init();
        }
    }

    class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ZxnewsLog.d(TAG, "In MyWebViewClient and  shouldOverrideUrlLoading url = " + url);
            // getHost is null for addresses such as tel: or mailto:, which never equals mHost.
            // Such links therefore go to the external intent, and true stops the WebView from
            // navigating.
            if (!mHost.equals(Uri.parse(url).getHost())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }
                return true;
            }
            mUrl = url;
            openUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            ZxnewsLog.d(TAG, "In MyWebViewClient and  onPageFinished url = " + url);
            view.getSettings().setJavaScriptEnabled(true);
            super.onPageFinished(view, url);
            mTitle =  view.getTitle();
            // Records the address that actually finished, after any redirect, so pull-down and the
            // back button follow the page shown.
            mUrl = url;
            refreshTitleBackBtn(url);
            refreshPullState(url);

        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            ZxnewsLog.d(TAG, "In MyWebViewClient and  MyWebChromeClient onProgressChanged newProgress= " + newProgress);
            mProgressBar.setProgress(newProgress);
            // Secondary progress runs one step ahead of the main progress.
            mProgressBar.setSecondaryProgress(newProgress + 1);
            if(newProgress == 100) {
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
        }
    }


    private class MyWebViewDownLoadListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, String mimetype,
                                    long contentLength) {
            // The WebView does not fetch downloads itself; the URL goes to whichever activity
            // handles ACTION_VIEW.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW,uri);
            startActivity(intent);
        }

    }

    public class JavascriptInterface {
        JavascriptInterface() {}

        /**
         * Without this annotation, page scripts cannot call the method on API 17 and later.
         */
        @android.webkit.JavascriptInterface
        public void showTitle(String o)
        {
            ZxnewsLog.d(TAG, " In JavascriptInterface o = : " + o);
            try
            {
                JSONObject jsonObject = new JSONObject(o);
                // Both values are only logged. A missing key skips both logs and prints the
                // exception.
                int commentNum = jsonObject.getInt("pinglun");
                int newsId = jsonObject.getInt("news_id");

                ZxnewsLog.d(TAG,"In JavascriptInterface commentNum = " + commentNum);
                ZxnewsLog.d(TAG,"In JavascriptInterface  newsId = " + newsId);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }

        @android.webkit.JavascriptInterface
        public void sendMessage(String o)
        {
            ZxnewsLog.d(TAG, " In JavascriptInterface sendMessage o = : " + o);
            try
            {
                JSONObject jsonObject = new JSONObject(o);
                // Only the type "exchange_record" does anything: it opens ExchangeRecordActivity.
                // Any other type is ignored.
                String typeStr = jsonObject.getString("type");
                if(typeStr.equals("exchange_record"))
                {
                    Intent intent = new Intent();
                    intent.setClass(mActivity,ExchangeRecordActivity.class);
                    mActivity.startActivity(intent);
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }

    private void setLastUpdateTime()
    {
        // Matches the label format used when this view completes a pull-down.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(System.currentTimeMillis()));
        mPullToRefreshWebView.setLastUpdatedLabel(text);
    }
}
