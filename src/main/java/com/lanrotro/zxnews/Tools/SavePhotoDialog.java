/*
 * A dialog anchored to the bottom of the screen and stretched to full width, with three buttons
 * that report the user's choice to a listener as a string: "copy", "save", or "dismiss". Tapping
 * outside, pressing back and the cancel button all reach the cancel listener, which reports
 * "dismiss". Each way of closing reports exactly one string.
 */
package com.lanrotro.zxnews.Tools;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.lanrotro.zxnews.R;

/**
 * 长按图片弹出的对话框：复制链接 / 保存图片 / 取消
 */
public class SavePhotoDialog extends Dialog implements View.OnClickListener {

    /**
     * May be null; the dialog then closes without reporting anything.
     */
    private OnCustomDialogListener mListener;

    public SavePhotoDialog(Context context, OnCustomDialogListener listener) {
        super(context, R.style.custom_dialog);
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_photo_save);
        setCanceledOnTouchOutside(true);

        // 显示在底部，宽度铺满
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = window.getAttributes();
        // Changing the width has no effect until the parameters are written back with
        // setAttributes.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        findViewById(R.id.btn_copy).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // 点击外部或返回键
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                back("dismiss");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_copy:
                // The listener runs before dismiss, while the dialog is still showing; dismiss
                // does not fire the cancel listener, so no second "dismiss" follows.
                back("copy");
                dismiss();
                break;
            case R.id.btn_save:
                back("save");
                dismiss();
                break;
            case R.id.btn_cancel:
                // cancel() rather than dismiss() routes this button through the cancel listener,
                // which reports "dismiss".
                cancel();
                break;
        }
    }

    private void back(String types) {
        if (mListener != null) {
            mListener.back(types);
        }
    }

    /**
     * Receives one of "copy", "save" or "dismiss".
     */
    public interface OnCustomDialogListener {
        public void back(String types);
    }
}
