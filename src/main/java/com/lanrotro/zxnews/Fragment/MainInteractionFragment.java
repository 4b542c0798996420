/*
 * Shows a pull-to-refresh list of user activity entries fetched page by page from a remote
 * endpoint. loadData posts the request and parses the JSON into DynamicEntity objects, then
 * reports the outcome only through mHandler messages, and the handler updates the list, the page
 * counter and which of the four panels is visible. The load type stored in mCurrentLoadType
 * decides whether a response replaces the list or appends to it, and how a failure or empty result
 * is shown. Tapping an entry opens a screen chosen by its dtype string.
 */
package com.lanrotro.zxnews.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.NewsWebActivity;
import com.lanrotro.zxnews.Activity.PicNewsDetailActivity;
import com.lanrotro.zxnews.Activity.SubArticleWebViewActivity;
import com.lanrotro.zxnews.Activity.SubDetailActivity;
import com.lanrotro.zxnews.Activity.WebViewActivity;
import com.lanrotro.zxnews.Adapter.DynamicListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.DynamicEntity;
import com.lanrotro.zxnews.Bean.DynamicReply;
import com.lanrotro.zxnews.Bean.DynamicUser;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.AppLoadingViews.LoadingLayout;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshListView;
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

public class MainInteractionFragment extends Fragment{
    public static final String TAG = "MainInteractionFragment";

    // LoadType
    private static final int LOAD_TYPE_ADD = 0;
    private static final int LOAD_TYPE_ALL = 1;
    private static final int LOAD_TYPE_ALL_PULL = 2;

    /**
     * Message ids posted to mHandler by the request callbacks and the reload button, so all view
     * changes happen in handleMessage.
     */
    private static final int MSG_ID_LOAD_FINISH = 0;
    private static final int MSG_ID_LOAD_FAIL = 1;
    private static final int MSG_ID_RELOAD = 2;
    private static final int MSG_ID_LOAD_RESULT_EMPTY = 3;

    private PullToRefreshListView mPullToRefreshListView;
    private ListView mListView;

    private LoadingLayout mLoadingLayout;
    private LinearLayout mLoadingFailLayout;
    private Button mReloadButton;
    private LinearLayout mEmptyLayout;
    private MainTabActivity mActivity;

    /**
     * The adapter holds this same list instance, so the list is changed in place and the change is
     * then announced with notifyDataSetChanged, never replaced by a new list.
     */
    private ArrayList<DynamicEntity> mDynamicList = new ArrayList<>();
    private DynamicListAdapter mAdapter;

    // Page
    private int searchSize = 20; // 20条动态 新闻动态
    private boolean isPage = false;
    private int currentPage = 1; // 默认第一页
    /**
     * Written at the start of every loadData call and read later by the async callbacks and the
     * handler, so they act on the type of the most recent request rather than a captured argument.
     */
    private int mCurrentLoadType = LOAD_TYPE_ALL;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ZxnewsLog.d(TAG, "In onAttach");
        // The cast throws ClassCastException if the fragment is attached to any other activity
        // type; the cast reference is used as the Context for the adapter, intents and toasts.
        mActivity = (MainTabActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG, "In onCreateView");
        return inflater.inflate(R.layout.fragment_main_interaction, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ZxnewsLog.d(TAG, "In onActivityCreated");
        // initViews needs getView(), which is non-null here because onCreateView has already
        // returned the inflated layout.
        initViews();
    }

    private void initViews() {
        mLoadingLayout = (LoadingLayout)getView().findViewById(R.id.fragment_loading_view);
        mLoadingFailLayout = (LinearLayout)getView().findViewById(R.id.fragment_load_fail_View);
        mReloadButton = (Button)getView().findViewById(R.id.fragment_reload_btn);
        mEmptyLayout = (LinearLayout)getView().findViewById(R.id.fragment_load_empty_View);

        // The reload button goes through the handler with a full ALL load, which shows the loading
        // panel again and resets the list on success.
        mReloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHandler.sendEmptyMessage(MSG_ID_RELOAD);
            }
        });

        mPullToRefreshListView = (PullToRefreshListView)getView().findViewById(R.id.fragment_main_interaction_pull_list_view);
        mListView = mPullToRefreshListView.getRefreshableView();
        mListView.setCacheColorHint(getResources().getColor(R.color.list_view_hint));
        mListView.setDivider(getResources().getDrawable(R.color.list_view_divider_sub));
        mListView.setDividerHeight(1);
        mListView.setFooterDividersEnabled(false); // 去掉底部分割线
        // Pulling up is disabled as a gesture; more pages load instead when the list is scrolled
        // to its end, which invokes onPullUpToRefresh.
        mPullToRefreshListView.setPullLoadEnabled(false);
        mPullToRefreshListView.setScrollLoadEnabled(true);
        // The adapter is bound before the first load, so the list starts empty and fills when the
        // first MSG_ID_LOAD_FINISH arrives.
        mAdapter = new DynamicListAdapter(mActivity, mDynamicList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(onDynamicItemClickListener);
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉刷新操作
                currentPage = 1; // 下拉刷新 currentPage 恢复为1
                // Resetting to page 1 before the request means the reply replaces the list rather
                // than appending to it.
                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 上拉加载更多操作
                isPage = false;
                // The page is advanced before the request; the fail and empty branches of the
                // handler step it back, e.g. page 2 returning nothing leaves currentPage at 1
                // again.
                currentPage++;
                loadData(LOAD_TYPE_ADD);
            }
        }); // PullToRefreshListView

        // Initial load uses ALL so the loading panel covers the list until the first response.
        loadData(LOAD_TYPE_ALL);
        setLastUpdateTime();
    }

    /**
     * Routes a tapped entry by its dtype string to a detail screen, passing dtype_id as newsId or
     * id and the entry URL; a dtype that matches none of the branches does nothing.
     */
    AdapterView.OnItemClickListener onDynamicItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            DynamicEntity dynamic = mDynamicList.get(position);
            if (dynamic.getdType().equals("dingyue")) {
                Intent intent = new Intent();
                // SubscribeDetail
                intent.setClass(mActivity, SubDetailActivity.class);
                ZxnewsLog.d(TAG,"In onDynamicItemClickListener and  dTypeId = " + dynamic.getdTypeId());
                intent.putExtra("id", dynamic.getdTypeId()); // Integer
                // Called on the activity, so the result for request code 3001 is delivered to the
                // activity's onActivityResult, not to this fragment.
                mActivity.startActivityForResult(intent , 3001);
            } else if (dynamic.getdType().equals("create_news")) {
                Intent intent = new Intent(mActivity, SubArticleWebViewActivity.class);
                intent.putExtra("newsId", dynamic.getdTypeId());
                intent.putExtra("url", dynamic.getUrl());
                startActivity(intent);
            } else if (dynamic.getdType().equals("comment_news")) {
                Intent intent = new Intent(mActivity, NewsWebActivity.class);
                intent.putExtra("newsId", dynamic.getdTypeId());
                intent.putExtra("type",0);
                intent.putExtra("url", dynamic.getUrl());
                startActivity(intent);
            } else if (dynamic.getdType().equals("vip")) {
                Intent intent = new Intent();
                intent.setClass(mActivity, WebViewActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("url", dynamic.getUrl());
                startActivity(intent);
            } else if (dynamic.getdType().equals("comment_dingyue")) {
                Intent intent = new Intent(mActivity, SubArticleWebViewActivity.class);
                intent.putExtra("newsId", dynamic.getdTypeId());
                intent.putExtra("url", dynamic.getUrl());
                startActivity(intent);
            } else if (dynamic.getdType().equals("comment_tu_news")) {
                // Picture-news comments open a native picture detail screen when the entry has no
                // URL, and the web news screen with show_type 1 when it has one.
                String url = dynamic.getUrl();
                ZxnewsLog.d(TAG,"onDynamicItemClickListener comment_tu_news url = " + url);
                if (Global.isEmpty(url)) {
                    Intent intent2 = new Intent(mActivity, PicNewsDetailActivity.class);
                    intent2.putExtra("newsId", dynamic.getdTypeId());
                    intent2.putExtra("replyNum", "");
                    intent2.putExtra("showType", 0);
                    intent2.putExtra("newsShowType", 0);
                    startActivity(intent2);
                } else {
                    Intent intent2 = new Intent(mActivity, NewsWebActivity.class);
                    intent2.putExtra("newsId", dynamic.getdTypeId());
                    intent2.putExtra("type", 0);
                    intent2.putExtra("show_type", 1);
                    intent2.putExtra("url", url);
                    startActivity(intent2);
                }
            }
        }
    };

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the fragment,
     * and every message below runs there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Success: redraws the list, ends both pull indicators, refreshes the last-updated
                // label and switches from any other panel to the list.
                case MSG_ID_LOAD_FINISH:
                    if (!isPage && currentPage > 1) {
                        currentPage--;
                    }
                    mAdapter.notifyDataSetChanged();
                    mPullToRefreshListView.onPullUpRefreshComplete();
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    setLastUpdateTime();
                    showContentView();
                    break;
                case MSG_ID_LOAD_FAIL:
                    // A failed full load or pull-down swaps the list for the failure panel with
                    // its reload button, while a failed page append keeps the list, undoes the
                    // page increment and shows a toast.
                    if ((mCurrentLoadType == LOAD_TYPE_ALL)
                            || (mCurrentLoadType == LOAD_TYPE_ALL_PULL)) {
                        showLoadFailView();
                    } else if (mCurrentLoadType == LOAD_TYPE_ADD) {
                        currentPage--;
                        Toast.makeText(mActivity,"加载数据失败，请重试！",Toast.LENGTH_SHORT).show();
                    }
                    // Both indicators are ended whichever gesture started the request, since only
                    // one of them is active.
                    mPullToRefreshListView.onPullUpRefreshComplete();
                    mPullToRefreshListView.onPullDownRefreshComplete();
                    break;
                case MSG_ID_RELOAD:
                    loadData(LOAD_TYPE_ALL);
                    break;
                case MSG_ID_LOAD_RESULT_EMPTY:
                    // An empty page on append undoes the page increment and marks that no more
                    // data exists, which stops further scroll loads; an empty full load shows the
                    // empty panel instead.
                    if (mCurrentLoadType == LOAD_TYPE_ADD) {
                        currentPage--;
                        mPullToRefreshListView.onPullUpRefreshComplete();
                        mPullToRefreshListView.onPullDownRefreshComplete();
                        mPullToRefreshListView.setHasMoreData(false);
                        Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                    } else {
                        showLoadEmptyView();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressWarnings({ "unchecked" })
    private void loadData(int loadType) {
        // Stored before the request starts, since onStart, onSuccess and the handler all branch on
        // it.
        mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();
        // The page and page size travel in the query string, e.g. page 1 with 20 per page gives
        // p=1&num=20, while the user id goes in the POST body.
        String url = "http://api.news.example/"
                + "?m=user_dynamic&a=dynamic_list"
                + "&p=" + currentPage + "&num=" + searchSize;
        ZxnewsLog.d(TAG,"In loadData url = " + url);
        UserEntity user = MyApplication.getInstance().getCurrentUser();
        AjaxParams params = new AjaxParams();
        // Without a logged-in user the request is still sent, just with no user_id parameter.
        if (user != null) {
            params.put("user_id", ""+user.getUserId());
        }
        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG,"loadData onStart");
                // Only a full load shows the loading panel; a pull-down keeps the current list
                // visible under the refresh header.
                if (mCurrentLoadType == LOAD_TYPE_ALL)
                    showLoadingView();
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG,"loadData onSuccess content = " + content);
                try {
                    // For full loads and pull-downs the list is emptied before parsing, so if the
                    // reply then fails or is empty the list stays empty behind the failure or
                    // empty panel.
                    if ((mCurrentLoadType == LOAD_TYPE_ALL)
                            || (mCurrentLoadType == LOAD_TYPE_ALL_PULL)) {
                        mDynamicList.clear();
                        mAdapter.notifyDataSetChanged();
                    }

                    JSONObject wholeJsonObject = new JSONObject(content);
                    // Any status other than success is treated like a network failure and goes to
                    // MSG_ID_LOAD_FAIL.
                    if (wholeJsonObject.getString("status").equals("success")) {
                        JSONArray jsonArray = wholeJsonObject.getJSONArray("data");
                        // Entries are gathered in a separate list first, so mDynamicList receives
                        // nothing if parsing throws partway through.
                        List<DynamicEntity> tmpDynamicList = new ArrayList<>();

                        int n = jsonArray.length();
                        for (int i = 0; i < n; i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Entries whose truename is rejected by Global.isEmpty or is the
                            // literal text null are skipped, so the count added can be below the
                            // number of array elements.
                            if ((!Global.isEmpty(jsonObject.getString("truename")))
                                    && (!jsonObject.getString("truename").equals("null"))) {
                                DynamicEntity dynamic = new DynamicEntity();
                                // Each getString or getInt throws JSONException when its key is
                                // missing or getInt cannot convert the value, which aborts the
                                // whole response into the catch block.
                                dynamic.setId(jsonObject.getString("id"));
                                dynamic.setUsername(jsonObject.getString("truename")); // "truename"
                                dynamic.setIconUrl(jsonObject.getString("icon")); // "icon"
                                dynamic.setUserId(jsonObject.getInt("user_id")); // "user_id" Integer
                                dynamic.setDomainUrl(jsonObject.getString("domain")); // "domain"
                                dynamic.setdType(jsonObject.getString("dtype")); // "dtype"
                                dynamic.setdTypeId(jsonObject.getInt("dtype_id")); // "dtype_id" Integer
                                dynamic.setdTitle(jsonObject.getString("dtitle")); // "dtitle"
                                dynamic.setdText(jsonObject.getString("dtext")); // "dtext"
                                dynamic.setUrl(jsonObject.getString("url")); // "url"
                                dynamic.setImgUrl(jsonObject.getString("img")); // "img"
                                dynamic.setTime(jsonObject.getString("create_time")); // "create_time"
                                // The numeric is_laud flag becomes a boolean: 0 means not liked,
                                // any other number means liked.
                                dynamic.setIsLaud(jsonObject.getInt("is_laud") != 0); // "is_laud" 是否点赞
                                dynamic.setComment(jsonObject.getString("comment")); // "comment"
                                dynamic.setCommentId(jsonObject.getString("comment_id")); // "comment_id"

                                // 1. 点赞列表 laudUserList
                                JSONArray laudUserJsonArray = jsonObject.getJSONArray("laud_users");
                                ArrayList<DynamicUser> laudUserList = new ArrayList<>();
                                for (int j = 0; j < laudUserJsonArray.length(); j++) {
                                    JSONObject laudUserJsonObject = laudUserJsonArray.getJSONObject(j);
                                    // 判断点赞用户的用户名是否有效
                                    if ((!Global.isEmpty(laudUserJsonObject.getString("truename")))
                                            && (!laudUserJsonObject.getString("truename").equals("null"))) {
                                        DynamicUser dynamicUser = new DynamicUser();
                                        dynamicUser.setUserId(laudUserJsonObject.getString("user_id")); // user_id 点赞用户ID
                                        dynamicUser.setUserName(laudUserJsonObject.getString("truename")); // truename 点赞用户的用户名
                                        dynamicUser.setUserUrl(laudUserJsonObject.getString("user_url")); // user_url 点赞用户的头像URL
                                        laudUserList.add(dynamicUser);
                                    }
                                }
                                dynamic.setLaudUserList(laudUserList);

                                // 2. 评论回复列表 replyList
                                JSONArray replyJsonArray = jsonObject.getJSONArray("reply");
                                ArrayList<DynamicReply> replyList = new ArrayList<>();
                                for (int j = 0; j < replyJsonArray.length(); j++) {
                                    JSONObject replyJsonObject = replyJsonArray.getJSONObject(j);
                                    if ((!Global.isEmpty(replyJsonObject.getString("user_name")))
                                            && (!replyJsonObject.getString("user_name").equals("null"))) {
                                        DynamicReply dynamicReply = new DynamicReply();
                                        dynamicReply.setCommentId(replyJsonObject.getString("review_id")); // review_id 评论ID
                                        dynamicReply.setUserName(replyJsonObject.getString("user_name")); // user_name 评论人名称
                                        dynamicReply.setUserUrl(replyJsonObject.getString("user_url")); // user_url 评论人头像url
                                        dynamicReply.setrUserName(replyJsonObject.getString("ruser_name")); // ruser_name 被评论人名称
                                        dynamicReply.setrUserUrl(replyJsonObject.getString("ruser_url")); // 被评论人头像url
                                        // Html.fromHtml parses the reply content as HTML, and
                                        // toString keeps only its text, dropping tags and styling.
                                        dynamicReply.setContent(Html.fromHtml(replyJsonObject.getString("content")).toString()); // content 回复内容
                                        replyList.add(dynamicReply);
                                    }
                                }
                                dynamic.setReplyList(replyList);

                                // 将动态添加到列表上
                                tmpDynamicList.add(dynamic);
                            }
                        }

                        // Only entries that passed the name filter count; if none did, the result
                        // is reported as empty even when the data array had elements.
                        if (tmpDynamicList.size() > 0) {
                            // Full loads clear the list here as well as before parsing, so the new
                            // page replaces the old content, while ADD loads append after the
                            // existing entries.
                            if ((mCurrentLoadType == LOAD_TYPE_ALL)
                                    || (mCurrentLoadType == LOAD_TYPE_ALL_PULL)) {
                                mDynamicList.clear();
                            }
                            mDynamicList.addAll(tmpDynamicList);
                            // Set on every successful non-empty response before the finish message
                            // is posted.
                            isPage = true;
                            mHandler.sendEmptyMessage(MSG_ID_LOAD_FINISH);
                        } else {
                            mHandler.sendEmptyMessage(MSG_ID_LOAD_RESULT_EMPTY);
                        }
                    } else {
                        mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Global.showToast(mActivity, "数据异常");
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG,"loadData onFailure strMsg = " + strMsg);
                mHandler.sendEmptyMessage(MSG_ID_LOAD_FAIL);
            }
        });
    }

    /**
     * Each of the four show methods makes exactly one of the list, failure, loading and empty
     * panels visible and hides the other three.
     */
    private void showContentView() {
        mPullToRefreshListView.setVisibility(View.VISIBLE);
        mLoadingFailLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);
    }

    private void showLoadFailView() {
        mPullToRefreshListView.setVisibility(View.GONE);
        mLoadingFailLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.GONE);
    }

    private void showLoadEmptyView() {
        mPullToRefreshListView.setVisibility(View.GONE);
        mLoadingFailLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.GONE);
        mEmptyLayout.setVisibility(View.VISIBLE);
    }

    private void showLoadingView() {
        mPullToRefreshListView.setVisibility(View.GONE);
        mLoadingFailLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
        mEmptyLayout.setVisibility(View.GONE);
    }

    /**
     * Formats the current time as month-day and 24-hour hour:minute and puts it in the pull-down
     * header's last-updated label; called after the first load is started and after every
     * successful load.
     */
    private void setLastUpdateTime() {
        String text;
        SimpleDateFormat mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
        text = mDateFormat.format(new Date(System.currentTimeMillis()));
        mPullToRefreshListView.setLastUpdatedLabel(text);
    }

}
