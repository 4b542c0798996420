/*
 * Backs a grid of the user's selected channels, with one cell per ChannelEntity, and lets callers
 * reorder, add and remove entries. Callers use exchange, addItem, setRemove then remove, and the
 * visibility flags. Each of these changes channelList or a flag and then notifies the grid, and
 * getView reads those flags to blank placeholder cells. Edit mode shows a delete button on every
 * cell but the first, and button clicks and mode changes go to the registered listener.
 * isListChanged records whether any change happened, and getChannelList writes the current order
 * into each entity.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Listener.ChannelGridItemOperationListener;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.List;

public class SelectedChannelAdapter extends BaseAdapter {
	private static final String TAG = "SelectedChannelAdapter";

	private Context context;

	/**
	 * Shared by reference: the constructor and setListDate store the given list itself, so add,
	 * exchange and remove also change the caller's list.
	 */
	public List<ChannelEntity> channelList;
	/**
	 * These three hold the views of the most recently built cell only, because each getView call
	 * overwrites them.
	 */
	private TextView mChannelItemTv;
	private ImageView mChannelOperateImg;
	private LinearLayout mChannelOperateBtn;

	public static final int OPERATION_TYPE_NORMAL 	= 0;
	public static final int OPERATION_TYPE_EDIT   	= 1;
	
	private int mCurrentOperationType 	= OPERATION_TYPE_NORMAL;
	
	public ChannelGridItemOperationListener mChannelGridItemOperationListener;
	
	/**
	 * Index of the cell whose label is blanked while a removal is pending, with -1 meaning none;
	 * remove() deletes exactly this index.
	 */
	public int remove_position 	= -1;
	/**
	 * When false, getView blanks the label of the last cell, which is where addItem appends.
	 */
	boolean isVisible 			= true;

	private boolean isItemShow	= false;	
	/**
	 * Set by exchange and cleared by getView after it has blanked the cell at holdPosition, so
	 * that blanking happens at most once per exchange.
	 */
	private boolean isChanged  	= false;
	private boolean isListChanged = false;
	
	/**
	 * Drop index from the latest exchange call, read by getView to find the cell to blank.
	 */
	private int holdPosition;

	public void setChannelGridItemOperationListener(
			ChannelGridItemOperationListener channelGridItemOperationListener) {
		mChannelGridItemOperationListener = channelGridItemOperationListener;
	}
	
	/**
	 * Clicks are dropped without effect while no listener is set.
	 */
	private void OnOperationViewClick(View view, int position) {
		if(mChannelGridItemOperationListener != null) {
			mChannelGridItemOperationListener.OnOperationViewClick(view, position);
		}
	}
	
	private void OnOperationTypeChange() {
		if(mChannelGridItemOperationListener != null) {
			mChannelGridItemOperationListener.OnOperationTypeChange(mCurrentOperationType);
		}
	}
	
	public SelectedChannelAdapter(Context context, List<ChannelEntity> channelList) {
		this.context 		= context;
		this.channelList 	= channelList;
	}

	@Override
	public int getCount() {
		return (channelList == null) ? 0 : channelList.size();
	}

	@Override
	public ChannelEntity getItem(int position) {
		// An empty list gives null instead of an exception, but an out-of-range position on a
		// non-empty list still throws from List.get.
		return (channelList != null && channelList.size() != 0) ? channelList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new cell is inflated on every call and convertView is ignored, so each cell gets its
		// own views and its own click listener.
		final View view = LayoutInflater.from(context).inflate(
				R.layout.channel_grid_item, null);
		
		mChannelItemTv = (TextView) view.findViewById(R.id.channel_item_tv);
		mChannelOperateImg = (ImageView) view.findViewById(R.id.channel_item_operate_img);
		mChannelOperateBtn = (LinearLayout) view.findViewById(R.id.channel_item_operate_btn);
		
		mChannelOperateImg.setImageResource(R.drawable.icon_del);

		if(mCurrentOperationType == OPERATION_TYPE_EDIT) {
			mChannelOperateBtn.setVisibility(View.VISIBLE);
		} else {
			mChannelOperateBtn.setVisibility(View.GONE);
		}
		
		// The first cell always gets the fixed style: green background, white text and no delete
		// button, even in edit mode, which overrides the choice made just above.
		if (position == 0) {
			view.setBackgroundResource(R.drawable.shape_content_green);
			mChannelItemTv.setTextColor(context.getResources().getColor(
					R.color.white));
			mChannelOperateBtn.setVisibility(View.GONE);
		}
		
		ChannelEntity channel = getItem(position);
		mChannelItemTv.setText(channel.getName());

		// Blanks the cell where a dragged item was dropped, unless setShowDropItem(true) was
		// called; clearing isChanged here means later redraws show the name again.
		if (isChanged && (position == holdPosition) && !isItemShow) {
			mChannelItemTv.setText("");
			mChannelItemTv.setSelected(true);
			mChannelItemTv.setEnabled(true);
			isChanged = false;
		}
		// -1 + size is the last index, for example 4 in a five-item list.
		if (!isVisible && (position == -1 + channelList.size())) {
			mChannelItemTv.setText("");
			mChannelItemTv.setSelected(true);
			mChannelItemTv.setEnabled(true);
		}
		if (remove_position == position) {
			mChannelItemTv.setText("");
		}
		
		mChannelOperateBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ZxnewsLog.d(TAG, "In getView mChannelOperateBtn onClick ");
				// Position 0 is checked again here, although its button is already hidden.
				if(position > 0)
					OnOperationViewClick(view, position);
			}
		});
		return view;
	}

	/** 添加频道列表 */
	public void addItem(ChannelEntity channel) {
		channelList.add(channel);
		isListChanged = true;
		notifyDataSetChanged();
	}

	/** 拖动变更频道排序 */
	public void exchange(int dragPostion, int dropPostion) {
		holdPosition = dropPostion;
		ChannelEntity dragItem = getItem(dragPostion);
		@SuppressWarnings("unused")
		ChannelEntity dropItem 	= getItem(dropPostion);
		
		Log.d(TAG, "startPosition=" + dragPostion + ";endPosition="
				+ dropPostion);
		if (dragPostion < dropPostion) {
			channelList.add(dropPostion + 1, dragItem);
			channelList.remove(dragPostion);
		}else{
			channelList.add(dropPostion, dragItem);
			channelList.remove(dragPostion + 1);
		}
		isChanged = true;
		isListChanged = true;
		notifyDataSetChanged();
	}

	/** 获取频道列表 */
	public List<ChannelEntity> getChannelList() {
		// Marks each entity selected (1) and sets its order id to its index, so the third entry
		// gets orderId 2.
		int i = 0;
		while (i < channelList.size()) {
			channelList.get(i).setSelected(1);
			channelList.get(i).setOrderId(i);
			i++;
		}
		return channelList;
	}

	/** 设置删除的position */
	public void setRemove(int position) {
		remove_position = position;
		notifyDataSetChanged();
	}
	
	/** 删除频道列表 */
	public void remove() {
		// Needs a valid index from an earlier setRemove; with the reset value -1, List.remove
		// throws IndexOutOfBoundsException.
		channelList.remove(remove_position);
		remove_position = -1;
		isListChanged = true;
		notifyDataSetChanged();
	}
	

	/**
	 * Does not notify, so the grid shows the new list only after the next notifyDataSetChanged.
	 */
	public void setListDate(List<ChannelEntity> list) {
		channelList = list;
	}

	public boolean isVisible() {
		return isVisible;
	}

	public void setVisible(boolean visible) {
		isVisible = visible;
	}
	
	public boolean isListChanged() {
		return isListChanged;
	}
	
	public void setShowDropItem(boolean show) {
		isItemShow = show;
	}
	
	public int getCurrentOperationType() {
		return mCurrentOperationType;
	}
	
	public void setCurrentOperationType(int operationType) {
		// Does not redraw by itself, so cells change button visibility only on the next notify;
		// the listener hears about the new type at once.
		mCurrentOperationType = operationType;
		OnOperationTypeChange();
	}
}
