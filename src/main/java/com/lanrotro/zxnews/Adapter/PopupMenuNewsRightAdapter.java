/*
 * Lists score entries in the news page's score popup: one row per ScoreEntity with its name and
 * progress, reusing rows through a ViewHolder.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrotro.zxnews.Bean.ScoreEntity;
import com.lanrotro.zxnews.R;

import java.util.List;

/**
 * 新闻页标题右侧积分弹出菜单适配器
 */
public class PopupMenuNewsRightAdapter extends BaseAdapter {
	public static final String TAG = "PopupMenuNewsRightAdapter";
	private List<ScoreEntity> mScoreList;
	private Context mContext;
	private LayoutInflater mInflater;

	public PopupMenuNewsRightAdapter(Context context, List<ScoreEntity> scoreList) {
		this.mScoreList = scoreList;
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mScoreList.size();
	}

	@Override
	public Object getItem(int position) {
		return mScoreList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows inflate the layout and look up both text views once; recycled rows read them
		// back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_popup_menu_news_right, null);
			holder.nameTv = (TextView) convertView.findViewById(R.id.list_item_popup_menu_news_right_name);
			holder.scoreTv = (TextView) convertView.findViewById(R.id.list_item_popup_menu_news_right_score);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both numbers are cast to int, so any fraction is dropped: 2.7 earned of 10.0 shows
		// "2/10".
		ScoreEntity scoreEntity = mScoreList.get(position);
		holder.nameTv.setText(scoreEntity.getName());
		// 已得积分/上限
		holder.scoreTv.setText((int) scoreEntity.getScore() + "/" + (int) scoreEntity.getTopLimit());

		return convertView;
	}

	public final class ViewHolder {
		public TextView nameTv;
		public TextView scoreTv;
	}

}
