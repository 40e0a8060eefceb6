/*
 * Shows a paged news list with pull-to-refresh, and opens a detail screen for the tapped item. The
 * view, list, adapter and listeners are built once. After that, any cached first page is shown,
 * and if there is none and the device is online, the first page is fetched. Every load goes
 * through loadNews, which sends the current item count as the posStart offset. onDataLoaded
 * appends each result to newsList and caches only the first page. newsList backs the adapter and
 * also sets the paging offset, so clearing it restarts paging at zero.
 */
package com.zenritor.bigdata.android.app.fragment;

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
import com.zenritor.bigdata.android.app.activity.NewsDetailActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DiskCache;
import unnamed.NewsAdapter;
import unnamed.RequestTask;

/**
 * 新闻中心的fragment类
 */
public class HomeNewsFragment extends BaseFragment {

    /**
     * Kept across onCreateView calls, so the layout, list and listeners are built only once and
     * later calls return the same view.
     */
    private View rootView;

    private PullToRefreshListView listView;    //PullToRefresh控件
    /**
     * Handed to the adapter. Its size is also the offset for the next load.
     */
    private List<JSONObject> newsList;
    private NewsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == rootView) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.fragment_home_fragment_news, container, false);
            cacheName = getActivity().getResources().getString(R.string.file_url);
            initNewsList();
            initAdapter();
            initListeners();

            // The server URL plus the news search path serves as the cache key read below, and it
            // is passed to every RequestTask.
            cacheKey = getResources().getString(R.string.server_url);
            cacheKey += getResources().getString(R.string.appNewsApp_search);
            imageCache = DiskCache.getInstance(getActivity());
            bitmapManager.setImageCache(imageCache);
            String data = getFromCache(cacheKey);
            // With cached content, the list is filled from the cache and no request is sent. If
            // that content fails to parse, onCacheMissed is called instead.
            if (null != data && !"".equals(data)) {
                try {
                    onDataLoaded(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    onCacheMissed();
                }
            } else {
                // When offline with no cache, the list stays empty and a tip is shown.
                // onHiddenChanged tries again the next time the fragment is shown.
                if (!isOnline()) {
                    showTip("无网络连接，请连接网络后刷新");
                } else {
                    showLoadingDialog("", "正在加载数据...");
                    loadNews();
                }
            }


        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Loads only when the fragment becomes visible with an empty list, so a tab that already
        // has items keeps them.
        if (!hidden && (null == newsList || (null != newsList && newsList.size() <= 0))) {
            loadNews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        initImageLoader();
    }


    /**
     * initiate newsList
     */
    public void initNewsList() {
        if (null == newsList) {
            newsList = new ArrayList<>();
        }
    }

    /**
     * initiate adapter
     */
    public void initAdapter() {
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lv_fragment_home_news);
        adapter = new NewsAdapter(getActivity(), newsList, R.layout.item_news, cacheName);
        listView.setAdapter(adapter);
    }

    /**
     * initiate listeners
     * click listener
     * refresh listener
     */
    public void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNewsDetail(position);
            }
        });

        //pullRefresh监听器
        setupPullToRefresh(listView);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    // Clearing first makes loadNews compute an offset of 0, so pulling down
                    // replaces the list with the first page.
                    newsList.clear();
                    adapter.notifyDataSetChanged();
                    loadNews();
                } else {
                    showTip(getResources().getString(R.string.no_network));
                    // No reply will arrive to end the refresh, so the pull indicator is stopped
                    // here.
                    listView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    // Appends the next page. With 20 items loaded, posStart is "20".
                    loadNews();
                } else {
                    showTip(getResources().getString(R.string.no_network));
                    listView.onRefreshComplete();
                }
            }
        });
    }

    /**
     * when response back in success status
     */
    @Override
    public void onDataLoaded(String content) throws JSONException {
        // Ended first, so a reply that fails to parse (a time-out) ends the refresh too.
        listView.onRefreshComplete();
        loadPagedList(content, newsList, adapter, null);
        // The first page is written to the cache, including the cached content itself when it is
        // re-rendered at startup. A later page leaves it in place.
        if (pageIndex == 0) {
            saveCacheData(content);
        }
    }

    /**
     * get newsList from server
     */
    public void loadNews() {
        if (null != newsList) {
            // The offset counts items, not pages, so pageIndex == 0 means the first page.
            pageIndex = newsList.size();
        } else {
            pageIndex = 0;
        }
        // When offline, nothing is sent and no tip is shown here. The pull handlers check
        // connectivity themselves before calling.
        if (isOnline()) {
            Map<String, String> params = new HashMap<>();
            params.put("posStart", pageIndex + "");
            new RequestTask(null, this, params, cacheKey).send();
        }
    }

    /**
     * to News Detail Page
     */
    public void openNewsDetail(int position) {
        String id = "";
        try {
            // Subtracting one maps list position 1 to newsList index 0. If the item has no id, the
            // detail screen still opens, with an empty id.
            id = newsList.get(position - 1).getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(getActivity(), NewsDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        intent.putExtras(bundle);
        startActivity(intent);
    }
}
