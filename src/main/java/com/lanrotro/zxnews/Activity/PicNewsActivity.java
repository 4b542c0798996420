/*
 * Shows a paged list of picture news inside a pull-to-refresh scroll view. On creation the list is
 * filled from the local database through PicNewsManager. If that list is empty, page 1 is fetched
 * from the server; otherwise a pull refresh starts. Pull-down reloads from page 1, and pull-up
 * requests the next page and appends it. Every request's outcome goes through mHandler on the main
 * thread: a success saves the list and refreshes the adapter, while a failure or bad JSON undoes
 * any page advance and reloads from the database. Tapping an item reports a view to the server and
 * opens either a picture detail screen or a web page.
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
 * 图片新闻列表
 */
public class PicNewsActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static final String TAG="PicNewsActivity";

    /**
     * 消息类型：加载网络数据结束
     */
    public static final int MSG_ID_LOAD_DATA_FINISH = 0;

    /**
     * 消息类型：从本地数据库加载数据
     */
    public static final int MSG_ID_lOAD_DATA_FROM_DB = 1;

    /**
     * 获取数据类型：列表最后追加
     */
    public static final int LOAD_TYPE_ADD = 0;

    /**
     * 获取数据类型：列表全部重新获取 刷新滚动在最上方
     */
    public static final int LOAD_TYPE_ALL = 1;

    /**
     * 获取数据类型：列表全部重新获取 刷新滚动不在最上方
     */
    public static final int LOAD_TYPE_ALL_PULL = 2;

    private PicNewsManager mPicNewsManager;

    private PullToRefreshScrollView mPullScrollView;

    private PicNewsListAdapter mPicNewsListAdapter;

    private InsertedListView mListView;

    /**
     * 每一次获取数量
     */
    private int searchSize = 10;

    /**
     * 当前页数
     */
    private int currentPage = 1;

    /**
     * 当前获取数据类型
     */
    private int mCurrentLoadType = LOAD_TYPE_ALL;

    /**
     * 图片新闻内容列表
     */
    private List<PicNewsEntity> mPicNewsEntityList = new ArrayList<>();

    /**
     * Completes both pull indicators whichever one started the load, so neither stays in its
     * refreshing state.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_LOAD_DATA_FINISH:
                    setLastUpdateTime();
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    // Saves the whole current list, appended pages included, before redrawing, so
                    // a later start can show it through loadDataFromDb.
                    savePicNewsListToDb();
                    mPicNewsListAdapter.notifyDataSetChanged();
                    showContentView();
                    break;

                // 加载网络失败 加载本地数据库数据
                case MSG_ID_lOAD_DATA_FROM_DB:
                    // Pull-up advanced currentPage before sending the request, so this undoes it.
                    // For example, a failed request for page 3 sets the counter back to 2, and the
                    // next pull-up asks for page 3 again.
                    if (mCurrentLoadType == LOAD_TYPE_ADD) {
                        currentPage--;
                    }
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    // Replaces the in-memory list with whatever the database returns, even when
                    // the failed request was an append.
                    loadDataFromDb();
                    mPicNewsListAdapter.notifyDataSetChanged();
                    showContentView();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarText(R.string.picture);
        setTitleBarBackground(R.color.title_bar_bg_green);
        setTitleLeftBtnImg(R.drawable.icon_back_white);
        setTitleBarTextColor(getResources().getColor(R.color.text_white));

        // Both pull directions are enabled: down maps to a full reload and up maps to loading the
        // next page.
        mPullScrollView = new PullToRefreshScrollView(this);
        mPullScrollView.setPullLoadEnabled(true);
        mPullScrollView.setPullRefreshEnabled(true);
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG,"In onPullDownToRefresh");
                // Restarts from page 1. LOAD_TYPE_ALL_PULL replaces the list without showing the
                // loading view, because the pull header already shows progress.
                currentPage = 1;
                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG,"In onPullUpToRefresh");
                // The page number is advanced before the request and rolled back if the request
                // fails or returns no items.
                currentPage = currentPage + 1;
                loadData(LOAD_TYPE_ADD);
            }
        });
        ScrollView scrollView = mPullScrollView.getRefreshableView();
        View contentView = getLayoutInflater().inflate(R.layout.activity_pic_news, null);
        mListView = (InsertedListView) contentView.findViewById(R.id.activity_pic_news_list);
        scrollView.addView(contentView);
        addContentView(mPullScrollView);
        // The manager must exist before loadDataFromDb, which does nothing while mPicNewsManager
        // is null.
        mPicNewsManager = new PicNewsManager(this);
        loadDataFromDb();
        // The adapter is given this same list instance, and later loads change it in place with
        // clear and addAll rather than replacing it, so notifyDataSetChanged sees the new rows.
        mPicNewsListAdapter = new PicNewsListAdapter(this, mPicNewsEntityList);
        mListView.setAdapter(mPicNewsListAdapter);
        mListView.setOnItemClickListener(this);
        // With no cached rows, a full load runs behind the loading view; otherwise the cached rows
        // stay visible while the scroll view starts a pull refresh.
        if(mPicNewsEntityList.size() < 1){
            loadData(LOAD_TYPE_ALL);
        }else {
            mPullScrollView.doPullRefreshing(true,300L);
        }
    }

    /**
     * @param loadType 加载数据类型
     *                 loadType = LOAD_TYPE_ADD 列表最后追加
     *                 loadType = LOAD_TYPE_ALL 列表全部重新获取 刷新滚动在最上方
     *                 loadType = LOAD_TYPE_ALL_PULL 列表全部重新获取 刷新滚动不在最上方
     */
    public void loadData(int loadType) {
        ZxnewsLog.d(TAG,"In loadData loadType = " + loadType);
        // Kept in a field because onStart, onSuccess and the handler read it after the request
        // returns; the most recent call's type is the one they see.
        mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();
        // The page and the page size travel in the query string, while cid is sent in the POST
        // body. For example, currentPage 2 with searchSize 10 gives p=2&num=10.
        String url = "http://api.news.example/?m=news&a=picnews_list&p=" + currentPage + "&num=" + searchSize;
        AjaxParams params = new AjaxParams();
        params.put("cid", "1");
        fh.post(url, params, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG,"loadData onStart");
                // Only the initial full load shows the loading view; pull loads rely on the pull
                // header instead.
                if (mCurrentLoadType == LOAD_TYPE_ALL) {
                    showLoadingView();
                }
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG,"loadData  onSuccess content = " + content);
                try {
                    // Expects a JSON object with a "data" array. If any item lacks a field or has
                    // the wrong type, a JSONException is thrown, the whole page is dropped and
                    // control takes the database path.
                    JSONArray picNewsListJsonArray = new JSONObject(content).getJSONArray("data");
                    int picNewsNum = picNewsListJsonArray.length();
                    List<PicNewsEntity> tmpPicNewsList = new ArrayList<>();
                    for (int i = 0; i < picNewsNum; i++) {
                        PicNewsEntity picNewsEntity = new PicNewsEntity();
                        JSONObject picNewsObject = picNewsListJsonArray.getJSONObject(i);
                        picNewsEntity.setNewsId(picNewsObject.getInt("news_id"));
                        picNewsEntity.setTitle(picNewsObject.getString("title"));
                        picNewsEntity.setPicUrl(picNewsObject.getString("pic"));
                        picNewsEntity.setUrl(picNewsObject.getString("url"));
                        picNewsEntity.setIntro(picNewsObject.getString("intro"));
                        picNewsEntity.setReply(picNewsObject.getString("replys"));
                        picNewsEntity.setNum(picNewsObject.getInt("nums"));
                        picNewsEntity.setBrowse(picNewsObject.getString("views"));
                        picNewsEntity.setShowType(picNewsObject.getInt("show_type"));
                        if (picNewsEntity.getPicUrl() != null) {
                            tmpPicNewsList.add(picNewsEntity);
                        }
                    }
                    // With new items, an append adds them to the end and any other type replaces
                    // the list. With no items, an append rolls the page back and shows a toast,
                    // while a full reload keeps the old list. The finish message is sent in both
                    // cases.
                    if (tmpPicNewsList.size() > 0) {
                        if (mCurrentLoadType != LOAD_TYPE_ADD) {
                            mPicNewsEntityList.clear();
                        }
                        mPicNewsEntityList.addAll(tmpPicNewsList);
                    } else {
                        if (mCurrentLoadType == LOAD_TYPE_ADD) {
                            currentPage--;
                            Toast.makeText(PicNewsActivity.this, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);
                } catch (JSONException e) {
                    e.printStackTrace();
                    mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG,"loadData onFailure strMsg = " + strMsg);
                mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FROM_DB);
            }
        });
    }

    /**
     * Clears the list first so that repeated calls do not duplicate rows.
     */
    private void loadDataFromDb() {
        if (mPicNewsManager != null) {
            mPicNewsEntityList.clear();
            mPicNewsEntityList.addAll(mPicNewsManager.getPicNewsEntityListFromDb());
        }
    }

    /**
     * Writes the entire current list, not just the most recently fetched page.
     */
    private void savePicNewsListToDb() {
        if (mPicNewsManager != null) {
            mPicNewsManager.insertPicNewsListToDb(mPicNewsEntityList);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the same list the adapter displays, so it matches the tapped row.
        String url = mPicNewsEntityList.get(position).getUrl();
        int picNum = mPicNewsEntityList.get(position).getNum();
        int newsId = mPicNewsEntityList.get(position).getNewsId();
        // Reports the view before navigating. The request's result is only logged and never blocks
        // opening the item.
        updateNewsBrowseNum(newsId);
        // Items with a positive picture count, or with no url, open the picture detail screen; all
        // others open their url in the web screen. For example, nums 0 with a non-empty url goes
        // to NewsWebActivity.
        if (picNum > 0 || Global.isEmpty(url) == true) { //PicNewsDetailActivity
            Intent intent = new Intent(this, PicNewsDetailActivity.class);
            intent.putExtra("newsId", mPicNewsEntityList.get(position).getNewsId());
            intent.putExtra("replyNum", mPicNewsEntityList.get(position).getReply());
            intent.putExtra("showType", 0);
            intent.putExtra("newsShowType", 0);
            startActivity(intent);
        } else { //NewsWebActivity
            Intent intent = new Intent(this, NewsWebActivity.class);
            intent.putExtra("newsId", mPicNewsEntityList.get(position).getNewsId());
            intent.putExtra("type", 0);
            intent.putExtra("show_type", 1);
            intent.putExtra("url", url);
            startActivity(intent);
        }
    }

    /**
     * Sends a POST whose only parameter is news_id. Success and failure are only written to the
     * log, and nothing on screen changes.
     */
    private void updateNewsBrowseNum(int newsId) {
        FinalHttp fh = new FinalHttp();
        String url = "http://api.news.example/?m=news&a=update_pic_views";
        AjaxParams params = new AjaxParams();
        params.put("news_id", "" + newsId);
        fh.post(url, params, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG,"updateNewsBrowseNum onStart");
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG,"updateNewsBrowseNum  onSuccess content = " + content);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG,"updateNewsBrowseNum onFailure strMsg = " + strMsg);
            }
        });
    }

    /**
     * 设置更新时间
     */
    private void setLastUpdateTime() {
        // Produces a label such as month-day hour:minute in the default locale. It is called only
        // from the success path, so the pull header shows the time of the last successful load.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(
                System.currentTimeMillis()));
        mPullScrollView.setLastUpdatedLabel(text);
    }

}
