/*
 * Shows a grid of top-level classes and lets the user either search by keyword or tap a class to
 * open a class tree in CodeClassTreeActivity. The grid load and both lookups go to the server when
 * the network is up. Otherwise they go to a local database through ClassTree or ProductService,
 * and the local result is passed as a JSON string to onDataLoaded. The requestType field is the
 * shared state that tells onDataLoaded whether a result fills the grid ("levelOne") or opens the
 * tree ("classTree"), so each caller sets it before issuing its request.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClassLevelAdapter;
import unnamed.ClassTree;
import unnamed.DmecDbHelper;
import unnamed.ProductService;
import unnamed.RequestTask;

public class LevelOneActivity extends BaseActivity{
	/**
	 * Holds "levelOne" or "classTree"; onDataLoaded treats any value other than "levelOne" as a
	 * tree result.
	 */
	private String requestType="levelOne";
	private ImageView backButton,navButton,searchButton;
	private EditText searchInput;
	private GridView classGrid;
	private ClassLevelAdapter classAdapter;
	private ArrayList<HashMap<String, Object>> classList=new ArrayList<HashMap<String,Object>>();
	@Override
	protected void initViews() {
		setContentView(R.layout.page_class_level_one);
		// Keeps the soft keyboard hidden on entry even though the page has a search field focused
		// by default.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		backButton=(ImageView)findViewById(R.id.iv_back);
		navButton=(ImageView)findViewById(R.id.iv_nav);
		navButton.setVisibility(View.GONE);
		
		searchInput=(EditText)findViewById(R.id.et_product_search_input);
		searchButton=(ImageView)findViewById(R.id.iv_product_search_ok);
		
		classGrid=(GridView)findViewById(R.id.gv_fragment_product);
		
		// fileUrl must be read before the adapter is built, because the adapter receives it at
		// construction.
		fileUrl=getResources().getString(R.string.file_url);
		classAdapter=new ClassLevelAdapter(this, classList, R.layout.item_class_level_one, fileUrl);
		classGrid.setAdapter(classAdapter);
		
		showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), LevelOneActivity.this);
	}

	@Override
	protected void initData() {
		// Reset here because a search or a grid tap leaves requestType set to "classTree".
		requestType="levelOne";
		if(isNetworkEnabled()){
			String url=getResources().getString(R.string.server_url)+getResources().getString(R.string.codeClassApp_search);
			RequestTask task=new RequestTask(LevelOneActivity.this, null, null, url);
			task.send();
		}else{
			if(DmecDbHelper.databaseExists()){
				ClassTree classTree=new ClassTree(this);
				// The local result is serialised and parsed again by onDataLoaded, so it must have
				// the server's shape: a "data" array of objects with code, item and picName.
				JSONObject result=classTree.getChildClasses(null);
				try {
					onDataLoaded(result.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				showToast(getResources().getString(R.string.string_tip_no_database));
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		clearImageCache();
	}

	@Override
	public void onDataLoaded(String jsonDataString) throws JSONException {
		// The TIME_OUT marker is not JSON, so it is checked before parsing, which would otherwise
		// throw JSONException.
		if("TIME_OUT".equals(jsonDataString)){
			showToast(getResources().getString(R.string.string_tip_server_time_out));
		}else{
			JSONObject json=new JSONObject(jsonDataString);
			// optJSONArray yields null when "data" is missing or not an array, and both branches
			// below treat that like an empty array.
			JSONArray classes=json.optJSONArray("data");
			if("levelOne".equals(requestType)){
				if(classes!=null && classes.length()>0){
					for(int i=0;i<classes.length();i++){
						HashMap<String, Object> classMap=new HashMap<String, Object>();
						// The server's "code" is stored under "id", which the grid click handler
						// reads back and sends as classCode.
						classMap.put("id", classes.getJSONObject(i).opt("code"));
						classMap.put("item", classes.getJSONObject(i).opt("item"));
						classMap.put("picName",classes.getJSONObject(i).opt("picName"));
						// Rows are appended rather than replacing the list, so a reply with 3
						// classes grows classList by 3.
						classList.add(classMap);
					}
					classAdapter.notifyDataSetChanged();
				}else{
					showToast(getResources().getString(R.string.fail_request));
				}
			}else{
				if(classes!=null && classes.length()>0){
					Intent intent = new Intent(LevelOneActivity.this,CodeClassTreeActivity.class);
					Bundle bundle=new Bundle();
					// The current search text is passed even when the tree was opened by a grid
					// tap, in which case it is whatever the field holds.
					bundle.putString("searchKey", searchInput.getText().toString());
					bundle.putString("data", classes.toString());
					bundle.putInt("defaultExpandLevel", 1);
					intent.putExtras(bundle);
					startActivity(intent);
				}else{
					showToast(getResources().getString(R.string.string_tip_no_product_under_class));
				}
			}
		}
		// Runs after both branches and after a timeout, but a JSONException from the parsing above
		// propagates before reaching it.
		dismissDialogs();
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity)null);
				// Set before sending so that onDataLoaded opens the tree instead of adding grid
				// rows.
				requestType="classTree";
				Map<String, String> params=new HashMap<String, String>();
				// The key is sent exactly as typed, without trimming.
				params.put("searchKey", searchInput.getText().toString());
				if(isNetworkEnabled()){
					String url=getResources().getString(R.string.server_url)+getResources().getString(R.string.productClassTreeApp_search);
					RequestTask task=new RequestTask(LevelOneActivity.this, null, params, url);
					task.send();
				}else{
					if(DmecDbHelper.databaseExists()){
						ProductService service=new ProductService(LevelOneActivity.this);
						JSONObject jsonObj=service.getProductTree(params);
						try {
							onDataLoaded(jsonObj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						showToast(LevelOneActivity.this.getResources().getString(R.string.string_tip_no_database));
						// Dismissed here because this branch never calls onDataLoaded, which is
						// where the dialog is otherwise closed.
						dismissDialogs();
					}
				}
			}
		});
		classGrid.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity)null);
				requestType="classTree";
				Map<String, String> params=new HashMap<String, String>();
				// position indexes classList directly, and "id" holds the class code stored from
				// the "code" field.
				params.put("classCode", classList.get(position).get("id").toString());
				if(isNetworkEnabled()){
					String url=getResources().getString(R.string.server_url)+getResources().getString(R.string.productClassTreeApp_search);
					RequestTask task=new RequestTask(LevelOneActivity.this, null, params, url);
					task.send();
				}else{
					if(DmecDbHelper.databaseExists()){
						ProductService service=new ProductService(LevelOneActivity.this);
						JSONObject jsonObj=service.getProductTree(params);
						try {
							onDataLoaded(jsonObj.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}else{
						showToast(LevelOneActivity.this.getResources().getString(R.string.string_tip_no_database));
						dismissDialogs();
					}
				}
			}
		});
	}

}
