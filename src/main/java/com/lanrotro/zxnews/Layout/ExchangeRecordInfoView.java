/*
 * Shows one key/value row of an exchange record by inflating a two-text layout into this
 * LinearLayout at full size. The three-argument constructor stores the strings before calling
 * initViews, which copies them into the text views; there is no setter, so the shown values are
 * fixed once built.
 */
package com.lanrotro.zxnews.Layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrotro.zxnews.R;

public class ExchangeRecordInfoView extends LinearLayout {

	private TextView mKeyTv;
	private TextView mValueTv;

	private String mStrKey;
	private String mStrValue;

	public ExchangeRecordInfoView(Context context, String key, String value) {
		super(context);

		// Must be stored before initViews runs, since it reads these fields.
		mStrKey = key;
		mStrValue = value;
		initViews(context);
	}

	public ExchangeRecordInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews(context);
	}

	private void initViews(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = layoutInflater.inflate(R.layout.view_exchange_record_info, null);
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mKeyTv = (TextView) v.findViewById(R.id.view_exchange_record_info_key);
		mValueTv = (TextView) v.findViewById(R.id.view_exchange_record_info_value);

		mKeyTv.setText(mStrKey);
		mValueTv.setText(mStrValue);

		addView(v);
	}
}
