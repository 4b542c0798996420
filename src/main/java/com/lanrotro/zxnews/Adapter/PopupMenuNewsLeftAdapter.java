/*
 * Draws the same popup menu rows as PopupMenuListAdapter, using the news page's left-menu row
 * layout set in the constructor.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;

import com.lanrotro.zxnews.R;

import java.util.List;
import java.util.Map;

/**
 * 新闻页标题左侧弹出菜单适配器
 */
public class PopupMenuNewsLeftAdapter extends PopupMenuListAdapter {
	public static final String TAG = "PopupMenuNewsLeftAdapter";

	public PopupMenuNewsLeftAdapter(Context context, List<Map<String, Object>> dataList) {
		super(context, dataList);
		mItemLayout = R.layout.list_item_popup_menu_news_left;
	}
}
