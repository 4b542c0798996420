package com.lanrotro.zxnews.Share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

/**
 * 分享管理：底部分享面板，各平台都交给系统的 ACTION_SEND（text/plain：标题 + 内容 + 链接）
 */
public class ShareManager implements View.OnClickListener {

    private static final String TAG = "ShareManager";

    // 分享后刷新积分
    private static final String ACTION_REFRESH_SCORE = "action_refresh_score";

    // 各平台应用的包名，已安装时直接交给它，否则弹出系统选择框
    private static final String PKG_WEIXIN = "com.tencent.mm";
    private static final String PKG_QQ = "com.tencent.mobileqq";
    private static final String PKG_QZONE = "com.qzone";
    private static final String PKG_SINA_WEIBO = "com.sina.weibo";
    private static final String PKG_TX_WEIBO = "com.tencent.WBlog";

    private Activity mActivity;
    private boolean mEnableAfterOperation = false;
    private PopupWindow mShareBoard;
    private ShareInfo mShareInfo;

    public ShareManager(Activity activity) {
        mActivity = activity;
    }

    // 分享后是否通知刷新积分
    public void setEnableAfterOperation(boolean enable) {
        mEnableAfterOperation = enable;
    }

    // 打开底部分享面板
    public void OpenShareBoard(ShareInfo info) {
        if (info == null || mActivity == null || mActivity.isFinishing()) {
            return;
        }
        ZxnewsLog.d(TAG, "OpenShareBoard info = " + info);
        mShareInfo = info;

        View view = LayoutInflater.from(mActivity).inflate(R.layout.view_share_menu, null);
        view.findViewById(R.id.v_bg).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        view.findViewById(R.id.btn_qq).setOnClickListener(this);
        view.findViewById(R.id.btn_weixin).setOnClickListener(this);
        view.findViewById(R.id.btn_weixinpy).setOnClickListener(this);
        view.findViewById(R.id.btn_txwb).setOnClickListener(this);
        view.findViewById(R.id.btn_weibo).setOnClickListener(this);
        view.findViewById(R.id.btn_email).setOnClickListener(this);

        mShareBoard = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);
        mShareBoard.setBackgroundDrawable(new ColorDrawable(0x00000000));
        mShareBoard.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        if (mShareBoard != null) {
            mShareBoard.dismiss();
            mShareBoard = null;
        }
        switch (v.getId()) {
            case R.id.btn_qq:
                shareToQQ(mShareInfo);
                break;
            case R.id.btn_weixin:
                shareToWeiXin(mShareInfo);
                break;
            case R.id.btn_weixinpy:
                shareToWeiXinCircle(mShareInfo);
                break;
            case R.id.btn_txwb:
                share(mShareInfo, PKG_TX_WEIBO);
                break;
            case R.id.btn_weibo:
                shareToSinaWeibo(mShareInfo);
                break;
            case R.id.btn_email:
                share(mShareInfo, null);
                break;
            default:
                // v_bg、btn_cancel：关闭面板
                break;
        }
    }

    public void shareToWeiXin(ShareInfo info) {
        share(info, PKG_WEIXIN);
    }

    // 微信朋友圈
    public void shareToWeiXinCircle(ShareInfo info) {
        share(info, PKG_WEIXIN);
    }

    public void shareToQQ(ShareInfo info) {
        share(info, PKG_QQ);
    }

    public void shareToQQZone(ShareInfo info) {
        share(info, PKG_QZONE);
    }

    public void shareToSinaWeibo(ShareInfo info) {
        share(info, PKG_SINA_WEIBO);
    }

    // 不通过 startActivityForResult 启动分享，所以这里的请求码都不是本类的，忽略
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    private void share(ShareInfo info, String pkg) {
        if (info == null || mActivity == null) {
            return;
        }
        String title = Global.isEmpty(info.getTitle()) ? mActivity.getString(R.string.app_name) : info.getTitle();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, buildText(title, info.getContent(), info.getUrl()));

        Intent target = intent;
        if (pkg != null) {
            intent.setPackage(pkg);
        }
        if (pkg == null || intent.resolveActivity(mActivity.getPackageManager()) == null) {
            intent.setPackage(null);
            target = Intent.createChooser(intent, "分享到");
        }
        try {
            mActivity.startActivity(target);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, "没有可以分享的应用", Toast.LENGTH_SHORT).show();
            return;
        }
        ZxnewsLog.d(TAG, "share handed on, package = " + pkg);

        if (mEnableAfterOperation) {
            Intent refresh = new Intent(ACTION_REFRESH_SCORE);
            refresh.setPackage(mActivity.getPackageName());
            mActivity.sendBroadcast(refresh);
        }
    }

    // 标题 + 内容 + 链接，空的部分跳过
    private String buildText(String title, String content, String url) {
        StringBuilder sb = new StringBuilder(title);
        if (!Global.isEmpty(content) && !content.equals(title)) {
            sb.append('\n').append(content);
        }
        if (!Global.isEmpty(url)) {
            sb.append('\n').append(url);
        }
        return sb.toString();
    }
}
