/*
 * Pages a banner list in an endless loop. With two or more views it reports Integer.MAX_VALUE
 * pages and maps each position back with modulo, so position 7 of 3 views shows view 1. One view
 * stands for many positions, so instantiateItem detaches it from any earlier parent and
 * destroyItem keeps views still in the list. POSITION_NONE rebuilds every page on
 * notifyDataSetChanged.
 */
package com.lanrotro.zxnews.Adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lanrotro.zxnews.Layout.BannerDisplayView;

import java.util.List;

/**
 * 首页广告轮播适配器（无限循环）
 */
public class BannerPagerAdapter extends PagerAdapter {
	public static final String TAG = "BannerPagerAdapter";

	private List<BannerDisplayView> mViewList;

	public BannerPagerAdapter(List<BannerDisplayView> viewList) {
		this.mViewList = viewList;
	}

	@Override
	public int getCount() {
		int size = mViewList.size();
		return size <= 1 ? size : Integer.MAX_VALUE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViewList.get(position % mViewList.size());

		// 同一个View可能对应多个位置，先从原来的父View移除
		ViewGroup parent = (ViewGroup) view.getParent();
		if (parent != null) {
			parent.removeView(view);
		}
		container.addView(view);

		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// View可能还在别的位置使用，只移除已经不在列表里的旧View
		if (!mViewList.contains(object)) {
			container.removeView((View) object);
		}
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
