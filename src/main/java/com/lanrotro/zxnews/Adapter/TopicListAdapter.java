/*
 * Binds a list of topic entries to list rows that show a picture, title, intro and click count,
 * and colours each title by its read state. A row's child views are looked up once and kept in a
 * ViewHolder stored as the view's tag, so recycled rows skip the lookups. Pictures come from one
 * FinalBitmap loader that the constructor sets up with the same placeholder for loading and for
 * failure. A row whose picture URL is empty shows that placeholder directly.
 */
package com.lanrotro.zxnews.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Bean.TopicEntity;
import com.lanrotro.zxnews.R;

import java.util.List;

public class TopicListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<TopicEntity> mTopicEntityList;
    private Context mContext;
    private FinalBitmap fb;

    public TopicListAdapter(Context context, List<TopicEntity> topicEntityList) {
        mInflater = LayoutInflater.from(context);
        mTopicEntityList = topicEntityList;
        mContext=context;
        // One loader is shared by every row the adapter builds, so its image settings apply to all
        // of them.
        fb = FinalBitmap.create(context);
        fb.configLoadingImage(R.drawable.pic_no);
        fb.configLoadfailImage(R.drawable.pic_no);
    }

    public int getCount() {
        return mTopicEntityList.size();
    }

    public Object getItem(int position) {
        return mTopicEntityList.get(position);
    }

    public long getItemId(int position) {
        // The id is simply the row position, not a value taken from the entity.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and searched for its children; a recycled row reuses the
        // holder from its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.list_item_topic, null);
            holder.iconImg = (ImageView) convertView.findViewById(R.id.list_item_topic_img);
            holder.titleTv = (TextView) convertView.findViewById(R.id.list_item_topic_title);
            holder.introTv = (TextView) convertView.findViewById(R.id.list_item_topic_intro);
            holder.clickCtnTv = (TextView) convertView.findViewById(R.id.list_item_topic_clickCtn);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.titleTv.setText(mTopicEntityList.get(position).getTitle());
        holder.introTv.setText(mTopicEntityList.get(position).getIntro());
        holder.clickCtnTv.setText(mTopicEntityList.get(position).getClickCnt() + " 浏览");
        // Both branches set a colour because a recycled row keeps the colour of the topic it
        // showed before; an isRead value of exactly 1 means read.
        if (mTopicEntityList.get(position).getIsRead()==1) {
            holder.titleTv.setTextColor(mContext.getResources().getColor(R.color.news_has_read_title_text));
        } else {
            holder.titleTv.setTextColor(mContext.getResources().getColor(R.color.news_title_text));
        }
        // The image view's layout size is passed to the loader as the target size for the picture.
        ViewGroup.LayoutParams params = holder.iconImg.getLayoutParams();
        if(mTopicEntityList.get(position).getPicUrl().length()>0){
            fb.display(holder.iconImg,mTopicEntityList.get(position).getPicUrl(),params.width,params.height);
        }else{
            // This resets the image so a recycled row does not keep the previous topic's picture.
            holder.iconImg.setImageResource(R.drawable.pic_no);
        }

        return convertView;
    }

    public final class ViewHolder {

        public ImageView iconImg;
        public TextView titleTv;
        public TextView introTv;
        public TextView clickCtnTv;
    }
}
