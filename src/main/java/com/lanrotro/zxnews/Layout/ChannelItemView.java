/*
 * Builds one channel entry by inflating the channel item layout into this LinearLayout at full
 * size, and lets callers set the displayed name. Both constructors share initViews, so the view
 * works whether created in code or from XML.
 */
package com.lanrotro.zxnews.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrotro.zxnews.R;

public class ChannelItemView extends LinearLayout {

	private TextView mChannelNameTv;
	private ImageView mCursorView;

	public ChannelItemView(Context context) {
		super(context);

		initViews(context);
	}

	public ChannelItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = layoutInflater.inflate(R.layout.channel_column_item, null);
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mChannelNameTv = (TextView) v.findViewById(R.id.channel_column_item_name);
		mCursorView = (ImageView) v.findViewById(R.id.channel_column_item_cursor);

		addView(v);
	}

	/**
	 * 设置频道名字
	 * 
	 * @param name
	 */
	public void setChannelName(String name) {
		// Does nothing if the inflated layout had no name view.
		if (mChannelNameTv != null) {
			mChannelNameTv.setText(name);
		}
	}
}
