/*
 * Shows the home page's first-level product classes in a pull-to-refresh list and opens a class
 * tree when a row is tapped. onCreateView builds the view once, shows a cached first-page response
 * if one exists, and then reloads from the server when online. loadClasses and the item-click
 * handler both send their results to onDataLoaded, and the loadLevel field decides how it reads
 * them: "levelOne" appends a page to classList, and any other value launches CodeClassTreeActivity
 * with the returned tree. Offline, data comes from the local database, and only when that database
 * exists.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.CodeClassTreeActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ClassTree;
import unnamed.CompanyPrefsStore;
import unnamed.DiskCache;
import unnamed.DmecDbHelper;
import unnamed.HomeClassAdapter;
import unnamed.ProductService;
import unnamed.RequestTask;

/**
 * 首页 - 产品分类
 *
 */
public class HomeClassFragment extends BaseFragment {
	private View rootView;
	private PullToRefreshListView listView;
	private List<JSONObject> classList;
	private HomeClassAdapter classAdapter;
	/**
	 * Mode flag read by onDataLoaded. The click handler sets it to "classTree" before asking for a
	 * tree, and every loadClasses call resets it to "levelOne", so a reply is handled under
	 * whichever mode was set last.
	 */
	private String loadLevel = "levelOne";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is kept between calls, so this whole setup runs only on the first call and
		// later calls return the same view.
		if (rootView == null) {
			super.onCreateView(inflater, container, savedInstanceState);
			rootView = inflater.inflate(R.layout.fragment_home_fragment_class, container, false);

            cacheName = getActivity().getResources().getString(R.string.file_url);
            prefs = getActivity().getSharedPreferences(prefName, Activity.MODE_PRIVATE);
            user = CompanyPrefsStore.loadUser(prefs);
            // imageCache must be set before the cache read below and before it is handed to
            // bitmapManager.
            imageCache = DiskCache.getInstance(getActivity()); //获取磁盘本地缓存实例
            dataManager.loadUserFrom(prefs);
            bitmapManager.setImageCache(imageCache);
			 /* 分类 */
			initClassList();
			initListView();
			setListeners();

            /* 校准缓存KEY */
            Map<String, String> map = new HashMap<>();
            map.put("posStart", pageIndex+"");
            cacheKey = getResources().getString(R.string.server_url)+ getResources().getString(R.string.codeClassIndexApp_search);
            // The key is the class-search URL plus its posStart query, and the cached response is
            // looked up under this key on the next line.
            cacheKey = buildQueryUrl(cacheKey, map);
            String classStr = imageCache.getString(cacheKey);//尝试从缓存获取数据
            if (classStr != null && !"".equals(classStr)) {
                try {
                    // The cached page is drawn at once. When online, the list is then emptied, so
                    // loadClasses computes pageIndex 0 and fetches a fresh first page.
                    onDataLoaded(classStr);
                    if (isOnline()) {
                        clearClassList();
                        loadClasses();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // With no cache the list is already empty. Offline with no database, loadClasses
                // only shows a tip.
                clearClassList();
                loadClasses();
            }
		}

		return rootView;
	}

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A retry runs when the tab becomes visible with an empty list, for example after a failed
        // first load; a null list is left alone here.
        if (!hidden && classList != null && classList.size() <= 0) {
            loadClasses();
        }
    }

    /**
     * HomeFragment calls this when the class tab is tapped. A null list is also covered, because
     * loadClasses falls back to pageIndex 0.
     */
    public void reloadIfEmpty() {
        if (classList == null || (classList != null && classList.size() <= 0)) {
            loadClasses();
        }
    }

    public void clearClassList() {
        if (classList != null) {
            classList.clear();
            classAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Both the memory and disk caches of imageLoader are cleared when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
        }
    }

	public void initClassList() {
		if (classList == null) {
			classList = new ArrayList<>();
		}
	}

	public void initListView() {
		listView = (PullToRefreshListView) rootView.findViewById(R.id.lv_fragment_home_class);
		classAdapter = new HomeClassAdapter(getActivity(), classList,
				R.layout.item_class_home, cacheName);
		listView.setAdapter(classAdapter);
	}

    public void setListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data));
                try {
                    loadLevel = "classTree";
                    Map<String, String> params = new HashMap<>();
                    // Subtracts one for the header row that the pull-to-refresh list places at
                    // position 0, so tapping the first class (position 1) reads classList.get(0).
                    params.put("classCode", classList.get(position - 1).get("code").toString());

                    if (isOnline()) {
                        String url = getResources().getString(R.string.server_url) + getResources().getString(R.string.productClassTreeApp_search);
                        RequestTask task = new RequestTask(null, HomeClassFragment.this, params, url);
                        task.send();
                    } else {
                        // The offline path looks the tree up synchronously from the local database
                        // and feeds it through the same onDataLoaded branch as a server reply.
                        if (DmecDbHelper.databaseExists()) {
                            JSONObject jsonObject = new ProductService(getActivity()).getProductTree(params);

                            try {
                                onDataLoaded(jsonObject.toString());

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            showTip(getResources().getString(R.string.string_tip_no_database));
                            // No onDataLoaded call follows here, so the loading dialog has to be
                            // closed on this path.
                            dismissLoadingDialog();
                        }
                    }
                } catch (JSONException e) {
					e.printStackTrace();
                }
            }
        });

		// 下拉刷新
		listView.setMode(PullToRefreshBase.Mode.PULL_DOWN_TO_REFRESH);

		// 设置刷新监听器
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing first makes loadClasses send posStart 0, so a refresh restarts from the
                // first page. With no network and no local database nothing reloads, so the list stays.
                if (isOnline() || DmecDbHelper.databaseExists()) {
                    clearClassList();
                }
                // This runs even offline with no database, where it only shows the no-database
                // tip.
                loadClasses();

                // 模拟延迟
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the refresh spinner after a fixed 1000 ms, whether or not the load
                        // has finished; a successful levelOne load also ends it in onDataLoaded.
                        listView.onRefreshComplete();
                    }

                }, 1000);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The mode allows only pull-down, so this ends any pull-up at once.
                listView.onRefreshComplete();
			}
		});
	}

    /**
     * The page offset is the number of rows already shown. With 20 classes loaded, posStart is 20
     * and the server is asked for the rows after them.
     */
    public void loadClasses() {
        loadLevel = "levelOne";

        if (classList != null) {
            pageIndex = classList.size();
        } else {
            pageIndex = 0;
        }

        if (isOnline()) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("posStart", pageIndex+"");

            String url = getResources().getString(R.string.server_url) + getResources().getString(R.string.codeClassIndexApp_search);
            RequestTask task = new RequestTask(null, HomeClassFragment.this, params, url);
            task.send();
        } else {
            if (DmecDbHelper.databaseExists()) {
                new LoadContentTask().execute();
            } else {
                showTip(getResources().getString(R.string.string_tip_no_database));
            }
        }
    }

    @Override
    protected String getContent() {
        // Offline content for the class list: every class from the local ClassTree, as a JSON
        // string.
        return new ClassTree(getActivity()).getAllClasses().toString();
    }

    @Override
	public void onDataLoaded(String responseBody) throws JSONException {
        // Only a response that arrives online while the list is empty is cached, so the cache
        // holds a first-page response. The time-out marker is no response to keep.
        if (responseBody != null && !"".equals(responseBody) && !"TIME_OUT".equals(responseBody) && classList.size() == 0 && isOnline()) {
            saveCacheData(responseBody);
        }

        JSONObject jsonObject = new JSONObject(responseBody);

        // optJSONArray gives null when "data" is missing or is not an array; both branches below
        // treat that like an empty array.
        JSONArray array = jsonObject.optJSONArray("data");

        if ("levelOne".equals(loadLevel)) {
            if (array != null && array.length() > 0) {
                // loadPagedList works on the same list and adapter that the ListView shows.
                loadPagedList(responseBody, classList, classAdapter, null);
                listView.onRefreshComplete();
            } else {
                showTip(getResources().getString(R.string.fail_request));
            }
        } else {
            if (array != null && array.length() > 0) {
                // Tree mode hands the whole "data" array to CodeClassTreeActivity as a string,
                // with defaultExpandLevel 1.
                Intent intent = new Intent(getActivity(), CodeClassTreeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("data", array.toString());
                bundle.putInt("defaultExpandLevel", 1);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                showTip("没有符合条件的产品");
            }
        }

		// Reached after both branches, so the dialog opened by an item click closes even when no
		// products match.
		dismissLoadingDialog();
	}
}
