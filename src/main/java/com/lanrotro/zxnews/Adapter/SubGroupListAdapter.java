/*
 * Feeds an expandable list whose groups are SubGroupEntity objects and whose children are the
 * SubItemEntity entries in each group's item list. A group row shows the group icon and name. A
 * child row shows an icon, title, intro, one of three footer labels chosen by mShowLeftBottomTv,
 * and a share button. Icons load through one FinalBitmap instance that uses the same placeholder
 * for loading and for failure. Sharing goes through a ShareManager bound to the hosting Activity,
 * which passes its activity results in through doActivityResult.
 */
package com.lanrotro.zxnews.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Bean.SubGroupEntity;
import com.lanrotro.zxnews.Bean.SubItemEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Share.ShareInfo;
import com.lanrotro.zxnews.Share.ShareManager;

import java.util.ArrayList;

public class SubGroupListAdapter extends BaseExpandableListAdapter {
	public static final String TAG = "SubGroupListAdapter";
	
	/**
	 * Values for setShowLeftBottomTv; any other value leaves the three footer labels at whatever
	 * visibility a recycled row already had.
	 */
	public static final int SHOW_PARENT_NAME = 0;
	public static final int SHOW_TIME = 1;
	public static final int SHOW_READ_COUNT = 2;
	
	private Activity mActivity;
	private ArrayList<SubGroupEntity> mSubGroupList;
	private LayoutInflater inflater;
	private FinalBitmap fb;

	private int mShowLeftBottomTv = SHOW_PARENT_NAME;
	
	private ShareManager mShareManager;
	
	public SubGroupListAdapter(Activity activity, ArrayList<SubGroupEntity> SubGroupList) {
		mActivity = activity;
		mSubGroupList = SubGroupList;
		inflater = LayoutInflater.from(mActivity);
		// pic_no is shown while an icon loads and also when loading fails.
		fb = FinalBitmap.create(activity);
		fb.configLoadingImage(R.drawable.pic_no);
		fb.configLoadfailImage(R.drawable.pic_no);
		
		mShareManager  = new ShareManager(mActivity);
		
	}
	@Override
	public int getGroupCount() {
		return mSubGroupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The group's item list is read on each call, so counts follow the current list contents.
		return mSubGroupList.get(groupPosition).getItemList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mSubGroupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mSubGroupList.get(groupPosition).getItemList().get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child id is 0 and hasStableIds is false, so the list cannot tell rows
		// apart by id.
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View view = null;
		// A recycled row is reused as is; the icon and name set below replace what it showed
		// before.
		if(convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.list_item_sub_group, null);
		}
		
		ImageView iconImg = (ImageView)view.findViewById(R.id.list_item_sub_group_icon);
		fb.display(iconImg, mSubGroupList.get(groupPosition).getIconUrl());
		
		TextView nameTv = (TextView)view.findViewById(R.id.list_item_sub_group_name);
		nameTv.setText(mSubGroupList.get(groupPosition).getName());
		
		return view;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		View view = null;
		if(convertView != null) {
			view = convertView;
		} else {
			view = inflater.inflate(R.layout.list_item_sub_item, null);
		}
		
		// Final so the share listener below can capture the item this row shows.
		final SubItemEntity subItem = mSubGroupList.get(groupPosition).getItemList().get(childPosition);
		
		ImageView iconImg = (ImageView)view.findViewById(R.id.list_item_sub_img);
		fb.display(iconImg, subItem.getIconUrl());
		
		TextView titleTv = (TextView)view.findViewById(R.id.list_item_sub_title);
		titleTv.setText(subItem.getTitle());
		
		TextView introTv = (TextView)view.findViewById(R.id.list_item_sub_intro);
		introTv.setText(subItem.getIntro());
		
		TextView parentNameTv = (TextView)view.findViewById(R.id.list_item_sub_parent_tv);
		parentNameTv.setText(subItem.getParentName());
		
		TextView timeTv = (TextView)view.findViewById(R.id.list_item_sub_time_tv);
		timeTv.setText(subItem.getTime());
			
		TextView readCountTv = (TextView)view.findViewById(R.id.list_item_sub_read_count_tv);
		// Appends a fixed Chinese suffix meaning reads to the raw count string.
		readCountTv.setText(subItem.getReadCount() + "次阅读");
		
		// Exactly one footer label stays visible for the three known modes, and every view's
		// visibility is set in each branch, so a recycled row does not keep an earlier mode.
		if(mShowLeftBottomTv == SHOW_PARENT_NAME) {
			parentNameTv.setVisibility(View.VISIBLE);
			timeTv.setVisibility(View.GONE);
			readCountTv.setVisibility(View.GONE);
		} else if (mShowLeftBottomTv == SHOW_TIME) {
			parentNameTv.setVisibility(View.GONE);
			timeTv.setVisibility(View.VISIBLE);
			readCountTv.setVisibility(View.GONE);
		} else if (mShowLeftBottomTv == SHOW_READ_COUNT) {
			parentNameTv.setVisibility(View.GONE);
			timeTv.setVisibility(View.GONE);
			readCountTv.setVisibility(View.VISIBLE);
		}
		
		ImageView shareImg = (ImageView)view.findViewById(R.id.list_item_sub_share_img);
		// A new listener is set on every bind, so a recycled row shares the item it shows now and
		// not the one it showed before.
		shareImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShareInfo shareInfo = new ShareInfo();
				shareInfo.setTitle(subItem.getTitle());
				shareInfo.setContent(subItem.getIntro());
				shareInfo.setUrl(subItem.getUrl());
				shareInfo.setIconUrl(subItem.getIconUrl());
				
				mShareManager.OpenShareBoard(shareInfo);
			}
		});
		
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public void setShowLeftBottomTv(int type) {
		mShowLeftBottomTv = type;
	}
	
	/**
	 * The hosting Activity forwards its onActivityResult arguments here so ShareManager receives
	 * them; this does nothing if no manager exists.
	 */
	public void doActivityResult(int requestCode, int resultCode, Intent data) {
		if(mShareManager != null) {
			mShareManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
