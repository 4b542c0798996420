/*
 * Shows a flat list of SubItemEntity rows. Each row has an icon, title, intro, one footer label
 * chosen by mShowLeftBottomTv, and a share button. Rows are recycled through a ViewHolder kept as
 * the view tag, so id lookups happen only when a row is first inflated. Icons load through
 * FinalBitmap at the image view's layout size, and a plain background is used when the item has no
 * icon URL. A share click builds a ShareInfo from the item and opens ShareManager's share board,
 * and the host Activity passes its results back through doActivityResult.
 */
package com.lanrotro.zxnews.Adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Bean.SubItemEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Share.ShareInfo;
import com.lanrotro.zxnews.Share.ShareManager;

import java.util.List;

public class SubItemListAdapter extends BaseAdapter {
	public static final int SHOW_PARENT_NAME = 0;
	public static final int SHOW_TIME = 1;
	public static final int SHOW_READ_COUNT = 2;

	private LayoutInflater mInflater;
	private List<SubItemEntity> mSubItemList;
	private Activity mActivity;
	private FinalBitmap fb;
	private ShareManager mShareManager;

	private int mShowLeftBottomTv = SHOW_PARENT_NAME;

	/**
	 * Holds one row's child views; it is stored as the row's tag when the row is inflated and read
	 * back when the row is recycled.
	 */
	public final class ViewHolder {
		public ImageView iconImg;
		public TextView titleTv;
		public TextView introTv;
		public TextView parentNameTv;
		public TextView timeTv;
		public TextView readCountTv;
		public ImageView shareImg;
	}

	public SubItemListAdapter(Activity activity, List<SubItemEntity> subItemEntityList) {
		mInflater = LayoutInflater.from(activity);
		mSubItemList = subItemEntityList;
		mActivity = activity;

		fb = FinalBitmap.create(activity);
		fb.configLoadingImage(R.drawable.pic_no);
		fb.configLoadfailImage(R.drawable.pic_no);

		mShareManager = new ShareManager(mActivity);
	}

	@Override
	public int getCount() {
		return mSubItemList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSubItemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = mInflater.inflate(R.layout.list_item_sub_item, null);
			holder.iconImg = (ImageView) convertView
					.findViewById(R.id.list_item_sub_img);
			holder.titleTv = (TextView) convertView
					.findViewById(R.id.list_item_sub_title);
			holder.introTv = (TextView) convertView
					.findViewById(R.id.list_item_sub_intro);

			holder.parentNameTv = (TextView) convertView
					.findViewById(R.id.list_item_sub_parent_tv);
			holder.timeTv = (TextView) convertView
					.findViewById(R.id.list_item_sub_time_tv);
			holder.readCountTv = (TextView) convertView
					.findViewById(R.id.list_item_sub_read_count_tv);

			holder.shareImg = (ImageView) convertView
					.findViewById(R.id.list_item_sub_share_img);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Every text field is set on every bind, so recycled rows never show an earlier item's
		// text.
		holder.titleTv.setText(mSubItemList.get(position).getTitle());
		holder.introTv.setText(mSubItemList.get(position).getIntro());

		String parentName = mSubItemList.get(position).getParentName();
		holder.parentNameTv.setText(parentName);

		String time = mSubItemList.get(position).getTime();
		holder.timeTv.setText(time);

		String readCount = mSubItemList.get(position).getReadCount();
		// Appends a fixed Chinese suffix meaning reads to the raw count string.
		holder.readCountTv.setText(readCount + "次阅读");

		// Each known mode sets all three visibilities, so a recycled row does not carry over an
		// earlier mode; an unknown mode leaves them unchanged.
		if (mShowLeftBottomTv == SHOW_PARENT_NAME) {
			holder.parentNameTv.setVisibility(View.VISIBLE);
			holder.timeTv.setVisibility(View.GONE);
			holder.readCountTv.setVisibility(View.GONE);
		} else if (mShowLeftBottomTv == SHOW_TIME) {
			holder.parentNameTv.setVisibility(View.GONE);
			holder.timeTv.setVisibility(View.VISIBLE);
			holder.readCountTv.setVisibility(View.GONE);
		} else if (mShowLeftBottomTv == SHOW_READ_COUNT) {
			holder.parentNameTv.setVisibility(View.GONE);
			holder.timeTv.setVisibility(View.GONE);
			holder.readCountTv.setVisibility(View.VISIBLE);
		}

		// The view's layout width and height are passed to FinalBitmap together with the URL.
		ViewGroup.LayoutParams params = holder.iconImg.getLayoutParams();

		// An empty URL sets bg_white directly, so a recycled row does not keep the previous item's
		// image.
		if (mSubItemList.get(position).getIconUrl().length() > 0)
			fb.display(holder.iconImg, mSubItemList.get(position).getIconUrl(),
					params.width, params.height);
		else
			holder.iconImg.setImageResource(R.drawable.bg_white);

		// The item is looked up again at click time through this index, so the share uses whatever
		// the list holds at that position when clicked.
		final int nPosition = position;

		holder.shareImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubItemEntity subItem = mSubItemList.get(nPosition);

				ShareInfo shareInfo = new ShareInfo();
				shareInfo.setTitle(subItem.getTitle());
				shareInfo.setContent(subItem.getIntro());
				shareInfo.setUrl(subItem.getUrl());
				shareInfo.setIconUrl(subItem.getIconUrl());

				mShareManager.OpenShareBoard(shareInfo);
			}
		});
		return convertView;
	}

	/**
	 * Applies to rows bound after the change; rows already on screen update on the next redraw.
	 */
	public void setShowLeftBottomTv(int type) {
		mShowLeftBottomTv = type;
	}

	/**
	 * Forwards the Activity's result to ShareManager, and does nothing if no manager exists.
	 */
	public void doActivityResult(int requestCode, int resultCode, Intent data) {
		if (mShareManager != null) {
			mShareManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
