/*
 * Feeds a popup menu list from maps holding an "img" drawable resource id and a "title" string,
 * reusing rows through a ViewHolder. Subclasses change only mItemLayout, so any replacement layout
 * needs views with the same image and title ids.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrotro.zxnews.R;

import java.util.List;
import java.util.Map;

/**
 * 弹出菜单适配器
 */
public class PopupMenuListAdapter extends BaseAdapter {
	public static final String TAG = "PopupMenuListAdapter";
	private List<Map<String, Object>> mDataList;
	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * getView reads this value, so a subclass must set it in its constructor before any row is
	 * drawn.
	 */
	protected int mItemLayout = R.layout.list_item_popup_menu;// 菜单项布局

	public PopupMenuListAdapter(Context context, List<Map<String, Object>> dataList) {
		this.mDataList = dataList;
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(mItemLayout, null);
			holder.img = (ImageView) convertView.findViewById(R.id.list_item_popup_menu_img);
			holder.titleTv = (TextView) convertView.findViewById(R.id.list_item_popup_menu_title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, Object> map = mDataList.get(position);
		// Both casts assume the map types. A missing "img" fails when unboxed, and a "title" that
		// is not a String fails the cast.
		holder.img.setImageResource((Integer) map.get("img"));
		holder.titleTv.setText((String) map.get("title"));

		return convertView;
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView titleTv;
	}

}
