package com.lanrotro.zxnews.Layout.PullToRefreshView;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.lanrotro.zxnews.Tools.ZxnewsLog;

/**
 * 下拉刷新/上拉加载的基类：头部在可刷新View上方，尾部在下方，通过滚动本View显示
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public static final String TAG = "PullToRefreshBase";

    // 头部和尾部的状态
    enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, NO_MORE_DATA, COMPLETE
    }

    /**
     * The finger moves 2.5 px for each pixel the view scrolls; for example, a 100 px drag scrolls
     * 40 px.
     */
    private static final float OFFSET_RADIO = 2.5f;// 拉动阻尼系数
    private static final int SCROLL_DURATION = 200;
    /**
     * The header stays in the COMPLETE state for this many milliseconds before it slides away.
     */
    private static final int COMPLETE_DURATION = 600;// 显示"刷新完成"的时间

    private HeaderLoadingLayout mHeaderLayout;
    private FooterLoadingLayout mFooterLayout;
    private T mRefreshableView;
    private int mHeaderHeight;
    private int mFooterHeight;
    private int mTouchSlop;

    private boolean mPullRefreshEnabled = true;
    private boolean mPullLoadEnabled = false;
    private boolean mScrollLoadEnabled = false;
    private boolean mShowComplete = true;
    private boolean mIsHandledTouchEvent = false;
    /**
     * While this is true, touches are ignored, so a pull cannot start during the hide animation.
     */
    private boolean mResetting = false;// 刷新完成后正在收起头部
    private float mLastMotionY = -1;

    private State mPullDownState = State.RESET;
    private State mPullUpState = State.RESET;

    private OnRefreshListener<T> mRefreshListener;
    private Runnable mSmoothScrollRunnable;

    public PullToRefreshBase(Context context) {
        super(context);

        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The header is laid out above the top edge and the footer below the bottom edge. A
        // negative scrollY reveals the header and a positive one reveals the footer.
        setOrientation(LinearLayout.VERTICAL);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        mHeaderLayout = new HeaderLoadingLayout(context);
        mFooterLayout = new FooterLoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);

        addView(mHeaderLayout);
        addView(mRefreshableView);
        addView(mFooterLayout);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullDown();

    protected abstract boolean isReadyForPullUp();

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The own size comes only from the specs. The header and footer take their natural height,
        // and the refreshable view fills the whole area exactly.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));

        int widthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderLayout.measure(widthSpec, unspecified);
        mFooterLayout.measure(widthSpec, unspecified);
        // 可刷新的View充满整个控件
        mRefreshableView.measure(widthSpec, MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        mHeaderHeight = mHeaderLayout.getMeasuredHeight();
        mFooterHeight = mFooterLayout.getMeasuredHeight();

        // mHeaderHeight and mFooterHeight are known only from this point on; before the first
        // layout they are 0.
        mHeaderLayout.layout(0, -mHeaderHeight, width, 0);
        mRefreshableView.layout(0, 0, width, height);
        mFooterLayout.layout(0, height, width, height + mFooterHeight);

        // 布局前就开始了刷新，此时才知道头部高度
        if (isPullRefreshing() && getScrollY() == 0 && mSmoothScrollRunnable == null) {
            scrollTo(0, -mHeaderHeight);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With both pulls disabled, or while the header is resetting, touches go straight to the
        // child.
        if ((!mPullRefreshEnabled && !mPullLoadEnabled) || mResetting) {
            return false;
        }

        int action = ev.getActionMasked();
        // Up and cancel clear the flag, so the next gesture is decided afresh.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mIsHandledTouchEvent = false;
            return false;
        }
        // Once a pull is taken, the rest of the gesture stays with this view.
        if (action != MotionEvent.ACTION_DOWN && mIsHandledTouchEvent) {
            return true;
        }

        if (action == MotionEvent.ACTION_DOWN) {
            mLastMotionY = ev.getY();
            mIsHandledTouchEvent = false;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float deltaY = ev.getY() - mLastMotionY;
            // While the header or footer is partly shown, even moves within the slop are
            // re-checked, so the child never scrolls underneath.
            if (Math.abs(deltaY) > mTouchSlop || getScrollY() != 0) {
                mLastMotionY = ev.getY();
                mIsHandledTouchEvent = canPullDown(deltaY) || canPullUp(deltaY);
            }
        }

        return mIsHandledTouchEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mResetting) {
            return false;
        }

        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionY = ev.getY();
            mIsHandledTouchEvent = false;
            // Down is claimed only when some pull is enabled; otherwise the later events of the
            // gesture are not delivered here.
            return mPullRefreshEnabled || mPullLoadEnabled;

        case MotionEvent.ACTION_MOVE:
            float deltaY = ev.getY() - mLastMotionY;
            mLastMotionY = ev.getY();
            if (canPullDown(deltaY)) {
                pullHeaderLayout(deltaY / OFFSET_RADIO);
                mLastMotionY -= deltaY % OFFSET_RADIO;// 阻尼后不足一个像素的移动留到下一次
                mIsHandledTouchEvent = true;
            } else if (canPullUp(deltaY)) {
                pullFooterLayout(deltaY / OFFSET_RADIO);
                mLastMotionY -= deltaY % OFFSET_RADIO;
                mIsHandledTouchEvent = true;
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (mIsHandledTouchEvent) {
                mIsHandledTouchEvent = false;
                onRelease();
            }
            break;
        }

        return true;
    }

    private boolean canPullDown(float deltaY) {
        int scrollY = getScrollY();
        // A pull down is allowed while the header is already showing, or at rest when the finger
        // moves down and the child is at its top.
        return mPullRefreshEnabled && isReadyForPullDown() && (scrollY < 0 || (scrollY == 0 && deltaY > 0));
    }

    private boolean canPullUp(float deltaY) {
        int scrollY = getScrollY();
        // This mirrors canPullDown: the footer is already showing, or at rest the finger moves up
        // while the child is at its bottom.
        return mPullLoadEnabled && isReadyForPullUp() && (scrollY > 0 || (scrollY == 0 && deltaY < 0));
    }

    private void pullHeaderLayout(float delta) {
        // Pushing back past rest is clamped to 0, so the footer is never revealed from a header
        // pull.
        if (delta < 0 && getScrollY() - delta >= 0) {
            scrollTo(0, 0);
            return;
        }
        stopSmoothScroll();
        scrollBy(0, -(int) delta);

        // During a refresh the header keeps its REFRESHING state however far it is pulled.
        if (!isPullRefreshing()) {
            // Past the header height the pull arms a refresh. For example, with a 60 px header,
            // scrollY -61 gives RELEASE_TO_REFRESH and -60 gives PULL_TO_REFRESH.
            mPullDownState = -getScrollY() > mHeaderHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
            mHeaderLayout.setState(mPullDownState);
        }
    }

    private void pullFooterLayout(float delta) {
        // Pulling back past rest is clamped to 0, so the header is never revealed from a footer
        // pull.
        if (delta > 0 && getScrollY() - delta <= 0) {
            scrollTo(0, 0);
            return;
        }
        stopSmoothScroll();
        scrollBy(0, -(int) delta);

        if (!isPullLoading()) {
            mPullUpState = getScrollY() > mFooterHeight ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
            mFooterLayout.setState(mPullUpState);
        }
    }

    // 松手：够距离就开始刷新/加载，然后头部/尾部回到相应位置
    private void onRelease() {
        int scrollY = getScrollY();
        if (scrollY < 0) {
            if (mPullDownState == State.RELEASE_TO_REFRESH) {
                startRefreshing();
            }
            if (!mResetting) {
                // A refresh parks the header fully shown; otherwise it slides back to rest.
                smoothScrollTo(isPullRefreshing() ? -mHeaderHeight : 0, SCROLL_DURATION);
            }
        } else if (scrollY > 0) {
            if (mPullUpState == State.RELEASE_TO_REFRESH) {
                startLoading();
            }
            // A load parks the footer fully shown; otherwise it slides back to rest.
            smoothScrollTo(isPullLoading() ? mFooterHeight : 0, SCROLL_DURATION);
        }
    }

    void startRefreshing() {
        ZxnewsLog.d(TAG, "In startRefreshing");
        // A refresh started during the COMPLETE display cancels the pending hide, so the header
        // stays open.
        removeCallbacks(mHideHeaderRunnable);
        mResetting = false;
        mPullDownState = State.REFRESHING;
        mHeaderLayout.setState(State.REFRESHING);

        if (mRefreshListener != null) {
            mRefreshListener.onPullDownToRefresh(this);
        }
    }

    void startLoading() {
        // Repeated triggers while a load is running are ignored, so the listener gets one call per
        // load.
        if (isPullLoading()) {
            return;
        }
        ZxnewsLog.d(TAG, "In startLoading");
        mPullUpState = State.REFRESHING;
        mFooterLayout.setState(State.REFRESHING);

        if (mRefreshListener != null) {
            mRefreshListener.onPullUpToRefresh(this);
        }
    }

    boolean isPullRefreshing() {
        return mPullDownState == State.REFRESHING;
    }

    boolean isPullLoading() {
        return mPullUpState == State.REFRESHING;
    }

    boolean isScrollLoadEnabled() {
        return mScrollLoadEnabled;
    }

    private final Runnable mHideHeaderRunnable = new Runnable() {
        @Override
        public void run() {
            smoothScrollTo(0, SCROLL_DURATION);
        }
    };

    private void stopSmoothScroll() {
        if (mSmoothScrollRunnable != null) {
            removeCallbacks(mSmoothScrollRunnable);
            mSmoothScrollRunnable = null;
        }
    }

    private void smoothScrollTo(final int newScrollY, final int duration) {
        stopSmoothScroll();
        final int oldScrollY = getScrollY();
        // A zero duration, or no distance to travel, jumps to the target and finishes at once.
        if (duration <= 0 || oldScrollY == newScrollY) {
            scrollTo(0, newScrollY);
            onScrollFinished();
            return;
        }

        mSmoothScrollRunnable = new Runnable() {
            private long mStartTime = -1;

            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                if (mStartTime < 0) {
                    mStartTime = now;
                }
                // The motion is linear. For example, 100 ms into a 200 ms scroll from -60 to 0
                // gives scrollY -30.
                float progress = Math.min(1f, (now - mStartTime) / (float) duration);
                scrollTo(0, oldScrollY + Math.round((newScrollY - oldScrollY) * progress));

                if (progress < 1f) {
                    // This reposts about once every 16 ms, roughly one step per frame.
                    postDelayed(this, 16);
                } else {
                    mSmoothScrollRunnable = null;
                    onScrollFinished();
                }
            }
        };
        post(mSmoothScrollRunnable);
    }

    private void onScrollFinished() {
        // States are reset only at rest, so a header or footer still showing keeps its label.
        if (getScrollY() != 0) {
            return;
        }
        mResetting = false;
        if (!isPullRefreshing()) {
            mHeaderLayout.setState(State.RESET);
        }
        if (!isPullLoading()) {
            mFooterLayout.setState(State.RESET);
        }
    }

    public void setOnRefreshListener(OnRefreshListener<T> refreshListener) {
        mRefreshListener = refreshListener;
    }

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setPullRefreshEnabled(boolean pullRefreshEnabled) {
        mPullRefreshEnabled = pullRefreshEnabled;
    }

    public void setPullLoadEnabled(boolean pullLoadEnabled) {
        mPullLoadEnabled = pullLoadEnabled;
    }

    public void setScrollLoadEnabled(boolean scrollLoadEnabled) {
        mScrollLoadEnabled = scrollLoadEnabled;
    }

    /**
     * 下拉刷新结束，没有在刷新时不做处理
     */
    public void onPullDownRefreshComplete() {
        if (!isPullRefreshing()) {
            return;
        }
        mPullDownState = State.RESET;
        // Touches stay blocked until the header is back at rest.
        mResetting = true;

        if (mShowComplete) {
            mHeaderLayout.setState(State.COMPLETE);
            postDelayed(mHideHeaderRunnable, COMPLETE_DURATION);
        } else {
            mHideHeaderRunnable.run();
        }
    }

    /**
     * 上拉加载结束，没有在加载时不做处理
     */
    public void onPullUpRefreshComplete() {
        if (!isPullLoading()) {
            return;
        }
        mPullUpState = State.RESET;
        // If the footer is already hidden, only its label is reset.
        if (getScrollY() > 0) {
            smoothScrollTo(0, SCROLL_DURATION);
        } else {
            mFooterLayout.setState(State.RESET);
        }
    }

    public void setLastUpdatedLabel(CharSequence label) {
        mHeaderLayout.setLastUpdatedLabel(label);
    }

    /**
     * 延时后显示头部并开始刷新
     */
    public void doPullRefreshing(final boolean smoothScroll, final long delayMillis) {
        // If this runs before the first layout, mHeaderHeight is 0, so the scroll goes nowhere and
        // onLayout opens the header once its height is known.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A refresh that is already running is left alone.
                if (isPullRefreshing()) {
                    return;
                }
                startRefreshing();
                if (!mResetting) {
                    smoothScrollTo(isPullRefreshing() ? -mHeaderHeight : 0, smoothScroll ? SCROLL_DURATION : 0);
                }
            }
        }, delayMillis);
    }

    /**
     * 下拉刷新结束后是否显示"刷新完成"
     */
    public void setShowComplete(boolean show) {
        mShowComplete = show;
    }

    public interface OnRefreshListener<V extends View> {

        public void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        public void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }
}
