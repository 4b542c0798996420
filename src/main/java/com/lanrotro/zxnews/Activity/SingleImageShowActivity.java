/*
 * Shows one image full screen. The image URL comes from the picUrl intent extra and is loaded into
 * a zoomable PhotoView through FinalBitmap, with a placeholder while it loads. The more button
 * opens a popup menu built from mPopupMenuDataList, whose single entry saves the image. Saving
 * snapshots the view's drawing cache and writes it as a PNG to a folder named after the package on
 * external storage. The back button and the system back key both finish with the same zoom
 * transition.
 */
package com.lanrotro.zxnews.Activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.lanrotro.zxnews.Adapter.PopupMenuListAdapter;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Layout.PhotoView.PhotoView;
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

public class SingleImageShowActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "SingleImageShowActivity";
    private LinearLayout mBackBtn;
    private LinearLayout mMoreBtn;
    private PhotoView mImageView;
    private FinalBitmap fb;
    /**
     * The top of the window's visible display frame, measured in onCreate.
     */
    private int mStateBarHeight;
    private String mPicUrl = "";
    private int mWindowWidth;
    private int mWindowHeight;
    private ViewTreeObserver mViewTreeObserver;
    /**
     * Menu ids are stored under the id key of each menu map, and the item click handler switches
     * on them.
     */
    private static final int POPUP_MENU_ID_SAVE_PIC = 0x000;
    /**
     * Each entry holds id, title and img keys. The same list feeds the adapter, so a row's
     * position indexes its entry here.
     */
    private List<Map<String , Object>> mPopupMenuDataList = new ArrayList<Map<String, Object>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sg_img_show);
        // getStringExtra returns null when the extra is absent, which replaces the empty default.
        mPicUrl = getIntent().getStringExtra("picUrl");
        ZxnewsLog.d(TAG, "In onCreate mPicUrl = " + mPicUrl);
        WindowManager wm = this.getWindowManager();
        mWindowWidth = wm.getDefaultDisplay().getWidth();
        mWindowHeight = wm.getDefaultDisplay().getHeight();
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        mStateBarHeight = frame.top;
        fb = FinalBitmap.create(this);
        fb.configLoadingImage(R.drawable.pic_no);
        initViews();
        // Loading must follow initViews, because mImageView is only bound there.
        fb.display(mImageView, mPicUrl);
    }

    private void initViews() {
        mImageView = (PhotoView)findViewById(R.id.activity_sg_img_show_img);
        mBackBtn = (LinearLayout)findViewById(R.id.activity_sg_img_show_title_back_btn);
        mMoreBtn = (LinearLayout)findViewById(R.id.activity_sg_img_show_title_more_btn);
        mBackBtn.setOnClickListener(this);
        mMoreBtn.setOnClickListener(this);
        // The menu list is filled once per activity; calling this again would add a duplicate save
        // entry.
        setupPopupMenuDataList();
    }

    private void setupPopupMenuDataList() {
        Map<String , Object> itemMap = new HashMap<String, Object>();
        itemMap.put("id", POPUP_MENU_ID_SAVE_PIC);
        itemMap.put("title", "保存图片到本地");
        itemMap.put("img", R.drawable.side_view_left_picture_selected);
        mPopupMenuDataList.add(itemMap);
    }

    /**
     * A new adapter, view and PopupWindow are built on every tap, half the screen width wide; on a
     * 1080-pixel-wide display the popup is 540 pixels.
     */
    private void onMoreBtnClick() {
        PopupMenuListAdapter popupMenuListAdapter = new PopupMenuListAdapter(this ,
                mPopupMenuDataList);

        // 获取自定义布局文件view_popup_menu.xml的视图
        final View popupwindow_view = LayoutInflater.from(SingleImageShowActivity.this).
                inflate(R.layout.view_popup_menu, null);
        final ListView listViewMenu = (ListView)popupwindow_view.findViewById(
                R.id.popup_menu_view_list);
        listViewMenu.setAdapter(popupMenuListAdapter);
        // 创建PopupWindow实例,宽度为屏幕宽度的一半,高度自适应
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        final PopupWindow popupWindow = new PopupWindow(popupwindow_view,
                dm.widthPixels / 2 , ViewGroup.LayoutParams.WRAP_CONTENT);
        // 使其聚集
        popupWindow.setFocusable(true);
        // 设置允许在外点击消失
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setOutsideTouchable(true);

        popupWindow.showAsDropDown(mMoreBtn);

        listViewMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The popup is dismissed before the action runs, and ids with no case do nothing.
                int menuId = (Integer) mPopupMenuDataList.get(position).get("id");
                popupWindow.dismiss();
                switch(menuId) {
                    case POPUP_MENU_ID_SAVE_PIC:
                        saveImage();
                        break;
                }
            }
        });
    }

    /**
     * The drawing cache captures the view as currently displayed, including any zoom or pan. Files
     * are named by the millisecond timestamp, so repeated saves do not overwrite each other.
     */
    private void saveImage() {
        mImageView.setDrawingCacheEnabled(true);
        Bitmap bitmap = mImageView.getDrawingCache();
        long currentTime = System.currentTimeMillis();
        try {
            String filePath = Environment.getExternalStorageDirectory() + "/"
                    + getPackageName() + "/";
            String fileName = currentTime + ".png";
            ZxnewsLog.d(TAG, "saveCurrentImage filePath = " +  filePath + fileName);
            File f = new File(filePath);
            if (!f.exists()) {
                // mkdirs also creates missing parent folders; its result is not checked, and a
                // folder it could not create shows up as an exception further down.
                f.mkdirs();
            }
            File file = new File(filePath + fileName);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            Toast.makeText(this, "图片已保存至：" + filePath + fileName, Toast.LENGTH_SHORT).show();
            // The cache is turned off on each handled path, so the next save takes a fresh
            // snapshot instead of reusing the old one.
            mImageView.setDrawingCacheEnabled(false);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
            mImageView.setDrawingCacheEnabled(false);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "图片保存失败", Toast.LENGTH_SHORT).show();
            mImageView.setDrawingCacheEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.activity_sg_img_show_title_back_btn:
                finish();
                // Called right after finish, so the zoom animations apply to leaving this screen.
                overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
                break;
            case R.id.activity_sg_img_show_title_more_btn:
                onMoreBtnClick();
                break;
            default:
                break;
        }
    }

    /**
     * Does not call super, so the system back key uses the same exit path and zoom animation as
     * the title back button.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
    }
}
