/*
 * Lists exchange records, one row each with the gift name, the score spent and the creation time.
 * Rows are inflated from list_item_exchange_record once and then recycled through the ViewHolder
 * held in their tag. Every bind overwrites all three text views from the record at that position,
 * so no text from a recycled row is left behind.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrotro.zxnews.Bean.ExchangeRecord;
import com.lanrotro.zxnews.R;

import java.util.ArrayList;

public class ExchangeRecordAdapter extends BaseAdapter {
	public static final String TAG = "ExchangeRecordAdapter";
	private ArrayList<ExchangeRecord> mExchangeRecordList;
	private Context mContext;
	private LayoutInflater mInflater;

	/**
	 * The list is stored as passed, so its size and order decide what the list shows.
	 */
	public ExchangeRecordAdapter (Context context, ArrayList<ExchangeRecord> exchangeRecordList) {
		this.mExchangeRecordList = exchangeRecordList;
		this.mInflater = LayoutInflater.from(context);
		this.mContext = context;
	}

	
	@Override
	public int getCount() {
		return mExchangeRecordList.size();
	}

	@Override
	public Object getItem(int position) {
		return mExchangeRecordList.get(position);
	}

	/**
	 * Returns 0 for every position instead of a per-row id.
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_exchange_record, null);
			holder.nameTv = (TextView) convertView.findViewById(R.id.list_item_exchange_record_name);
			holder.scoreTv = (TextView) convertView.findViewById(R.id.list_item_exchange_record_score_tv);
			holder.dateTv = (TextView) convertView.findViewById(R.id.list_item_exchange_record_date);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.nameTv.setText(mExchangeRecordList.get(position).getGiftName());
		// The score is shown as spent by putting a minus sign in front of the value as returned,
		// so a score of 200 appears as -200.
		holder.scoreTv.setText("-" + mExchangeRecordList.get(position).getScore());
		holder.dateTv.setText(mExchangeRecordList.get(position).getCreateTime());

		return convertView;
	}
	
	public final class ViewHolder {
		public TextView nameTv;
		public TextView scoreTv;
		public TextView dateTv;
	}

}
