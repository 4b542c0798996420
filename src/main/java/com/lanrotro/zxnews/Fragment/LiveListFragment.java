/*
 * Shows a pull-to-refresh list of live news entries for one category and keeps it current by
 * polling. The category id comes from the fragment arguments and is sent with each request that
 * loadData posts. The response callback rewrites the shared mLiveNewsList and currentPage, then
 * posts a message to mHandler, which updates the views. A successful load schedules a full reload
 * eight seconds later. Pull-down reloads from page one, pull-up appends the next page, the first
 * load waits until the fragment becomes visible to the user, and onDestroy stops further polling.
 */
package com.lanrotro.zxnews.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Adapter.LiveNewsListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.LiveNewsEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.InsertedListView;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveListFragment extends Fragment {

    public static final String TAG = "LiveListFragment";

    private PullToRefreshScrollView     mPullScrollView;
    private InsertedListView            mListView;
    private LinearLayout                mContentLayout;
    private LinearLayout                mLoadingLayout;
    private LiveNewsListAdapter         mLiveNewsListAdapter;
    private Activity                    mActivity;
    private TextView                    mAddDateTv;
    private int                         mCurrentLoadType    = LOAD_TYPE_ALL;

    /**
     * ADD appends the next page to the list. ALL replaces the list and shows the loading view if
     * the list is empty. ALL_PULL replaces the list without the loading view.
     */
    public static final int             LOAD_TYPE_ADD       = 0;
    public static final int             LOAD_TYPE_ALL       = 1;
    public static final int             LOAD_TYPE_ALL_PULL  = 2;

    /**
     * Both values go straight into the request URL. currentPage counts the pages loaded so far, so
     * it is raised before a pull-up request and lowered again when that request returns nothing or
     * fails.
     */
    private int                         searchSize          = 20 ;
    private int                         currentPage         = 1;
    /**
     * Set by the first visible call to setUserVisibleHint, so the network load starts only once
     * the page is actually shown.
     */
    private boolean                     mHasFirstLoad       = false;
    private String                      mStrAddDate         = "";
    private List<LiveNewsEntity>        mLiveNewsList       = new ArrayList<LiveNewsEntity>();
    /**
     * Replaced in onAttach by the "newsId" argument and then by the category id in every
     * successful response. It is sent as the cid form field.
     */
    private int                         mNewsId             = -1;
    /**
     * Set in onDestroy so a load finishing afterwards does not schedule another poll.
     */
    private boolean                     mIsDestroyed        = false;

    /**
     * what codes for mHandler: a finished load, a failed load, and the timed poll that reloads
     * everything.
     */
    public static final int             MSG_ID_LOAD_DATA_FINISH     = 0;
    public static final int             MSG_ID_LOAD_DATA_FAIL       = 1;
    public static final int             MSG_ID_LOAD_DATA            = 2;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Bundle args = getArguments();
        ZxnewsLog.d(TAG, "In onAttach args = " + args);
        // Read here, before any view exists, so the first request already carries the category id.
        mNewsId = args.getInt("newsId");
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ZxnewsLog.d(TAG, "In onCreate  ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG, "In onCreateView ");
        mPullScrollView = new PullToRefreshScrollView(getActivity());
        mPullScrollView.setPullLoadEnabled(true);
        mPullScrollView.setPullRefreshEnabled(true);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullDownToRefresh");
                // Pull-down restarts pagination, and the ALL_PULL result replaces the whole list.
                currentPage = 1;
                LiveListFragment.this.loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                ZxnewsLog.d(TAG, "In onPullUpToRefresh");
                // Incremented before the request so the URL asks for the next page. The callbacks
                // decrement it if that page is empty or the request fails.
                currentPage++;
                LiveListFragment.this.loadData(LOAD_TYPE_ADD);
            }
        });

        ScrollView scrollView = mPullScrollView.getRefreshableView();
        // The list layout lives inside the ScrollView owned by the pull-to-refresh view, and that
        // outer view is what the fragment returns as its root.
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_live_list, null);
        scrollView.addView(v);

        mListView = (InsertedListView)v.findViewById(R.id.fragment_live_listView);
        mContentLayout = (LinearLayout)v.findViewById(R.id.fragment_live_content_layout);
        mLoadingLayout = (LinearLayout)v.findViewById(R.id.fragment_live_loading_layout);
        mAddDateTv     = (TextView)v.findViewById(R.id.fragment_live_date_tv);

        // The adapter is given the same list instance that loadData clears and fills, so
        // notifyDataSetChanged is enough to show new data. Reassigning mLiveNewsList would detach
        // it from the adapter.
        mLiveNewsListAdapter = new LiveNewsListAdapter(mActivity, mLiveNewsList);
        mListView.setAdapter(mLiveNewsListAdapter);
        setupListView();

        return mPullScrollView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        ZxnewsLog.d(TAG, "In setUserVisibleHint isVisibleToUser =" + isVisibleToUser);
        // The first time the page becomes visible, a full load runs. Later visits only redraw from
        // the data already held.
        if(isVisibleToUser)
        {
            if(mHasFirstLoad == false)
            {
                loadData(LOAD_TYPE_ALL);
                mHasFirstLoad = true;
            }
            else
            {
                setupListView();
            }
        }

    }


    private void setupListView()
    {
        mLiveNewsListAdapter.notifyDataSetChanged();
    }

    public void loadData(int loadType)
    {

        ZxnewsLog.d(TAG, "In loadData loadType = " + loadType);
        this.mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();
        // The URL is built from currentPage and searchSize at call time, so values changed just
        // around this call affect only this request.
        String url = "http://api.news.m.newsportal.example/?m=live&a=live_list&p=" + currentPage + "&num=" + searchSize;
        AjaxParams params = new AjaxParams();
        params.put("cid",mNewsId + "");
        fh.post(url, params, new AjaxCallBack<Object>()
        {
            public void onStart()
            {
                ZxnewsLog.d(TAG, "loadData onStart");
                // Drops any queued poll so a manual load and a timer poll do not overlap. The next
                // poll is queued again when this load finishes.
                mHandler.removeMessages(MSG_ID_LOAD_DATA);
                // The loading view replaces the content only on a first full load with nothing to
                // show. Pulls, polls and page additions keep the current list visible.
                if(loadType == LOAD_TYPE_ALL && mLiveNewsList.size()<1)
                {
                    showLoadingView();
                }

            }

            public void onSuccess(Object result)
            {
                String content = result.toString();
                ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);

                try
                {
                    JSONObject jsonObject = new JSONObject(content);
                    JSONObject categoryJsonObject = jsonObject.getJSONObject("live_category");
                    // The category's add_time becomes the header date, and its id replaces mNewsId
                    // for every later request.
                    mStrAddDate = categoryJsonObject.getString("add_time");
                    mNewsId = categoryJsonObject.getInt("id");
                    JSONArray listJsonArray = jsonObject.getJSONArray("live_list");
                    // Any missing key in any entry throws JSONException, which abandons the whole
                    // response and leaves the list as it was.
                    int Num = listJsonArray.length();
                    List<LiveNewsEntity> tmpLiveNewsList = new ArrayList<LiveNewsEntity>();
                    for (int i = 0; i < Num; i++)
                    {
                        JSONObject liveNewsObject = listJsonArray.getJSONObject(i);
                        LiveNewsEntity liveNews = new LiveNewsEntity();
                        liveNews.setAddTime(liveNewsObject.getString("add_time"));
                        liveNews.setContent(liveNewsObject.getString("content"));
                        liveNews.setNewsId(liveNewsObject.getInt("id"));
                        liveNews.setPicUrl(liveNewsObject.getString("pic"));
                        liveNews.setUserId(liveNewsObject.getString("user_id"));
                        liveNews.setDomain(liveNewsObject.getString("domain"));
                        liveNews.setIconUrl(liveNewsObject.getString("icon"));
                        liveNews.setTrueName(liveNewsObject.getString("truename"));
                        tmpLiveNewsList.add(liveNews);
                    }
                    // Example: a pull-up returning 20 entries appends them to the list, while a
                    // full load returning 20 replaces the list with them. An empty pull-up rolls
                    // the page back and shows a toast, and an empty full load clears the list.
                    if(tmpLiveNewsList.size() > 0)
                    {
                        if(loadType != LOAD_TYPE_ADD)
                        {
                            mLiveNewsList.clear();

                        }
                        mLiveNewsList.addAll(tmpLiveNewsList);

                    }
                    else
                    {
                        if(loadType == LOAD_TYPE_ADD)
                        {
                            currentPage--;
                            Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            mLiveNewsList.clear();
                        }

                    }
                    ZxnewsLog.d(TAG, "loadData  onSuccess Num = " + Num);
                    // Only data is changed in this callback; view updates are left to the handler.
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    // The page counter is rolled back so the next pull-up asks for the same page
                    // again.
                    if(loadType == LOAD_TYPE_ADD)
                    {
                        currentPage--;
                    }
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FAIL);
                }

            }

            public void onFailure(Throwable t,int errorNo, String strMsg)
            {
                ZxnewsLog.d(TAG, "loadData onFailure  strMsg = " + strMsg);
                if(loadType == LOAD_TYPE_ADD)
                {
                    currentPage--;
                }
                mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FAIL);
            }
        });
    }

    private void showLoadingView()
    {
        mContentLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);

    }

    private void showContentView()
    {
        mContentLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
    }

    private Handler mHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_ID_LOAD_DATA_FINISH:
                {
                    // Both indicators are completed because the message does not say which pull,
                    // if any, started the load.
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();;
                    setLastUpdateTime();
                    setupListView();
                    mAddDateTv.setText(mStrAddDate);
                    showContentView();
                    // Remove-then-send keeps at most one poll pending. A new poll runs 8000 ms
                    // after each successful load.
                    mHandler.removeMessages(MSG_ID_LOAD_DATA);
                    if(!mIsDestroyed)
                    {
                        mHandler.sendEmptyMessageDelayed(MSG_ID_LOAD_DATA,8000);
                    }
                }
                    break;

                // This branch schedules no poll, so polling resumes only after a later load
                // succeeds.
                case MSG_ID_LOAD_DATA_FAIL:
                {
                    Toast.makeText(mActivity, "加载数据失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    showContentView();
                }
                    break;
                case MSG_ID_LOAD_DATA:
                {
                    ZxnewsLog.d(TAG, "MSG_ID_LOAD_DATA");
                    //从第一页起一次取回已加载的各页，上拉加载的旧条目不会消失
                    int loadedPage = currentPage;
                    // Example: after two pull-ups currentPage is 3, so one request asks for p=1
                    // and num=60, which covers all three pages. The values are then set back to 3
                    // and 20, because loadData has already built its URL. The division is exact
                    // since it undoes the multiplication.
                    searchSize = searchSize * loadedPage;
                    currentPage = 1;
                    loadData(LOAD_TYPE_ALL);
                    currentPage = loadedPage;
                    searchSize = searchSize / loadedPage;
                }
                    break;
                default:
                    break;
            }
        }
    };

    private void setLastUpdateTime()
    {
        // The label uses the device's local time as month-day hour:minute.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(System.currentTimeMillis()));
        mPullScrollView.setLastUpdatedLabel(text);
    }

    /**
     * Triggers the view's own pull-down, which runs onPullDownToRefresh. It does nothing before
     * onCreateView has built the view.
     */
    public void refreshDataByPull()
    {
        if(mPullScrollView != null)
        {
            mPullScrollView.doPullRefreshing(true, 0);
        }
    }

    public void refreshUserEntity()
    {

        // Re-reads the logged-in user and redraws so user-dependent rows reflect it.
        UserEntity user = MyApplication.getInstance().getCurrentUser();
        mLiveNewsListAdapter.refreshUser(user);
        mLiveNewsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        ZxnewsLog.d(TAG, "In onDestroy");
        mIsDestroyed = true;
        // Clears the pending timed poll. Together with mIsDestroyed, this stops the polling loop.
        mHandler.removeMessages(MSG_ID_LOAD_DATA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        ZxnewsLog.d(TAG, "In onActivityResult resultCode = " + resultCode + " requestCode = " +  requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5000 refreshes the adapter's user in the same way as refreshUserEntity.
        if(requestCode == 5000)
        {
            UserEntity user = MyApplication.getInstance().getCurrentUser();
            mLiveNewsListAdapter.refreshUser(user);
            mLiveNewsListAdapter.notifyDataSetChanged();
        }


    }
}
