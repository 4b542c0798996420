/*
 * Shows a paged list of entries for one class id, seeded from the local database in onCreate and
 * refreshed from the server on first visibility, pull-down and pull-up. Each request posts the
 * class id and page to the server. The callback parses the JSON into BigDataEntity objects, merges
 * them into mNewsList and posts a message to mHandler. The handler then ends the refresh
 * indicators, notifies the adapter, and either saves the list to the database or, on failure,
 * reloads it from there. mNewsList is the same list object the adapter shows, and currentPage and
 * mCurrentLoadType are shared between the pull listeners, loadData and the handler.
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

import com.lanrotro.zxnews.Activity.NewsWebActivity;
import com.lanrotro.zxnews.Adapter.BdNewsListAdapter;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Bean.BigDataEntity;
import com.lanrotro.zxnews.Layout.InsertedListView;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
import com.lanrotro.zxnews.Manager.BigDataManager;
import com.lanrotro.zxnews.Manager.ReadRecordManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BigDataListFragment extends Fragment implements AdapterView.OnItemClickListener{
    public static final String TAG = "BigDataListFragment";

    /**
     * Message ids for mHandler: 0 after a parsed response, 1 when the network or JSON parsing
     * failed and the cached rows should be shown.
     */
    public static final int MSG_ID_LOAD_DATA_FINISH = 0;
    public static final int MSG_ID_lOAD_DATA_FROM_DB = 1;

    /**
     * Load types decide whether new rows replace the list (ALL, ALL_PULL) or are appended (ADD),
     * and whether the page counter is rolled back.
     */
    public static final int LOAD_TYPE_ADD = 0;//加载类型是加载更多
    public static final int LOAD_TYPE_ALL = 1;//加载类型是加载全部新数据
    public static final int LOAD_TYPE_ALL_PULL = 2;//加载类型是下拉刷新加载新数据

    private PullToRefreshScrollView mPullScrollView;
    /**
     * Set at the start of each loadData and read later by the asynchronous callbacks and the
     * handler, so it reflects the most recent request.
     */
    private int mCurrentLoadType = LOAD_TYPE_ALL;//默认加载所有的数据
    private FinalBitmap fb;
    private Activity mActivity;
    private InsertedListView mListView;
    private BdNewsListAdapter mBdNewsListAdapter;
    private int mClassId = -1;
    /**
     * The adapter holds this exact instance, so the list is only ever changed in place with clear
     * and addAll, never reassigned.
     */
    private List<BigDataEntity> mNewsList = new ArrayList<BigDataEntity>();
    private BigDataManager mBigDataManager;
    private ReadRecordManager mReadRecordManager;
    private LinearLayout mContentLayout;
    private LinearLayout mLoadingLayout;//加载中
    /**
     * Page size sent as the num query parameter.
     */
    private int searchSize = 20;
    /**
     * One-based page number; pull-up increments it before the request and it is decremented again
     * when that page turns out empty or fails.
     */
    private int currentPage = 1;//当前页
    /**
     * Makes the automatic network load happen only the first time the fragment becomes visible.
     */
    private boolean mHasFirstLoad = false;

    /**
     * Handler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_LOAD_DATA_FINISH:
                    // Both indicators are completed because either pull direction may have started
                    // the request.
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    setLastUpdateTime();
                    setupListView();
                    // Persists the merged list so a later failure or a new onCreate can show it
                    // from the database.
                    saveNewsListToDb();//保存数据到数据库
                    showContentView();
                    break;
                case MSG_ID_lOAD_DATA_FROM_DB:
                    // Undoes the increment made by pull-up so the next pull-up asks for the same
                    // page again, e.g. page 2 becomes 3, fails, and returns to 2.
                    if (mCurrentLoadType == LOAD_TYPE_ADD) {
                        currentPage--;
                    }
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    // Replaces the in-memory list with the cached rows, so pages appended since
                    // the last save are dropped from view.
                    loadDataFromDb();
                    setupListView();
                    showContentView();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        // Requires an arguments bundle; Bundle.getInt returns 0 when the classId key is absent.
        mClassId = args.getInt("classId");
        ZxnewsLog.d(TAG,"In onAttach classId = "+mClassId);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZxnewsLog.d(TAG,"In onCreate mClassId = "+mClassId+" savedInstanceState = "+savedInstanceState);


        fb = FinalBitmap.create(mActivity);
        fb.configLoadingImage(R.drawable.pic_no);

        mBigDataManager = new BigDataManager(mActivity);
        mReadRecordManager = new ReadRecordManager(mActivity);
        // Runs after mBigDataManager is created, because loadDataFromDb skips loading while the
        // manager is null, giving the adapter cached rows before any network request.
        loadDataFromDb();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG,"In onCreateView classId = "+mClassId);
        mPullScrollView = new PullToRefreshScrollView(getActivity());
        mPullScrollView.setPullLoadEnabled(true);
        mPullScrollView.setPullRefreshEnabled(true);
        //上下拉刷新事件监听
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullDownToRefresh");
                // Pull-down always restarts from the first page and replaces the list.
                currentPage = 1;
                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullUpToRefresh");
                // Incremented before loadData because the request URL is built from currentPage.
                currentPage++;
                loadData(LOAD_TYPE_ADD);
            }
        });

        ScrollView scrollView = mPullScrollView.getRefreshableView();
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_bd_news_list, null);
        scrollView.addView(v);

        mListView = (InsertedListView)v.findViewById(R.id.fragment_bd_news_listView);
        mContentLayout = (LinearLayout)v.findViewById(R.id.fragment_bd_news_content_layout);
        mLoadingLayout = (LinearLayout)v.findViewById(R.id.fragment_bd_news_loading_layout);


        // The adapter is given mNewsList itself, which is why later updates only need
        // notifyDataSetChanged.
        mBdNewsListAdapter = new BdNewsListAdapter(mActivity,mNewsList);
        mListView.setAdapter(mBdNewsListAdapter);
        mListView.setOnItemClickListener(this);
        setupListView();

        return mPullScrollView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        ZxnewsLog.d(TAG,"In setUserVisibleHint classId = "+mClassId+" isVisibleToUser ="+isVisibleToUser);
        // The first visible call fetches from the network; later ones only refresh the adapter,
        // for example to redraw items marked read after onItemClick.
        if (isVisibleToUser) {
            //应用刚打开时第一次没有数据自动加载
            if (!mHasFirstLoad) {
                loadData(LOAD_TYPE_ALL);
                mHasFirstLoad = true;
            } else {
                setupListView();
            }
        }
    }

    private void loadDataFromDb(){
        if(mBigDataManager != null){
            // Clearing and refilling keeps the adapter's list instance; the second argument 0
            // matches the one used when saving.
            mNewsList.clear();
            mNewsList.addAll(mBigDataManager.getBigDataEntityListFromDb(mClassId, 0));
        }
        ZxnewsLog.d(TAG, "In loadDataFromDb classId = "+mClassId+" mNewsList.size() = " + mNewsList.size());
    }

    private void saveNewsListToDb(){
        if(mBigDataManager != null){
            // Writes the whole current list, including appended pages, under this class id.
            mBigDataManager.insertBigDataListToDb(mClassId,0,mNewsList);
        }
    }

    /**
     * loadData 加载数据
     * @param loadType 加载类型，0加载更多数据，1加载全部新闻数据
     */
    public void loadData(int loadType){
        ZxnewsLog.d(TAG, "In loadData loadType = " + loadType);
        // Stored before the request because the callbacks read the field rather than the
        // parameter.
        mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();
        // Page and page size go in the query string while the class id goes in the POST body.
        String url = "http://api.newsfeed.example/?m=news&a=bigdata_list&p="+currentPage+"&num="+searchSize;
        AjaxParams params = new AjaxParams();
        params.put("cid",""+mClassId);
        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG,"loadData mClassId = "+mClassId+"  onStart");
                // The full-screen loading view appears only for the initial load with nothing
                // cached; pull refreshes rely on their own header or footer.
                if(mCurrentLoadType == LOAD_TYPE_ALL && mNewsList.size() < 1){
                    showLoadingView();
                }
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "loadData mClassId = "+mClassId+" onSuccess content = " +content);
                try{
                    // Expects an object with a data array; a missing array or any missing or
                    // mistyped field throws JSONException and falls back to the database.
                    JSONArray jsonArray = new JSONObject(content).getJSONArray("data");
                    int newsNum = jsonArray.length();
                    List<BigDataEntity> tmpBdNewsList = new ArrayList<BigDataEntity>();
                    for(int i=0;i<newsNum;i++){
                        BigDataEntity bigDataEntity = new BigDataEntity();
                        JSONObject newsObject = jsonArray.getJSONObject(i);
                        bigDataEntity.setClassId(mClassId);
                        bigDataEntity.setNewsId(newsObject.getInt("news_id"));
                        bigDataEntity.setTitle(newsObject.getString("title"));
                        bigDataEntity.setPicUrl(newsObject.getString("pic"));
                        bigDataEntity.setAddDate(newsObject.getString("added_date"));
                        bigDataEntity.setIntro(newsObject.getString("intro"));
                        bigDataEntity.setUrl(newsObject.getString("url"));
                        //判断是否已经阅读过了
                        if(mReadRecordManager != null){
                            // Marks entries already opened so the adapter can show them as read.
                            if(mReadRecordManager.isBigDataHasRead(newsObject.getInt("news_id"))){
                                bigDataEntity.setIsRead(1);
                            }
                        }
                        //判断新闻类型
                        String newsType = newsObject.getString("type");
                        // Types ending in news become type 0, exactly book becomes type 1, and
                        // anything else is dropped, so newsNum can exceed the number of rows
                        // added.
                        if(newsType.endsWith("news")){
                            bigDataEntity.setNewsType(0);
                            tmpBdNewsList.add(bigDataEntity);
                        }else if(newsType.equals("book")){
                            bigDataEntity.setNewsType(1);
                            tmpBdNewsList.add(bigDataEntity);
                        }
                    }
                    //如果有数据
                    if(tmpBdNewsList.size() > 0){
                        //如果加载全部的数据则，加之前先清空链表
                        if(mCurrentLoadType != LOAD_TYPE_ADD){
                            mNewsList.clear();
                        }
                        mNewsList.addAll(tmpBdNewsList);
                    }else{
                        //如果为加载更多 且没有更多数据了
                        if(mCurrentLoadType == LOAD_TYPE_ADD){
                            currentPage--;
                            Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                    ZxnewsLog.d(TAG,"loadData mClassId = "+mClassId+" onSuccess newsNum = "+newsNum);
                    //向handler发送完成事件
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);
                }catch (JSONException e){
                    e.printStackTrace();

                    // A parse failure is handled like a network failure.
                    mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG,"loadData onFailure  mClassId = "+mClassId+" strMsg = "+strMsg);
                mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ZxnewsLog.d(TAG,"In onDestroyView  classId = "+mClassId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZxnewsLog.d(TAG, "In onDestroy classId = " + mClassId);
    }

    private void showLoadingView(){
        mContentLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void showContentView(){
        mContentLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);

    }

    private void setLastUpdateTime() {
        // Label shows month, day, hour and minute of the last successful load.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(System.currentTimeMillis()));
        mPullScrollView.setLastUpdatedLabel(text);
    }

    private void setupListView(){
        mBdNewsListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes directly into mNewsList, the list the adapter shows.
        int newsId = mNewsList.get(position).getNewsId();
        if(mReadRecordManager != null){
            // Recording the read before opening means the next load sets isRead for this id.
            mReadRecordManager.insertReadBigDataToDb(newsId);
        }
        Intent intent = new Intent(mActivity,NewsWebActivity.class);
        intent.putExtra("newsId",mNewsList.get(position).getNewsId());
        // Type 2 tells NewsWebActivity which kind of entry it received, alongside the id and URL.
        intent.putExtra("type", 2);
        intent.putExtra("url",mNewsList.get(position).getUrl());
        startActivity(intent);

    }
}
