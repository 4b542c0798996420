/*
 * Pages over a list of picture views, one view per position, adding each view to the pager on
 * instantiate and removing it on destroy. POSITION_NONE makes every page rebuild after
 * notifyDataSetChanged, so a changed view list shows up at once.
 */
package com.lanrotro.zxnews.Adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.lanrotro.zxnews.Layout.PicDisplayView;

import java.util.List;

/**
 * 图集浏览适配器
 */
public class PicDisplayPagerAdapter extends PagerAdapter {
	public static final String TAG = "PicDisplayPagerAdapter";

	private List<PicDisplayView> mViewList;

	public PicDisplayPagerAdapter(List<PicDisplayView> viewList) {
		this.mViewList = viewList;
	}

	@Override
	public int getCount() {
		return mViewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mViewList.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
