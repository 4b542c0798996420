/*
 * First of three sign-up screens: it takes a phone number, can ask the server to text a captcha to
 * it, and hands both values to the password screen. The captcha request posts the number, and a
 * "success" status starts a handler loop that shows a countdown from 120 on the send button, one
 * tick per second. While the loop runs, mIsWaitingCaptcha makes further send taps do nothing.
 * onPause cancels any pending tick and restores the counter, flag and button text. The screen
 * registers with the application so the final step can close all sign-up screens together.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册界面
 *
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "RegisterActivity";
    private Button mSendCaptchaBtn;
    private Button mNextBtn;
    private EditText mPhoneNumEditTv;
    private EditText mCaptchaEditTv;
    public final static int MSG_ID_COUNT_DOWN_SECOND = 0;
    /**
     * Only the countdown handler sets this to true, so it does not block taps while the captcha
     * request itself is still pending.
     */
    private boolean mIsWaitingCaptcha = false;
    /**
     * Seconds left to show on the button; it goes back to 120 when the countdown ends or the
     * screen pauses.
     */
    private int mCountdownSecond = 120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarText("注册");
        addContentView(R.layout.activity_register);
        initViews();
        // Registered so that finishRegisterActivities, called after a successful registration in
        // step three, also closes this screen.
        MyApplication.getInstance().addRegisterActivity(this);
    }

    private void initViews() {
        mPhoneNumEditTv = (EditText) findViewById(R.id.activity_register_phone_num_edit);
        mCaptchaEditTv = (EditText) findViewById(R.id.activity_register_captcha_edit);
        mSendCaptchaBtn = (Button) findViewById(R.id.activity_register_send_captcha_btn);
        mNextBtn = (Button) findViewById(R.id.activity_register_next_btn);

        mSendCaptchaBtn.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register_send_captcha_btn:
                onCaptchaBtnClick();
                break;
            case R.id.activity_register_next_btn:
                onNextButtonClick();
                break;

            default:
                break;
        }
    }

    /**
     * when click next button,check the mobilenum and captcha and goto register2
     * activity
     */
    private void onNextButtonClick() {
        String strMobileNum = mPhoneNumEditTv.getText().toString();
        // Only emptiness is checked here; the captcha is not verified on this screen but is
        // carried forward and sent with the final registration request.
        if (Global.isEmpty(strMobileNum)) {
            Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
        } else {
            String strCaptchaNum = mCaptchaEditTv.getText().toString();
            if (Global.isEmpty(strCaptchaNum)) {
                Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
            } else {
                // goto register2
                Intent intent = new Intent();
                intent.setClass(this, RegisterActivity2.class);
                intent.putExtra("mobile", strMobileNum);
                intent.putExtra("captcha", strCaptchaNum);
                startActivity(intent);
            }
        }
    }

    private void onCaptchaBtnClick() {
        // Taps during a running countdown are ignored silently.
        if (!mIsWaitingCaptcha) {
            String strMobileNum = mPhoneNumEditTv.getText().toString();
            if (Global.isEmpty(strMobileNum)) {
                Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
            } else {
                // sent captcha to user mobile num
                getCaptchaFromServer(strMobileNum);

            }
        }
    }

    private void getCaptchaFromServer(String mobileNum) {
        FinalHttp fh = new FinalHttp();
        String url = "http://api.news.example/?m=user&a=check_mobile";
        AjaxParams params = new AjaxParams();
        params.put("mobile", mobileNum);

        fh.post(url, params, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "getCaptchaFromServer onStart");
                showProgressDialog(null, "验证码发送中，请稍候...", false);
            }

            @Override
            public void onSuccess(Object t) {
                String content = t.toString();
                ZxnewsLog.d(TAG, "getCaptchaFromServer onSuccess content = " + content);
                // The progress dialog opened in onStart is closed on both the success and the
                // failure path.
                closeProgress();

                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // A reply without "status" or "msg" throws JSONException and ends in the
                    // parse-error toast, with no countdown.
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("msg");
                    // Only an exact "success" starts the countdown, but the server's msg is shown
                    // in every parsed case.
                    if (status.equals("success")) {
                        // captcha send success, start countdown the
                        // count second
                        mHandler.sendEmptyMessage(MSG_ID_COUNT_DOWN_SECOND);
                    }
                    Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();

                    Toast.makeText(RegisterActivity.this, "发送验证码数据格式解析失败，请联系客服！", Toast.LENGTH_SHORT)
                            .show();
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "getCaptchaFromServer onFailure strMsg = " + strMsg);
                closeProgress();

                Toast.makeText(RegisterActivity.this, "获取验证码失败，请重试！", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // clear the counting status
        mHandler.removeMessages(MSG_ID_COUNT_DOWN_SECOND);
        mCountdownSecond = 120;
        mIsWaitingCaptcha = false;
        // After a pause the button shows its initial text and a new captcha can be requested at
        // once.
        mSendCaptchaBtn.setText("获取验证码");
    }

    /**
     * Created on the thread that constructs the activity, so its messages are handled on that
     * thread's looper and can touch the views.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_COUNT_DOWN_SECOND:
                    // Dropping any queued tick first keeps a single chain running, even if a
                    // second start message arrives mid-countdown.
                    mHandler.removeMessages(MSG_ID_COUNT_DOWN_SECOND);
                    if (mCountdownSecond > 0) {
                        mIsWaitingCaptcha = true;
                        String displaySecond = "";
                        // Pads to two digits: 120 shows "120秒", 9 shows "09秒", and the last shown
                        // value is "01秒"; the tick after that finds 0 and resets.
                        if (mCountdownSecond < 10) {
                            displaySecond = "0" + mCountdownSecond;
                        } else {
                            displaySecond = "" + mCountdownSecond;
                        }
                        mSendCaptchaBtn.setText(displaySecond + "秒");
                        mCountdownSecond--;
                        mHandler.sendEmptyMessageDelayed(MSG_ID_COUNT_DOWN_SECOND, 1000);
                    } else {
                        mCountdownSecond = 120;
                        mIsWaitingCaptcha = false;
                        mSendCaptchaBtn.setText("重新获取验证码");
                    }
                    break;

                default:
                    break;
            }
        };
    };
}
