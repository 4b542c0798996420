/*
 * Puts a ListView inside the pull-to-refresh base and tells the base when the list is at its top
 * or bottom. When scroll loading is on, a scroll listener starts a load once scrolling settles at
 * the bottom. The footer mirrors both the load state and mHasMoreData. setHasMoreData,
 * onPullUpRefreshComplete and startRefreshing keep that flag and the footer in step, and a full
 * refresh resets the flag to true.
 */
package com.lanrotro.zxnews.Layout.PullToRefreshView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * 下拉刷新的ListView，支持滚动到底部自动加载
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    private FooterLoadingLayout mLoadMoreFooterLayout;// 滚动加载的尾部
    /**
     * Stays true until the caller reports the end of the data. While it is false, the scroll
     * listener never starts a load.
     */
    private boolean mHasMoreData = true;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The check runs only when the scroll state changes to idle or fling, not on every
                // onScroll. It also needs scroll loading on, more data left, no pull-down refresh
                // running, and the bottom reached. startLoading drops any repeat while a load is
                // still running.
                if (isScrollLoadEnabled() && mHasMoreData && !isPullRefreshing()
                        && (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING)
                        && isReadyForPullUp()) {
                    startLoading();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        return listView;
    }

    @Override
    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        super.setScrollLoadEnabled(scrollLoadEnabled);

        // The footer is created only once. Turning scroll loading off later leaves the footer
        // attached, and only the isScrollLoadEnabled check in the listener stops new loads.
        if (scrollLoadEnabled && mLoadMoreFooterLayout == null) {
            mLoadMoreFooterLayout = new FooterLoadingLayout(getContext());
            mLoadMoreFooterLayout.setState(State.RESET);
            // Added as a footer with no data and not selectable. It counts in getFooterViewsCount,
            // which isReadyForPullUp subtracts.
            getRefreshableView().addFooterView(mLoadMoreFooterLayout, null, false);
        }
    }

    /**
     * 设置是否还有更多数据，没有时尾部显示"没有更多数据了"并停止滚动加载
     */
    public void setHasMoreData(boolean hasMoreData) {
        mHasMoreData = hasMoreData;
        if (mLoadMoreFooterLayout != null) {
            mLoadMoreFooterLayout.setState(hasMoreData ? State.RESET : State.NO_MORE_DATA);
        }
    }

    @Override
    public void onPullUpRefreshComplete() {
        super.onPullUpRefreshComplete();

        if (mLoadMoreFooterLayout != null) {
            // After a load, the footer returns to its idle hint. If setHasMoreData(false) was
            // called before this, it shows the no-more-data text instead.
            mLoadMoreFooterLayout.setState(mHasMoreData ? State.RESET : State.NO_MORE_DATA);
        }
    }

    @Override
    void startRefreshing() {
        // A full refresh clears the no-more-data state before the base class starts, so scroll
        // loading can trigger again afterwards.
        setHasMoreData(true);// 重新刷新后默认还有数据
        super.startRefreshing();
    }

    @Override
    void startLoading() {
        // Repeated scroll events during a running load return here, so the footer switches to
        // REFRESHING only when a new load starts.
        if (isPullLoading()) {
            return;
        }
        if (mLoadMoreFooterLayout != null) {
            mLoadMoreFooterLayout.setState(State.REFRESHING);
        }
        super.startLoading();
    }

    @Override
    protected boolean isReadyForPullDown() {
        ListView listView = getRefreshableView();
        Adapter adapter = listView.getAdapter();
        // A list with no adapter or no rows counts as being at the top, so pull-down still works
        // on an empty list.
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        View firstChild = listView.getChildAt(0);
        // The list is ready only when adapter position 0 is visible and its top edge is not above
        // the list's top. For example, a first child at top -5 after a slight scroll gives false.
        return listView.getFirstVisiblePosition() == 0 && (firstChild == null || firstChild.getTop() >= 0);
    }

    @Override
    protected boolean isReadyForPullUp() {
        ListView listView = getRefreshableView();
        Adapter adapter = listView.getAdapter();
        if (adapter == null || adapter.isEmpty()) {
            return true;
        }
        // 滚动加载的尾部不算，最后一条数据完整显示即可
        int lastItemPosition = adapter.getCount() - 1 - listView.getFooterViewsCount();
        if (listView.getLastVisiblePosition() >= lastItemPosition) {
            // Child indexes cover only the visible rows, so the position is shifted by the first
            // visible position. For example, position 19 with 15 first visible is child 4. The
            // list is ready when that row's bottom fits within the list height, and a missing
            // child also counts as ready.
            View lastChild = listView.getChildAt(lastItemPosition - listView.getFirstVisiblePosition());
            return lastChild == null || lastChild.getBottom() <= listView.getHeight();
        }
        return false;
    }
}
