/*
 * A themed dialog with a title, one text field and OK/Cancel buttons that reports the result
 * through onEditDialogClickListener. Its views are looked up in onCreate, which Android runs when
 * the dialog is first created or shown, so the setters must be called after that point or they
 * reach null fields. Either button calls the listener first, if one is set, then dismisses the
 * dialog; touches outside do not close it.
 */
package com.lanrotro.zxnews.Layout;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lanrotro.zxnews.R;

/**
 * 输入内容的对话框
 */
public class EditTextDialog extends Dialog {

    private EditText mEditText;// 文本输入框
    private Button mOKBtn;// 确定按钮
    private Button mCancelBtn;// 取消按钮
    private TextView mTitleTv;// 标题

    private Activity mActivity;
    private Resources mResources;
    private onEditDialogClickListener mListener;// 点击事件监听

    public EditTextDialog(Activity activity, int theme) {
        super(activity, theme);
        mActivity = activity;
    }

    public EditTextDialog(Activity activity) {
        super(activity, R.style.custom_dialog);
        mActivity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_edit);
        setCanceledOnTouchOutside(false);// 点击外部不关闭对话框

        mResources = mActivity.getResources();

        mTitleTv = (TextView) findViewById(R.id.dialog_edit_title);
        mEditText = (EditText) findViewById(R.id.dialog_edit_edit_tv);
        mOKBtn = (Button) findViewById(R.id.dialog_edit_ok_btn);
        mCancelBtn = (Button) findViewById(R.id.dialog_edit_cancel_btn);

        mOKBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Listener first, then dismiss, so the text is read from the field before the
                // dialog closes.
                onOkClick();
                EditTextDialog.this.dismiss();
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onOnCancel();
                EditTextDialog.this.dismiss();
            }
        });
    }

    /**
     * 设置标题
     * 
     * @param resid
     */
    public void setTitleText(int resid) {
        mTitleTv.setText(mActivity.getString(resid));
    }

    /**
     * 设置标题
     * 
     * @param str
     */
    public void setTitleText(String str) {
        mTitleTv.setText(str);
    }

    /**
     * 设置编辑显示文本
     * 
     * @param str
     */
    public void setEditText(String str) {
        mEditText.setText(str);

        Editable etext = mEditText.getText();

        if (etext instanceof Spannable) {
            Spannable spanText = (Spannable) etext;
            // Puts the cursor after the last character so typing continues the preset text; e.g.
            // with "abc" the cursor lands at index 3.
            Selection.setSelection(spanText, etext.length());
        }
    }

    /**
     * 设置确定按钮显示
     * 
     * @param str
     */
    public void setOkBtnText(String str) {
        mOKBtn.setText(str);
    }

    /**
     * 设置确定按钮显示
     * 
     * @param resid 引用资源ID
     */
    public void setOkBtnText(int resid) {
        mOKBtn.setText(mActivity.getString(resid));
    }

    private void onOkClick() {
        if (mListener != null) {
            // The listener gets the raw text, empty string included; nothing is trimmed or
            // checked.
            String str = mEditText.getText().toString();
            mListener.onEditDialogOkClick(str);
        }
    }

    private void onOnCancel() {
        if (mListener != null) {
            mListener.onEditDialogCancelClick();
        }
    }

    /**
     * 设置监听点击事件
     * 
     * @param listener
     */
    public void setOnEditDialogClickListener(onEditDialogClickListener listener) {
        mListener = listener;
    }

    /**
     * Callbacks for the two buttons; OK passes the field's text as key.
     */
    public interface onEditDialogClickListener {

        public void onEditDialogOkClick(String key);

        public void onEditDialogCancelClick();
    }
}
