/*
 * Shows a paged list of the signed-in user's own comments or of replies to them, chosen by the
 * displayType argument, inside a pull-to-refresh scroll view. The host must be MyCommentActivity:
 * onAttach casts to it, and the fragment later calls it to finish itself or to clear the reply
 * unread count. loadData first checks for a current user and, if there is none, opens
 * LoginActivity instead of loading. Otherwise it posts the user id to one of two endpoints. The
 * callback parses the response into CommentEntity objects, merges them into mCommentList, which
 * the adapter shares, and posts a message to mHandler to update the views. Failures show a toast
 * and keep the list already on screen.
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
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MyCommentActivity;
import com.lanrotro.zxnews.Adapter.CommentListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.CommentEntity;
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

public class CommentFragment extends Fragment{
    public static final String TAG = "CommentFragment";

    /**
     * Handler message ids: 0 after a parsed response, 1 after a network or JSON failure.
     */
    public static final int MSG_ID_LOAD_DATA_FINISH = 0;
    public static final int MSG_ID_lOAD_DATA_FAIL = 1;
    /**
     * Display types pick the endpoint and whether a successful load clears the reply unread count.
     */
    public static final int DISPLAY_TYPE_COMMENT = 0;//显示评论列表的
    public static final int DISPLAY_TYPE_REPLY = 1;//显示被回复的列表

    /**
     * Load types decide whether new rows replace the list or are appended, and whether the page
     * counter is rolled back.
     */
    public static final int LOAD_TYPE_ADD = 0;//加载类型是加载更多
    public static final int LOAD_TYPE_ALL = 1;//加载类型是加载全部新数据
    public static final int LOAD_TYPE_ALL_PULL = 2;//加载类型是下拉刷新加载新数据

    private int mDisplayType = DISPLAY_TYPE_COMMENT;//默认显示评论列表
    private PullToRefreshScrollView mPullScrollView;
    private int mCurrentLoadType = LOAD_TYPE_ALL;//默认加载所有的数据
    /**
     * Typed as MyCommentActivity because finish and clearReplyUnReadCount are called on it.
     */
    private MyCommentActivity mActivity;
    private InsertedListView mListView;
    private CommentListAdapter mCommentListAdapter;
    /**
     * Shared by reference with the adapter, so it is only changed in place.
     */
    private List<CommentEntity> mCommentList = new ArrayList<CommentEntity>();
    private LinearLayout mContentLayout;
    private LinearLayout mLoadingLayout;//加载中
    private int searchSize = 20;
    /**
     * One-based page number; pull-up raises it before the request and the fail path or an empty
     * page lowers it again.
     */
    private int currentPage = 1;//当前页
    private boolean mHasFirstLoad = false;

    /**
     * Handler
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_LOAD_DATA_FINISH:
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    setLastUpdateTime();
                    setupListView();
                    showContentView();
                    // Runs after the views are updated and only after a successful load, so a
                    // failed request leaves the unread count as it was.
                    clearUnReadCount();
                    break;
                case MSG_ID_lOAD_DATA_FAIL:
                    // Reverts the pull-up increment so the next pull-up retries the same page.
                    if (mCurrentLoadType == LOAD_TYPE_ADD) {
                        currentPage--;
                    }
                    Toast.makeText(mActivity,"加载数据失败，请稍后重试！",Toast.LENGTH_SHORT).show();
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();

                    // The list is not cleared on failure, so earlier rows stay visible.
                    showContentView();
                    break;
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Bundle args = getArguments();
        ZxnewsLog.d(TAG,"In onAttach args = "+args);

        // Bundle.getInt returns 0 when displayType is missing, which selects the comment list.
        mDisplayType = args.getInt("displayType");
        // The cast throws ClassCastException if another activity hosts this fragment.
        mActivity = (MyCommentActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZxnewsLog.d(TAG,"In onCreate  ");


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG,"In onCreateView ");
        mPullScrollView = new PullToRefreshScrollView(getActivity());
        mPullScrollView.setPullLoadEnabled(true);
        mPullScrollView.setPullRefreshEnabled(true);
        //上下拉刷新事件监听
        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullDownToRefresh");
                // Pull-down restarts from the first page and replaces the list.
                currentPage = 1;
                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG, "In onPullUpToRefresh");
                // Incremented before loadData because the URL is built from currentPage.
                currentPage++;
                loadData(LOAD_TYPE_ADD);
            }
        });

        ScrollView scrollView = mPullScrollView.getRefreshableView();
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_comment_list, null);
        scrollView.addView(v);

        mListView = (InsertedListView)v.findViewById(R.id.fragment_comment_listView);
        mContentLayout = (LinearLayout)v.findViewById(R.id.fragment_comment_content_layout);
        mLoadingLayout = (LinearLayout)v.findViewById(R.id.fragment_comment_loading_layout);


        // The adapter receives mCommentList itself, so notifyDataSetChanged is enough after
        // updates.
        mCommentListAdapter = new CommentListAdapter(mActivity,mCommentList);
        mListView.setAdapter(mCommentListAdapter);
        setupListView();

        return mPullScrollView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        ZxnewsLog.d(TAG,"In setUserVisibleHint isVisibleToUser ="+isVisibleToUser);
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


    private void setupListView(){
        mCommentListAdapter.notifyDataSetChanged();
    }

    /**
     * loadData 加载数据
     * @param loadType 加载类型，0加载更多数据，1加载全部新闻数据
     */
    public void loadData(int loadType){
        ZxnewsLog.d(TAG, "In loadData loadType = " + loadType);

        //检查用户是否登录
        UserEntity user = MyApplication.getInstance().getCurrentUser();
        // With no signed-in user, the login screen is opened, the host activity is finished and no
        // request or handler message is sent.
        if(user == null){
            Intent intent = new Intent();
            intent.setClass(mActivity,LoginActivity.class);
            startActivity(intent);
            mActivity.finish();
            return;
        }
        // Stored here, after the login check, because the callbacks and handler read the field.
        mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();
        String url = "";

        // Reply mode asks the my_follow endpoint, every other value asks my_comment, with the same
        // page and page size.
        if(mDisplayType == DISPLAY_TYPE_REPLY){
            url = "http://api.newsfeed.example/?m=news&a=my_follow&p="+currentPage+"&num="+searchSize;
        }else{
            url = "http://api.newsfeed.example/?m=news&a=my_comment&p="+currentPage+"&num="+searchSize;
        }
        ZxnewsLog.d(TAG,"In loadData url = "+url);

        AjaxParams params = new AjaxParams();
        // The user id travels in the POST body rather than the query string.
        params.put("user_id",""+user.getUserId());
        ZxnewsLog.d(TAG,"In loadData user_id = "+user.getUserId());
        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG,"loadData onStart");
                // The full loading view appears only for the initial load with an empty list.
                if(mCurrentLoadType == LOAD_TYPE_ALL && mCommentList.size() < 1){
                    showLoadingView();
                }
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "loadData onSuccess content = " +content);
                try{
                    // Every one of the twelve fields must be present with the right type; any gap
                    // throws JSONException and ends in the fail path.
                    JSONArray jsonArray = new JSONObject(content).getJSONArray("data");
                    int commentNum = jsonArray.length();
                    List<CommentEntity> tmpCommentList = new ArrayList<CommentEntity>();
                    for(int i=0;i<commentNum;i++){
                        JSONObject commentObject = jsonArray.getJSONObject(i);
                        CommentEntity comment = new CommentEntity();

                        comment.setReviewId(commentObject.getInt("review_id"));
                        comment.setNewsId(commentObject.getInt("news_id"));
                        comment.setContent(commentObject.getString("content"));
                        comment.setUserName(commentObject.getString("user_name"));
                        comment.setUserId(commentObject.getInt("user_id"));
                        comment.setDate(commentObject.getString("added_date"));
                        comment.setShowType(commentObject.getInt("show_type"));
                        comment.setNewsTitle(commentObject.getString("title"));
                        comment.setUserIconUrl(commentObject.getString("icon"));
                        comment.setCommentUrl(commentObject.getString("url"));
                        comment.setDingyueNewsId(commentObject.getInt("dingyue_news_id"));
                        comment.setNewsUrl(commentObject.getString("news_url"));

                        tmpCommentList.add(comment);
                    }
                    //如果有数据
                    if(tmpCommentList.size() > 0){
                        //如果加载全部的数据则，加之前先清空链表
                        if(mCurrentLoadType != LOAD_TYPE_ADD){
                            mCommentList.clear();
                        }
                        mCommentList.addAll(tmpCommentList);
                    }else{
                        //如果为加载更多 且没有更多数据了
                        if(mCurrentLoadType == LOAD_TYPE_ADD){
                            currentPage--;
                            Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }
                    ZxnewsLog.d(TAG,"loadData  onSuccess commentNum = "+commentNum);
                    //向handler发送完成事件
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);
                }catch (JSONException e){
                    e.printStackTrace();
                    // Shows a parse-specific message, then the fail message adds the general
                    // failure toast.
                    Toast.makeText(mActivity,"数据格式解析错误",Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FAIL);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG,"loadData onFailure  strMsg = "+strMsg);
                mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FAIL);
            }
        });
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
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(System.currentTimeMillis()));
        mPullScrollView.setLastUpdatedLabel(text);
    }

    private void clearUnReadCount(){
        // Only the reply list tells the host to reset its unread reply count.
        if(mDisplayType ==  DISPLAY_TYPE_REPLY){
            mActivity.clearReplyUnReadCount();
        }
    }
}
