/*
 * A themed dialog that shows the subscription layout and closes either from its close image or a
 * touch outside it. Its close view is looked up in onCreate, when the dialog is first created or
 * shown.
 */
package com.lanrotro.zxnews.Layout;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lanrotro.zxnews.R;

/**
 * 订阅对话框
 */
public class SubscriptionSubDialog extends Dialog {

    private ImageView mCloseImg;

    private Activity mActivity;
    private Resources mResources;

    public SubscriptionSubDialog(Activity activity, int theme) {
        super(activity, theme);
        mActivity = activity;
    }

    public SubscriptionSubDialog(Activity activity) {
        super(activity, R.style.custom_dialog);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_subscription_sub);
        // Unlike the edit dialog, a touch outside this one cancels it.
        setCanceledOnTouchOutside(true);

        mResources = mActivity.getResources();

        mCloseImg = (ImageView) findViewById(R.id.dialog_subscription_sub_close);

        mCloseImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SubscriptionSubDialog.this.dismiss();
            }
        });
    }
}
