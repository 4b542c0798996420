/*
 * Shows recommended subscription articles in a pull-to-refresh list view, loaded page by page with
 * GET requests of 20 items. initViews runs from onActivityCreated; it binds the loading, failed,
 * empty and list views and starts the first full load. Each request's callbacks parse the JSON
 * array into SubItemEntity objects in mSubItemList and post a message to mHandler. The handler
 * refreshes the adapter and switches which of the four views is visible. currentPage and
 * mCurrentLoadType are shared by the pull listener, the callbacks and the handler, and a failed or
 * empty extra page rolls currentPage back.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.SubArticleWebViewActivity;
import com.lanrotro.zxnews.Adapter.SubItemListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Bean.SubItemEntity;
import com.lanrotro.zxnews.Layout.AppLoadingViews.LoadingLayout;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshListView;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.DataTools;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 荐阅Fragment
 */
public class RecommendReadFragment extends Fragment
{
    public static final String TAG = "RecommendReadFragment";
    private MainTabActivity mActivity;

    /**
     * The show*View methods make exactly one of these three layouts or the pull list visible at a
     * time.
     */
    private LoadingLayout mLoadingLayout;
    private LinearLayout mLoadingFailLayout;
    private LinearLayout mEmptyLayout;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;

    /**
     * Single list instance handed to the adapter and indexed by click position; it is mutated in
     * place by the callbacks.
     */
    private ArrayList<SubItemEntity> mSubItemList = new ArrayList<SubItemEntity>();
    private SubItemListAdapter mAdapter;
    private Button mReloadButton;

    /**
     * Page size, used as the num path segment of the request URL.
     */
    private int searchSize = 20;
    /**
     * Cleared on pull up and set to true once a page with data arrives.
     */
    private boolean isPage = false;
    /**
     * One-based page in the URL: pull down resets it to 1, and pull up increments it. A failed or
     * empty extra page decrements it again.
     */
    private int currentPage = 1;
    /**
     * Written by each loadData call; the callbacks and the handler read the field when they run,
     * so they see the type of the latest call.
     */
    private int mCurrentLoadType = LOAD_TYPE_ALL;

    // 消息
    private static final int MSG_ID_LOAD_FINISH = 0;
    private static final int MSG_ID_LOAD_FAIL = 1;
    /**
     * RELOAD is sent by the reload button and restarts a full load that shows the loading view.
     */
    private static final int MSG_ID_RELOAD = 2;
    private static final int MSG_ID_LOAD_RESULT_EMPTY = 3;

    // 加载的数据类型
    private static final int LOAD_TYPE_ADD = 0;// 添加加载
    private static final int LOAD_TYPE_ALL = 1;// 加载全部
    /**
     * Treated like LOAD_TYPE_ALL for clearing and failure handling, but onStart does not show the
     * loading view for it.
     */
    private static final int LOAD_TYPE_ALL_PULL = 2;// 加载全部
    /**
     * Opens the article at the clicked position, passing its id and url to
     * SubArticleWebViewActivity.
     */
    AdapterView.OnItemClickListener onSubItemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
        {
            Intent intent = new Intent(mActivity, SubArticleWebViewActivity.class);
            intent.putExtra("newsId", mSubItemList.get(position).getId());
            intent.putExtra("url", mSubItemList.get(position).getUrl());
            startActivity(intent);
        }
    };

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        ZxnewsLog.d(TAG, "In onAttach");
        // The cast requires the host to be a MainTabActivity; any other host throws
        // ClassCastException here.
        mActivity = (MainTabActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ZxnewsLog.d(TAG, "In onCreateView");
        // Only inflates the layout; view lookups wait for onActivityCreated, when getView()
        // returns this layout.
        return inflater.inflate(R.layout.fragment_recommend_read, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ZxnewsLog.d(TAG, "In onActivityCreated");
        // initViews relies on getView(), which is only set after onCreateView has returned.
        initViews();
    }

    private void initViews()
    {
        mLoadingLayout = (LoadingLayout) getView().findViewById(R.id.fragment_loading_view);
        mLoadingFailLayout = (LinearLayout) getView().findViewById(R.id.fragment_load_fail_View);
        mReloadButton = (Button) getView().findViewById(R.id.fragment_reload_btn);
        mEmptyLayout = (LinearLayout) getView().findViewById(R.id.fragment_load_empty_View);

        mReloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mHandler.sendEmptyMessage(MSG_ID_RELOAD);
            }
        });

        mPullToRefreshListView = (PullToRefreshListView) getView()
                .findViewById(R.id.fragment_recommend_read_pull_list_view);
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setCacheColorHint(getResources().getColor(R.color.list_view_hint));
        mListView.setDivider(getResources().getDrawable(R.color.list_view_divider_sub));
        mListView.setDividerHeight(DataTools.dip2px(mActivity, 10.0F));
        mListView.setFooterDividersEnabled(false);

        mPullToRefreshListView.setPullLoadEnabled(false);
        mPullToRefreshListView.setScrollLoadEnabled(true);

        mAdapter = new SubItemListAdapter(mActivity, mSubItemList);
        mAdapter.setShowLeftBottomTv(0);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(onSubItemClickListener);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                currentPage = 1;
                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // isPage is cleared here and set again only when the requested page brings data.
                isPage = false;
                currentPage++;
                loadData(LOAD_TYPE_ADD);
            }
        });

        // The first load is LOAD_TYPE_ALL, so onStart shows the loading view; the update label is
        // set at once, before any response arrives.
        loadData(LOAD_TYPE_ALL);// 加载数据
        setLastUpdateTime();
    }

    private void loadData(final int loadType)
    {
        mCurrentLoadType = loadType;

        FinalHttp fh = new FinalHttp();
        // Page and size are path segments, so page 2 ends in p/2/num/20.
        String url = "http://subscribe.example/mobile/interface/recommend_read/"
                + "is_top/1/p/" + currentPage + "/num/" + searchSize;

        fh.get(url, new AjaxCallBack<Object>()
        {
            @Override
            public void onStart()
            {
                ZxnewsLog.d(TAG, "loadData onStart");

                // Only a plain full load, the first one or a reload, replaces the screen with the
                // loading view; pulls keep the list visible.
                if (mCurrentLoadType == LOAD_TYPE_ALL)
                {
                    showLoadingView();
                }
            }

            @Override
            public void onSuccess(Object o)
            {
                String content = o.toString();
                ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);
                try
                {
                    // For full loads the list is emptied and the adapter notified before parsing.
                    // A parse failure or an empty result therefore leaves an empty list behind the
                    // fail or empty view.
                    if (mCurrentLoadType == LOAD_TYPE_ALL
                            || mCurrentLoadType == LOAD_TYPE_ALL_PULL)
                    {
                        mSubItemList.clear(); // 清空列表
                        mAdapter.notifyDataSetChanged();
                    }

                    // Expects an object with a data array; a missing key or a wrong type throws
                    // JSONException.
                    JSONArray jsonArray = new JSONObject(content).getJSONArray("data");

                    List<SubItemEntity> tmpSubItemList = new ArrayList<SubItemEntity>();

                    // 循环添加到List
                    int n = jsonArray.length();
                    // Every element must carry all seven keys with the right types; one bad
                    // element aborts the whole page through JSONException.
                    for (int i = 0; i < n; i++)
                    {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        SubItemEntity subItem = new SubItemEntity();
                        subItem.setId(jsonObject.getInt("id"));
                        subItem.setTitle(jsonObject.getString("title"));
                        subItem.setIntro(jsonObject.getString("content"));
                        subItem.setIconUrl(jsonObject.getString("thumb"));
                        subItem.setTime(jsonObject.getString("createtime"));
                        subItem.setUrl(jsonObject.getString("url"));
                        subItem.setParentName(jsonObject.getString("subscribe_name"));
                        tmpSubItemList.add(subItem);
                    }
                    // Full loads replace the list and LOAD_TYPE_ADD appends: page 1 with 20 items,
                    // then page 2 with 5, leaves 25 rows.
                    if (tmpSubItemList.size() > 0) // 数据不为空
                    {
                        if (mCurrentLoadType == LOAD_TYPE_ALL
                                || mCurrentLoadType == LOAD_TYPE_ALL_PULL)
                        {
                            mSubItemList.clear(); // 当全部加载时清空列表
                        }
                        mSubItemList.addAll(tmpSubItemList);
                        isPage = true;
                        mHandler.sendEmptyMessage(MSG_ID_LOAD_FINISH);
                    } else
                    {
                        // The handler decides, by load type, whether an empty page means the end
                        // of paging or an empty screen.
                        mHandler.sendEmptyMessage(MSG_ID_LOAD_RESULT_EMPTY);
                    }
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // A parse error shows a toast and then takes the same path as a network
                    // failure.
                    Global.showToast(mActivity, "\u6570\u636e\u5f02\u5e38");
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg)
            {
                ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);

                mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
            }
        });
    }

    /**
     * Each show method sets all four views, so exactly one of them is visible after the call.
     */
    private void showContentView()
    {
        mPullToRefreshListView.setVisibility(View.VISIBLE);
        mLoadingFailLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);
    }

    private void showLoadFailView()
    {
        mPullToRefreshListView.setVisibility(View.GONE);
        mLoadingFailLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);
    }

    private void showLoadEmptyView()
    {
        mPullToRefreshListView.setVisibility(View.GONE);
        mLoadingFailLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.VISIBLE);
    }

    private void showLoadingView()
    {
        mPullToRefreshListView.setVisibility(View.GONE);
        mLoadingFailLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment; every view change
     * after a request happens in handleMessage.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_ID_LOAD_FINISH:
                    if (!isPage && currentPage > 1)
                    {
                        currentPage--;
                    }
                    // The callbacks change mSubItemList, and the adapter learns of the new rows
                    // only here.
                    mAdapter.notifyDataSetChanged();
                    // Both indicators are completed because the message does not say which gesture
                    // started the load.
                    mPullToRefreshListView.onPullUpRefreshComplete();
                    mPullToRefreshListView.onPullDownRefreshComplete();

                    setLastUpdateTime();
                    showContentView();
                    break;
                case MSG_ID_LOAD_FAIL:
                    // A failed full load replaces the screen with the fail view and its reload
                    // button. A failed extra page keeps the list, steps currentPage back and shows
                    // a toast.
                    if (mCurrentLoadType == LOAD_TYPE_ALL
                            || mCurrentLoadType == LOAD_TYPE_ALL_PULL)
                    {
                        showLoadFailView();
                    } else if (mCurrentLoadType == LOAD_TYPE_ADD)
                    {
                        currentPage--;
                        Toast.makeText(mActivity, "\u52a0\u8f7d\u6570\u636e\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5\uff01", Toast.LENGTH_SHORT).show();
                    }
                    mPullToRefreshListView.onPullUpRefreshComplete();
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    break;
                case MSG_ID_RELOAD:
                    loadData(LOAD_TYPE_ALL);
                    break;
                case MSG_ID_LOAD_RESULT_EMPTY:
                    // An empty extra page means paging reached the end. The page is stepped back,
                    // both indicators stop and the pull view is marked as having no more data. An
                    // empty full load shows the empty view instead.
                    if (mCurrentLoadType == LOAD_TYPE_ADD)
                    {
                        currentPage--;
                        mPullToRefreshListView.onPullUpRefreshComplete();
                        mPullToRefreshListView.onPullDownRefreshComplete();
                        mPullToRefreshListView.setHasMoreData(false);
                        Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                    } else
                    {
                        showLoadEmptyView();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 下拉刷新完成设置时间
     */
    private void setLastUpdateTime()
    {
        // Formats the current time as month-day and hour:minute for the list's last-updated label.
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = mDateFormat.format(new Date(System.currentTimeMillis()));
        mPullToRefreshListView.setLastUpdatedLabel(text);
    }

    /**
     * Forwards an activity result to the adapter; before initViews has run, mAdapter is null and
     * the call does nothing.
     */
    public void doActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mAdapter != null)
        {
            mAdapter.doActivityResult(requestCode, resultCode, data);
        }
    }
}
