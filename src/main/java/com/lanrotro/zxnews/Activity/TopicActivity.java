/*
 * Shows a paged list of topics inside a pull-to-refresh scroll view, filling it first from the
 * local database and then from the server. onCreate reads the stored topics into mTopicEntityList,
 * which is handed to the adapter, and then either fetches the first page directly when nothing is
 * stored or starts a pull refresh over the cached content. loadData records the load type, posts
 * the request and parses the reply into entries. Both results and failures are routed through
 * mHandler, which closes the refresh indicators, saves the list or reloads it from the database,
 * and notifies the adapter. Tapping an entry records it as read and opens it in NewsWebActivity.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.Toast;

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
 * 专题模块Activity
 */
public class TopicActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static final String TAG = "TopicActivity";

    // 每次加载的数目
    private int searchSize = 20;
    // 当前读取的页码
    private int currentPage = 1;

    // 当前读取内容的模式
    private int mCurrentLoadType = LOAD_TYPE_ALL;
    // 加载模式：增量加载
    public static final int LOAD_TYPE_ADD = 0;
    // 加载模式：重新全部加载
    public static final int LOAD_TYPE_ALL = 1;
    // 加载模式：下拉刷新
    public static final int LOAD_TYPE_ALL_PULL = 2;

    private TopicListAdapter mTopicListAdapter;
    /**
     * Cleared and refilled in place and never reassigned; the same instance is passed to
     * TopicListAdapter in onCreate.
     */
    private List<TopicEntity> mTopicEntityList = new ArrayList<TopicEntity>();
    private PullToRefreshScrollView mPullScrollView;
    private InsertedListView mListView;

    private ReadRecordManager mReadRecordManager;
    private TopicManager mTopicManager;

    // 从数据库中加载列表完成
    public static final int MSG_ID_lOAD_DATA_FROM_DB = 1;
    // 向服务端读取数据并存入数据库完毕
    public static final int MSG_ID_LOAD_DATA_FINISH = 0;

    /**
     * Runs the follow-up of every request. Both branches close both refresh indicators because the
     * request may have come from either pull direction.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // The parse succeeded, so the list already holds its final contents: it is
            // time-stamped, written to the database and shown. When the reply was empty, the
            // unchanged list is still saved.
            case MSG_ID_LOAD_DATA_FINISH:
                setLastUpdateTime();
                mPullScrollView.onPullDownRefreshComplete();
                mPullScrollView.onPullUpRefreshComplete();
                saveTopicListToDb();
                mTopicListAdapter.notifyDataSetChanged();
                showContentView();
                break;
            // Fallback after a parse error or a network failure. An incremental load first undoes
            // its page increment, then the in-memory list is replaced with the stored copy.
            case MSG_ID_lOAD_DATA_FROM_DB:
                if (mCurrentLoadType == LOAD_TYPE_ADD) {
                    currentPage--;
                }
                mPullScrollView.onPullDownRefreshComplete();
                mPullScrollView.onPullUpRefreshComplete();
                loadDataFromDb();
                mTopicListAdapter.notifyDataSetChanged();
                showContentView();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarText(R.string.topic);
        setTitleBarBackground(R.color.title_bar_bg_green);
        setTitleLeftBtnImg(R.drawable.icon_back_white);
        setTitleBarTextColor(getResources().getColor(R.color.text_white));
        // The pull-to-refresh container is built in code and the inflated list layout is placed
        // inside its ScrollView, so the whole list moves with the pull gestures.
        mPullScrollView = new PullToRefreshScrollView(this);
        mPullScrollView.setPullLoadEnabled(true);
        mPullScrollView.setPullRefreshEnabled(true);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullDownToRefresh");
                // Pull-down restarts from the first page, so a non-empty reply replaces the list.
                currentPage = 1;
                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullUpToRefresh");
                // Pull-up asks for the next page; an empty reply makes the success handler step
                // the counter back.
                currentPage = currentPage + 1;
                loadData(LOAD_TYPE_ADD);
            }

        });
        ScrollView scrollView = mPullScrollView.getRefreshableView();
        View v = getLayoutInflater().inflate(R.layout.activity_topic, null);
        mListView = (InsertedListView) v.findViewById(R.id.activity_topic_list);
        scrollView.addView(v);
        addContentView(mPullScrollView);
        mTopicManager = new TopicManager(this);
        mReadRecordManager = new ReadRecordManager(this);
        // The stored list is loaded before the adapter is created, so the first draw shows cached
        // topics without waiting for the network.
        loadDataFromDb();
        mTopicListAdapter = new TopicListAdapter(this, mTopicEntityList);
        mListView.setAdapter(mTopicListAdapter);
        mListView.setOnItemClickListener(this);
        // With an empty cache, a full load shows the loading view. Otherwise the cached list stays
        // on screen while a refresh is started on the pull view.
        if (mTopicEntityList.size() < 1) {
            loadData(LOAD_TYPE_ALL);
        } else {
            mPullScrollView.doPullRefreshing(true, 300);
        }
    }

    /**
     * 从服务端获取专题列表并更新数据库
     * 
     * @param loadType
     */
    public void loadData(int loadType) {
        ZxnewsLog.d(TAG, "In loadData loadType = " + loadType);
        mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();
        // Paging travels in the query string and cid travels in the POST body; with currentPage 2
        // and searchSize 20 the query ends in p=2&num=20.
        String url = "http://api.feedhost.example/?m=news&a=special" + "&p=" + currentPage + "&num=" + searchSize;
        AjaxParams params = new AjaxParams();
        params.put("cid", "1");
        fh.post(url, params, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "loadData onStart");
                // Only the initial full load swaps in the loading view; pull-triggered loads leave
                // the current content on screen.
                if (mCurrentLoadType == LOAD_TYPE_ALL) {
                    showLoadingView();
                }
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "loadData  onSuccess content = " + content);
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    JSONArray topicListJsonArray = jsonObject.getJSONArray("data");
                    int topicNum = topicListJsonArray.length();
                    List<TopicEntity> tmpTopicList = new ArrayList<TopicEntity>();
                    // Every field is read with getInt or getString, so one missing key throws
                    // JSONException and the whole reply falls back to the database path. Records
                    // with an empty url are dropped.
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
                        // The read flag comes from the local read record, not from the server.
                        if (mReadRecordManager != null && mReadRecordManager.isTopicHasRead(topicObject.getInt("special_id"))) {
                            topicEntity.setIsRead(1);
                        }
                        if ((topicEntity.getUrl() != null) && (topicEntity.getUrl().length() > 0)) {
                            tmpTopicList.add(topicEntity);
                        }
                    }
                    // A non-empty result replaces the list for full and pull loads and is appended
                    // for incremental loads. An empty incremental result means there is no further
                    // page: on page 3, pull-up sets 4, nothing comes back, and the counter returns
                    // to 3. An empty full load leaves the list unchanged.
                    if (tmpTopicList.size() > 0) {
                        if (mCurrentLoadType != LOAD_TYPE_ADD) {
                            mTopicEntityList.clear();
                        }
                        mTopicEntityList.addAll(tmpTopicList);
                    } else {
                        if (mCurrentLoadType == LOAD_TYPE_ADD) {
                            currentPage--;
                            Toast.makeText(TopicActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                    // UI work is handed to mHandler, which was created with the looper of the
                    // thread that constructed the activity.
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);
                Toast.makeText(TopicActivity.this, "数据加载失败，请稍候重试！", Toast.LENGTH_SHORT).show();
                mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
            }

        });
    }

    /**
     * 从数据库中读取数据并更新列表
     */
    private void loadDataFromDb() {
        // Replaces the in-memory list with the stored topics instead of merging them. It does
        // nothing until onCreate has set mTopicManager.
        if (mTopicManager != null) {
            mTopicEntityList.clear();
            mTopicEntityList.addAll(mTopicManager.getTopicEntityListFromDb());
        }
    }

    /**
     * 把读取到的专题存入数据库
     */
    private void saveTopicListToDb() {
        if (mTopicManager != null) {
            // Writes the whole current list, including any appended pages.
            mTopicManager.insertTopicListToDb(mTopicEntityList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String title = mTopicEntityList.get(position).getTitle();
        String url = mTopicEntityList.get(position).getUrl();
        int topicId = mTopicEntityList.get(position).getTopicId();
        // Recording the topic as read lets the next server load flag it through isTopicHasRead.
        if (mReadRecordManager != null) {
            mReadRecordManager.insertReadTopicToDb(topicId);
        }
        Intent intent = new Intent(TopicActivity.this, NewsWebActivity.class);
        intent.putExtra("newsId", topicId);
        intent.putExtra("type", 1);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * 设定最后更新的时间
     */
    private void setLastUpdateTime() {
        // The label uses the device clock and shows month, day, hours and minutes, with no year.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(System.currentTimeMillis()));
        mPullScrollView.setLastUpdatedLabel(text);
    }

}
