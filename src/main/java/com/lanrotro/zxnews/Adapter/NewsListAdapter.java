/*
 * Fills news list rows, choosing one of three sub-layouts inside the same inflated row by each
 * entity's show type. Types 1 and 4 show a title over a strip of downloaded pictures, and type 5
 * shows a banner image with a title. Every other type gets a standard row with icon, title and
 * intro, where types 2 and 6 swap the view count for a live or ad label. Rows are recycled across
 * types, so every branch sets the visibility of all three sub-layouts. The read-state colour is
 * applied to both title views.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Bean.NewsEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.DataTools;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.List;

public class NewsListAdapter extends BaseAdapter {
	public final static String TAG = "NewsListAdapter";

	private LayoutInflater mInflater;

	private List<NewsEntity> mNewsEntityList;
	private FinalBitmap fb;
	private Context mContext;

	public NewsListAdapter(Context context, List<NewsEntity> newsEntityList) {
		mInflater = LayoutInflater.from(context);
		mNewsEntityList = newsEntityList;
		mContext = context;
		// The pic_no placeholder is used both while loading and on load failure.
		fb = FinalBitmap.create(context);
		fb.configLoadingImage(R.drawable.pic_no);
		fb.configLoadfailImage(R.drawable.pic_no);
	}

	@Override
	public int getCount() {
		return mNewsEntityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mNewsEntityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows are inflated and their views looked up once; recycled rows reuse the ViewHolder
		// stored in the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			// 获得convertView
			convertView = mInflater.inflate(R.layout.list_item_news,
					null);

			holder.newsLayout = (LinearLayout) convertView
					.findViewById(R.id.list_item_news_layout);
			holder.iconImg = (ImageView) convertView
					.findViewById(R.id.list_item_news_img);
			holder.titleTv = (TextView) convertView
					.findViewById(R.id.list_item_news_title);
			holder.introTv = (TextView) convertView
					.findViewById(R.id.list_item_news_intro);
			holder.clickCtnTv = (TextView) convertView
					.findViewById(R.id.list_item_news_click_ctn);
			holder.liveTv = (TextView) convertView
					.findViewById(R.id.list_item_news_live);
			holder.adTv = (TextView) convertView
					.findViewById(R.id.list_item_news_ad_tv);

			holder.picsLayout = (LinearLayout) convertView
					.findViewById(R.id.list_item_news_pic_layout);
			holder.picTitleTv = (TextView) convertView
					.findViewById(R.id.list_item_news_pic_title);
			holder.picExtraTv = (TextView) convertView
					.findViewById(R.id.list_item_news_pic_extra_tv);
			holder.picImgsLayout = (LinearLayout) convertView
					.findViewById(R.id.list_item_news_pic_imgs_layout);

			holder.bannerLayout = (LinearLayout) convertView
					.findViewById(R.id.list_item_news_banner_layout);
			holder.bannerImg = (ImageView) convertView
					.findViewById(R.id.list_item_news_banner_img);
			holder.bannerTitle = (TextView) convertView
					.findViewById(R.id.list_item_news_banner_title);

			convertView.setTag(holder); // 将Holder存储到convertView中
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 设置资源
		NewsEntity newsEntity = mNewsEntityList.get(position);
		int showType = newsEntity.getShowType();
		// Type 1 is the picture strip with the view count as its extra text.
		if (showType == 1) {
			ZxnewsLog.d(TAG,
					"In getView newsEntity.getPics() = " + newsEntity.getPics());
			holder.newsLayout.setVisibility(View.GONE);
			holder.picsLayout.setVisibility(View.VISIBLE);
			holder.bannerLayout.setVisibility(View.GONE);

			holder.picTitleTv.setText(newsEntity.getTitle());
			// Concatenation yields a String, so setText never treats the count as a resource id.
			holder.picExtraTv.setText(newsEntity.getClickCnt() + " 浏览");

			// A recycled row still holds the previous entry's image views, so they are cleared
			// before adding new ones or pictures would pile up.
			holder.picImgsLayout.removeAllViews();
			// One ImageView is built per non-empty URL on every bind. An entity whose URLs are all
			// empty leaves the strip blank.
			for (int i = 0; i < newsEntity.getPics().size(); i++) {
				if (!Global.isEmpty(newsEntity.getPics().get(i))) {
					ImageView imageView = new ImageView(mContext);
					// The height is 90 dip converted to pixels by DataTools.dip2px, and weight 1.0
					// lets the images split the strip evenly. Margins are 5 raw pixels, not dip.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							DataTools.dip2px(mContext, 90), 1.0f);
					params.setMargins(5, 5, 5, 5);
					imageView.setLayoutParams(params);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					fb.display(imageView, newsEntity.getPics().get(i));
					holder.picImgsLayout.addView(imageView);
				}
			}
		} else if (showType == 4) {
			holder.newsLayout.setVisibility(View.GONE);
			holder.picsLayout.setVisibility(View.VISIBLE);
			holder.bannerLayout.setVisibility(View.GONE);

			holder.picTitleTv.setText(newsEntity.getTitle());
			holder.picExtraTv.setText("推广");

			holder.picImgsLayout.removeAllViews();
			for (int i = 0; i < newsEntity.getPics().size(); i++) {
				if (!Global.isEmpty(newsEntity.getPics().get(i))) {
					ImageView imageView = new ImageView(mContext);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							DataTools.dip2px(mContext, 90), 1.0f);
					params.setMargins(5, 5, 5, 5);
					imageView.setLayoutParams(params);
					imageView.setScaleType(ImageView.ScaleType.FIT_XY);
					fb.display(imageView, newsEntity.getPics().get(i));
					holder.picImgsLayout.addView(imageView);
				}
			}
		} else if (showType == 5) {
			holder.newsLayout.setVisibility(View.GONE);
			holder.picsLayout.setVisibility(View.GONE);
			holder.bannerLayout.setVisibility(View.VISIBLE);

			holder.bannerTitle.setText(newsEntity.getTitle());
			fb.display(holder.bannerImg, newsEntity.getPicUrl());
		} else {
			holder.newsLayout.setVisibility(View.VISIBLE);
			holder.picsLayout.setVisibility(View.GONE);
			holder.bannerLayout.setVisibility(View.GONE);

			holder.titleTv.setText(newsEntity.getTitle());
			holder.introTv.setText(newsEntity.getIntro());
			holder.clickCtnTv.setText(newsEntity.getClickCnt() + " 浏览");

			// Exactly one of the live label, the view count or the ad label stays visible. All
			// three are set because the row may be recycled.
			if (newsEntity.getShowType() == 2) {
				holder.liveTv.setVisibility(View.VISIBLE);
				holder.clickCtnTv.setVisibility(View.GONE);
				holder.adTv.setVisibility(View.GONE);
			} else if (newsEntity.getShowType() == 6) {
				holder.liveTv.setVisibility(View.GONE);
				holder.clickCtnTv.setVisibility(View.GONE);
				holder.adTv.setVisibility(View.VISIBLE);
			} else {
				holder.liveTv.setVisibility(View.GONE);
				holder.clickCtnTv.setVisibility(View.VISIBLE);
				holder.adTv.setVisibility(View.GONE);
			}

			// The icon's layout-param width and height are passed to fb.display as the size
			// arguments.
			ViewGroup.LayoutParams lp = holder.iconImg
					.getLayoutParams();
			// An empty URL sets the placeholder explicitly, which also replaces an image left by
			// the row's previous entry.
			if (newsEntity.getPicUrl().length() > 0) {
				fb.display(holder.iconImg, newsEntity.getPicUrl(), lp.width,
						lp.height);
			} else {
				holder.iconImg.setImageResource(R.drawable.pic_no);
			}
		}

		// Read entries (isRead == 1) get the dimmer title colour. Both title views are coloured
		// because a recycled row may later show the other sub-layout.
		if (newsEntity.getIsRead() == 1) {
			holder.titleTv.setTextColor(mContext.getResources().getColor(
					R.color.news_has_read_title_text));
			holder.picTitleTv.setTextColor(mContext.getResources().getColor(
					R.color.news_has_read_title_text));
		} else {
			holder.titleTv.setTextColor(mContext.getResources().getColor(R.color.news_title_text));
			holder.picTitleTv.setTextColor(mContext.getResources().getColor(R.color.news_title_text));
		}

		return convertView;
	}

	public final class ViewHolder {
		public LinearLayout newsLayout;

		public ImageView iconImg;
		public TextView titleTv;
		public TextView introTv;
		public TextView clickCtnTv;
		public TextView liveTv;
		public TextView adTv;

		public LinearLayout picsLayout;
		public TextView picTitleTv;
		public TextView picExtraTv;
		public LinearLayout picImgsLayout;

		public LinearLayout bannerLayout;
		public ImageView bannerImg;
		public TextView bannerTitle;
	}

}
