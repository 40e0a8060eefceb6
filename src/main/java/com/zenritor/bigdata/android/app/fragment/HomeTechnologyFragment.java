/*
 * Shows a paged list of technical documents with pull-to-refresh, and opens the tapped document's
 * PDF. Items come from the server when online and from a local database when offline. The view is
 * set up once; a cached first page is shown and the items after it are requested when online, and
 * with no cache, loading starts at once. loadArticles chooses a RequestTask, LoadContentTask or a
 * no-database tip. getContent builds the offline page through ProductSearch, using
 * buildSearchParams. articleList feeds the adapter and gives the posStart offset, so clearing it
 * restarts paging at zero.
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
import com.zenritor.bigdata.android.app.activity.PDFViewActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.DiskCache;
import unnamed.DmecDbHelper;
import unnamed.ProductSearch;
import unnamed.RequestTask;
import unnamed.TechnologyAdapter;

public class HomeTechnologyFragment extends BaseFragment {

    /**
     * Built once and kept, so setup and loading happen only on the first onCreateView.
     */
    private View rootView;

    private PullToRefreshListView listView;
    /**
     * Shared with the adapter. Its size is the paging offset used by loadArticles and
     * buildSearchParams.
     */
    private List<JSONObject> articleList;

    private TechnologyAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (null == rootView) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.fragment_home_fragment_technology, container, false);
            cacheName = getActivity().getResources().getString(R.string.file_url);
            initArticleList();
            initAdapter();
            initListeners();

            // The server URL plus the article search path, used as both the cache key and the
            // request key.
            cacheKey = getResources().getString(R.string.server_url);
            cacheKey += getResources().getString(R.string.articleInfoApp_search);
            imageCache = DiskCache.getInstance(getActivity());
            bitmapManager.setImageCache(imageCache);
            String data = getFromCache(cacheKey);
            if (null != data && !"".equals(data)) {
                try {
                    onDataLoaded(data);
                    // The cached items already fill articleList, so this request starts at their
                    // count and fetches what follows.
                    if (isOnline()) {
                        loadArticles();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    onCacheMissed();
                }
            } else {
                // With no cache, loadArticles itself picks the server, the database or the
                // no-database tip.
                loadArticles();
            }
        }
        return rootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloads only when the fragment becomes visible with an empty list, so a filled list
        // keeps its items.
        if (!hidden && (null == articleList || (null != articleList && articleList.size() <= 0))) {
            loadArticles();
        }
    }

    /**
     * Applies the same empty check for callers that don't go through a visibility change.
     */
    public void checkEmptyAndLoad() {
        if (null == articleList || (null != articleList && articleList.size() <= 0)) {
            loadArticles();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        initImageLoader();
    }

    /**
     * initiate articleList
     */
    public void initArticleList() {
        if (null == articleList) {
            articleList = new ArrayList<>();
        }
    }

    /**
     * initiate adapter
     */
    public void initAdapter() {
        listView = (PullToRefreshListView) rootView.findViewById(R.id.lv_fragment_home_technology);
        adapter = new TechnologyAdapter(getActivity(), articleList, R.layout.item_technology);
        listView.setAdapter(adapter);
    }


    /**
     * 初始化事件监听器
     * pullToRefresh刷新监听：下拉刷新和上拉刷新
     * Item单击监听：查看PDF
     */
    public void initListeners() {
        //刷新
        setupPullToRefresh(listView);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clearing first resets the offset to 0, so pulling down reloads from the first
                // page. With no network and no local database nothing reloads, so the list stays.
                if (isOnline() || DmecDbHelper.databaseExists()) {
                    articleList.clear();
                    adapter.notifyDataSetChanged();
                }
                loadArticles();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // loadArticles handles the offline cases itself, so no connectivity check is
                // needed here.
                loadArticles();
            }
        });

        //项目单击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracting one maps list position 1 to item 0. optString returns an empty
                // string for a missing key, so both an absent path and a blank path show the tip.
                String articleUrl = ((JSONObject) adapter.getItem(position - 1)).optString("articlePath");
                if (articleUrl == null || articleUrl.equals("")) {
                    showTip("技术资料尚未上传！");
                } else {
                    String articleTitle = ((JSONObject) adapter.getItem(position - 1)).optString("articleTitle");
                    Intent intent = new Intent(getActivity(), PDFViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("articlePath", articleUrl);
                    bundle.putString("title", articleTitle);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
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
        loadPagedList(content, articleList, adapter, null);
        // Only the server's first page is cached. Offline database results and later pages would
        // otherwise replace it.
        if (isOnline() && pageIndex == 0) {
            // There is no non-empty check here, so an empty first page from the server also
            // replaces the cache.
            saveCacheData(content);
        }
    }

    public void loadArticles() {
        if (null != articleList) {
            // The offset counts items: with 30 loaded, posStart is "30", and 0 means the first
            // page.
            pageIndex = articleList.size();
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
        ProductSearch productSearch = new ProductSearch(getActivity());
        // Offline source: the page at offset pageIndex, AppConstants.pageSize items long, selected
        // by the parameters from buildSearchParams, returned as JSON text.
        JSONObject jsonObject = productSearch.searchProducts(buildSearchParams(), pageIndex, AppConstants.pageSize);
        return jsonObject.toString();
    }

    public HashMap<String, String> buildSearchParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("searchKey", "");
        //pageIndex
        params.put("posStart", articleList != null ? articleList.size() + "" : "" + 0);
        //类别-技术
        params.put("typeId", "14");
        return params;
    }
}
