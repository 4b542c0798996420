/*
 * Lets the user take a photo or pick one from the media gallery, optionally crops it, and hands
 * the result to an OnFetchPicCompleteListener as a Bitmap. showFetchPicDialog starts one of two
 * activities for result. The host Activity must forward its onActivityResult calls here, and this
 * class then either launches the crop activity or finishes at once. mPicUri is the state shared
 * across these steps: it is set before or after each activity and read back when the final bitmap
 * is loaded. The crop flag and crop size are read when the results arrive, so setCropAble and
 * setCropSale need to be called before then.
 */
package com.lanrotro.zxnews.Manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanrotro.zxnews.Listener.OnFetchPicCompleteListener;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FetchPicManager {
    public static final String TAG = "FetchPicManager";
    /**
     * Request codes for startActivityForResult. onActivityResult dispatches on them, so they must
     * not clash with other request codes the host Activity uses.
     */
    public static final int REQ_CODE_CAMERA = 3000;
    public static final int REQ_CODE_PICTURE = 3001;
    public static final int REQ_CODE_CORP_WITH_DATA = 3002;


    /**
     * When true, a chosen picture passes through the crop activity before the listener is called.
     */
    private boolean mCorpAble = false;
    /**
     * Where the current picture lives: the camera target created in the dialog, or the Uri
     * returned by the camera or gallery. The same Uri is also used as the crop output.
     */
    private Uri mPicUri;

    private Activity mActivity;
    private OnFetchPicCompleteListener mFetchPicCompleteListener;

    /**
     * Crop output size in pixels. It is 100 by 100 until setCropSale derives it from the aspect
     * ratio.
     */
    private int mCropX = 100;
    private int mCropY = 100;

    private int mAspectX = 1;
    private int mAspectY = 1;

    public FetchPicManager(Activity activity) {
        mActivity = activity;
    }

    /**
     * Item 0 of the dialog's array starts the camera and item 1 starts the gallery picker; any
     * other index does nothing.
     */
    public void showFetchPicDialog(){
        new AlertDialog.Builder(mActivity).setTitle(R.string.select_pic)
                .setItems(R.array.select_pic_array,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                // A MediaStore row titled with the current time is inserted first,
                                // so the camera has a Uri to write the photo to. That Uri is kept
                                // in mPicUri for when the result comes back.
                                String timstamp = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(new Date());
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, timstamp);
                                mPicUri = mActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, mPicUri);
                                mActivity.startActivityForResult(intent, REQ_CODE_CAMERA);
                                break;
                            case 1:
                                intent = new Intent();
                                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                intent.setAction(Intent.ACTION_PICK);
                                mActivity.startActivityForResult(Intent.createChooser(intent,"Select Picture"),REQ_CODE_PICTURE);
                                break;
                        }
                    }
                }).create().show();

    }

    public void setCropAble(boolean isAble) {
        mCorpAble = isAble;
    }

    /**
     * Any result code other than RESULT_OK, such as a cancel, is ignored, and the listener is not
     * called.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQ_CODE_CAMERA:
                        // If the camera returns its own data Uri, that Uri replaces the one
                        // created in the dialog; otherwise the earlier Uri is used.
                        if ((data!=null)&&(data.getData() != null)) {
                            mPicUri = data.getData();
                        }
                        if (mPicUri != null) {
                            ZxnewsLog.i(TAG, "REQ_CODE_CAMERA = " + mPicUri.toString());
                            ZxnewsLog.i(TAG, "REQ_CODE_CAMERA mCorpAble = " + mCorpAble);
                            if (mCorpAble) {
                                cropPicture(mPicUri);
                            } else {
                                onFetchPicComplete();
                            }
                        }
                        break;
                    case REQ_CODE_PICTURE:
                        // When the result carries no Uri, the previous mPicUri is kept. The flow
                        // then continues with whatever the last pick or camera request stored.
                        if ((data!=null)&&(data.getData()!=null)) {
                            mPicUri = data.getData();
                        }

                        if (mPicUri != null) {
                            ZxnewsLog.i(TAG, "REQ_CODE_PICTURE = " + mPicUri.toString());
                            ZxnewsLog.i(TAG, "REQ_CODE_PICTURE mCorpAble = " + mCorpAble);

                            if (mCorpAble) {
                                cropPicture(mPicUri);
                            } else {
                                onFetchPicComplete();
                            }
                        }
                        break;
                    // The crop activity wrote its output to mPicUri, so the bitmap is reloaded
                    // from there rather than from the result intent.
                    case REQ_CODE_CORP_WITH_DATA:
                        ZxnewsLog.d(TAG, "REQ_CODE_CORP_WITH_DATA ");
                        if (data != null) {
                            data.getExtras();
                        }
                        if (mPicUri != null) {
                            ZxnewsLog.d(TAG, "REQ_CODE_CORP_WITH_DATA mPicUri = " + mPicUri.toString());
                            Bitmap bmp = getBitmapFromUri(mActivity, mPicUri);

                            if (mFetchPicCompleteListener != null) {
                                mFetchPicCompleteListener.OnFetchPicComplete(bmp);
                            }

                        }
                        break;
                }
        }
    }

    /**
     * Asks the system crop action to cut the image to mAspectX:mAspectY and scale it to mCropX by
     * mCropY. Nothing happens for a null Uri.
     */
    private void cropPicture(Uri uri) {
        ZxnewsLog.d(TAG, "In cropPicture uri = " + uri);
        ZxnewsLog.d(TAG, "In cropPicture mAspectX = " + mAspectX);
        ZxnewsLog.d(TAG, "In cropPicture mAspectY = " + mAspectY);

        if (uri != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            //com.android.camera.action.CROP这个action是用来裁剪图片用的
            intent.setDataAndType(uri, "image/*");     //设置要裁剪的图片

            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", mAspectX);
            intent.putExtra("aspectY", mAspectY);

            intent.putExtra("outputX", mCropX);   //裁剪区的宽，默认大小为图片的大小
            intent.putExtra("outputY", mCropY);  //裁剪区的高，默认大小为图片的大小
            intent.putExtra("return-data", true);  //是否将数据保留在Bitmap中返回，格式：Bitmap
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

            intent.putExtra("noFaceDetection", true);

            // The crop writes into the source Uri itself, which is what lets the
            // REQ_CODE_CORP_WITH_DATA branch read the result from mPicUri.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // Extras are keyed by name, so this false replaces the earlier true for return-data.
            // The cropped image then comes back only through the output Uri.
            intent.putExtra("return-data", false);
            mActivity.startActivityForResult(intent, REQ_CODE_CORP_WITH_DATA);       //设置完成后启动一个Activity，

        }
    }

    /**
     * Loads mPicUri as a Bitmap and passes it to the listener, which may receive null if loading
     * fails. Nothing is called when mPicUri is null or no listener is set.
     */
    public void onFetchPicComplete() {
        if (mPicUri != null) {
            ZxnewsLog.d(TAG, "onFetchPicComplete mPicUri = " + mPicUri);
            Bitmap bmp = getBitmapFromUri(mActivity, mPicUri);
            if (mFetchPicCompleteListener != null) {
                mFetchPicCompleteListener.OnFetchPicComplete(bmp);

            }
        }
    }

    public void setOnFetchPicCompleteListener(OnFetchPicCompleteListener onFetchPicCompleteListener) {
        mFetchPicCompleteListener = onFetchPicCompleteListener;
    }

    /**
     * Sets the aspect ratio to x:y and the output size to each side times perPx. For example, x
     * 16, y 9 and perPx 20 give an output of 320 by 180 pixels.
     */
    public void setCropSale(int x, int y, int perPx) {
        mAspectX = x;
        mAspectY = y;
        mCropX = mAspectX * perPx;
        mCropY = mAspectY * perPx;

        ZxnewsLog.d(TAG, "In setCropXY mAspectX = " + mAspectX);
        ZxnewsLog.d(TAG, "In setCropXY mAspectY = " + mAspectY);
        ZxnewsLog.d(TAG, "In setCropXY mCropX = " + mCropX);
        ZxnewsLog.d(TAG, "In setCropXY mCropY = " + mCropY);
    }


    /**
     * Returns null instead of throwing when the image cannot be read, after printing the stack
     * trace.
     */
    public static Bitmap getBitmapFromUri(Context mContext, Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }


}
