/*
 * Shows the signed-in user's profile and lets the user edit it one field at a time. onCreate reads
 * the current user and calls loadData, which fetches the detail JSON, copies it into mUserDetail
 * and posts MSG_ID_REFRESH_ALL_VIEWS to mHandler so the views are redrawn on the UI thread. Each
 * row's click handler opens a text or single-choice dialog. The choice is then sent by
 * updateUserDetail, updateJobStatus, updateProvinceAndCity or uploadPicture, and each of these
 * posts MSG_ID_LOAD_DATA on a "success" status so the whole profile is fetched and redrawn again.
 * The selection indices mJobState, mCompany, mSex, mProvince and mCity are shared state between
 * the dialogs and the update calls, and they index straight into the three lists.
 */
package com.lanrotro.zxnews.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.IdAndNameEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.EditTextDialog;
import com.lanrotro.zxnews.Listener.OnFetchPicCompleteListener;
import com.lanrotro.zxnews.Manager.FetchPicManager;
import com.lanrotro.zxnews.Manager.UserManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Base64Coder;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the profile screen and all of its network round trips; every response is turned into UI
 * work by sending a message id to mHandler.
 */
public class UserDetailActivity extends BaseActivity {

	public static final String TAG = "UserDetailActivity";

	/**
	 * Values of mJobState; they equal job_status_id minus one, so server id 1 maps to WORKING and
	 * id 2 to ATTENTION, the same two ids refreshAllViews checks.
	 */
	private static final int JOB_STATE_WORKING = 0;

	private static final int JOB_STATE_ATTENTION = 1;

	/**
	 * Message ids handled by mHandler; network callbacks send these rather than touching dialogs
	 * or views directly.
	 */
	public static final int MSG_ID_REFRESH_ALL_VIEWS = 0;

	public static final int MSG_ID_LOAD_DATA = 1;

	public static final int MSG_ID_SHOW_COMPANY_LIST = 2;

	public static final int MSG_ID_SHOW_PROVINCE_LIST = 3;

	public static final int MSG_ID_SHOW_CITY_LIST = 4;

	private TextView mUserNameTv;

	private TextView mTrueNameTv;

	private TextView mDesignationTv;

	private TextView mJobStatusTv;

	/**
	 * Text of the second job row; whether it shows a company or an identity depends on
	 * job_status_id.
	 */
	private TextView mJobStatusExtraTv;

	private TextView mJobStatusExtraTitleTv;

	private TextView mBelongSystemTv;

	private TextView mSexTv;

	private TextView mAreaTv;

	private TextView mBbsIntroTv;

	private ImageView mIconImg;

	/**
	 * Index of the checked item in the job status dialog; -1 makes setSingleChoiceItems check
	 * nothing until loadData has set it.
	 */
	private int mJobState = -1;

	/**
	 * Position in mCompanyList chosen in the company dialog; it is read by updateJobStatus as a
	 * list index, so it is only meaningful against the list that was shown.
	 */
	private int mCompany = -1;

	/**
	 * The server's numeric sex value, used directly as the index into mSexArray and as the checked
	 * item of the sex dialog.
	 */
	private int mSex = -1;

	/**
	 * Positions in mProvinceList and mCityList; updateProvinceAndCity sends nothing while either
	 * one is still -1.
	 */
	private int mProvince = -1;

	private int mCity = -1;

	/**
	 * Holds either companies or identities, depending on mJobState when it was last fetched; each
	 * successful fetch clears it and refills it in server order.
	 */
	private List<IdAndNameEntity> mCompanyList = new ArrayList<IdAndNameEntity>();

	/**
	 * Fetched at most once while it has entries; after that, loadProvinceListFromServer reuses it
	 * and makes no request.
	 */
	private List<IdAndNameEntity> mProvinceList = new ArrayList<IdAndNameEntity>();

	/**
	 * Replaced on every city fetch, so it always belongs to the province chosen last.
	 */
	private List<IdAndNameEntity> mCityList = new ArrayList<IdAndNameEntity>();

	/**
	 * Makes the first view refresh prefetch the company list; later refreshes skip that request.
	 */
	private boolean mHasRefreshCompanyList = false;

	private String[] mSexArray;

	/**
	 * Stays null until the first detail response arrives; the text-edit handlers and the update
	 * methods do nothing while it is null.
	 */
	private UserDetail mUserDetail;

	private UserManager mUserManager;

	private FinalBitmap fb;

	/**
	 * The user taken from the application object; its id and tokey go into every update request,
	 * and it is set to null when the icon upload returns code 101.
	 */
	private UserEntity mUser;

	private FetchPicManager mFetchPicManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitleBarText(R.string.self_info);
		this.addContentView(R.layout.activity_user_detail);
		// A null user means loadData sends no request and the screen stays empty.
		mUser = MyApplication.getInstance().getCurrentUser();
		mSexArray = getResources().getStringArray(R.array.sex_array);
		fb = FinalBitmap.create(this);
		// Placeholder image that FinalBitmap shows in the icon view while the real icon loads.
		fb.configLoadingImage(R.drawable.icon_user_white);
		mFetchPicManager = new FetchPicManager(this);
		// The listener has to be set before any picture can be fetched, because it is what starts
		// uploadPicture.
		mFetchPicManager.setOnFetchPicCompleteListener(mOnFetchPicCompleteListener);
		mFetchPicManager.setCropAble(true);
		mUserManager = new UserManager(this);
		// Views are looked up before loading starts, so refreshAllViews, which runs later from the
		// handler, finds them set.
		initViews();
		loadData();
	}

	@Override
	public void onTitleLeftButtonClick() {
		ZxnewsLog.d(TAG, "onTitleLeftButtonClick");
		// Both the title bar's back button and the back key return RESULT_OK, so the caller always
		// sees an OK result.
		this.setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onBackPressed() {
		ZxnewsLog.d(TAG, "onBackPressed");
		this.setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		ZxnewsLog.d(TAG, "onDestroy");
		super.onDestroy();
	}

	/**
	 * Created as a field during activity construction, so it runs on the main thread; this is
	 * where callbacks hand off dialog and view work.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_REFRESH_ALL_VIEWS:
				refreshAllViews();
				// Only the first refresh fetches the list, with false so that no dialog pops up;
				// the list is then ready when the second job row is tapped.
				if (!mHasRefreshCompanyList) {
					loadCompanyListFromServer(false);
					mHasRefreshCompanyList = true;
				}
				break;
			case MSG_ID_LOAD_DATA:
				loadData();
				break;
			case MSG_ID_SHOW_COMPANY_LIST:
				showCompanyListDialog(false);
				break;
			case MSG_ID_SHOW_PROVINCE_LIST:
				showProvinceListDialog();
				break;
			case MSG_ID_SHOW_CITY_LIST:
				showCityListDialog();
				break;
			}
		}
	};

	/**
	 * Fetches the full profile for mUser and rebuilds mUserDetail from it; every listed key is
	 * required, because getInt and getString throw when a key is missing.
	 */
	private void loadData() {
		if (null != mUser) {
			String url = "http://news-api.example/?m=user&a=user_detail&user_id=" + mUser.getUserId();
			FinalHttp fh = new FinalHttp();
			fh.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "In loadData onStart ");
					// Uncancelable progress dialog; both onSuccess and onFailure close it.
					showProgressDialog(null, "数据加载中，请稍候", false);
				}

				@Override
				public void onSuccess(Object o) {
					String content = o.toString();
					ZxnewsLog.d(TAG, "In loadData onSuccess content = " + o.toString());
					closeProgress();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// mUserDetail is replaced before the fields are read, so a JSONException
						// part way through leaves a partly filled object in place, and no refresh
						// message is sent.
						mUserDetail = new UserDetail();
						mUserDetail.setUserId(jsonObject.getInt("user_id"));
						mUserDetail.setUserName(jsonObject.getString("username"));
						mUserDetail.setTrueName(jsonObject.getString("truename"));
						mUserDetail.setSex(jsonObject.getInt("sex"));
						mUserDetail.setMobile(jsonObject.getString("mobile"));
						mUserDetail.setJobStatus(jsonObject.getString("job_status"));
						mUserDetail.setJobCrop(jsonObject.getString("job_corp"));
						mUserDetail.setAuthor(jsonObject.getInt("author"));
						mUserDetail.setIconUrl(jsonObject.getString("icon"));
						mUserDetail.setDesignation(jsonObject.getString("designation"));
						mUserDetail.setSystemTitle(jsonObject.getString("system_title"));
						mUserDetail.setDate(jsonObject.getString("date"));
						mUserDetail.setProvince(jsonObject.getString("province"));
						mUserDetail.setCity(jsonObject.getString("city"));
						mUserDetail.setCompanyId(jsonObject.getInt("company_id"));
						mUserDetail.setLevel(jsonObject.getString("level"));
						mUserDetail.setBbsIntro(jsonObject.getString("bbs_intro"));
						mUserDetail.setCompanyName(jsonObject.getString("company_name"));
						mUserDetail.setJobStatusId(jsonObject.getInt("job_status_id"));
						mUserDetail.setJobIdentity(jsonObject.getString("job_identity"));

						// job_status_id starts at 1, the choice dialog index at 0
						mJobState = jsonObject.getInt("job_status_id") - 1;
						// The raw value is kept; for example sex 1 checks the second entry of the
						// sex dialog.
						mSex = jsonObject.getInt("sex");

						// The true name is copied into the locally stored user only when it is
						// non-empty and differs; if the icon URL also differs, updateUser runs a
						// second time below.
						if (null != mUserDetail.getTrueName() && mUserDetail.getTrueName().length() > 0
								&& !mUserDetail.getTrueName().equals(mUser.getTruename()) && null != mUserManager) {
							mUser.setTruename(mUserDetail.getTrueName());
							mUserManager.updateUser(mUser);
						}

						if (null != mUserDetail.getIconUrl() && mUserDetail.getIconUrl().length() > 0
								&& !mUserDetail.getIconUrl().equals(mUser.getIcon()) && null != mUserManager) {
							mUser.setIcon(mUserDetail.getIconUrl());
							mUserManager.updateUser(mUser);
						}

						// The view refresh is posted to the handler instead of being done inline.
						mHandler.sendEmptyMessage(MSG_ID_REFRESH_ALL_VIEWS);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(UserDetailActivity.this, "数据格式解析失败，请联系客服！", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "In loadData onFailure strMsg = " + strMsg);
					closeProgress();
					Toast.makeText(UserDetailActivity.this, "数据请求失败，请稍候重试！", Toast.LENGTH_SHORT).show();
				}

			});
		}
	}

	private void initViews() {
		mUserNameTv = (TextView) findViewById(R.id.activity_user_detail_username_tv);
		mTrueNameTv = (TextView) findViewById(R.id.activity_user_detail_true_name_tv);
		mDesignationTv = (TextView) findViewById(R.id.activity_user_detail_designation_tv);
		mJobStatusTv = (TextView) findViewById(R.id.activity_user_detail_job_status_tv);
		mJobStatusExtraTv = (TextView) findViewById(R.id.activity_user_detail_job_status_extra_tv);
		mJobStatusExtraTitleTv = (TextView) findViewById(R.id.activity_user_detail_job_status_extra_title_tv);
		mBelongSystemTv = (TextView) findViewById(R.id.activity_user_detail_belong_system_tv);
		mSexTv = (TextView) findViewById(R.id.activity_user_detail_sex_tv);
		mAreaTv = (TextView) findViewById(R.id.activity_user_detail_area_tv);
		mBbsIntroTv = (TextView) findViewById(R.id.activity_user_detail_bbs_intro_tv);
		mIconImg = (ImageView) findViewById(R.id.activity_user_detail_icon_img);
	}

	/**
	 * Hands picture selection to FetchPicManager; the result comes back through
	 * mOnFetchPicCompleteListener.
	 */
	public void onIconImgClick(View v) {
		ZxnewsLog.d(TAG, "onIconImgClick");
		if (null != mFetchPicManager) {
			mFetchPicManager.showFetchPicDialog();
		}
	}

	/**
	 * Opens a text dialog prefilled with the current true name; OK sends the new text under field
	 * "truename", and Cancel does nothing.
	 */
	public void onTrueNameClick(View v) {
		ZxnewsLog.d(TAG, "onTrueNameClick");
		if (null != mUserDetail) {
			final EditTextDialog editTextDialog = new EditTextDialog(this);
			editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {

				@Override
				public void onEditDialogOkClick(String str) {
					updateUserDetail("truename", str);
				}

				@Override
				public void onEditDialogCancelClick() {

				}
			});
			editTextDialog.show();
			// The title and text are set after show(), not before.
			editTextDialog.setTitleText("修改姓名");
			editTextDialog.setEditText(mUserDetail.getTrueName());
		}
	}

	/**
	 * Same edit flow as the true name, but for field "designation".
	 */
	public void onDesignationClick(View v) {
		ZxnewsLog.d(TAG, "onDesignationClick");
		if (null != mUserDetail) {
			final EditTextDialog editTextDialog = new EditTextDialog(this);
			editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {

				@Override
				public void onEditDialogOkClick(String str) {
					updateUserDetail("designation", str);
				}

				@Override
				public void onEditDialogCancelClick() {

				}
			});
			editTextDialog.show();
			editTextDialog.setTitleText("修改职称");
			editTextDialog.setEditText(mUserDetail.getDesignation());
		}
	}

	public void onContactClick(View v) {
		ZxnewsLog.d(TAG, "onContactClick");
		Intent intent = new Intent();
		intent.setClass(this, UserContactActivity.class);
		startActivity(intent);
	}

	/**
	 * Changing the job state does not send anything by itself: the choice only sets mJobState and
	 * fetches the matching list, and the server is updated when an item of that list is picked.
	 */
	public void onJobStatusClick(View v) {
		ZxnewsLog.d(TAG, "onJobStatusClick");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("从业状态");
		builder.setSingleChoiceItems(getResources().getStringArray(R.array.job_state_array), mJobState,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						mJobState = which;
						// true makes the list dialog open once the fetch succeeds; for example,
						// choosing index 1 fetches the identity list and shows it with nothing
						// checked.
						loadCompanyListFromServer(true);
						dialog.dismiss();
					}
				});
		builder.show();
	}

	public void onJobStatusExtraClick(View v) {
		ZxnewsLog.d(TAG, "onJobStatusExtraClick");
		// Reopens the list that is already loaded with mCompany checked; nothing happens while
		// mCompanyList is empty.
		showCompanyListDialog(true);
	}

	/**
	 * Same edit flow, for field "system_title".
	 */
	public void onBelongSystemClick(View v) {
		ZxnewsLog.d(TAG, "onBelongSystemClick");
		if (null != mUserDetail) {
			final EditTextDialog editTextDialog = new EditTextDialog(this);
			editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {

				@Override
				public void onEditDialogOkClick(String str) {
					updateUserDetail("system_title", str);
				}

				@Override
				public void onEditDialogCancelClick() {

				}
			});
			editTextDialog.show();
			editTextDialog.setTitleText("修改所在系统");
			editTextDialog.setEditText(mUserDetail.getSystemTitle());
		}
	}

	public void onSexClick(View v) {
		ZxnewsLog.d(TAG, "onSexClick");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("修改性别");
		builder.setSingleChoiceItems(getResources().getStringArray(R.array.sex_array), mSex,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSex = which;
				// The chosen position is sent as the value, for example picking the second entry
				// sends "1".
				updateUserDetail("sex", "" + mSex);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	public void onAreaClick(View v) {
		ZxnewsLog.d(TAG, "onAreaClick");
		// First step of the province, city and location chain.
		loadProvinceListFromServer();
	}

	/**
	 * Same edit flow, for field "bbs_intro".
	 */
	public void onBbsIntroClick(View v) {
		ZxnewsLog.d(TAG, "onBbsIntroClick");
		if (null != mUserDetail) {
			final EditTextDialog editTextDialog = new EditTextDialog(this);
			editTextDialog.setOnEditDialogClickListener(new EditTextDialog.onEditDialogClickListener() {

				@Override
				public void onEditDialogOkClick(String str) {
					updateUserDetail("bbs_intro", str);
				}

				@Override
				public void onEditDialogCancelClick() {

				}
			});
			editTextDialog.show();
			editTextDialog.setTitleText("修改个性签名");
			editTextDialog.setEditText(mUserDetail.getBbsIntro());
		}
	}

	public void onPasswordClick(View v) {
		ZxnewsLog.d(TAG, "onPasswordClick");
		Intent intent = new Intent();
		intent.setClass(this, ModifyPassWordActivity.class);
		// Request code 5000 is also used for login; onActivityResult finishes this screen when
		// either child returns RESULT_OK.
		startActivityForResult(intent, 5000);
	}

	/**
	 * Fills mCompanyList from one of two endpoints chosen by mJobState: ATTENTION fetches
	 * identities, any other state fetches companies. Both responses are arrays of objects with
	 * "id" and "title".
	 */
	private void loadCompanyListFromServer(final boolean showExtraDialog) {
		String url = "http://news-api.example/?m=user&a=company_list";
		if (mJobState == JOB_STATE_ATTENTION) {
			url = "http://news-api.example/?m=user&a=identity_list";
		}
		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<Object>() {

			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "loadCompanyListFromServer onStart ");
			}

			@Override
			public void onSuccess(Object o) {
				String content = o.toString();
				ZxnewsLog.d(TAG, "loadCompanyListFromServer onSuccess content = " + content);
				try {
					JSONArray jsonArray = new JSONArray(content);
					mCompanyList.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						IdAndNameEntity company = new IdAndNameEntity();
						company.setId(jsonObject.getInt("id"));
						company.setName(jsonObject.getString("title"));
						mCompanyList.add(company);
					}
					// The dialog is shown only when it was asked for and the list is non-empty.
					if (mCompanyList.size() > 0 && showExtraDialog) {
						mHandler.sendEmptyMessage(MSG_ID_SHOW_COMPANY_LIST);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(UserDetailActivity.this, "数据格式解析错误，请联系客服", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loadCompanyListFromServer onFailure strMsg = " + strMsg);
			}

		});
	}

	/**
	 * Shows the province dialog, fetching the provinces first only if mProvinceList is still
	 * empty; entries come from "province_id" and "topic".
	 */
	private void loadProvinceListFromServer() {
		if (mProvinceList.size() > 0) {
			mHandler.sendEmptyMessage(MSG_ID_SHOW_PROVINCE_LIST);
		} else {
			String url = "http://region-api.example/?m=user&a=province";
			FinalHttp fh = new FinalHttp();
			fh.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "loadProvinceListFromServer onStart ");
					showProgressDialog(null, "正在获取省份列表...", false);
				}

				@Override
				public void onSuccess(Object o) {
					String content = o.toString();
					ZxnewsLog.d(TAG, "loadProvinceListFromServer onSuccess content = " + content);
					closeProgress();
					try {
						JSONArray jsonArray = new JSONArray(content);
						mProvinceList.clear();
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = jsonArray.getJSONObject(i);
							IdAndNameEntity province = new IdAndNameEntity();
							province.setId(jsonObject.getInt("province_id"));
							province.setName(jsonObject.getString("topic"));
							mProvinceList.add(province);
						}
						// The dialog is posted even when the array was empty.
						mHandler.sendEmptyMessage(MSG_ID_SHOW_PROVINCE_LIST);
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(UserDetailActivity.this, "数据格式解析错误，请联系客服！", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "loadProvinceListFromServer onFailure strMsg = " + strMsg);
					Toast.makeText(UserDetailActivity.this, "获取省份列表失败，请稍候重试！", Toast.LENGTH_SHORT).show();
					closeProgress();
				}
			});
		}
	}

	/**
	 * Loads the cities of one province id into mCityList, from "city_id" and "topic", then posts
	 * the city dialog.
	 */
	private void loadCityListFromService(int provinceId) {
		String url = "http://region-api.example/?m=user&a=city&province_id=" + provinceId;
		FinalHttp fh = new FinalHttp();
		fh.get(url, new AjaxCallBack<Object>() {

			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "loadCityListFromService onStart ");
				showProgressDialog(null, "正在获取城市列表...", false);
			}

			@Override
			public void onSuccess(Object o) {
				String content = o.toString();
				ZxnewsLog.d(TAG, "loadCityListFromService onSuccess content = " + content);
				closeProgress();
				try {
					JSONArray jsonArray = new JSONArray(content);
					mCityList.clear();
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						IdAndNameEntity city = new IdAndNameEntity();
						city.setId(jsonObject.getInt("city_id"));
						city.setName(jsonObject.getString("topic"));
						mCityList.add(city);
					}
					mHandler.sendEmptyMessage(MSG_ID_SHOW_CITY_LIST);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(UserDetailActivity.this, "数据格式解析错误，请联系客服！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loadCityListFromService onFailure strMsg = " + strMsg);
				Toast.makeText(UserDetailActivity.this, "获取城市列表失败，请稍候重试！", Toast.LENGTH_SHORT).show();
				closeProgress();
			}
		});
	}

	/**
	 * Sends one profile field with its new value together with the user's id and tokey. The
	 * server's "msg" is shown as a toast on both outcomes, and only a "success" status reloads the
	 * profile.
	 */
	private void updateUserDetail(String field, String value) {
		ZxnewsLog.d(TAG, "updateUserDetail field = " + field + " value = " + value);
		// Does nothing until the profile has loaded and a user is present.
		if (null != mUserDetail && null != mUser) {
			FinalHttp fh = new FinalHttp();
			String url = "https://news-api.example/?m=user&a=update_info";
			AjaxParams params = new AjaxParams();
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
					closeProgress();
					try {
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						String msg = jsonObject.getString("msg");
						if (status.equals("success")) {
							mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA);
						}
						Toast.makeText(UserDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(UserDetailActivity.this, "数据格式解析错误，请联系客服", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "updateUserDetail onFailure strMsg = " + strMsg);
					Toast.makeText(UserDetailActivity.this, "修改失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					closeProgress();
				}
			});
		}
	}

	/**
	 * Sends the list item at mCompany as the new company or identity; mJobState picks both the
	 * endpoint and the parameter names. Any other state returns without a request.
	 */
	private void updateJobStatus() {
		ZxnewsLog.d(TAG, "updateJobStatus mJobState = " + mJobState);
		if (null != mUserDetail && null != mUser) {
			FinalHttp fh = new FinalHttp();
			String url;
			AjaxParams params = new AjaxParams();
			params.put("user_id", "" + mUser.getUserId());
			params.put("tokey", mUser.getTokey());
			if (mJobState == JOB_STATE_WORKING) {
				url = "https://news-api.example/?m=user&a=update_job_corp";
				// The id and name both come from the same list entry, so mCompany must index the
				// list that the dialog was built from.
				params.put("job_corp_id", "" + mCompanyList.get(mCompany).getId());
				params.put("job_corp", mCompanyList.get(mCompany).getName());
			} else if (mJobState == JOB_STATE_ATTENTION) {
				url = "https://news-api.example/?m=user&a=update_job_identity";
				params.put("job_identity_id", "" + mCompanyList.get(mCompany).getId());
				params.put("job_identity", mCompanyList.get(mCompany).getName());
			} else {
				return;
			}

			ZxnewsLog.d(TAG, "updateJobStatus mCompany = " + mCompany);
			ZxnewsLog.d(TAG, "updateJobStatus url = " + url);
			ZxnewsLog.d(TAG, "updateJobStatus mCompanyList.get(mCompany).getId() = " + mCompanyList.get(mCompany).getId());
			ZxnewsLog.d(TAG, "updateJobStatus mCompanyList.get(mCompany).getName() = "
					+ mCompanyList.get(mCompany).getName());
			fh.post(url, params, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "updateJobStatus onStart");
					showProgressDialog(null, "修改中，请稍候...", false);
				}

				@Override
				public void onSuccess(Object o) {
					String content = o.toString();
					ZxnewsLog.d(TAG, "updateJobStatus onSuccess content = " + content);
					closeProgress();
					try {
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						String msg = jsonObject.getString("msg");
						if (status.equals("success")) {
							mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA);
						}
						Toast.makeText(UserDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(UserDetailActivity.this, "数据格式解析错误，请联系客服", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "updateJobStatus onFailure strMsg = " + strMsg);
					Toast.makeText(UserDetailActivity.this, "修改失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					closeProgress();
				}
			});
		}
	}

	/**
	 * Sends the chosen province and city ids together; this needs a loaded profile, a user, and
	 * both indices set.
	 */
	private void updateProvinceAndCity() {
		if ((null != mUserDetail && null != mUser) && mProvince >= 0 && mCity >= 0) {
			FinalHttp fh = new FinalHttp();
			String url = "https://news-api.example/?m=user&a=location";
			AjaxParams params = new AjaxParams();
			params.put("user_id", "" + mUser.getUserId());
			params.put("tokey", mUser.getTokey());
			// The indices are resolved against the current lists, so the province id is the one
			// whose cities filled mCityList.
			params.put("province_id", "" + mProvinceList.get(mProvince).getId());
			params.put("city_id", "" + mCityList.get(mCity).getId());
			fh.post(url, params, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "updateProvinceAndCity onStart");
					showProgressDialog(null, "修改中，请稍候...", false);
				}

				@Override
				public void onSuccess(Object o) {
					String content = o.toString();
					ZxnewsLog.d(TAG, "updateProvinceAndCity onSuccess content = " + content);
					closeProgress();
					try {
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						String msg = jsonObject.getString("msg");
						if (status.equals("success")) {
							mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA);
						}
						Toast.makeText(UserDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(UserDetailActivity.this, "数据格式解析错误，请联系客服", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "updateProvinceAndCity onFailure strMsg = " + strMsg);
					Toast.makeText(UserDetailActivity.this, "修改失败，请稍后重试！", Toast.LENGTH_SHORT).show();
					closeProgress();
				}
			});
		}
	}

	/**
	 * Uploads mFetchBitmap as the new icon: it is compressed to JPEG at quality 90, Base64-encoded
	 * in lines and posted as "file". Without a user, it opens the login screen instead.
	 */
	private void uploadPicture() {
		ZxnewsLog.d(TAG, "In uploadPicture");
		if (null == mUser) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivityForResult(intent, 5000);
		} else {
			// The progress dialog is opened here rather than in onStart, so it also covers the
			// compression, which happens before the request.
			showProgressDialog(null, "头像修改中，请稍候...", false);
			ZxnewsLog.d(TAG, "In uploadPicture compress begin");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			mFetchBitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			byte[] picBytes = stream.toByteArray();
			String picBase64 = new String(Base64Coder.encodeLines(picBytes));
			ZxnewsLog.d(TAG, "In uploadPicture compress finish");
			FinalHttp fh = new FinalHttp();
			String uri = "https://news-api.example/?m=index&a=upload_icon_byte";
			AjaxParams params = new AjaxParams();
			params.put("user_id", "" + mUser.getUserId());
			params.put("tokey", mUser.getTokey());
			params.put("file", picBase64);
			fh.post(uri, params, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "In uploadPicture onStart");
				}

				@Override
				public void onSuccess(Object o) {
					String content = o.toString();
					ZxnewsLog.d(TAG, "In uploadPicture onSuccess content = " + content);
					closeProgress();
					try {
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						String msg = jsonObject.getString("msg");
						// On success, no toast is shown; the reload brings in the new icon URL,
						// and loadData stores that URL in the local user.
						if (status.equals("success")) {
							mHandler.sendEmptyMessage(MSG_ID_LOAD_DATA);
						} else {
							Toast.makeText(UserDetailActivity.this, msg, Toast.LENGTH_SHORT).show();
							int code = jsonObject.getInt("code");
							// On code 101, the user is cleared and login is started with request
							// code 5000, so a successful login finishes this screen through
							// onActivityResult.
							if (code == 101) {
								mUser = null;
								Intent intent = new Intent();
								intent.setClass(UserDetailActivity.this, LoginActivity.class);
								startActivityForResult(intent, 5000);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(UserDetailActivity.this, "修改头像数据格式解析失败！", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "In uploadPicture onFailure strMsg = " + strMsg);
					Toast.makeText(UserDetailActivity.this, "上传图片失败：" + strMsg, Toast.LENGTH_SHORT).show();
					closeProgress();
				}
			});
		}
	}

	/**
	 * Copies mUserDetail into the views. The sex text is looked up in mSexArray by the numeric
	 * sex, and the area shows province and city separated by a space.
	 */
	private void refreshAllViews() {
		ZxnewsLog.d(TAG, "In refreshAllViews");
		if (null != mUserDetail) {
			mUserNameTv.setText(mUserDetail.getUserName());
			mTrueNameTv.setText(mUserDetail.getTrueName());
			mDesignationTv.setText(mUserDetail.getDesignation());
			mBelongSystemTv.setText(mUserDetail.getSystemTitle());
			mSexTv.setText(mSexArray[mUserDetail.getSex()]);
			mAreaTv.setText(mUserDetail.getProvince() + " " + mUserDetail.getCity());
			mBbsIntroTv.setText(mUserDetail.getBbsIntro());
			mJobStatusTv.setText(mUserDetail.getJobStatus());
			// job_status_id 1 shows the company and 2 shows the identity in the second job row;
			// any other id leaves that row's text as it was.
			if (mUserDetail.getJobStatusId() == 1) {
				mJobStatusExtraTitleTv.setText("从事企业");
				mJobStatusExtraTv.setText(mUserDetail.getJobCrop());
			} else if (mUserDetail.getJobStatusId() == 2) {
				mJobStatusExtraTitleTv.setText("身份状态");
				mJobStatusExtraTv.setText(mUserDetail.getJobIdentity());
			}
			ViewGroup.LayoutParams params = mIconImg.getLayoutParams();
			// The icon is decoded at the size set in the view's layout params.
			fb.display(mIconImg, mUserDetail.getIconUrl(), params.width, params.height);
		}
	}

	/**
	 * Builds the single-choice dialog from mCompanyList, titled by mJobState. A click stores the
	 * position in mCompany and sends it right away; nothing is shown while the list is empty.
	 */
	private void showCompanyListDialog(boolean directClick) {
		if (mCompanyList.size() >= 1) {
			String title;
			if (mJobState == JOB_STATE_WORKING) {
				title = "从事企业";
			} else {
				title = "身份状态";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(title);
			// A direct tap checks the current mCompany, while the handler path (after a job state
			// change) checks nothing, because the list is new.
			builder.setSingleChoiceItems(listToArray(mCompanyList), (directClick ? mCompany : -1),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							mCompany = which;
							updateJobStatus();
							dialog.dismiss();
						}
					});
			builder.show();
		}
	}

	/**
	 * Copies the names in list order, so a dialog's "which" is also a valid index into the same
	 * list.
	 */
	private String[] listToArray(List<IdAndNameEntity> list) {
		int size = list.size();
		String[] array = new String[size];
		for (int i = 0; i < list.size(); i++) {
			array[i] = list.get(i).getName();
		}
		return array;
	}

	/**
	 * A province choice stores its index and fetches that province's cities; the location is not
	 * sent until a city is picked.
	 */
	private void showProvinceListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择省份");
		builder.setSingleChoiceItems(listToArray(mProvinceList), mProvince, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mProvince = which;
				loadCityListFromService(mProvinceList.get(mProvince).getId());
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Picking a city completes the pair and sends the location right away.
	 */
	private void showCityListDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("选择城市");
		builder.setSingleChoiceItems(listToArray(mCityList), mCity, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mCity = which;
				updateProvinceAndCity();
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * Every result is forwarded to FetchPicManager first, so its picture and crop flow keeps
	 * working; then a RESULT_OK for request 5000 closes this screen with OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (null != mFetchPicManager) {
			mFetchPicManager.onActivityResult(requestCode, resultCode, data);
		}
		if (resultCode == RESULT_OK && requestCode == 5000) {
			this.setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Plain holder for the user detail response, with one field per JSON key that loadData reads.
	 */
	public class UserDetail {

		int userId;

		String userName;

		String trueName;

		int sex;

		String mobile;

		String jobStatus;

		String jobCrop;

		int author;

		String iconUrl;

		String designation;

		String systemTitle;

		String date;

		String province;

		String city;

		int companyId;

		String level;

		String bbsIntro;

		String CompanyName;

		int jobStatusId;

		String jobIdentity;

		public int getUserId() {
			return userId;
		}

		public void setUserId(int userId) {
			this.userId = userId;
		}

		public String getUserName() {
			return userName;
		}

		public void setUserName(String userName) {
			this.userName = userName;
		}

		public String getTrueName() {
			return trueName;
		}

		public void setTrueName(String trueName) {
			this.trueName = trueName;
		}

		public int getSex() {
			return sex;
		}

		public void setSex(int sex) {
			this.sex = sex;
		}

		public String getMobile() {
			return mobile;
		}

		public void setMobile(String mobile) {
			this.mobile = mobile;
		}

		public String getJobStatus() {
			return jobStatus;
		}

		public void setJobStatus(String jobStatus) {
			this.jobStatus = jobStatus;
		}

		public String getJobCrop() {
			return jobCrop;
		}

		public void setJobCrop(String jobCrop) {
			this.jobCrop = jobCrop;
		}

		public int getAuthor() {
			return author;
		}

		public void setAuthor(int author) {
			this.author = author;
		}

		public String getIconUrl() {
			return iconUrl;
		}

		public void setIconUrl(String iconUrl) {
			this.iconUrl = iconUrl;
		}

		public String getDesignation() {
			return designation;
		}

		public void setDesignation(String designation) {
			this.designation = designation;
		}

		public String getSystemTitle() {
			return systemTitle;
		}

		public void setSystemTitle(String systemTitle) {
			this.systemTitle = systemTitle;
		}

		public String getDate() {
			return date;
		}

		public void setDate(String date) {
			this.date = date;
		}

		public String getProvince() {
			return province;
		}

		public void setProvince(String province) {
			this.province = province;
		}

		public String getCity() {
			return city;
		}

		public void setCity(String city) {
			this.city = city;
		}

		public int getCompanyId() {
			return companyId;
		}

		public void setCompanyId(int companyId) {
			this.companyId = companyId;
		}

		public String getLevel() {
			return level;
		}

		public void setLevel(String level) {
			this.level = level;
		}

		public String getBbsIntro() {
			return bbsIntro;
		}

		public void setBbsIntro(String bbsIntro) {
			this.bbsIntro = bbsIntro;
		}

		public String getCompanyName() {
			return CompanyName;
		}

		public void setCompanyName(String companyName) {
			CompanyName = companyName;
		}

		public int getJobStatusId() {
			return jobStatusId;
		}

		public void setJobStatusId(int jobStatusId) {
			this.jobStatusId = jobStatusId;
		}

		public String getJobIdentity() {
			return jobIdentity;
		}

		public void setJobIdentity(String jobIdentity) {
			this.jobIdentity = jobIdentity;
		}

	}

	/**
	 * Set by the fetch listener just before uploadPicture reads it.
	 */
	private Bitmap mFetchBitmap;

	/**
	 * Each picture that comes back from FetchPicManager is stored and uploaded at once, with no
	 * confirmation step.
	 */
	private OnFetchPicCompleteListener mOnFetchPicCompleteListener = new OnFetchPicCompleteListener() {

		@Override
		public void OnFetchPicComplete(Bitmap bitmap) {
			mFetchBitmap = bitmap;
			uploadPicture();
		}
	};
}
