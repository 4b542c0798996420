/*
 * Shows the current user's invite link as text and as a 2D code image, and lets the user share it,
 * send it by SMS or open it in a web view. loadData posts the user's id and tokey to the server
 * and stores the returned link in mInviteUrl. The rest runs as a chain of mHandler messages:
 * LOAD_LOGO_ICON_BITMAP starts a worker thread that decodes the launcher icon,
 * CREATE_2D_CODE_BITMAP builds the code image on the main thread, and UPDATE_CONTENT_UI fills the
 * text view and reveals the content. The share, SMS and open actions all read mInviteUrl, so they
 * see an empty string until a load has succeeded.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Share.ShareInfo;
import com.lanrotro.zxnews.Share.ShareManager;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.SavePhotoDialog;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe 邀请好友注册
 */
public class InviteUrlActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "InviteUrlActivity";

    /**
     * Steps of the loading chain, in the order they run; each step's handler work sends the next
     * code.
     */
    private static final int LOAD_LOGO_ICON_BITMAP = 0;
    private static final int CREATE_2D_CODE_BITMAP = 1;
    private static final int UPDATE_CONTENT_UI = 2;

    private Button mShareBtn;
    private Button mSendSMSBtn;
    private TextView mInviteUrlTv;
    private Button mOpenInviteBtn;
    private ImageView m2dCodeImg;

    private UserEntity user;
    /**
     * Starts empty rather than null, so openInviteUrl's length check does nothing before a link
     * has been loaded.
     */
    private String mInviteUrl = "";
    private String mLogoIconUrl = null;
    /**
     * Written on the worker thread and read in create2dCodeBitmap on the main thread; the
     * CREATE_2D_CODE_BITMAP message is sent after the write, so the read comes after it.
     */
    private Bitmap mLogoIconBitmap = null;

    private ShareManager mShareManager;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before init so that onClickShare and onActivityResult find it set.
        mShareManager = new ShareManager(this);
        init();
    }

    private void init() {
        addContentView(R.layout.activity_invite_url);
        setTitleBarText("邀请好友加入");

        // loadData reads the id and tokey from this without a null check, so this screen expects a
        // logged-in user.
        user = MyApplication.getInstance().getCurrentUser();

        mInviteUrlTv = (TextView) findViewById(R.id.activity_me_invite_url_tv);
        mShareBtn = (Button) findViewById(R.id.activity_me_invite_url_share_btn);
        mSendSMSBtn = (Button) findViewById(R.id.activity_me_invite_url_send_sms_btn);
        m2dCodeImg = (ImageView) findViewById(R.id.activity_me_invite_url_2d_code_img);
        mOpenInviteBtn = (Button) findViewById(R.id.activity_me_invite_url_open_btn);

        mShareBtn.setOnClickListener(this);
        mSendSMSBtn.setOnClickListener(this);
        mOpenInviteBtn.setOnClickListener(this);

        loadData();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.activity_me_invite_url_share_btn:
            onClickShare();
            break;
            case R.id.activity_me_invite_url_send_sms_btn:
            sendSMS();
            break;
            case R.id.activity_me_invite_url_open_btn:
            openInviteUrl();
            break;
        }
    }

    /**
     * Builds the share content from whatever mInviteUrl holds at click time, plus the launcher
     * icon as the image.
     */
    public void onClickShare() {
        if (mShareManager != null) {
            ShareInfo shareInfo = new ShareInfo();
            shareInfo.setTitle("邀请好友加入");
            shareInfo.setContent("邀请您立即加入！100万直销精英与您在一起");
            shareInfo.setUrl(mInviteUrl);
            shareInfo.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));

            mShareManager.OpenShareBoard(shareInfo);
        }
    }

    private void sendSMS() {
        // An "smsto:" URI with no number opens the SMS app with no recipient, and the invite text
        // plus link are prefilled through the sms_body extra.
        Uri smsToUri = Uri.parse("smsto:");
        Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", "邀请您立即加入！100万直销精英与您在一起:" + mInviteUrl);
        startActivity(intent);
    }

    private void openInviteUrl() {
        // The trim means a link made only of spaces is treated as missing, and no web view is
        // opened.
        if (mInviteUrl != null && mInviteUrl.trim().length() > 0) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", "邀请注册");
            intent.putExtra("url", mInviteUrl);
            startActivity(intent);
        }
    }

    /**
     * On a network failure it shows the fail view, whose reload button calls loadData again
     * through onReloadButtonClick. A reply without valid JSON instead shows a toast and closes the
     * activity.
     */
    private void loadData() {
        FinalHttp fh = new FinalHttp();
        String url = "https://api.news.m.example/?m=user&a=user_detail";
        AjaxParams params = new AjaxParams();
        params.put("user_id", "" + user.getUserId());
        params.put("tokey", user.getTokey());

        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "loadData onStart");
                showLoadingView();
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // The server value U is stored as U + "?from=zxxw". A missing yaoqing_url key
                    // throws JSONException and ends in the catch below.
                    mInviteUrl = jsonObject.getString("yaoqing_url") + "?from=zxxw";
                    // Hands control to mHandler, which starts the icon thread and then the code
                    // image step.
                    mHandler.sendEmptyMessage(LOAD_LOGO_ICON_BITMAP);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(InviteUrlActivity.this, "数据格式错误，请稍候重试。", Toast.LENGTH_SHORT).show();
                    InviteUrlActivity.this.finish();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);
                showLoadFailView();
            }
        });
    }

    @Override
    public void onReloadButtonClick() {
        loadData();
    }

    /**
     * Created during activity construction on the main thread, so its messages and every step of
     * the chain run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case LOAD_LOGO_ICON_BITMAP:
                loadLogoIconBitmapThread.start();
                break;
                case CREATE_2D_CODE_BITMAP:
                create2dCodeBitmap();
                break;
                case UPDATE_CONTENT_UI:
                updateContentUI();
                break;
            }
        }
    };

    /**
     * Decodes the icon off the main thread, then posts the next step back to mHandler rather than
     * touching views here.
     */
    private Thread loadLogoIconBitmapThread = new Thread(new Runnable() {
        @Override
        public void run() {
            ZxnewsLog.d(TAG, "In loadLogoIconBitmapThread run");

            mLogoIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
            mHandler.sendEmptyMessage(CREATE_2D_CODE_BITMAP);
        }
    });

    private void create2dCodeBitmap() {
        ZxnewsLog.d(TAG, "In create2dCodeBitmap");
        final String url = mInviteUrl;
        Bitmap bp = null;
        // With an icon, Global.createBitmap draws the code with it. Otherwise Global.Create2DCode
        // makes a plain 400 by 400 code.
        if (mLogoIconBitmap != null) {
            bp = Global.createBitmap(url, mLogoIconBitmap);
        } else {
            bp = Global.Create2DCode(url, 400, 400);
        }
        m2dCodeImg.setImageBitmap(bp);

        // Final copies let the long-click listener keep the bitmap and the URL as they were when
        // the image was built.
        final Bitmap bitmap = bp;

        m2dCodeImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                // The dialog reports the chosen action as a string. "copy" puts the URL on the
                // clipboard, "save" writes the bitmap, and "dismiss" or any other value does
                // nothing.
                new SavePhotoDialog(InviteUrlActivity.this, new SavePhotoDialog.OnCustomDialogListener() {
                    @Override
                    public void back(String types) {
                        if (types.equals("copy")) {
                            Global.clipBoard(InviteUrlActivity.this, url);
                        } else if (types.equals("save")) {
                            Global.writeBitmap(InviteUrlActivity.this, bitmap, true);
                        } else if (types.equals("dismiss")) {
                        }
                    }
                }).show();

                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });

        mHandler.sendEmptyMessage(UPDATE_CONTENT_UI);
    }

    private void updateContentUI() {
        ZxnewsLog.d(TAG, "In updateContentUI");

        mInviteUrlTv.setText(mInviteUrl);
        // The loading view is replaced only now, after both the code image and the link text are
        // set.
        showContentView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so that share flows which return through activity results can finish.
        if (mShareManager != null) {
            mShareManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}
