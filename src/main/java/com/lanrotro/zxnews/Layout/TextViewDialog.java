/*
 * Shows a dialog with a title, text, an OK button and an optional Cancel button. Each setter
 * stores its value in a field and also applies it to the view when the view exists. onCreate finds
 * the views and then applies any values stored before it ran. OK tells the optional listener and
 * then dismisses the dialog, and Cancel only dismisses it.
 */
package com.lanrotro.zxnews.Layout;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanrotro.zxnews.R;

/**
 * 显示文本内容的对话框
 * 调用者先show()再设置内容，所以在onCreate前后设置都有效
 */
public class TextViewDialog extends Dialog {

    private TextView mTitleTv;// 标题
    private TextView mContentTv;// 内容
    private Button mOKBtn;// 确定按钮
    private Button mCancelBtn;// 取消按钮
    private View mBottomDivider;// 按钮之间的分隔线

    /**
     * These pending values let onCreate apply text set before the views exist. A null value leaves
     * the layout's own text in place.
     */
    private String mTitle;
    private String mContent;
    private String mOkText;
    /**
     * False by default, so the Cancel button and its divider are shown unless the caller hides
     * them.
     */
    private boolean mHideCancel = false;

    /**
     * Optional, because OK dismisses the dialog even when no listener is set.
     */
    private onTextViewDialogClickListener mListener;// 点击事件监听

    public TextViewDialog(Activity activity, int theme) {
        super(activity, theme);
    }

    public TextViewDialog(Activity activity) {
        super(activity, R.style.custom_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_text_view);
        // Only outside touches are turned off here, so the back key can still cancel the dialog.
        setCanceledOnTouchOutside(false);// 点击外部不关闭对话框

        mTitleTv = (TextView) findViewById(R.id.dialog_text_view_title);
        mContentTv = (TextView) findViewById(R.id.dialog_text_view_text);
        mOKBtn = (Button) findViewById(R.id.dialog_text_view_ok_btn);
        mCancelBtn = (Button) findViewById(R.id.dialog_text_view_cancel_btn);
        mBottomDivider = findViewById(R.id.dialog_text_view_bottom_divider);

        mOKBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener runs before dismiss, while the dialog is still showing.
                    mListener.onTextViewDialogOkClick();
                }
                TextViewDialog.this.dismiss();
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Cancel does not call the listener, so the caller hears only about OK.
                TextViewDialog.this.dismiss();
            }
        });

        // show()之前设置的内容
        if (mTitle != null) {
            mTitleTv.setText(mTitle);
        }
        if (mContent != null) {
            mContentTv.setText(mContent);
        }
        if (mOkText != null) {
            mOKBtn.setText(mOkText);
        }
        // This is applied even when the flag is false, so the button and divider always match the
        // stored flag after creation.
        setCancelBtnVisibility(mHideCancel);
    }

    /**
     * 设置标题
     * 
     * @param str
     */
    public void setTitleText(String str) {
        mTitle = str;
        // The view is null until onCreate runs. In that case only mTitle is set, and onCreate
        // shows it later.
        if (mTitleTv != null) {
            mTitleTv.setText(str);
        }
    }

    /**
     * 设置显示内容
     * 
     * @param str
     */
    public void setContentText(String str) {
        mContent = str;
        if (mContentTv != null) {
            mContentTv.setText(str);
        }
    }

    /**
     * 设置确定按钮显示
     * 
     * @param str
     */
    public void setOkBtnText(String str) {
        mOkText = str;
        if (mOKBtn != null) {
            mOKBtn.setText(str);
        }
    }

    /**
     * 隐藏取消按钮
     * 
     * @param hide true时只显示确定按钮
     */
    public void setCancelBtnVisibility(boolean hide) {
        mHideCancel = hide;
        // Only mCancelBtn is checked because onCreate looks up the button and the divider
        // together. The divider is hidden or shown along with the button.
        if (mCancelBtn != null) {
            mCancelBtn.setVisibility(hide ? View.GONE : View.VISIBLE);
            mBottomDivider.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * 设置监听点击事件
     * 
     * @param listener
     */
    public void setOnTextViewDialogClickListener(onTextViewDialogClickListener listener) {
        mListener = listener;
    }

    /**
     * Has a single callback, which is called only for the OK button.
     */
    public interface onTextViewDialogClickListener {

        public void onTextViewDialogOkClick();
    }
}
