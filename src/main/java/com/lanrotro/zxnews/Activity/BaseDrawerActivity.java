/*
 * Builds a screen with a title bar, a content area that switches among loading, failure, empty and
 * content states, and two drawers: a left one that moves between five sections and a right one
 * with user info and account links. onCreate inflates the shared layout, loads the stored user,
 * binds the title and reload listeners, then calls initSideContentView to wire the drawer items,
 * size the drawers and fill the user views. Code built on this class adds its views with
 * addContentView, marks its section with setActivityContentType, which re-highlights the left
 * drawer, and calls the show methods to switch states. Drawer clicks all go through onClick.
 * Results from login and user detail come back through onActivityResult, which re-reads the user
 * from UserManager.
 */
package com.lanrotro.zxnews.Activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Manager.UserManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.BaseTools;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

public class BaseDrawerActivity extends FragmentActivity implements OnClickListener {
	public static final String TAG = "BaseDrawerActivity";

	/**
	 * Request codes passed to startActivityForResult; onActivityResult treats both the same and
	 * refreshes the user views when either returns RESULT_OK.
	 */
	public static final int REQUEST_CODE_LOGIN = 5000;
	public static final int REQUEST_CODE_USER_DETAIL = 5001;

	/**
	 * Image loader created in onCreate with a default user icon; setUpUserInfoViews uses it to
	 * load the user's avatar into two image views.
	 */
	private FinalBitmap fb;

	/**
	 * Section identifiers stored in mActivityContentType; each one picks the highlighted row in
	 * refreshSideLeftShowViews and the same-section check in onClick.
	 */
	public static final int ACTIVITY_CONTENT_TYPE_NEWS = 0;
	public static final int ACTIVITY_CONTENT_TYPE_TOPIC = 1;
	public static final int ACTIVITY_CONTENT_TYPE_PICTURE = 2;
	public static final int ACTIVITY_CONTENT_TYPE_BIG_DATA = 3;
	public static final int ACTIVITY_CONTENT_TYPE_DYNAMIC = 4;

	/**
	 * Starts as the news section, so the news row is highlighted until setActivityContentType is
	 * called with another value.
	 */
	private int mActivityContentType = ACTIVITY_CONTENT_TYPE_NEWS;

	public UserManager mUserManager;
	/**
	 * Cached result of mUserManager.find(); null means no stored user, which sends the user icon
	 * and my-comment clicks to the login screen.
	 */
	private UserEntity mUser;

	private TextView mTitleTx;

	private DrawerLayout mDrawerLayout;

	private RelativeLayout mTitleLayout;
	private LinearLayout mSideLeftContentLayout;
	private LinearLayout mSideRightContentLayout;

	private LinearLayout mLoadingLayout;
	private LinearLayout mLoadFailLayout;
	private LinearLayout mLoadEmptyLayout;
	private LinearLayout mContentLayout;

	private LinearLayout mTitleLeftBtn;

	private ImageView mTitleLeftImg;
	private ImageView mTitleRightImg;
	private ImageView mTitleRightUserImg;

	private Button mReloadBtn;

	private RelativeLayout mTitleRightBtn;

	private TextView mSideRightUserLoginRemindTv;
	private TextView mSideRightUserNameTv;
	private TextView mSideRightUserTrueNameTv;

	private ImageView mSideRightUserHeadIconImg;

	private LinearLayout mSideRightMyFavoriteBtn;
	private LinearLayout mSideRightMyCommentBtn;
	private LinearLayout mSideRightSettingsBtn;
	private LinearLayout mSideRightTestBtn;
	private ImageView mSideRightCloseBtn;

	private ImageView mSideLeftBackBtn;
	private LinearLayout mSideLeftNewsLayout;
	private LinearLayout mSideLeftTopicLayout;
	private LinearLayout mSideLeftPictureLayout;
	private LinearLayout mSideLeftBigDataLayout;
	private LinearLayout mSideLeftDynamicLayout;

	private ImageView mSideLeftNewsImg;
	private ImageView mSideLeftTopicImg;
	private ImageView mSideLeftPicImg;
	private ImageView mSideLeftBigDataImg;
	private ImageView mSideLeftDynamicImg;

	private TextView mSideLeftNewsTv;
	private TextView mSideLeftTopicTv;
	private TextView mSideLeftPicTv;
	private TextView mSideLeftBigDataTv;
	private TextView mSideLeftDynamicTv;

	/**
	 * Time of the last back press that showed the exit toast; it starts at zero, so the first back
	 * press always shows the toast instead of exiting.
	 */
	private long mExitTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below, or every lookup would return null.
		this.setContentView(R.layout.activity_base_drawer);

		// The manager and the loader must exist before initSideContentView runs, because it ends
		// with setUpUserInfoViews, which uses both.
		mUserManager = new UserManager(this);
		mUser = mUserManager.find();

		fb = FinalBitmap.create(this);
		fb.configLoadingImage(R.drawable.icon_user_white);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.base_drawer_layout);

		mTitleLayout = (RelativeLayout) findViewById(R.id.base_drawer_title_layout);
		mContentLayout = (LinearLayout) findViewById(R.id.base_drawer_content);
		mLoadingLayout = (LinearLayout) findViewById(R.id.base_drawer_loading_view);
		mLoadFailLayout = (LinearLayout) findViewById(R.id.base_drawer_load_fail_View);
		mLoadEmptyLayout = (LinearLayout) findViewById(R.id.base_drawer_load_empty_View);

		mTitleLeftBtn = (LinearLayout) findViewById(R.id.base_drawer_title_left_btn);
		mTitleRightBtn = (RelativeLayout) findViewById(R.id.base_drawer_title_right_btn);

		mTitleLeftImg = (ImageView) findViewById(R.id.base_drawer_title_left_img);
		mTitleRightImg = (ImageView) findViewById(R.id.base_drawer_title_right_img);
		mTitleRightUserImg = (ImageView) findViewById(R.id.base_drawer_title_right_user_img);

		mReloadBtn = (Button) findViewById(R.id.base_drawer_reload_btn);

		mTitleTx = (TextView) findViewById(R.id.base_drawer_title_txt);

		mSideLeftContentLayout = (LinearLayout) findViewById(R.id.base_drawer_left_content);
		mSideRightContentLayout = (LinearLayout) findViewById(R.id.base_drawer_right_content);

		mSideRightUserLoginRemindTv = (TextView) findViewById(R.id.side_right_user_info_login_remind);
		mSideRightUserNameTv = (TextView) findViewById(R.id.side_right_user_info_username);
		mSideRightUserTrueNameTv = (TextView) findViewById(R.id.side_right_user_info_truename);

		// The title and reload clicks go through overridable methods rather than onClick, so the
		// default drawer-opening behaviour can be replaced without touching the drawer item
		// routing.
		mTitleLeftBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onTitleLeftButtonClick();
			}
		});

		mTitleRightBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onTitleRightButtonClick();
			}
		});

		mReloadBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onReloadButtonClick();
			}
		});
		initSideContentView();
	}

	/**
	 * Looks up every drawer view, registers this activity as their click listener, sizes both
	 * drawers, and then syncs the left highlight and the right user section with the current
	 * state.
	 */
	public void initSideContentView() {

		mSideLeftBackBtn = (ImageView) findViewById(R.id.side_left_back);
		mSideLeftNewsLayout = (LinearLayout) findViewById(R.id.side_left_news);
		mSideLeftTopicLayout = (LinearLayout) findViewById(R.id.side_left_topic);
		mSideLeftPictureLayout = (LinearLayout) findViewById(R.id.side_left_picture);
		mSideLeftBigDataLayout = (LinearLayout) findViewById(R.id.side_left_big_data);
		mSideLeftDynamicLayout = (LinearLayout) findViewById(R.id.side_left_dynamic);

		mSideLeftNewsImg = (ImageView) findViewById(R.id.side_left_news_img);
		mSideLeftTopicImg = (ImageView) findViewById(R.id.side_left_topic_img);
		mSideLeftPicImg = (ImageView) findViewById(R.id.side_left_picture_img);
		mSideLeftBigDataImg = (ImageView) findViewById(R.id.side_left_big_data_img);
		mSideLeftDynamicImg = (ImageView) findViewById(R.id.side_left_dynamic_img);

		mSideLeftNewsTv = (TextView) findViewById(R.id.side_left_news_tv);
		mSideLeftTopicTv = (TextView) findViewById(R.id.side_left_topic_tv);
		mSideLeftPicTv = (TextView) findViewById(R.id.side_left_picture_tv);
		mSideLeftBigDataTv = (TextView) findViewById(R.id.side_left_big_data_tv);
		mSideLeftDynamicTv = (TextView) findViewById(R.id.side_left_dynamic_tv);

		mSideLeftBackBtn.setOnClickListener(this);
		mSideLeftNewsLayout.setOnClickListener(this);
		mSideLeftTopicLayout.setOnClickListener(this);
		mSideLeftPictureLayout.setOnClickListener(this);
		mSideLeftBigDataLayout.setOnClickListener(this);
		mSideLeftDynamicLayout.setOnClickListener(this);

		mSideRightCloseBtn = (ImageView) findViewById(R.id.side_right_close);
		mSideRightUserHeadIconImg = (ImageView) findViewById(R.id.side_right_user_info_icon);
		mSideRightMyFavoriteBtn = (LinearLayout) findViewById(R.id.side_right_my_favorite);
		mSideRightMyCommentBtn = (LinearLayout) findViewById(R.id.side_right_my_comment);
		mSideRightSettingsBtn = (LinearLayout) findViewById(R.id.side_right_settings);
		mSideRightTestBtn = (LinearLayout) findViewById(R.id.side_right_test);

		mSideRightCloseBtn.setOnClickListener(this);
		mSideRightUserHeadIconImg.setOnClickListener(this);
		mSideRightMyFavoriteBtn.setOnClickListener(this);
		mSideRightMyCommentBtn.setOnClickListener(this);
		mSideRightSettingsBtn.setOnClickListener(this);
		mSideRightTestBtn.setOnClickListener(this);

		// The left drawer gets four fifths of the width the tool returns and the right drawer gets
		// all of it; for example, a width of 1080 gives a left drawer of 1080 * 4 / 5 = 864
		// pixels. The integer division rounds down.
		int screenWidth = BaseTools.getWindowsWidth(this);
		DrawerLayout.LayoutParams left_lp = (DrawerLayout.LayoutParams) mSideLeftContentLayout.getLayoutParams();
		// The multiplication happens before the division, so for widths that are not multiples of
		// five the result is only rounded down once.
		left_lp.width = (screenWidth * 4) / 5;
		mSideLeftContentLayout.setLayoutParams(left_lp);
		mSideLeftContentLayout.requestLayout();

		DrawerLayout.LayoutParams right_lp = (DrawerLayout.LayoutParams) mSideRightContentLayout.getLayoutParams();
		right_lp.width = screenWidth;
		mSideRightContentLayout.setLayoutParams(right_lp);
		mSideRightContentLayout.requestLayout();

		// The highlight must be drawn here, because setActivityContentType may never be called for
		// the news section, which is the default.
		refreshSideLeftShowViews();

		setUpUserInfoViews();
	}

	/**
	 * These four methods each make exactly one of the four areas visible and set the other three
	 * to GONE, so the areas never overlap whatever order the calls come in.
	 */
	public void showLoadingView() {
		mContentLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadEmptyLayout.setVisibility(View.GONE);
	}

	public void showLoadFailView() {
		mContentLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.VISIBLE);
		mLoadEmptyLayout.setVisibility(View.GONE);
	}

	public void showLoadEmptyView() {
		mContentLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadEmptyLayout.setVisibility(View.VISIBLE);
	}

	public void showContentView() {
		mContentLayout.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		mLoadFailLayout.setVisibility(View.GONE);
		mLoadEmptyLayout.setVisibility(View.GONE);
	}

	/**
	 * Inflates the resource with no parent, so any layout parameters on the root of that layout
	 * are dropped. The explicit MATCH_PARENT parameters make it fill the content area instead. The
	 * call does nothing if the content layout was not found.
	 */
	public void addContentView(int layoutResId) {
		if (mContentLayout != null) {
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View v = layoutInflater.inflate(layoutResId, null);
			v.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mContentLayout.addView(v);
		}
	}

	/**
	 * Overload for a view that is already built. It replaces any layout parameters the view
	 * carries with MATCH_PARENT in both directions before adding it. Unlike Activity's
	 * two-argument addContentView, this adds the view inside the content area, not on top of the
	 * window.
	 */
	public void addContentView(View view) {
		if (mContentLayout != null) {
			view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			mContentLayout.addView(view);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the title bar, so the other title
	 * views do not shift when it is hidden.
	 */
	public void hideButtonLeft(boolean bSetHide) {
		if (mTitleLeftBtn != null) {
			if (true == bSetHide) {
				mTitleLeftBtn.setVisibility(View.INVISIBLE);
			} else {
				mTitleLeftBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	public void hideTitleRightBtn(boolean bSetHide) {
		if (mTitleRightBtn != null) {
			if (bSetHide) {
				mTitleRightBtn.setVisibility(View.INVISIBLE);
			} else {
				mTitleRightBtn.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * These getters give callers direct access to the title buttons, so they can, for example,
	 * replace the click listeners set in onCreate.
	 */
	public LinearLayout getButtonLeft() {
		return mTitleLeftBtn;
	}

	public RelativeLayout getButtonRight() {
		return mTitleRightBtn;
	}

	/**
	 * The boolean results of these setters are true only when the target view was found. The image
	 * setters change the view's background, not its image source.
	 */
	public boolean setTitleLeftBtnImg(int resId) {
		boolean bRet = false;

		if (mTitleLeftImg != null) {
			mTitleLeftImg.setBackgroundResource(resId);
			bRet = true;
		}
		return bRet;
	}

	public boolean setTitleRightBtnImg(int resId) {
		boolean bRet = false;

		if (mTitleRightImg != null) {
			mTitleRightImg.setBackgroundResource(resId);
			bRet = true;
		}
		return bRet;
	}

	public boolean setTitleBarText(String titleText) {
		boolean bRet = false;
		if (mTitleTx != null) {
			mTitleTx.setText(titleText);
			bRet = true;
		}
		return bRet;
	}

	public boolean setTitleBarText(int resId) {
		boolean bRet = false;
		if (mTitleTx != null) {
			mTitleTx.setText(resId);
			bRet = true;
		}
		return bRet;
	}

	/**
	 * Default behaviour opens the right drawer. Being public and non-final, this method and
	 * onTitleLeftButtonClick can be overridden to replace it.
	 */
	public void onTitleRightButtonClick() {
		openDrawerLayout(Gravity.RIGHT, true);
	}

	public void onTitleLeftButtonClick() {
		openDrawerLayout(Gravity.LEFT, true);
	}

	/**
	 * Does nothing here; it is the hook the reload button calls, so overriding it is how a screen
	 * reacts to that button.
	 */
	public void onReloadButtonClick() {

	}

	public int getActivityContentType() {
		return mActivityContentType;
	}

	/**
	 * Setting the section immediately redraws the left drawer highlight. A value outside the five
	 * constants hits the default branch and leaves the previous highlight unchanged.
	 */
	public void setActivityContentType(int activityContentType) {
		this.mActivityContentType = activityContentType;
		refreshSideLeftShowViews();
	}

	/**
	 * Acts only when the drawer's current state differs from the one requested: isOpen true opens
	 * a closed drawer, false closes an open one, and the other two cases do nothing. The gravity
	 * picks the left or right drawer.
	 */
	public void openDrawerLayout(int drawerGravity, boolean isOpen) {
		boolean isDrawerOpen = mDrawerLayout.isDrawerOpen(drawerGravity);
		if (isOpen) {
			if (!isDrawerOpen) {
				mDrawerLayout.openDrawer(drawerGravity);
			}
		} else {
			if (isDrawerOpen) {
				mDrawerLayout.closeDrawer(drawerGravity);
			}
		}
	}

	/**
	 * For the current section, marks its row selected, gives its icon 50x50 pixel parameters and
	 * its label 25sp text, and gives every other row 42x42 icons and 18sp text. All icons keep a
	 * 60-pixel left margin.
	 */
	private void refreshSideLeftShowViews() {
		// One parameter object of each size is shared by several icons. This works because every
		// icon gets the same values, but changing one shared object later would affect all icons
		// that use it.
		LinearLayout.LayoutParams largeLayoutParams = new LinearLayout.LayoutParams(50, 50);
		LinearLayout.LayoutParams smallLayoutParams = new LinearLayout.LayoutParams(42, 42);
		largeLayoutParams.setMargins(60, 0, 0, 0);
		smallLayoutParams.setMargins(60, 0, 0, 0);

		int largeTextSize = 25;
		int smallTextSize = 18;

		// Each case sets all five rows, not only the new one, so a row highlighted by an earlier
		// call is always reset to the small size.
		switch (mActivityContentType) {
		case ACTIVITY_CONTENT_TYPE_NEWS:
			ZxnewsLog.d(TAG, "In refreshSideLeftShowViews SIDE_LEFT_SELECTED_NEWS");

			mSideLeftNewsLayout.setSelected(true);
			mSideLeftTopicLayout.setSelected(false);
			mSideLeftPictureLayout.setSelected(false);
			mSideLeftBigDataLayout.setSelected(false);
			mSideLeftDynamicLayout.setSelected(false);

			mSideLeftNewsImg.setLayoutParams(largeLayoutParams);
			mSideLeftTopicImg.setLayoutParams(smallLayoutParams);
			mSideLeftPicImg.setLayoutParams(smallLayoutParams);
			mSideLeftBigDataImg.setLayoutParams(smallLayoutParams);
			mSideLeftDynamicImg.setLayoutParams(smallLayoutParams);

			mSideLeftNewsTv.setTextSize(largeTextSize);
			mSideLeftTopicTv.setTextSize(smallTextSize);
			mSideLeftPicTv.setTextSize(smallTextSize);
			mSideLeftBigDataTv.setTextSize(smallTextSize);
			mSideLeftDynamicTv.setTextSize(smallTextSize);
			break;
		case ACTIVITY_CONTENT_TYPE_TOPIC:
			ZxnewsLog.d(TAG, "In refreshSideLeftShowViews SIDE_LEFT_SELECTED_TOPIC");
			mSideLeftNewsLayout.setSelected(false);
			mSideLeftTopicLayout.setSelected(true);
			mSideLeftPictureLayout.setSelected(false);
			mSideLeftBigDataLayout.setSelected(false);
			mSideLeftDynamicLayout.setSelected(false);

			mSideLeftNewsImg.setLayoutParams(smallLayoutParams);
			mSideLeftTopicImg.setLayoutParams(largeLayoutParams);
			mSideLeftPicImg.setLayoutParams(smallLayoutParams);
			mSideLeftBigDataImg.setLayoutParams(smallLayoutParams);
			mSideLeftDynamicImg.setLayoutParams(smallLayoutParams);

			mSideLeftNewsTv.setTextSize(smallTextSize);
			mSideLeftTopicTv.setTextSize(largeTextSize);
			mSideLeftPicTv.setTextSize(smallTextSize);
			mSideLeftBigDataTv.setTextSize(smallTextSize);
			mSideLeftDynamicTv.setTextSize(smallTextSize);
			break;
		case ACTIVITY_CONTENT_TYPE_PICTURE:
			ZxnewsLog.d(TAG, "In refreshSideLeftShowViews SIDE_LEFT_SELECTED_PICTURE");
			mSideLeftNewsLayout.setSelected(false);
			mSideLeftTopicLayout.setSelected(false);
			mSideLeftPictureLayout.setSelected(true);
			mSideLeftBigDataLayout.setSelected(false);
			mSideLeftDynamicLayout.setSelected(false);

			mSideLeftNewsImg.setLayoutParams(smallLayoutParams);
			mSideLeftTopicImg.setLayoutParams(smallLayoutParams);
			mSideLeftPicImg.setLayoutParams(largeLayoutParams);
			mSideLeftBigDataImg.setLayoutParams(smallLayoutParams);
			mSideLeftDynamicImg.setLayoutParams(smallLayoutParams);

			mSideLeftNewsTv.setTextSize(smallTextSize);
			mSideLeftTopicTv.setTextSize(smallTextSize);
			mSideLeftPicTv.setTextSize(largeTextSize);
			mSideLeftBigDataTv.setTextSize(smallTextSize);
			mSideLeftDynamicTv.setTextSize(smallTextSize);
			break;
		case ACTIVITY_CONTENT_TYPE_BIG_DATA:
			ZxnewsLog.d(TAG, "In refreshSideLeftShowViews SIDE_LEFT_SELECTED_BIG_DATA");
			mSideLeftNewsLayout.setSelected(false);
			mSideLeftTopicLayout.setSelected(false);
			mSideLeftPictureLayout.setSelected(false);
			mSideLeftBigDataLayout.setSelected(true);
			mSideLeftDynamicLayout.setSelected(false);

			mSideLeftNewsImg.setLayoutParams(smallLayoutParams);
			mSideLeftTopicImg.setLayoutParams(smallLayoutParams);
			mSideLeftPicImg.setLayoutParams(smallLayoutParams);
			mSideLeftBigDataImg.setLayoutParams(largeLayoutParams);
			mSideLeftDynamicImg.setLayoutParams(smallLayoutParams);

			mSideLeftNewsTv.setTextSize(smallTextSize);
			mSideLeftTopicTv.setTextSize(smallTextSize);
			mSideLeftPicTv.setTextSize(smallTextSize);
			mSideLeftBigDataTv.setTextSize(largeTextSize);
			mSideLeftDynamicTv.setTextSize(smallTextSize);
			break;
		case ACTIVITY_CONTENT_TYPE_DYNAMIC:
			ZxnewsLog.d(TAG, "In refreshSideLeftShowViews ACTIVITY_CONTENT_TYPE_DYNAMIC");
			mSideLeftNewsLayout.setSelected(false);
			mSideLeftTopicLayout.setSelected(false);
			mSideLeftPictureLayout.setSelected(false);
			mSideLeftBigDataLayout.setSelected(false);
			mSideLeftDynamicLayout.setSelected(true);

			mSideLeftNewsImg.setLayoutParams(smallLayoutParams);
			mSideLeftTopicImg.setLayoutParams(smallLayoutParams);
			mSideLeftPicImg.setLayoutParams(smallLayoutParams);
			mSideLeftBigDataImg.setLayoutParams(smallLayoutParams);
			mSideLeftDynamicImg.setLayoutParams(largeLayoutParams);

			mSideLeftNewsTv.setTextSize(smallTextSize);
			mSideLeftTopicTv.setTextSize(smallTextSize);
			mSideLeftPicTv.setTextSize(smallTextSize);
			mSideLeftBigDataTv.setTextSize(smallTextSize);
			mSideLeftDynamicTv.setTextSize(largeTextSize);
			break;
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Left drawer items either close the drawer, when the item is the current section, or
		// start that section's activity and finish this one, so moving between sections does not
		// stack activities. Right drawer items open account-related screens on top without
		// finishing this one.
		switch (v.getId()) {
		case R.id.side_left_back:
			openDrawerLayout(Gravity.LEFT, false);
			break;
		case R.id.side_left_news:
			if (mActivityContentType == ACTIVITY_CONTENT_TYPE_NEWS) {
				openDrawerLayout(Gravity.LEFT, false);
			} else {
				Intent newsIntent = new Intent();
				newsIntent.setClass(this, NewsActivity.class);
				this.startActivity(newsIntent);
				finish();
			}
			break;
		case R.id.side_left_topic:
			if (mActivityContentType == ACTIVITY_CONTENT_TYPE_TOPIC) {
				openDrawerLayout(Gravity.LEFT, false);
			} else {
				Intent topicIntent = new Intent();
				topicIntent.setClass(this, TopicActivity.class);
				this.startActivity(topicIntent);
				finish();
			}
			break;
		case R.id.side_left_picture:
			if (mActivityContentType == ACTIVITY_CONTENT_TYPE_PICTURE) {
				openDrawerLayout(Gravity.LEFT, false);
			} else {
				Intent picNewsIntent = new Intent();
				picNewsIntent.setClass(this, PicNewsActivity.class);
				this.startActivity(picNewsIntent);
				finish();
			}
			break;
		case R.id.side_left_big_data:
			if (mActivityContentType == ACTIVITY_CONTENT_TYPE_BIG_DATA) {
				openDrawerLayout(Gravity.LEFT, false);
			} else {
				Intent picNewsIntent = new Intent();
				picNewsIntent.setClass(this, BigDataActivity.class);
				this.startActivity(picNewsIntent);
				finish();
			}
			break;
		case R.id.side_left_dynamic:
			if (mActivityContentType == ACTIVITY_CONTENT_TYPE_DYNAMIC) {
				openDrawerLayout(Gravity.LEFT, false);
			} else {
				Intent dynamicIntent = new Intent();
				dynamicIntent.setClass(this, DynamicActivity.class);
				this.startActivity(dynamicIntent);
				finish();
			}
			break;
		case R.id.side_right_close:
			openDrawerLayout(Gravity.RIGHT, false);
			break;
		case R.id.side_right_user_info_icon: {
			ZxnewsLog.d(TAG, "In onClick side_right_user_info_icon");

			// With no cached user the icon leads to login; otherwise it leads to user detail. Both
			// are started for a result, so a successful return refreshes the user section.
			if (mUser == null) {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				this.startActivityForResult(intent, REQUEST_CODE_LOGIN);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, UserDetailActivity.class);
				this.startActivityForResult(intent, REQUEST_CODE_USER_DETAIL);
			}
			break;
		}
		case R.id.side_right_my_favorite: {
			ZxnewsLog.d(TAG, "In onClick side_right_my_favorite");
			Intent favIntent = new Intent();
			favIntent.setClass(this, MyFavoriteActivity.class);
			this.startActivity(favIntent);
			break;
		}
		case R.id.side_right_my_comment: {
			ZxnewsLog.d(TAG, "In onClick side_right_my_comment");

			// My comments requires a user: without one it opens login for a result instead, and
			// after a successful login onActivityResult updates mUser so the next tap opens the
			// comments.
			if (mUser == null) {
				Intent intent = new Intent();
				intent.setClass(this, LoginActivity.class);
				this.startActivityForResult(intent, REQUEST_CODE_LOGIN);
			} else {
				Intent intent = new Intent();
				intent.setClass(this, MyCommentActivity.class);
				this.startActivity(intent);
			}
			break;
		}
		case R.id.side_right_settings: {
			ZxnewsLog.d(TAG, "In onClick side_right_settings");
			Intent settingsIntent = new Intent();
			settingsIntent.setClass(this, SettingsActivity.class);
			// Settings is started with the login request code, so a RESULT_OK from it also
			// refreshes the user views through onActivityResult.
			this.startActivityForResult(settingsIntent, REQUEST_CODE_LOGIN);
			break;
		}
		case R.id.side_right_test: {
			ZxnewsLog.d(TAG, "In onClick side_right_test");
			Intent intent = new Intent();
			intent.setClass(this, TestActivity.class);
			this.startActivity(intent);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bRet = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open drawer; otherwise a second press within 2s exits
			if (mDrawerLayout.isDrawerVisible(Gravity.LEFT) == true || mDrawerLayout.isDrawerVisible(Gravity.RIGHT) == true) {
				mDrawerLayout.closeDrawers();
			} else {
				// For example, with a press at 10000 ms, the next press at 11500 ms is 1500 ms
				// later, which is not more than 2000, so the activity finishes. A press at 12500
				// ms instead shows the toast again and resets the timer.
				if ((System.currentTimeMillis() - mExitTime) > 2000) {
					Toast.makeText(this, R.string.click_again_to_exit, Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					finish();
				}
			}
			// Returning true consumes the back key in every case, so the default handling, which
			// would finish the activity at once, never runs.
			bRet = true;
			return bRet;
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			bRet = true;
			return bRet;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		ZxnewsLog.d(TAG, "In onActivityResult requestCode = " + requestCode);
		ZxnewsLog.d(TAG, "In onActivityResult resultCode = " + resultCode);

		// Only RESULT_OK triggers a refresh, so a cancelled login leaves the user views and mUser
		// as they were.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_LOGIN:
			case REQUEST_CODE_USER_DETAIL:
				setUpUserInfoViews();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Re-reads the stored user rather than trusting mUser, so it picks up a login or an edit that
	 * happened in another activity. It then switches the right drawer and the title button between
	 * logged-in and logged-out states.
	 */
	private void setUpUserInfoViews() {
		mUser = mUserManager.find();
		if (mUser != null) {
			if (fb != null) {
				// The avatar is requested at each view's own layout size, with the default user
				// icon as the image shown while it loads. The title bar avatar and the drawer
				// avatar are loaded separately.
				ViewGroup.LayoutParams params = mSideRightUserHeadIconImg.getLayoutParams();
				fb.display(mSideRightUserHeadIconImg, mUser.getIcon(), params.width, params.height, R.drawable.icon_user_white);

				ViewGroup.LayoutParams params1 = mTitleRightUserImg.getLayoutParams();
				fb.display(mTitleRightUserImg, mUser.getIcon(), params1.width, params1.height, R.drawable.icon_user_white);
			}

			// The username text is filled but kept GONE, so only the true name shows for a
			// logged-in user.
			mSideRightUserNameTv.setText(mUser.getUsername());
			mSideRightUserTrueNameTv.setText(mUser.getTruename());
			mSideRightUserLoginRemindTv.setVisibility(View.GONE);
			mSideRightUserNameTv.setVisibility(View.GONE);
			mSideRightUserTrueNameTv.setVisibility(View.VISIBLE);

			// The plain right-button image and the user avatar are swapped, so exactly one of them
			// is visible in the title bar.
			mTitleRightImg.setVisibility(View.GONE);
			mTitleRightUserImg.setVisibility(View.VISIBLE);
		} else {
			mSideRightUserLoginRemindTv.setVisibility(View.VISIBLE);
			mSideRightUserNameTv.setVisibility(View.GONE);
			mSideRightUserTrueNameTv.setVisibility(View.GONE);

			mTitleRightImg.setVisibility(View.VISIBLE);
			mTitleRightUserImg.setVisibility(View.GONE);

			// Resets the drawer avatar to the default icon so an earlier user's picture does not
			// stay after logout. The title bar avatar only needs hiding, because it is GONE in
			// this state.
			mSideRightUserHeadIconImg.setImageResource(R.drawable.icon_user_white);
		}
	}
}
