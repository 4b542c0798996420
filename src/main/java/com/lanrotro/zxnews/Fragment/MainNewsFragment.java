/*
 * Hosts the news screen: a horizontally scrolling bar of channel tabs above a ViewPager that holds
 * one TextNewsListFragment per selected channel, plus a title bar whose left button opens a
 * section menu and whose right button shows the user's points. After the host activity is created,
 * onActivityCreated measures the screen, loads the current user and calls initView, which finds
 * the views, builds tabs and pages from ChannelManager's selected list, and requests the score. A
 * tab tap moves the pager, and pageListener moves the tab highlight back, so both stay on one
 * index. Scores are fetched with FinalHttp into mScoreList, whose sum is shown in the title. A
 * result from the channel editor rebuilds the tabs and pages.
 */
package com.lanrotro.zxnews.Fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.BigDataActivity;
import com.lanrotro.zxnews.Activity.ChannelManagerActivity;
import com.lanrotro.zxnews.Activity.DynamicActivity;
import com.lanrotro.zxnews.Activity.LoginActivity;
import com.lanrotro.zxnews.Activity.MainTabActivity;
import com.lanrotro.zxnews.Activity.PicNewsActivity;
import com.lanrotro.zxnews.Activity.TopicActivity;
import com.lanrotro.zxnews.Activity.WebViewActivity;
import com.lanrotro.zxnews.Adapter.FragmentPagerAdapter;
import com.lanrotro.zxnews.Adapter.PopupMenuNewsLeftAdapter;
import com.lanrotro.zxnews.Adapter.PopupMenuNewsRightAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Bean.ScoreEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.ChannelItemView;
import com.lanrotro.zxnews.Layout.ColumnHorizontalScrollView;
import com.lanrotro.zxnews.Layout.TextViewDialog;
import com.lanrotro.zxnews.Manager.ChannelManager;
import com.lanrotro.zxnews.Manager.UserManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.BaseTools;
import com.lanrotro.zxnews.Tools.DataTools;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainNewsFragment extends Fragment {
    public static final String TAG = "MainNewsFragment";
    /**
     * Host activity, cast in onAttach and used as the Context for views, managers, dialogs and
     * intents.
     */
    private MainTabActivity mActivity;
    private ColumnHorizontalScrollView mColumnHorizontalScrollView;
    private LinearLayout mChannelColumnContentLayout;
    private RelativeLayout mChannelColumnsLayout;
    private LinearLayout mChannelMoreColumnLayout;
    /**
     * Edge shades passed to the scroll view in initTabColumn, together with the tab content
     * layout, the more-channels button and the bar layout.
     */
    public ImageView mChannelColumnShadeLeftImg;
    public ImageView mChannelColumnShadeRightImg;
    private ImageView mMoreChannelColumnImg;

    private LinearLayout mTitleLeftBtn;
    private LinearLayout mTitleRightBtn;
    private TextView mTitleScoreTv;
    private ImageView mTitleScoreImg;
    /**
     * Dim overlay shown while either title popup is open; showBgShadow toggles it.
     */
    private View mBgShoadowView;

    /**
     * Channels currently shown, in the same order as the tab views and the pages; replaced with
     * the manager's selected list each time initColumnData runs.
     */
    private List<ChannelEntity> userChannelList = new ArrayList<ChannelEntity>();
    private ChannelManager mChannelManager;

    private UserEntity mUser;
    private UserManager mUserManager;

    /**
     * Index of the highlighted tab. Only selectTab updates it, and it survives a rebuild, so
     * initTabColumn highlights the same position again after the channels change.
     */
    private int mColumnSelectIndex = 0;
    private int mScreenWidth = 0;
    /**
     * Tab width in pixels: one seventh of the screen width by integer division, e.g. 1080 / 7 =
     * 154.
     */
    private int mItemWidth = 0;

    private ViewPager mViewPager;
    private FragmentPagerAdapter mAdapter;

    /**
     * Pages for the pager, one per channel in userChannelList order. This is the list object
     * handed to mAdapter, so initFragment refills it in place instead of assigning a new list.
     */
    private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Request code for the channel editor; a result code of CHANNELRESULT means the selection
     * changed and the tabs and pages must be rebuilt.
     */
    public static final int CHANNELREQUEST = 1;
    public static final int CHANNELRESULT = 10;

    /**
     * Per-category point entries from the last successful score request; the title shows their sum
     * and the right popup lists them.
     */
    private List<ScoreEntity> mScoreList = new ArrayList<ScoreEntity>();

    /**
     * True from a score request's onStart until its success or failure callback; the right title
     * button starts no new request while it is set.
     */
    private boolean mIsGettingScore = false;
    /**
     * Set once initView has found the views, so refreshUserLoginStatus does not write to the score
     * text before that view exists.
     */
    private boolean mHasInit = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ZxnewsLog.d(TAG, "In onAttach");

        // The host must be a MainTabActivity; any other activity makes this cast throw
        // ClassCastException.
        mActivity = (MainTabActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ZxnewsLog.d(TAG, "In onCreateView");

        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        return inflater.inflate(R.layout.fragment_main_news, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ZxnewsLog.d(TAG, "In onActivityCreated");

        // Widths are measured before initView because initTabColumn sizes every tab from
        // mItemWidth.
        mScreenWidth = BaseTools.getWindowsWidth(mActivity);
        mItemWidth = mScreenWidth / 7;

        mChannelManager = new ChannelManager(mActivity);

        mUserManager = new UserManager(mActivity);
        // The stored user, or null when nobody is logged in. Null decides what the right title
        // button does and makes refreshScore clear the tally instead of calling the server.
        mUser = mUserManager.find();

        initView();
    }

    private void initView() {
        mColumnHorizontalScrollView = (ColumnHorizontalScrollView) getView().findViewById(R.id.news_channel_column_view);
        mChannelColumnContentLayout = (LinearLayout) getView().findViewById(R.id.news_channel_column_view_content);

        mChannelMoreColumnLayout = (LinearLayout) getView().findViewById(R.id.news_more_column_layout);
        mChannelColumnsLayout = (RelativeLayout) getView().findViewById(R.id.news_channel_column_layout);
        mMoreChannelColumnImg = (ImageView) getView().findViewById(R.id.news_more_column_img);

        mViewPager = (ViewPager) getView().findViewById(R.id.news_viewPager);

        mChannelColumnShadeLeftImg = (ImageView) getView().findViewById(R.id.news_channel_column_shade_left);
        mChannelColumnShadeRightImg = (ImageView) getView().findViewById(R.id.news_channel_column_shade_right);

        mTitleLeftBtn = (LinearLayout) getView().findViewById(R.id.news_title_left_btn);
        mTitleRightBtn = (LinearLayout) getView().findViewById(R.id.news_title_right_btn);
        mBgShoadowView = getView().findViewById(R.id.news_bg_shadow_view);
        mTitleScoreTv = (TextView) getView().findViewById(R.id.news_title_score_tv);
        mTitleScoreImg = (ImageView) getView().findViewById(R.id.news_title_score_img);

        mTitleLeftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTitleLeftMenu();
            }
        });

        mTitleRightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a user the button opens the login screen through the activity, so the
                // result goes to the activity under MainMeFragment's login request code and not to
                // this fragment's onActivityResult.
                if (mUser == null) {
                    Intent intent = new Intent();
                    intent.setClass(mActivity, LoginActivity.class);
                    mActivity.startActivityForResult(intent, MainMeFragment.REQUEST_CODE_LOGIN);
                } else {
                    // With a user, a tap fetches fresh scores and, because showList is true, opens
                    // the score popup once they arrive; taps during a running request are ignored.
                    if (mIsGettingScore == false) {
                        refreshScore(true);
                    }
                }
            }
        });

        mChannelMoreColumnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_channel = new Intent(mActivity.getApplicationContext(), ChannelManagerActivity.class);
                // Started from the fragment, not the activity, so the result comes back to this
                // fragment's onActivityResult under CHANNELREQUEST.
                startActivityForResult(intent_channel, CHANNELREQUEST);
                mActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });

        // The adapter is built over the still empty fragments list; initFragment fills that same
        // list later.
        mAdapter = new FragmentPagerAdapter(getChildFragmentManager(), fragments);

        mViewPager.setAdapter(mAdapter);
        mViewPager.setOnPageChangeListener(pageListener);

        // Set before setChannelView and refreshScore, since every view has been found by this
        // point.
        mHasInit = true;

        setChannelView();

        // Fills the title tally without opening the popup; the popup only opens from a button tap.
        refreshScore(false);
    }

    private void setChannelView() {
        // Order matters: tabs and pages are both built from userChannelList, so the list is
        // reloaded first.
        initColumnData();

        initTabColumn();

        initFragment();
    }

    private void initColumnData() {
        userChannelList = mChannelManager.getSelectedChannelList();

        for (int i = 0; i < userChannelList.size(); i ++) {
            ZxnewsLog.d(TAG, "In initColumnData i = " + i + " id = " + userChannelList.get(i).getId());
            ZxnewsLog.d(TAG, "In initColumnData i = " + i + " name = " + userChannelList.get(i).getName());
        }
    }

    private void initTabColumn() {
        // Old tab views are removed so a rebuild after a channel change does not append
        // duplicates.
        mChannelColumnContentLayout.removeAllViews();

        int count = userChannelList.size();

        mColumnHorizontalScrollView.setParam(mActivity, mScreenWidth, mChannelColumnContentLayout, mChannelColumnShadeLeftImg, mChannelColumnShadeRightImg, mChannelMoreColumnLayout, mChannelColumnsLayout);

        for (int i = 0; i < count; i++) {
            // Each tab is mItemWidth wide with 5-pixel margins, so on a 1080-pixel screen a tab
            // takes 154 + 10 = 164 pixels and about six and a half tabs fit on screen.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(mItemWidth, LinearLayout.LayoutParams.MATCH_PARENT);

            params.leftMargin = 5;
            params.rightMargin = 5;

            ChannelItemView channelItemView = new ChannelItemView(mActivity);

            // The view id is the tab's position, matching the index of its channel and its page.
            channelItemView.setId(i);
            channelItemView.setChannelName(userChannelList.get(i).getName());

            if (mColumnSelectIndex == i) {
                channelItemView.setSelected(true);
            }

            channelItemView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Scans every tab, clearing the others and selecting the tapped one, whose
                    // index becomes the pager page; when the page changes, onPageSelected then
                    // centres and re-marks the tab through selectTab.
                    for (int i = 0; i < mChannelColumnContentLayout.getChildCount(); i ++) {
                        View localView = mChannelColumnContentLayout.getChildAt(i);

                        if (localView != v) {
                            localView.setSelected(false);
                        } else {
                            localView.setSelected(true);
                            mViewPager.setCurrentItem(i);
                        }
                    }
                }
            });

            // Inserted at index i, so child order equals channel order, which the click handler
            // and selectTab rely on.
            mChannelColumnContentLayout.addView(channelItemView, i, params);
        }
    }

    private void selectTab(int tab_position) {
        mColumnSelectIndex = tab_position;

        // Centres the chosen tab: scrollX places the tab's midpoint at the screen's midpoint. For
        // a tab at left 820 with width 154 on a 1080 screen, 820 + 77 - 540 = 357. Before layout
        // the measured width and left are 0, giving a negative scroll.
        for (int i = 0; i < mChannelColumnContentLayout.getChildCount(); i ++) {
            View checkView = mChannelColumnContentLayout.getChildAt(tab_position);

            int width = checkView.getMeasuredWidth();
            int left = checkView.getLeft();

            int scrollX = left + width / 2 - mScreenWidth / 2;

            mColumnHorizontalScrollView.smoothScrollTo(scrollX, 0);
        }

        // Marks only the tab at tab_position as selected and clears every other tab.
        for (int j = 0; j < mChannelColumnContentLayout.getChildCount(); j ++) {
            View checkView = mChannelColumnContentLayout.getChildAt(j);

            boolean isCheck;

            if (j == tab_position) {
                isCheck = true;
            } else {
                isCheck = false;
            }

            checkView.setSelected(isCheck);
        }
    }

    private void initFragment() {
        // Cleared first so a rebuild does not keep pages for channels that were removed.
        fragments.clear();

        int count = userChannelList.size();

        for (int i = 0; i < count; i ++) {
            Bundle data = new Bundle();

            // Each page receives its channel's name and numeric id under the keys name and
            // classId.
            data.putString("name", userChannelList.get(i).getName());
            data.putInt("classId", userChannelList.get(i).getId());

            TextNewsListFragment textNewsListFragment = new TextNewsListFragment();
            textNewsListFragment.setArguments(data);

            fragments.add(textNewsListFragment);
        }

        // Tells the pager that the list it shows was refilled.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case CHANNELREQUEST:
                // Rebuilds tabs and pages from the channel manager, then moves to the position the
                // editor returned under sel_position; -1, which is also the default when the extra
                // is missing, leaves the pager where it is.
                if (resultCode == CHANNELRESULT) {
                    setChannelView();

                    int selectPosition = data.getIntExtra("sel_position", -1);

                    if (selectPosition != -1) {
                        mViewPager.setCurrentItem(selectPosition);
                    }
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps the channel tab bar in sync with the selected page.
     */
    public ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // onPageSelected fires for swipes and for setCurrentItem calls from tab taps;
            // selectTab then moves the highlight and the scroll to the same index.
            mViewPager.setCurrentItem(position);

            selectTab(position);
        }

        // Scroll progress and scroll state changes are not used.
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * Posts the app type and this build's version string to the version endpoint. When the reply's
     * status is new, it shows a dialog with the returned title and content, and the OK button
     * opens the returned download address with ACTION_VIEW.
     */
    private void checkVersion() {
        FinalHttp fh = new FinalHttp();

        String url = "http://api.newsapp.example/?m=index&a=version";

        AjaxParams params = new AjaxParams();
        params.put("type", "2");
        params.put("version", getString(R.string.app_version));

        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "checkVersion onStart");
            }

            @Override
            public void onSuccess(Object o) {
                String content = o.toString();

                ZxnewsLog.d(TAG, "checkVersion onSuccess content = " + content);

                try {
                    JSONObject jsonObject = new JSONObject(content);

                    String status = jsonObject.getString("status");
                    // url is read before status is checked, so a reply without it throws
                    // JSONException, which is printed, and no dialog appears.
                    final String downLoadUrl = jsonObject.getString("url");

                    final TextViewDialog textViewDialog = new TextViewDialog(mActivity);

                    if (status.equals("new")) {
                        textViewDialog.show();

                        textViewDialog.setOkBtnText("下载");
                        textViewDialog.setTitleText(jsonObject.getString("title"));
                        textViewDialog.setContentText(jsonObject.getString("content"));

                        textViewDialog.setOnTextViewDialogClickListener(new TextViewDialog.onTextViewDialogClickListener() {
                            @Override
                            public void onTextViewDialogOkClick() {
                                Uri uri = Uri.parse(downLoadUrl);
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                // Network failures are only logged.
                ZxnewsLog.d(TAG, "checkVersion onFailure strMsg = " + strMsg);
            }
        });
    }

    /**
     * Ids stored under the key id in each left-menu entry and matched in the item-click switch;
     * they pick the target screen independently of list position.
     */
    private static final int POPUP_MENU_ID_NEWS = 0;
    private static final int POPUP_MENU_ID_TOPIC = 1;
    private static final int POPUP_MENU_ID_PICTURE = 2;
    private static final int POPUP_MENU_ID_BIG_DATA = 3;
    private static final int POPUP_MENU_ID_DYNAMIC = 4;

    /**
     * The left list is rebuilt on each opening of the menu and read again by position when an item
     * is tapped; the right list is declared but the score popup uses mScoreList.
     */
    private List<Map<String, Object>> mLeftPopupMenuDataList = new ArrayList<Map<String, Object>>();
    private List<Map<String, Object>> mRightPopupMenuDataList = new ArrayList<Map<String, Object>>();

    private void showTitleLeftMenu() {
        // Refreshes the five entries before the adapter is built over them.
        setupLeftPopupMenuData();

        final PopupMenuNewsLeftAdapter popupMenuListAdapter = new PopupMenuNewsLeftAdapter(mActivity, mLeftPopupMenuDataList);

        View popupView = LayoutInflater.from(mActivity).inflate(R.layout.view_popup_menu_news_left, null);

        final ListView listViewMenu = (ListView) popupView.findViewById(R.id.popup_menu_view_list);

        listViewMenu.setAdapter(popupMenuListAdapter);

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The popup is half the screen width, taken from the display metrics, and as tall as its
        // content.
        final PopupWindow popupWindow = new PopupWindow(popupView, dm.widthPixels / 2, LinearLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        // A background drawable together with focusable and outside-touchable lets the popup close
        // on outside taps and on the back key.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        // Drops the menu below the left title button, shifted 12dp right and 6dp up, converted to
        // pixels for the current density.
        popupWindow.showAsDropDown(mTitleLeftBtn, DataTools.dip2px(mActivity, 12), -DataTools.dip2px(mActivity, 6));

        showBgShadow(true);

        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Entries store the id as an Integer object, unboxed here; the id, not the
                // position, picks the target.
                int menuId = (Integer) mLeftPopupMenuDataList.get(position).get("id");

                // Dismissed before navigating; the dismiss listener hides the overlay.
                popupWindow.dismiss();

                Intent intent = new Intent();

                switch (menuId) {
                    // Choosing the news entry only closes the menu.
                    case POPUP_MENU_ID_NEWS:
                        break;

                    case POPUP_MENU_ID_TOPIC:
                        intent.setClass(mActivity, TopicActivity.class);

                        startActivity(intent);

                        break;

                    case POPUP_MENU_ID_PICTURE:
                        intent.setClass(mActivity, PicNewsActivity.class);

                        startActivity(intent);

                        break;

                    case POPUP_MENU_ID_BIG_DATA:
                        intent.setClass(mActivity, BigDataActivity.class);

                        startActivity(intent);

                        break;

                    case POPUP_MENU_ID_DYNAMIC:
                        intent.setClass(mActivity, DynamicActivity.class);

                        startActivity(intent);

                        break;

                    default:
                        break;
                }
            }
        });

        // Hides the overlay on every kind of dismissal: item taps, outside taps and the back key.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                showBgShadow(false);
            }
        });
    }

    private void setupLeftPopupMenuData() {
        // Cleared so repeated openings do not duplicate the five entries.
        mLeftPopupMenuDataList.clear();

        Map<String, Object> map = new HashMap<String, Object>();

        map.put("id", POPUP_MENU_ID_NEWS);
        map.put("title", "新闻");
        // The news entry uses the selected icon; the other four use the normal icons.
        map.put("img", R.drawable.side_view_left_news_selected);

        mLeftPopupMenuDataList.add(map);

        map = new HashMap<String, Object>();

        map.put("id", POPUP_MENU_ID_TOPIC);
        map.put("title", "专题");
        map.put("img", R.drawable.side_view_left_topic_normal);

        mLeftPopupMenuDataList.add(map);

        map = new HashMap<String, Object>();

        map.put("id", POPUP_MENU_ID_PICTURE);
        map.put("title", "图片");
        map.put("img", R.drawable.side_view_left_picture_normal);

        mLeftPopupMenuDataList.add(map);

        map = new HashMap<String, Object>();

        map.put("id", POPUP_MENU_ID_BIG_DATA);
        map.put("title", "大数据");
        map.put("img", R.drawable.side_view_left_big_data_normal);

        mLeftPopupMenuDataList.add(map);

        map = new HashMap<String, Object>();

        map.put("id", POPUP_MENU_ID_DYNAMIC);
        map.put("title", "本站动态");
        map.put("img", R.drawable.side_view_left_dynamic_normal);

        mLeftPopupMenuDataList.add(map);
    }

    private void showTitleRightMenu() {
        // Nothing is shown until a successful score request has filled the list.
        if (mScoreList.size() < 1) {
            return;
        }

        final PopupMenuNewsRightAdapter popupMenuListAdapter = new PopupMenuNewsRightAdapter(mActivity, mScoreList);

        View popupView = LayoutInflater.from(mActivity).inflate(R.layout.view_popup_menu_news_right, null);

        final ListView listViewMenu = (ListView) popupView.findViewById(R.id.popup_menu_view_list);

        // The rules link opens the points-rules page in WebViewActivity with a title and address
        // passed as extras.
        TextView scoreRuleTv = (TextView) popupView.findViewById(R.id.popup_menu_view_score_rule);

        scoreRuleTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();

                intent.setClass(mActivity, WebViewActivity.class);
                intent.putExtra("title", "积分规则");
                intent.putExtra("url", "http://app.newsapp.example/jifenguize/");
                startActivity(intent);
            }
        });

        listViewMenu.setAdapter(popupMenuListAdapter);

        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The popup is 155dp wide and, with an x offset of -125dp and y offset of 4dp, hangs below
        // the score image extending to its left.
        final PopupWindow popupWindow = new PopupWindow(popupView, DataTools.dip2px(mActivity, 155), LinearLayout.LayoutParams.WRAP_CONTENT);

        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAsDropDown(mTitleScoreImg, -DataTools.dip2px(mActivity, 125), DataTools.dip2px(mActivity, 4));

        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every row opens the same points-rules page as the rules link, whichever category
                // was tapped.
                Intent intent = new Intent();

                intent.setClass(mActivity, WebViewActivity.class);
                intent.putExtra("title", "积分规则");
                intent.putExtra("url", "http://app.newsapp.example/jifenguize/");
                startActivity(intent);
            }
        });

        showBgShadow(true);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                showBgShadow(false);
            }
        });
    }

    private void showBgShadow(boolean isShow) {
        // Does nothing if the overlay view was not found.
        if (mBgShoadowView != null) {
            mBgShoadowView.setVisibility(isShow == true ? View.VISIBLE : View.GONE);
        }
    }

    public void refreshScore(final boolean showList) {
        // With no user the list is emptied, so the title shows 0.0.
        if (mUser == null) {
            mScoreList.clear();

            updateScoreViews();
        } else {
            FinalHttp fh = new FinalHttp();

            // The user id is appended to the query string as it is.
            String url = "http://api.newsapp.example/?m=Score&a=count_list&user_id=" + mUser.getUserId();

            ZxnewsLog.d(TAG, "refreshScore url = " + url);

            fh.get(url, new AjaxCallBack<Object>() {
                @Override
                public void onStart() {
                    // Set in onStart, so the flag covers the whole request until a callback clears
                    // it.
                    mIsGettingScore = true;

                    ZxnewsLog.d(TAG, "refreshScore onStart");
                }

                @Override
                public void onSuccess(Object o) {
                    String content = o.toString();

                    ZxnewsLog.d(TAG, "refreshScore onSuccess content = " + content);

                    // Cleared before parsing, so a parse error still lets the button start another
                    // request.
                    mIsGettingScore = false;

                    try {
                        JSONObject wholeJsonObject = new JSONObject(content);

                        String status = wholeJsonObject.getString("status");

                        // Only a success status is parsed; anything else shows the server's msg
                        // text.
                        if (status.equals("success")) {
                            JSONObject jsonObject = wholeJsonObject.getJSONObject("data");

                            JSONObject tmpJsonObject;

                            // The list is emptied, then refilled with six categories in a fixed
                            // order.
                            mScoreList.clear();

                            ScoreEntity scoreEntity = new ScoreEntity();

                            // Each category is read from a named object under data, with toplimit
                            // and score. A missing key throws JSONException, caught below, which
                            // leaves only the entries added before it and does not redraw the
                            // title.
                            tmpJsonObject = jsonObject.getJSONObject("userLogin");

                            scoreEntity.setName("每日登陆");
                            scoreEntity.setTopLimit(tmpJsonObject.getDouble("toplimit"));
                            scoreEntity.setScore(tmpJsonObject.getDouble("score"));

                            mScoreList.add(scoreEntity);

                            scoreEntity = new ScoreEntity();

                            tmpJsonObject = jsonObject.getJSONObject("shareNews");

                            scoreEntity.setName("分享新闻");
                            scoreEntity.setTopLimit(tmpJsonObject.getDouble("toplimit"));
                            scoreEntity.setScore(tmpJsonObject.getDouble("score"));

                            mScoreList.add(scoreEntity);

                            scoreEntity = new ScoreEntity();

                            tmpJsonObject = jsonObject.getJSONObject("RegTuiJia");

                            scoreEntity.setName("推荐注册");
                            scoreEntity.setTopLimit(tmpJsonObject.getDouble("toplimit"));
                            scoreEntity.setScore(tmpJsonObject.getDouble("score"));

                            mScoreList.add(scoreEntity);

                            scoreEntity = new ScoreEntity();

                            tmpJsonObject = jsonObject.getJSONObject("commentNews");

                            scoreEntity.setName("评论新闻");
                            scoreEntity.setTopLimit(tmpJsonObject.getDouble("toplimit"));
                            scoreEntity.setScore(tmpJsonObject.getDouble("score"));

                            mScoreList.add(scoreEntity);

                            scoreEntity = new ScoreEntity();

                            tmpJsonObject = jsonObject.getJSONObject("readNews");

                            scoreEntity.setName("阅读新闻");
                            scoreEntity.setTopLimit(tmpJsonObject.getDouble("toplimit"));
                            scoreEntity.setScore(tmpJsonObject.getDouble("score"));

                            mScoreList.add(scoreEntity);

                            scoreEntity = new ScoreEntity();

                            tmpJsonObject = jsonObject.getJSONObject("dingyue");

                            scoreEntity.setName("订阅栏目");
                            scoreEntity.setTopLimit(tmpJsonObject.getDouble("toplimit"));
                            scoreEntity.setScore(tmpJsonObject.getDouble("score"));

                            mScoreList.add(scoreEntity);

                            // The popup opens only for button-driven requests, after the list is
                            // complete.
                            if (showList == true) {
                                showTitleRightMenu();
                            }

                            updateScoreViews();
                        } else {
                            Toast.makeText(mActivity, wholeJsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Throwable t, int errorNo, String strMsg) {
                    ZxnewsLog.d(TAG, "refreshScore onFailure strMsg = " + strMsg);

                    // On failure the flag is reset and the previous list and title total stay as
                    // they were.
                    mIsGettingScore = false;
                }
            });
        }
    }

    private void updateScoreViews() {
        // Sums every category's score, e.g. 2.0 + 1.5 + 0.0 gives 3.5; an empty list gives 0.0.
        double sumScore = 0;

        for (int i = 0; i < mScoreList.size(); i ++) {
            sumScore += mScoreList.get(i).getScore();
        }

        // Concatenating with an empty string formats the double, so whole totals still show a
        // decimal, e.g. 5.0.
        mTitleScoreTv.setText("" + sumScore);
    }

    public void refreshUserLoginStatus() {
        // Takes the user from the application object, so a login or logout made elsewhere is
        // picked up before the next score request.
        mUser = MyApplication.getInstance().getCurrentUser();

        // Before initView the score views do not exist yet; initView itself calls refreshScore
        // once they are found.
        if (mHasInit == true) {
            refreshScore(false);
        }
    }

    public void doActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
