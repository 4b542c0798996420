/*
 * Lets the user sort, add and remove news channels across two grids, both filled from
 * ChannelManager. The selected grid uses SelectedChannelAdapter and the unselected grid uses
 * UnSelectedChannelAdapter. The selected adapter holds an edit or normal mode. In edit mode, taps
 * and delete buttons move channels to the unselected grid, and a long press followed by a release
 * over another cell swaps two channels. The handlers here never pick up or remove position 0 of
 * the selected grid through a tap or a drag. Leaving writes channels back through
 * ChannelManager.updateChannel and gives the caller CHANNELRESULT, either with the tapped position
 * or only when the selected list changed.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanrotro.zxnews.Adapter.SelectedChannelAdapter;
import com.lanrotro.zxnews.Adapter.UnSelectedChannelAdapter;
import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Fragment.MainNewsFragment;
import com.lanrotro.zxnews.Listener.ChannelGridItemOperationListener;
import com.lanrotro.zxnews.Manager.ChannelManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.List;

/**
 * 频道管理Activity
 */
public class ChannelManagerActivity extends BaseActivity {
	public static final String TAG = "ChannelManagerActivity";

	private GridView mSelectedGridView;
	private GridView mUnSelectedGridView;
	private TextView mSelectedTipTv;
	private TextView mEditDoneTv;

	private SelectedChannelAdapter mSelectedAdapter;
	private UnSelectedChannelAdapter mUnSelectedAdapter;

	private ChannelManager mChannelManager;

	// 正在拖动的频道位置，-1 表示没有
	private int mDragPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitleBarText(R.string.category_manager);
		setTitleBarBackground(R.color.title_bar_bg_green);
		setTitleLeftBtnImg(R.drawable.icon_back_white);
		setTitleBarTextColor(getResources().getColor(R.color.text_white));
		addContentView(R.layout.activity_channel);

		// Must exist before initViews, which reads both channel lists from it.
		mChannelManager = new ChannelManager(this);

		initViews();
	}

	private void initViews() {
		mSelectedGridView = (GridView) findViewById(R.id.selected_grid_view);
		mUnSelectedGridView = (GridView) findViewById(R.id.unselected_grid_view);
		mSelectedTipTv = (TextView) findViewById(R.id.channel_selected_tip_tv);
		mEditDoneTv = (TextView) findViewById(R.id.channel_edit_done_tv);

		List<ChannelEntity> selectedList = mChannelManager.getSelectedChannelList();
		List<ChannelEntity> unSelectedList = mChannelManager.getUnSelectedChannelList();

		mSelectedAdapter = new SelectedChannelAdapter(this, selectedList);
		mUnSelectedAdapter = new UnSelectedChannelAdapter(this, unSelectedList);

		mSelectedAdapter.setChannelGridItemOperationListener(new ChannelGridItemOperationListener() {
			@Override
			public void OnOperationTypeChange(int operationType) {
				refreshOperationViews(operationType);
			}

			@Override
			public void OnOperationViewClick(View sourceView, int position) {
				// 编辑状态下点删除，移到未添加频道
				moveToUnSelected(position);
			}
		});

		mSelectedGridView.setAdapter(mSelectedAdapter);
		mUnSelectedGridView.setAdapter(mUnSelectedAdapter);

		mSelectedGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is skipped, so a tap in edit mode never moves the first channel out.
				if (mSelectedAdapter.getCurrentOperationType() == SelectedChannelAdapter.OPERATION_TYPE_EDIT) {
					if (position > 0) {
						moveToUnSelected(position);
					}
				} else {
					// 切换到点击的频道
					saveChannels();

					Intent intent = new Intent();
					intent.putExtra("sel_position", position);
					setResult(MainNewsFragment.CHANNELRESULT, intent);
					finishWithAnim();
				}
			}
		});

		// 长按进入编辑状态并拿起频道，松手处的位置就是它的新位置（第一个频道固定）
		mSelectedGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// A long press only ever turns edit mode on, never back off.
				if (mSelectedAdapter.getCurrentOperationType() != SelectedChannelAdapter.OPERATION_TYPE_EDIT) {
					switchOperationType();
				}
				// The first channel can't be picked up. mDragPosition stays -1 and the next
				// release does nothing.
				if (position > 0) {
					mDragPosition = position;
				}
				return true;
			}
		});

		mSelectedGridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only a release while a channel is held is handled here. Every other event
				// returns false, so the grid still gets its normal taps, long presses and scrolls.
				if (mDragPosition < 0 || event.getAction() != MotionEvent.ACTION_UP) {
					return false;
				}
				// pointToPosition gives -1 when the release is not over a cell, and the > 0 check
				// rejects that together with the first slot. Holding 3 and releasing over 1 swaps
				// 3 and 1; releasing over 0 or empty space keeps the order.
				int dropPosition = mSelectedGridView.pointToPosition((int) event.getX(), (int) event.getY());
				if (dropPosition > 0 && dropPosition != mDragPosition) {
					mSelectedAdapter.setShowDropItem(true);
					mSelectedAdapter.exchange(mDragPosition, dropPosition);
				}
				// Cleared on every handled release, so one long press allows at most one swap.
				mDragPosition = -1;
				return true;
			}
		});

		mUnSelectedGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Read before removal, because after remove() this position holds another channel
				// or none.
				ChannelEntity channel = mUnSelectedAdapter.getItem(position);
				mSelectedAdapter.addItem(channel);
				mUnSelectedAdapter.setRemove(position);
				mUnSelectedAdapter.remove();
			}
		});

		mEditDoneTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switchOperationType();
			}
		});

		// Sets the button and tip text for the adapter's starting mode.
		refreshOperationViews(mSelectedAdapter.getCurrentOperationType());
	}

	/**
	 * Toggles the mode; notifyDataSetChanged redraws every cell for it.
	 */
	private void switchOperationType() {
		if (mSelectedAdapter.getCurrentOperationType() == SelectedChannelAdapter.OPERATION_TYPE_EDIT) {
			mSelectedAdapter.setCurrentOperationType(SelectedChannelAdapter.OPERATION_TYPE_NORMAL);
		} else {
			mSelectedAdapter.setCurrentOperationType(SelectedChannelAdapter.OPERATION_TYPE_EDIT);
		}
		mSelectedAdapter.notifyDataSetChanged();
	}

	private void refreshOperationViews(int operationType) {
		if (operationType == SelectedChannelAdapter.OPERATION_TYPE_EDIT) {
			mEditDoneTv.setText(R.string.done);
			mSelectedTipTv.setText(R.string.long_click_to_sort);
		} else {
			mEditDoneTv.setText("编辑");
			mSelectedTipTv.setText(R.string.click_to_switch_channel);
		}
	}

	/**
	 * The channel is added to the other grid before removal. setRemove marks the position and
	 * remove() drops it, the same two steps the unselected grid uses.
	 */
	private void moveToUnSelected(int position) {
		ChannelEntity channel = mSelectedAdapter.getItem(position);
		mUnSelectedAdapter.addItem(channel);
		mSelectedAdapter.setRemove(position);
		mSelectedAdapter.remove();
	}

	/**
	 * Every channel in both grids goes through updateChannel, so channels moved to the unselected
	 * grid are stored too.
	 */
	private void saveChannels() {
		List<ChannelEntity> selectedList = mSelectedAdapter.getChannelList();
		for (int i = 0; i < selectedList.size(); i++) {
			mChannelManager.updateChannel(selectedList.get(i));
		}

		List<ChannelEntity> unSelectedList = mUnSelectedAdapter.getChannelList();
		for (int i = 0; i < unSelectedList.size(); i++) {
			mChannelManager.updateChannel(unSelectedList.get(i));
		}

		ZxnewsLog.d(TAG, "saveChannels selected = " + selectedList.size() + " unselected = " + unSelectedList.size());
	}

	/**
	 * When isListChanged is false nothing is saved and no result is set. The result intent carries
	 * no sel_position, so the news screen keeps its page.
	 */
	private void saveAndBack() {
		if (mSelectedAdapter.isListChanged()) {
			saveChannels();
			setResult(MainNewsFragment.CHANNELRESULT, new Intent());
		}
		finishWithAnim();
	}

	/**
	 * Calling overridePendingTransition right after finish replaces the closing animation with a
	 * slide that mirrors the one NewsActivity uses when it opens this screen.
	 */
	private void finishWithAnim() {
		finish();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * The title button and the back key both go through saveAndBack, so edits are kept either way.
	 */
	@Override
	public void onTitleLeftButtonClick() {
		saveAndBack();
	}

	@Override
	public void onBackPressed() {
		saveAndBack();
	}
}
