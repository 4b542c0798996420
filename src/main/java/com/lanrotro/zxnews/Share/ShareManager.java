/*
 * Shares a ShareInfo through an ACTION_SEND intent, started either from a full-screen bottom popup
 * board or from the shareTo methods. Any bitmap is first written as a JPEG to the external cache
 * and attached as a stream. The text joins the title, content and link. If the chosen package can
 * handle the intent, the intent goes straight to it; otherwise a system chooser opens. The
 * activity is started with REQUEST_SHARE, so the host must pass its onActivityResult calls here
 * for the score-refresh broadcast to happen.
 */
package com.lanrotro.zxnews.Share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 分享管理：底部分享面板，各平台都交给系统的 ACTION_SEND（标题 + 内容 + 链接，有图片时带上图片）
 */
public class ShareManager implements View.OnClickListener {

    private static final String TAG = "ShareManager";

    // 分享后刷新积分
    private static final String ACTION_REFRESH_SCORE = "action_refresh_score";
    // 启动分享的请求码，不和页面里其他请求码（0、1、3000-3002、5000、5001、6000）重复
    private static final int REQUEST_SHARE = 7000;

    // 各平台应用的包名，已安装时直接交给它，否则弹出系统选择框
    private static final String PKG_WEIXIN = "com.tencent.mm";
    private static final String PKG_QQ = "com.tencent.mobileqq";
    private static final String PKG_QZONE = "com.qzone";
    private static final String PKG_SINA_WEIBO = "com.sina.weibo";
    private static final String PKG_TX_WEIBO = "com.tencent.WBlog";

    private Activity mActivity;
    /**
     * Off by default. When it is on, a successful share result sends ACTION_REFRESH_SCORE.
     */
    private boolean mEnableAfterOperation = false;
    private PopupWindow mShareBoard;
    /**
     * Saved when the board opens and read when a board button is clicked. Opening the board again
     * replaces both this and mShareImage.
     */
    private ShareInfo mShareInfo;
    private Uri mShareImage;

    public ShareManager(Activity activity) {
        mActivity = activity;
    }

    // 分享成功后是否通知刷新积分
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
        // The image is saved when the board opens, before any choice is made, so every board
        // button shares the same file.
        mShareImage = saveImage(info);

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
        // The popup fills the screen and is anchored to the bottom of the activity's decor view.
        mShareBoard.showAtLocation(mActivity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Every click closes the board first, including clicks on the background and Cancel.
        if (mShareBoard != null) {
            mShareBoard.dismiss();
            mShareBoard = null;
        }
        switch (v.getId()) {
            case R.id.btn_qq:
                share(mShareInfo, PKG_QQ, mShareImage);
                break;
            case R.id.btn_weixin:
                share(mShareInfo, PKG_WEIXIN, mShareImage);
                break;
            case R.id.btn_weixinpy:
                // btn_weixinpy builds exactly the same intent as btn_weixin.
                share(mShareInfo, PKG_WEIXIN, mShareImage);
                break;
            case R.id.btn_txwb:
                share(mShareInfo, PKG_TX_WEIBO, mShareImage);
                break;
            case R.id.btn_weibo:
                share(mShareInfo, PKG_SINA_WEIBO, mShareImage);
                break;
            case R.id.btn_email:
                // A null package always opens the chooser.
                share(mShareInfo, null, mShareImage);
                break;
            default:
                // v_bg、btn_cancel：关闭面板
                break;
        }
    }

    public void shareToWeiXin(ShareInfo info) {
        // Each direct share method saves the image again and leaves the board fields untouched.
        share(info, PKG_WEIXIN, saveImage(info));
    }

    // 微信朋友圈
    public void shareToWeiXinCircle(ShareInfo info) {
        share(info, PKG_WEIXIN, saveImage(info));
    }

    public void shareToQQ(ShareInfo info) {
        share(info, PKG_QQ, saveImage(info));
    }

    public void shareToQQZone(ShareInfo info) {
        share(info, PKG_QZONE, saveImage(info));
    }

    public void shareToSinaWeibo(ShareInfo info) {
        share(info, PKG_SINA_WEIBO, saveImage(info));
    }

    // 只处理本类启动的分享：目标应用返回成功时才算分享过，通知刷新积分；其他请求码忽略
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result counts only when it carries this class's request code, RESULT_OK, and the
        // refresh switch is on.
        if (requestCode == REQUEST_SHARE && resultCode == Activity.RESULT_OK && mEnableAfterOperation) {
            Intent refresh = new Intent(ACTION_REFRESH_SCORE);
            // Setting the package limits the broadcast to receivers in this app.
            refresh.setPackage(mActivity.getPackageName());
            mActivity.sendBroadcast(refresh);
        }
    }

    private void share(ShareInfo info, String pkg, Uri image) {
        if (info == null || mActivity == null) {
            return;
        }
        // An empty title falls back to the app name. That name then also starts the shared text.
        String title = Global.isEmpty(info.getTitle()) ? mActivity.getString(R.string.app_name) : info.getTitle();

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(image == null ? "text/plain" : "image/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, buildText(title, info.getContent(), info.getUrl()));
        if (image != null) {
            intent.putExtra(Intent.EXTRA_STREAM, image);
        }

        Intent target = intent;
        if (pkg != null) {
            intent.setPackage(pkg);
        }
        // The package is set only to test it with resolveActivity. If it is null or nothing
        // resolves, the package is cleared so the chooser lists every matching app. For example,
        // when PKG_SINA_WEIBO is not installed, the chooser opens.
        if (pkg == null || intent.resolveActivity(mActivity.getPackageManager()) == null) {
            intent.setPackage(null);
            target = Intent.createChooser(intent, "分享到");
        }
        try {
            mActivity.startActivityForResult(target, REQUEST_SHARE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mActivity, "没有可以分享的应用", Toast.LENGTH_SHORT).show();
            return;
        }
        ZxnewsLog.d(TAG, "share handed on, package = " + pkg);
    }

    // 图片（可能是WebView的截图缓存）马上存到外部缓存目录，交给分享的应用；没有图片或存不了时只分享文字
    private Uri saveImage(ShareInfo info) {
        File dir = mActivity == null ? null : mActivity.getExternalCacheDir();
        // Returning null falls back to a text-only share.
        if (info == null || info.getImageBitmap() == null || info.getImageBitmap().isRecycled() || dir == null) {
            return null;
        }
        // The file name is fixed, so each save overwrites the previous image.
        File file = new File(dir, "share.jpg");
        try {
            FileOutputStream out = new FileOutputStream(file);
            // JPEG has no alpha channel, so transparent areas of the bitmap lose their
            // transparency.
            info.getImageBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            ZxnewsLog.d(TAG, "saveImage failed: " + e);
            return null;
        }
        return Uri.fromFile(file);
    }

    // 标题 + 内容 + 链接，空的部分跳过
    private String buildText(String title, String content, String url) {
        // Content equal to the title is skipped. For example, title "A", content "A" and url "u"
        // give "A\nu".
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
