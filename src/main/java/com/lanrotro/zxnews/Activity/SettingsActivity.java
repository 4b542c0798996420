/*
 * Runs the settings screen: it shows the cache size and the push-reminder state, and sends each
 * row tap to its own handler through a single onClick switch on the view id. The reminder state
 * lives under the key push_service_state in the zxnews preferences, with true as the default.
 * updateRemindCheckBox copies that key onto the checkbox, and toggleRemainSwitch flips it together
 * with PushManager. Logout asks for confirmation, posts a logout request and then clears local
 * user data without waiting for the reply. It also broadcasts a login-status refresh and returns
 * RESULT_OK. The version check posts the app version and shows a TextViewDialog whose content
 * depends on the returned status.
 */
package com.lanrotro.zxnews.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.CheckButton;
import com.lanrotro.zxnews.Layout.TextViewDialog;
import com.lanrotro.zxnews.Manager.FileManager;
import com.lanrotro.zxnews.Manager.UserManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;
import com.igexin.sdk.PushManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title-bar helpers and showProgressDialog/closeProgress come from BaseActivity, and this class is
 * its own click listener for every settings row.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "SettingsActivity";
    private LinearLayout mClearCacheBtn;
    private TextView mClearCacheTv;
    private LinearLayout mCheckNewVersionBtn;
    private LinearLayout mAboutAppBtn;
    private LinearLayout mStartGuideBtn;
    private LinearLayout mFeedbackBtn;
    private LinearLayout mLogoutBtn;
    private LinearLayout mRemainBtn;
    /**
     * Only shows the reminder state; taps are handled on the enclosing mRemainBtn row, which flips
     * the stored preference and then re-syncs this checkbox.
     */
    private CheckButton mRemainCheckBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarText(R.string.settings);
        hideTitleRightFirstBtn(true);
        hideTitleRightSecondBtn(true);
        // The layout must be added before initViews, since findViewById would return null for
        // every row otherwise.
        addContentView(R.layout.activity_settings);
        initViews();
        setupViews();
    }

    private void initViews() {
        setTitleBarBackground(R.color.title_bar_bg_green);
        setTitleLeftBtnImg(R.drawable.icon_back_white);
        setTitleBarTextColor(getResources().getColor(R.color.text_white));

        mClearCacheBtn = (LinearLayout)findViewById(R.id.activity_settings_clear_cache);
        mClearCacheTv = (TextView)findViewById(R.id.activity_settings_clear_cache_tv);
        mCheckNewVersionBtn = (LinearLayout)findViewById(R.id.activity_settings_check_new_version);
        mAboutAppBtn = (LinearLayout)findViewById(R.id.activity_settings_about_app);
        mStartGuideBtn = (LinearLayout)findViewById(R.id.activity_settings_start_guide);
        mFeedbackBtn = (LinearLayout)findViewById(R.id.activity_settings_feedback);
        mLogoutBtn = (LinearLayout)findViewById(R.id.activity_settings_logout);
        mRemainBtn = (LinearLayout)findViewById(R.id.activity_settings_message_remind);
        mRemainCheckBtn = (CheckButton)findViewById(R.id.activity_settings_message_remind_cb);

        //设置监听器
        mClearCacheBtn.setOnClickListener(this);
        mCheckNewVersionBtn.setOnClickListener(this);
        mAboutAppBtn.setOnClickListener(this);
        mStartGuideBtn.setOnClickListener(this);
        mFeedbackBtn.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
        mRemainBtn.setOnClickListener(this);
    }

    private void setupViews() {
        // The size string comes already formatted from FileManager and is shown as given.
        String strCacheSize = FileManager.getInstance().getCacheSize(this);
        ZxnewsLog.d(TAG, "In setupViews and strCacheSize  = " + strCacheSize);
        mClearCacheTv.setText(strCacheSize);
        updateRemindCheckBox();
    }

    @Override
    public void onClick(View v) {
        // Only the ids registered in initViews reach here, and each maps to one handler.
        switch(v.getId()) {
            case R.id.activity_settings_message_remind:
                toggleRemainSwitch();
                break;
            case R.id.activity_settings_clear_cache:
                onClickClearCache();
                break;
            case R.id.activity_settings_check_new_version:
                onClickCheckNewVersion();
                break;
            case R.id.activity_settings_about_app:
                onClickAboutApp();
                break;
            case R.id.activity_settings_start_guide:
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this, GuideActivity.class);
                startActivity(intent);
                // Finishing means the user does not return to settings when leaving the guide.
                finish();
                break;
            case R.id.activity_settings_feedback:
                onClickFeedBack();
                break;
            case R.id.activity_settings_logout:
                onClickLogout();
                break;
            default:
                break;
        }
    }

    /**
     * Reads the current state, turns push off or on accordingly, stores the opposite value and
     * refreshes the checkbox. Example: on first use the key is absent, so isTurnOn is true, push
     * is turned off, false is stored and the box becomes unchecked.
     */
    private void toggleRemainSwitch() {
        SharedPreferences sp = getSharedPreferences("zxnews", MODE_PRIVATE);
        boolean isTurnOn = sp.getBoolean("push_service_state", true);
        ZxnewsLog.d(TAG, "In toggleRemainSwitch and isTurnOn = " + isTurnOn);
        if (isTurnOn) {
            PushManager.getInstance().turnOffPush(this);
        } else {
            PushManager.getInstance().turnOnPush(this);
        }
        SharedPreferences.Editor editor = sp.edit();
        // commit writes synchronously, so the updateRemindCheckBox call below already reads the
        // new value.
        editor.putBoolean("push_service_state", isTurnOn?false:true);
        editor.commit();
        updateRemindCheckBox();
    }

    /**
     * Logout runs only from the positive button; the negative button just dismisses the dialog.
     */
    private void onClickLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("確定退出登录吗?");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                logout();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void onClickFeedBack() {
        Intent intent = new Intent();
        intent.setClass(SettingsActivity.this, FeedbackActivity.class);
        startActivity(intent);
    }

    private void onClickAboutApp() {
        Intent intent = new Intent();
        intent.setClass(this, AboutActivity.class);
        startActivity(intent);
    }

    private void onClickCheckNewVersion() {
        checkVersion();
    }

    private void onClickClearCache() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要清理缓存吗?");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                FileManager.getInstance().clearCache(SettingsActivity.this);
                // The label is set to a fixed 0B rather than recomputed from FileManager.
                mClearCacheTv.setText("0B");
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * The post is asynchronous and its callbacks only log, so the local cleanup, broadcast and
     * finish below run straight away, whatever the server answers.
     */
    private void logout() {
        FinalHttp fh = new FinalHttp();
        final String url = "http://api.news.example/?m=user&a=logout";
        AjaxParams params = new AjaxParams();
        UserEntity user = MyApplication.getInstance().getCurrentUser();
        // When no user is logged in, the request is posted without a user_id parameter.
        if (user != null) {
            params.put("user_id",user.getUserId()+"");
        }
        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "logOut onStart ");
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "logOut onSuccess content = " + content);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "logOut onFailure strMsg = " + strMsg);

            }
        });

        // Local login data is cleared in two places: the UserManager store and the whole user_info
        // preferences file.
        UserManager userManager = new UserManager(this);
        userManager.clear();
        SharedPreferences sharedPreferences=getSharedPreferences("user_info",
                MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
        Toast.makeText(this, R.string.logout_success, Toast.LENGTH_SHORT).show();
        // Receivers registered for this action can refresh their login display, and RESULT_OK
        // tells a caller that used startActivityForResult that the user logged out.
        Intent intent = new Intent("action_refresh_user_login_status");
        sendBroadcast(intent);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Posts type 2 and the version string from the app_version resource. A progress dialog is
     * shown in onStart and closed in both onSuccess and onFailure.
     */
    private void checkVersion() {
        FinalHttp fh = new FinalHttp();
        final String url = "http://api.news.example/?m=index&a=version";
        AjaxParams params = new AjaxParams();
        params.put("type","2");
        params.put("version", getString(R.string.app_version));
        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "checkVersion onStart");
                showProgressDialog(null, "检查中，请稍候...", false);
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "checkVersion onSuccess content = " + content);
                // The progress dialog is closed before parsing, so a JSONException cannot leave it
                // on screen.
                closeProgress();
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    String status = jsonObject.getString("status");
                    // url is read before the status check, so a reply without a url key goes to
                    // the catch block and no dialog is shown, even for a non-new status.
                    final String downLoadUrl = jsonObject.getString("url");
                    final TextViewDialog textViewDialog = new TextViewDialog(SettingsActivity.this);
                    textViewDialog.show();
                    // Only the status value new offers a download, using the server's title and
                    // content. Any other value shows the server's msg with a fixed title, and OK
                    // only closes the dialog.
                    if (status.equals("new")) {
                        textViewDialog.setOkBtnText("下载");
                        textViewDialog.setTitleText(jsonObject.getString("title"));
                        textViewDialog.setContentText(jsonObject.getString("content"));
                        textViewDialog.setOnTextViewDialogClickListener(new TextViewDialog.onTextViewDialogClickListener() {
                            @Override
                            public void onTextViewDialogOkClick() {
                                // Links whose scheme is not http or https are ignored, and the
                                // dialog stays open.
                                Uri uri = Uri.parse(downLoadUrl);
                                // 只打开http/https的下载链接
                                if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            }
                        });
                    } else {
                        // Only this branch passes true to setCancelBtnVisibility.
                        textViewDialog.setCancelBtnVisibility(true);
                        textViewDialog.setTitleText("检查版本");
                        textViewDialog.setContentText(jsonObject.getString("msg"));
                        textViewDialog.setOnTextViewDialogClickListener(new TextViewDialog.onTextViewDialogClickListener() {
                            @Override
                            public void onTextViewDialogOkClick() {
                                textViewDialog.dismiss();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "checkVersion onFailure strMsg = " + strMsg);
                // A network failure shows a toast and closes the progress dialog but opens no
                // version dialog.
                Toast.makeText(SettingsActivity.this, "网络连接失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                closeProgress();
            }
        });
    }

    /**
     * Mirrors the stored push state onto the checkbox, treating a missing key as on, so it matches
     * the default used in toggleRemainSwitch.
     */
    private void updateRemindCheckBox() {
        SharedPreferences sp = getSharedPreferences("zxnews", MODE_PRIVATE);
        boolean isTurnOn = sp.getBoolean("push_service_state", true);
        ZxnewsLog.d(TAG, "In updateRemindCheckBox and isTurnOn = " + isTurnOn);
        if (isTurnOn) {
            mRemainCheckBtn.setChecked(true);
        } else {
            mRemainCheckBtn.setChecked(false);
        }
    }
}
