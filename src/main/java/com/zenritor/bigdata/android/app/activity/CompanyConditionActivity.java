/*
 * Lists companies matching a keyword, a sort order and class and province filters, with more pages
 * loaded by pull-to-refresh. FilterModel holds the keyword, the selections, the sort state and the
 * results list, and CompanyListAdapter shows that same list, so clearing the results and reloading
 * is how the list restarts. loadCompanies sends the model's query parameters through a RequestTask
 * when online. Offline, it runs LoadContentTask if the local database exists, and getContent
 * answers the same query from CompanyInfo. onDataLoaded parses filter options, adds the page,
 * updates the count and redraws any open filter panel. filterMode records which panel is open and
 * drives both the tab styling and the checkbox callbacks.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CodeNode;
import unnamed.CompanyInfo;
import unnamed.CompanyListAdapter;
import unnamed.DmecDbHelper;
import unnamed.FilterModel;
import unnamed.RequestTask;
import unnamed.SortSpec;

/**
 * 页面-厂家列表
 */
public class CompanyConditionActivity extends BaseActivity implements View.OnClickListener {
    private ImageView backButton;
    private ImageView navButton;
    private EditText searchInput;
    private ImageView searchButton;

    private LinearLayout sortNameLayout;
    private ImageView sortNameIcon;
    private TextView sortNameText;
    private LinearLayout sortLocalLayout;
    private ImageView sortLocalIcon;
    private TextView sortLocalText;

    private LinearLayout categoryLayout;
    private TextView categoryText;
    private View categoryLine;
    private ImageView categoryArrow;
    private LinearLayout localLayout;
    private TextView localText;
    private View localLine;
    private ImageView localArrow;

    private TextView countText;
    private PullToRefreshListView listView;
    private CompanyListAdapter companyAdapter;

    private FrameLayout conditionPanel;
    private LinearLayout panelContent;
    private Button resetButton;
    private Button okButton;
    private LinearLayout maskLayout;

    /**
     * A new task is created for every online load; only the latest one is kept here.
     */
    private RequestTask searchTask;
    private String requestUrl;
    private FilterModel filterModel;
    /**
     * -1 means no filter panel is open, 0 the class panel and 1 the province panel; it picks which
     * options renderFilterItems draws and which selection a checkbox change updates.
     */
    private int filterMode = -1;

    @Override
    protected void initViews() {
        setContentView(R.layout.company_condition_page);
        backButton = (ImageView) findViewById(R.id.iv_back);
        navButton = (ImageView) findViewById(R.id.iv_nav);
        searchInput = (EditText) findViewById(R.id.et_company_search_input);
        searchButton = (ImageView) findViewById(R.id.iv_company_search_ok);
        navButton.setVisibility(View.GONE);

        okButton = (Button) findViewById(R.id.btn_company_condition_ok);
        resetButton = (Button) findViewById(R.id.btn_company_condition_reset);

        sortNameLayout = (LinearLayout) findViewById(R.id.ll_company_sort_name);
        sortNameIcon = (ImageView) findViewById(R.id.iv_company_sort_name);
        sortNameText = (TextView) findViewById(R.id.tv_company_sort_name);
        sortLocalLayout = (LinearLayout) findViewById(R.id.ll_company_sort_local);
        sortLocalIcon = (ImageView) findViewById(R.id.iv_company_sort_local);
        sortLocalText = (TextView) findViewById(R.id.tv_company_sort_local);

        categoryLayout = (LinearLayout) findViewById(R.id.ll_company_condition_category);
        categoryText = (TextView) findViewById(R.id.tv_company_condition_category);
        categoryLine = findViewById(R.id.v_company_condition_category);
        categoryArrow = (ImageView) findViewById(R.id.iv_company_condition_category);
        localLayout = (LinearLayout) findViewById(R.id.ll_company_condition_local);
        localText = (TextView) findViewById(R.id.tv_company_condition_local);
        localLine = findViewById(R.id.v_company_condition_local);
        localArrow = (ImageView) findViewById(R.id.iv_company_condition_local);

        countText = (TextView) findViewById(R.id.tv_company_count);
        listView = (PullToRefreshListView) findViewById(R.id.lv_company_list);

        conditionPanel = (FrameLayout) findViewById(R.id.fl_company_condition_panel);
        panelContent = (LinearLayout) findViewById(R.id.ll_company_condition_panel);

        maskLayout = (LinearLayout) findViewById(R.id.ll_company_condition_space);
        maskLayout.setBackgroundColor(getResources().getColor(R.color.color_mask_bg));

        // Dismissed at the end of onDataLoaded, including after a timeout, or offline without data.
        showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), CompanyConditionActivity.this);
    }

    @Override
    protected void initData() {
        // Keeps the soft keyboard from opening automatically even though the search field is
        // prefilled.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle bundle = getIntent().getExtras();
        // When extras are present but lack searchKey, getString yields null, and that null is
        // passed on to the input and to FilterModel unchanged.
        String searchKey = bundle == null ? "" : bundle.getString("searchKey");
        searchInput.setText(searchKey);
        // 初始化过滤模型
        filterModel = new FilterModel(searchKey);

        // 配置厂家 listview adapter, 需要模型 results list 引用
        companyAdapter = new CompanyListAdapter(getApplicationContext(), filterModel.getResults(),
                R.layout.item_company, fileUrl);
        listView.setAdapter(companyAdapter);

        // 拼接请求 url
        requestUrl = getResources().getString(R.string.server_url) + getResources().getString(R.string.codeCompanyApp_search);

        // 加载列表数据
        loadCompanies();

        // 根据已选条件更新分类和地区 tab 的箭头
        updateArrows(filterModel.hasClassSelection(), filterModel.hasProvinceSelection());
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        sortNameLayout.setOnClickListener(this);
        sortLocalLayout.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);
        localLayout.setOnClickListener(this);
        maskLayout.setOnClickListener(this);

        setupPullToRefresh(listView);

        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Offline, a pull-down keeps the current list and only stops the refresh spinner
                // after 1000 ms.
                if (isNetworkEnabled()) {
                    // Clearing the shared results and notifying the adapter empties the list at
                    // once, before the new first page arrives.
                    filterModel.getResults().clear();
                    companyAdapter.notifyDataSetChanged();
                    loadCompanies();
                } else {
                    showToast(getResources().getString(R.string.no_network));
                    listView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            listView.onRefreshComplete();
                        }
                    }, 1000);
                }
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Results are not cleared, so the response is handled against the rows already
                // shown. The delayed onRefreshComplete stops the spinner even if no reply comes,
                // for example offline with no database.
                loadCompanies();
                listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 1000);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Opens details when online, or offline when the local database exists; otherwise
                // only a toast is shown.
                if (isNetworkEnabled() || DmecDbHelper.databaseExists()) {
                    Intent intent = new Intent(CompanyConditionActivity.this, CompanyDetailActivity.class);
                    Bundle bundle = new Bundle();
                    // The position is reduced by one for the header row that the pull-to-refresh
                    // list puts ahead of the data rows, so position 1 maps to results index 0.
                    bundle.putString("code", ((JSONObject) filterModel.getResults().get(position - 1)).optString("code"));
                    intent.putExtras(bundle);
                    startActivity(intent);
                } else {
                    showToast(getResources().getString(R.string.string_tip_no_database));
                }
            }
        });
    }

    @Override
    public void onDataLoaded(String jsonString) throws JSONException {
        // On timeout the list is left as it was; the refresh spinner is stopped and the loading
        // dialog is still dismissed after the branch.
        if ("TIME_OUT".equals(jsonString)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            listView.onRefreshComplete();
        } else {
            // The filter options are parsed before the page is added so that an open panel,
            // redrawn below, shows the options from this same response.
            filterModel.parseFilters(jsonString);
            int total = loadPagedList(jsonString, filterModel.getResults(), companyAdapter, "codeCompany");
            // loadPagedList returns the total match count, shown as "共查找到N个厂家", so 37 gives
            // "共查找到37个厂家".
            countText.setText("共查找到" + total + "个厂家");
            listView.onRefreshComplete();

            // When a panel is open it is redrawn from the refreshed options so its checkboxes
            // match the model; with -1 nothing is drawn.
            switch (filterMode) {
                case 0:
                    renderFilterItems(panelContent, filterModel.getClassOptions(), 2);
                    break;
                case 1:
                    renderFilterItems(panelContent, filterModel.getProvinceOptions(), 2);
                    break;
            }
        }
        dismissDialogs();
    }

    @Override
    public void onClick(View v) {
        // 隐藏输入法面板
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                v.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // Every branch that reloads clears the results first, except pull-up paging, so a new
        // query never mixes with rows from an older one.
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            // The search icon and the panel's OK button do the same thing: apply the typed
            // keyword, close any open panel and reload from the first page.
            case R.id.iv_company_search_ok:
            case R.id.btn_company_condition_ok:
                // The cast selects the BaseActivity overload; the dialog is closed in
                // onDataLoaded, or in loadCompanies when offline without a database.
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);
                String keyword = searchInput.getText().toString();
                filterModel.setKeyword(keyword);
                if (conditionPanel.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                    filterMode = -1;
                }

                filterModel.getResults().clear();
                loadCompanies();

                // filterMode is -1 at this point if the panel was just closed, so both tabs are
                // reset first; updateArrows then repaints the arrow and text of each tab that
                // still has selections.
                highlightTab(filterMode);
                updateArrows(filterModel.hasClassSelection(), filterModel.hasProvinceSelection());
                break;
            case R.id.ll_company_condition_category:
                // Tapping the category tab while the province panel is open closes the panel
                // instead of switching to the class options; a second tap opens the class panel.
                if (conditionPanel.getVisibility() == View.GONE) {
                    showConditionPanel();

                    filterMode = 0;
                    renderFilterItems(panelContent, filterModel.getClassOptions(), 2);
                    highlightTab(filterMode);
                } else {
                    hideConditionPanel();

                    filterMode = -1;
                    highlightTab(filterMode);
                    updateArrows(filterModel.hasClassSelection(), filterModel.hasProvinceSelection());
                }
                break;
            case R.id.ll_company_condition_local:
                // Mirrors the category tab with the province options and mode 1.
                if (conditionPanel.getVisibility() == View.GONE) {
                    showConditionPanel();

                    filterMode = 1;
                    renderFilterItems(panelContent, filterModel.getProvinceOptions(), 2);
                    highlightTab(filterMode);
                } else {
                    hideConditionPanel();

                    filterMode = -1;
                    highlightTab(filterMode);
                    updateArrows(filterModel.hasClassSelection(), filterModel.hasProvinceSelection());
                }
                break;
            // Name sort: toggles sort spec 0 and reloads from the first page, with the header icon
            // following the order text the model now reports.
            case R.id.ll_company_sort_name:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);
                if (conditionPanel.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                    filterMode = -1;
                }

                filterModel.toggleSort(0);
                filterModel.getResults().clear();

                // Any order text other than "asc" or "desc" shows the neutral icon and black text,
                // marking the sort as inactive.
                switch (((SortSpec) filterModel.getSortOptions().get(0)).getOrderText()) {
                    case "asc":
                        sortNameIcon.setImageResource(R.drawable.ic_sort_asc);
                        sortNameText.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    case "desc":
                        sortNameIcon.setImageResource(R.drawable.ic_sort_desc);
                        sortNameText.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    default:
                        sortNameIcon.setImageResource(R.drawable.ic_sort_default);
                        sortNameText.setTextColor(getResources().getColor(R.color.colorBlack));
                        break;
                }
                // The location sort header is always reset to neutral here, so at most one sort
                // header looks active.
                sortLocalIcon.setImageResource(R.drawable.ic_sort_default);
                sortLocalText.setTextColor(getResources().getColor(R.color.colorBlack));

                loadCompanies();
                break;
            case R.id.ll_company_sort_local:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);
                if (conditionPanel.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                    filterMode = -1;
                }

                // Location sort: the same flow on sort spec 1, resetting the name header
                // afterwards.
                filterModel.toggleSort(1);
                filterModel.getResults().clear();

                switch (((SortSpec) filterModel.getSortOptions().get(1)).getOrderText()) {
                    case "asc":
                        sortLocalIcon.setImageResource(R.drawable.ic_sort_asc);
                        sortLocalText.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    case "desc":
                        sortLocalIcon.setImageResource(R.drawable.ic_sort_desc);
                        sortLocalText.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    default:
                        sortLocalIcon.setImageResource(R.drawable.ic_sort_default);
                        sortLocalText.setTextColor(getResources().getColor(R.color.colorBlack));
                        break;
                }
                sortNameIcon.setImageResource(R.drawable.ic_sort_default);
                sortNameText.setTextColor(getResources().getColor(R.color.colorBlack));

                loadCompanies();
                break;
            // A tap on the dimmed mask outside the panel closes it without reloading.
            case R.id.ll_company_condition_space:
                if (conditionPanel.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                    filterMode = -1;
                    highlightTab(filterMode);
                    updateArrows(filterModel.hasClassSelection(), filterModel.hasProvinceSelection());
                }
                break;
            // Reset clears only the selections of the panel that is open; with filterMode -1
            // nothing is cleared, but the list is still reloaded.
            case R.id.btn_company_condition_reset:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);

                switch (filterMode) {
                    case 0:
                        filterModel.clearClassSelections();
                        break;
                    case 1:
                        filterModel.clearProvinceSelections();
                        break;
                    default:
                        break;
                }
                filterModel.getResults().clear();
                // The panel stays open, so onDataLoaded redraws it with the cleared checkboxes.
                loadCompanies();
                break;
        }
    }

    /**
     * Lays out one checkbox per option in rows of numCol, each as wide as the screen width less
     * the padding, divided by numCol. Example with numCol 2: 5 options make new rows at i = 0, 2
     * and 4, so there are three rows, the last holding one box. If widthPixels is 1080 and
     * dpToPx(80) returns 240, each box is (1080 - 240) / 2 = 420 px wide.
     */
    public void renderFilterItems(LinearLayout container, List<CodeNode> list, int numCol) {
        container.removeAllViews();
        if (list == null || list.size() <= 0) {
            return;
        }
        // 每行 numCol 个条目, 行在循环外保存
        LinearLayout row = null;
        for (int i = 0; i < list.size(); i++) {
            // A new row starts at every multiple of numCol; since i = 0 always starts one, row is
            // never null when items are added below.
            if (i % numCol == 0) {
                row = new LinearLayout(getApplicationContext());
                row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                row.setOrientation(LinearLayout.HORIZONTAL);
                container.addView(row);
            }
            final CodeNode node = list.get(i);
            LinearLayout rowItem = new LinearLayout(getApplicationContext());
            rowItem.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            rowItem.setPadding(20, 20, 20, 20);
            CheckBox item = new CheckBox(getApplicationContext());
            // The view id is the option's index in the list, which is how the listener tells the
            // model which class or province changed.
            item.setId(i);
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            item.setLayoutParams(new LinearLayout.LayoutParams((dm.widthPixels - dpToPx(20 * numCol + 20 * 2)) / numCol, LinearLayout.LayoutParams.WRAP_CONTENT));
            item.setTextColor(getResources().getColorStateList(R.color.xml_selector_text_color));
            item.setButtonDrawable(android.R.color.transparent);
            item.setBackgroundResource(R.drawable.xml_selector_check_box_style);
            item.setPadding(30, 20, 30, 20);
            item.setTextSize(12);
            item.setText(node.getItem());
            // The checked state is set before the listener is attached, so restoring a saved
            // selection does not fire a select call.
            item.setChecked(node.getSelected());
            item.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The current filterMode, not the mode at render time, decides whether the
                    // class or the province selection changes; with -1 the change is ignored.
                    switch (filterMode) {
                        case 0:
                            if (isChecked) {
                                filterModel.selectClass(buttonView.getId());
                            } else {
                                filterModel.deselectClass(buttonView.getId());
                            }
                            break;
                        case 1:
                            if (isChecked) {
                                filterModel.selectProvince(buttonView.getId());
                            } else {
                                filterModel.deselectProvince(buttonView.getId());
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            rowItem.addView(item);
            row.addView(rowItem);
        }
    }

    /**
     * The keyword is read from the input on every load, so typed text applies even without
     * pressing search. Offline, the local database is used if it exists; otherwise a toast is
     * shown and the loading dialog closed.
     */
    public void loadCompanies() {
        // Only the online branch shows a toast-free path that always starts a request; offline
        // without a database nothing is loaded.
        if (isNetworkEnabled()) {
            String keyword = searchInput.getText().toString();
            filterModel.setKeyword(keyword);
            searchTask = new RequestTask(this, null, filterModel.buildQueryParams(), requestUrl);
            searchTask.send();
        } else {
            if (DmecDbHelper.databaseExists()) {
                new LoadContentTask().execute();
            } else {
                showToast(getResources().getString(R.string.string_tip_no_database));
                dismissDialogs();
            }
        }
    }

    @Override
    protected String getContent() {
        String keyword = searchInput.getText().toString();
        filterModel.setKeyword(keyword);
        return new CompanyInfo(CompanyConditionActivity.this).searchCompanies(filterModel.buildQueryParams()).toString();
    }

    /**
     * Mode 0 gives the category tab the up arrow, blue text and blue underline, and mode 1 does
     * the same for the location tab; any other value, such as -1, resets both to the normal down
     * arrow, black text and gray line.
     */
    public void highlightTab(int mode) {
        categoryArrow.setImageResource(0 == mode ? R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
        categoryText.setTextColor(0 == mode ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        categoryLine.setBackgroundColor(0 == mode ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
        localArrow.setImageResource(1 == mode ? R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
        localText.setTextColor(1 == mode ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        localLine.setBackgroundColor(1 == mode ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
    }

    /**
     * Marks a tab that has selections with the selected down arrow and blue text; underline colors
     * are left as highlightTab set them. The Boolean arguments are unboxed, so a null would throw.
     */
    public void updateArrows(Boolean hasClassSelection, Boolean hasProvinceSelection) {
        categoryArrow.setImageResource(hasClassSelection ? R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
        categoryText.setTextColor(hasClassSelection ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        localArrow.setImageResource(hasProvinceSelection ? R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
        localText.setTextColor(hasProvinceSelection ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
    }

    /**
     * The panel and the mask are shown together and get their entry animations; hideConditionPanel
     * below is the exact reverse with exit animations.
     */
    public void showConditionPanel() {
        conditionPanel.setVisibility(View.VISIBLE);
        maskLayout.setVisibility(View.VISIBLE);
        conditionPanel.setAnimation(AnimationUtils.loadAnimation(CompanyConditionActivity.this, R.anim.dd_menu_in));
        maskLayout.setAnimation(AnimationUtils.loadAnimation(CompanyConditionActivity.this, R.anim.dd_mask_in));
    }

    public void hideConditionPanel() {
        conditionPanel.setVisibility(View.GONE);
        maskLayout.setVisibility(View.GONE);
        conditionPanel.setAnimation(AnimationUtils.loadAnimation(CompanyConditionActivity.this, R.anim.dd_menu_out));
        maskLayout.setAnimation(AnimationUtils.loadAnimation(CompanyConditionActivity.this, R.anim.dd_mask_out));
    }
}
