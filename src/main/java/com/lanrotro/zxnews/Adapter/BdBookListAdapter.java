/*
 * Binds a list of BigDataEntity items to rows of list_item_bd_book, each showing a title and a
 * picture. getView reuses recycled rows through the ViewHolder kept in the view tag. It then
 * resets the title text, the title colour for the read state and the image for the current item.
 * Pictures go through one FinalBitmap per adapter, which the constructor sets up with pic_no for
 * both loading and failure.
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
import com.lanrotro.zxnews.Tools.DataTools;

import java.util.List;

public class BdBookListAdapter extends BaseAdapter {

	private List<BigDataEntity> mBigDataEntityList; // 期刊数据
	private LayoutInflater mInflater;
	private FinalBitmap fb;
	private Context mContext;

	/**
	 * The list is kept by reference, not copied, so changes the caller makes to it appear here
	 * once the adapter is notified of them.
	 */
	public BdBookListAdapter(Context context, List<BigDataEntity> bigDataEntityList) {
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

	/**
	 * Only the first use of a row inflates the layout and looks up its views. Later calls get the
	 * holder back from the tag, so every field below must be rewritten on each bind.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_bd_book, null);
			holder.iconImg = (ImageView) convertView.findViewById(R.id.list_item_bd_book_img);
			holder.titleTv = (TextView) convertView.findViewById(R.id.list_item_bd_book_tv);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.titleTv.setText(mBigDataEntityList.get(position).getTitle());
		// Both branches set the colour because a recycled row may still carry the read colour of
		// an earlier item. A getIsRead value of 1 counts as read, and any other value as unread.
		if (mBigDataEntityList.get(position).getIsRead() == 1) {
			holder.titleTv.setTextColor(mContext.getResources().getColor(R.color.news_has_read_title_text));
		} else {
			holder.titleTv.setTextColor(mContext.getResources().getColor(R.color.news_title_text));
		}
		ViewGroup.LayoutParams params = holder.iconImg.getLayoutParams();
		// An empty picture URL skips the loader and sets pic_no directly, which also clears a
		// picture left by a recycled row. Otherwise the width requested is 120 converted through
		// DataTools.dip2px, not the layout width, while the height comes from the image view's
		// layout params.
		if (mBigDataEntityList.get(position).getPicUrl().length() > 0) {
			fb.display(holder.iconImg,
					mBigDataEntityList.get(position).getPicUrl(),
					DataTools.dip2px(mContext, 120.0F), params.height);
		} else {
			holder.iconImg.setImageResource(R.drawable.pic_no);
		}
		return convertView;
	}
	
	public final class ViewHolder {
		public TextView titleTv;
		public ImageView iconImg;
	}

}
