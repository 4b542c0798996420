/*
 * Shows the invite screen: it fetches the current user's invite title, text, link and score from
 * the server, then offers seven ways to share them. Layout and title bar come from BaseActivity,
 * and the request drives its loading, content and failure views. Every share action reads the
 * three string fields filled by a successful load; the score only updates its label.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.TwoDCodeDialog;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Share.ShareInfo;
import com.lanrotro.zxnews.Share.ShareManager;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import org.json.JSONException;
import org.json.JSONObject;

public class InviteActivity extends BaseActivity implements View.OnClickListener {
	public static final String TAG = "InviteActivity";
	private UserEntity mUser;// 用户信息

	private TextView mScoreTv;
	private TextView mDescTv;
	private LinearLayout mShareSaomiao;
	private LinearLayout mShareSms;
	private LinearLayout mSharePyq;
	private LinearLayout mShareWeixin;
	private LinearLayout mShareQQ;
	private LinearLayout mShareQQZone;
	private LinearLayout mShareSina;

	private ShareManager mShareManager;// 分享管理器

	/**
	 * These stay at their initial values until loadData succeeds, so sharing before then sends
	 * them unchanged.
	 */
	private String mStrTitle = "";
	private String mStrContent = "";
	private String mInviteUrl = "";
	private int mScore = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addContentView(R.layout.activity_invite);
		setTitleBarText("推荐给好友");
		setTitleBarBackground(R.color.title_bar_bg_green);
		setTitleLeftBtnImg(R.drawable.icon_back_white);
		setTitleBarTextColor(getResources().getColor(R.color.white));

		// Must be non-null, since loadData reads its user id and token right away.
		mUser = MyApplication.getInstance().getCurrentUser();
		mShareManager = new ShareManager(this);

		initViews();
		loadData();
	}

	private void initViews() {

		mScoreTv = (TextView) findViewById(R.id.activity_invite_score);
		mDescTv = (TextView) findViewById(R.id.activity_invite_desc);
		mShareSaomiao = (LinearLayout) findViewById(R.id.activity_invite_saomiao);
		mShareSms = (LinearLayout) findViewById(R.id.activity_invite_sms);
		mSharePyq = (LinearLayout) findViewById(R.id.activity_invite_pyq);
		mShareWeixin = (LinearLayout) findViewById(R.id.activity_invite_weixin);
		mShareQQ = (LinearLayout) findViewById(R.id.activity_invite_qq);
		mShareQQZone = (LinearLayout) findViewById(R.id.activity_invite_qqzone);
		mShareSina = (LinearLayout) findViewById(R.id.activity_invite_sina);

		// 设置后缀段色彩（最后5个字符）
		SpannableStringBuilder builder = new SpannableStringBuilder(mDescTv
				.getText().toString());
		// ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
		ForegroundColorSpan redSpan = new ForegroundColorSpan(
				getResources().getColor(R.color.orange));
		// Colors the last five characters, e.g. a 20-character text gets the span over 15–20. The
		// layout text must be at least five characters long, or the start index goes negative and
		// setSpan throws.
		builder.setSpan(redSpan,
				builder.length() - 5,
				builder.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		mDescTv.setText(builder);

		mShareSaomiao.setOnClickListener(this);
		mShareSms.setOnClickListener(this);
		mSharePyq.setOnClickListener(this);
		mShareWeixin.setOnClickListener(this);
		mShareQQ.setOnClickListener(this);
		mShareQQZone.setOnClickListener(this);
		mShareSina.setOnClickListener(this);

	}

	private void updateViews() {
		mScoreTv.setText("" + mScore);
	}

	private void loadData() {
		FinalHttp fh = new FinalHttp();
		String url = "https://api.news.example/?m=user&a=get_invited_content";
		AjaxParams params = new AjaxParams();
		params.put("user_id", "" + mUser.getUserId());
		params.put("tokey", mUser.getTokey());
		fh.post(url, params, new AjaxCallBack<Object>() {
			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "loadData onStart");
				showLoadingView();
			}

			@Override
			public void onSuccess(Object t) {
				String content = t.toString();
				ZxnewsLog.d(TAG, "loadData onSuccess content = " + content);
				// The content view is shown before parsing, even when the activity then finishes
				// because of a bad status or bad JSON.
				showContentView();
				try {
					JSONObject jsonObject = new JSONObject(content);
					// A non-success status shows the server's msg and closes the screen instead of
					// showing an empty invite.
					if (jsonObject.getString("status").equals("success")) {
						JSONObject subJsonObject = jsonObject
								.getJSONObject("data");
						mStrTitle = subJsonObject.getString("title");
						mStrContent = subJsonObject.getString("content");
						mInviteUrl = subJsonObject.getString("invited_url");
						mScore = subJsonObject.getInt("score");
						updateViews();
					} else {
						Toast.makeText(InviteActivity.this,
								jsonObject.getString("msg"), Toast.LENGTH_SHORT)
								.show();
						InviteActivity.this.finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(InviteActivity.this, "数据格式错误，请稍候重试。",
							Toast.LENGTH_SHORT).show();
					InviteActivity.this.finish();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loadData onFailure strMsg = " + strMsg);
				// Unlike a bad response, a network failure keeps the activity open with the
				// failure view, from which onReloadButtonClick retries.
				showLoadFailView();
			}
		});

	}

	@Override
	public void onReloadButtonClick() {
		// Repeats the same request, with onStart showing the loading view again.
		loadData();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_invite_saomiao:
			showSaomiaoDialog();
			break;
		case R.id.activity_invite_sms:
			sendShareSms();
			break;
		case R.id.activity_invite_pyq:
			mShareManager.shareToWeiXinCircle(getShareInfo());
			break;
		case R.id.activity_invite_weixin:
			mShareManager.shareToWeiXin(getShareInfo());
			break;
		case R.id.activity_invite_qq:
			mShareManager.shareToQQ(getShareInfo());
			break;
		case R.id.activity_invite_qqzone:
			mShareManager.shareToQQZone(getShareInfo());
			break;
		case R.id.activity_invite_sina:
			mShareManager.shareToSinaWeibo(getShareInfo());
			break;
		default:
			break;
		}

	}

	/**
	 * 功能：获取分享内容
	 */
	private ShareInfo getShareInfo() {
		// A new ShareInfo is built on each click, so it always carries the latest loaded title,
		// content and URL; the launcher icon is decoded each time.
		ShareInfo shareInfo = new ShareInfo();
		shareInfo.setImageBitmap(BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher));
		shareInfo.setTitle(mStrTitle);
		shareInfo.setContent(mStrContent);
		shareInfo.setUrl(mInviteUrl);
		return shareInfo;
	}

	private void showSaomiaoDialog() {
		TwoDCodeDialog twoDCodeDialog = new TwoDCodeDialog(InviteActivity.this,
				mInviteUrl);
		twoDCodeDialog.show();
	}

	private void sendShareSms() {
		// The smsto: URI has no recipient, so the user picks one in the composer; the sms_body
		// extra pre-fills content and link separated by a space.
		Uri smsToUri = Uri.parse("smsto:");
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", mStrContent + " " + mInviteUrl);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mShareManager != null) {
			// Every result is forwarded so the share manager can finish share flows that return
			// through this activity.
			mShareManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
