/*
 * Lets the user type feedback and submits it to the server as a single content field, with no user
 * id attached. Blank input is rejected locally; otherwise a progress dialog stays up until the
 * request succeeds or fails. The server's message is shown whenever the response has both msg and
 * status, and the screen closes only when the status is success.
 */
package com.lanrotro.zxnews.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "FeedbackActivity";
    
    private EditText mEditTv;
    private Button mSummitBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarText(R.string.feedback);
        hideTitleRightFirstBtn(true);
        hideTitleRightSecondBtn(true);
        
        addContentView(R.layout.activity_feedback);

        initViews();
    }

    private void initViews() {
        mEditTv = (EditText) findViewById(R.id.activity_feedback_edit);
        mSummitBtn = (Button) findViewById(R.id.activity_feedback_summit_btn);
        mSummitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_feedback_summit_btn:
                summitFeedBack();
                break;

            default:
                break;
        }

    }

    private void summitFeedBack(){
        String strContent = mEditTv.getText().toString();
        // Text that Global.isEmpty rejects stops here with a prompt, and no request is sent.
        if (Global.isEmpty(strContent)) {
            Toast.makeText(this, R.string.pls_input_feedback, Toast.LENGTH_SHORT).show();
            return ;
        }
        FinalHttp fh = new FinalHttp();
        String url = "http://api.news.example/?m=index&a=feedback";
        AjaxParams params = new AjaxParams();
        params.put("content", strContent);
        
        fh.post(url, params, new AjaxCallBack<Object>() {
            public void onStart() {
                ZxnewsLog.d(TAG, "summitFeedBack onStart");
                // The dialog is closed in both onSuccess and onFailure, so either outcome
                // dismisses it.
                showProgressDialog(null, "提交中，请稍候...", false);
            };
            public void onSuccess(Object t) {
                String content = t.toString();
                ZxnewsLog.d(TAG, "summitFeedBack onSuccess content = " + content);
                closeProgress();
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    String msg = jsonObject.getString("msg");
                    String status = jsonObject.getString("status");
                    // The message is shown for either status. On any status other than success,
                    // the screen stays open with the typed text kept so the user can resubmit.
                    Toast.makeText(FeedbackActivity.this, msg, Toast.LENGTH_SHORT).show();
                    if (status.equals("success")) {
                        finish();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A response that is not JSON, or lacks msg or status, lands here, and the
                    // screen stays open.
                    Toast.makeText(FeedbackActivity.this, "数据格式解析错误，请联系客服", Toast.LENGTH_SHORT).show();
                }
            };
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "summitFeedBack onFailure strMsg = " + strMsg);
                closeProgress();
                // On a network or HTTP failure, the text stays in the field for a retry.
                Toast.makeText(FeedbackActivity.this, "提交失败，请重试！", Toast.LENGTH_SHORT).show();
            };
        });
    }
}
