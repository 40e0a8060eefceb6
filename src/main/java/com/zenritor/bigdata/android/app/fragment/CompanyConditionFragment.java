/*
 * Shows a searchable, filterable and sortable list of companies. Pages come from the server when
 * online, or from a local database when offline. The FilterModel in conditions holds the keyword,
 * the category and province selections, the sort options and the result list given to the adapter.
 * Each user action edits that model, clears the results where needed and calls loadCompanies.
 * Server replies return through onDataLoaded, which parses the filter options, fills the list and
 * rebuilds any open condition panel. selectedCondition links the panel, its tab highlights, and
 * the selection list that the checkboxes and the reset button act on.
 */
package com.zenritor.bigdata.android.app.fragment;

import org.json.JSONException;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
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
import com.zenritor.bigdata.android.app.activity.CompanyDetailActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

import java.util.List;

import unnamed.CodeNode;
import unnamed.CompanyInfo;
import unnamed.CompanyListAdapter;
import unnamed.CompanyPrefsStore;
import unnamed.DiskCache;
import unnamed.DmecDbHelper;
import unnamed.FilterModel;
import unnamed.RequestTask;

/**
 * CompanyConditionFragment
 * 厂家页面
 */
public class CompanyConditionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Inflated once in onCreateView and returned again on later calls, so views, listeners and
     * list state survive the fragment being shown again.
     */
    private View rootView;                           // fragment全局view

    /**
     * Shared search state: the keyword, category and province selections, sort options, and the
     * result list the adapter is built on.
     */
    private FilterModel conditions;                  // 搜索条件
    /**
     * -1 when no condition panel is open, 0 for the category panel, 1 for the region panel. The
     * checkbox listeners, the reset button and onDataLoaded read it to pick which selection list
     * or options to use.
     */
    private int selectedCondition = -1;              // 选中的那个条件
    private IndexActivity indexActivity;
    private CompanyListAdapter listAdapter;          // 列表适配器
    private RequestTask searchTask;
    /**
     * Built once in onCreateView from the server base URL and the search path, both string
     * resources.
     */
    private String searchUrl;

    private Button btnConditionOk;            // 条件选择确定按钮
    private Button btnConditionReset;         // 条件选择重置按钮

    private LinearLayout llSortName;
    private LinearLayout llSortLocal;
    private ImageView ivSortName;
    private ImageView ivSortLocal;
    private TextView tvSortName;
    private TextView tvSortLocal;
    private View vSortName;
    private View vSortLocal;
    private LinearLayout llConditionCategory;     // 条件-分类
    private LinearLayout llConditionLocal;        // 条件-地区
    private TextView tvConditionCategory;
    private TextView tvConditionLocal;
    private View vConditionCategory;
    private View vConditionLocal;
    private ImageView ivConditionCategory;
    private ImageView ivConditionLocal;

    private PullToRefreshListView plvList;                 // 列表
    private LinearLayout llConditionContainer;             // 条件选择父容器
    private LinearLayout llMaskSpace;                      // 空白处
    private FrameLayout flConditionPanel;                  // 条件选择panel
    /**
     * Mirrors the panel's visibility as set by showConditionPanel and hideConditionPanel.
     */
    private boolean isShowConditionPanel;                  // 条件选择是否显示
    private LinearLayout llTop;                            // 导航容器
    private ImageView ivNav;                               // 导航
    private ImageView ivBack;                               // 返回
    private ImageView ivSearchOk;                          // 搜索确定按钮
    private TextView tvTitle;
    private EditText etSearchInput;
    private TextView tvCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything in this block runs only on the first call; later calls return the same view
        // with its list, filters and listeners intact.
        if (rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.fragment_company, container, false);
            // Keeps the keyboard from opening on its own even though the search field is on
            // screen.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // 文件缓存名
            cacheName = getActivity().getResources().getString(R.string.file_url);

            // Views must be looked up before listeners are bound and before etSearchInput and
            // plvList are used below.
            initViews();
            bindListeners();

            Intent intent = getActivity().getIntent();
            Bundle bundle = intent.getExtras();
            String key = null;
            // With no extras the keyword is the empty string; with extras but no searchKey entry,
            // getString returns null and that null is passed on.
            if (bundle == null)
                key = "";
            else
                key = bundle.getString("searchKey");
            etSearchInput.setText(key);

            // The model starts from the incoming keyword, and the adapter is handed the model's
            // result list, which the rest of the class clears and refills.
            conditions = new FilterModel(key);
            listAdapter = new CompanyListAdapter(getActivity(), conditions.getResults(), R.layout.item_company, cacheName);
            plvList.setAdapter(listAdapter);

            searchUrl = getResources().getString(R.string.server_url)
                    + getResources().getString(R.string.codeCompanyApp_search);
            prefs = getActivity().getSharedPreferences(prefName, Activity.MODE_PRIVATE);                  // preferences本地存储
            user = CompanyPrefsStore.loadUser(prefs);                                                     // 加载用户信息
            imageCache = DiskCache.getInstance(getActivity());                    // 图片缓存初始化
            dataManager.loadUserFrom(prefs);                                            // 数据管理器中初始化本地存储引用
            bitmapManager.setImageCache(imageCache);                                     // 图片管理器中初始化图片缓存引用
            // Sets the initial tab arrows and colours from whatever category or region selections
            // the new model starts with.
            setConditionTabStates(conditions.hasClassSelection(), conditions.hasProvinceSelection());
        }
        return rootView;
    }

    // 服务器查询完成
    @Override
    public void onDataLoaded(String result) throws JSONException {
        // A TIME_OUT result skips parsing and leaves the list as it was, but the loading dialog is
        // still dismissed below.
        if (!"TIME_OUT".equals(result)) {
            conditions.parseFilters(result);
            // The count returned by loadPagedList for the codeCompany entries is shown as the
            // total; for example, 37 gives 共查找到37个厂家.
            int count = loadPagedList(result, conditions.getResults(), listAdapter, "codeCompany");
            tvCount.setText("共查找到" + count + "个厂家");
            plvList.onRefreshComplete();
            // If a panel is open, its checkboxes are rebuilt from the options parseFilters has
            // just read, so a reset or a new search shows the current options. With -1, nothing is
            // rebuilt.
            switch (selectedCondition) {
                case 0:
                    renderConditionItems(llConditionContainer, conditions.getClassOptions(), 2);
                    break;
                case 1:
                    renderConditionItems(llConditionContainer, conditions.getProvinceOptions(), 2);
                    break;
            }
        }
        dismissLoadingDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be IndexActivity, or this cast throws ClassCastException; the reference is
        // used to reach the side menu.
        indexActivity = (IndexActivity) activity;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Loads only when there are no results yet, so returning to this screen does not refetch a
        // list that is already shown.
        if (conditions.getResults() == null || (conditions.getResults() != null && conditions.getResults().size() <= 0)) {
            loadCompanies();
        }
    }

    // 初始化view
    protected void initViews() {
        ivBack = (ImageView) rootView.findViewById(R.id.iv_back);
        ivBack.setVisibility(View.GONE);
        ivNav = (ImageView) rootView.findViewById(R.id.iv_nav);
        ivSearchOk = (ImageView) rootView.findViewById(R.id.iv_company_search_ok);
        btnConditionOk = (Button) rootView.findViewById(R.id.btn_company_condition_ok);
        btnConditionReset = (Button) rootView.findViewById(R.id.btn_company_condition_reset);

        llSortName = (LinearLayout) rootView.findViewById(R.id.ll_company_sort_name);
        llSortLocal = (LinearLayout) rootView.findViewById(R.id.ll_company_sort_local);
        ivSortName = (ImageView) rootView.findViewById(R.id.iv_company_sort_name);
        ivSortLocal = (ImageView) rootView.findViewById(R.id.iv_company_sort_local);
        tvSortName = (TextView) rootView.findViewById(R.id.tv_company_sort_name);
        tvSortLocal = (TextView) rootView.findViewById(R.id.tv_company_sort_local);
        vSortName = (View) rootView.findViewById(R.id.v_company_sort_name);
        vSortLocal = (View) rootView.findViewById(R.id.v_company_sort_local);
        llConditionCategory = (LinearLayout) rootView.findViewById(R.id.ll_company_condition_category);
        llConditionLocal = (LinearLayout) rootView.findViewById(R.id.ll_company_condition_local);
        tvConditionCategory = (TextView) rootView.findViewById(R.id.tv_company_condition_category);
        tvConditionLocal = (TextView) rootView.findViewById(R.id.tv_company_condition_local);
        vConditionCategory = (View) rootView.findViewById(R.id.v_company_condition_category);
        vConditionLocal = (View) rootView.findViewById(R.id.v_company_condition_local);
        ivConditionCategory = (ImageView) rootView.findViewById(R.id.iv_company_condition_category);
        ivConditionLocal = (ImageView) rootView.findViewById(R.id.iv_company_condition_local);
        etSearchInput = (EditText) rootView.findViewById(R.id.et_company_search_input);
        tvCount = (TextView) rootView.findViewById(R.id.tv_company_count);
        plvList = (PullToRefreshListView) rootView.findViewById(R.id.lv_company_list);
        llConditionContainer = (LinearLayout) rootView.findViewById(R.id.ll_company_condition_panel);
        flConditionPanel = (FrameLayout) rootView.findViewById(R.id.fl_company_condition_panel);
        llMaskSpace = (LinearLayout) rootView.findViewById(R.id.ll_company_condition_space);
        // The blank area under the panel gets the mask colour and closes the panel when tapped
        // (see onClick).
        llMaskSpace.setBackgroundColor(getResources().getColor(R.color.color_mask_bg));
        llTop = (LinearLayout) rootView.findViewById(R.id.ll_company_condition_nav);
        tvTitle = (TextView) rootView.findViewById(R.id.tv_bar_title);
    }

    // 监听器绑定
    protected void bindListeners() {
        ivNav.setOnClickListener(this);
        ivSearchOk.setOnClickListener(this);
        btnConditionReset.setOnClickListener(this);
        btnConditionOk.setOnClickListener(this);
        llSortName.setOnClickListener(this);
        llSortLocal.setOnClickListener(this);
        llConditionCategory.setOnClickListener(this);
        llConditionLocal.setOnClickListener(this);
        llMaskSpace.setOnClickListener(this);

        setupPullToRefresh(plvList);
        plvList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down starts over: the results are cleared and the adapter notified before
                // reloading, so the old rows disappear at once.
                conditions.getResults().clear();
                listAdapter.notifyDataSetChanged();
                loadCompanies();

                // Ends the refresh indicator after 1000 ms whether or not a response has arrived;
                // onDataLoaded also ends it when data comes back.
                plvList.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        plvList.onRefreshComplete();
                    }
                }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up keeps the current results and loads again with the same conditions.
                loadCompanies();
                plvList.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        plvList.onRefreshComplete();
                    }
                }, 1000);
            }
        });
        plvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), CompanyDetailActivity.class);
                Bundle bundle = new Bundle();
                // The position counts the pull-to-refresh header as row 0, so row 1 maps to result
                // index 0. The chosen company's code is passed to the detail screen.
                String code = conditions.getResults().get(position - 1).optString("code");
                bundle.putString("code", code);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_nav:
                // Preferences and user are re-read on each tap, so the side menu shows the current
                // login state before it is toggled.
                prefs = getActivity().getSharedPreferences(prefName, Activity.MODE_PRIVATE);                  // preferences本地存储
                user = loadUser();
                if (user.getLogin()) {
                    indexActivity.refreshSidemenuUserInfo();
                }
                indexActivity.getSideMenu().toggle();
                break;
            // The search icon and the panel's OK button share this path: the typed keyword is
            // stored, any open panel closes, results are cleared and a new load starts.
            case R.id.iv_company_search_ok:
            case R.id.btn_company_condition_ok:
                // 条件确定
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data));
                String key = etSearchInput.getText().toString();
                conditions.setKeyword(key);
                if (flConditionPanel.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                    selectedCondition = -1;
                }
                conditions.getResults().clear();
                loadCompanies();

                // updateConditionTabs drops the open-tab underline, then setConditionTabStates
                // sets each tab's arrow and text colour from whether it has selections. The order
                // matters because the second call overwrites the icons and colours the first one
                // set.
                updateConditionTabs(selectedCondition);
                setConditionTabStates(conditions.hasClassSelection(), conditions.hasProvinceSelection());
                break;
            case R.id.ll_company_condition_category:
                // 搜索条件
                if (flConditionPanel.getVisibility() == View.GONE) {
                    showConditionPanel();
                    selectedCondition = 0;
                    renderConditionItems(llConditionContainer, conditions.getClassOptions(), 2);
                    updateConditionTabs(selectedCondition);
                } else {
                    hideConditionPanel();
                    selectedCondition = -1;

                    updateConditionTabs(selectedCondition);
                    setConditionTabStates(conditions.hasClassSelection(), conditions.hasProvinceSelection());
                }
                break;
            case R.id.ll_company_condition_local:
                // 搜索条件地区
                if (flConditionPanel.getVisibility() == View.GONE) {
                    showConditionPanel();
                    // Same toggle as the category tab, but it opens on province options and marks
                    // the region tab as active.
                    selectedCondition = 1;
                    renderConditionItems(llConditionContainer, conditions.getProvinceOptions(), 2);
                    updateConditionTabs(selectedCondition);
                } else {
                    hideConditionPanel();
                    selectedCondition = -1;

                    updateConditionTabs(selectedCondition);
                    setConditionTabStates(conditions.hasClassSelection(), conditions.hasProvinceSelection());
                }
                break;
            case R.id.ll_company_sort_name:
                // 排序方法
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data));
                if (flConditionPanel.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                    selectedCondition = -1;
                }
                // toggleSort(0) advances the name sort, and the resulting order text picks the
                // look: asc or desc highlight the name tab, and any other value returns it to the
                // default.
                conditions.toggleSort(0);
                conditions.getResults().clear();
                switch (conditions.getSortOptions().get(0).getOrderText()) {
                    case "asc":
                        ivSortName.setImageResource(R.drawable.ic_sort_asc);
                        tvSortName.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    case "desc":
                        ivSortName.setImageResource(R.drawable.ic_sort_desc);
                        tvSortName.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    default:
                        ivSortName.setImageResource(R.drawable.ic_sort_default);
                        tvSortName.setTextColor(getResources().getColor(R.color.colorBlack));
                }
                // Only one sort tab is highlighted at a time, so the region sort's look is reset
                // here.
                ivSortLocal.setImageResource(R.drawable.ic_sort_default);
                tvSortLocal.setTextColor(getResources().getColor(R.color.colorBlack));
                loadCompanies();
                break;
            case R.id.ll_company_sort_local:
                // 排序方法
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data));
                if (flConditionPanel.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                    selectedCondition = -1;
                }
                // Mirrors the name sort, using sort option 1 and resetting the name tab instead.
                conditions.toggleSort(1);
                conditions.getResults().clear();
                switch (conditions.getSortOptions().get(1).getOrderText()) {
                    case "asc":
                        ivSortLocal.setImageResource(R.drawable.ic_sort_asc);
                        tvSortLocal.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    case "desc":
                        ivSortLocal.setImageResource(R.drawable.ic_sort_desc);
                        tvSortLocal.setTextColor(getResources().getColor(R.color.blueLevelTwo));
                        break;
                    default:
                        ivSortLocal.setImageResource(R.drawable.ic_sort_default);
                        tvSortLocal.setTextColor(getResources().getColor(R.color.colorBlack));
                }
                ivSortName.setImageResource(R.drawable.ic_sort_default);
                tvSortName.setTextColor(getResources().getColor(R.color.colorBlack));
                loadCompanies();
                break;
            case R.id.ll_company_condition_space:
                // Tapping the mask closes an open panel and restores the tab looks without
                // starting a search.
                if (flConditionPanel.getVisibility() == View.VISIBLE) {
                    hideConditionPanel();
                    selectedCondition = -1;
                    updateConditionTabs(selectedCondition);
                    setConditionTabStates(conditions.hasClassSelection(), conditions.hasProvinceSelection());
                }
                break;
            case R.id.btn_company_condition_reset:
                // 重置按钮
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data));
                // Reset clears only the selections of the open panel; with selectedCondition -1
                // nothing is cleared, yet the list still reloads. The panel stays open, and
                // onDataLoaded rebuilds its checkboxes.
                switch (selectedCondition) {
                    case 0:
                        conditions.clearClassSelections();
                        break;
                    case 1:
                        conditions.clearProvinceSelections();
                        break;
                }
                conditions.getResults().clear();
                loadCompanies();
                break;
            default:
                break;
        }
    }

    // 条件的显示
    public void renderConditionItems(LinearLayout llContainer, List<CodeNode> items, int column) {
        // Rebuilds the grid from scratch on each call, with column checkboxes per row; a null or
        // empty list leaves the container empty.
        llContainer.removeAllViews();
        if (items != null && items.size() > 0) {
            LinearLayout llRow = null;
            for (int i = 0; i < items.size(); i++) {
                // A new row starts every column items: with column 2, items 0 and 1 share the
                // first row and item 2 starts the second.
                if (i % column == 0) {
                    llRow = new LinearLayout(getContext());
                    llRow.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    llRow.setOrientation(LinearLayout.HORIZONTAL);
                    llContainer.addView(llRow);
                }
                CodeNode item = items.get(i);
                LinearLayout llMain = new LinearLayout(getContext());
                llMain.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                llMain.setPadding(20, 20, 20, 20);
                CheckBox checkbox = new CheckBox(getActivity());
                // The id is the item's index, which the listener passes back to the model to
                // select or deselect that option.
                checkbox.setId(i);
                DisplayMetrics dm = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                // The screen width is split evenly after subtracting 20 dp per column plus 40 dp.
                // With column 2 this is (widthPixels - dpToPx(80)) / 2; a 1080 px screen where 80
                // dp is 240 px gives 420 px per box.
                checkbox.setLayoutParams(new LinearLayout.LayoutParams((dm.widthPixels - dpToPx(20 * column + 20 * 2)) / column, LinearLayout.LayoutParams.WRAP_CONTENT));
                checkbox.setTextColor(getResources().getColorStateList(R.color.xml_selector_text_color));
                // A transparent button drawable hides the tick mark, so only the selector
                // background and text colour show the checked state.
                checkbox.setButtonDrawable(android.R.color.transparent);
                checkbox.setBackgroundResource(R.drawable.xml_selector_check_box_style);
                checkbox.setPadding(30, 20, 30, 20);
                checkbox.setTextSize(12F);
                checkbox.setText(item.getItem());
                // setChecked runs before the listener is attached, so showing stored selections
                // does not call back into the model.
                checkbox.setChecked(item.getSelected());
                CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Which selection list changes depends on selectedCondition at the moment
                        // of the tap, not when the box was built.
                        switch (selectedCondition) {
                            case 0:
                                if (isChecked) {
                                    conditions.selectClass(buttonView.getId());
                                } else {
                                    conditions.deselectClass(buttonView.getId());
                                }
                                break;
                            case 1:
                                if (isChecked) {
                                    conditions.selectProvince(buttonView.getId());
                                } else {
                                    conditions.deselectProvince(buttonView.getId());
                                }
                                break;
                        }
                    }
                };
                checkbox.setOnCheckedChangeListener(checkedChangeListener);
                llMain.addView(checkbox);
                llRow.addView(llMain);
            }
        }
    }

    // 服务器加载数据
    public void loadCompanies() {
        // The keyword is re-read from the input field on every load, so typed text applies even to
        // pull-to-refresh and sort taps.
        String key = etSearchInput.getText().toString();
        // Online, the query goes to the server with this fragment as callback. Offline, the local
        // database is searched only if it exists; otherwise no load starts and the dialog closes.
        if (isOnline()) {
            conditions.setKeyword(key);
            searchTask = new RequestTask(null, this, conditions.buildQueryParams(), searchUrl);
            searchTask.send();
        } else {
            // 本地数据库是否存在
            if (DmecDbHelper.databaseExists()) {
                BaseFragment.LoadContentTask task = new BaseFragment.LoadContentTask();
                task.execute();
            } else {
                dismissLoadingDialog();
            }
        }
    }

    /**
     * Local query: it stores the same keyword, builds the same query parameters as the server
     * request, runs them against the local company data and returns the result as a string.
     */
    @Override
    protected String getContent() {
        // 数据库查询过程
        String key = etSearchInput.getText().toString();
        conditions.setKeyword(key);
        CompanyInfo company = new CompanyInfo(getActivity());
        return company.searchCompanies(conditions.buildQueryParams()).toString();
    }

    /**
     * Highlights the tab matching selectedCondition (0 category, 1 region) with a blue underline,
     * blue text and an up arrow. Any other value, such as -1, shows both tabs normal.
     */
    public void updateConditionTabs(int selectedCondition) {
        vConditionCategory.setBackgroundColor(selectedCondition == 0 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
        vConditionLocal.setBackgroundColor(selectedCondition == 1 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
        ivConditionCategory.setImageResource(selectedCondition == 0 ? R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
        ivConditionLocal.setImageResource(selectedCondition == 1 ? R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
        tvConditionCategory.setTextColor(selectedCondition == 0 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        tvConditionLocal.setTextColor(selectedCondition == 1 ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
    }

    /**
     * Marks a tab that has selections with a selected down arrow and blue text, and leaves the
     * underlines alone. The arguments are unboxed, so null throws NullPointerException.
     */
    public void setConditionTabStates(Boolean hasClass, Boolean hasProvince) {
        ivConditionCategory.setImageResource(hasClass ? R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
        ivConditionLocal.setImageResource(hasProvince ? R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
        tvConditionCategory.setTextColor(hasClass ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        tvConditionLocal.setTextColor(hasProvince ? getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
    }

    // 显示条件栏
    public void showConditionPanel() {
        // The panel and its mask are always shown together and given their in animations.
        flConditionPanel.setVisibility(View.VISIBLE);
        llMaskSpace.setVisibility(View.VISIBLE);
        flConditionPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_menu_in));
        llMaskSpace.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_mask_in));
        isShowConditionPanel = true;

    }

    // 隐藏条件栏
    public void hideConditionPanel() {
        flConditionPanel.setVisibility(View.GONE);
        llMaskSpace.setVisibility(View.GONE);
        flConditionPanel.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_menu_out));
        llMaskSpace.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dd_mask_out));
        isShowConditionPanel = false;
    }
}
