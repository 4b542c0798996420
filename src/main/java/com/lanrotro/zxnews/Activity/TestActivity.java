/*
 * Fires fixed HTTP requests from six buttons and logs what happens. onClick picks a GET or a form
 * POST by button id, and httpGet and httpPost send it asynchronously through FinalHttp. Their
 * callbacks log the start, the response body or the failure message.
 */
package com.lanrotro.zxnews.Activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestActivity extends Activity implements View.OnClickListener{
	/**
	 * Each of the six buttons maps to one case in onClick.
	 */
	Button mTestBtn1, mTestBtn2, mTestBtn3, mTestBtn4, mTestBtn5, mTestBtn6;
	String TAG = "TestActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test);
		mTestBtn1 = (Button) findViewById(R.id.test_btn1);
		mTestBtn2 = (Button) findViewById(R.id.test_btn2);
		mTestBtn3 = (Button) findViewById(R.id.test_btn3);
		mTestBtn4 = (Button) findViewById(R.id.test_btn4);
		mTestBtn5 = (Button) findViewById(R.id.test_btn5);
		mTestBtn6 = (Button) findViewById(R.id.test_btn6);

		// All buttons share this activity as listener, and onClick tells them apart by view id.
		mTestBtn1.setOnClickListener(this);
		mTestBtn2.setOnClickListener(this);
		mTestBtn3.setOnClickListener(this);
		mTestBtn4.setOnClickListener(this);
		mTestBtn5.setOnClickListener(this);
		mTestBtn6.setOnClickListener(this);
	}
	
	/**
	 * Sends params as a POST; callbacks only log, and a body that is not a JSON object prints a
	 * stack trace.
	 */
	private void httpPost(String url, AjaxParams params){
		FinalHttp fh = new FinalHttp();
		fh.post(url, params, new AjaxCallBack<Object>() {

			@Override
			public void onSuccess(Object t) {
				String content = t.toString();
				ZxnewsLog.d(TAG, "xxxx onSuccess content = " + content);

				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(content);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "xxxx onFailure strMsg = " + strMsg);
			}

			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "xxxx onStart");
			}
		});
	}
	
	/**
	 * Sends a GET whose body is parsed as a JSON array; callbacks only log.
	 */
	private void httpGet(String url){
		FinalHttp fh = new FinalHttp();
		fh.get(url,new AjaxCallBack<Object>() {
			@Override
			public void onStart() {	
				ZxnewsLog.d(TAG, "xxxx onStart ");
			}

			@Override
			public void onSuccess(Object t) {
				String content = t.toString();
				ZxnewsLog.d(TAG, "xxxx onSuccess content = " + content);

				JSONArray jsonArray = null; //存放从网上获取到的json数据
				try {
					// A body that is a JSON object rather than an array throws here and only
					// prints a stack trace.
					jsonArray = new JSONArray(content);
				}catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "xxxx onFailure strMsg = "+strMsg);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// A view id that matches no case sends no request.
		switch (v.getId())
		{
		case R.id.test_btn1:
			ZxnewsLog.d(TAG, "Btn 1 click");
			//get
			httpGet("http://content-backend.example/?m=news&a=bigdata_category");
			break;
		case R.id.test_btn2:
			ZxnewsLog.d(TAG, "Btn 2 click");
			//post
			AjaxParams params2 = new AjaxParams();
			// cid is the only form parameter; buttons 3 to 5 post to the same endpoint and differ
			// only in this value.
			params2.put("cid","34");
			httpPost("http://content-backend.example/?m=live&a=comment_list", params2);
			break;
		case R.id.test_btn3:
			ZxnewsLog.d(TAG, "Btn 3 click");
			AjaxParams params3 = new AjaxParams();
			params3.put("cid","67");
			httpPost("http://content-backend.example/?m=news&a=bigdata_list", params3);
			break;
		case R.id.test_btn4:
			ZxnewsLog.d(TAG, "Btn 4 click");
			AjaxParams params4 = new AjaxParams();
			params4.put("cid","68");
			httpPost("http://content-backend.example/?m=news&a=bigdata_list", params4);
			break;
		case R.id.test_btn5:
			ZxnewsLog.d(TAG, "Btn 5 click");
			AjaxParams params5 = new AjaxParams();
			params5.put("cid","74");
			httpPost("http://content-backend.example/?m=news&a=bigdata_list", params5);
			break;
		case R.id.test_btn6:
			ZxnewsLog.d(TAG, "Btn 6 click");
			httpGet("http://content-backend.example/?m=news&a=comment");
			break;
		}
	}
}
