/*
 * Shows the items of one class, taken from the "classId" argument, in a grid inside a
 * pull-to-refresh scroll view. Rows cached in the local database fill the shared list at creation.
 * The first time the fragment becomes visible it requests page 1 from the server. Pulling down
 * reloads page 1, and pulling up asks for the next page. The network callback parses the response
 * into the shared list and posts a message to mHandler. The handler then refreshes the grid,
 * either saving the list to the database or, after a failure, reloading it from there. Clicking an
 * item records it as read and opens the detail screen.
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

import com.lanrotro.zxnews.Activity.PicNewsDetailActivity;
import com.lanrotro.zxnews.Adapter.BdBookListAdapter;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Bean.BigDataEntity;
import com.lanrotro.zxnews.Layout.InsertedGridView;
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

/**
 * 大数据
 *
 */
public class BigDataGridFragment extends Fragment implements  AdapterView.OnItemClickListener{
    public static final String TAG = "BigDataGridFragment";
    private Activity mActivity;
    /**
     * Set by every loadData call and read later by the callback and the handler, so a newer
     * request overwrites what an older one in flight will see.
     */
    private int mCurrentLoadType = LOAD_TYPE_ALL;
    /**
     * Stays -1 until onAttach reads the arguments; the fragment must be given a Bundle holding
     * "classId" before it is attached.
     */
    private int mClassId = -1;
    private BdBookListAdapter mBdBookListAdapter;
    private BigDataManager mBigDataManager;
    private ReadRecordManager mReadRecordManager;
    /**
     * The adapter is built on this same instance, which is only ever cleared and refilled, never
     * replaced. Changes therefore appear after notifyDataSetChanged.
     */
    private List<BigDataEntity> mBookList = new ArrayList<BigDataEntity>();
    private PullToRefreshScrollView mPullScrollView;
    private InsertedGridView mGridView;
    private LinearLayout mContentLayout, mLoadingLayout;    //显示内容， 显示正在加载
    private FinalBitmap fb;     //异步下载图片

    //下拉刷新，追加数据等
    private int searchSize = 10;
    /**
     * 1-based page sent to the server. A pull-up raises it before the request, and it is lowered
     * again when that page comes back empty or fails. Example: on page 2, a pull-up sends page 3;
     * if page 3 is empty, the value returns to 2, so the next pull-up asks for page 3 again.
     */
    private int currentPage = 1;

    // 获取数据的类型
    public static final int LOAD_TYPE_ADD = 0;          //追加数据
    /**
     * Shows the loading view when nothing is cached, and replaces the list on success.
     */
    public static final int LOAD_TYPE_ALL = 1;          //请求全部数据
    /**
     * Behaves like LOAD_TYPE_ALL, except that it never switches to the loading view.
     */
    public static final int LOAD_TYPE_ALL_PULL = 2;     //下拉刷新数据

    /**
     * Posted after a response parses, whether or not it held items.
     */
    public static final int MSG_ID_LOAD_DATA_FINISH = 0;
    public static final int MSG_ID_lOAD_DATA_FROM_DB = 1;

    /**
     * Ensures the network load on first visibility happens only once per fragment instance.
     */
    private boolean mHasFirstLoad = false;

    /**
     * Built with the looper of the creating thread, so the list and the views are updated there
     * rather than inside the HTTP callback.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_LOAD_DATA_FINISH:
                    // Both indicators are completed because the handler does not know which
                    // gesture started the request.
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    setLastUpdateTime();
                    setupListView();
                    // Writes the whole list now in memory, so after a pull-up every page loaded so
                    // far is saved under this class id.
                    saveNewsListToDb();
                    showContentView();
                    break;

                case MSG_ID_lOAD_DATA_FROM_DB:
                    // Undoes the page increment from a failed pull-up so that the next pull-up
                    // requests the same page again.
                    if (mCurrentLoadType == LOAD_TYPE_ADD) {
                        currentPage--;
                    }
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    // Replaces the in-memory list, including any pages appended from the network,
                    // with what the database holds for this class.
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
        // getArguments returns null when no Bundle was set, which would throw here.
        mClassId = getArguments().getInt("classId");

        ZxnewsLog.d(TAG, "In onAttach classId = " + mClassId);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ZxnewsLog.d(TAG, "In onCreate mClassId = " + mClassId + " savedInstanceState = " + savedInstanceState);
        // Shared image loader; it shows the pic_no drawable while a picture downloads.
        fb = FinalBitmap.create(mActivity);
        fb.configLoadingImage(R.drawable.pic_no);

        mBigDataManager = new BigDataManager(mActivity);
        mReadRecordManager = new ReadRecordManager(mActivity);
        // Runs after mBigDataManager is set just above, because loadDataFromDb skips the read
        // while the manager is null. Cached rows are therefore in the list before the grid is
        // created.
        loadDataFromDb();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG, "In onCreateView classId = " + mClassId);
        // The refresh container is built in code, and the inflated layout is added into its inner
        // ScrollView.
        mPullScrollView = new PullToRefreshScrollView(getActivity());
        mPullScrollView.setPullLoadEnabled(true);
        mPullScrollView.setPullRefreshEnabled(true);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullDownToRefresh");
                // A pull-down always restarts from page 1, and a successful result replaces the
                // list.
                currentPage = 1;
                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullUpToRefresh");
                // The page is raised before loadData, which reads currentPage when it builds the
                // request URL.
                currentPage = currentPage + 1;
                loadData(LOAD_TYPE_ADD);
            }
        });

        ScrollView scrollView = mPullScrollView.getRefreshableView();

        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_bd_book_grid, null);
        scrollView.addView(v);

        mGridView = (InsertedGridView) v.findViewById(R.id.fragment_bd_book_gridView);
        mContentLayout = (LinearLayout)v.findViewById(R.id.fragment_bd_book_content_layout);
        mLoadingLayout = (LinearLayout)v.findViewById(R.id.fragment_bd_book_loading_layout);

        // Hands the shared mBookList to the adapter, so rows loaded in onCreate appear at once.
        mBdBookListAdapter = new BdBookListAdapter(mActivity, mBookList);
        mGridView.setAdapter(mBdBookListAdapter);
        mGridView.setOnItemClickListener(this);
        setupListView();
        return mPullScrollView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        ZxnewsLog.d(TAG, "In setUserVisibleHint classId = " + mClassId + " isVisibleToUser =" + isVisibleToUser);
        // Only the first time the fragment becomes visible starts a network load. Later visibility
        // just redraws the grid from the current list.
        if ( isVisibleToUser ) {
            if (!mHasFirstLoad) {
                loadData(LOAD_TYPE_ALL);
                mHasFirstLoad = true;
            } else {
                setupListView();
            }
        }
    }
    // 从数据库加载
    private void loadDataFromDb() {
        // The manager is created in onCreate, so a call made before then leaves the list
        // untouched.
        if ( mBigDataManager != null ) {
            mBookList.clear();
            // Uses the same second argument, 1, that saveNewsListToDb passes when inserting.
            mBookList.addAll(mBigDataManager.getBigDataEntityListFromDb(mClassId, 1));
        }

        ZxnewsLog.d(TAG, "In loadDataFromDb mBookList.size() = " + mBookList.size());
    }

    // 保存搜索的新闻到数据库
    private void saveNewsListToDb() {
        if ( mBigDataManager != null ) {
            // Passes the whole current list for this class id to the manager.
            mBigDataManager.insertBigDataListToDb(mClassId, 1, mBookList);
        }
    }

    //加载网络数据  0：追加数据  1: 请求所有数据  2: 下拉刷新数据
    public void loadData(final int loadType) {
        ZxnewsLog.d(TAG, "In loadData loadType = " + loadType);
        // Stored in a field rather than read from the final parameter, so the callback and handler
        // see the latest request's type.
        mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();
        // The page number and page size go in the query string, while the class id is posted as
        // the form field "cid".
        String url = "http://api.news.example/?m=news&a=bigdata_list&p=" + currentPage + "&num=" + searchSize;
        AjaxParams params = new AjaxParams();
        params.put("cid", "" + mClassId);

        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "loadData mClassId = " + mClassId + "  onStart");

                // The full loading view appears only for an initial load with nothing cached. Pull
                // gestures keep the current list on screen behind their own indicators.
                if (mCurrentLoadType == LOAD_TYPE_ALL && mBookList.size() < 1) {
                    showLoadingView();
                }
            }


            @Override
            public void onSuccess(Object o) {
                String content = o.toString();

                ZxnewsLog.d(TAG, "loadData mClassId = " + mClassId + " onSuccess content = " + content);

                try {
                    // Expects a top-level object with a "data" array; a missing key or malformed
                    // text throws JSONException and leads to the database fallback.
                    JSONArray jsonArray = new JSONObject(content).getJSONArray("data");
                    int newsNum = jsonArray.length();

                    List<BigDataEntity> tmpBdNewsList = new ArrayList<BigDataEntity>();
                    for (int i = 0; i < newsNum; ++i) {
                        BigDataEntity bigDataEntity = new BigDataEntity();
                        JSONObject newsObject = jsonArray.getJSONObject(i);

                        // The class id comes from this fragment, not from the response.
                        bigDataEntity.setClassId(mClassId);

                        bigDataEntity.setNewsId(newsObject.getInt("news_id"));
                        bigDataEntity.setTitle(newsObject.getString("title"));
                        bigDataEntity.setPicUrl(newsObject.getString("pic"));
                        bigDataEntity.setAddDate(newsObject.getString("added_date"));
                        bigDataEntity.setIntro(newsObject.getString("intro"));
                        bigDataEntity.setUrl(newsObject.getString("url"));

                        String newsType = newsObject.getString("type");

                        // 是否阅读过
                        if ( mReadRecordManager != null ) {
                            // isRead is set to 1 only when a read record exists for this id;
                            // otherwise it is not set here.
                            if ( mReadRecordManager.isBigDataHasRead(newsObject.getInt("news_id")) ) {
                                bigDataEntity.setIsRead(1);
                            }
                        }

                        // Only the types "news" (0) and "book" (1) are kept; any other type is
                        // skipped, so the list can end up shorter than newsNum.
                        if ( newsType.equals("news") ) {
                            bigDataEntity.setNewsType(0);
                            tmpBdNewsList.add(bigDataEntity);
                        }
                        else if ( newsType.equals("book") ) {
                            bigDataEntity.setNewsType(1);
                            tmpBdNewsList.add(bigDataEntity);
                        }
                    }

                    // When the page holds kept items, it replaces the list for ALL and PULL and is
                    // appended for ADD. An empty result leaves the list unchanged, and for ADD it
                    // also rolls the page back and shows a toast.
                    if (tmpBdNewsList.size() > 0) {
                        if (mCurrentLoadType != LOAD_TYPE_ADD) {
                            mBookList.clear();
                        }
                        mBookList.addAll(tmpBdNewsList);

                    }
                    else {
                        if ( mCurrentLoadType == LOAD_TYPE_ADD ) {
                            currentPage--;
                            Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                    ZxnewsLog.d(TAG, "loadData mClassId = " + mClassId + " onSuccess newsNum = " + newsNum);
                    // Sent even when nothing was kept, so an empty page still saves the current
                    // list and shows the content view.
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Items parsed before the exception are dropped, because tmpBdNewsList is
                    // never merged on this path; the handler reloads from the database instead.
                    mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // A network failure follows the same database fallback as a parse error.
                ZxnewsLog.d(TAG, "loadData onFailure  mClassId = " + mClassId + " strMsg = " + strMsg);
                // 从数据库加载
                mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ZxnewsLog.d(TAG, "In onDestroyView  classId = " + mClassId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ZxnewsLog.d(TAG, "In onDestroy classId = " + mClassId);
    }

    //显示 正在加载
    private void showLoadingView() {
        mContentLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    //显示　内容
    private void showContentView() {
        mContentLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
    }

    // 下拉刷新时间
    private void setLastUpdateTime() {
        // Labels the refresh header with the device's local month, day, hour and minute.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(
                System.currentTimeMillis()));
        mPullScrollView.setLastUpdatedLabel(text);
    }

    // 设置适配器
    private void setupListView() {
        // The adapter reads mBookList directly, so notifying it is enough to redraw the grid.
        mBdBookListAdapter.notifyDataSetChanged();
    }

    // 点击ＧridView上的Item
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes mBookList directly, because the adapter was built on that list.
        int newsId = mBookList.get(position).getNewsId();

        // 记录已读大数据文章
        if ( mReadRecordManager != null )
            mReadRecordManager.insertReadBigDataToDb(newsId);

        // 跳转到文章详情页
        Intent intent = new Intent(mActivity, PicNewsDetailActivity.class);
        // The id is read from the list again here; showType and newsShowType are both passed as 1
        // to the detail screen.
        intent.putExtra("newsId", mBookList.get(position).getNewsId());
        intent.putExtra("showType", 1);
        intent.putExtra("newsShowType", 1);

        startActivity(intent);
    }
}
