/*
 * Supplies a grid of channels that are not selected, one newly inflated cell per position, showing
 * the channel name with the operate icon hidden. A cell is removed in two calls: setRemove blanks
 * its text and records its index, then remove deletes that index and clears the mark. While
 * isVisible is false, the last cell's text is also blanked. Taps on the operate icon go to the
 * registered listener for every position except 0. getChannelList renumbers order ids and clears
 * the selected flag before returning the list.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrotro.zxnews.Bean.ChannelEntity;
import com.lanrotro.zxnews.Listener.ChannelGridItemOperationListener;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.List;

public class UnSelectedChannelAdapter extends BaseAdapter {

    private TextView mChannelItemTv;
    private ImageView mChannelOperateImg;
    public ChannelGridItemOperationListener mChannelGridItemOperationListener;

    /**
     * A value of -1 means no cell is waiting for removal; remove() uses whatever index setRemove
     * stored.
     */
    public int remove_position = -1;
    public List<ChannelEntity> channelList;
    /**
     * When false, the last cell shows empty text.
     */
    boolean isVisible = true;
    private Context context;

    public static final String TAG = "UnSelectedChannelAdapter";

    public UnSelectedChannelAdapter(Context context, List<ChannelEntity> channelList) {
        this.context = context;
        this.channelList = channelList;
    }

    public void setChannelGridItemOperationListener(ChannelGridItemOperationListener channelGridItemOperationListener) {
        this.mChannelGridItemOperationListener = channelGridItemOperationListener;
    }

    private void OnOperationViewClick(View view, int position) {
        if (mChannelGridItemOperationListener != null)
            mChannelGridItemOperationListener.OnOperationViewClick(view, position);
    }

    @Override
    public int getCount() {
        // A null list counts as zero cells.
        return channelList == null ? 0 : channelList.size();
    }

    @Override
    public ChannelEntity getItem(int position) {
        // Returns null when the list is empty.
        return channelList != null && channelList.size() != 0 ? channelList.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call and convertView is ignored, so these fields only
        // refer to the most recent cell.
        final View view = LayoutInflater.from(context).inflate(R.layout.channel_grid_item, null);
        mChannelItemTv = (TextView) view.findViewById(R.id.channel_item_tv);
        mChannelOperateImg = (ImageView) view.findViewById(R.id.channel_item_operate_img);
        mChannelOperateImg.setVisibility(View.GONE);
        ChannelEntity channel = getItem(position);
        mChannelItemTv.setText(channel.getName());
        // For example, with 5 channels and isVisible false, position 4 shows an empty label.
        if (!isVisible && (position == -1 + channelList.size())) {
            mChannelItemTv.setText("");
        }
        if (remove_position == position) {
            mChannelItemTv.setText("");
        }
        mChannelOperateImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ZxnewsLog.d(TAG, "In getView mChannelOperateImg onClick ");
                // Position 0 is never passed to the listener.
                if (position > 0) {
                    OnOperationViewClick(view, position);
                }
            }
        });

        return view;
    }

    /**
     * For example, three channels get order ids 0, 1 and 2, and each gets selected set to 0, in
     * list order.
     */
    public List<ChannelEntity> getChannelList() {
        for (int i = 0; i < channelList.size(); i++) {
            channelList.get(i).setSelected(0);
            channelList.get(i).setOrderId(i);
        }
        return channelList;
    }

    public void addItem(ChannelEntity channel) {
        channelList.add(channel);
        notifyDataSetChanged();
    }

    public void setRemove(int position) {
        remove_position = position;
        notifyDataSetChanged();
    }

    public void remove() {
        // Removes by index, so the index must still be valid when this runs.
        channelList.remove(remove_position);
        remove_position = -1;
        notifyDataSetChanged();
    }

    /**
     * This replaces the list without calling notifyDataSetChanged, so the caller has to refresh
     * the grid.
     */
    public void setListDate(List<ChannelEntity> list) {
        channelList = list;
    }

    public boolean isVisible() {
        return isVisible;
    }

    /**
     * This does not refresh the grid; the change appears on the next redraw.
     */
    public void setVisible(boolean visible) {
        isVisible = visible;
    }

}
