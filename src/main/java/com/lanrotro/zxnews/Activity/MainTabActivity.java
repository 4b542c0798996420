package com.lanrotro.zxnews.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Fragment.MainDiscoverFragment;
import com.lanrotro.zxnews.Fragment.MainInteractionFragment;
import com.lanrotro.zxnews.Fragment.MainMeFragment;
import com.lanrotro.zxnews.Fragment.MainNewsFragment;
import com.lanrotro.zxnews.Fragment.MainReadFragment;
import com.lanrotro.zxnews.Layout.TextViewDialog;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 主Activity
 */
public class MainTabActivity extends FragmentActivity
{
    public static final String TAG = "MainTabActivity";

    private static MainTabActivity mInstance = null;

    // 新闻，阅读，发现，互动，我的
    private RelativeLayout[] mTabs;
    private Fragment[] mFragments;
    private MainNewsFragment mNewsFragment; // 新闻页
    private MainReadFragment mReadFragment; // 阅读页
    private MainDiscoverFragment mDiscoverFragment; // 发现页
    private MainInteractionFragment mInteractionFragment; // 互动页
    private MainMeFragment mMeFragment; // 我页


    // 退出程序时间戳
    private long mExitTime;
    // 当前页
    private int mCurrentTabIndex = 0;

    // 监听刷新积分的消息
    private BroadcastReceiver mRefreshScoreReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            ZxnewsLog.d(TAG,"refreshFriendReceiver onReceive");
            if(mNewsFragment != null)
            {
                mNewsFragment.refreshScore(false);
            }
        }
    };

    // 监听刷新用户登录状态
    private BroadcastReceiver mRefreshUserLoginStatusReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            ZxnewsLog.d(TAG,"mRefreshUserLoginStatusReceiver onReceive");
            if(mReadFragment != null)
            {
                mReadFragment.refreshUserLoginStatus();
            }
            if(mNewsFragment != null)
            {
                mNewsFragment.refreshUserLoginStatus();
            }
            if(mMeFragment != null)
            {
                mMeFragment.refreshUserLoginStatus();
            }
            if(mDiscoverFragment != null)
            {
                mDiscoverFragment.refreshUserLoginStatus();
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // 各页面由下面重新添加，不恢复重建前的 Fragment，以免与新页面重叠
        super.onCreate(null);
        setContentView(R.layout.activity_main_tab);
        initViews();

        mNewsFragment = new MainNewsFragment();
        mReadFragment = new MainReadFragment();
        mDiscoverFragment = new MainDiscoverFragment();
        mInteractionFragment = new MainInteractionFragment();
        mMeFragment = new MainMeFragment();
        mFragments = new Fragment[] { mNewsFragment, mReadFragment, mDiscoverFragment,mInteractionFragment, mMeFragment };
        getSupportFragmentManager().beginTransaction().add(R.id.activity_main_fragment_container, mNewsFragment).
                add(R.id.activity_main_fragment_container, mReadFragment)
                .hide(mReadFragment)
                .show(mNewsFragment).commit();

        IntentFilter itf = new IntentFilter();
        itf.addAction("action_refresh_score");
        registerReceiver(mRefreshScoreReceiver, itf);

        IntentFilter loginItf = new IntentFilter();
        loginItf.addAction("action_refresh_user_login_status");
        registerReceiver(mRefreshUserLoginStatusReceiver, loginItf);

        mInstance = this;

        // 检查版本更新
        checkVersion();
    }

    public static MainTabActivity getInstance()
    {
        return mInstance;
    }

    /**
     * 初始化控件
     */
    private void initViews()
    {
        mTabs = new RelativeLayout[5];
        mTabs[0] = (RelativeLayout) findViewById(R.id.activity_main_tab_news);
        mTabs[1] = (RelativeLayout) findViewById(R.id.activity_main_tab_read);
        mTabs[2] = (RelativeLayout) findViewById(R.id.activity_main_tab_discover);
        mTabs[3] = (RelativeLayout) findViewById(R.id.activity_main_tab_interaction);
        mTabs[4] = (RelativeLayout) findViewById(R.id.activity_main_tab_me);
        mTabs[0].setSelected(true);
    }

    /**
     * button点击事件
     *
     * @param view
     */
    public void onTabClicked(View view)
    {
        int index = 0;
        switch (view.getId())
        {

            case R.id.activity_main_tab_news:
                index = 0;
                break;
            case R.id.activity_main_tab_read:
                index = 1;
                break;
            case R.id.activity_main_tab_discover:
                index = 2;
                break;
            case R.id.activity_main_tab_interaction:
                index = 3;
                break;
            case R.id.activity_main_tab_me:
                index = 4;
                break;
        }

        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();

        // 调用当前页面的onPause()方法
        mFragments[mCurrentTabIndex].onPause();
        // 判断所点击的页面是否已加载
        if (mFragments[index].isAdded())
        {
            // 调用所点击页面的onResume()方法
            mFragments[index].onResume();
        }
        else
        {
            // 如果没有加载所点击的页面则加载
            trx.add(R.id.activity_main_fragment_container, mFragments[index]);
        }
        for (int i = 0; i < mFragments.length; i++)
        {
            if (index == i)
            {
                trx.show(mFragments[i]);
            }
            else
            {
                trx.hide(mFragments[i]);
            }
        }
        trx.commit();

        mTabs[mCurrentTabIndex].setSelected(false);
        mTabs[index].setSelected(true);
        mCurrentTabIndex = index;
    }

    /**
     * 退出程序
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean acted = true;
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                if ((System.currentTimeMillis() - mExitTime) > 2000)
                {
                    Toast.makeText(this, R.string.click_again_to_exit, Toast.LENGTH_SHORT).show();
                    mExitTime = System.currentTimeMillis();
                }
                else
                {
                    finish();
                }
                break;
            case KeyEvent.KEYCODE_MENU:

                break;
            default:
                acted = super.onKeyDown(keyCode, event);
                break;
        }
        return acted;
    }

    /**
     * 检查版本
     */
    private void checkVersion()
    {

        FinalHttp fh = new FinalHttp();
        String url = "http://api.app.example/?m=index&a=version";
        AjaxParams params = new AjaxParams();
        params.put("type","2");
        params.put("version",getString(R.string.app_version));

        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "checkVersion onStart");
            }

            @Override
            public void onSuccess(Object response) {
                String content = response.toString();
                ZxnewsLog.d(TAG, "checkVersion onSuccess content = " + content);

                try{

                    JSONObject jsonObject = new JSONObject(content);
                    String status = jsonObject.getString("status");
                    final String downLoadUrl = jsonObject.getString("url");

                    TextViewDialog textViewDialog = new TextViewDialog(MainTabActivity.this);

                    if(status.equals("new"))
                    {
                        textViewDialog.show();
                        textViewDialog.setOkBtnText("下载");
                        textViewDialog.setTitleText(jsonObject.getString("title"));
                        textViewDialog.setContentText(jsonObject.getString("content"));

                        textViewDialog.setOnTextViewDialogClickListener(new TextViewDialog.onTextViewDialogClickListener() {
                            @Override
                            public void onTextViewDialogOkClick() {

                                Uri uri = Uri.parse(downLoadUrl);
                                // 只打开 http/https 的下载地址
                                if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                                {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            }
                        });
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg)
            {
                ZxnewsLog.d(TAG, "checkVersion onFailure strMsg = " + strMsg);
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        mInstance = null;
        try
        {
            unregisterReceiver(mRefreshScoreReceiver);
            unregisterReceiver(mRefreshUserLoginStatusReceiver);
        }
        catch (Exception e)
        {

        }
        super.onDestroy();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        ZxnewsLog.d(TAG,"In onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        if(mReadFragment != null)
        {
            mReadFragment.doActivityResult(requestCode, resultCode, data);
        }

        if(mNewsFragment != null)
        {
            mNewsFragment.doActivityResult(requestCode, resultCode, data);
        }
        if(mMeFragment != null)
        {
            mMeFragment.doActivityResult(requestCode, resultCode, data);
        }
    }
}
