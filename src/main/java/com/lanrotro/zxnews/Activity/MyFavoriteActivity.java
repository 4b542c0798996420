/*
 * Lists the user's saved articles and opens or deletes them. FavoriteManager is the store:
 * onResume reloads mFavoriteList from it, and the inner adapter draws titles from that same list
 * object. A long-press delete removes an entry from the store and then from the list. Tapping an
 * entry opens the subscription article viewer or the news web viewer, depending on the stored
 * type.
 */
package com.lanrotro.zxnews.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Bean.FavoriteEntity;
import com.lanrotro.zxnews.Manager.FavoriteManager;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏Activity
 */
public class MyFavoriteActivity extends Activity {
	public static final String TAG = "MyFavoriteActivity";

	private LinearLayout mTitleBarBackBtn;
	private ListView mListView;

	/**
	 * mAdapter shares this list by reference, so refresh it with clear and addAll. Assigning a new
	 * list would leave the adapter showing the old one.
	 */
	private List<FavoriteEntity> mFavoriteList = new ArrayList<FavoriteEntity>();
	private FavoriteListAdapter mAdapter;
	private FavoriteManager mFavoriteManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_favorite);

		mFavoriteManager = new FavoriteManager(this);

		// The list is still empty here. It is first filled in onResume, which runs after onCreate.
		initViews();
	}

	private void initViews() {
		mTitleBarBackBtn = (LinearLayout) findViewById(R.id.activity_my_favorite_title_back_btn);
		mListView = (ListView) findViewById(R.id.activity_my_favorite_list);

		mTitleBarBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mAdapter = new FavoriteListAdapter(this, mFavoriteList);
		mListView.setAdapter(mAdapter);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FavoriteEntity fav = mFavoriteList.get(position);

				ZxnewsLog.d(TAG, "onItemClick type = " + fav.getType() + " newsId = " + fav.getNewsId());

				Intent intent = new Intent();

				// Type -1 marks a subscription article. That viewer receives only newsId and url,
				// while the news viewer also gets type and show_type.
				if (fav.getType() == -1) {
					// 订阅号文章
					intent.setClass(MyFavoriteActivity.this, SubArticleWebViewActivity.class);
					intent.putExtra("newsId", fav.getNewsId());
					intent.putExtra("url", fav.getNewsUrl());
				} else {
					intent.setClass(MyFavoriteActivity.this, NewsWebActivity.class);
					intent.putExtra("newsId", fav.getNewsId());
					intent.putExtra("type", fav.getType());
					intent.putExtra("url", fav.getNewsUrl());
					intent.putExtra("show_type", fav.getShowType());
				}

				startActivity(intent);
			}
		});

		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				new AlertDialog.Builder(MyFavoriteActivity.this)
						.setTitle(mFavoriteList.get(position).getNewsTitle())
						.setItems(R.array.my_fav_operation, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Item 0 of R.array.my_fav_operation is delete, and other items
								// just close the dialog. The store delete runs before the list
								// removal, so the entity at position is still the one the user
								// chose.
								if (which == 0) {
									// 删除
									mFavoriteManager.deleteFavorite(mFavoriteList.get(position));
									mFavoriteList.remove(position);
									mAdapter.notifyDataSetChanged();
									Toast.makeText(MyFavoriteActivity.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
								}
							}
						}).show();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 收藏可能在文章页里增删，每次回来重新读取
		mFavoriteList.clear();
		mFavoriteList.addAll(mFavoriteManager.getFavEntityListFromDb());
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Plain adapter over the shared list. Item ids are positions, so they shift whenever an
	 * earlier row is deleted.
	 */
	private class FavoriteListAdapter extends BaseAdapter {
		private List<FavoriteEntity> mList;
		private LayoutInflater mInflater;

		public FavoriteListAdapter(Context context, List<FavoriteEntity> list) {
			this.mList = list;
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows inflate the layout and look up the title view once; recycled rows reuse the
			// ViewHolder kept in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.list_item_favorite, null);
				holder.titleTv = (TextView) convertView.findViewById(R.id.list_item_favorite_new_title_tv);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.titleTv.setText(mList.get(position).getNewsTitle());

			return convertView;
		}
	}

	private final class ViewHolder {
		public TextView titleTv;
	}
}
