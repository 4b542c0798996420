/*
 * Lists comments, each row giving the commented news title, the commenter's name, avatar, date and
 * text. getView binds the CommentEntity at a position into a recycled row and attaches two click
 * listeners whose targets depend on the entity's show type. Tapping the title opens the news item
 * in a screen chosen by that type, and tapping the comment body opens the comment page for the
 * same item. Both listeners look the entity up again at click time through the captured position,
 * so they act on whatever entity is at that index when clicked.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrotro.zxnews.Activity.CommentWebActivity;
import com.lanrotro.zxnews.Activity.NewsWebActivity;
import com.lanrotro.zxnews.Activity.PicNewsDetailActivity;
import com.lanrotro.zxnews.Activity.SubArticleWebViewActivity;
import com.lanrotro.zxnews.Activity.SubCommentWebActivity;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Bean.CommentEntity;
import com.lanrotro.zxnews.R;

import java.util.List;

public class CommentListAdapter extends BaseAdapter {

	private List<CommentEntity> mCommentEntityList;
	private LayoutInflater mInflater;
	private FinalBitmap fb;
	private Context mContext;

	/**
	 * A single FinalBitmap serves every avatar in this list and shows pic_no while loading and
	 * when a load fails.
	 */
	public CommentListAdapter(Context context, List<CommentEntity> commentEntityList) {
		this.mInflater = LayoutInflater.from(context);
		this.mCommentEntityList = commentEntityList;
		this.mContext = context;
		fb = FinalBitmap.create(context);
		fb.configLoadingImage(R.drawable.pic_no);
		fb.configLoadfailImage(R.drawable.pic_no);
	}
	
	@Override
	public int getCount() {
		return mCommentEntityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mCommentEntityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.list_item_comment, null);
			holder.newsTitleTv = (TextView) convertView.findViewById(R.id.list_item_comment_news_title_tv);
			holder.userIcon = (ImageView) convertView.findViewById(R.id.list_item_comment_user_img);
			holder.userNameTv = (TextView) convertView.findViewById(R.id.list_item_comment_user_name_tv);
			holder.dateTv = (TextView) convertView.findViewById(R.id.list_item_comment_date);
			holder.content = (TextView) convertView.findViewById(R.id.list_item_comment_content);
			holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.list_item_comment_content_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.newsTitleTv.setText(mCommentEntityList.get(position).getNewsTitle());
		holder.userNameTv.setText(mCommentEntityList.get(position).getUserName());
		holder.dateTv.setText(mCommentEntityList.get(position).getDate());
		holder.content.setText(mCommentEntityList.get(position).getContent());
		// The avatar URL goes to FinalBitmap as given, sized to the image view's layout width and
		// height.
		ViewGroup.LayoutParams params = holder.userIcon.getLayoutParams();
		fb.display(holder.userIcon, mCommentEntityList.get(position).getUserIconUrl(), params.width, params.height);
		
		// Listeners are set again on every bind, so a recycled row drops the handlers of its
		// previous item. The final copy of position is what the anonymous listeners capture.
		final int clickPosition = position;
		holder.newsTitleTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Show type 0 opens NewsWebActivity with the news id and URL. Type 1 opens
				// PicNewsDetailActivity with the news id, an empty replyNum and zero flags. Type 3
				// opens SubArticleWebViewActivity with the Dingyue news id. Any other type, such
				// as 2, makes a title tap do nothing.
				if (mCommentEntityList.get(clickPosition).getShowType() == 0) {
					Intent intent = new Intent(mContext, NewsWebActivity.class);
					intent.putExtra("newsId", mCommentEntityList.get(clickPosition).getNewsId());
					intent.putExtra("type", 0);
					intent.putExtra("url", mCommentEntityList.get(clickPosition).getNewsUrl());
					mContext.startActivity(intent);
				}else if (mCommentEntityList.get(clickPosition).getShowType() == 1) {
					Intent intent = new Intent(mContext, PicNewsDetailActivity.class);
					intent.putExtra("newsId", mCommentEntityList.get(clickPosition).getNewsId());
					intent.putExtra("replyNum","");
					intent.putExtra("showType", 0);
					intent.putExtra("newsShowType", 0);
					mContext.startActivity(intent);
				}else if(mCommentEntityList.get(clickPosition).getShowType() == 3){
					Intent intent = new Intent(mContext, SubArticleWebViewActivity.class);
					intent.putExtra("newsId", mCommentEntityList.get(clickPosition).getDingyueNewsId());
					// The page URL is the fixed query with the Dingyue news id appended, so an id
					// of 42 ends the URL with id=42.
					intent.putExtra("url", "https://dingyue.example/?m=mobile&c=News&a=details&id="+mCommentEntityList.get(clickPosition).getDingyueNewsId());
					mContext.startActivity(intent);
				}
			}
		});
		
		holder.contentLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Type 3 items open SubCommentWebActivity keyed by the Dingyue news id, and every
				// other type opens CommentWebActivity keyed by the regular news id. Both pass the
				// show type on as newsShowType so the target screen knows which kind of item it
				// serves.
				if(mCommentEntityList.get(clickPosition).getShowType() == 3){
					Intent intent = new Intent();
					intent.setClass(mContext, SubCommentWebActivity.class);
					intent.putExtra("newsId", mCommentEntityList.get(clickPosition).getDingyueNewsId());
					intent.putExtra("newsShowType", mCommentEntityList.get(clickPosition).getShowType());
					mContext.startActivity(intent);
				}else{
					Intent intent = new Intent();
					intent.setClass(mContext, CommentWebActivity.class);
					intent.putExtra("newsId", mCommentEntityList.get(clickPosition).getNewsId());
					intent.putExtra("newsShowType", mCommentEntityList.get(clickPosition).getShowType());
					mContext.startActivity(intent);					
				}
			}
		});
		
		return convertView;
	}
	
	/**
	 * Holds the looked-up views of one row, including the content layout that receives the
	 * comment-page tap.
	 */
	public final class ViewHolder {
		public TextView newsTitleTv;
		public ImageView userIcon;
		public TextView userNameTv;
		public TextView dateTv;
		public TextView content;
		public LinearLayout contentLayout;
	}

}
