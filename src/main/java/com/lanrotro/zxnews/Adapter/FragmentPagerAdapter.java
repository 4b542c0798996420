/*
 * Wraps the support FragmentPagerAdapter around a fragment list that the caller owns and refills.
 * Each fragment instance gets its own item id, held in a WeakHashMap so dropped fragments are not
 * kept reachable. getItemPosition returns POSITION_NONE for fragments no longer in the list, so
 * after notifyDataSetChanged the pager drops them and adds the new ones. setPrimaryItem defers the
 * base call for a fragment that isn't added yet, and finishUpdate makes that call once the
 * fragment is added.
 */
package com.lanrotro.zxnews.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * ViewPager的Fragment适配器，频道变化后能替换页面
 */
public class FragmentPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
	public static final String TAG = "FragmentPagerAdapter";

	private ArrayList<Fragment> mFragments;

	// 每个fragment实例一个id，替换频道后不会复用旧的fragment
	private WeakHashMap<Fragment, Long> mItemIds = new WeakHashMap<Fragment, Long>();
	/**
	 * Grows by one for each fragment instance seen. Three channels rebuilt once with three new
	 * fragments use ids 0 to 5.
	 */
	private long mNextItemId = 0;

	// 还没attach的当前页，attach后再设为可见
	private Object mPendingPrimaryItem;
	private int mPendingPrimaryPosition;

	public FragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
		super(fm);
		this.mFragments = fragments;
	}

	@Override
	public Fragment getItem(int position) {
		return mFragments.get(position);
	}

	@Override
	public int getCount() {
		return mFragments.size();
	}

	@Override
	public long getItemId(int position) {
		Fragment fragment = mFragments.get(position);
		Long id = mItemIds.get(fragment);
		if (id == null) {
			id = mNextItemId++;
			mItemIds.put(fragment, id);
		}
		return id;
	}

	@Override
	public int getItemPosition(Object object) {
		int index = mFragments.indexOf(object);
		return index >= 0 ? index : POSITION_NONE;
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment) object;
		if (fragment == null || fragment.isAdded()) {
			mPendingPrimaryItem = null;
			super.setPrimaryItem(container, position, object);
		} else {
			mPendingPrimaryItem = object;
			mPendingPrimaryPosition = position;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);

		if (mPendingPrimaryItem != null && ((Fragment) mPendingPrimaryItem).isAdded()) {
			Object object = mPendingPrimaryItem;
			mPendingPrimaryItem = null;
			super.setPrimaryItem(container, mPendingPrimaryPosition, object);
		}
	}
}
