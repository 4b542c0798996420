/*
 * Shows BigDataEntity items as rows of list_item_bd_news, each with a title, an intro line and a
 * picture. Rows are recycled through a ViewHolder stored as the view tag, and each bind resets all
 * three views for the current position. Images load through a FinalBitmap that the constructor
 * configures to use pic_no while loading and on failure.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Bean.BigDataEntity;
import com.lanrotro.zxnews.R;

import java.util.List;

public class BdNewsListAdapter extends BaseAdapter {

	private List<BigDataEntity> mBigDataEntityList;
	private LayoutInflater mInflater;
	private FinalBitmap fb;
	private Context mContext;

	/**
	 * The caller's list is held by reference, so the row count and contents follow whatever that
	 * list holds when getView runs.
	 */
	public BdNewsListAdapter(Context context, List<BigDataEntity> bigDataEntityList) {
		this.mInflater = LayoutInflater.from(context);
		this.mBigDataEntityList = bigDataEntityList;
		this.mContext = context;
		fb = FinalBitmap.create(context);
		fb.configLoadingImage(R.drawable.pic_no);
		fb.configLoadfailImage(R.drawable.pic_no);
	}
	
	@Override
	public int getCount() {
		return mBigDataEntityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mBigDataEntityList.get(position);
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
			convertView = mInflater.inflate(R.layout.list_item_bd_news, null);
			holder.iconImg = (ImageView) convertView.findViewById(R.id.list_item_bd_news_img);
			holder.titleTv = (TextView) convertView.findViewById(R.id.list_item_bd_news_title);
			holder.introTv = (TextView) convertView.findViewById(R.id.list_item_bd_news_intro);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titleTv.setText(mBigDataEntityList.get(position).getTitle());
		holder.introTv.setText(mBigDataEntityList.get(position).getIntro());
		// The colour is reset on every bind so that a recycled row does not keep the read colour
		// of a previous item. Only a getIsRead value of 1 picks the read colour.
		if (mBigDataEntityList.get(position).getIsRead() == 1) {
			holder.titleTv.setTextColor(mContext.getResources().getColor(R.color.news_has_read_title_text));
		} else {
			holder.titleTv.setTextColor(mContext.getResources().getColor(R.color.news_title_text));
		}
		// The picture is requested at the image view's own layout width and height, so its size is
		// set by list_item_bd_news. An empty URL shows pic_no instead, which also replaces any
		// picture left by a recycled row.
		ViewGroup.LayoutParams params = holder.iconImg.getLayoutParams();
		if (mBigDataEntityList.get(position).getPicUrl().length() > 0) {
			fb.display(holder.iconImg,
					mBigDataEntityList.get(position).getPicUrl(),
					params.width, params.height);
		} else {
			holder.iconImg.setImageResource(R.drawable.pic_no);
		}
		return convertView;
	}
	
	/**
	 * Caches the row's child views so that findViewById runs only when a row is first inflated.
	 */
	public final class ViewHolder {
		public TextView titleTv;
		public TextView introTv;
		public ImageView iconImg;
	}

}
