package com.lanrotro.zxnews.Tools;

import android.content.Context;

/**
 * 尺寸换算工具
 */
public class DataTools {

    // dp 转 px
    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the cast rounds positive values to nearest; for example, 3 dp at
        // density 1.5 is 4.5, which gives 5. Negative values are cut toward zero instead.
        return (int) (dpValue * scale + 0.5f);
    }
}
