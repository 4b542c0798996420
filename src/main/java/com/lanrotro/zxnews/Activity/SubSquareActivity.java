/*
 * Shows the subscription square as two linked lists: groups on one side and the subscription items
 * of the selected group on the other. loadData fetches the whole catalogue as JSON and rebuilds
 * mGroupList, with each group holding its own item list. updateViews then selects the first group.
 * A group click swaps mItemList and builds a fresh item adapter. An item click opens the detail
 * screen, and the row's operation button subscribes or cancels. Any change sets mHasModify, so
 * leaving returns RESULT_OK, and results from the detail or login screens trigger a full reload.
 */
package com.lanrotro.zxnews.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.lanrotro.zxnews.Adapter.SubSquareGroupListAdapter;
import com.lanrotro.zxnews.Adapter.SubSquareItemListAdapter;
import com.lanrotro.zxnews.Afinal.FinalHttp;
import com.lanrotro.zxnews.Afinal.http.AjaxCallBack;
import com.lanrotro.zxnews.App.MyApplication;
import com.lanrotro.zxnews.Bean.SubSquareGroupEntity;
import com.lanrotro.zxnews.Bean.SubSquareItemEntity;
import com.lanrotro.zxnews.Bean.UserEntity;
import com.lanrotro.zxnews.R;
import com.lanrotro.zxnews.Tools.Global;
import com.lanrotro.zxnews.Tools.ZxnewsLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述了订阅广场界面的类
 */
public class SubSquareActivity extends BaseActivity{
	/**
	 * Log tag passed to ZxnewsLog for every log line of this screen.
	 */
	public final static String TAG = "SubSquareActivity";
	
	private ListView mGroupListView;
	private ListView mItemListView;
	private SubSquareGroupListAdapter mGroupAdapter;
	private SubSquareItemListAdapter mItemAdapter;
	
	/**
	 * Groups from the last load; the group adapter holds this same list object, so it is cleared
	 * and refilled in place rather than replaced.
	 */
	private ArrayList<SubSquareGroupEntity> mGroupList = new ArrayList<SubSquareGroupEntity>();
	/**
	 * Always references the item list of the currently selected group; every position coming from
	 * the item list view or the operation listener indexes into it.
	 */
	private ArrayList<SubSquareItemEntity> mItemList = new ArrayList<SubSquareItemEntity>();
	
	/**
	 * Null while nobody is logged in; re-read when the login screen returns RESULT_OK.
	 */
	private UserEntity mUser;
	/**
	 * Decides whether leaving this screen reports RESULT_OK to its caller.
	 */
	private boolean mHasModify = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Read before loadData so the list request can carry the user id and return per-user
		// subscription flags.
		mUser = MyApplication.getInstance().getCurrentUser();
		
		initViews();
		
		loadData();
	}

	/**
	 * Only the group adapter is created here; the item adapter is built in updateViews once a
	 * group exists.
	 */
	private void initViews() {
		addContentView(R.layout.activity_sub_square);
		
		setTitleBarText("订阅广场");
		setTitleBarBackground(R.color.title_bar_bg_green);
		setTitleLeftBtnImg(R.drawable.icon_back_white);
		setTitleBarTextColor(getResources().getColor(R.color.text_white));
		
		mGroupListView = (ListView) findViewById(R.id.activity_sub_square_group_list);
		mItemListView = (ListView) findViewById(R.id.activity_sub_square_item_list);

		mGroupAdapter = new SubSquareGroupListAdapter(this, mGroupList);
		mGroupListView.setAdapter(mGroupAdapter);
		
		mGroupListView.setOnItemClickListener(mGroupItemClickListener);
		mItemListView.setOnItemClickListener(mItemItemClickListener);
		
	}
	
	/**
	 * position indexes mItemList; without a logged-in user nothing happens, since the operation
	 * listener sends such users to login first.
	 */
	private void addSubscription(final int position) { 
		if(mUser != null){
			final SubSquareItemEntity item = mItemList.get(position);
			
			FinalHttp fh = new FinalHttp();
			// e.g. item id 12 and user id 7 give ".../add_subscribe/sn_id/12/userid/7".
			String url = "http://subscription-backend.example/mobile/interface/add_subscribe/sn_id/" + item.getId() + "/userid/" + mUser.getUserId();
			ZxnewsLog.d(TAG, "addSubscription url = " + url);
			fh.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "addSubscription onStart");
					
					SubSquareActivity.this.showProgressDialog(null, "订阅中,请稍候...", false);
				}

				@Override
				public void onSuccess(Object t) {
					String content = t.toString();
					ZxnewsLog.d(TAG, "addSubscription onSuccess content = "+ content);
					SubSquareActivity.this.closeProgress();
					// Set before parsing, so any response reaching onSuccess, whatever its status,
					// makes the exit return RESULT_OK.
					SubSquareActivity.this.mHasModify = true;
					try {
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						if(status.equals("success")){
							SubSquareItemEntity tempItem = mItemList.get(position);
							// The flag is inverted in place so the row shows the new state without
							// reloading the list.
							tempItem.setIsSub(	tempItem.isSub() ? false : true);
							mItemAdapter.notifyDataSetChanged();
							
							// A success response must carry a score_status object; without it a
							// JSONException is thrown and only the data error toast appears.
							JSONObject tempObject = jsonObject.getJSONObject("score_status");
							if(tempObject.getString("status").equals("success")){
								Toast.makeText(SubSquareActivity.this, tempObject.getString("msg"), Toast.LENGTH_SHORT).show();
							}
						}
						
						// The server message is shown for every parsed status, so a success with a
						// successful score status shows two toasts.
						Global.showToast(SubSquareActivity.this, jsonObject.getString("msg"));
						
					} catch (JSONException e) {
						e.printStackTrace();
						Global.showToast(SubSquareActivity.this, "数据异常");
					}
				}


				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "addSubscription onFailure strMsg = "+ strMsg);
					Global.showToast(SubSquareActivity.this, "操作失败,请稍候再试!");
					// Closing the dialog here keeps it from staying open after a network error.
					SubSquareActivity.this.closeProgress();
				}
			});
		}
	}
	
	/**
	 * Same flow as addSubscription against the cancel endpoint; the response has no score part to
	 * handle.
	 */
	private void cancelSubscription(final int position) { 
		if(mUser != null){
			final SubSquareItemEntity item = mItemList.get(position);
			
			FinalHttp fh = new FinalHttp();
			String url = "http://subscription-backend.example/mobile/interface/cancel_subscribe/sn_id/" + item.getId() + "/userid/" + mUser.getUserId();
			ZxnewsLog.d(TAG, "cancelSubscription url = " + url);
			fh.get(url, new AjaxCallBack<Object>() {

				@Override
				public void onStart() {
					ZxnewsLog.d(TAG, "addSubscription onStart");
					
					SubSquareActivity.this.showProgressDialog(null, "退订中,请稍候...", false);
				}

				@Override
				public void onSuccess(Object t) {
					String content = t.toString();
					ZxnewsLog.d(TAG, "addSubscription onSuccess content = "+ content);
					SubSquareActivity.this.closeProgress();
					SubSquareActivity.this.mHasModify = true;
					
					try {
						JSONObject jsonObject = new JSONObject(content);
						String status = jsonObject.getString("status");
						if(status.equals("success")){
							SubSquareItemEntity tempItem = mItemList.get(position);
							// Inverting turns a subscribed row back to unsubscribed without a
							// reload.
							tempItem.setIsSub(	tempItem.isSub() ? false : true);
							mItemAdapter.notifyDataSetChanged();
						}
						
						Global.showToast(SubSquareActivity.this, jsonObject.getString("msg"));
						
					} catch (JSONException e) {
						e.printStackTrace();
						Global.showToast(SubSquareActivity.this, "数据异常");
					}
				}


				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					ZxnewsLog.d(TAG, "addSubscription onFailure strMsg = "+ strMsg);
					Global.showToast(SubSquareActivity.this, "操作失败,请稍候再试!");
					SubSquareActivity.this.closeProgress();
				}
			});
		}
	}
	
	/**
	 * Called from onCreate, the reload button and activity results; each successful call rebuilds
	 * every group and item from scratch.
	 */
	private void loadData() { 
		FinalHttp fh = new FinalHttp();
		String url = "http://subscription-backend.example/mobile/interface/subscribe_list" + "/types/" + "2/";
		// e.g. user id 7 gives ".../subscribe_list/types/2/userid/7"; without a user the URL ends
		// at "types/2/".
		url += (mUser == null) ? "" : "userid/"+mUser.getUserId();
		ZxnewsLog.d(TAG, "loadData url = " + url);
		fh.get(url, new AjaxCallBack<Object>() {

			@Override
			public void onStart() {
				ZxnewsLog.d(TAG, "loadData onStart");
				SubSquareActivity.this.showLoadingView();
			}
			
			@Override
			public void onSuccess(Object t) {
				String content = t.toString();
				ZxnewsLog.d(TAG, "loadData onSuccess content = "+ content);
				
				try {
					JSONObject jsonObject = new JSONObject(content);
					// If the body lacks a data array the exception fires before mGroupList is
					// cleared, so the previous groups stay on screen behind the fail view.
					JSONArray jsonArray = jsonObject.getJSONArray("data");

					mGroupList.clear();	//先清空再添加，否则有可能产生bug
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject tempObject = jsonArray.getJSONObject(i);
						SubSquareGroupEntity groupEntity = new SubSquareGroupEntity();
						groupEntity.setId(				tempObject.getInt("typeid"));
						groupEntity.setName(			tempObject.getString("typename"));

						JSONArray tempJsonArray = tempObject.getJSONArray("list");
						ArrayList<SubSquareItemEntity> tempItemList = new ArrayList<SubSquareItemEntity>();
						for(int j = 0; j < tempJsonArray.length(); j++){
							JSONObject itemObject = tempJsonArray.getJSONObject(j);
							SubSquareItemEntity itemEntity = new SubSquareItemEntity();
							itemEntity.setId(			itemObject.getInt("id"));
							itemEntity.setIconUrl(		itemObject.getString("iconurl"));
							// The subscriber count string is stored as the item's description.
							itemEntity.setDescription(	itemObject.getString("subscribe_number"));
							itemEntity.setName(			itemObject.getString("name"));
							ZxnewsLog.d(TAG, "loadData onSuccess name = "+ itemObject.getString("name"));
							itemEntity.setUrl(			itemObject.getString("url"));
							// Any value other than 1 counts as not subscribed.
							if(itemObject.getInt("is_subscribe") == 1){
								itemEntity.setIsSub(true);
							}else{
								itemEntity.setIsSub(false);
							}

							tempItemList.add(itemEntity);
						}
						groupEntity.setSubSquareItemList(tempItemList);
						mGroupList.add(groupEntity);
					}

					// Reached only after every group and item parsed.
					updateViews();
				}catch(JSONException e){
					e.printStackTrace();
					Global.showToast(SubSquareActivity.this, "数据异常");
					showLoadFailView();
				}
				
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				ZxnewsLog.d(TAG, "loadData onFailure strMsg = "+ strMsg);
				showLoadFailView();
			}
		});
	}
	
	private void updateViews() {
		mGroupAdapter.setSelectPosition(0); // 重新加载后列表显示第一个分类
		mGroupAdapter.notifyDataSetChanged();
		
		// With no groups no item adapter is assigned, so the item list keeps its previous adapter,
		// or none on the first load.
		if(mGroupList.size() > 0){
			mItemList = mGroupList.get(0).getSubSquareItemList();
			// A new adapter is needed because mItemList now references a different list object
			// than the old adapter holds.
			mItemAdapter = new SubSquareItemListAdapter(this, mItemList);
			mItemAdapter.setOperationListener(mItemOperationListener);
			mItemListView.setAdapter(mItemAdapter);
		}
		
		showContentView();
	}
	
	/**
	 * position is the row in the group list, which matches the index into mGroupList.
	 */
	private AdapterView.OnItemClickListener mGroupItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			mGroupAdapter.setSelectPosition(position);
			mGroupAdapter.notifyDataSetChanged();
			
			if(mGroupList.size() > 0){
				mItemList = mGroupList.get(position).getSubSquareItemList();
				mItemAdapter = new SubSquareItemListAdapter(SubSquareActivity.this, mItemList);
				mItemAdapter.setOperationListener(mItemOperationListener);
				mItemListView.setAdapter(mItemAdapter);
			}
		}
		
	};
	
	private AdapterView.OnItemClickListener mItemItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {
			// position refers to the selected group's items, since mItemList is swapped on each
			// group click.
			SubSquareItemEntity item = mItemList.get(position);
			
			/*跳转到Detail界面*/
			Intent intent = new Intent();
			intent.setClass(SubSquareActivity.this, SubDetailActivity.class);	
			ZxnewsLog.d(TAG, "In OnItemClickListener and group id = "+item.getId());
			intent.putExtra("id", item.getId());
			// The detail screen returning RESULT_OK under MODIFY_REQUEST makes onActivityResult
			// reload the list.
			startActivityForResult(intent, SubDetailActivity.MODIFY_REQUEST);
			
		}
		
	};
	
	/**
	 * Invoked by the item adapter when a row's subscribe button is pressed; position is the row
	 * index in mItemList.
	 */
	private SubSquareItemListAdapter.OnSubSquareItemOperationListener mItemOperationListener = 
			new SubSquareItemListAdapter.OnSubSquareItemOperationListener() {

		@Override
		public void onOperationClick(int position) {
			if(mUser == null){
				Global.showToast(SubSquareActivity.this, getResources().getString(R.string.pls_login_first));
				
				Intent intent = new Intent();
				intent.setClass(SubSquareActivity.this, LoginActivity.class);
				// 5000 is the request code matched in onActivityResult to refresh mUser and reload
				// after login.
				startActivityForResult(intent, 5000);
			}else{
				SubSquareItemEntity item = mItemList.get(position);
				if(item.isSub()){	//已经订阅,可退订操作
					cancelSubscription(position);
				}else{	//未订阅,可网络订阅
					addSubscription(position);
				}
			}
			
		}
		
	};

	/**
	 * Retries the full list load after a failure.
	 */
	@Override
	public void onReloadButtonClick() {
		loadData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		// Any other result code is ignored, so backing out of login or an unchanged detail screen
		// triggers no reload.
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case SubDetailActivity.MODIFY_REQUEST:
				// Passes the detail screen's change on, so this screen also reports RESULT_OK to
				// its own caller.
				mHasModify = true;
				loadData();
				break;
				
			case 5000:
				mUser = MyApplication.getInstance().getCurrentUser();
				loadData(); // 登录后重新加载，显示已订阅的状态
				break;
			}
		}
	}
	
	
	@Override
	public void onTitleLeftButtonClick() {
		// The caller receives RESULT_OK only if something changed; otherwise the result stays at
		// the activity default.
		if(mHasModify){
			setResult(RESULT_OK);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// Hardware back uses the same path as the title button, so the result is set the same way
		// on either exit.
		onTitleLeftButtonClick();
	}
}
