/*
 * Shows a list of picture news inside a pull-to-refresh scroll view, filling it first from the
 * local database and then from a paged POST request. Pulling down resets to page 1 and replaces
 * the list, while pulling up moves to the next page and appends it. The network callbacks parse
 * the JSON into PicNewsEntity objects and then hand control to mHandler. The handler either saves
 * the merged list to the database and refreshes the adapter, or rolls back the page and reloads
 * the cached rows. mPicNewsEntityList is shared by the adapter, the database helpers and the item
 * click handler, and mCurrentLoadType tells the callbacks which kind of load is running.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.PicNewsDetailActivity;
import com.lanrotro.zxnews.Adapter.PicNewsListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Bean.PicNewsEntity;
import com.lanrotro.zxnews.Layout.InsertedListView;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
import com.lanrotro.zxnews.Manager.PicNewsManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description：图片新闻Fragment
 */

public class PicNewsFragment extends Fragment implements AdapterView.OnItemClickListener
{
    private static final String TAG = "PicNewsFragment";

    private InsertedListView mListView;
    private MainTabActivity mActivity;
    private PullToRefreshScrollView mPullScrollView;
    private PicNewsListAdapter mPicNewsListAdapter;
    private PicNewsManager mPicNewsManager;
    private LinearLayout mLoadingLayout;

    /**
     * Page size sent as num in the request URL; with currentPage 3 the request asks for
     * p=3&num=10.
     */
    private int searchSize = 10;
    /**
     * One-based page index: pull down resets it to 1, and pull up increments it before the
     * request. A failed or empty extra page decrements it again, so the next pull up retries the
     * same page.
     */
    private int currentPage = 1;
    /**
     * Load type of the most recent loadData call; the async callbacks and mHandler read this field
     * when they run, not a value captured per request.
     */
    private int mCurrentLoadType = LOAD_TYPE_ALL;

    /**
     * One list instance is mutated in place and shared with the adapter, the database save and
     * onItemClick, so click positions index straight into it.
     */
    private List<PicNewsEntity> mPicNewsEntityList = new ArrayList<PicNewsEntity>();

    /**
     * LOAD_TYPE_ADD appends a page, and the two full types replace the list; only LOAD_TYPE_ALL
     * shows the full-screen loading view in onStart.
     */
    public static final int LOAD_TYPE_ADD = 0;//翻页加载
    public static final int LOAD_TYPE_ALL = 1;//加载全部
    public static final int LOAD_TYPE_ALL_PULL = 2;//加载全部,下拉刷新

    /**
     * Message codes for mHandler: FINISH commits the network result, and FROM_DB falls back to the
     * cached rows.
     */
    public static final int MSG_ID_LOAD_DATA_FINISH = 0;
    public static final int MSG_ID_lOAD_DATA_FROM_DB = 1;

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

        // The pull view is built in code and returned as the fragment's root, and the inflated
        // layout is placed inside its scroll view.
        mPullScrollView = new PullToRefreshScrollView(mActivity);
        mPullScrollView.setPullLoadEnabled(true);
        mPullScrollView.setPullRefreshEnabled(true);

        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>()
        {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                ZxnewsLog.d(TAG, "In onPullDownToRefresh");
                currentPage = 1;

                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView)
            {
                ZxnewsLog.d(TAG, "In onPullUpToRefresh");
                currentPage++;

                loadData(LOAD_TYPE_ADD);
            }
        });

        ScrollView scrollView = mPullScrollView.getRefreshableView();

        View v = mActivity.getLayoutInflater().inflate(R.layout.fragment_pic_news, null);
        mListView = (InsertedListView) v.findViewById(R.id.fragment_pic_news_list_view);
        mLoadingLayout = (LinearLayout) v.findViewById(R.id.fragment_pic_news_loading_view);
        scrollView.addView(v);

        mPicNewsManager = new PicNewsManager(mActivity);
        // Cached rows are loaded before the adapter is created, so the first display shows the
        // database contents.
        loadDataFromDb();

        mPicNewsListAdapter = new PicNewsListAdapter(mActivity, mPicNewsEntityList);
        mListView.setAdapter(mPicNewsListAdapter);
        mListView.setOnItemClickListener(this);

        // With no cached rows, a full load shows the loading view. With cached rows, a pull
        // refresh is started on the pull view so the cached list stays visible while page 1 is
        // fetched.
        if (mPicNewsEntityList.size() < 1)
        {
            loadData(LOAD_TYPE_ALL);
        } else
        {
            mPullScrollView.doPullRefreshing(true, 300L);
        }

        return mPullScrollView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        ZxnewsLog.d(TAG, "In onActivityCreated");
    }

    private void showLoadingView()
    {
        mListView.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void showContentView()
    {
        mListView.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
    }

    public void loadData(int loadType)
    {
        ZxnewsLog.d(TAG, "In loadData loadType = " + loadType);
        mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();

        // Page and size go in the query string, so page 2 gives p=2&num=10; cid=1 is sent in the
        // POST body.
        String url = "http://api.news.example/?m=news&a=picnews_list&p="
                + currentPage + "&num=" + searchSize;

        AjaxParams params = new AjaxParams();
        params.put("cid", "1");

        fh.post(url, params, new AjaxCallBack<Object>()
        {
            @Override
            public void onStart()
            {
                ZxnewsLog.d(TAG, "loadData onStart");

                // Only a plain full load hides the list; pull loads keep the content visible and
                // leave the progress display to the pull view.
                if (mCurrentLoadType == LOAD_TYPE_ALL)
                {
                    showLoadingView();
                }
            }

            @Override
            public void onSuccess(Object o)
            {
                String content = o.toString();
                ZxnewsLog.d(TAG, "loadData  onSuccess content = " + content);

                try
                {
                    // Expects an object with a data array; a missing key or a wrong field type
                    // throws JSONException, which falls back to the database.
                    JSONArray picNewsListJsonArray = new JSONObject(content).getJSONArray("data");

                    int picNewsNum = picNewsListJsonArray.length();

                    List<PicNewsEntity> tmpPicNewsList = new ArrayList<PicNewsEntity>();

                    for (int i = 0; i < picNewsNum; i++)
                    {
                        PicNewsEntity picNewsEntity = new PicNewsEntity();
                        JSONObject picNewsObject = picNewsListJsonArray.getJSONObject(i);
                        picNewsEntity.setNewsId(picNewsObject.getInt("news_id"));
                        picNewsEntity.setTitle(picNewsObject.getString("title"));
                        picNewsEntity.setPicUrl(picNewsObject.getString("pic"));
                        picNewsEntity.setUrl(picNewsObject.getString("url"));
                        picNewsEntity.setIntro(picNewsObject.getString("intro"));
                        picNewsEntity.setReply(picNewsObject.getString("replys"));
                        picNewsEntity.setNum(picNewsObject.getInt("nums"));
                        picNewsEntity.setShowType(picNewsObject.getInt("show_type"));

                        if (picNewsEntity.getPicUrl() != null)
                        {
                            tmpPicNewsList.add(picNewsEntity);
                        }
                    }

                    // A non-empty page replaces the list for full loads and is appended for
                    // LOAD_TYPE_ADD; an empty full load leaves the current list as it is.
                    if (tmpPicNewsList.size() > 0)
                    {
                        if (mCurrentLoadType != LOAD_TYPE_ADD)
                        {
                            mPicNewsEntityList.clear();
                        }
                        mPicNewsEntityList.addAll(tmpPicNewsList);
                    } else
                    {
                        // An empty extra page means paging went past the end: if page 3 comes back
                        // empty, currentPage returns to 2 and a toast is shown.
                        if (mCurrentLoadType == LOAD_TYPE_ADD)
                        {
                            currentPage--;
                            Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Sent even for an empty result, so the refresh indicators are reset and the
                    // list is saved in every successful case.
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);
                } catch (JSONException e)
                {
                    e.printStackTrace();

                    mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg)
            {
                ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);

                // Network errors take the same database fallback as parse errors.
                mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
            }
        });
    }

    /**
     * Replaces the list contents with the stored rows; before mPicNewsManager exists, the list is
     * left untouched.
     */
    private void loadDataFromDb()
    {
        if (mPicNewsManager != null)
        {
            mPicNewsEntityList.clear();
            mPicNewsEntityList.addAll(mPicNewsManager.getPicNewsEntityListFromDb());
        }
    }

    /**
     * Writes the whole in-memory list, appended pages included, through the manager.
     */
    private void savePicNewsListToDb()
    {
        if (mPicNewsManager != null)
        {
            mPicNewsManager.insertPicNewsListToDb(mPicNewsEntityList);
        }
    }

    /**
     * Handler() binds to the looper of the thread that constructs the fragment, so handleMessage
     * runs there; the callbacks hand results over only by message.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case MSG_ID_LOAD_DATA_FINISH:
                    // Both pull directions are completed because the message does not carry which
                    // gesture started the load.
                    setLastUpdateTime();
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    savePicNewsListToDb();
                    mPicNewsListAdapter.notifyDataSetChanged();

                    showContentView();
                    break;
                case MSG_ID_lOAD_DATA_FROM_DB:
                    // Undoes the increment made in onPullUpToRefresh, so the next pull up asks for
                    // the same page again.
                    if (mCurrentLoadType == LOAD_TYPE_ADD)
                    {
                        currentPage--;
                    }
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    // Cached rows replace the list, so a failed page 2 resets the display to
                    // whatever the database holds.
                    loadDataFromDb();
                    mPicNewsListAdapter.notifyDataSetChanged();

                    showContentView();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(mActivity, PicNewsDetailActivity.class);
        // Reads the entity at the clicked position; showType and newsShowType are always sent as
        // 0.
        intent.putExtra("newsId", mPicNewsEntityList.get(position).getNewsId());
        intent.putExtra("replyNum", mPicNewsEntityList.get(position).getReply());
        intent.putExtra("showType", 0);
        intent.putExtra("newsShowType", 0);
        startActivity(intent);
    }

    /**
     * 下拉刷新完成设置时间
     */
    private void setLastUpdateTime()
    {
        // Formats the current time as month-day and hour:minute for the pull view's last-updated
        // label.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(System.currentTimeMillis()));
        mPullScrollView.setLastUpdatedLabel(text);
    }
}
