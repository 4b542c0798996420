/*
 * Logs a user in with a name and a password. It checks both fields, posts them to the login
 * endpoint and, on success, builds a UserEntity from the JSON reply. It stores that entity through
 * UserManager and saves the name and password in the user_info preferences. Opening the screen
 * first clears both stores, so any earlier session is dropped. The final steps go through
 * mHandler: success sets RESULT_OK, broadcasts a login-status refresh, sends the push client id
 * and finishes, while failure closes the progress dialog and shows a toast.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Manager.UserManager;
import com.lanrotro.zxnews.Push.PushUtil;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "LoginActivity";

    /**
     * Message codes for mHandler, which ends the login flow on the main thread.
     */
    private static final int MSG_ID_LOGIN_SUCCESS = 0;
    private static final int MSG_ID_LOGIN_FAILURE = 1;


    //账号
    private EditText mUserNameEditTv;
    //密码
    private EditText mPasswordEditTV;
    //登录
    private Button mLoginBtn;
    //注册
    private TextView mRegisterTv;

    private UserManager mUserManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addContentView(R.layout.activity_login);
        setTitleBarText(R.string.login);
        hideTitleRightFirstBtn(true);
        hideTitleRightSecondBtn(true);
        initViews();
        mUserManager = new UserManager(this);
        // Clearing here means that just opening this screen logs out the stored user and drops
        // saved credentials, even if the user then backs out.
        mUserManager.clear();
        SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.commit();
    }

    private void initViews(){
        mUserNameEditTv = (EditText) findViewById(R.id.activity_login_user_edit);
        mPasswordEditTV = (EditText) findViewById(R.id.activity_login_password_edit);
        mLoginBtn = (Button) findViewById(R.id.activity_login_btn);
        mRegisterTv = (TextView) findViewById(R.id.activity_login_register);

        mLoginBtn.setOnClickListener(this);
        mRegisterTv.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_login_btn: {
                Login();
                break;
            }
            case R.id.activity_login_register: {
                Intent intent = new Intent();
                intent.setClass(this, RegisterActivity.class);
                startActivity(intent);
            }
        }
    }

    private void Login() {
        final String userName = mUserNameEditTv.getText().toString();
        final String password = mPasswordEditTV.getText().toString();
        // The name is checked before the password, so only one prompt is shown at a time.
        if(Global.isEmpty(userName)) {
            Toast.makeText(this, "请输入" + getString(R.string.login_user_hint), Toast.LENGTH_SHORT).show();
        } else if(Global.isEmpty(password)) {
            Toast.makeText(this, "请输入" + getString(R.string.login_password_hint), Toast.LENGTH_SHORT).show();
        } else {
            FinalHttp fh = new FinalHttp();
            String url = "https://api.news.m.example/?m=login";
            AjaxParams params = new AjaxParams();
            params.put("username", userName);
            params.put("password", password);

            fh.post(url, params, new AjaxCallBack<Object>() {
                @Override
                public void onStart() {
                    ZxnewsLog.d(TAG, "loginServer onStart ");
                    showProgressDialog(null, "正在登陆...", false);
                }

                @Override
                public void onSuccess(Object o) {
                    String content = o.toString();
                    // The response carries the session token, so it is not logged
                    ZxnewsLog.d(TAG, "loginServer onSuccess");
                    closeProgress();
                    try {
                        JSONObject result = new JSONObject(content);
                        // Only an exact "success" status counts as a login. Any other status shows
                        // the server's msg and keeps the screen open.
                        if (result.getString("status").equals("success")) {
                            // user_id and is_mysite arrive as strings and are parsed to int.
                            Integer userId = Integer.parseInt(result.getString("user_id"));
                            UserEntity nUser = new UserEntity();

                            nUser.setUserId(userId);
                            nUser.setUsername(result.getString("username"));
                            nUser.setTokey(result.getString("tokey"));
                            nUser.setTruename(result.getString("truename"));
                            nUser.setIcon(result.getString("icon"));
                            nUser.setHomesite(result.getString("homesite"));
                            nUser.setIsMysite(Integer.parseInt(result.getString("is_mysite")));
                            nUser.setXingxiaourl(result.getString("xingxiaourl"));
                            nUser.setZhaoshangurl(result.getString("zhaoshangurl"));
                            nUser.setWmpurl(result.getString("wmpurl"));
                            nUser.setProvince(result.getString("province"));
                            nUser.setCity(result.getString("city"));
                            nUser.setJobCorp(result.getString("job_corp"));


                            // When score_status reports success, its msg replaces the default
                            // success toast. If the object is missing, JSONException sends the
                            // flow to the failure path.
                            JSONObject scoreStatusObject = result.getJSONObject("score_status");
                            if(scoreStatusObject.getString("status").equals("success")) {
                                Toast.makeText(LoginActivity.this, scoreStatusObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(LoginActivity.this, R.string.login_success, Toast.LENGTH_SHORT).show();
                            }
                            // The user and the credentials are stored before the success message
                            // is sent, so receivers of the broadcast read the new user.
                            mUserManager.add(nUser);
                            putIdAndPasswordInToSharedPreferences(userName, password);
                            mHandler.sendEmptyMessage(MSG_ID_LOGIN_SUCCESS);
                        } else {
                            Toast.makeText(LoginActivity.this, result.getString("msg"), Toast.LENGTH_SHORT).show();
                            closeProgress();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any JSON problem, such as a missing key, ends with the same generic
                        // failure toast as a network error.
                        mHandler.sendEmptyMessage(MSG_ID_LOGIN_FAILURE);
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    ZxnewsLog.d(TAG, "loginServer onFailure strMsg = " + strMsg);
                    mHandler.sendEmptyMessage(MSG_ID_LOGIN_FAILURE);
                }
            });
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_LOGIN_SUCCESS: {
                    // The result is set before finish so callers such as LiveNewsActivity get
                    // RESULT_OK and refresh.
                    setResult(RESULT_OK);
                    sendBroadcast(new Intent("action_refresh_user_login_status"));

                    // Sent after the user is stored, so it runs with the new login in place.
                    PushUtil.sendClientIdToServer();

                    finish();
                    break;
                }
                case MSG_ID_LOGIN_FAILURE: {
                    closeProgress();
                    Toast.makeText(LoginActivity.this, R.string.login_failure, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }

    };


    private void putIdAndPasswordInToSharedPreferences(String username, String password) {
        // Writes only when both values are non-empty. Login has already checked this on its only
        // call path.
        if(!Global.isEmpty(username) && !Global.isEmpty(password)) {
            SharedPreferences sharedPreferences = getSharedPreferences("user_info", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("username", username);
            editor.putString("password", password);
            editor.commit();
        }
    }



    /**
     * The refresh broadcast is sent on every destroy, including after a cancel, so listeners also
     * see the logout done in onCreate.
     */
    protected void onDestroy() {
        super.onDestroy();
        this.sendBroadcast(new Intent("action_refresh_user_login_status"));
    }
}
