/*
 * Searches farms page by page and shows the results in a pull-to-refresh list, with tabs that
 * filter by farm type. Each request sends the user id, a search type taken from the selected tab,
 * the input text, the offset posStart and the page size. A new search, a tab change or a pull-down
 * clears farmList and sets posStart back to 0; a pull-up advances posStart by one page and
 * requests the next records. onDataLoaded passes each response to loadPagedList together with
 * farmList and the adapter, then switches between the list and the "no data" view. A static
 * instance field points to the live activity between onCreate and onDestroy.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FarmSearchAdapter;
import unnamed.RequestTask;

/**
 * 养殖场搜索
 */
public class FarmSearchActivity extends BaseActivity {

    private Intent intent;
    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while the activity exists.
     */
    public static FarmSearchActivity instance = null;

    // -- 主页面 --
    private TextView titleText;             // 标题栏文本
    private ImageView backButton;           // 返回按钮
    private EditText searchInput;          // 搜索输入框
    private ImageView searchButton;           // 搜索按钮
    private TabLayout tabLayout;                // 标签页
    private LinearLayout listContainer; // 列表容器
    private PullToRefreshListView listView;    // 养殖场列表
    private List<JSONObject> farmList;         // 养殖场数据
    private FarmSearchAdapter adapter;         // 列表适配器
    private LinearLayout noDataLayout;          // 无信息容器

    /**
     * Offset of the first record requested. It goes 0, 30, 60… as the user pulls up, and resets to
     * 0 for any new search.
     */
    private Integer posStart = 0;
    private Integer pageSize = 30;
    private String keyword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    @Override
    protected void initViews() {
        intent = getIntent();
        setContentView(R.layout.page_farm_search);

        // -- 标题栏
        backButton = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_bar_title);

        searchButton = (ImageView) findViewById(R.id.iv_farm_search_button);
        tabLayout = (TabLayout) findViewById(R.id.tl_farm_search);
        searchInput = (EditText) findViewById(R.id.et_farm_search_input);
        listContainer = (LinearLayout) findViewById(R.id.ll_farm_search_list);
        listView = (PullToRefreshListView) findViewById(R.id.lv_farm_search_list);
        noDataLayout = (LinearLayout) findViewById(R.id.ll_farm_search_no_datas);
    }

    @Override
    protected void initData() {
        titleText.setText("养殖场搜索");

        // The text searched on arrival; it is shown in the input field, and the first request uses
        // the "all" type whatever tab is selected.
        String searchKey = intent.getStringExtra("input");

        // 设置输入框不可编辑
        searchInput.setText(searchKey);
        // The field starts read-only and becomes editable only when tapped, so the keyboard does
        // not open on arrival.
        searchInput.setFocusable(false);
        searchInput.setFocusableInTouchMode(false);

        farmList = new ArrayList<JSONObject>();
        keyword = "";
        requestFarms("btn_searchAll", searchKey);
        adapter = new FarmSearchAdapter(FarmSearchActivity.this, farmList, R.layout.item_my_farm_search);
        listView.setAdapter(adapter);
    }

    @Override
    protected void initListeners() {
        // 列表滑动
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // A pull-down starts over from offset 0 with the current tab and text; without a
                // network it only stops the refresh animation.
                if (isNetworkEnabled()) {
                    farmList.clear();
                    posStart = 0;
                    requestFarms(
                            getSearchType(),
                            searchInput.getText().toString());
                } else {
                    showToast(getResources().getString(
                            R.string.no_network));
                    listView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isNetworkEnabled()) {
                    // After the first page, posStart goes from 0 to 30, so the next request asks
                    // for records 30 to 59.
                    posStart = posStart + pageSize;
                    requestFarms(
                            getSearchType(),
                            searchInput.getText().toString());
                } else {
                    showToast(getResources().getString(R.string.no_network));
                    listView.onRefreshComplete();
                }
            }
        });
        // 点击输入框，使其可编辑
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping makes the field editable, focuses it and places the cursor at the end of
                // the text.
                searchInput.setFocusable(true);
                searchInput.setFocusableInTouchMode(true);
                searchInput.requestFocus();
                searchInput.setSelection(searchInput.getText().length());
            }
        });
        // 返回上页
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searching makes the field read-only again and hides the keyboard before the list
                // is reset.
                searchInput.setFocusable(false);
                searchInput.setFocusableInTouchMode(false);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0); // 隐藏键盘
                farmList.clear();
                posStart = 0;
                requestFarms(getSearchType(), searchInput.getText().toString());
            }
        });
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Changing tabs reruns the search from offset 0 with the new tab's type;
                // reselecting the same tab does nothing.
                farmList.clear();
                posStart = 0;
                requestFarms(getSearchType(), searchInput.getText().toString());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    // 返回上页
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * 获取养殖场
     */
    public void requestFarms(String searchType, String searchContent) {
        showProgressDialog("温氏智能养殖平台",
                "正在获取数据...");
        User user = loadUser();
        String url = getString(R.string.url_app_server);
        url += getString(R.string.url_app_farm_search);
        Map<String, String> params = new HashMap<>();
        params.put("userId", user.getUserId().toString());
        params.put("searchType", searchType);
        params.put("farmInfo", searchContent);
        // posStart and count together page the results on the server.
        params.put("posStart", posStart.toString());
        params.put("count", pageSize.toString());
        new RequestTask(FarmSearchActivity.this, null, params, url).send();
    }

    @Override
    public void onDataLoaded(String result) throws JSONException {
        // The time-out marker is no JSON: it is told, and the refresh and dialog end.
        if ("TIME_OUT".equals(result)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            listView.onRefreshComplete();
            dismissDialogs();
            return;
        }
        JSONObject json = new JSONObject(result);
        // 获取数据失败
        if ("false".equals(json.optString("success"))) {
            showToast(json.optString("msg"));
            listView.onRefreshComplete();
            dismissDialogs();
        }
        // 获取数据成功
        else {
            // The response is handed over as a string together with the list and adapter; the
            // check below then reads "data" again.
            loadPagedList(json.toString(), farmList, adapter, "data");
            // getJSONArray throws when "data" is absent. The list stays visible if this page or
            // any earlier one had rows, so an empty page reached by pulling up still leaves the
            // previous 30 farms on screen.
            if (json.getJSONArray("data").length() > 0 || farmList.size() > 0) {
                listContainer.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                listView.onRefreshComplete();
            } else {
                listContainer.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                listView.onRefreshComplete();
            }

            dismissDialogs();
        }
    }

    /**
     * Each call creates a new dialog and replaces loadingDialog, so only the latest one can be
     * cancelled.
     */
    public void showProgressDialog(String title, String message) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(message);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * 关闭加载框
     */
    @Override
    public void dismissDialogs() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * 根据选中的标签页获取搜索类型
     */
    public String getSearchType() {
        // Maps the label of the selected tab to a search type, so "养猪场" gives
        // "btn_searchRaisePig". Any label not listed gives an empty type.
        String tabText = (String) tabLayout.getTabAt(tabLayout.getSelectedTabPosition()).getText();
        String searchType = "";
        switch (tabText) {
            case "全部":
                searchType = "btn_searchAll";
                break;
            case "孵化场":
                searchType = "btn_searchHatchery";
                break;
            case "养猪场":
                searchType = "btn_searchRaisePig";
                break;
            case "种猪场":
                searchType = "btn_searchBoarPig";
                break;
            case "养鸡场":
                searchType = "btn_searchRaiseChicken";
                break;
            case "种鸡场":
                searchType = "btn_searchBoarChicken";
                break;
        }
        return searchType;
    }
}
