/*
 * Fetches the current user's gift exchange records from the server a page at a time and shows them
 * in a pull-to-refresh list, with the points left, the points spent and the user's icon above it.
 * loadData posts the request, and its callback parses the JSON into mRecordList and then sends a
 * message to mHandler. The handler refreshes the adapter, rolls currentPage back when a load-more
 * fails or comes back empty, and ends the refresh indicators. currentPage, isPage and
 * mCurrentLoadType are shared by the refresh listener, the callback and the handler.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Adapter.ExchangeRecordAdapter;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.ExchangeRecord;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshListView;
import com.lanrotro.zxnews.Layout.RoundImageView;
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

public class ExchangeRecordActivity extends BaseActivity {
    public static final String TAG = "ExchangeRecordActivity";

    private static final int MSG_ID_LOAD_FINISH = 0;
    private static final int MSG_ID_LOAD_FAIL = 1;
    private static final int MSG_ID_RELOAD = 2;
    private static final int MSG_ID_LOAD_RESULT_EMPTY = 3;

    /**
     * Passed to loadData and kept in mCurrentLoadType. ADD appends the page in currentPage. ALL
     * and ALL_PULL replace the list, but only ALL shows the full-screen loading view.
     */
    private static final int LOAD_TYPE_ADD = 0;// 加载更多
    private static final int LOAD_TYPE_ALL = 1;// 一开始加载
    private static final int LOAD_TYPE_ALL_PULL = 2;// 下拉刷新

    private RoundImageView mIconImg;
    private TextView mOverageTv;
    private TextView mCostTv;
    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;
    private ExchangeRecordAdapter mAdapter;
    private FinalBitmap fb;
    private UserEntity mUser;

    /**
     * Records requested per page, sent as the num parameter.
     */
    private int searchSize = 20;
    /**
     * Cleared by a pull-up and set again once a page arrives holding at least one record. The
     * load-finish branch only steps currentPage back while it is still false.
     */
    private boolean isPage = false;
    private int currentPage = 1;
    /**
     * Backing list shared with mAdapter, so it is changed in place and never reassigned. The
     * adapter only sees changes after notifyDataSetChanged in mHandler.
     */
    private ArrayList<ExchangeRecord> mRecordList = new ArrayList<ExchangeRecord>();

    /**
     * 当前的加载数据的方式
     */
    private int mCurrentLoadType = LOAD_TYPE_ALL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addContentView(R.layout.activity_exchange_record);
        setTitleBarText("兑换记录");

        mUser = MyApplication.getInstance().getCurrentUser();

        fb=FinalBitmap.create(this);
        fb.configLoadingImage(R.drawable.pic_no);
        fb.configLoadfailImage(R.drawable.pic_no);

        initViews();
    }

    private void initViews() {
        mIconImg = (RoundImageView) findViewById(R.id.activity_exchange_record_icon);
        mOverageTv = (TextView) findViewById(R.id.activity_exchange_record_overage);
        mCostTv = (TextView) findViewById(R.id.activity_exchange_record_cost);

        mPullToRefreshListView = (PullToRefreshListView) findViewById(R.id.activity_exchange_record_pull_list_view);
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setCacheColorHint(getResources().getColor(R.color.list_view_hint));
        mListView.setDivider(getResources().getDrawable(R.color.list_view_divider_sub));
        mListView.setDividerHeight(1);
        mListView.setFooterDividersEnabled(false);
        mPullToRefreshListView.setPullLoadEnabled(false);
        mPullToRefreshListView.setScrollLoadEnabled(true);
        mAdapter = new ExchangeRecordAdapter(this, mRecordList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onRecordItemClickListener);
        mPullToRefreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // A pull-down always restarts from page 1. The old records are cleared
                        // when the response arrives, not here.
                        currentPage = 1;
                        loadData(LOAD_TYPE_ALL_PULL);
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                        // The page number is raised before the request. mHandler lowers it again
                        // if that page fails or comes back empty, so the next scroll asks for the
                        // same page.
                        isPage = false;
                        currentPage++;
                        loadData(LOAD_TYPE_ADD);
                    }
                });
        // Initial load of page 1. The last-update label is set right away, before any response
        // arrives.
        loadData(LOAD_TYPE_ALL);
        setLastUpdateTime();
    }

    /**
     * 设置最后刷新时间
     */
    private void setLastUpdateTime() {
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = mDateFormat.format(new Date(System.currentTimeMillis()));
        mPullToRefreshListView.setLastUpdatedLabel(text);
    }

    AdapterView.OnItemClickListener onRecordItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            Intent intent = new Intent(ExchangeRecordActivity.this, ExchangeRecordDetailActivity.class);
            // The id goes as a string because ExchangeRecordDetailActivity reads it with
            // getStringExtra. The position indexes mRecordList directly.
            intent.putExtra("record_id", "" + mRecordList.get(position).getId());
            startActivity(intent);
        }
    };

    private void loadData(final int loadType) {
        if (mUser == null) {
            Toast.makeText(this, "读取用户信息失败!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Stored in a field, so the callbacks below read the type of the most recent loadData call
        // rather than the loadType argument.
        this.mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();
        String url = "https://api.news.example/?m=NewsGift&a=record";
        AjaxParams params = new AjaxParams();
        params.put("uid", "" + mUser.getUserId());
        params.put("tokey", mUser.getTokey());
        params.put("p", "" + currentPage);
        params.put("num", "" + searchSize);
        ZxnewsLog.d(TAG, "loadData uid = " + mUser.getUserId() + " p = " + currentPage + " num = " + searchSize);
        fh.post(url, params, new AjaxCallBack<Object>() {
            public void onStart() {
                ZxnewsLog.d(TAG, "loadData onStart");
                // Only the first load switches to the loading view. Pull-down and load-more leave
                // the list on screen.
                if (mCurrentLoadType == LOAD_TYPE_ALL) {// 一开始加载
                    showLoadingView();
                }
            };

            public void onSuccess(Object t) {
                String content = t.toString();
                ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);
                // The content view is restored before parsing. The fail view may then replace it
                // from mHandler.
                showContentView();
                try {
                    if (mCurrentLoadType == LOAD_TYPE_ALL
                            || mCurrentLoadType == LOAD_TYPE_ALL_PULL) {// 一开始加载或下拉刷新
                        // Clearing before parsing means a first load or pull-down that returns an
                        // error status or bad JSON ends with an empty list instead of the old
                        // records.
                        mRecordList.clear();
                    }
                    JSONObject wholeJsonObject = new JSONObject(content);
                    // The points and icon are read before the list, so they update even when the
                    // page holds no records. Any missing key throws JSONException and goes to the
                    // catch below.
                    if (wholeJsonObject.getString("status").equals("success")) {
                        JSONObject dataObject = wholeJsonObject.getJSONObject("data");
                        mOverageTv.setText(dataObject.getString("now_score"));
                        mCostTv.setText(dataObject.getString("used_score"));
                        fb.display(mIconImg,dataObject.getString("user_icon"));
                        JSONArray jsonArray = dataObject.getJSONArray("recode_list");
                        List<ExchangeRecord> tmpRecordList = new ArrayList<ExchangeRecord>();
                        int n = jsonArray.length();
                        for (int i = 0; i < n; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            ExchangeRecord record = new ExchangeRecord();
                            record.setId(jsonObject.getInt("id"));
                            record.setGiftName(jsonObject.getString("gift_name"));
                            record.setCreateTime(jsonObject.getString("create_time"));
                            record.setScore(jsonObject.getString("score"));
                            tmpRecordList.add(record);
                        }
                        // An empty page is reported separately rather than as a failure, so
                        // load-more can mark the end of the data.
                        if (tmpRecordList.size() > 0) {
                            if (mCurrentLoadType == LOAD_TYPE_ALL
                                    || mCurrentLoadType == LOAD_TYPE_ALL_PULL) {// 一开始加载或下拉刷新
                                mRecordList.clear();
                            }
                            mRecordList.addAll(tmpRecordList);
                            isPage = true;
                            mHandler.sendEmptyMessage(MSG_ID_LOAD_FINISH);
                        } else {
                            mHandler.sendEmptyMessage(MSG_ID_LOAD_RESULT_EMPTY);
                        }
                    } else {
                        Toast.makeText(ExchangeRecordActivity.this,
                                wholeJsonObject.getString("msg"), Toast.LENGTH_SHORT)
                                .show();
                        mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Global.showToast(ExchangeRecordActivity.this, "数据异常");
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
                }
            };

            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);
                mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
            };
        });
    }

    /**
     * Created when the activity is constructed on the main thread, so every branch runs on the UI
     * thread. The three load branches each end the pull-down indicator.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_LOAD_FINISH:
                    // Steps the page back when a page past 1 arrived without isPage set. The
                    // callback sets isPage to true before sending this message, so a normal load
                    // keeps its page.
                    if (!isPage && currentPage > 1) {
                        --currentPage;
                    }
                    mAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.onPullUpRefreshComplete();
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    // 设置最后更新时间
                    setLastUpdateTime();
                    showContentView();
                    break;

                case MSG_ID_LOAD_FAIL:
                    if (mCurrentLoadType == LOAD_TYPE_ALL
                            || mCurrentLoadType == LOAD_TYPE_ALL_PULL) {// 一开始加载或下拉刷新
                        showLoadFailView();
                    } else if (mCurrentLoadType == LOAD_TYPE_ADD) {// 加载更多
                        // Undoes the increment from onPullUpToRefresh. For example, a failed
                        // request for page 3 leaves currentPage at 2, so the next scroll retries
                        // page 3.
                        --currentPage;
                        Toast.makeText(ExchangeRecordActivity.this, "加载数据失败，请重试！",
                                Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.onPullUpRefreshComplete();
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    break;

                case MSG_ID_LOAD_RESULT_EMPTY:
                    // For load-more, an empty page means the end: the page is rolled back and the
                    // list stops offering more. For a first load or pull-down, the list was
                    // already cleared in the callback, so it simply shows empty.
                    if (mCurrentLoadType == LOAD_TYPE_ADD) {// 加载更多
                        --currentPage;
                        mPullToRefreshListView.onPullUpRefreshComplete();
                        mPullToRefreshListView.onPullDownRefreshComplete();
                        mPullToRefreshListView.setHasMoreData(false);
                        Toast.makeText(ExchangeRecordActivity.this, R.string.no_more_data,
                                Toast.LENGTH_SHORT).show();
                    }
                    mAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    break;

                case MSG_ID_RELOAD:
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void onReloadButtonClick() {
        // Overrides BaseActivity's reload hook. It repeats a first load, with the full-screen
        // loading view, for the page in currentPage.
        loadData(LOAD_TYPE_ALL);
    }

}
