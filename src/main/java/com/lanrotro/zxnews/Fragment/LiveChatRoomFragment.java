/*
 * Shows the comment feed of one live news item as a pageable chat list, posts the user's own
 * comments, and keeps the feed current by polling. Pull-down and pull-up gestures, first
 * visibility and a repeating timer all call loadData. loadData posts the item id to the server,
 * parses the returned "list" array, and either replaces or appends to mLiveChatMsgList, the list
 * the adapter shares. The load callbacks hand their outcome to mHandler as messages. mHandler ends
 * the refresh animations, redraws the list and schedules the next poll 8 seconds later.
 * currentPage and searchSize are shared by all of these paths and are rolled back or restored
 * after each request that changes them.
 */
package com.lanrotro.zxnews.Fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Adapter.LiveChatRoomListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.LiveChatMsgEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.InsertedListView;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshBase;
import com.lanrotro.zxnews.Layout.PullToRefreshView.PullToRefreshScrollView;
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
 * 直播聊天室fragment
 */
public class LiveChatRoomFragment extends Fragment {

    public static final String TAG = "LiveChatRoomFragment";
    /**
     * Load types decide how loadData merges a page: LOAD_TYPE_ADD appends and the other two
     * replace the list. Only LOAD_TYPE_ALL can show the full-screen loading view, and only while
     * the list is still empty.
     */
    public static final int LOAD_TYPE_ADD = 0; //上拉加载下一页 添加更多数据
    public static final int LOAD_TYPE_ALL = 1; //替换数据
    public static final int LOAD_TYPE_ALL_PULL = 2; //下拉刷新新一页数据 重置到第一页

    /**
     * Message ids handled by mHandler; MSG_ID_LOAD_DATA is the delayed poll that reloads every
     * page already shown.
     */
    public static final int MSG_ID_LOAD_DATA_FINISH = 0;
    public static final int MSG_ID_lOAD_DATA_FAIL = 1;
    public static final int MSG_ID_SEND_COMMENT_SUCCESS = 2;
    public static final int MSG_ID_LOAD_DATA = 3;

    private Activity mActivity;
    private PullToRefreshScrollView mPullScrollView;
    private InsertedListView mListView;
    private RelativeLayout mContentLayout;
    private LinearLayout mLoadingLayout;
    private ProgressDialog mProgressDialog;
    private EditText mCommentEdit;
    private LinearLayout mSendCommentBtn;

    private LiveChatRoomListAdapter mLiveChatRoomListAdapter;
    private UserEntity mUser;

    private int mCurrentLoadType = LOAD_TYPE_ALL;
    /**
     * Paging state read when loadData builds its URL. A pull-up raises currentPage before the
     * request, and a failed or empty append lowers it back, so after each request it names the
     * last page that held data.
     */
    private int searchSize = 20;  //每页加载多少条数据
    private int currentPage = 1;  //当前页数
    /**
     * Set the first time the fragment becomes visible, so only that first time fetches data; later
     * visibility changes just redraw.
     */
    private boolean mHasFirstLoad = false;

    private List<LiveChatMsgEntity> mLiveChatMsgList = new ArrayList<LiveChatMsgEntity>();
    /**
     * Comment channel id sent as "cid"; it stays -1 only until onAttach reads the arguments.
     */
    private int mNewsId = -1;
    /**
     * Set in onDestroy so a load finishing afterwards does not schedule another poll.
     */
    private boolean mIsDestroyed = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The fragment must be created with an arguments Bundle holding "newsId"; with no Bundle,
        // getArguments() returns null and this line throws.
        mNewsId = getArguments().getInt("newsId");
        // A null user means nobody is logged in; onSendCommentBtnClick relies on that to send the
        // user to login instead of posting.
        mUser = MyApplication.getInstance().getCurrentUser();
        ZxnewsLog.d(TAG,"In onAttach mNewsId = "+mNewsId);
        mActivity = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZxnewsLog.d(TAG,"In onCreate  ");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG,"In onCreateView ");
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_live_chat_room,null);
        mPullScrollView = (PullToRefreshScrollView)contentView.findViewById(R.id.fragment_live_chat_room_pull_scroll_view);
        mCommentEdit = (EditText) contentView.findViewById(R.id.fragment_live_chat_room_comment_edit);
        mSendCommentBtn = (LinearLayout) contentView.findViewById(R.id.fragment_live_chat_room_send_btn);

        // Pull-down reloads from page 1, and pull-up fetches the next page.
        mPullScrollView.setPullLoadEnabled(true);
        mPullScrollView.setPullRefreshEnabled(true);

        mPullScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG,"In onPullDownToRefresh");
                // Reset before loadData because the page number is baked into the request URL when
                // loadData runs.
                currentPage = 1;
                loadData(LOAD_TYPE_ALL_PULL);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                ZxnewsLog.d(TAG,"In onPullUpToRefresh");
                // Raised before the request; loadData's callbacks lower it again if the page comes
                // back empty or the request fails.
                currentPage ++;
                loadData(LOAD_TYPE_ADD);
            }
        });

        // The inner layout holding the list is placed inside the refreshable ScrollView, so the
        // list scrolls with the pull view.
        ScrollView scrollView = mPullScrollView.getRefreshableView();
        View v = getActivity().getLayoutInflater().inflate(R.layout.fragment_live_chat_room_inner, null);
        scrollView.addView(v);

        mListView = (InsertedListView) v.findViewById(R.id.fragment_live_chat_room_listView);
        mContentLayout = (RelativeLayout) v.findViewById(R.id.fragment_live_chat_room_content_layout);
        mLoadingLayout = (LinearLayout) v.findViewById(R.id.fragment_live_chat_room_loading_layout);

        // The adapter gets the same list object that loadData clears and refills, so
        // notifyDataSetChanged is enough to show new data.
        mLiveChatRoomListAdapter = new LiveChatRoomListAdapter(mActivity,mLiveChatMsgList);
        mListView.setAdapter(mLiveChatRoomListAdapter);

        mSendCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendCommentBtnClick();
            }
        });

        setupListView();


        return contentView;
    }

    /**
     * Sends the text in the comment box for the current item. With no logged-in user it opens
     * LoginActivity under request code 5000 instead, which onActivityResult matches to reload the
     * user.
     */
    private void onSendCommentBtnClick() {
        if(mUser == null){
            Toast.makeText(mActivity, R.string.pls_login_first, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(mActivity, LoginActivity.class);
            startActivityForResult(intent, 5000);
        }else {
            String strComment = mCommentEdit.getText().toString();
            // Empty input is rejected locally, with no request sent.
            if(Global.isEmpty(strComment)){
                Toast.makeText(mActivity, R.string.pls_input_comment, Toast.LENGTH_SHORT).show();
            }else {
                FinalHttp fh = new FinalHttp();
                String url = "https://api.chatroom.example/?m=live&a=comment";
                AjaxParams params = new AjaxParams();
                // Numbers are sent as strings; the user id comes from the user captured at attach
                // or after login.
                params.put("cid",mNewsId+"");
                params.put("user_id",mUser.getUserId()+"");
                params.put("content",strComment);
                fh.post(url, params, new AjaxCallBack<Object>() {
                    @Override
                    public void onStart() {
                        ZxnewsLog.d(TAG,"sendComment onStart ");
                        showProgressDialog(null, "正在发送...", false);
                    }

                    @Override
                    public void onSuccess(Object o) {
                        String content = o.toString();
                        ZxnewsLog.d(TAG, "sendComment onSuccess content = " + content);
                        closeProgress();
                        try {
                            JSONObject result = new JSONObject(content);
                            // Only a "success" status clears the box and refreshes the feed, but
                            // the server's "msg" text is shown in either case. A reply that is not
                            // JSON or lacks these keys shows the generic failure toast.
                            if (result.getString("status").equals("success")) {
                                mHandler.sendEmptyMessage(MSG_ID_SEND_COMMENT_SUCCESS);
                            }
                            Toast.makeText(mActivity, result.getString("msg"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(mActivity, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t, int errorNo, String strMsg) {
                        // Any network failure closes the spinner and shows the generic send
                        // failure text.
                        ZxnewsLog.d(TAG, "loginServer onSuccess strMsg = " + strMsg);
                        closeProgress();
                        Toast.makeText(mActivity, R.string.send_comment_fail, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Drives the first load off visibility rather than onCreateView, so nothing is fetched until
     * the fragment is first shown to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        ZxnewsLog.d(TAG,"In setUserVisibleHint isVisibleToUser ="+isVisibleToUser );

        if (isVisibleToUser) {  //对用户可见
            if(!mHasFirstLoad){
                loadData(LOAD_TYPE_ALL);
                mHasFirstLoad = true;
            }else {
                // Later visits only redraw from the data already held; polling keeps that data
                // fresh.
                setupListView();
            }
        }
    }

    /**
     * Redraws the list from mLiveChatMsgList, which the adapter shares.
     */
    private void setupListView() {
        mLiveChatRoomListAdapter.notifyDataSetChanged();
    }

    /**
     * Fetches page currentPage of size searchSize for this item and merges it according to
     * loadType. The URL is built from those two fields before the request starts, so the poll
     * handler can change them around the call and restore them right after. Results reach mHandler
     * as MSG_ID_LOAD_DATA_FINISH or MSG_ID_lOAD_DATA_FAIL.
     */
    public void loadData(int loadType){
        ZxnewsLog.d(TAG, "In loadData loadType = "+loadType);
        mCurrentLoadType = loadType;
        FinalHttp fh = new FinalHttp();
        String url = "http://api.chatroom.example/?m=live&a=comment_list&p="+currentPage+"&num="+searchSize;
        AjaxParams params = new AjaxParams();
        params.put("cid",mNewsId+"");
        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG,"loadData onStart");
                // Cancels any pending poll so a manual load and a timed one don't overlap; the
                // finish handler schedules the next one.
                mHandler.removeMessages(MSG_ID_LOAD_DATA);
                // The loading view hides the list, so it is used only for the very first fill; a
                // poll with data already on screen leaves the list visible.
                if(loadType == LOAD_TYPE_ALL && mLiveChatMsgList.size() < 1){
                    showLoadingView();
                }
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);
                try{
                    JSONObject result = new JSONObject(content);
                    JSONArray listJsonArray = result.getJSONArray("list");
                    int Num = listJsonArray.length();
                    List<LiveChatMsgEntity> tmpLiveChatMsgList = new ArrayList<LiveChatMsgEntity>();
                    for(int i=0; i< Num; i++){
                        JSONObject liveCommentObject = listJsonArray.getJSONObject(i);
                        LiveChatMsgEntity liveChatMsg = new LiveChatMsgEntity();
                        liveChatMsg.setCommentId(liveCommentObject.getInt("comment_id"));
                        liveChatMsg.setNewId(liveCommentObject.getInt("cid"));
                        liveChatMsg.setUserId(liveCommentObject.getInt("uid"));
                        liveChatMsg.setContent(liveCommentObject.getString("content"));
                        liveChatMsg.setAddTime(liveCommentObject.getString("add_time"));
                        liveChatMsg.setIconUrl(liveCommentObject.getString("icon"));
                        liveChatMsg.setUrl(liveCommentObject.getString("url"));
                        tmpLiveChatMsgList.add(liveChatMsg);
                    }
                    // An empty reply leaves the current messages on screen for every load type.
                    if(tmpLiveChatMsgList.size() > 0){
                        // Both replace types clear first. Because the poll asks for page 1 with
                        // size searchSize * currentPage, the replacement covers every page the
                        // user had scrolled in.
                        if(loadType != LOAD_TYPE_ADD){
                            mLiveChatMsgList.clear();
                        }
                        mLiveChatMsgList.addAll(tmpLiveChatMsgList);
                    }else {
                        // An empty next page means the end: the page counter steps back so the
                        // next pull-up asks for the same page again.
                        if(loadType == LOAD_TYPE_ADD){
                            currentPage--;
                            Toast.makeText(mActivity, R.string.no_more_data, Toast.LENGTH_SHORT).show();
                        }
                    }

                    ZxnewsLog.d(TAG, "loadData  onSuccess Num = " + Num);

                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FINISH);

                }catch ( JSONException e ){
                    e.printStackTrace();
                    // A missing key or malformed entry throws and drops the whole page; the page
                    // counter is rolled back just as for an empty page.
                    if(loadType == LOAD_TYPE_ADD){
                        currentPage--;
                    }
                    mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FAIL);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG,"loadData onFailure  strMsg = "+strMsg );
                if(loadType == LOAD_TYPE_ADD){
                    currentPage--;
                }
                mHandler.sendEmptyMessage(MSG_ID_lOAD_DATA_FAIL);
            }
        });
    }

    /**
     * Bound to the looper of the thread that creates the fragment, so the UI work posted from the
     * HTTP callbacks runs there.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_ID_LOAD_DATA_FINISH:
                    // Both refresh states are ended because the message does not record which
                    // gesture started the load.
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    setLastUpdateTime();
                    setupListView();
                    showContentView();
                    // Replacing any pending poll keeps a single timer alive; the next poll runs
                    // 8000 ms after each successful load, not on a fixed clock.
                    mHandler.removeMessages(MSG_ID_LOAD_DATA);
                    if (!mIsDestroyed) {
                        mHandler.sendEmptyMessageDelayed(MSG_ID_LOAD_DATA, 8000 );
                    }
                    break;
                case MSG_ID_lOAD_DATA_FAIL:
                    // A failure schedules no new poll, so timed refreshing stops until a manual
                    // pull or another load succeeds.
                    Toast.makeText(mActivity, "加载数据失败，请下拉重试！", Toast.LENGTH_SHORT).show();
                    mPullScrollView.onPullDownRefreshComplete();
                    mPullScrollView.onPullUpRefreshComplete();
                    showContentView();
                    break;
                case MSG_ID_SEND_COMMENT_SUCCESS:
                    mCommentEdit.setText("");
                    Global.hideSoftKeyboard(mActivity);
                    // Clearing the box and asking the pull view to start a refresh as if pulled
                    // down brings the new comment into the list.
                    mPullScrollView.doPullRefreshing(true, 0);
                    break;
                case MSG_ID_LOAD_DATA: {
                    ZxnewsLog.d(TAG,"MSG_ID_lOAD_DATA");
                    //从第一页起一次取回已加载的各页，上拉加载的旧消息不会消失
                    int loadedPage = currentPage;
                    // Example: after two pull-ups currentPage is 3, so with the default size of 20
                    // the request is p=1&num=60. Afterwards currentPage goes back to 3 and
                    // searchSize back to 20, which keeps later pull-ups on the right page.
                    searchSize = searchSize * loadedPage;
                    currentPage = 1;
                    loadData(LOAD_TYPE_ALL);
                    // Restoring right after loadData returns works because the URL was already
                    // built; the response arrives later and uses only loadType.
                    currentPage = loadedPage;
                    searchSize = searchSize / loadedPage;

                    break;
                }
            }
        }
    };

    /**
     * Toggles between the full-screen loading placeholder and the list. showContentView runs on
     * both finish and failure, so the placeholder does not outlast a load.
     */
    private void showLoadingView() {
        mContentLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    private void showContentView() {
        mContentLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Labels the pull header with the local time of the last successful load, as month-day
     * hour:minute.
     */
    private void setLastUpdateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        String text = dateFormat.format(new Date(System.currentTimeMillis()));
        mPullScrollView.setLastUpdatedLabel(text);
    }

    /**
     * Reuses a dialog already on screen by updating its text; otherwise it builds and shows a new
     * spinner, so a second send doesn't stack dialogs.
     */
    public void showProgressDialog(String title, String message, boolean cancelable){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            mProgressDialog.setCancelable(cancelable);
        }else {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setTitle(title);
            mProgressDialog.setMessage(message);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(cancelable);
            mProgressDialog.show();
        }
    }

    /**
     * Does nothing when no dialog exists or it is already hidden.
     */
    public void closeProgress(){
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            mProgressDialog.dismiss();
        }
    }

    /**
     * Reloads the logged-in user from the application and passes it to the adapter, which then
     * redraws; these are the same steps as the login result in onActivityResult.
     */
    public void refreshUserEntity(){
        mUser = MyApplication.getInstance().getCurrentUser();
        mLiveChatRoomListAdapter.refreshUser(mUser);
        mLiveChatRoomListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ZxnewsLog.d(TAG,"In onDestroy");
        mIsDestroyed = true;
        // Drops the pending poll; together with mIsDestroyed, this stops the timer from firing
        // after the fragment is gone. Loads already in flight still post their result messages.
        mHandler.removeMessages(MSG_ID_LOAD_DATA);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        ZxnewsLog.d(TAG,"In onActivityResult resultCode = " + resultCode + " requestCode = " + requestCode);
        super.onActivityResult(requestCode, resultCode, data);
        // 5000 is the request code used when opening LoginActivity from the send button; the user
        // is reread whatever the result code.
        if (requestCode == 5000) {
            mUser = MyApplication.getInstance().getCurrentUser();
            mLiveChatRoomListAdapter.refreshUser(mUser);
            mLiveChatRoomListAdapter.notifyDataSetChanged();
        }
    }

}
