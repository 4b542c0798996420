/*
 * Reads the screen width and height in pixels from the activity's resource DisplayMetrics. Both
 * methods read the same metrics and need a non-null activity.
 */
package com.lanrotro.zxnews.Tools;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸工具
 */
public class BaseTools {

    // 屏幕宽度（像素）
    public static int getWindowsWidth(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return dm.widthPixels;
    }

    // 屏幕高度（像素）
    public static int getWindowsHeight(Activity activity) {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        return dm.heightPixels;
    }
}
