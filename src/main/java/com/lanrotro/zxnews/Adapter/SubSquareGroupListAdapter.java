/*
 * Renders a list of SubSquareGroupEntity names with one row highlighted. The row at
 * mSelectPosition, the first row at start, gets a visible slider bar, green text and a white
 * background, and every other row gets a hidden slider, black text and a transparent background.
 * setSelectPosition only stores the index, so the highlight moves when the list next redraws.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanrotro.zxnews.Bean.SubSquareGroupEntity;
import com.lanrotro.zxnews.R;

import java.util.ArrayList;

public class SubSquareGroupListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<SubSquareGroupEntity> mSubSquareGroupList;
	
	private LayoutInflater mInflater;
	private int mSelectPosition = 0;
	
	public SubSquareGroupListAdapter(Context context, ArrayList<SubSquareGroupEntity> subSquareGroupList) {
		mContext = context;
		mSubSquareGroupList = subSquareGroupList;
		mInflater = LayoutInflater.from(mContext);
	}
	
	@Override
	public int getCount() {
		return mSubSquareGroupList.size();
	}

	@Override
	public Object getItem(int position) {
		return mSubSquareGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row id is 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		if(convertView != null) {
			view = convertView;
		} else {
			view = mInflater.inflate(R.layout.list_item_sub_square_group, null);
		}
		
		View slidView = view.findViewById(R.id.list_item_sub_square_group_slid_view);
		TextView nameTv = (TextView)view.findViewById(R.id.list_item_sub_square_group_tv);
		nameTv.setText(mSubSquareGroupList.get(position).getName());
		
		// Both branches set slider, text colour and background, so a recycled row never keeps the
		// highlight of a position it showed earlier.
		if(position == mSelectPosition) {
			slidView.setVisibility(View.VISIBLE);
			nameTv.setTextColor(mContext.getResources().getColor(R.color.text_green));
			view.setBackgroundColor(mContext.getResources().getColor(R.color.white));
		} else {
			// INVISIBLE rather than GONE keeps the slider's space, so the text does not shift when
			// the selection moves.
			slidView.setVisibility(View.INVISIBLE);
			nameTv.setTextColor(mContext.getResources().getColor(R.color.text_black));
			view.setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
		}
		
		return view;
	}
	
	public void setSelectPosition(int nPosition) {
		mSelectPosition = nPosition;
	}

}
