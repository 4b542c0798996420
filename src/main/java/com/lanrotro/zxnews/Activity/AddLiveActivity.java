/*
 * Lets a logged-in user add a live entry, made of text and an optional picture, to the news item
 * whose id arrives in the "newsId" intent extra. Pressing save first checks the text. If a picture
 * was picked, it is uploaded as Base64 JPEG and the entry is then posted with the returned path;
 * if not, the entry is posted at once. Network callbacks hand each finished step to mHandler,
 * which chains the upload into the save and closes the screen with RESULT_OK once the save
 * succeeds. Whenever no user is known, LoginActivity is started with request code 5000, and the
 * user is re-read when it returns.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Listener.OnFetchPicCompleteListener;
import com.lanrotro.zxnews.Manager.FetchPicManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Base64Coder;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLiveActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "AddLiveActivity";


    /**
     * Message codes for mHandler: the first chains a finished upload into saveLiveNews, and the
     * second ends the screen after the entry is saved.
     */
    public static final int MSG_ID_UPLOAD_PIC_SUCCESS = 0X0;
    public static final int MSG_ID_SAVE_LIVE_SUCCESS = 0X1;

    private UserEntity mUser;
    private FetchPicManager mFetchPicManager;

    private ImageView mPicImg;
    private EditText mEditTv;
    private Button mSaveBtn;

    /**
     * Sent as cid; onCreate leaves it at -1 when the starting intent has no "newsId" extra.
     */
    private int mNewsId = -1;
    /**
     * Picture delivered by FetchPicManager; while it is null, saving skips the upload step.
     */
    private Bitmap mFetchBitmap;
    /**
     * Server path taken from a successful upload reply and sent as pic; it stays null until an
     * upload succeeds.
     */
    private String mUploadPicUrl;
    /**
     * Text captured when save is pressed, so the chained saveLiveNews call sends that same text
     * after the upload round trip.
     */
    private String mStrContent;

    /**
     * Keeps the fetched bitmap for the next save and shows it in the tap-to-pick image view as a
     * preview.
     */
    private OnFetchPicCompleteListener mOnFetchPicCompleteListener = new OnFetchPicCompleteListener() {

        @Override
        public void OnFetchPicComplete(Bitmap bmp) {
            mFetchBitmap = bmp;
            mPicImg.setImageBitmap(mFetchBitmap);
        }
    };

    /**
     * Created during activity construction, so handleMessage runs on that thread's looper; the
     * network callbacks only post message codes here, and the next step runs in handleMessage.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ID_UPLOAD_PIC_SUCCESS:
                    saveLiveNews();
                    break;

                case MSG_ID_SAVE_LIVE_SUCCESS:
                    // Reports RESULT_OK to an activity that started this one for a result, then
                    // closes the screen.
                    setResult(RESULT_OK);
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleBarText(R.string.add_live);
        hideTitleRightFirstBtn(true);
        hideTitleRightSecondBtn(true);
        // The layout is added to BaseActivity's content container, so initViews can find its views
        // only after this call.
        addContentView(R.layout.activity_add_live);

        initViews();

        // The manager gets this activity plus the listener above; onActivityResult below passes
        // every result on to it.
        mFetchPicManager = new FetchPicManager(this);
        mFetchPicManager.setOnFetchPicCompleteListener(mOnFetchPicCompleteListener);
        mFetchPicManager.setCropAble(true);
        mFetchPicManager.setCropSale(3, 2, 200);

        // May be null when nobody is logged in; uploadPicture and saveLiveNews both check it
        // before sending anything.
        mUser = MyApplication.getInstance().getCurrentUser();
        Intent intent = getIntent();
        mNewsId = intent.getIntExtra("newsId", -1);
    }

    private void initViews() {
        mEditTv = (EditText) findViewById(R.id.activity_add_live_edit);
        mPicImg = (ImageView) findViewById(R.id.activity_add_live_img);
        mSaveBtn = (Button) findViewById(R.id.activity_add_live_save_btn);

        mPicImg.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mFetchPicManager != null) {
            // Every result, login results included, is handed to the picture manager before the
            // login check below.
            mFetchPicManager.onActivityResult(requestCode, resultCode, data);
        }
        // 5000 is the request code this class uses to start LoginActivity. The user is re-read on
        // return, but the save is not restarted, so the user has to press save again.
        if (requestCode == 5000) {
            mUser = MyApplication.getInstance().getCurrentUser();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_add_live_img:
                onImageClick();
                break;

            case R.id.activity_add_live_save_btn:
                onClickSave();
                break;

            default:
                break;
        }
    }

    private void onImageClick() {
        if (mFetchPicManager != null) {
            mFetchPicManager.showFetchPicDialog();
        }
    }

    private void onClickSave() {
        // The text is checked before any request is sent, so empty content never triggers an
        // upload; Global.isEmpty decides what counts as empty.
        mStrContent = mEditTv.getText().toString();
        if (Global.isEmpty(mStrContent)) {
            Toast.makeText(AddLiveActivity.this, "请输入内容！", Toast.LENGTH_SHORT).show();
            return;
        }

        // With a picture, saving takes two requests: the upload, then saveLiveNews via
        // MSG_ID_UPLOAD_PIC_SUCCESS. Without a picture only saveLiveNews runs.
        if (mFetchBitmap != null) {
            uploadPicture();
        } else {
            saveLiveNews();
        }
    }

    private void uploadPicture() {
        ZxnewsLog.d(TAG, "In uploadPicture");
        // Without a user, no upload is attempted and login starts instead; nothing is queued to
        // resume afterwards.
        if (mUser == null) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivityForResult(intent, 5000);
        } else {
            // This is the same dialog call that saveLiveNews makes in onStart, so that later call
            // updates this dialog rather than opening a second one.
            showProgressDialog(null, "保存中，请稍候...", true);

            ZxnewsLog.d(TAG, "In uploadPicture compress begin");
            // The bitmap is re-encoded as JPEG at quality 90, then as Base64 text with line
            // breaks, and sent as the form field "file".
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            mFetchBitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            byte[] buffer = baos.toByteArray();
            String tp = new String(Base64Coder.encodeLines(buffer));
            ZxnewsLog.d(TAG, "In uploadPicture compress finish");

            FinalHttp fh = new FinalHttp();
            // user_id is sent both in the query string and as a form field.
            String uri = "https://api.news.example/?m=index&a=upload_photo_byte&user_id=" + mUser.getUserId();
            AjaxParams params = new AjaxParams();
            params.put("user_id", "" + mUser.getUserId());
            params.put("tokey", mUser.getTokey());
            params.put("file", tp);

            fh.post(uri, params, new AjaxCallBack<Object>() {

                @Override
                public void onStart() {
                    ZxnewsLog.d(TAG, "In uploadPicture onStart");
                }

                @Override
                public void onSuccess(Object o) {
                    String content = o.toString();
                    ZxnewsLog.d(TAG, "In uploadPicture onSuccess content = " + content);
                    try {
                        JSONObject jsonObject = new JSONObject(content);
                        String status = jsonObject.getString("status");
                        String msg = jsonObject.getString("msg");
                        // The path is stored before the message is posted because saveLiveNews
                        // reads mUploadPicUrl. The progress dialog is left open through the save
                        // step.
                        if (status.equals("success")) {
                            mUploadPicUrl = jsonObject.getString("path");
                            mHandler.sendEmptyMessage(MSG_ID_UPLOAD_PIC_SUCCESS);
                        } else {
                            Toast.makeText(AddLiveActivity.this, msg, Toast.LENGTH_SHORT).show();
                            closeProgress();
                            // A reply code of 101 clears the cached user and reopens login. If the
                            // reply has no "code" field, getInt throws and the catch below runs
                            // after the server message was already shown.
                            if (jsonObject.getInt("code") == 101) {
                                mUser = null;
                                Intent intent = new Intent();
                                intent.setClass(AddLiveActivity.this, LoginActivity.class);
                                startActivityForResult(intent, 5000);
                                AddLiveActivity.this.closeProgress();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        closeProgress();
                        Toast.makeText(AddLiveActivity.this, "上传图片数据格式解析失败！", Toast.LENGTH_SHORT)
                                .show();
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    ZxnewsLog.d(TAG, "In uploadPicture onFailure strMsg = " + strMsg);
                    Toast.makeText(AddLiveActivity.this, "上传图片失败：" + strMsg, Toast.LENGTH_SHORT).show();
                    closeProgress();
                }
            });
        }
    }

    /**
     * Posts the entry with the news id, user id, picture path and text. It is reached directly
     * from onClickSave, or through mHandler after an upload.
     */
    private void saveLiveNews() {
        // Saving requires a logged-in user, same as the picture upload
        if (mUser == null) {
            Intent intent = new Intent();
            intent.setClass(this, LoginActivity.class);
            startActivityForResult(intent, 5000);
            return;
        }

        FinalHttp fh = new FinalHttp();
        String url = "http://api.news.example/?m=live&a=add_live_info";
        AjaxParams params = new AjaxParams();
        // cid carries mNewsId, so -1 is sent when the extra was absent.
        params.put("cid", "" + mNewsId);
        params.put("user_id", "" + mUser.getUserId());
        // pic is mUploadPicUrl, which is still null when the entry has no picture.
        params.put("pic", mUploadPicUrl);
        params.put("content", mStrContent);

        fh.post(url, params, new AjaxCallBack<Object>() {

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "saveLiveNews onStart ");
                // After an upload the dialog is already showing, so showProgressDialog only
                // updates it in place.
                showProgressDialog(null, "保存中，请稍候...", true);
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();
                ZxnewsLog.d(TAG, "saveLiveNews onSuccess content = " + content);
                // The dialog is closed before the reply is parsed, so every outcome below leaves
                // it dismissed.
                closeProgress();

                try {
                    JSONObject result = new JSONObject(content);
                    String status = result.getString("status");
                    if (status.equals("success")) {
                        // Success is routed through mHandler, so setResult and finish run in
                        // handleMessage.
                        mHandler.sendEmptyMessage(MSG_ID_SAVE_LIVE_SUCCESS);
                    } else {
                        String msg = result.getString("msg");
                        Toast.makeText(AddLiveActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    closeProgress();
                    Toast.makeText(AddLiveActivity.this, "保存内容数据格式解析失败！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "saveLiveNews onFailure strMsg = " + strMsg);
                closeProgress();
                Toast.makeText(AddLiveActivity.this, "保存内容失败！", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
