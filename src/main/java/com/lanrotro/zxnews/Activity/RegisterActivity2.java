/*
 * Second sign-up screen: it takes the phone number and captcha from the first screen's intent,
 * asks for a password twice, and when both entries match starts the third screen with all three
 * values. It makes no network call and registers with the application so it is closed together
 * with the other sign-up screens.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;

/**
 * 输入密码界面
 * 
 */
public class RegisterActivity2 extends BaseActivity implements View.OnClickListener {

    private EditText mPasswordEditTv;
    private EditText mConfirmPasswordEditTv;
    private Button mNextBtn;
    private String mMobileNum = "";
    private String mCaptchaNum = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // getStringExtra returns null when the extra is missing, replacing the "" defaults; the
        // values are forwarded unchanged.
        mMobileNum = intent.getStringExtra("mobile");
        mCaptchaNum = intent.getStringExtra("captcha");

        setTitleBarText("注册");
        addContentView(R.layout.activity_register2);
        initViews();
        // Lets the final step finish this screen along with the others after registration
        // succeeds.
        MyApplication.getInstance().addRegisterActivity(this);
    }

    private void initViews() {
        mPasswordEditTv = (EditText) findViewById(R.id.activity_register2_password_edit);
        mConfirmPasswordEditTv = (EditText) findViewById(R.id.activity_register2_confirm_password_edit);
        mNextBtn = (Button) findViewById(R.id.activity_register2_next_btn);

        mNextBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register2_next_btn:
                onNextBtnClick();
                break;
            default:
                break;
        }
    }

    private void onNextBtnClick() {
        String strPassword = mPasswordEditTv.getText().toString();
        // Checks run in order, and only the first failing one is reported.
        if (Global.isEmpty(strPassword)) {
            Toast.makeText(this, "请输入登录密码！", Toast.LENGTH_SHORT).show();
        } else {
            String strConfirmPassword = mConfirmPasswordEditTv.getText().toString();
            if (Global.isEmpty(strConfirmPassword)) {
                Toast.makeText(this, "请确认登录密码！", Toast.LENGTH_SHORT).show();
            } else {
                // String.equals is exact, so case or whitespace differences count as a mismatch.
                if (!strPassword.equals(strConfirmPassword)) {
                    Toast.makeText(this, "两次输入的密码不一致！", Toast.LENGTH_SHORT).show();
                } else {
                	//goto next in registerActivity 3 ,which is third step
                    Intent intent = new Intent();
                    intent.setClass(this, RegisterActivity3.class);
                    intent.putExtra("password", strPassword);
                    intent.putExtra("mobile", mMobileNum);
                    intent.putExtra("captcha", mCaptchaNum);
                    startActivity(intent);
                }
            }
        }
    }
}
