/*
 * Shows the signed-in user's contact details and lets them be edited. onCreate takes the current
 * user from MyApplication, binds five TextViews and fetches the contact record. A successful parse
 * stores the record in mUserContact and posts MSG_ID_REFRESH_VIEWS so refreshAllViews can fill the
 * views. Email, qq, weixin and weibo edits go through an EditTextDialog to updateUserDetail, which
 * posts one field to the server and, on success, posts MSG_ID_LOAD_DATA to fetch the whole record
 * again. The mobile number is changed in VerifyMobileActivity instead, and an OK result from it
 * also triggers a reload.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.EditTextDialog;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联系方式
 */
public class UserContactActivity extends BaseActivity {

    public static final String TAG = "UserContactActivity";

    /**
     * Taken once in onCreate. When it is null, no contact request is made, mUserContact is never
     * set, and every click handler does nothing.
     */
    private UserEntity mUser;
    /**
     * The last record built from a server reply, or null until the first reply arrives. Every
     * click handler checks it, so editing waits for loaded data. Each reload creates a new object
     * instead of updating the old one.
     */
    private UserContact mUserContact;

    private TextView mMobileTv;
    private TextView mEmailTv;
    private TextView mQQTv;
    private TextView mWeiXinTv;
    private TextView mWeiBoTv;

    /**
     * Matched in onActivityResult to recognise the result of the mobile verification screen.
     */
    public static final int REQUEST_CODE_VERIFY_MOBILE = 0;
    private static final int MSG_ID_REFRESH_VIEWS = 0;
    private static final int MSG_ID_LOAD_DATA = 1;
    /**
     * Both messages are sent from network callbacks. Routing them here runs view updates and
     * reloads on the thread whose looper the handler took when the activity was constructed.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ID_REFRESH_VIEWS:
                refreshAllViews();
                break;
            case MSG_ID_LOAD_DATA:
                loadData();
                break;
            default:
                break;
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarText("联系方式");
        // The layout must be attached before initViews looks up the views in it.
        addContentView(R.layout.activity_user_contact);
        // Read before loadData, because the request URL needs the user id.
        mUser = MyApplication.getInstance().getCurrentUser();
        initViews();
        loadData();
    }

    /**
     * 初始化layout
     */
    private void initViews() {
        mMobileTv = (TextView) findViewById(R.id.activity_user_contact_mobile_tv);
        mEmailTv = (TextView) findViewById(R.id.activity_user_contact_email_tv);
        mQQTv = (TextView) findViewById(R.id.activity_user_contact_qq_tv);
        mWeiXinTv = (TextView) findViewById(R.id.activity_user_contact_weixin_tv);
        mWeiBoTv = (TextView) findViewById(R.id.activity_user_contact_weibo_tv);
    }

    /**
     * 从服务端获取联系方式
     */
    private void loadData() {
        // Without a user nothing is requested, and the views keep whatever text the layout gives
        // them.
        if (mUser != null) {
            String url = "http://api.feedhost.example/?m=user&a=user_contact" + "&user_id=" + mUser.getUserId();
            FinalHttp fh = new FinalHttp();
            fh.get(url, new AjaxCallBack<Object>() {

                @Override
                public void onStart() {
                    ZxnewsLog.d(TAG, "loadData onStart ");
                }

                @Override
                public void onSuccess(Object o) {
                    String content = o.toString();
                    ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        // The fields are read one by one with getString, so a missing key stops
                        // the parse with a toast and the views are not refreshed.
                        mUserContact = new UserContact();
                        mUserContact.setMobile(jsonObject.getString("mobile"));
                        mUserContact.setEmail(jsonObject.getString("email"));
                        mUserContact.setQQ(jsonObject.getString("qq"));
                        mUserContact.setWeiXin(jsonObject.getString("weixin"));
                        mUserContact.setWeiBo(jsonObject.getString("weibo"));
                        // The refresh goes through the handler instead of touching views from the
                        // callback directly.
                        mHandler.sendEmptyMessage(MSG_ID_REFRESH_VIEWS);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(UserContactActivity.this, "数据格式解析错误，请联系客服！", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);
                    Toast.makeText(UserContactActivity.this, "获取联系方式失败，请稍候重试！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 手机号码点击事件
     * 
     * @param v
     */
    public void onMobileClick(View v) {
        ZxnewsLog.d(TAG, "In onMobileClick");
        // The mobile number is not edited inline. It goes through verification, and the returned
        // result code decides whether the record is reloaded.
        if (mUserContact != null) {
            Intent intent = new Intent();
            intent.setClass(this, VerifyMobileActivity.class);
            startActivityForResult(intent, REQUEST_CODE_VERIFY_MOBILE);
        }
    }

    /**
     * 邮箱点击事件
     * 
     * @param v
     */
    public void onEmailClick(View v) {
        ZxnewsLog.d(TAG, "In onEmailClick");
        if (mUserContact != null) {
            // The OK callback passes the typed text to updateUserDetail together with the server
            // field name; cancel does nothing. The other three editable fields follow the same
            // pattern.
            EditTextDialog editTextDialog = new EditTextDialog(this);
            editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {

                @Override
                public void onEditDialogOkClick(String str) {
                    updateUserDetail("email", str);
                }

                @Override
                public void onEditDialogCancelClick() {
                }
            });
            // The title and the prefilled value are set after show(); the prefilled text is the
            // value from the last successful load.
            editTextDialog.show();
            editTextDialog.setTitleText("修改邮箱");
            editTextDialog.setEditText(mUserContact.getEmail());
        }
    }

    /**
     * QQ点击事件
     * 
     * @param v
     */
    public void onQQClick(View v) {
        ZxnewsLog.d(TAG, "In onQQClick");
        if (mUserContact != null) {
            EditTextDialog editTextDialog = new EditTextDialog(this);
            editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {

                @Override
                public void onEditDialogOkClick(String str) {
                    // Same flow as the email dialog, with the server field name qq.
                    updateUserDetail("qq", str);
                }

                @Override
                public void onEditDialogCancelClick() {
                }
            });
            editTextDialog.show();
            editTextDialog.setTitleText("修改QQ");
            editTextDialog.setEditText(mUserContact.getQQ());
        }
    }

    /**
     * 微信点击事件
     * 
     * @param v
     */
    public void onWeiXinClick(View v) {
        ZxnewsLog.d(TAG, "In onWeiXinClick");
        if (mUserContact != null) {
            EditTextDialog editTextDialog = new EditTextDialog(this);
            editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {

                @Override
                public void onEditDialogOkClick(String str) {
                    // Same flow as the email dialog, with the server field name weixin.
                    updateUserDetail("weixin", str);
                }

                @Override
                public void onEditDialogCancelClick() {
                }
            });
            editTextDialog.show();
            editTextDialog.setTitleText("修改微信");
            editTextDialog.setEditText(mUserContact.getWeiXin());
        }
    }

    /**
     * 微博点击事件
     * 
     * @param v
     */
    public void onWeiBoClick(View v) {
        ZxnewsLog.d(TAG, "In onWeiBoClick");
        if (mUserContact != null) {
            EditTextDialog editTextDialog = new EditTextDialog(this);
            editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {

                @Override
                public void onEditDialogOkClick(String str) {
                    // Same flow as the email dialog, with the server field name weibo.
                    updateUserDetail("weibo", str);
                }

                @Override
                public void onEditDialogCancelClick() {
                }
            });
            editTextDialog.show();
            editTextDialog.setTitleText("修改微博");
            editTextDialog.setEditText(mUserContact.getWeiBo());
        }
    }

    /**
     * 跟新用户信息
     * 
     * @param field
     * @param value
     */
    private void updateUserDetail(String field, final String value) {
        ZxnewsLog.d(TAG, "updateUserDetail field = " + field + " value = " + value);
        if ((mUserContact != null) || (mUser != null)) {
            FinalHttp fh = new FinalHttp();
            String url = "https://api.feedhost.example/?m=user&a=update_info";
            AjaxParams params = new AjaxParams();
            // The request carries user_id and tokey from mUser plus the field name and the new
            // value; the click handlers pass email, qq, weixin or weibo as the field.
            params.put("user_id", "" + mUser.getUserId());
            params.put("tokey", mUser.getTokey());
            params.put("field", field);
            params.put("value", value);
            fh.post(url, params, new AjaxCallBack<Object>() {

                @Override
                public void onStart() {
                    ZxnewsLog.d(TAG, "updateUserDetail onStart");
                    showProgressDialog(null, "修改中，请稍候...", false);
                }

                @Override
                public void onSuccess(Object o) {
                    String content = o.toString();
                    ZxnewsLog.d(TAG, "updateUserDetail onSuccess content = " + content);
                    // The dialog is closed before parsing, so it also disappears when the reply
                    // cannot be parsed.
                    closeProgress();
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // Only the status success triggers a reload, which fetches the whole
                        // record again instead of patching the one changed field. The server's msg
                        // is shown in both cases.
                        if (status.equals("success")) {
                            mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA);
                        }
                        Toast.makeText(UserContactActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(UserContactActivity.this, "数据格式解析错误，请联系客服", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    ZxnewsLog.d(TAG, "updateUserDetail onFailure strMsg = " + strMsg);
                    Toast.makeText(UserContactActivity.this, "修改失败，请稍后重试！", Toast.LENGTH_SHORT).show();
                    closeProgress();
                }
            });
        }
    }

    /**
     * 跟新所有界面
     */
    private void refreshAllViews() {
        ZxnewsLog.d(TAG, "In refreshAllViews");
        // Does nothing before the first successful load.
        if (mUserContact != null) {
            mMobileTv.setText(mUserContact.getMobile());
            mEmailTv.setText(mUserContact.getEmail());
            mQQTv.setText(mUserContact.getQQ());
            mWeiXinTv.setText(mUserContact.getWeiXin());
            mWeiBoTv.setText(mUserContact.getWeiBo());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The record is reloaded only when verification returns RESULT_OK for this request code; a
        // cancelled verification leaves the shown number unchanged.
        if ((resultCode == RESULT_OK) && (requestCode == REQUEST_CODE_VERIFY_MOBILE)) {
            loadData();
        }
    }

    /**
     * 用户联系方式实体类
     */
    public class UserContact {

        private String mobile;
        private String email;
        private String QQ;
        private String weiXin;
        private String weiBo;

        public String getMobile() {
            return mobile;
        }

        public void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getQQ() {
            return QQ;
        }

        public void setQQ(String qQ) {
            QQ = qQ;
        }

        public String getWeiXin() {
            return weiXin;
        }

        public void setWeiXin(String weiXin) {
            this.weiXin = weiXin;
        }

        public String getWeiBo() {
            return weiBo;
        }

        public void setWeiBo(String weiBo) {
            this.weiBo = weiBo;
        }
    }
}
