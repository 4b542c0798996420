/*
 * Fills picture-gallery rows from PicNewsEntity items: title, view count with the "浏览" suffix,
 * picture count, and a cover image loaded through FinalBitmap with pic_no as placeholder. Rows are
 * recycled through a ViewHolder kept in each view's tag.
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
import com.lanrotro.zxnews.Bean.PicNewsEntity;
import com.lanrotro.zxnews.R;

import java.util.List;

public class PicNewsListAdapter extends BaseAdapter {
	private final static String TAG = "PicNewsListAdapter";
	private LayoutInflater mInflater;
	private List<PicNewsEntity> mPicNewsEntityList;
	private FinalBitmap fb;
	private Context mContext;

	public PicNewsListAdapter(Context context, List<PicNewsEntity> picNewsEntityList) {
		mInflater = LayoutInflater.from(context);
		mPicNewsEntityList = picNewsEntityList;
		mContext = context;
		fb = FinalBitmap.create(context);
		fb.configLoadingImage(R.drawable.pic_no);
		fb.configLoadfailImage(R.drawable.pic_no);
	}

	@Override
	public int getCount() {
		return mPicNewsEntityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPicNewsEntityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only new rows are inflated; recycled ones return their ViewHolder from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			//获得convertView
			convertView = mInflater.inflate(R.layout.list_item_pic_news, null);
			holder.iconImg = (ImageView) convertView
					.findViewById(R.id.list_item_pic_news_title_img);
			holder.titleTv = (TextView)convertView
					.findViewById(R.id.list_item_pic_news_title_tv);
			holder.browseTv = (TextView)convertView
					.findViewById(R.id.list_item_pic_news_browse_tv);
			holder.numTv = (TextView)convertView
					.findViewById(R.id.list_item_pic_news_num_tv);
			
			convertView.setTag(holder); //将Holder存储到convertView中
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		//设置资源
		holder.titleTv.setText(mPicNewsEntityList.get(position).getTitle());
		holder.browseTv.setText(mPicNewsEntityList.get(position).getBrowse() + " 浏览");
		// Appending "" makes a String, so setText shows the number instead of looking it up as a
		// resource id.
		holder.numTv.setText(mPicNewsEntityList.get(position).getNum() + "");
		
		// An empty URL sets the placeholder directly, so a recycled row does not keep its previous
		// cover.
		if (mPicNewsEntityList.get(position).getPicUrl().length() > 0) {
			fb.display(holder.iconImg, mPicNewsEntityList.get(position).getPicUrl());
		} else {
			holder.iconImg.setImageResource(R.drawable.pic_no);
		}
		
		return convertView;
	}
	
	public final class ViewHolder {
		public ImageView iconImg;
		public TextView titleTv;
		public TextView browseTv;
		public TextView numTv;
	}

}
