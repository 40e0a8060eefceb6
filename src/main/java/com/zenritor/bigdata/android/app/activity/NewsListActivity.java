/*
 * Lists news rows read from the local data package, one page per loadNews call, into newsList,
 * which is the same list the NewsAdapter was built on. Each load uses the current list size as its
 * offset and the search box text as its filter, and onDataLoaded appends the page through
 * loadPagedList and ends the pull indicator. Pulling down or searching empties the list first, so
 * loading starts again at offset zero, while pulling up appends the next page. onResume loads only
 * while the list is empty, and tapping a row opens NewsDetailActivity with that row's "id".
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DmecDbHelper;
import unnamed.NewsAdapter;
import unnamed.NewsDao;

/**
 * 新闻列表界面。
 * List of the news interface      
 */

public class NewsListActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView backButton;
	private PullToRefreshListView listView;
	
	private EditText searchInput;
	private ImageView searchButton;
	
	/**
	 * The adapter holds this same list by reference, so the list is cleared in place rather than
	 * replaced.
	 */
	private List<JSONObject> newsList = new ArrayList<JSONObject>(); //查询新闻
	private NewsAdapter adapter;
	
	@Override
	protected void onResume() {
		super.onResume();
		// Loads only when the list is empty, so coming back from a detail screen keeps the rows
		// already loaded.
		if (newsList == null || newsList.size() <= 0) {
			loadNews();
		}
	}

	public void initImageLoader() {
		ImageLoaderConfiguration configuration = ImageLoaderConfiguration.createDefault(this);
		// imageLoader is inherited. This sets up the singleton ImageLoader with its default
		// configuration, and initData calls it.
		imageLoader = ImageLoader.getInstance();
		imageLoader.init(configuration);
	}

	@Override
	protected void initViews() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.news_list);
		backButton = (ImageView) findViewById(R.id.iv_back);
		listView = (PullToRefreshListView) findViewById(R.id.lv_news_list);
		searchInput = (EditText) findViewById(R.id.et_news_list_search_input);
		searchButton = (ImageView) findViewById(R.id.iv_news_list_search_ok);
		adapter = new NewsAdapter(this, newsList, R.layout.item_news, fileUrl);
		listView.setAdapter(adapter);
	}

	@Override
	protected void initListeners() {
		// 上拉、下拉刷新监听器
		// Pull down refresh listener
		setupPullToRefresh(listView);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing first makes loadNews compute an offset of 0, so the first page is read
				// again.
				newsList.clear();
				loadNews();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				loadNews();
			}
		});
		// 返回按钮
		// return button
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 搜索按钮
		// search button
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = 
						(InputMethodManager) NewsListActivity.this.getSystemService(
								Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),  
						InputMethodManager.HIDE_NOT_ALWAYS);
				// Clearing the list and notifying the adapter empties the shown list at once.
				// loadNews then queries from offset 0 with the new search text.
				resetNewsList();
				adapter.notifyDataSetChanged();
				loadNews();
			}
		});
		// 输入框点击监听器
		// Input box click listener
		searchInput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		// 列表项点击事件监听器
		// List item click event listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				openNewsDetail(position);
			}
		});
	}

	@Override
	public void onDataLoaded(String result) throws JSONException {
		loadPagedList(result, newsList, adapter, null);
		listView.onRefreshComplete();
	}

	@Override
	protected void initData() {
		initImageLoader();
	}
	
	public void resetNewsList() {
		if(newsList == null) {
			newsList = new ArrayList<JSONObject>();
		} else {
			newsList.clear();
		}
	}
	
	public void loadNews() {
		Map<String, String> params = new HashMap<String, String>();
		if(newsList!=null){
			// The offset is the number of rows already loaded: with 20 rows shown, the next query
			// starts at row 20.
			pageIndex = newsList.size();
		}else{
			pageIndex = 0;
		}
		
		// Without a data package there is nothing to list, and opening it would leave an empty dmec.db.
		if (!DmecDbHelper.databaseExists()) {
			showToast(getResources().getString(R.string.string_tip_no_database));
			listView.onRefreshComplete();
			return;
		}
		// The DAO is read on this thread and its JSON goes straight to onDataLoaded. Any exception
		// is only logged, and the list stays as it was.
		NewsDao newsDao = new NewsDao(this);
		try {
			String result = newsDao.getNewsJson(pageIndex, searchInput.getText().toString());
			onDataLoaded(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	public void openNewsDetail(int index) {
		String id = "";
		try {
			// List positions run one ahead of newsList, so position 1 reads element 0. If "id"
			// cannot be read, the detail screen opens with id as it was initialised.
			id = newsList.get(index - 1).getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(this, NewsDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", id);
		intent.putExtras(bundle);
		startActivity(intent); 
	}

	/********************************************* EVENT HANDLER **********************************************/

	@Override
	public void onClick(View v) {
		// Hides the soft keyboard using the window token of the view that currently has focus.
		InputMethodManager imm = 
			(InputMethodManager) this.getSystemService(
					Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				getCurrentFocus().getApplicationWindowToken(),  
				InputMethodManager.HIDE_NOT_ALWAYS);
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	
	
}
