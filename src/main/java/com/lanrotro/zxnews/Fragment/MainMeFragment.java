package com.lanrotro.zxnews.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrotro.zxnews.Activity.ExchangeRecordActivity;
import com.lanrotro.zxnews.Activity.InviteUrlActivity;
import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.MyCommentActivity;
import com.lanrotro.zxnews.Activity.MyFavoriteActivity;
import com.lanrotro.zxnews.Activity.SettingsActivity;
import com.lanrotro.zxnews.Activity.UserDetailActivity;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的页
 */
public class MainMeFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "MainMeFragment";

    /**
     * These requests are started through mActivity, so their results reach the host activity and
     * get here only through doActivityResult.
     */
    public static final int REQUEST_CODE_LOGIN = 5000;
    public static final int REQUEST_CODE_USER_DETAIL = 5001;
    public static final int REQUEST_CODE_MY_COMMENT = 5002;

    private MainTabActivity mActivity;
    private FinalBitmap fb;
    private UserEntity mUser;

    private View mTopPart;
    private ImageView mUserIconImg;
    private TextView mLoginRemindTv;
    private TextView mUserNameTv;
    private TextView mTrueNameTv;
    private TextView mUnReadCountTv;

    private boolean mHasInit = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ZxnewsLog.d(TAG, "In onAttach");
        // The host must be a MainTabActivity; any other activity fails this cast when the fragment
        // attaches.
        mActivity = (MainTabActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG, "In onCreateView");
        return inflater.inflate(R.layout.fragment_main_me, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ZxnewsLog.d(TAG, "In onActivityCreated");

        fb = FinalBitmap.create(mActivity);
        fb.configLoadingImage(R.drawable.icon_user_white);

        // The views are bound before mHasInit turns true, so onResume, refreshUserLoginStatus and
        // doActivityResult never touch null view fields.
        initViews();
        mHasInit = true;
        // 用户信息在onResume里刷新
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each return to this page reloads the current user, so a login or logout on another
        // screen shows up here.
        if (mHasInit) {
            refreshViews();
        }
    }

    private void initViews() {
        mTopPart = getView().findViewById(R.id.fragment_main_me_top_part);
        mUserIconImg = (ImageView) getView().findViewById(R.id.fragment_main_me_user_info_icon);
        mLoginRemindTv = (TextView) getView().findViewById(R.id.fragment_main_me_user_info_login_remind);
        mUserNameTv = (TextView) getView().findViewById(R.id.fragment_main_me_user_info_username);
        mTrueNameTv = (TextView) getView().findViewById(R.id.fragment_main_me_user_info_truename);
        mUnReadCountTv = (TextView) getView().findViewById(R.id.fragment_main_me_my_comment_unread_count_tv);

        mTopPart.setOnClickListener(this);
        mUserIconImg.setOnClickListener(this);
        getView().findViewById(R.id.fragment_main_me_my_favorite).setOnClickListener(this);
        getView().findViewById(R.id.fragment_main_me_my_comment).setOnClickListener(this);
        getView().findViewById(R.id.fragment_main_me_exchange_record).setOnClickListener(this);
        getView().findViewById(R.id.fragment_main_me_invite).setOnClickListener(this);
        getView().findViewById(R.id.fragment_main_me_settings).setOnClickListener(this);
    }

    private void refreshViews() {
        // The user is read again on every refresh and never cached across refreshes, so onClick
        // and the unread request see the latest login state.
        mUser = MyApplication.getInstance().getCurrentUser();

        if (mUser != null) {
            // The icon's layout params supply the decode size passed to FinalBitmap, so the layout
            // needs a fixed width and height for the icon.
            ViewGroup.LayoutParams params = mUserIconImg.getLayoutParams();
            fb.display(mUserIconImg, mUser.getIcon(), params.width, params.height, R.drawable.icon_user_white);

            mUserNameTv.setText(mUser.getUsername());
            mTrueNameTv.setText(mUser.getTruename());
            mLoginRemindTv.setVisibility(View.GONE);
            // The username is set but kept hidden; a logged-in user sees only the true name.
            mUserNameTv.setVisibility(View.GONE);
            mTrueNameTv.setVisibility(View.VISIBLE);
        } else {
            mLoginRemindTv.setVisibility(View.VISIBLE);
            mUserNameTv.setVisibility(View.GONE);
            mTrueNameTv.setVisibility(View.GONE);

            mUserIconImg.setImageResource(R.drawable.icon_user_white);
        }

        // This must run after mUser is set above, because the badge request is keyed on mUser.
        refreshReplyUnReadCount();
    }

    /**
     * 回复我的未读数
     */
    private void refreshReplyUnReadCount() {
        // Logged out: the badge is hidden and no request is sent.
        if (mUser == null) {
            mUnReadCountTv.setVisibility(View.GONE);
            return;
        }

        FinalHttp fh = new FinalHttp();
        String url = "http://api.app.example/?m=news&a=count_unread_follow&user_id=" + mUser.getUserId();
        ZxnewsLog.d(TAG, "refreshReplyUnReadCount url = " + url);

        fh.get(url, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "refreshReplyUnReadCount onStart");
            }

            @Override
            public void onSuccess(Object response) {
                String content = response.toString();
                ZxnewsLog.d(TAG, "refreshReplyUnReadCount onSuccess content = " + content);

                // mUser may have been cleared by a later refresh while this request was in flight;
                // the late response is then dropped and leaves the badge hidden.
                if (mUser == null) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(content);

                    // A non-success status hides the badge. A JSON error leaves the badge as it
                    // was.
                    if (jsonObject.getString("status").equals("success")) {
                        int unReadCount = jsonObject.getInt("count");

                        if (unReadCount > 0) {
                            mUnReadCountTv.setVisibility(View.VISIBLE);
                            mUnReadCountTv.setText(unReadCount + "");
                        } else {
                            mUnReadCountTv.setVisibility(View.GONE);
                        }
                    } else {
                        mUnReadCountTv.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // A failed request leaves the badge as it was.
                ZxnewsLog.d(TAG, "refreshReplyUnReadCount onFailure strMsg = " + strMsg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();

        switch (v.getId()) {
            case R.id.fragment_main_me_top_part:
            case R.id.fragment_main_me_user_info_icon:
                // The top part and the icon open login when logged out and the profile when logged
                // in, each under its own request code.
                if (mUser == null) {
                    intent.setClass(mActivity, LoginActivity.class);
                    mActivity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
                } else {
                    intent.setClass(mActivity, UserDetailActivity.class);
                    mActivity.startActivityForResult(intent, REQUEST_CODE_USER_DETAIL);
                }
                break;
            // Favorites open without a login check.
            case R.id.fragment_main_me_my_favorite:
                intent.setClass(mActivity, MyFavoriteActivity.class);
                mActivity.startActivity(intent);
                break;
            case R.id.fragment_main_me_my_comment:
                // checkLogin also updates mUser, and it opens login itself when nobody is logged
                // in.
                if (checkLogin()) {
                    intent.setClass(mActivity, MyCommentActivity.class);
                    mActivity.startActivityForResult(intent, REQUEST_CODE_MY_COMMENT);
                }
                break;
            case R.id.fragment_main_me_exchange_record:
                if (checkLogin()) {
                    intent.setClass(mActivity, ExchangeRecordActivity.class);
                    mActivity.startActivity(intent);
                }
                break;
            case R.id.fragment_main_me_invite:
                if (checkLogin()) {
                    intent.setClass(mActivity, InviteUrlActivity.class);
                    mActivity.startActivity(intent);
                }
                break;
            case R.id.fragment_main_me_settings:
                intent.setClass(mActivity, SettingsActivity.class);
                // Settings reuses the login request code, so a RESULT_OK from it (for example
                // after logout) refreshes this page.
                mActivity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
                break;
            default:
                break;
        }
    }

    /**
     * 未登录时打开登录页
     */
    private boolean checkLogin() {
        // This updates the field rather than a local, so it also corrects a stale mUser.
        mUser = MyApplication.getInstance().getCurrentUser();

        if (mUser == null) {
            Intent intent = new Intent(mActivity, LoginActivity.class);
            mActivity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
            return false;
        }

        return true;
    }

    /**
     * This is a no-op until the views are bound.
     */
    public void refreshUserLoginStatus() {
        if (mHasInit) {
            refreshViews();
        }
    }

    public void doActivityResult(int requestCode, int resultCode, Intent data) {
        // Canceled results and results that arrive before the views exist change nothing.
        if (!mHasInit || resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
            case REQUEST_CODE_USER_DETAIL:
            case REQUEST_CODE_MY_COMMENT:
                refreshViews();
                break;
            default:
                break;
        }
    }
}
