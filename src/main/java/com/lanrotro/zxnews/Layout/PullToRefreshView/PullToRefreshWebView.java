/*
 * Adapts a WebView to the pull-to-refresh base: it can be pulled down only when scrolled to the
 * very top, and pulled up only once scrolled to the bottom of its scaled content.
 */
package com.lanrotro.zxnews.Layout.PullToRefreshView;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * 下拉刷新的WebView
 */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

    public PullToRefreshWebView(Context context) {
        super(context);
    }

    public PullToRefreshWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected WebView createRefreshableView(Context context, AttributeSet attrs) {
        return new WebView(context);
    }

    @Override
    protected boolean isReadyForPullDown() {
        return getRefreshableView().getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullUp() {
        WebView webView = getRefreshableView();
        // getContentHeight is multiplied by getScale and floored to compare with scroll pixels.
        // For example, 1000 at scale 1.5 gives 1500, and with a view height of 800 the view is
        // ready once scrollY is at least 700.
        float contentHeight = (float) Math.floor(webView.getContentHeight() * webView.getScale());
        return webView.getScrollY() >= contentHeight - webView.getHeight();
    }
}
