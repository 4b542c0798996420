/*
 * Shows a two-dimensional code image for the URL given to the constructor. The bitmap is built in
 * onCreate by Global.Create2DCode and placed in the image view, and touching outside closes the
 * dialog.
 */
package com.lanrotro.zxnews.Layout;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.ImageView;

import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

/**
 * 显示邀请链接二维码的对话框
 */
public class TwoDCodeDialog extends Dialog {

    public static final String TAG = "TwoDCodeDialog";

    private ImageView m2dCodeImg;

    private String mUrl;

    public TwoDCodeDialog(Activity activity, String url) {
        super(activity, R.style.custom_dialog);
        mUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_two_d_code);
        setCanceledOnTouchOutside(true);

        m2dCodeImg = (ImageView) findViewById(R.id.activity_two_d_code_img);

        ZxnewsLog.d(TAG, "In onCreate url = " + mUrl);
        // The URL is fixed when the dialog is constructed, so showing a different URL needs a new
        // dialog.
        m2dCodeImg.setImageBitmap(Global.Create2DCode(mUrl, 400, 400));
    }
}
