/*
 * Shows a paged list of new products with pull-to-refresh. Items come from the server when online
 * and from a local database when offline. The view is set up once; a cached first page is shown,
 * and when online the items after it are requested. loadProducts picks the source: a RequestTask
 * when online, LoadContentTask when offline and the database exists, and otherwise a tip.
 * onDataLoaded appends results to productList and decides whether to rewrite the cache.
 * productList's size is the paging offset throughout, so clearing it restarts from the first page.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.ProductDetailActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.DiskCache;
import unnamed.DmecDbHelper;
import unnamed.ProductAdapter;
import unnamed.ProductService;
import unnamed.RequestTask;

/**
 * 新品推荐Fragment
 */
public class HomeProductFragment extends BaseFragment {

    /**
     * Built once and reused, so later onCreateView calls skip setup and loading.
     */
    private View rootView;

    private PullToRefreshListView listView;
    /**
     * Shared with the adapter. Its size is the posStart offset for the next load.
     */
    private List<JSONObject> productList;
    private ProductAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == rootView) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.fragment_home_fragment_product, container, false);

            cacheName = getActivity().getResources().getString(R.string.file_url);
            initProductList();
            initAdapter();
            initListeners();

            // The server URL plus the new-product search path, used as the cache key and passed
            // with each RequestTask.
            cacheKey = getResources().getString(R.string.server_url);
            cacheKey += getResources().getString(R.string.newProductApp_search);
            imageCache = DiskCache.getInstance(getActivity());
            bitmapManager.setImageCache(imageCache);
            String data = getFromCache(cacheKey);
            if (null != data && !"".equals(data)) {
                try {
                    onDataLoaded(data);
                    // The cached items already fill productList, so this request's offset is their
                    // count and it fetches the items that follow. When offline, only the cache is
                    // shown.
                    if (isOnline()) {
                        loadProducts();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onCacheMissed();
                }
            } else {
                // With no cache, loadProducts itself chooses the server, the database or a
                // no-database tip.
                loadProducts();
            }
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Loads only when the fragment becomes visible with an empty list. A list that already has
        // items is left as it is.
        if (!hidden && (null == productList || (null != productList && productList.size() <= 0))) {
            loadProducts();
        }
    }

    /**
     * Applies the same empty check as onHiddenChanged, for callers that don't go through a
     * visibility change.
     */
    public void checkEmptyAndLoad() {
        if (null == productList || (null != productList && productList.size() <= 0)) {
            loadProducts();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        initImageLoader();
    }

    /**
     * initiate productList
     */
    public void initProductList() {
        if (null == productList) {
            productList = new ArrayList<>();
        }
    }

    /**
     * initiate adapter
     */
    public void initAdapter() {
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lv_fragment_home_product);
        adapter = new ProductAdapter(getActivity(), productList, R.layout.item_product, cacheName);
        listView.setAdapter(adapter);
    }


    /**
     * 初始化事件监听器
     * 项目的监听：打开详情页面
     * pullToRefresh刷新监听：下拉刷新和上拉刷新
     */
    public void initListeners() {
        //项目单击事件，打开项目详情页面
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Details open only when a source for them is available: either the network or the
                // local database.
                if (isOnline() || DmecDbHelper.databaseExists()) {
                    openProductDetail(position);
                } else {
                    showTip(getResources().getString(R.string.string_tip_no_database));
                }
            }
        });

        //刷新
        setupPullToRefresh(listView);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing first resets the offset to 0, so pulling down reloads from the first
                // page. With no network and no local database nothing reloads, so the list stays.
                if (isOnline() || DmecDbHelper.databaseExists()) {
                    productList.clear();
                    adapter.notifyDataSetChanged();
                }
                loadProducts();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // No connectivity check is needed here, because loadProducts handles the offline
                // case, including ending the refresh when there is no database.
                loadProducts();
            }
        });
    }


    /**
     * when data loaded successfully
     */
    @Override
    public void onDataLoaded(String content) throws JSONException {
        // Ended first, so a reply that fails to parse (a time-out) ends the refresh too.
        listView.onRefreshComplete();
        loadPagedList(content, productList, adapter, null);
        // The content is parsed again to inspect its data array. A reply without a "data" array
        // throws JSONException, and for cached content onCreateView turns that into onCacheMissed.
        JSONObject jsonObject = new JSONObject(content);
        JSONArray jsonArray = jsonObject.getJSONArray("data");
        // The cache is written only for a non-empty first page received while online. Later pages,
        // empty pages and offline database results leave the previous cache in place.
        if (null != jsonArray && jsonArray.length() > 0 && isOnline() && pageIndex == 0) {
            saveCacheData(content);
        }
    }

    public void loadProducts() {
        if (null != productList) {
            // The offset counts items, not pages. After two pages of 10, pageIndex is 20, and 0
            // means the first page.
            pageIndex = productList.size();
        } else {
            pageIndex = 0;
        }
        Map<String, String> params = new HashMap<>();
        params.put("posStart", pageIndex + "");
        if (isOnline()) {
            new RequestTask(null, this, params, cacheKey).send();
        } else {
            if (DmecDbHelper.databaseExists()) {
                new LoadContentTask().execute();
            } else {
                showTip(getResources().getString(R.string.string_tip_no_database));
                // No load will run to finish the pull, so the indicator is stopped here.
                listView.onRefreshComplete();
            }
        }
    }

    @Override
    protected String getContent() {
        // Offline source: reads the page at offset pageIndex, AppConstants.pageSize items long,
        // with an empty first argument, and returns it as JSON text.
        ProductService appService = new ProductService(getActivity());
        JSONObject jsonObject = null;
        try {
            jsonObject = appService.getProductPage("", pageIndex, AppConstants.pageSize);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.v("离线端渲染数据失败--新品推荐", e.getMessage());
        }

        return jsonObject.toString();
    }


    /**
     * to Product Detail Page
     */
    public void openProductDetail(int position) {
        Intent intent = new Intent(getContext(), ProductDetailActivity.class);

        Bundle bundle = new Bundle();
        int compId = -1;
        try {
            // List position 1 maps to productList index 0. If compId is missing, -1 is sent to the
            // detail screen.
            compId = productList.get(position - 1).getInt("compId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        bundle.putString("source", "productList");
        bundle.putInt("compId", compId);

        intent.putExtras(bundle);
        startActivity(intent);
    }
}
