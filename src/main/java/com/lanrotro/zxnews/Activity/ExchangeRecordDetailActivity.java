/*
 * Loads one exchange record, picked by the id passed in the intent, and shows its gift name, date,
 * points spent and a variable list of key/value detail rows. Tapping the info block opens the
 * gift's URL in WebViewActivity. loadData posts the request, and its callback fills the views and
 * stores mGiftUrl, which onClick later reads. A failed request, an error status or malformed JSON
 * switches to the fail view, and its reload button runs loadData again.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.ExchangeRecordInfoView;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRecordDetailActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "ExchangeRecordDetailActivity";

    private TextView mDateTv;
    private TextView mScoreTv;
    private TextView mGiftNameTv;
    private RelativeLayout mInfoLayout;
    private LinearLayout mMoreInfoLayout;

    private UserEntity mUser;
    /**
     * Empty until a detail load succeeds, so a tap on the info block before then opens
     * WebViewActivity with an empty url.
     */
    private String mGiftUrl = "";
    /**
     * Replaced in onCreate by the record_id extra, which getStringExtra returns as null when the
     * extra is absent.
     */
    private String mRecordId = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addContentView(R.layout.activity_exchange_record_detail);
        setTitleBarText("兑换详情");

        mUser = MyApplication.getInstance().getCurrentUser();
        
        mRecordId = getIntent().getStringExtra("record_id");
        ZxnewsLog.d(TAG, "In onCreate and mRecordId = " + mRecordId);

        initViews();
        loadData();
    }

    private void initViews() {
        mDateTv = (TextView) findViewById(R.id.activity_exchange_record_detail_date_tv);
        mScoreTv = (TextView) findViewById(R.id.activity_exchange_record_detail_score_tv);
        mGiftNameTv = (TextView) findViewById(R.id.activity_exchange_record_detail_info_name_tv);
        mInfoLayout = (RelativeLayout) findViewById(R.id.activity_exchange_record_detail_info_layout);
        mMoreInfoLayout = (LinearLayout) findViewById(R.id.activity_exchange_record_detail_more_info_layout);
        mInfoLayout.setOnClickListener(this);

    }

    private void loadData() {
        // Without a current user, the screen closes before any request is made.
        if (mUser == null) {
            Toast.makeText(this, "读取用户信息失败!", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        FinalHttp fh = new FinalHttp();
        String url = "https://api.news.example/?m=NewsGift&a=record_detail";
        AjaxParams params = new AjaxParams();
        params.put("uid", "" + mUser.getUserId());
        params.put("tokey", mUser.getTokey());
        // Sent exactly as received: the list screen builds this string from the row's integer id.
        params.put("id", mRecordId);
        ZxnewsLog.d(TAG, "loadData uid = " + mUser.getUserId() + " id = " + mRecordId);
        fh.post(url, params, new AjaxCallBack<Object>() {
            public void onStart() {
                ZxnewsLog.d(TAG, "loadData onStart");
                // Every load, a reload included, shows the full-screen loading view.
                showLoadingView();
            };

            public void onSuccess(Object t) {
                String content = t.toString();
                ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);
                // Restores the content before parsing. The error branches below then switch to the
                // fail view.
                showContentView();
                try {
                    JSONObject wholeJsonObject = new JSONObject(content);
                    if (wholeJsonObject.getString("status").equals("success")) {
                        JSONObject dataObject = wholeJsonObject.getJSONObject("data");
                        mGiftNameTv.setText(dataObject.getString("gift_name"));
                        mDateTv.setText(dataObject.getString("create_time"));
                        // Shown with a leading minus as points spent, so a score of 50 displays as
                        // -50.
                        mScoreTv.setText("-" + dataObject.getString("score"));
                        mGiftUrl = dataObject.getString("url");
                        JSONArray jsonArray = dataObject.getJSONArray("info_list");
                        // Rows from an earlier load are removed first, so a reload does not add
                        // them twice.
                        mMoreInfoLayout.removeAllViews();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            String key = jsonObject.getString("key");
                            String value = jsonObject.getString("value");
                            ZxnewsLog.d(TAG, "loadData onSuccess key = " + key + " value = "
                                    + value);
                            // One view per entry, added in array order. An entry missing key or
                            // value throws, which leaves the rows added so far in place while the
                            // fail view is shown.
                            ExchangeRecordInfoView infoView = new ExchangeRecordInfoView(
                                    ExchangeRecordDetailActivity.this, key, value);
                            LinearLayout.LayoutParams layoutParams =
                                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                        LinearLayout.LayoutParams.MATCH_PARENT);
                            infoView.setLayoutParams(layoutParams);
                            mMoreInfoLayout.addView(infoView);
                        }
                    } else {
                        Toast.makeText(ExchangeRecordDetailActivity.this,
                                wholeJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        showLoadFailView();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Global.showToast(ExchangeRecordDetailActivity.this, "数据异常");
                    showLoadFailView();
                }
            };

            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);
                showLoadFailView();
            };
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_exchange_record_detail_info_layout:
                Intent intent = new Intent();
                intent.setClass(this, WebViewActivity.class);
                intent.putExtra("title", "");
                intent.putExtra("url", mGiftUrl);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
    @Override
    public void onReloadButtonClick() {
        loadData();
    }

}
