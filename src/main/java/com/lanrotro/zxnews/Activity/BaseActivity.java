/*
 * Supplies a common frame for activities that extend it: the activity_base layout with a title
 * bar, a content container, and loading, failure and empty panels. Subclasses call super.onCreate,
 * then add their own layout through addContentView and adjust the title bar with the setters and
 * hide methods. Title-button and reload clicks go to hooks that subclasses can override. The
 * show*View methods keep exactly one of the content container and the three status panels visible.
 * A single progress dialog is reused across showProgressDialog calls and dismissed on destroy, and
 * dispatchTouchEvent feeds an optional swipe-back gesture.
 */
package com.lanrotro.zxnews.Activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Listener.BackGestureListener;
import com.lanrotro.zxnews.R;

/**
 * 基础类
 * 
 */
public class BaseActivity extends FragmentActivity {
	private RelativeLayout mTitleLayout;
	private LinearLayout mContentLayout;
	private LinearLayout mLoadingLayout;
	private LinearLayout mLoadFailLayout;
	private LinearLayout mLoadEmptyLayout;

	private LinearLayout mTitleLeftBtn;
	private LinearLayout mTitleRightFirstBtn;
	private LinearLayout mTitleRightSecondBtn;
	private ImageView mTitleLeftImg;
	private ImageView mTitleRightFirstImg;
	private ImageView mTitleRightSecondImg;

	private Button mReloadBtn;

	/**
	 * One dialog per activity, reused while it is showing and dismissed by closeProgress.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Built once in onCreate with a BackGestureListener for this activity; it is consulted only
	 * while mNeedBackGesture is true.
	 */
	GestureDetector mGestureDetector;

	/**
	 * Off by default; subclasses turn it on with setNeedBackGesture.
	 */
	private boolean mNeedBackGesture = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base);
		// Every instance, of any subclass, is registered with MyApplication when it is created.
		MyApplication.getInstance().addActivity(BaseActivity.this);

		mTitleLayout = (RelativeLayout) findViewById(R.id.base_title_layout);
		mContentLayout = (LinearLayout) findViewById(R.id.base_content);

		mLoadingLayout = (LinearLayout) findViewById(R.id.base_loading_view);
		mLoadFailLayout = (LinearLayout) findViewById(R.id.base_load_fail_View);
		mLoadEmptyLayout = (LinearLayout) findViewById(R.id.base_load_empty_View);

		mTitleLeftBtn = (LinearLayout) findViewById(R.id.title_bar_left_btn);
		mTitleRightFirstBtn = (LinearLayout) findViewById(R.id.title_bar_right_first_btn);
		mTitleRightSecondBtn = (LinearLayout) findViewById(R.id.title_bar_right_second_btn);

		mTitleLeftImg = (ImageView) findViewById(R.id.title_bar_left_img);
		mTitleRightFirstImg = (ImageView) findViewById(R.id.title_bar_right_first_img);
		mTitleRightSecondImg = (ImageView) findViewById(R.id.title_bar_right_second_img);

		mReloadBtn = (Button) findViewById(R.id.base_reload_btn);

		// Each title button and the reload button only forward to an overridable hook, so
		// subclasses change behaviour by overriding the hook rather than replacing these
		// listeners.
		mTitleLeftBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onTitleLeftButtonClick();
			}
		});

		mTitleRightFirstBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onTitleRightFirstButtonClick();
			}
		});

		mTitleRightSecondBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onTitleRightSecondButtonClick();
			}
		});

		mReloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				onReloadButtonClick();
			}
		});

		initGestureDetector();
	}

	public void setTitleBarBackground(int resid) {
		mTitleLayout.setBackgroundResource(resid);
	}

	/**
	 * 获取加载中...界面
	 */
	public void showLoadingView() {
		// Hides the content and the other two panels so only the loading panel shows.
		mContentLayout.setVisibility(View.GONE);

		mLoadingLayout.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadEmptyLayout.setVisibility(View.GONE);
	}

	/**
	 * 获取加载失败界面
	 */
	public void showLoadFailView() {
		mContentLayout.setVisibility(View.GONE);

		mLoadingLayout.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
		mLoadEmptyLayout.setVisibility(View.GONE);
	}

	/**
	 * 获取空数据或内容为空界面
	 */
	public void showLoadEmptyView() {
		// Also used when loading worked but returned nothing to display.
		mContentLayout.setVisibility(View.GONE);

		mLoadingLayout.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadEmptyLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * Call this once the data is ready; until some show method runs, the panels keep the
	 * visibility activity_base gives them.
	 */
	public void showContentView() {
		mContentLayout.setVisibility(View.VISIBLE);

		mLoadingLayout.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadEmptyLayout.setVisibility(View.GONE);
	}

	/**
	 * Inflating with a null parent drops the root's layout attributes, so fill-parent params are
	 * set here. Before super.onCreate the container is null and the call does nothing. Views are
	 * appended, so repeated calls stack layouts in the container.
	 */
	public void addContentView(int layoutResId) {
		if (mContentLayout != null) {
			View v = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
					layoutResId, null);
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			mContentLayout.addView(v);
		}
	}

	/**
	 * Works like the resource version but for an existing view, whose own layout params are
	 * replaced.
	 */
	public void addContentView(View view) {
		if (mContentLayout != null) {
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			mContentLayout.addView(view);
		}
	}

	public void hideTitle(boolean bSetHide) {
		if (mTitleLayout != null) {
			if (bSetHide) {
				mTitleLayout.setVisibility(View.GONE);
			} else {
				mTitleLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	public void hideButtonLeft(boolean bSetHide) {
		if (mTitleLeftBtn != null) {
			if (bSetHide) {
				mTitleLeftBtn.setVisibility(View.GONE);
			} else {
				mTitleLeftBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Unlike the other hide methods, this one uses INVISIBLE, so the button keeps its space in the
	 * title bar.
	 */
	public void hideTitleRightFirstBtn(boolean bSetHide) {
		if (mTitleRightFirstBtn != null) {
			if (bSetHide) {
				mTitleRightFirstBtn.setVisibility(View.INVISIBLE);
			} else {
				mTitleRightFirstBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	public void hideTitleRightSecondBtn(boolean bSetHide) {
		if (mTitleRightSecondBtn != null) {
			if (bSetHide) {
				mTitleRightSecondBtn.setVisibility(View.GONE);
			} else {
				mTitleRightSecondBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	public LinearLayout getButtonLeft() {
		return mTitleLeftBtn;
	}

	public LinearLayout getButtonFirstRight() {
		return mTitleRightFirstBtn;
	}

	public LinearLayout getButtonSecondRight() {
		return mTitleRightSecondBtn;
	}

	/**
	 * Returns false when the image is not in the layout; the resource is set as the view's
	 * background, not its image source.
	 */
	public boolean setTitleLeftBtnImg(int res) {
		boolean result = false;
		if (mTitleLeftImg != null) {
			mTitleLeftImg.setBackgroundResource(res);
			result = true;
		}

		return result;
	}

	public boolean setTitleRightFirstBtnImg(int res) {
		boolean result = false;
		if (mTitleRightFirstImg != null) {
			mTitleRightFirstImg.setBackgroundResource(res);
			result = true;
		}

		return result;
	}

	/**
	 * Also makes the image visible before setting its background.
	 */
	public boolean setTitleRightSecondBtnImg(int res) {
		boolean result = false;
		if (mTitleRightSecondImg != null) {
			mTitleRightSecondImg.setVisibility(ImageView.VISIBLE);
			mTitleRightSecondImg.setBackgroundResource(res);
			result = true;
		}

		return result;
	}

	/**
	 * The title text view is looked up on every call; false means the layout has no
	 * title_bar_text.
	 */
	public boolean setTitleBarText(String str) {
		boolean result = false;

		TextView tv = (TextView) findViewById(R.id.title_bar_text);

		if (tv != null) {
			tv.setText(str);
			result = true;
		}

		return result;
	}

	public boolean setTitleBarText(int strid) {
		boolean result = false;

		TextView tv = (TextView) findViewById(R.id.title_bar_text);

		if (tv != null) {
			tv.setText(strid);
			result = true;
		}

		return result;
	}

	/**
	 * The argument goes straight to setTextColor, so it must be a colour value, not a colour
	 * resource id.
	 */
	public boolean setTitleBarTextColor(int colorid) {
		boolean result = false;

		TextView tv = (TextView) findViewById(R.id.title_bar_text);

		if (tv != null) {
			tv.setTextColor(colorid);
			result = true;
		}

		return result;
	}

	/**
	 * The left title button closes the activity unless a subclass overrides this method.
	 */
	public void onTitleLeftButtonClick() {
		finish();
	}

	public void onTitleRightFirstButtonClick() {

	}

	public void onTitleRightSecondButtonClick() {

	}

	public void onReloadButtonClick() {

	}

	public String getVersion() {
		return getString(R.string.app_version);
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	/**
	 * The dialog is dismissed before the activity is destroyed so it does not outlive the
	 * activity's window.
	 */
	protected void onDestroy() {
		closeProgress();
		super.onDestroy();
	}

	/**
	 * If a dialog is already showing, its title, message and cancelable flag are updated in place;
	 * otherwise a new spinner dialog is created and shown. As a result, back-to-back calls, such
	 * as an upload followed by a save, never stack dialogs.
	 */
	public void showProgressDialog(String strTitle, String strMsg, boolean canCancel) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setTitle(strTitle);
			progressDialog.setMessage(strMsg);
			progressDialog.setCancelable(canCancel);
		} else {
			progressDialog = new ProgressDialog(BaseActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(strTitle);
			progressDialog.setMessage(strMsg);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(canCancel);
			progressDialog.show();
		}
	}

	/**
	 * Does nothing when no dialog exists or it is already dismissed, so callers may call it more
	 * than once.
	 */
	public void closeProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	private void initGestureDetector() {
		if (mGestureDetector == null) {
			mGestureDetector = new GestureDetector(getApplicationContext(),
					new BackGestureListener(this));
		}
	}

	/**
	 * With the gesture on, an event the detector consumes is not passed to super, so the window's
	 * views never receive it; otherwise dispatch is unchanged.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mNeedBackGesture) {
			return mGestureDetector.onTouchEvent(ev) || super.dispatchTouchEvent(ev);
		}

		return super.dispatchTouchEvent(ev);
	}

	public void setNeedBackGesture(boolean mNeedBackGesture) {
		this.mNeedBackGesture = mNeedBackGesture;
	}

	/**
	 * Takes a View so it can be named as an onClick handler in layout XML; it acts like the system
	 * back key.
	 */
	public void doBack(View view) {
		onBackPressed();
	}
}
