/*
 * Lists SubSquareItemEntity rows with an icon, name, description and a toggle button whose label
 * and colours follow isSub(). A subscribed item shows a gray 退订 (unsubscribe) button, and any
 * other item shows a green 订阅 (subscribe) button. A click reports only the row position to the
 * registered OnSubSquareItemOperationListener. The adapter never changes isSub itself, so the
 * label changes only when getView runs again after the listener has acted.
 */
package com.lanrotro.zxnews.Adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Bean.SubSquareItemEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;

public class SubSquareItemListAdapter extends BaseAdapter {
	public static final String TAG = "SubSquareItemListAdapter";
	
	/**
	 * Callback for the row's operation button, which receives the row position and not the item.
	 */
	public static interface OnSubSquareItemOperationListener {
		abstract void onOperationClick(int nPosition);
	}
	
	/**
	 * Null until setOperationListener is called; while null, clicks are logged but have no other
	 * effect.
	 */
	private OnSubSquareItemOperationListener mListener;
	
	private Activity mActivity;
	private ArrayList<SubSquareItemEntity> mSubSquareItemList;
	private LayoutInflater mInflater;
	private FinalBitmap fb;
	
	public SubSquareItemListAdapter(Activity activity, ArrayList<SubSquareItemEntity> SubSquareItemList) {
		mSubSquareItemList = SubSquareItemList;
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);

		fb = FinalBitmap.create(mActivity);
		fb.configLoadingImage(R.drawable.pic_no);
		fb.configLoadfailImage(R.drawable.pic_no);
	}
	@Override
	public int getCount() {
		return mSubSquareItemList.size();
	}
	@Override
	public Object getItem(int position) {
		return mSubSquareItemList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		if(convertView != null) {
			view = convertView;
		} else {
			view = mInflater.inflate(R.layout.list_item_sub_square_item, null);
		}
		
		// Copied into a final local so the anonymous listener can capture it.
		final int nPosition = position;
		
		final SubSquareItemEntity subSquareItem = mSubSquareItemList.get(position);
		ZxnewsLog.d(TAG, "In getView and name = " + subSquareItem.getName());
		
		ImageView iconImg = (ImageView)view.findViewById(R.id.list_item_sub_square_item_img);
		TextView nameTv = (TextView)view.findViewById(R.id.list_item_sub_square_name_tv);
		TextView descTv = (TextView)view.findViewById(R.id.list_item_sub_square_desc_tv);
		TextView operationTv = (TextView)view.findViewById(R.id.list_item_sub_square_item_operation_tv);
		LinearLayout operationLayout = (LinearLayout)view.findViewById(R.id.list_item_sub_square_item_operation);
		
		// Uses the placeholder set in the constructor while loading and when loading fails.
		fb.display(iconImg, subSquareItem.getIconUrl());
		nameTv.setText(subSquareItem.getName());
		descTv.setText(subSquareItem.getDescription());
		
		// Both branches set text, text colour and background, so a recycled row always matches its
		// current item's state.
		if(subSquareItem.isSub()) {
			operationTv.setText("退订");
			operationLayout.setBackgroundResource(R.drawable.shape_border_gray);
			operationTv.setTextColor(mActivity.getResources().getColor(R.color.gray));
		} else {
			operationTv.setText("订阅");
			operationTv.setTextColor(mActivity.getResources().getColor(R.color.text_green));
			operationLayout.setBackgroundResource(R.drawable.shape_border_green);
		}
		
		// A new listener is set on every bind, so a recycled row reports the position it shows
		// now.
		operationLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZxnewsLog.d(TAG, "In Operation layout and click id = " + subSquareItem.getId());
				if(mListener != null) {
					mListener.onOperationClick(nPosition);
				}
			}
		});
		
		return view;
	}
	
	public void setOperationListener(OnSubSquareItemOperationListener listener) {
		mListener = listener;
	}
}
