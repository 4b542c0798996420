package com.lanrotro.zxnews.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 放在ScrollView中的ListView，显示全部内容
 */
public class InsertedListView extends ListView {

    public static final String TAG = "InsertedListView";

    public InsertedListView(Context context) {
        super(context);
    }

    public InsertedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InsertedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 高度不限，所有行都显示出来，自身不滚动
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can carry alongside its mode
        // bits. AT_MOST with it makes the list report the height of all rows.
        super.onMeasure(widthMeasureSpec, expandSpec);
    }
}
