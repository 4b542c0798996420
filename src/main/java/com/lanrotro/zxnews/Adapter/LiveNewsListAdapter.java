/*
 * Binds live-news entries to list rows and lets a fixed set of users delete an entry after a
 * confirmation dialog. getView fills a recycled row from the entity at its position. It wires
 * clicks that open the poster's domain in a web view or the picture full screen, and shows the
 * delete button only for listed user ids. deleteLiveNews posts the user id and news id, keeps a
 * spinner up through showProgressDialog and closeProgress, and routes the outcome through
 * mHandler. On success mHandler removes the entity and redraws the list. mUser is read at
 * construction and can be replaced with refreshUser.
 */
package com.lanrotro.zxnews.Adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.SingleImageShowActivity;
import com.lanrotro.zxnews.Activity.WebViewActivity;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.LiveNewsEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.Layout.RoundImageView;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveNewsListAdapter extends BaseAdapter {
	public final static String TAG = "LiveNewsListAdapter";
	
	private LayoutInflater mInflater;
	
	/**
	 * Held by reference, not copied: the success message removes deleted entries from this same
	 * list, so a caller sharing it sees the removal too.
	 */
	private List<LiveNewsEntity> mLiveNewsEntityList;
	private FinalBitmap fb;
	private Activity mActivity;
	/**
	 * Null means no delete button in any row and no request from deleteLiveNews. refreshUser swaps
	 * it without redrawing, so visible rows change only on their next getView.
	 */
	private UserEntity mUser;
	/**
	 * One dialog reused by showProgressDialog while it is still on screen, and dismissed by
	 * closeProgress.
	 */
	private ProgressDialog progressDialog;

	private static final int MSG_ID_DELETE_SUCCESS = 0;
	private static final int MSG_ID_DELETE_FAILURE = 1;
	/**
	 * Success carries the entity object in msg.obj, so removal goes by object rather than by
	 * index. A list that shifted while the request ran still loses the intended entry. Failure
	 * only shows a toast.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_DELETE_SUCCESS:
				Toast.makeText(mActivity, R.string.delete_success, Toast.LENGTH_SHORT).show();
				mLiveNewsEntityList.remove(msg.obj);
				notifyDataSetChanged();
				break;
				
			case MSG_ID_DELETE_FAILURE:
				Toast.makeText(mActivity, R.string.delete_failure, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};


	public LiveNewsListAdapter(Activity activity, List<LiveNewsEntity> liveNewsEntityList) {
		mInflater = LayoutInflater.from(activity);
		mLiveNewsEntityList = liveNewsEntityList;
		mActivity = activity;
		// The same pic_no placeholder shows while an image loads and when loading fails.
		fb = FinalBitmap.create(activity);
		fb.configLoadingImage(R.drawable.pic_no);
		fb.configLoadfailImage(R.drawable.pic_no);

		mUser = MyApplication.getInstance().getCurrentUser();
	}
	
	public void refreshUser(UserEntity user) {
		mUser = user;
	}

	@Override
	public int getCount() {
		return mLiveNewsEntityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mLiveNewsEntityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Only a new row is inflated and searched for child views; a recycled row brings its
		// ViewHolder back from its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			// 获得convertView
			convertView = mInflater.inflate(R.layout.list_item_live_news,
					null);

			holder.leftSideImg = (ImageView) convertView
					.findViewById(R.id.list_item_live_news_left_side_img);
			holder.picImg = (ImageView) convertView
					.findViewById(R.id.list_item_live_news_pic_img);
			holder.addDateTv = (TextView) convertView
					.findViewById(R.id.list_item_live_news_add_date_tv);
			holder.contentTv = (TextView) convertView
					.findViewById(R.id.list_item_live_news_content_tv);
			holder.deleteBtn = (Button) convertView
					.findViewById(R.id.list_item_live_news_delete_btn);
			holder.iconImg = (RoundImageView) convertView
					.findViewById(R.id.list_item_live_news_icon);
			holder.userNameTv = (TextView) convertView
					.findViewById(R.id.list_item_live_news_username);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.addDateTv.setText(mLiveNewsEntityList.get(position)
				.getAddTime());
		holder.contentTv.setText(mLiveNewsEntityList.get(position)
				.getContent());
		holder.userNameTv.setText(mLiveNewsEntityList.get(position)
				.getTrueName());

		// The timeline strip is decoded and tiled to 550 pixels high on every bind; see
		// createRepeater for how the tiles are stacked.
		Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(),
				R.drawable.time_bg_1);
		holder.leftSideImg.setImageBitmap(createRepeater(550, bitmap));

		fb.display(holder.iconImg,
				mLiveNewsEntityList.get(position).getIconUrl());
		// The picture goes through fb.display with 640 and 360 as the size arguments, while the
		// icon uses the plain call.
		fb.display(holder.picImg,
				mLiveNewsEntityList.get(position).getPicUrl(), 640, 360);
		// Kept final so the picture click opens exactly the URL this bind displayed.
		final String clickPicUrl = mLiveNewsEntityList.get(position).getPicUrl();

		// Icon and user name both open the entry's domain in WebViewActivity with an empty title.
		// Listeners are replaced on every bind, so a recycled row never opens a previous position.
		holder.iconImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, WebViewActivity.class);
				intent.putExtra("title", "");
				intent.putExtra("url", mLiveNewsEntityList.get(position).getDomain());
				mActivity.startActivity(intent);
			}
		});

		holder.userNameTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, WebViewActivity.class);
				intent.putExtra("title", "");
				intent.putExtra("url", mLiveNewsEntityList.get(position).getDomain());
				mActivity.startActivity(intent);
			}
		});

		// Visibility is set in both branches because a recycled row keeps whatever state the
		// previous entry left.
		if(Global.isEmpty(clickPicUrl))
		{
			holder.picImg.setVisibility(View.GONE);
		}else
		{
			holder.picImg.setVisibility(View.VISIBLE);
		}
		holder.picImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mActivity, SingleImageShowActivity.class);
				
				ZxnewsLog.d(TAG, "picImg click and  clickPicUrl = " + clickPicUrl);
				
				intent.putExtra("picUrl", clickPicUrl);
				mActivity.startActivity(intent);
				mActivity.overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
			}
		});

		// The button shows only for a signed-in user whose id is one of six fixed ids. For anyone
		// else it is GONE, so a listener left from an earlier bind cannot fire.
		if(mUser != null && (mUser.getUserId()==338291 || mUser.getUserId()==770726 || mUser.getUserId()==774259 
				|| mUser.getUserId()==800594 || mUser.getUserId()==855142 || mUser.getUserId()==804458)){
			holder.deleteBtn.setVisibility(View.VISIBLE);
			holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setMessage("確定要刪除这条直播吗?");
					builder.setPositiveButton("确认", new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Confirm starts the network delete for the position this row was
							// bound with.
							deleteLiveNews(position);
						}
					});
		
					builder.setNegativeButton("取消", new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
			});
		}else {
			holder.deleteBtn.setVisibility(View.GONE);
		}

		return convertView;
	}

	public final class ViewHolder {
		public ImageView leftSideImg;
		public ImageView picImg;
		public TextView addDateTv;
		public TextView contentTv;
		public Button deleteBtn;
		public RoundImageView iconImg;
		public TextView userNameTv;
	}

	/**
	 * @param targetHeight
	 *            目标图片长度
	 * @param src
	 *            原始图片
	 * @return 由原始图片堆砌之后得到的图片
	 */
	public static Bitmap createRepeater(int targetHeight, Bitmap src) {
		// rows is the ceiling of targetHeight over the source height. For a source 100 high and a
		// target of 550: (100 + 549) / 100 = 6 tiles, drawn at y = 0, 100, … 500, with the last
		// one cut at 550. A source height of zero makes this division throw.
		int rows = (src.getHeight() + targetHeight - 1) / src.getHeight();
		// The output keeps the source width and is exactly targetHeight tall, which is what clips
		// the final tile.
		Bitmap bitmap = Bitmap.createBitmap(src.getWidth(), targetHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		for (int idY = 0; idY < rows; idY++) {
			canvas.drawBitmap(src, 0, src.getHeight() * idY, null);
		}
		return bitmap;
	}
	


	private void deleteLiveNews(int position) {
		ZxnewsLog.d(TAG, "In deleteLiveNews position = " + position);

		// Captured before the request so the success message names this object, independent of
		// later index shifts.
		final LiveNewsEntity deleteEntity = mLiveNewsEntityList.get(position);

		// Without a signed-in user nothing is sent and no message is shown.
		if (mUser != null) {
			FinalHttp fh = new FinalHttp();
			String url = "http://api.newsportal.example/?m=live&a=del_live_info";
			AjaxParams params = new AjaxParams();
			// Both values are sent as decimal strings built by concatenation.
			params.put("user_id", "" + mUser.getUserId());
			params.put("id",
					"" + mLiveNewsEntityList.get(position).getNewsId());

			ZxnewsLog.d(TAG, "In deleteLiveNews url = " + url);
			ZxnewsLog.d(TAG, "In deleteLiveNews params = " + params.toString());

			fh.post(url, params, new AjaxCallBack<Object>() {
				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "deleteLiveNews onStart");
					// Spinner shows "删除中..." and the user can cancel it; cancelling does not stop
					// the request.
					showProgressDialog(null, "删除中...", true);
				}

				@Override
				public void onSuccess(Object t) {
					String content = t.toString();
					ZxnewsLog.d(TAG, "deleteLiveNews onSuccess content = "
							+ content);
					// Closed before parsing so the spinner goes away whatever the response body
					// holds.
					closeProgress();
					try {
						JSONObject jsonObject = new JSONObject(content);
						// Only status "success" removes the row. Any other status shows the
						// server's msg text directly, without the generic failure toast.
						if (jsonObject.getString("status").equals("success")) {
							mHandler.obtainMessage(MSG_ID_DELETE_SUCCESS, deleteEntity).sendToTarget();
						}else {
							Toast.makeText(mActivity, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A body that is not JSON, or lacks the status or msg key, throws
						// JSONException and counts as a failure.
						mHandler.sendEmptyMessage(MSG_ID_DELETE_FAILURE);
					}
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG,
							"deleteLiveNews onFailure  strMsg = " + strMsg);
					// Transport or HTTP errors reach the same failure toast through the handler.
					mHandler.sendEmptyMessage(MSG_ID_DELETE_FAILURE);
					closeProgress();
				}
			});

		}
	}
	
	/**
	 * If the dialog is still showing, its title, message and cancelable flag are updated in place.
	 * Otherwise a new spinner dialog is built and shown, so two are never stacked.
	 */
	public void showProgressDialog(String title,String message,boolean cancelable)
	{
		if (progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(cancelable);
		}else {
			progressDialog = new ProgressDialog(mActivity);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(cancelable);
			progressDialog.show();
		}
	}
	
	public void closeProgress()
	{
		// Does nothing when no dialog was ever created or it is already dismissed.
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
}
