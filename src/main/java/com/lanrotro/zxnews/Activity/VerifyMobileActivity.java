/*
 * Verifies a mobile number in two server round trips for the current user. A captcha request posts
 * the typed number and, on a "success" status, stores the returned session id and starts a
 * one-second countdown on the button through mHandler. A submit posts the user id, tokey, number,
 * captcha and that stored session id, and on "success" posts a message that returns RESULT_OK and
 * closes the screen. Both responses are parsed as JSON with "status" and "msg", and the server's
 * msg is always toasted.
 */
package com.lanrotro.zxnews.Activity;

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
 * 手机验证
 */
public class VerifyMobileActivity extends  BaseActivity implements
		View.OnClickListener
{
	public static final String TAG = "VerifyMobileActivity";
	private EditText mMobileEditTex;
	private EditText mCaptchaEditTex;
	private Button mCaptchaBtn;
	private Button mSummitBtn;

	/**
	 * Blocks new captcha requests while true; it is set by the first countdown tick, not by the
	 * click, so it only takes effect once the server has answered with success.
	 */
	private boolean mIsWaitingCaptcha = false;

	/**
	 * Keeps its initial value until a captcha response with "success" arrives, and the submit
	 * sends whatever is stored at that moment.
	 */
	private String mSessionId = "";		//获取验证码时服务器返回的会话ID

	private UserEntity mUser;

	/**
	 * Seconds still to show; reset to 120 when the countdown ends so the next run starts from the
	 * top.
	 */
	private int mCountdownSecond = 120;

	public static final int MSG_ID_COUNT_DOWN_SECOND = 0;
	public static final int MSG_ID_SUMMIT_SUCCESS = 1;
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case MSG_ID_COUNT_DOWN_SECOND:
				// Drops any pending tick first, so a second start message cannot leave two delayed
				// ticks queued and make the count fall by two each second.
				mHandler.removeMessages(MSG_ID_COUNT_DOWN_SECOND);
				
				if (mCountdownSecond > 0)
				{
					mIsWaitingCaptcha = true;
					// Pads single digits, e.g. 9 shows as "09秒" while 120 shows as "120秒".
					String strSecond = mCountdownSecond < 10 ? ("0" + mCountdownSecond) : ("" + mCountdownSecond);
					mCaptchaBtn.setText(strSecond + "秒");
					mCountdownSecond--;
					// With a start value of 120, ticks show 120 down to 01; the tick after "01秒"
					// finds the count at 0 and takes the else branch about 120 seconds after the
					// start.
					mHandler.sendEmptyMessageDelayed(MSG_ID_COUNT_DOWN_SECOND, 1000);
				}
				else
				{
					mIsWaitingCaptcha = false;
					mCountdownSecond = 120;
					mCaptchaBtn.setText("重新获取验证码");
				}
				break;

			case MSG_ID_SUMMIT_SUCCESS:							//当提交成功时，设置标志位，关闭本Activity
				setResult(RESULT_OK);
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitleBarText("手机验证");
		addContentView(R.layout.activity_verify_mobile);
		// Read once here, so a user set after creation is not seen by the submit.
		mUser = MyApplication.getInstance().getCurrentUser();
		initViews();
	}
	private void initViews()
	{
		mMobileEditTex = (EditText) findViewById(R.id.activity_verify_modify_mobile_edit_tv);
		mCaptchaEditTex = (EditText) findViewById(R.id.activity_verify_modify_captcha_edit);
		mCaptchaBtn = (Button) findViewById(R.id.activity_verify_modify_captcha_btn);
		mSummitBtn = (Button) findViewById(R.id.activity_verify_modify_summit_btn);
		
		mCaptchaBtn.setOnClickListener(this);
		mSummitBtn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.activity_verify_modify_captcha_btn:
			onCaptchaBtnClick();
			break;

		case R.id.activity_verify_modify_summit_btn:
			onSummitBtnClick();
			break;
		default:
			break;
		}
	}

	//提交，完成手机的验证
	private void onSummitBtnClick()
	{
		String strMobileNum = mMobileEditTex.getText().toString();      //获得手机号码

		if (Global.isEmpty(strMobileNum))
		{
			Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
		}
		else
		{

			String strCaptcha = mCaptchaEditTex.getText().toString();       //获得验证码

			if (Global.isEmpty(strCaptcha))
			{
				Toast.makeText(this, "请输入验证码！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				// 用户为空时不提交
				if (mUser != null)
				{
					FinalHttp finalHttp = new FinalHttp();
					String url = "https://api.news.example/?m=user&a=user_mobile_edit";
					AjaxParams params = new AjaxParams();
					params.put("user_id", "" + mUser.getUserId());
					params.put("tokey", mUser.getTokey());
					params.put("mobile", strMobileNum);
					params.put("captcha", strCaptcha);
					// Ties the captcha to the earlier request that produced this session id.
					params.put("session_id", mSessionId);
					
					finalHttp.post(url, params, new AjaxCallBack<Object>()
					{
						@Override
						public void onStart()
						{
							ZxnewsLog.d(TAG, "Summit onStart");
							showProgressDialog(null, "提交中，请稍候...", false);
						}

						@Override
						public void onSuccess(Object t)
						{
							// Trusts the callback object's string form to be the raw JSON body.
							String content = t.toString();
							ZxnewsLog.d(TAG, "Summit onSuccess content = " + content);
							closeProgress();

							try
							{
								JSONObject jsonObject = new JSONObject(content);
								// getString throws JSONException when "status" or "msg" is
								// missing, which lands in the format-error toast below.
								String status = jsonObject.getString("status");
								String msg = jsonObject.getString("msg");
								
								if(status.equals("success"))
								{
									// Finishing goes through the handler message rather than being
									// called directly here.
									mHandler.sendEmptyMessage(MSG_ID_SUMMIT_SUCCESS);
								}
								
								// Shown for both outcomes, so a rejected captcha displays the
								// server's own reason.
								Toast.makeText(VerifyMobileActivity.this, msg, Toast.LENGTH_SHORT).show();
							}
							catch (JSONException e)
							{
								e.printStackTrace();
								Toast.makeText(VerifyMobileActivity.this, "数据格式解析错误，请联系客服！", Toast.LENGTH_SHORT).show();
							}
						}

						@Override
						public void onFailure(Throwable t, int errorNo, String strMsg)
						{
							// The progress dialog from onStart must be closed on every path,
							// including failure.
							closeProgress();
							Toast.makeText(VerifyMobileActivity.this, "提交失败，请稍后重试！", Toast.LENGTH_SHORT).show();
							ZxnewsLog.d(TAG, "Summit onFailure strMsg = " + strMsg);
						}
					});
				}
			}
		}
	}

	private void onCaptchaBtnClick()
	{
		// Clicks during a running countdown are ignored silently.
		if (!mIsWaitingCaptcha)
		{
			String strMobileNum = mMobileEditTex.getText().toString();
			if (Global.isEmpty(strMobileNum))
			{
				Toast.makeText(this, "请输入手机号码！", Toast.LENGTH_SHORT).show();
			}
			else
			{
				getCaptchaFromServer(strMobileNum);
			}
		}
	}

	private void getCaptchaFromServer(String strMobileNum)
	{
		FinalHttp finalHttp = new FinalHttp();
		String url = "http://api.news.example/?m=user&a=check_mobile";
		AjaxParams params = new AjaxParams();
		params.put("mobile", strMobileNum);
		finalHttp.post(url, params, new AjaxCallBack<Object>()
		{
			@Override
			public void onStart()
			{
				ZxnewsLog.d(TAG, "getCaptchaFromServer onStart");
				showProgressDialog(null, "验证码发送中，请稍候...", false);
			}

			@Override
			public void onSuccess(Object t)
			{
				String content = t.toString();
				ZxnewsLog.d(TAG, "getCaptchaFromServer onSuccess content = " + content);
				closeProgress();

				try
				{
					JSONObject jsonObject = new JSONObject(content);
					String status = jsonObject.getString("status");
					String msg = jsonObject.getString("msg");
					
					if (status.equals("success"))
					{
						// Only saved on success; a failed request leaves the previous session id
						// in place.
						mSessionId = jsonObject.getString("session_id");
						// Starts the countdown and shows the first value at once instead of after
						// a one-second delay.
						mHandler.sendEmptyMessage(MSG_ID_COUNT_DOWN_SECOND);      //成功后立即开启计时操作
					}
					
					Toast.makeText(VerifyMobileActivity.this, msg, Toast.LENGTH_SHORT).show();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					Toast.makeText(VerifyMobileActivity.this, "发送验证码数据格式解析失败，请联系客服！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg)
			{
				ZxnewsLog.d(TAG, "getCaptchaFromServer onFailure strMsg = " + strMsg);
				// No session id is stored and no countdown starts, so the user can press the
				// button again immediately.
				closeProgress();
				Toast.makeText(VerifyMobileActivity.this, "获取验证码失败，请重试！", Toast.LENGTH_SHORT).show();
			}
		});
	}

}
