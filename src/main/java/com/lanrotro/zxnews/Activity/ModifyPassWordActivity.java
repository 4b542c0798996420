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
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码Activity
 */
public class ModifyPassWordActivity extends BaseActivity implements View.OnClickListener
{
    public static final String TAG = "ModifyPassWordActivity";
    private static final int MSG_ID_MODIFY_SUCCESS = 0;
    private UserEntity mUser;
    private Button mSummitBtn;
    private EditText mOldPasswordEditTv;
    private EditText mNewPasswordEditTv;
    private EditText mConfirmNewPasswordEditTv;
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case  MSG_ID_MODIFY_SUCCESS:
                    {
                        MyApplication.getInstance().exit();
                        Intent intent = new Intent();
                        intent.setClass(ModifyPassWordActivity.this, LoginActivity.class);
                        ModifyPassWordActivity.this.startActivityForResult(intent, 5000);
                    }
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitleBarText("修改密码");
        addContentView(R.layout.activity_modify_password);
        mUser = MyApplication.getInstance().getCurrentUser();
        initViews();
    }

    /**
     * 初始化控件
     */
    private void initViews()
    {
        mOldPasswordEditTv = (EditText)findViewById(R.id.activity_modify_password_old_edit);
        mNewPasswordEditTv = (EditText)findViewById(R.id.activity_modify_password_new_edit);
        mConfirmNewPasswordEditTv = (EditText)findViewById(R.id.activity_modify_password_confirm_new_edit);
        mSummitBtn = (Button)findViewById(R.id.activity_modify_password_summit_btn);
        mSummitBtn.setOnClickListener(this);
    }

    /**
     * 提交
     */
    private void summit()
    {
        if(mUser == null)
        {
            Toast.makeText(this,"用户数据异常，请重新登录！",Toast.LENGTH_SHORT).show();
            return;
        }

        String strOldPwd = mOldPasswordEditTv.getText().toString();
        if(Global.isEmpty(strOldPwd))
        {
            Toast.makeText(this,"请输入原来的密码！",Toast.LENGTH_SHORT).show();
            return;
        }

        String strNewPwd = mNewPasswordEditTv.getText().toString();
        if(Global.isEmpty(strNewPwd))
        {
            Toast.makeText(this,"请输入新的密码！",Toast.LENGTH_SHORT).show();
            return;
        }

        String strConfirmNewPwd = mConfirmNewPasswordEditTv.getText().toString();

        if(Global.isEmpty(strConfirmNewPwd))
        {
            Toast.makeText(this,"请确认新的密码！",Toast.LENGTH_SHORT).show();
            return;
        }

        if(!strNewPwd.equals(strConfirmNewPwd))
        {
            Toast.makeText(this,"两次输入的密码不一致，请重新输入！",Toast.LENGTH_SHORT).show();
            return;
        }

        FinalHttp fh = new FinalHttp();
        String url = "https://api.app.example/?m=user&a=update_pass";
        AjaxParams params = new AjaxParams();
        params.put("user_id","" + mUser.getUserId());
        params.put("tokey",mUser.getTokey());
        params.put("pass",strOldPwd);
        params.put("new_pass",strNewPwd);
        params.put("confirm_pass",strConfirmNewPwd);

        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "summit onStart");
                showProgressDialog(null, "提交中，请稍候...", false);
            }

            @Override
            public void onSuccess(Object response) {
                String content = response.toString();
                ZxnewsLog.d(TAG, "summit onSuccess content = " + content);
                closeProgress();
                try{

                    JSONObject jsonObject = new JSONObject(content);
                    String status = jsonObject.getString("status");
                    String msg = jsonObject.getString("msg");
                    if(status.equals("success"))
                    {
                       mHandler.sendEmptyMessage(MSG_ID_MODIFY_SUCCESS);
                    }
                    Toast.makeText(ModifyPassWordActivity.this,msg,Toast.LENGTH_SHORT).show();


                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    Toast.makeText(ModifyPassWordActivity.this,"请求数据格式异常！",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "summit onFailure strMsg = " + strMsg);
                Toast.makeText(ModifyPassWordActivity.this,"提交失败请稍候重试！",Toast.LENGTH_SHORT).show();
                closeProgress();
            }
        });
    }

    /**
     * 处理点击事件
     *
     * @param v
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.activity_modify_password_summit_btn:
                summit();
                break;
        }
    }
}
