/*
 * Shows live chat messages as a list and lets a fixed set of users delete them. getView builds
 * every row fresh, using the right-aligned layout for the current user's own messages and the left
 * one for others, and makes a tap on the icon open the message URL in WebViewActivity. For the
 * allowed users, a long press on the text asks for confirmation, and then deleteLiveComment posts
 * the comment id to the server. The HTTP callback shows and closes a progress dialog and reports
 * back through mHandler, which removes the deleted entity from the shared list and refreshes the
 * adapter.
 */
package com.lanrotro.zxnews.Adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrotro.zxnews.Activity.WebViewActivity;
import com.lanrotro.zxnews.Afinal.FinalBitmap;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.Afinal.http.AjaxParams;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.LiveChatMsgEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveChatRoomListAdapter extends BaseAdapter {
	
	public static final String TAG = "LiveChatRoomListAdapter";
	
	private List<LiveChatMsgEntity> mLiveChatMsgEntityList;
	private LayoutInflater mInflater;
	private FinalBitmap fb;
	private Context mContext;
	/**
	 * Current user, read from MyApplication at construction and replaced by refreshUser. It
	 * decides both message alignment and whether deletion is offered; when it is null, no row
	 * counts as the user's own and no delete listener is set.
	 */
	private UserEntity mUser;
	private ProgressDialog progressDialog;
	
	/**
	 * Message codes for mHandler: success carries the deleted entity in obj, and failure carries
	 * nothing.
	 */
	private static final int MSG_ID_DELETE_SUCCESS   = 0;
	private static final int MSG_ID_DELETE_FAILURE   = 1;
	
	/**
	 * Created without an explicit Looper, so it binds to the thread that builds the adapter and
	 * its messages run there. Success removes the entity by object rather than by index, so rows
	 * that shifted while the request was running do not lead to removing the wrong message.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ID_DELETE_SUCCESS:
				Toast.makeText(mContext, R.string.delete_success, Toast.LENGTH_SHORT).show();
				mLiveChatMsgEntityList.remove(msg.obj);
				LiveChatRoomListAdapter.this.notifyDataSetChanged();
				break;
				
			case MSG_ID_DELETE_FAILURE:
				Toast.makeText(mContext, R.string.delete_failure, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};
	
	public LiveChatRoomListAdapter(Context context, List<LiveChatMsgEntity> LiveChatMsgEntityList) {
		this.mInflater = LayoutInflater.from(context);
		this.mLiveChatMsgEntityList = LiveChatMsgEntityList;
		this.mContext = context;
		fb = FinalBitmap.create(context);
		fb.configLoadingImage(R.drawable.pic_no);
		fb.configLoadfailImage(R.drawable.pic_no);
		mUser = MyApplication.getInstance().getCurrentUser();
	}

	/**
	 * Rows already drawn keep their layout and listeners until getView runs for them again.
	 */
	public void refreshUser(UserEntity user){
		this.mUser = user;
	}	
	
	@Override
	public int getCount() {
		return mLiveChatMsgEntityList.size();
	}

	@Override
	public Object getItem(int position) {
		return mLiveChatMsgEntityList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The convertView argument is not reused; a new row is inflated on each call, so no layout
		// or long-click listener from another message carries over. The holder is stored as the
		// tag but is not read back here.
		ViewHolder holder = new ViewHolder();
		convertView = mInflater.inflate(R.layout.list_item_chat_msg_left, null);
		
		// Own messages use the right-aligned layout
		if (mUser != null 
				&& mLiveChatMsgEntityList.get(position).getUserId() == mUser.getUserId().intValue()) {
			// The left row inflated above is dropped when this one replaces it. The entity's int
			// user id is compared with the unboxed id of the current user.
			convertView = mInflater.inflate(R.layout.list_item_chat_msg_right, null);
		}
		holder.addDateTv = (TextView) convertView.findViewById(R.id.list_item_msg_add_time);
		holder.contentTv = (TextView) convertView.findViewById(R.id.list_item_msg_content);
		holder.iconImg = (ImageView) convertView.findViewById(R.id.list_item_msg_icon);
		convertView.setTag(holder);
		
		holder.addDateTv.setText(mLiveChatMsgEntityList.get(position).getAddTime());
		holder.contentTv.setText(mLiveChatMsgEntityList.get(position).getContent());
		
		// The URL is read once at bind time, so a tap opens the link of the message this row was
		// built for.
		final String url = mLiveChatMsgEntityList.get(position).getUrl();
		holder.iconImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(mContext, WebViewActivity.class);
				intent.putExtra("title","");
				intent.putExtra("url",url);
				mContext.startActivity(intent);
			}
		});
		
		// Only these users may delete comments
		if (mUser != null && (mUser.getUserId().intValue() == 338291 || mUser.getUserId().intValue() == 770726 || mUser.getUserId().intValue() == 774259
				|| mUser.getUserId().intValue() == 800594|| mUser.getUserId().intValue() == 855142 || mUser.getUserId().intValue() == 804458)) {
			// The confirm button passes the captured position, and deleteLiveComment reads the
			// list at that index when the button is pressed, not when the row was drawn.
			holder.contentTv.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View arg0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		        	builder.setMessage("確定要刪除这条评论吗?");
		        	builder.setPositiveButton("确认",
		        	new android.content.DialogInterface.OnClickListener() {
		        		@Override
		        		public void onClick(DialogInterface dialogInterface, int i) {
		        			deleteLiveComment(position);
		        		}
		        	});
		        	builder.setNegativeButton("取消",
		        	new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
		        	});
		        	builder.create().show();
					// Returning true marks the long press as consumed.
					return true;
				}
			});
		}
		
		ViewGroup.LayoutParams params = holder.iconImg.getLayoutParams();
		fb.display(holder.iconImg, mLiveChatMsgEntityList.get(position).getIconUrl(), params.width, params.height);
		return convertView;
	}
	
	/**
	 * Takes the entity before sending so that the later removal targets that object; with no
	 * current user, nothing is sent. The request posts user_id and the comment id as strings.
	 */
	private void deleteLiveComment(int position){
		ZxnewsLog.d(TAG, "In deleteLiveComment position = " + position);
		final LiveChatMsgEntity deleteEntity = mLiveChatMsgEntityList.get(position);
		if(mUser != null){
				FinalHttp fh = new FinalHttp();
				String url = "http://api.example/?m=live&a=del_comment";
				AjaxParams params = new AjaxParams();
				params.put("user_id", ""+mUser.getUserId());
				params.put("id", "" + mLiveChatMsgEntityList.get(position).getCommentId());
				
				ZxnewsLog.d(TAG, "In deleteLiveComment url = " + url);
				ZxnewsLog.d(TAG, "In deleteLiveComment params = " + params.toString());
				
				fh.post(url, params, new AjaxCallBack<Object>() {
				
					@Override
					public void onStart() {
						ZxnewsLog.d(TAG, "deleteLiveComment onStart");
						// A null title with a cancelable dialog lets the user close it before the
						// reply arrives.
						showProgressDialog(null, "删除中...", true);
					}
					
					@Override
					public void onSuccess(Object obj) {
						String content = obj.toString();
						ZxnewsLog.d(TAG, "deleteLiveComment onSuccess content = " + content);
						// The dialog is closed before parsing so that it goes away whatever the
						// reply contains.
						closeProgress();
						
						JSONObject jsonObject;
						try {
							jsonObject = new JSONObject(content);
							// A status of success sends the entity to mHandler for removal. Any
							// other status shows the server's msg as a toast and leaves the list
							// unchanged. A reply that is not JSON or lacks these keys throws
							// JSONException and is reported as a delete failure.
							if (jsonObject.getString("status").equals("success")) {
								mHandler.obtainMessage(MSG_ID_DELETE_SUCCESS, deleteEntity).sendToTarget();
							} else {
								Toast.makeText(mContext, jsonObject.getString("msg"),
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(MSG_ID_DELETE_FAILURE);
						}
					}
					
					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						ZxnewsLog.d(TAG, "deleteLiveNews onFailure  strMsg = " + strMsg);
						mHandler.sendEmptyMessage(MSG_ID_DELETE_FAILURE);
						closeProgress();
					}
				});
		}
	}
	
	/**
	 * If a dialog is already showing, its title, message and cancelable flag are updated in place
	 * rather than a second dialog being stacked on top. Otherwise a new spinner dialog is created
	 * and shown.
	 */
	public void showProgressDialog(String title, String message, boolean cancelable) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(cancelable);
		} else {
			progressDialog = new ProgressDialog(mContext);
			progressDialog
					.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(cancelable);
			progressDialog.show();
		}
	}
	
	/**
	 * Does nothing if no dialog was created or it has already been dismissed, so both HTTP
	 * callbacks can call it without checking.
	 */
	public void closeProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
	
	public final class ViewHolder {
		public TextView addDateTv;
		public TextView contentTv;
		public ImageView iconImg;
	}

}
