/*
 * Shows an about page by fetching JSON over HTTP, reading its "content" string and displaying it
 * in a text view. The HTTP callbacks only store the text and post a message code to mHandler,
 * whose switch picks the screen: the content on success, the failure view on a network error, or
 * closing the activity when the JSON cannot be parsed. The reload button repeats the same request.
 */
package com.lanrotro.zxnews.Activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity{

    private static final String TAG = "AboutActivity";
    /**
     * Message codes sent from the HTTP callbacks to mHandler; each one selects a single branch of
     * its switch, so the values must stay distinct.
     */
    private static final int MSG_ID_LOAD_DATA_SUCCESS = 0;
    private static final int MSG_ID_LOAD_DATA_PARSE_ERROR = 1;
    private static final int MSG_ID_LOAD_DATA_FAILURE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarText("关于直销新闻");
        hideTitleRightFirstBtn(true);
        hideTitleRightSecondBtn(true);
        addContentView(R.layout.activity_about);
        mContentTv = (TextView)findViewById(R.id.activity_about_content_tv);
        // Runs only after mContentTv is looked up, because the success path writes into it.
        loadData();
    }

    private void loadData() {
        FinalHttp fh = new FinalHttp();
        String url = "http://api.news.example/?m=index&a=about";
        fh.get(url, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "loadData onStart ");
                showLoadingView();
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);
                try {
                    JSONObject jsonObject = new JSONObject(content);
                    // getString throws JSONException when the key is missing, so a reply without
                    // "content" takes the parse-error path and closes the page.
                    mStrAboutContent = jsonObject.getString("content");
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_SUCCESS);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(AboutActivity.this, "数据格式解析错误，请联系客服", Toast.LENGTH_SHORT).show();
                    mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_PARSE_ERROR);
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);
                mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA_FAILURE);
            }
        });
    }

    @Override
    public void onReloadButtonClick() {
        loadData();
    }

    /**
     * Receives the codes from the HTTP callbacks and makes all view changes in one place;
     * mStrAboutContent is already set by the time the success code arrives.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case MSG_ID_LOAD_DATA_SUCCESS:
                    mContentTv.setText(mStrAboutContent);
                    showContentView();
                    break;
                case MSG_ID_LOAD_DATA_PARSE_ERROR:
                    finish();
                    break;
                case MSG_ID_LOAD_DATA_FAILURE:
                    showLoadFailView();
                    break;
                default:
                    break;
            }
        }
    };

    private TextView mContentTv;
    private String mStrAboutContent = "";
}
