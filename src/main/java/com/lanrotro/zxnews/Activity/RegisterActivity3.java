/*
 * Last sign-up screen: it collects a nickname, a job state and one entry from a list fetched from
 * the server, then posts the whole registration. Picking a job state clears any earlier pick and
 * loads either the company list or the identity list; a non-empty result goes through the handler,
 * which opens the picker dialog. mCompany is an index into mCompanyList, with -1 meaning nothing
 * picked, and submitting requires a nickname, a state and a pick. On a "success" reply the
 * application finishes every registered sign-up screen.
 */
package com.lanrotro.zxnews.Activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.IdAndNameEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入昵称、选择公司的界面
 *
 */
public class RegisterActivity3 extends BaseActivity implements View.OnClickListener {

    public static final String TAG = "RegisterActivity3";
    /**
     * The only message the handler reacts to; it opens the picker once a list has loaded.
     */
    private static final int MSG_ID_SHOW_COMPANY_LIST = 0;
    private EditText mNickNameEditTv;
    private RelativeLayout mJobStateBtn;
    private RelativeLayout mSelectedCompanyBtn;
    private Button mSummitBtn;
    private TextView mJopStateTv;
    private TextView mSelectedCompanyTv;
    /**
     * mJobState holds the dialog position picked from job_state_array, so these values rely on the
     * order of that array's items.
     */
    private static final int JOB_STATE_WORKING = 0;// 在职
    private static final int JOB_STATE_ATTENTION = 1;// 关系户
    /**
     * Shared by the loader, the picker dialog and summit; cleared whenever the job state changes
     * or a new list arrives.
     */
    private List<IdAndNameEntity> mCompanyList = new ArrayList<IdAndNameEntity>();
    private String mMobileNum = "";
    private String mCaptchaNum = "";
    private String mPassword = "";
    /**
     * -1 until a state is picked; also passed as the dialog's checked item, where -1 preselects
     * nothing.
     */
    private int mJobState = -1;
    /**
     * Index into mCompanyList; every place that clears the list also resets this to -1, so a value
     * other than -1 refers to the current list.
     */
    private int mCompany = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mMobileNum = intent.getStringExtra("mobile");
        mCaptchaNum = intent.getStringExtra("captcha");
        mPassword = intent.getStringExtra("password");

        setTitleBarText("注册");
        addContentView(R.layout.activity_register3);
        initViews();
        MyApplication.getInstance().addRegisterActivity(this);
    }

    private void initViews() {
        mNickNameEditTv = (EditText) findViewById(R.id.activity_register3_nick_name_edit);
        mJobStateBtn = (RelativeLayout) findViewById(R.id.activity_register3_job_state_btn);
        mSelectedCompanyBtn = (RelativeLayout) findViewById(R.id.activity_register3_select_company_btn);
        mSummitBtn = (Button) findViewById(R.id.activity_register3_summit_btn);
        mJopStateTv = (TextView) findViewById(R.id.activity_register3_job_state_tv);
        mSelectedCompanyTv = (TextView) findViewById(R.id.activity_register3_select_company_tv);

        mJobStateBtn.setOnClickListener(this);
        mSelectedCompanyBtn.setOnClickListener(this);
        mSummitBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_register3_job_state_btn:
                onClickJobStateBtn();
                break;
            case R.id.activity_register3_select_company_btn:
                showCompanyListDialog();
                break;
            case R.id.activity_register3_summit_btn:
                summit();
                break;
            default:
                break;
        }
    }

    private void summit() {
        String strNickName = mNickNameEditTv.getText().toString();
        if (Global.isEmpty(strNickName)) {
            Toast.makeText(this, "请输入昵称！", Toast.LENGTH_SHORT).show();
        } else if (mJobState == -1) {
            Toast.makeText(this, "请选择从业状态！", Toast.LENGTH_SHORT).show();
        } else if (mCompany == -1) {
            Toast.makeText(this, "请选择企业！", Toast.LENGTH_SHORT).show();
        } else {
            FinalHttp fh = new FinalHttp();
            String url = "https://api.news.example/?m=user&a=reg";
            AjaxParams params = new AjaxParams();
            params.put("truename", strNickName);
            params.put("password", mPassword);
            params.put("mobile", mMobileNum);
            params.put("captcha", mCaptchaNum);
            // Any state other than WORKING sends the identity fields instead of the company
            // fields.
            if (mJobState == JOB_STATE_WORKING) {
                // mCompany is known to be a valid index here because it is not -1 and is reset
                // whenever the list is replaced.
                params.put("job_corp_id", "" + mCompanyList.get(mCompany).getId());
                params.put("job_corp", mCompanyList.get(mCompany).getName());
            } else {
                params.put("job_identity_id", "" + mCompanyList.get(mCompany).getId());
                params.put("job_identity", mCompanyList.get(mCompany).getName());
            }
            ZxnewsLog.d(TAG, "In summit and strNickName = " + strNickName);
            ZxnewsLog.d(TAG, "In summit and mMobileNum = " + mMobileNum);
            ZxnewsLog.d(TAG, "In summit and mCaptchaNum = " + mCaptchaNum);
            ZxnewsLog.d(TAG, "In summit and jobstate = " + mJobState);
            ZxnewsLog.d(TAG, "In summit and company id  = " + mCompanyList.get(mCompany).getId());
            ZxnewsLog.d(TAG, "In summit and company name  = " + mCompanyList.get(mCompany).getName());
            fh.post(url, params, new AjaxCallBack<Object>() {

                @Override
                public void onStart() {
                    ZxnewsLog.d(TAG, "summit onStart");
                    showProgressDialog(null, "正在注册中...", false);
                }

                @Override
                public void onSuccess(Object t) {
                    String content = t.toString();
                    ZxnewsLog.d(TAG, "summit onSuccess content = " + content);
                    closeProgress();

                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // The server's msg is shown for both outcomes.
                        Toast.makeText(RegisterActivity3.this, msg, Toast.LENGTH_SHORT).show();
                        if (status.equals("success")) {
                        	//if reg success ,finish all registerActivities
                            MyApplication.getInstance().finishRegisterActivities();
                        }
                    } catch (JSONException e) {
                        // A reply that fails to parse is only logged; the progress dialog is
                        // already closed and the user stays on this screen.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    // No toast on failure; the user only sees the progress dialog disappear.
                    closeProgress();
                    ZxnewsLog.d(TAG, "summit onFailure strMsg = " + strMsg);
                }
            });

        }
    }

    private void onClickJobStateBtn() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("从业状态");
        // Passing mJobState preselects the current state, or nothing while it is still -1.
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.job_state_array),
                mJobState, new DialogInterface.OnClickListener() {//Checked item

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mJobState = which;
                        mJopStateTv.setText(getResources().getStringArray(R.array.job_state_array)[mJobState]);
                        // 换了从业状态，之前选的企业/身份不再有效
                        mCompanyList.clear();
                        mCompany = -1;
                        mSelectedCompanyTv.setText("");
                        // Reloads even when the same state is picked again, so the list is fetched
                        // afresh on every pick.
                        loadCompanyListFromServer();
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void loadCompanyListFromServer() {
        String url = "http://api.news.example/?m=user&a=company_list";
        // WORKING and any other state use the company list; only ATTENTION uses the identity list.
        if (mJobState == JOB_STATE_ATTENTION) {
            url = "http://api.news.example/?m=user&a=identity_list";
        }

        FinalHttp fh = new FinalHttp();
        fh.get(url, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "loadCompanyListFromServer onStart ");
            }

            @Override
            public void onSuccess(Object t) {
                String content = t.toString();
                ZxnewsLog.d(TAG, "loadCompanyListFromServer onSuccess content = " + content);
                try {
                    JSONArray jsonArray = new JSONArray(content);
                    // Cleared again here so that each response replaces the list instead of
                    // appending to it.
                    mCompanyList.clear();
                    // the old selection no longer refers to this list
                    mCompany = -1;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        IdAndNameEntity company = new IdAndNameEntity();
                        // Each item needs an int "id" and a string "title"; a missing key stops
                        // the loop with JSONException, leaving the items added before it and
                        // showing no dialog.
                        company.setId(jsonObject.getInt("id"));
                        company.setName(jsonObject.getString("title"));
                        mCompanyList.add(company);
                    }
                    // An empty array opens nothing, and the company button then also does nothing.
                    if (mCompanyList.size() > 0) {
                        mHandler.sendEmptyMessage(MSG_ID_SHOW_COMPANY_LIST);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "loadCompanyListFromServer onFailure strMsg = " + strMsg);
            }
        });

    }

    private void showCompanyListDialog() {
        // Nothing can be picked until a job state has loaded a non-empty list.
        if (mCompanyList.size() < 1) {
            return;
        }

        String title = "";
        if (mJobState == JOB_STATE_WORKING) {
            title = "从事企业";
        } else {
            title = "身份状态";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        // Positions in this array equal list indexes, so which can be stored directly as mCompany.
        builder.setSingleChoiceItems(getCompanyArray(), mCompany,
                new DialogInterface.OnClickListener() {// Checked item

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The index can fall outside the list only if the list was replaced by a
                        // shorter one after the dialog was built; that case closes the screen.
                        try {
                            mCompany = which;
                            mSelectedCompanyTv.setText(mCompanyList.get(mCompany).getName());
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                            Toast.makeText(RegisterActivity3.this, "获取数据异常，请重试！", Toast.LENGTH_SHORT)
                                    .show();
                            finish();
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private String[] getCompanyArray() {
        // Names are copied in list order, so dialog position i names mCompanyList.get(i).
        String[] array = new String[mCompanyList.size()];
        for (int i = 0; i < mCompanyList.size(); i++) {
            array[i] = mCompanyList.get(i).getName();
        }

        return array;
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_SHOW_COMPANY_LIST:
                    // Opening the dialog here, instead of in the network callback, puts it on the
                    // handler's thread, the one that created the activity.
                    showCompanyListDialog();
                    break;

                default:
                    break;
            }
        };
    };
}
