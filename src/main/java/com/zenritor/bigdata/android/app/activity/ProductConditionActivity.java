/*
 * Shows a searchable product list with a dropdown condition panel, a right-hand parameter drawer
 * and two sort toggles, all backed by one ProductFilter held in filterState. Each tap on a filter
 * option writes straight into filterState through listeners attached by the build methods. The OK,
 * reset and sort buttons then clear the product list and call loadProductList, which queries the
 * server or, offline, the local database. onDataLoaded takes the response, refreshes the list and
 * the count and category labels, and rebuilds whichever panel selectedCondition says is open.
 * selectedCondition and the inherited actionType are the shared state that decide which listener
 * writes, whether filter data is reparsed and whether caching is requested.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.widget.CheckBoxLayout;
import com.zenritor.bigdata.android.app.widget.FlowRadioGroup;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CodeNode;
import unnamed.DmecDbHelper;
import unnamed.ProductAdapter;
import unnamed.ProductFilter;
import unnamed.ProductService;
import unnamed.RequestTask;
import unnamed.SortSpec;

/**
 * Acts as its own click listener: every clickable view registered in initListeners is routed
 * through onClick by its id.
 */
public class ProductConditionActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Names the filter panel currently open; its code feeds highlightTab, where NONE (-1) and
     * PARAMETER (4) match no dropdown tab and so clear every tab highlight.
     */
    private enum ConditionPanel {
        NONE(-1),
        CLASSIFICATION(0),
        COMPANY(1),
        QUALITY_GRADE(2),
        PACKAGE(3),
        PARAMETER(4);

        // Tab index used when highlighting the condition bar
        private final int code;

        ConditionPanel(int code) {
            this.code = code;
        }
    }

    /**
     * Number of check boxes per row in the company, quality-grade and package grids.
     */
    private static final int MULTI_CHOICE_COLUMNS = 2;
    /**
     * These ids serve as case labels in onClick, so they must stay compile-time constants; each
     * one names a view that initListeners registers.
     */
    private static final int NAVBAR_LEFT_BTN_ID = R.id.iv_back;
    private static final int SORT_COMPANY_BTN_ID = R.id.ll_product_sort_company;
    private static final int SORT_TYPE_BTN_ID = R.id.ll_product_sort_type;
    private static final int MASK_BTN_ID = R.id.ll_product_condition_space;
    private static final int CATEGORY_BTN_ID = R.id.ll_product_condition_category;
    private static final int CATEGORY_REFRESH_BTN_ID = R.id.ll_product_condition_category_refresh;
    private static final int COMPANY_BTN_ID = R.id.ll_product_condition_company;
    private static final int QUALITY_BTN_ID = R.id.ll_product_condition_quality;
    private static final int PACKAGE_BTN_ID = R.id.ll_product_condition_package;
    private static final int PARAMETER_BTN_ID = R.id.ll_product_condition_param;
    private static final int CLOSE_PANEL_BTN_ID = R.id.btn_product_condition_ok;
    private static final int RESET_PANEL_BTN_ID = R.id.btn_product_condition_reset;
    private static final int CLOSE_PARAM_BTN_ID = R.id.btn_product_condition_param_ok;
    private static final int RESET_PARAM_BTN_ID = R.id.btn_product_condition_param_reset;

    /**
     * Padding values are pixels, since setPadding takes pixel values.
     */
    private static final int TEXT_PADDING_SMALL = 10;
    private static final int TEXT_PADDING_MEDIUM = 20;
    private static final int TEXT_PADDING_LARGE = 30;

    /**
     * Order texts of a SortSpec that select the ascending or descending arrow; any other text
     * shows the neutral arrow and black label.
     */
    private static final String SORT_DIRECTION_ASC_TOKEN = "asc";
    private static final String SORT_DIRECTION_DESC_TOKEN = "desc";

    /**
     * Passed to loadPagedList with every response that is not a timeout.
     */
    private static final String RESPONSE_KEY_MAIN_INFO = "mainInfo";
    /**
     * A response equal to this exact string is treated as a server timeout and is not parsed.
     */
    private static final String RESPONSE_KEY_ERROR = "TIME_OUT";

    private DrawerLayout drawerLayout;
    private TextView titleText;
    private ImageView backButton;
    private LinearLayout sortCompanyLayout;
    private LinearLayout sortTypeLayout;
    private ImageView sortCompanyArrow;
    private TextView sortCompanyText;
    private ImageView sortTypeArrow;
    private TextView sortTypeText;

    /**
     * Dimmed area behind the dropdown; tapping it closes the dropdown without reloading.
     */
    private LinearLayout maskLayout;
    /**
     * Frame whose visibility is the single test for whether the dropdown is open.
     */
    private FrameLayout conditionPanelFrame;
    /**
     * Content area of the dropdown, emptied and refilled by the single-choice and grid builders.
     */
    private LinearLayout conditionPanelLayout;
    /**
     * Content area of the parameter drawer, emptied before each rebuild because the drawer
     * builders only append.
     */
    private LinearLayout paramContentLayout;

    private PullToRefreshListView productListView;
    private TextView countText;
    private TextView currentClassText;

    private LinearLayout categoryLayout;
    private LinearLayout categoryRefreshLayout;
    private LinearLayout companyLayout;
    private LinearLayout qualityLayout;
    private LinearLayout packageLayout;
    private LinearLayout paramLayout;

    private ImageView categoryArrow;
    private ImageView categoryRefreshArrow;
    private ImageView companyArrow;
    private ImageView qualityArrow;
    private ImageView packageArrow;
    private ImageView paramArrow;

    private TextView categoryText;
    private TextView categoryRefreshText;
    private TextView companyText;
    private TextView qualityText;
    private TextView packageText;
    private TextView paramText;

    private Button okButton;
    private Button resetButton;
    private Button paramOkButton;
    private Button paramResetButton;

    private View categoryIndicator;
    private View categoryRefreshIndicator;
    private View companyIndicator;
    private View qualityIndicator;
    private View packageIndicator;
    private View paramIndicator;
    private View sortCompanyIndicator;
    private View sortTypeIndicator;

    /**
     * Search endpoint, built in initData as server_url followed by the typeSelectApp_search path.
     */
    private String searchUrl;
    /**
     * Replaced by a new RequestTask on every online load.
     */
    private RequestTask listLoader;
    private ProductAdapter productAdapter;
    /**
     * Holds products, filter options, selections and sort order; created in initData only when the
     * extras ask for filtering.
     */
    private ProductFilter filterState;
    /**
     * Panel currently open; option listeners check it before writing, and onDataLoaded uses it to
     * rebuild that panel after each load.
     */
    private ConditionPanel selectedCondition = ConditionPanel.NONE;

    /**
     * Handles each list response: a timeout string only shows a toast, while any other response
     * updates the list, both labels and the open panel; in both cases the loading dialogs are
     * dismissed at the end.
     */
    @Override
    public void onDataLoaded(String response) throws JSONException {
        if (RESPONSE_KEY_ERROR.equals(response)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
        } else {
            // A pull refresh only pages the product list, so the filter options and their
            // selections are not reparsed from the response.
            if (actionType != ACTIONTYPE.PULLREFRESH) {
                filterState.parseFilterData(response);
            }
            // Reset before any later load, so the next ordinary load parses filter data again and
            // getContent passes true for caching again.
            actionType = ACTIONTYPE.DEFAULT;
            // Fills the shared product list from the response; the returned number is what the
            // count label reports.
            int count = loadPagedList(response, filterState.getProducts(), productAdapter, RESPONSE_KEY_MAIN_INFO);
            currentClassText.setText("当前分类：" + filterState.getClassName());
            countText.setText("共查找到" + count + "个产品");
            // Ends any pull-to-refresh animation still showing.
            productListView.onRefreshComplete();
            // Rebuilds the open panel from the freshly parsed options, which is how a reset made
            // while a panel stays open becomes visible; with NONE nothing is rebuilt.
            switch (selectedCondition) {
                case CLASSIFICATION:
                    buildSingleChoiceGroup(conditionPanelLayout, filterState.getClassItems());
                    break;
                case COMPANY:
                    buildMultiChoiceGrid(conditionPanelLayout, filterState.getCompanyItems(), MULTI_CHOICE_COLUMNS);
                    break;
                case QUALITY_GRADE:
                    buildMultiChoiceGrid(conditionPanelLayout, filterState.getQgItems(), MULTI_CHOICE_COLUMNS);
                    break;
                case PACKAGE:
                    buildMultiChoiceGrid(conditionPanelLayout, filterState.getEncapItems(), MULTI_CHOICE_COLUMNS);
                    break;
                case PARAMETER:
                    // The range builders append rather than clear, so the drawer is emptied first
                    // and filled in the fixed order check boxes, min ranges, max ranges.
                    paramContentLayout.removeAllViews();
                    buildParamCheckBoxes(paramContentLayout, filterState.getParamItems(), 3);
                    buildRangeOptions(paramContentLayout, filterState.getMinParamItems(), "min");
                    buildRangeOptions(paramContentLayout, filterState.getMaxParamItems(), "max");
                    break;
                default:
                    break;
            }
        }
        // Runs on both branches, closing the dialog opened by whichever action started the load.
        dismissDialogs();
    }

    /**
     * Binds every view from product_list_page; initData, initListeners and onClick dereference
     * these fields, so they can only work after this has run.
     */
    @Override
    protected void initViews() {
        setContentView(R.layout.product_list_page);
        backButton = findViewById(NAVBAR_LEFT_BTN_ID);
        titleText = findViewById(R.id.tv_bar_title);
        titleText.setText("产品列表");
        drawerLayout = findViewById(R.id.dl_product_list_container);
        // Swiping cannot move the drawer; it opens and closes only through the openDrawer and
        // closeDrawer calls in this class.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        sortCompanyLayout = findViewById(R.id.ll_product_sort_company);
        sortTypeLayout = findViewById(R.id.ll_product_sort_type);
        sortCompanyArrow = findViewById(R.id.iv_product_sort_company);
        sortTypeArrow = findViewById(R.id.iv_product_sort_type);
        sortCompanyText = findViewById(R.id.tv_product_sort_company);
        sortTypeText = findViewById(R.id.tv_product_sort_type);
        sortCompanyIndicator = findViewById(R.id.v_product_sort_company);
        sortTypeIndicator = findViewById(R.id.v_product_sort_type);
        maskLayout = findViewById(R.id.ll_product_condition_space);
        // Gives the mask its dimming colour.
        maskLayout.setBackgroundColor(getResources().getColor(R.color.color_mask_bg));
        categoryLayout = findViewById(R.id.ll_product_condition_category);
        categoryRefreshLayout = findViewById(R.id.ll_product_condition_category_refresh);
        companyLayout = findViewById(R.id.ll_product_condition_company);
        qualityLayout = findViewById(R.id.ll_product_condition_quality);
        packageLayout = findViewById(R.id.ll_product_condition_package);
        paramLayout = findViewById(R.id.ll_product_condition_param);
        categoryIndicator = findViewById(R.id.v_product_condition_category);
        categoryRefreshIndicator = findViewById(R.id.v_product_condition_category_refresh);
        companyIndicator = findViewById(R.id.v_product_condition_company);
        qualityIndicator = findViewById(R.id.v_product_condition_quality);
        packageIndicator = findViewById(R.id.v_product_condition_package);
        paramIndicator = findViewById(R.id.v_product_condition_param);
        categoryText = findViewById(R.id.tv_product_condition_category);
        categoryRefreshText = findViewById(R.id.tv_product_condition_category_refresh);
        companyText = findViewById(R.id.tv_product_condition_company);
        qualityText = findViewById(R.id.tv_product_condition_quality);
        packageText = findViewById(R.id.tv_product_condition_package);
        paramText = findViewById(R.id.tv_product_condition_param);
        categoryArrow = findViewById(R.id.iv_product_condition_category);
        categoryRefreshArrow = findViewById(R.id.iv_product_condition_category_refresh);
        companyArrow = findViewById(R.id.iv_product_condition_company);
        qualityArrow = findViewById(R.id.iv_product_condition_quality);
        packageArrow = findViewById(R.id.iv_product_condition_package);
        paramArrow = findViewById(R.id.iv_product_condition_param);
        conditionPanelFrame = findViewById(R.id.fl_product_condition_panel);
        conditionPanelLayout = findViewById(R.id.ll_product_condition_panel);
        paramContentLayout = findViewById(R.id.ll_product_condition_param_content);
        okButton = findViewById(R.id.btn_product_condition_ok);
        resetButton = findViewById(R.id.btn_product_condition_reset);
        paramOkButton = findViewById(R.id.btn_product_condition_param_ok);
        paramResetButton = findViewById(R.id.btn_product_condition_param_reset);
        countText = findViewById(R.id.tv_product_list_count);
        currentClassText = findViewById(R.id.tv_product_list_current_class);
        productListView = findViewById(R.id.lv_product_list);

        // The loading dialog stays up until onDataLoaded dismisses it, or until a load finds no
        // data source.
        showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), this);
    }

    /**
     * Reads the search criteria from the launching intent's extras, prepares the adapter and
     * starts the first load.
     */
    @Override
    protected void initData() {
        Bundle bundle = this.getIntent().getExtras();

        Boolean isFilter = bundle.getBoolean("isFilter");
        // The filter, URL and adapter are created only when isFilter is true; Bundle.getBoolean
        // yields false when the key is absent.
        if (isFilter) {
            filterState = new ProductFilter(
                    bundle.getString("classCode"),
                    bundle.getString("className"),
                    bundle.getString("companyId"),
                    bundle.getString("searchKey"));
            searchUrl = getResources().getString(R.string.server_url)
                    + getResources().getString(R.string.typeSelectApp_search);
            // The adapter is given the same products list that the load and click handlers clear
            // and read.
            productAdapter = new ProductAdapter(
                    getApplicationContext(),
                    filterState.getProducts(),
                    R.layout.item_product,
                    fileUrl);
            productListView.setAdapter(productAdapter);
            loadProductList();
        }

        // Colours each tab to show which filters the incoming criteria already apply.
        updateFilterHighlight(
                filterState.hasParamSelection(),
                filterState.isEnabled(),
                filterState.hasCompanySelection(),
                filterState.hasQgSelection(),
                filterState.hasEncapSelection());
    }

    /**
     * Wires every clickable view to onClick and sets up pull-to-refresh and item clicks on the
     * list.
     */
    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        sortCompanyLayout.setOnClickListener(this);
        sortTypeLayout.setOnClickListener(this);

        maskLayout.setOnClickListener(this);
        // onClick has no case for this view, so its clicks fall to default and do nothing; the
        // listener still makes it clickable, so taps on its empty space stop there.
        paramContentLayout.setOnClickListener(this);

        categoryLayout.setOnClickListener(this);
        categoryRefreshLayout.setOnClickListener(this);
        companyLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        packageLayout.setOnClickListener(this);
        paramLayout.setOnClickListener(this);
        okButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        paramOkButton.setOnClickListener(this);
        paramResetButton.setOnClickListener(this);

        setupPullToRefresh(productListView);
        productListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pulling down empties the shared product list before loading, whereas pulling up
                // keeps it.
                filterState.getProducts().clear();
                // Pull-refresh mode makes onDataLoaded skip filter parsing and getContent pass
                // false for caching.
                actionType = ACTIONTYPE.PULLREFRESH;
                loadProductList();
                // Closes the refresh header after one second whether or not the load has answered,
                // which also covers the no-data-source branch of loadProductList, since that
                // branch does not end the refresh itself.
                productListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        productListView.onRefreshComplete();
                    }
                }, 1000L);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Same mode as a pull down, but the current rows are kept.
                actionType = ACTIONTYPE.PULLREFRESH;
                loadProductList();
                productListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        productListView.onRefreshComplete();
                    }
                }, 1000L);
            }
        });
        // Item positions count the pull-to-refresh header, which openProductDetail compensates
        // for.
        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                   @Override
                                                   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                                       // Opens details only when the network or the local
                                                       // database is available; otherwise only a toast is
                                                       // shown.
                                                       if (!isNetworkEnabled() && !DmecDbHelper.databaseExists()) {
                                                           showToast(getResources().getString(R.string.string_tip_no_database));
                                                       } else {
                                                           openProductDetail(position);
                                                       }
                                                   }
                                               }
        );
    }

    @Override
    public void onClick(View v) {
        // Branches that change the filter or sort clear the product list and reload, while the
        // tab, mask and back branches only change what is shown.
        switch (v.getId()) {
            case NAVBAR_LEFT_BTN_ID:
                selectedCondition = ConditionPanel.NONE;
                finish();
                break;
            case SORT_COMPANY_BTN_ID:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);
                // Sorting closes an open dropdown, setting NONE first so hideConditionPanel clears
                // every tab highlight.
                if (conditionPanelFrame.getVisibility() == View.VISIBLE) {
                    selectedCondition = ConditionPanel.NONE;
                    hideConditionPanel();
                }
                // Index 0 of the sort items belongs to the company sort button and index 1 to the
                // type button; the order text is read only after the toggle.
                filterState.toggleSort(0);
                filterState.getProducts().clear();
                // Shows the new direction on this button; any order text other than the two tokens
                // falls through to the neutral arrow and black text.
                switch (((SortSpec) filterState.getSortItems().get(0)).getOrderText()) {
                    case SORT_DIRECTION_ASC_TOKEN:
                        sortCompanyArrow.setImageResource(R.drawable.ic_sort_asc);
                        sortCompanyText.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    case SORT_DIRECTION_DESC_TOKEN:
                        sortCompanyArrow.setImageResource(R.drawable.ic_sort_desc);
                        sortCompanyText.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    default:
                        sortCompanyArrow.setImageResource(R.drawable.ic_sort_default);
                        sortCompanyText.setTextColor(getResources().getColor(R.color.colorBlack));
                        break;
                }
                // Only one sort is shown as active at a time, so the other button is always reset
                // to the neutral look.
                sortTypeArrow.setImageResource(R.drawable.ic_sort_default);
                sortTypeText.setTextColor(getResources().getColor(R.color.colorBlack));
                loadProductList();
                break;
            case SORT_TYPE_BTN_ID:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);
                if (conditionPanelFrame.getVisibility() == View.VISIBLE) {
                    selectedCondition = ConditionPanel.NONE;
                    hideConditionPanel();
                }
                filterState.toggleSort(1);
                filterState.getProducts().clear();
                // Mirrors the company branch above, using index 1 and the type button.
                switch (((SortSpec) filterState.getSortItems().get(1)).getOrderText()) {
                    case SORT_DIRECTION_ASC_TOKEN:
                        sortTypeArrow.setImageResource(R.drawable.ic_sort_asc);
                        sortTypeText.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    case SORT_DIRECTION_DESC_TOKEN:
                        sortTypeArrow.setImageResource(R.drawable.ic_sort_desc);
                        sortTypeText.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    default:
                        sortTypeArrow.setImageResource(R.drawable.ic_sort_default);
                        sortTypeText.setTextColor(getResources().getColor(R.color.colorBlack));
                        break;
                }
                // Resets the company button, keeping a single active sort on screen.
                sortCompanyArrow.setImageResource(R.drawable.ic_sort_default);
                sortCompanyText.setTextColor(getResources().getColor(R.color.colorBlack));
                loadProductList();
                break;
            // Both category tabs share one handler and one highlight code, 0.
            case CATEGORY_REFRESH_BTN_ID:
            case CATEGORY_BTN_ID:
                // A tab opens the dropdown only when it is hidden; while it is visible, any of
                // these tabs closes it instead of switching to its own list.
                if (conditionPanelFrame.getVisibility() == View.GONE) {
                    // Set before showConditionPanel, which takes the tab highlight from it, and
                    // before any option listener can fire.
                    selectedCondition = ConditionPanel.CLASSIFICATION;
                    showConditionPanel();
                    buildSingleChoiceGroup(conditionPanelLayout, filterState.getClassItems());
                } else {
                    selectedCondition = ConditionPanel.NONE;
                    hideConditionPanel();
                }
                break;
            // Same toggle as the category tab, filling the panel with a two-column company grid.
            case COMPANY_BTN_ID:
                if (conditionPanelFrame.getVisibility() == View.GONE) {
                    selectedCondition = ConditionPanel.COMPANY;
                    showConditionPanel();
                    buildMultiChoiceGrid(conditionPanelLayout, filterState.getCompanyItems(), MULTI_CHOICE_COLUMNS);
                } else {
                    selectedCondition = ConditionPanel.NONE;
                    hideConditionPanel();
                }
                break;
            // Same toggle, filling the panel with the quality-grade grid.
            case QUALITY_BTN_ID:
                if (conditionPanelFrame.getVisibility() == View.GONE) {
                    selectedCondition = ConditionPanel.QUALITY_GRADE;
                    showConditionPanel();
                    buildMultiChoiceGrid(conditionPanelLayout, filterState.getQgItems(), MULTI_CHOICE_COLUMNS);
                } else {
                    selectedCondition = ConditionPanel.NONE;
                    hideConditionPanel();
                }
                break;
            // Same toggle, filling the panel with the package grid.
            case PACKAGE_BTN_ID:
                if (conditionPanelFrame.getVisibility() == View.GONE) {
                    selectedCondition = ConditionPanel.PACKAGE;
                    showConditionPanel();
                    buildMultiChoiceGrid(conditionPanelLayout, filterState.getEncapItems(), MULTI_CHOICE_COLUMNS);
                } else {
                    selectedCondition = ConditionPanel.NONE;
                    hideConditionPanel();
                }
                break;
            case PARAMETER_BTN_ID:
                // Set before hideConditionPanel, whose highlightTab(4) matches no dropdown tab and
                // so clears them all.
                selectedCondition = ConditionPanel.PARAMETER;
                if (conditionPanelFrame.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                }
                // The drawer content is rebuilt from filterState each time it opens, so earlier
                // selections show as checked.
                drawerLayout.openDrawer(GravityCompat.END);
                paramContentLayout.removeAllViews();
                buildParamCheckBoxes(paramContentLayout, filterState.getParamItems(), 3);
                buildRangeOptions(paramContentLayout, filterState.getMinParamItems(), "min");
                buildRangeOptions(paramContentLayout, filterState.getMaxParamItems(), "max");
                break;
            // Reset keeps the dropdown open and selectedCondition unchanged, so onDataLoaded
            // rebuilds the same panel with the reset options.
            case RESET_PANEL_BTN_ID:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);
                // Only the four dropdown conditions have a reset here; with NONE or PARAMETER
                // nothing is reset, yet the list is still reloaded.
                switch (selectedCondition) {
                    case CLASSIFICATION:
                        filterState.resetClassSelection();
                        break;
                    case COMPANY:
                        filterState.resetCompanySelection();
                        break;
                    case QUALITY_GRADE:
                        filterState.resetQgSelection();
                        break;
                    case PACKAGE:
                        filterState.resetEncapSelection();
                        break;
                    default:
                        break;
                }
                filterState.getProducts().clear();
                loadProductList();
                break;
            // No collecting step is needed: the option listeners have already written each choice
            // into filterState, so the panel is closed and the list reloaded.
            case CLOSE_PANEL_BTN_ID:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);
                selectedCondition = ConditionPanel.NONE;
                hideConditionPanel();
                filterState.getProducts().clear();
                loadProductList();
                break;
            // Clears parameter choices while the drawer stays open; selectedCondition remains
            // PARAMETER, so onDataLoaded redraws the drawer.
            case RESET_PARAM_BTN_ID:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);
                filterState.resetParamSelection();
                filterState.getProducts().clear();
                loadProductList();
                updateFilterHighlight(
                        filterState.hasParamSelection(),
                        filterState.isEnabled(),
                        filterState.hasCompanySelection(),
                        filterState.hasQgSelection(),
                        filterState.hasEncapSelection());
                break;
            case CLOSE_PARAM_BTN_ID:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), (BaseActivity) null);
                selectedCondition = ConditionPanel.NONE;
                // Closing the drawer applies the parameter choices already written into
                // filterState by reloading right after.
                drawerLayout.closeDrawer(GravityCompat.END);
                filterState.getProducts().clear();
                loadProductList();
                // highlightTab(-1) resets every dropdown tab to plain, then updateFilterHighlight
                // recolours those whose filter is applied; in the reverse order those colours
                // would be wiped.
                highlightTab(selectedCondition.code);
                updateFilterHighlight(
                        filterState.hasParamSelection(),
                        filterState.isEnabled(),
                        filterState.hasCompanySelection(),
                        filterState.hasQgSelection(),
                        filterState.hasEncapSelection());
                break;
            // Tapping the dimmed area closes the dropdown without reloading; any choices already
            // written into filterState are used by the next load.
            case MASK_BTN_ID:
                selectedCondition = ConditionPanel.NONE;
                if (conditionPanelFrame.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills layout with one radio button per class, checked from each class's selected flag; each
     * button id is its list index, which the listener hands to selectClass only while the
     * classification panel is active.
     */
    private void buildSingleChoiceGroup(LinearLayout layout, List<CodeNode> classes) {
        // A null or empty class list leaves the layout empty.
        layout.removeAllViews();
        if (classes != null && classes.size() > 0) {
            FlowRadioGroup radioLayout = new FlowRadioGroup(getApplicationContext());
            radioLayout.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int id) {
                    if (selectedCondition == ConditionPanel.CLASSIFICATION) {
                        filterState.selectClass(id);
                    }
                }
            });

            for (int i = 0; i < classes.size(); i++) {
                CodeNode classItem = classes.get(i);
                RadioButton radioButton = new RadioButton(getApplicationContext());
                radioButton.setTextColor(getResources().getColorStateList(R.color.xml_selector_text_color));
                radioButton.setButtonDrawable(android.R.color.transparent);
                radioButton.setBackgroundResource(R.drawable.xml_selector_radio_style);
                radioButton.setPadding(TEXT_PADDING_LARGE, TEXT_PADDING_MEDIUM, TEXT_PADDING_LARGE, TEXT_PADDING_MEDIUM);
                radioButton.setTextSize(12.0F);
                radioButton.setText(classItem.getItem());
                radioButton.setChecked(classItem.getSelected());
                // Id equals the position in classes, so choosing the third class calls
                // selectClass(2).
                radioButton.setId(i);
                radioLayout.addView(radioButton);
            }

            layout.addView(radioLayout);
        }
    }

    /**
     * Lays the items out in rows of columns check boxes sized to share the screen width; box ids
     * are item indexes, and the listener routes each check to the company, quality-grade or
     * package selection according to selectedCondition.
     */
    public void buildMultiChoiceGrid(LinearLayout layout, List<CodeNode> items, int columns) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        // Clearing happens before the empty check, so an empty or null list leaves the panel
        // blank.
        layout.removeAllViews();
        if (items != null && items.size() > 0) {
            LinearLayout rowLayout = null;
            for (int i = 0; i < items.size(); i++) {
                // A new row starts at every multiple of columns: with 2 columns, items 0 and 1
                // share a row and item 2 opens the next; index 0 always creates a row, so
                // rowLayout is set before its first use.
                if (i % columns == 0) {
                    rowLayout = new LinearLayout(getApplicationContext());
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.addView(rowLayout);
                }

                CodeNode item = items.get(i);
                LinearLayout checkBoxLayout = new LinearLayout(getApplicationContext());
                checkBoxLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                checkBoxLayout.setPadding(TEXT_PADDING_MEDIUM, TEXT_PADDING_MEDIUM, TEXT_PADDING_MEDIUM, TEXT_PADDING_MEDIUM);

                CheckBox checkBox = new CheckBox(getApplicationContext());
                // Width is the screen width minus dpToPx(columns × 20 + 40), split evenly; with 2
                // columns that is dpToPx(80), so on a 1080-pixel screen where dpToPx(80) gives
                // 240, each box is 420 pixels wide.
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(
                        (screenWidth - dpToPx((float) (columns * TEXT_PADDING_MEDIUM + 40))) / columns,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                // Ids only need to be unique within one grid, because the panel holds a single
                // grid at a time.
                checkBox.setId(i);
                checkBox.setTextColor(getResources().getColorStateList(R.color.xml_selector_text_color));
                checkBox.setButtonDrawable(android.R.color.transparent);
                checkBox.setBackgroundResource(R.drawable.xml_selector_check_box_style);
                checkBox.setPadding(TEXT_PADDING_LARGE, TEXT_PADDING_MEDIUM, TEXT_PADDING_LARGE, TEXT_PADDING_MEDIUM);
                checkBox.setTextSize(12.0F);
                checkBox.setText(item.getItem());
                // The checked state is set before the listener is attached, so restoring it does
                // not call select again.
                checkBox.setChecked(item.getSelected());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                        // With NONE or PARAMETER active, a check changes only the box and not
                        // filterState.
                        switch (selectedCondition) {
                            case COMPANY:
                                if (isChecked) {
                                    filterState.selectCompany(button.getId());
                                } else {
                                    filterState.deselectCompany(button.getId());
                                }
                                break;
                            case QUALITY_GRADE:
                                if (isChecked) {
                                    filterState.selectQg(button.getId());
                                } else {
                                    filterState.deselectQg(button.getId());
                                }
                                break;
                            case PACKAGE:
                                if (isChecked) {
                                    filterState.selectEncap(button.getId());
                                } else {
                                    filterState.deselectEncap(button.getId());
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });

                checkBoxLayout.addView(checkBox);
                rowLayout.addView(checkBoxLayout);
            }
        }
    }

    /**
     * Appends, for each item, a label and a radio group of its children without clearing layout
     * first; mode decides whether a choice goes to the min or the max selection, and any other
     * mode records nothing.
     */
    public void buildRangeOptions(LinearLayout layout, List<CodeNode> items, final String mode) {
        if (layout != null && items != null && items.size() > 0) {
            Context context = getApplicationContext();
            for (int i = 0; i < items.size(); i++) {
                CodeNode item = items.get(i);
                TextView label = new TextView(context);
                label.setText(item.getItem());
                label.setPadding(0, TEXT_PADDING_LARGE, 0, TEXT_PADDING_LARGE);
                label.setTextColor(getResources().getColor(R.color.colorBlack));
                label.setTextSize(16.0F);
                layout.addView(label);

                FlowRadioGroup radioGroup = new FlowRadioGroup(context);
                radioGroup.setOrientation(LinearLayout.HORIZONTAL);
                // Item codes must parse as integers, since they become group ids; Integer.parseInt
                // throws NumberFormatException otherwise.
                radioGroup.setId(Integer.parseInt(item.getCode()));
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Button ids are groupId * 100 + option index
                        switch (mode) {
                            case "min":
                                // The group id is turned back into a string to serve as the
                                // parameter key.
                                filterState.selectMinParam(group.getId() + "", checkedId % 100);
                                break;
                            case "max":
                                filterState.selectMaxParam(group.getId() + "", checkedId % 100);
                                break;
                            default:
                                break;
                        }
                    }
                });

                // An item with no children still gets its label and an empty group.
                List<CodeNode> children = item.getChildren();
                if (children != null && children.size() > 0) {
                    for (int j = 0; j < children.size(); j++) {
                        RadioButton radioButton = new RadioButton(context);
                        // Code 7 with option index 2 gives id 702, which the listener splits back
                        // into group 7 and index 2; this holds only while a group has fewer than
                        // 100 options and the code times 100 fits in an int.
                        radioButton.setId(radioGroup.getId() * 100 + j);
                        radioButton.setButtonDrawable(android.R.color.transparent);
                        radioButton.setBackgroundResource(R.drawable.xml_selector_radio_style);
                        radioButton.setPadding(TEXT_PADDING_LARGE, TEXT_PADDING_MEDIUM, TEXT_PADDING_LARGE, TEXT_PADDING_MEDIUM);
                        radioButton.setTextColor(getResources().getColorStateList(R.color.xml_selector_text_color));
                        radioButton.setTextSize(14.0F);
                        radioButton.setText(children.get(j).getItem());
                        radioButton.setChecked(children.get(j).getSelected());
                        radioGroup.addView(radioButton);
                    }
                }

                layout.addView(radioGroup);
            }
        }
    }

    /**
     * Appends, for each parameter item, a label and a CheckBoxLayout holding one check box per
     * child value; toggling a box adds or removes that child's code under the parent item's code.
     */
    public void buildParamCheckBoxes(LinearLayout layout, List<CodeNode> items, int columns) {
        if (layout != null && items != null && items.size() > 0) {
            Context context = getApplicationContext();
            for (int i = 0; i < items.size(); i++) {
                final CodeNode item = items.get(i);
                TextView label = new TextView(context);
                label.setTextColor(getResources().getColor(R.color.colorBlack));
                label.setText(item.getItem());
                label.setPadding(0, TEXT_PADDING_LARGE, 0, TEXT_PADDING_LARGE);
                label.setTextSize(16.0F);

                CheckBoxLayout checkBoxLayout = new CheckBoxLayout(context);
                layout.addView(label);
                layout.addView(checkBoxLayout);

                // The children list is iterated directly, so each parameter item must carry one.
                for (final CodeNode child : item.getChildren()) {
                    LinearLayout row = new LinearLayout(context);
                    row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    row.setPadding(TEXT_PADDING_SMALL, TEXT_PADDING_SMALL, TEXT_PADDING_SMALL, TEXT_PADDING_SMALL);

                    CheckBox childCheckBox = new CheckBox(context);
                    DisplayMetrics metrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    childCheckBox.setLayoutParams(
                            new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    childCheckBox.setButtonDrawable(android.R.color.transparent);
                    childCheckBox.setBackgroundResource(R.drawable.xml_selector_check_box_style);
                    childCheckBox.setPadding(TEXT_PADDING_LARGE, TEXT_PADDING_MEDIUM, TEXT_PADDING_LARGE, TEXT_PADDING_MEDIUM);
                    childCheckBox.setTextColor(getResources().getColorStateList(R.color.xml_selector_text_color));
                    childCheckBox.setTextSize(14.0F);
                    childCheckBox.setText(child.getItem());
                    // Checked state is restored before the listener is attached, so rebuilding the
                    // drawer does not call selectParamValue.
                    childCheckBox.setChecked(child.getSelected());
                    // Every box of one item shares the item's numeric code as its id; the listener
                    // reads that back as the parameter key, while the value comes from the
                    // captured child.
                    childCheckBox.setId(Integer.parseInt(item.getCode()));
                    childCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                            if (isChecked) {
                                filterState.selectParamValue(button.getId() + "", child.getCode());
                            } else {
                                filterState.deselectParamValue(button.getId() + "", child.getCode());
                            }
                        }
                    });

                    row.addView(childCheckBox);
                    checkBoxLayout.addView(row);
                }
            }
        }
    }

    /**
     * Sends the current filter to the server when the network is available. Otherwise it loads
     * from the local database if one exists, and if neither is available it shows a toast and
     * closes the loading dialog.
     */
    public void loadProductList() {
        if (isNetworkEnabled()) {
            // Each online load builds a new RequestTask from toRequestParams(), so every choice
            // written into filterState before this call is sent.
            listLoader = new RequestTask(
                    ProductConditionActivity.this,
                    null,
                    this.filterState.toRequestParams(),
                    searchUrl);
            listLoader.send();
        } else if (DmecDbHelper.databaseExists()) {
            new LoadContentTask().execute();
        } else {
            showToast(getResources().getString(R.string.string_tip_no_database));
            dismissDialogs();
        }
    }

    /**
     * Offline source of the product list: queries ProductService with the same request parameters
     * as the online path and returns the result as a string.
     */
    @Override
    protected String getContent() {
        ProductService productService = new ProductService(this);
        // A pull refresh passes false as the caching argument; every other load passes true.
        Boolean useCache = actionType == ACTIONTYPE.PULLREFRESH ? false : true;
        return productService.getProductList(
                filterState.toRequestParams(),
                useCache).toString();
    }

    /**
     * Highlights the dropdown tab whose code matches with a blue bar, blue text and up arrow, and
     * gives the others a gray bar, black text and down arrow; the parameter tab is untouched, and
     * any code outside 0–3 resets all four.
     */
    public void highlightTab(int tabCode) {
        categoryIndicator.setBackgroundColor(tabCode == 0 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
        categoryRefreshIndicator.setBackgroundColor(tabCode == 0 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
        companyIndicator.setBackgroundColor(tabCode == 1 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
        qualityIndicator.setBackgroundColor(tabCode == 2 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
        packageIndicator.setBackgroundColor(tabCode == 3 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
        categoryText.setTextColor(tabCode == 0 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        categoryRefreshText.setTextColor(tabCode == 0 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        companyText.setTextColor(tabCode == 1 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        qualityText.setTextColor(tabCode == 2 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        packageText.setTextColor(tabCode == 3 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        categoryArrow.setImageResource(tabCode == 0 ? R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
        categoryRefreshArrow.setImageResource(tabCode == 0 ? R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
        companyArrow.setImageResource(tabCode == 1 ? R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
        qualityArrow.setImageResource(tabCode == 2 ? R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
        packageArrow.setImageResource(tabCode == 3 ? R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
    }

    /**
     * Marks each tab whose filter is applied with blue text and a selected-down arrow, and the
     * parameter tab with the selected filter icon; every caller passes filterState.isEnabled() as
     * classApplied.
     */
    public void updateFilterHighlight(Boolean paramsApplied, Boolean classApplied, Boolean companyApplied, Boolean qgApplied, Boolean encapApplied) {
        paramText.setTextColor(paramsApplied ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        categoryText.setTextColor(classApplied ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        categoryRefreshText.setTextColor(classApplied ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        companyText.setTextColor(companyApplied ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        qualityText.setTextColor(qgApplied ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        packageText.setTextColor(encapApplied ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        paramArrow.setImageResource(paramsApplied ? R.drawable.ic_filter_selected : R.drawable.ic_filter_normal);
        categoryArrow.setImageResource(classApplied ? R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
        categoryRefreshArrow.setImageResource(classApplied ? R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
        companyArrow.setImageResource(companyApplied ? R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
        qualityArrow.setImageResource(qgApplied ? R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
        packageArrow.setImageResource(encapApplied ? R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
    }

    /**
     * Opens the detail screen for the tapped row, passing the product's compId; optInt yields 0
     * when that key is missing.
     */
    public void openProductDetail(int position) {
        Intent intent = new Intent(ProductConditionActivity.this, ProductDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("source", "productList");
        // The pull-to-refresh header occupies position 0
        bundle.putInt("compId", ((JSONObject) filterState.getProducts().get(position - 1)).optInt("compId"));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Shows the dropdown and mask with their enter animations; callers set selectedCondition first
     * because the tab highlight is taken from it.
     */
    public void showConditionPanel() {
        conditionPanelFrame.setVisibility(View.VISIBLE);
        maskLayout.setVisibility(View.VISIBLE);
        conditionPanelFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.dd_menu_in));
        maskLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.dd_mask_in));
        highlightTab(selectedCondition.code);
    }

    /**
     * Hides the dropdown and mask with exit animations, then redraws the tab bar;
     * updateFilterHighlight runs last so applied filters stay marked after highlightTab has reset
     * them.
     */
    public void hideConditionPanel() {
        conditionPanelFrame.setVisibility(View.GONE);
        maskLayout.setVisibility(View.GONE);
        conditionPanelFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.dd_menu_out));
        maskLayout.setAnimation(AnimationUtils.loadAnimation(this, R.anim.dd_mask_out));
        highlightTab(selectedCondition.code);
        updateFilterHighlight(
                filterState.hasParamSelection(),
                filterState.isEnabled(),
                filterState.hasCompanySelection(),
                filterState.hasQgSelection(),
                filterState.hasEncapSelection());
    }

    /**
     * Back closes the innermost open layer: the dropdown first, then the parameter drawer, and
     * only then the activity. Closing the drawer this way does not reload, unlike its OK button.
     */
    @Override
    public void onBackPressed() {
        if (conditionPanelFrame.getVisibility() == View.VISIBLE) {
            selectedCondition = ConditionPanel.NONE;
            hideConditionPanel();
        } else if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            selectedCondition = ConditionPanel.NONE;
            drawerLayout.closeDrawer(GravityCompat.END);
            updateFilterHighlight(
                    filterState.hasParamSelection(),
                    filterState.isEnabled(),
                    filterState.hasCompanySelection(),
                    filterState.hasQgSelection(),
                    filterState.hasEncapSelection());
        } else {
            finish();
        }
    }
}
