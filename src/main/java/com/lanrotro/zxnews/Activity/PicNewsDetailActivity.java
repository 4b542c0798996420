/*
 * Shows the pictures of one news item as a swipeable, zoomable pager with a title bar above and a
 * caption bar below. onCreate reads the news id, comment count and two display modes from the
 * launching Intent, builds the views, then posts a request whose callback parses the JSON reply
 * into mPicList and calls setupViews to build one PicDisplayView per picture. The page-change
 * listener keeps the caption and the "n/total" counter in step with the pager, and a tap on any
 * photo slides both bars out or back in. The title bar buttons close the screen, open the comment
 * page, or open a popup menu whose one entry writes the current picture to external storage as a
 * PNG.
 */
package com.lanrotro.zxnews.Activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Adapter.PicDisplayPagerAdapter;
import com.lanrotro.zxnews.Adapter.PopupMenuListAdapter;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.Bean.PicDetailEntity;
import com.lanrotro.zxnews.Layout.AppLoadingViews.LoadingLayout;
import com.lanrotro.zxnews.Layout.PhotoView.HackyViewPager;
import com.lanrotro.zxnews.Layout.PhotoView.PhotoView;
import com.lanrotro.zxnews.Layout.PhotoView.PhotoViewAttacher;
import com.lanrotro.zxnews.Layout.PicDisplayView;
import com.lanrotro.zxnews.Manager.PicDetailManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicNewsDetailActivity extends Activity implements View.OnClickListener {

    public static final String TAG = "PicNewsDetailActivity";

    private PicDetailManager mPicDetailManager;
    private FinalBitmap fb;
    private HackyViewPager mViewPager;
    private PicDisplayPagerAdapter mPicDisplayPagerAdapter;
    private RelativeLayout mTitleBar;
    private LinearLayout mBottomBar;
    private LoadingLayout mLoadingLayout;
    private RelativeLayout mContentLayout;
    private LinearLayout mBackBtn;
    private LinearLayout mCommentBtn;
    private LinearLayout mMoreBtn;
    private TextView mCommentTv;
    private TextView mNewsTitleTv;
    private TextView mNewsPageTv;
    private TextView mNewsIntroTv;

    /**
     * Stays -1 when the Intent carries no "newsId"; it is sent as the news_id request parameter
     * and passed on to the comment page.
     */
    private int mNewsId = -1;
    private String mStrCommentNum = "";
    /**
     * Parsed picture entries in reply order; index i here always matches index i in
     * mDisplayViewList, because setupViews builds one view per entry.
     */
    private List<PicDetailEntity> mPicList = new ArrayList<PicDetailEntity>();
    /**
     * Rebuilt by setupViews and read by the page listener and saveCurrentImage by pager position.
     */
    private List<PicDisplayView> mDisplayViewList = new ArrayList<PicDisplayView>();

    /**
     * Stored under the "id" key of the menu row and matched in the menu item click switch.
     */
    private static final int POPUP_MENU_ID_SAVE_PIC = 0;
    private List<Map<String, Object>> mPopupMenuDataList = new ArrayList<Map<String, Object>>();

    /**
     * Picks both the request endpoint and where each picture's news id comes from; it defaults to
     * the picture mode when the extra is absent.
     */
    private int mNewsShowType = NEWS_SHOW_TYPE_PICTURE;
    public static final int SHOW_TYPE_WITH_COMMENT = 0;
    public static final int SHOW_TYPE_WITHOUT_COMMENT = 1;

    public static final int NEWS_SHOW_TYPE_PICTURE = 0;
    public static final int NEWS_SHOW_TYPE_BIG_DATA = 1;
    /**
     * Only SHOW_TYPE_WITH_COMMENT keeps the comment button; onCreate reads this with a default of
     * -1, so a missing extra hides the button.
     */
    private int mShowType = SHOW_TYPE_WITH_COMMENT;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_news_detail);
        mPicDetailManager = new PicDetailManager(this);

        fb = FinalBitmap.create(this);
        fb.configLoadingImage(R.drawable.transparent);

        Intent intent = this.getIntent();
        mNewsId = intent.getIntExtra("newsId", -1);
        mStrCommentNum = intent.getStringExtra("replyNum");
        mShowType = intent.getIntExtra("showType", -1);
        mNewsShowType = intent.getIntExtra("newsShowType", NEWS_SHOW_TYPE_PICTURE);

        // initViews must run before loadDataFromServer, because the request callbacks toggle the
        // loading and content layouts and setupViews writes into the caption views found here.
        initViews();

        loadDataFromServer();
    }

    private void initViews() {
        mViewPager = (HackyViewPager) findViewById(R.id.activity_pic_news_detail_viewPager);
        mTitleBar = (RelativeLayout) findViewById(R.id.activity_pic_news_detail_title_bar);
        mBottomBar = (LinearLayout) findViewById(R.id.activity_pic_news_detail_bottom_bar);
        mBackBtn = (LinearLayout) findViewById(R.id.activity_pic_news_detail_title_back_btn);
        mCommentBtn = (LinearLayout) findViewById(R.id.activity_pic_news_detail_title_comment_btn);
        mMoreBtn = (LinearLayout) findViewById(R.id.activity_pic_news_detail_title_more_btn);
        mBackBtn.setOnClickListener(this);
        mCommentBtn.setOnClickListener(this);
        mMoreBtn.setOnClickListener(this);
        mCommentTv = (TextView) findViewById(R.id.activity_pic_news_detail_title_comment_tv);
        // Depends on mStrCommentNum already being read from the Intent in onCreate.
        mCommentTv.setText(mStrCommentNum + "评论");
        mNewsTitleTv = (TextView) findViewById(R.id.activity_pic_news_detail_bottom_title);
        mNewsPageTv = (TextView) findViewById(R.id.activity_pic_news_detail_bottom_page_tv);
        mNewsIntroTv = (TextView) findViewById(R.id.activity_pic_news_detail_bottom_intro_tv);
        mContentLayout = (RelativeLayout) findViewById(R.id.activity_pic_news_detail_content_layout);
        mLoadingLayout = (LoadingLayout) findViewById(R.id.activity_pic_news_detail_loading_layout);

        // Any value other than SHOW_TYPE_WITH_COMMENT, including the -1 default, removes the
        // comment button from the layout.
        if (mShowType == SHOW_TYPE_WITH_COMMENT) {
            // Do nothing.
        } else {
            mCommentBtn.setVisibility(View.GONE);
        }

        // The adapter starts with the empty view list; setupViews fills it later and notifies the
        // adapter.
        mPicDisplayPagerAdapter = new PicDisplayPagerAdapter(mDisplayViewList);
        mViewPager.setAdapter(mPicDisplayPagerAdapter);
        mViewPager.setOnPageChangeListener(mPageChangeListener);

        setupPopupMenuDataList();
    }

    /**
     * Each menu row is a map with "id", "title" and "img" keys; the item click handler looks a row
     * up by its list position, so the insertion order here is the order shown in the menu.
     */
    private void setupPopupMenuDataList() {
        Map<String, Object> tmpMap = null;

        tmpMap = new HashMap<String, Object>();
        tmpMap.put("id", POPUP_MENU_ID_SAVE_PIC);
        tmpMap.put("title", "保存图片到本地");
        tmpMap.put("img", R.drawable.side_view_left_picture_selected);
        mPopupMenuDataList.add(tmpMap);
    }

    /**
     * Exactly one of the content and loading layouts is visible at a time; the two helpers below
     * switch between them.
     */
    private void showContentLayout() {
        mContentLayout.setVisibility(View.VISIBLE);
        mLoadingLayout.setVisibility(View.GONE);
    }

    private void showLoadingLayout() {
        mContentLayout.setVisibility(View.GONE);
        mLoadingLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces mPicList with the rows stored for mNewsId; the manager is created in onCreate, so
     * the null check only matters before that.
     */
    private void loadDataFromDb() {
        if (mPicDetailManager != null)
            mPicList = mPicDetailManager.getPicDetailListFromDb(mNewsId);
        ZxnewsLog.d(TAG, "In loadDataFromDb and mPicList.size() = " + mPicList.size());
    }

    /**
     * Writes the current mPicList under mNewsId through the same manager.
     */
    private void saveDataToDb() {
        if (mPicDetailManager != null)
            mPicDetailManager.insertPicDetailListToDb(mNewsId, mPicList);
        ZxnewsLog.d(TAG, "In saveDataToDb and mPicList.size() = " + mPicList.size());
    }

    /**
     * Does nothing for an empty list, so any pages already built stay in place. The caption is set
     * by hand for picture 0 because the page listener is not called for the page already shown;
     * with 5 pictures the counter reads "1/5".
     */
    private void setupViews() {
        if (mPicList.size() > 0) {
            mDisplayViewList.clear();

            for (int i = 0; i < mPicList.size(); i++) {
                PicDisplayView picDisplayView = new PicDisplayView(this);
                PhotoView imageView = picDisplayView.getImgView();
                fb.display(imageView, mPicList.get(i).getPicUrl());

                // Every photo shares the same tap action, so tapping any page toggles both bars.
                imageView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
                    @Override
                    public void onPhotoTap(View view, float x, float y) {
                        refreshTopAndBottomBar();
                    }
                });

                mDisplayViewList.add(picDisplayView);
            }

            // Notified once, after every view has been added, so the pager sees the full page
            // count in one refresh.
            mPicDisplayPagerAdapter.notifyDataSetChanged();
            mNewsTitleTv.setText(mPicList.get(0).getTitle());
            mNewsPageTv.setText("1/" + mPicList.size());
            mNewsIntroTv.setText(mPicList.get(0).getIntro());
        }

    }

    /**
     * Keeps the caption in step with the pager and clears zoom on neighbouring pages.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        
        @Override
        public void onPageSelected(int position) {
            // Position indexes mPicList directly; selecting page 2 of 5 shows that picture's title
            // and intro and the counter "3/5".
            mNewsTitleTv.setText(mPicList.get(position).getTitle());
            mNewsPageTv.setText((position + 1) + "/" + mPicList.size());
            mNewsIntroTv.setText(mPicList.get(position).getIntro());

            mViewPager.requestDisallowInterceptTouchEvent(true);

            // Reset zoom on the neighbouring pages
            int posLeft = position - 1;
            int posRight = position + 1;
            if (posLeft >= 0 && posLeft < mDisplayViewList.size())
                mDisplayViewList.get(posLeft).getImgView().resetMatrix();
            if (posRight >= 0 && posRight < mDisplayViewList.size())
                mDisplayViewList.get(posRight).getImgView().resetMatrix();
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
            // Do nothing now.
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
            // Do nothing now.
        }
    };

    /**
     * Builds four slide animations each time it is called; the visibility changes happen only in
     * onAnimationEnd, so while a bar is sliding out it still reports VISIBLE.
     */
    private void refreshTopAndBottomBar() {
        Animation topOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_top_out);
        topOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing now.
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing now.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTitleBar.setVisibility(View.GONE);
            }
        });

        Animation topInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
        topInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing now.
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing now.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTitleBar.setVisibility(View.VISIBLE);
            }
        });

        Animation bottomOutAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_out);
        bottomOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing now.
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing now.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBottomBar.setVisibility(View.GONE);
            }
        });

        Animation bottomInAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
        bottomInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Do nothing now.
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Do nothing now.
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBottomBar.setVisibility(View.VISIBLE);
            }
        });

        // Hides both bars only when both are showing; if either one is hidden, both slide back in,
        // which brings them back into the same state.
        if ((mTitleBar.getVisibility() == View.VISIBLE) && 
                (mBottomBar.getVisibility() == View.VISIBLE)) {
            mTitleBar.startAnimation(topOutAnimation);
            mBottomBar.startAnimation(bottomOutAnimation);
        } else {
            mTitleBar.startAnimation(topInAnimation);
            mBottomBar.startAnimation(bottomInAnimation);
        }
    }

    /**
     * onStart switches to the loading layout, onSuccess parses the reply and shows the content,
     * and onFailure shows a toast and closes the screen.
     */
    private void loadDataFromServer() {
        ZxnewsLog.d(TAG, "loadDataFromServer mNewsId = " + mNewsId);

        FinalHttp fh = new FinalHttp();
        String url = "http://api.news.example/?m=news&a=picnews";
        if (mNewsShowType == NEWS_SHOW_TYPE_BIG_DATA)
            url = "http://api.news.example/?m=news&a=bigdata_images";

        AjaxParams params = new AjaxParams();
        // The id is sent as text, so a missing "newsId" extra posts "-1".
        params.put("news_id", "" + mNewsId);
        fh.post(url, params, new AjaxCallBack<Object>() {
            @Override
            public void onSuccess(Object t) {
                String content = t.toString();
                ZxnewsLog.d(TAG, "loadDataFromServer onSuccess content = " + content);

                try {
                    // getString, getJSONArray and getInt throw JSONException when a key is missing
                    // or has the wrong type; the catch below then shows the same toast as a
                    // network failure and closes the screen.
                    JSONObject jsonObject = new JSONObject(content);
                    String title = jsonObject.getString("title");
                    String intro = jsonObject.getString("intro");
                    JSONArray picJsonArray = jsonObject.getJSONArray("pics");
                    List<PicDetailEntity> tmpPicDetailList = new ArrayList<PicDetailEntity>();

                    for (int i = 0; i < picJsonArray.length(); i++) {
                        JSONObject picDetailObject = picJsonArray.getJSONObject(i);
                        PicDetailEntity picDetailEntity = new PicDetailEntity();
                        picDetailEntity.setPicId(picDetailObject.getInt("id"));
                        // In picture mode each picture carries its own gallery id; in the other
                        // mode every picture takes the id this screen was opened with.
                        if (mNewsShowType == NEWS_SHOW_TYPE_PICTURE)
                            picDetailEntity.setNewsId(picDetailObject.getInt("gallery_id"));
                        else
                            picDetailEntity.setNewsId(mNewsId);
                        picDetailEntity.setPicUrl(picDetailObject.getString("url"));
                        // The order id is the position in the reply array, so pictures keep the
                        // server's order.
                        picDetailEntity.setOrderId(i);

                        // When a picture's own title equals the fixed marker string, the
                        // gallery-level title is used instead; any other value is kept as the
                        // picture's title.
                        String strTitle = title;
                        if (picDetailObject.getString("title").equals("默认标题"))
                            strTitle = title;
                        else
                            strTitle = picDetailObject.getString("title");
                        picDetailEntity.setTitle(strTitle);

                        // The intro follows the same rule: the marker string means fall back to
                        // the gallery intro, any other text is kept.
                        String strIntro = intro;
                        if (picDetailObject.getString("intro").equals("默认文字"))
                            strIntro = intro;
                        else
                            strIntro = picDetailObject.getString("intro");
                        picDetailEntity.setIntro(strIntro);

                        tmpPicDetailList.add(picDetailEntity);
                    }

                    // An empty "pics" array leaves the earlier list and pages untouched, yet the
                    // content layout is still shown below.
                    if (tmpPicDetailList.size() > 0) {
                        mPicList.clear();
                        mPicList.addAll(tmpPicDetailList);

                        setupViews();
                    }

                    showContentLayout();

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(PicNewsDetailActivity.this, "网络连接错误，请稍后重试！", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                ZxnewsLog.d(TAG, "loadDataFromServer onFailure strMsg = " + strMsg);
                Toast.makeText(PicNewsDetailActivity.this, "网络连接错误，请稍后重试！", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onStart() {
                ZxnewsLog.d(TAG, "loadDataFromServer onStart");
                showLoadingLayout();
            }
        });
    }

    /**
     * Only logs, then keeps the default Activity handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ZxnewsLog.d(TAG, "In onTouchEvent");
        return super.onTouchEvent(event);
    }

    /**
     * Logs every key event and passes it on unchanged, so the back key still closes the screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        ZxnewsLog.d(TAG, "In dispatchKeyEvent");
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.activity_pic_news_detail_title_back_btn:
            finish();
            break;
        // Opens the comment page for this news id; the comment button exists only when mShowType
        // allowed it in initViews.
        case R.id.activity_pic_news_detail_title_comment_btn:
            Intent intent = new Intent();
            intent.setClass(PicNewsDetailActivity.this, CommentWebActivity.class);
            intent.putExtra("newsId", mNewsId);
            intent.putExtra("newsShowType", 1);
            startActivity(intent);
            break;
        case R.id.activity_pic_news_detail_title_more_btn:
        {
            ZxnewsLog.d(TAG, "Click more and show popMenuView");
            onMoreBtnClick();
        }
        default:
            break;
        }
    }

    /**
     * Builds a new adapter and popup on every click. The popup is half the screen width, for
     * example 540 pixels on a 1080-pixel display, and is anchored below the more button; with a
     * background drawable and outside touches enabled, a tap outside it dismisses it.
     */
    private void onMoreBtnClick() {

        final PopupMenuListAdapter popupMenuListAdapter = new PopupMenuListAdapter(this, mPopupMenuDataList);

        View menuView = LayoutInflater.from(this).inflate(R.layout.view_popup_menu, null);
        ListView listViewMenu = (ListView) menuView.findViewById(R.id.popup_menu_view_list);
        listViewMenu.setAdapter(popupMenuListAdapter);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final PopupWindow popupWindow = new PopupWindow(menuView, metrics.widthPixels / 2,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable so the popup receives touches and the back key while it is open.
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(mMoreBtn);

        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position is the index into mPopupMenuDataList; the id was stored as a
                // boxed int, hence the Integer cast.
                int menuId = (Integer) mPopupMenuDataList.get(position).get("id");
                // The popup closes before the menu action runs.
                popupWindow.dismiss();

                switch (menuId) {
                case POPUP_MENU_ID_SAVE_PIC:
                    saveCurrentImage();
                    break;
                default:
                    break;
                }
            }
        });
    }

    /**
     * Saves what the current page's view draws, taken from its drawing cache, so the file matches
     * the on-screen rendering at the view's size rather than the downloaded file.
     */
    private void saveCurrentImage() {
        // Before any pictures load, the pager reports item 0 while the view list is empty, so this
        // check returns without saving.
        int index = mViewPager.getCurrentItem();
        if (index >= mDisplayViewList.size())
            return; // 没有图片可保存
        ImageView imageView = mDisplayViewList.get(index).getImgView();
        imageView.setDrawingCacheEnabled(true);
        Bitmap bitmap = imageView.getDrawingCache();
        long currentTime = System.currentTimeMillis();
        try {
            // The folder is named after the app's package under the external storage root and is
            // created when absent.
            String filePath = Environment.getExternalStorageDirectory() + "/" + this.getPackageName() + "/";
            // Named after the current time in milliseconds, so a time of 12345 gives "12345.png".
            String fileName = currentTime + ".png";
            ZxnewsLog.d(TAG, "saveCurrentImage filePath = " + filePath + fileName);

            File f = new File(filePath);
            if (!f.exists())
                f.mkdirs();

            File file = new File(filePath + fileName);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            Toast.makeText(PicNewsDetailActivity.this, "图片已保存至：" + filePath + fileName, Toast.LENGTH_SHORT).show();
            // The drawing cache is turned off again after a successful save and in each catch
            // block below.
            imageView.setDrawingCacheEnabled(false);
        } catch (FileNotFoundException e) {
            // A failure to open the file only shows a toast; the screen stays open.
            e.printStackTrace();
            Toast.makeText(PicNewsDetailActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
            imageView.setDrawingCacheEnabled(false);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(PicNewsDetailActivity.this, "图片保存失败", Toast.LENGTH_SHORT).show();
            imageView.setDrawingCacheEnabled(false);
        }
    }

}
