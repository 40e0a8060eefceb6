/*
 * Lists the signed-in user's collected products in a pull-to-refresh list. It loads them page by
 * page from the server and deletes entries after a confirmation dialog. The inherited actionType
 * field tells onDataLoaded whether a reply answers a page load (SEARCH) or a delete (DELETE), and
 * loadCollections and deleteCollection set it before sending. collectionItems is the list handed
 * to the adapter: its size is the paging offset, pull-down clears it before reloading, and pull-up
 * appends to it. A delete remembers its row in pendingPosition, so the row is removed only after
 * the server reply passes handleResult.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshBase.OnRefreshListener2;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompanyPrefsStore;
import unnamed.ProductListAdapter;
import unnamed.RequestTask;

public class MyCollectionActivity extends BaseActivity {
	
	private PullToRefreshListView listView;
	private ImageView backButton;
	private TextView titleText;
	private ProductListAdapter collectionAdapter;
	private TextView countText;
	View headerView;
	/**
	 * Taken from loadPagedList on each page load and decremented once per successful delete.
	 */
	private int totalCount;
	private List<JSONObject> collectionItems;
	/**
	 * Index into collectionItems of the row awaiting delete confirmation, set by confirmDelete
	 * before the request is sent.
	 */
	private int pendingPosition;

	@Override
	public void initData() {
		fileUrl=getResources().getString(R.string.file_url);
		// userPrefs is loaded here because loadCollections reads the userId from it.
		userPrefs = getSharedPreferences(prefName, MODE_PRIVATE); 
		user = CompanyPrefsStore.loadUser(userPrefs);
		loadCollections();
	}

	@Override
	public void initListeners() {
		setupPullToRefresh(listView);
		listView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(isNetworkEnabled()){
					// Clearing first makes loadCollections compute an offset of 0, so the first
					// page is fetched again.
					collectionItems.clear();
					collectionAdapter.notifyDataSetChanged();
					loadCollections();
				}else{
					showToast(getResources().getString(R.string.no_network));
					listView.onRefreshComplete();
				}
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				if(isNetworkEnabled()){
					// Pull-up fetches the next page from the current size, so with 20 rows held it
					// sends posStart 20.
					loadCollections();
				}else{
					showToast(getResources().getString(R.string.no_network));
					listView.onRefreshComplete();
				}
			}});
		collectionAdapter.setOnDeleteListener(new ProductListAdapter.OnProductDeleteListener() {
			@Override
			public void onDelete(int pos) {
				// The adapter's pos is used unchanged as an index into collectionItems.
				confirmDelete(pos);
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				openProductDetail(position);
			}
		});
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		clearImageCache();
	}

	@Override
	protected void initViews() {
		// The list must exist before the adapter is created, because the adapter receives it at
		// construction.
		if(collectionItems==null){
			collectionItems=new ArrayList<JSONObject>();
		}
		setContentView(R.layout.personal_collection);
		headerView=LayoutInflater.from(this).inflate(R.layout.item_collection_product, null);
		listView=(PullToRefreshListView)findViewById(R.id.lv_collection_list);
		collectionAdapter=new ProductListAdapter(this, collectionItems, R.layout.item_product, fileUrl);
		listView.setAdapter(collectionAdapter);
		countText=(TextView)findViewById(R.id.tv_collection_count);
		backButton=(ImageView)findViewById(R.id.iv_back);
		titleText=(TextView)findViewById(R.id.tv_bar_title);
		titleText.setText("我的收藏目录");
		showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity)null);
	}
	
	@Override
	public void onDataLoaded(String value) throws JSONException {
		if("TIME_OUT".equals(value)){
			showToast(getResources().getString(R.string.string_tip_server_time_out));
			listView.onRefreshComplete();
		}else{
			if(BaseActivity.ACTIONTYPE.SEARCH==actionType){
				// loadPagedList fills collectionItems and the adapter from the reply, and its
				// return value is kept as the total count.
				totalCount = loadPagedList(value, collectionItems, collectionAdapter, null);
				countText.setText("共收藏了"+totalCount+"个产品");
			}else if(actionType==BaseActivity.ACTIONTYPE.DELETE){
				// The row is removed only when handleResult reports success for the delete reply.
				if(handleResult(value,"删除成功","删除失败")){
					collectionItems.remove(pendingPosition);
					// Pre-decrement so the label shows the new count, e.g. 12 becomes 11.
					countText.setText("共收藏了"+(--totalCount)+"个产品");
					collectionAdapter.notifyDataSetChanged();
				}
			}
			// Ends the pull-to-refresh animation for both page loads and deletes.
			listView.onRefreshComplete();
		}
		dismissDialogs();
	}

	public void loadCollections(){
		actionType=ACTIONTYPE.SEARCH;
		// -123 is the default returned when no userId has been saved, and it is treated as not
		// logged in.
		int userId = userPrefs.getInt("userId", -123);
		if((userId==-123)||(("").equals(userId))){ 
			showToast("用户未登录，请先登录!");
			startActivity(new Intent(MyCollectionActivity.this,LoginActivity.class));
			finish();
		}
		if(isNetworkEnabled()){
			Map<String, String> params=new HashMap<String, String>();
			if(collectionItems!=null){
				// The offset equals the number of rows already held, so pages continue where the
				// list ends.
				pageIndex=collectionItems.size();
			}else{
				pageIndex=0;
			}
			params.put("posStart", pageIndex+"");
			params.put("userId",userId+"");
			
			String url=getResources().getString(R.string.server_url)+getResources().getString(R.string.appUserCollect_search);
			RequestTask task=new RequestTask(MyCollectionActivity.this, null, params, url);
			task.send();
		}else{
			showTipById(R.string.string_tip_no_network);
			dismissDialogs();
		}
	}
	
	public void openProductDetail(int position){
		Intent intent = new Intent(MyCollectionActivity.this,ProductDetailActivity.class);
		Bundle bundle=new Bundle();
		// Stays -1 if the row lacks an integer compId, and the detail page is still opened with
		// that value.
		int id = -1;
		try {
			//列表位置包含下拉刷新的头部
			id = collectionItems.get(position-1).getInt("compId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		bundle.putString("source", "collection");
		bundle.putInt("compId", id);
		intent.putExtras(bundle);
		startActivity(intent);
	}
	
	public void deleteCollection(int position) throws JSONException {
		if(isNetworkEnabled()){
			actionType=ACTIONTYPE.DELETE;
			// getString throws JSONException when "collectId" is absent, and confirmDelete catches
			// it.
			String collectId=collectionItems.get(position).getString("collectId");
			Map<String, String> params=new HashMap<String, String>();
			params.put("collectId", collectId);

			String url=getResources().getString(R.string.server_url)+getResources().getString(R.string.appUserCollect_delete);
			RequestTask task=new RequestTask(MyCollectionActivity.this, null, params, url);
			task.send();
		}else{
			showTipById(R.string.string_tip_no_network);
			// Dismissed here because no reply will reach onDataLoaded to close the dialog.
			dismissDialogs();
		}
	}

	public void confirmDelete(final int position) {
		new AlertDialog.Builder(this)
		.setTitle(R.string.tip)
		.setMessage("确定删除?")
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity)null);
					// Recorded before sending so that onDataLoaded removes the same row once the
					// delete is confirmed.
					pendingPosition=position;
					deleteCollection(position);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		})
		.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}
}
