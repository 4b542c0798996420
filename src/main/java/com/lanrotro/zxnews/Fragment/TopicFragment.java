/*
 * Shows a pageable list of topics fetched as JSON from a remote endpoint, with a local database
 * copy serving as cache and fallback. onCreateView first fills the list from the database. It then
 * either loads page one behind a loading screen (empty cache) or starts a pull-down refresh.
 * Pull-down resets to page 1 and replaces the list, while pull-up advances the page and appends.
 * Every network result ends in a Handler message: success saves the list and refreshes the
 * adapter, while a failure or bad JSON reloads the database copy. mTopicEntityList, currentPage
 * and mCurrentLoadType are the state these callbacks share.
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
import com.lanrotro.zxnews.Activity.NewsWebActivity;
import com.lanrotro.zxnews.Adapter.TopicListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Bean.TopicEntity;
import com.lanrotro.zxnews.Layout.InsertedListView;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
import com.lanrotro.zxnews.Manager.ReadRecordManager;
import com.lanrotro.zxnews.Manager.TopicManager;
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
 * 专题Fragment
 */
public class TopicFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "TopicFragment";

    /**
     * Page size, sent as the num query parameter next to currentPage as p.
     */
    private int searchSize = 20;// 每次搜索个数
    /**
     * 1-based page index. Pull-down resets it to 1 and pull-up increments it before the request.
     * It is stepped back when an append returns nothing or fails, so it stays on the last page
     * that actually loaded.
     */
    private int currentPage = 1;// 当前页数

    public static final int LOAD_TYPE_ADD = 0;// 加载下一页数据
    public static final int LOAD_TYPE_ALL = 1;// 第一次全部加载
    public static final int LOAD_TYPE_ALL_PULL = 2;// 下拉全部刷新
    /**
     * Kind of load in flight, set by loadData and read by its callbacks and the Handler; a newer
     * load overwrites it, so overlapping loads share one value.
     */
    private int mCurrentLoadType = LOAD_TYPE_ALL;

    public static final int MSG_ID_LOAD_DATA_FINISH = 0;
    public static final int MSG_ID_lOAD_DATA_FROM_DB = 1;

    private MainTabActivity mActivity;
    private PullToRefreshScrollView mPullScrollView;
    private InsertedListView mListView;
    private LinearLayout mLoadingLayout;// 加载中界面

    private List<TopicEntity> mTopicEntityList = new ArrayList<TopicEntity>();
    private TopicListAdapter mTopicListAdapter;
    private TopicManager mTopicManager;
    private ReadRecordManager mReadRecordManager;// 阅读记录管理

    /**
     * Runs the UI work that follows a network load: FINISH keeps the freshly parsed list and
     * persists it, while FROM_DB drops the attempt and shows the cached rows instead.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case MSG_ID_LOAD_DATA_FINISH:
                    setLastUpdateTime();
                    // 停止下拉刷新和上拉刷新的动作
                    mPullScrollView.onPullDownRefreshComplete();
                    // Both completion calls are made because the Handler does not know which
                    // gesture started the load.
                    mPullScrollView.onPullUpRefreshComplete();
                    // 保存数据到数据库
                    saveTopicListToDb();
                    // 更新数据
                    mTopicListAdapter.notifyDataSetChanged();

                    // Undoes the loading screen shown for a first load; for pull loads the list is
                    // already visible.
                    showContentView();
                    break;

                case MSG_ID_lOAD_DATA_FROM_DB:
                    // A pull-up already advanced the page before requesting, so step it back; e.g.
                    // page 2 fails, currentPage returns to 1 and the next pull-up asks for page 2
                    // again.
                    if (mCurrentLoadType == LOAD_TYPE_ADD) {
                        currentPage--;
                    }
                    // 停止下拉刷新和上拉刷新的动作
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();

                    // Replaces the whole in-memory list with what the database returns.
                    loadDataFromDb();
                    // 更新数据
                    mTopicListAdapter.notifyDataSetChanged();

                    showContentView();

                    break;

                default:
                    break;
            }
        };
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ZxnewsLog.d(TAG, "In onAttach");
        // The cast means this fragment can only be attached to a MainTabActivity.
        mActivity = (MainTabActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG, "In onCreateView");
        // 初始化下拉刷新滚动视图
        mPullScrollView = new PullToRefreshScrollView(mActivity);
        mPullScrollView.setPullLoadEnabled(true);
        mPullScrollView.setPullRefreshEnabled(true);

        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullDownToRefresh");

                // Reset before loadData because the request URL is built from currentPage.
                currentPage = 1;
                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullUpToRefresh");
                // Advanced before the request; onSuccess or the Handler steps it back when the
                // page brings nothing new.
                currentPage++;
                loadData(LOAD_TYPE_ADD);
            }

        });

        ScrollView scrollView = mPullScrollView.getRefreshableView();
        View v = mActivity.getLayoutInflater().inflate(R.layout.fragment_topic, null);
        mListView = (InsertedListView) v.findViewById(R.id.fragment_topic_list_view);
        mLoadingLayout = (LinearLayout) v.findViewById(R.id.fragment_topic_loading_view);

        scrollView.addView(v);

        // Managers are created before loadDataFromDb and the first request, since both skip their
        // database work while these are null.
        mTopicManager = new TopicManager(mActivity);
        mReadRecordManager = new ReadRecordManager(mActivity);

        // 首先从数据库加载数据
        loadDataFromDb();

        // The adapter is given mTopicEntityList, which the load paths change in place before
        // calling notifyDataSetChanged.
        mTopicListAdapter = new TopicListAdapter(mActivity, mTopicEntityList);
        mListView.setAdapter(mTopicListAdapter);
        mListView.setOnItemClickListener(this);

        // An empty cache gets a full first load with the loading screen; otherwise the cached rows
        // stay visible and a pull-down refresh is started on the view.
        if (mTopicEntityList.size() < 1) {
            loadData(LOAD_TYPE_ALL);
        } else {
            // 数据库中已有数据时自动下拉刷新
            mPullScrollView.doPullRefreshing(true, 300);
        }

        return mPullScrollView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ZxnewsLog.d(TAG, "In onActivityCreated");
    }

    /**
     * 显示正在加载中
     */
    private void showLoadingView() {
        mListView.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * 显示正文
     */
    private void showContentView() {
        mListView.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * 加载专题数据
     * 
     * @param loadType
     */
    public void loadData(int loadType) {
        // Recorded before the request so onStart, onSuccess and the Handler can tell first load,
        // pull refresh and append apart.
        mCurrentLoadType = loadType;

        FinalHttp fh = new FinalHttp();
        // Page and page size go in the query string, while cid is sent as a POST parameter.
        String url = "http://api.news.example/?m=news&a=special&p=" + currentPage + "&num=" + searchSize;

        AjaxParams params = new AjaxParams();
        params.put("cid", "1");

        fh.post(url, params, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "loadData onStart");
                // Only the first load hides the list; pull loads rely on the pull header instead.
                if (mCurrentLoadType == LOAD_TYPE_ALL) {
                    showLoadingView();
                }
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "loadData  onSuccess content = " + content);

                try {

                    // A missing key or wrong type anywhere below throws JSONException, which falls
                    // back to the database copy before any parsed entry reaches the list.
                    JSONObject contentJsonObj = new JSONObject(content);

                    JSONArray topicListJsonArray = contentJsonObj.getJSONArray("data");

                    int topicNum = topicListJsonArray.length();
                    List<TopicEntity> tmpTopicList = new ArrayList<TopicEntity>();

                    for (int i = 0; i < topicNum; i++) {
                        TopicEntity topicEntity = new TopicEntity();
                        JSONObject topicObject = topicListJsonArray.getJSONObject(i);

                        topicEntity.setTopicId(topicObject.getInt("special_id"));
                        topicEntity.setTitle(topicObject.getString("title"));
                        topicEntity.setIntro(topicObject.getString("topic"));
                        topicEntity.setUrl(topicObject.getString("url"));
                        topicEntity.setClickCnt(topicObject.getString("click_cnt"));
                        topicEntity.setAddDate(topicObject.getString("added_date"));
                        topicEntity.setPicUrl(topicObject.getString("pic"));

                        // 判断专题是否已阅读
                        if (mReadRecordManager != null && mReadRecordManager.isTopicHasRead(topicObject.getInt("special_id"))) {
                            topicEntity.setIsRead(1);
                        }

                        // Entries with an empty URL are skipped, so every listed topic has a URL
                        // for onItemClick to open.
                        if (topicEntity.getUrl() != null && topicEntity.getUrl().length() > 0) {
                            tmpTopicList.add(topicEntity);
                        }
                    }

                    // An empty page leaves the list untouched: an append steps currentPage back
                    // and tells the user there is no more data, and a refresh keeps the old rows.
                    if (tmpTopicList.size() > 0) {

                        // Refreshes replace the list and appends keep earlier pages; e.g. a 20-row
                        // list plus a full page 2 of 20 becomes 40 rows.
                        if (mCurrentLoadType != LOAD_TYPE_ADD) {
                            mTopicEntityList.clear();
                        }

                        mTopicEntityList.addAll(tmpTopicList);
                    } else {
                        if (mCurrentLoadType == LOAD_TYPE_ADD) {
                            currentPage--;
                            Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Sent even for an empty page, so the pull animations end and the unchanged
                    // list is saved.
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);

                // Shows a failure notice; the Handler then restores the cached list and, for an
                // append, the page number.
                Toast.makeText(mActivity, "数据加载失败，请稍候重试！", Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
            }
        });
    }

    /**
     * 从数据库中加载数据
     */
    private void loadDataFromDb() {
        // 从数据库中获得数据
        if (mTopicManager != null) {
            // clear followed by addAll changes the list in place rather than replacing the object
            // the adapter was given.
            mTopicEntityList.clear();
            mTopicEntityList.addAll(mTopicManager.getTopicEntityListFromDb());
        }
    }

    /**
     * 保存专题列表数据到数据库
     */
    private void saveTopicListToDb() {
        if (mTopicManager != null) {
            // Passes the whole current list, so after appends every loaded page is handed to the
            // database.
            mTopicManager.insertTopicListToDb(mTopicEntityList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String title = mTopicEntityList.get(position).getTitle();
        String url = mTopicEntityList.get(position).getUrl();

        int topicId = mTopicEntityList.get(position).getTopicId();

        if (mReadRecordManager != null) {
            // Records the read before opening, so the next parsed list marks this topic as read.
            mReadRecordManager.insertReadTopicToDb(topicId);
        }

        Intent intent = new Intent(mActivity, NewsWebActivity.class);
        // The topic id travels under the newsId key.
        intent.putExtra("newsId", topicId);
        intent.putExtra("type", 1);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 設置上次刷新時間
     */
    private void setLastUpdateTime() {
        // Month-day and 24-hour time, without a year, shown as the pull header's last-update
        // label.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(System.currentTimeMillis()));

        mPullScrollView.setLastUpdatedLabel(text);
    }
}
