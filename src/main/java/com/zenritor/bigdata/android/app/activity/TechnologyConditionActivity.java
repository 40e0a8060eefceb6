/*
 * Lists technical documents with keyword search and a drop-down panel of category checkboxes,
 * paged by pull-to-refresh, and opens PDFViewActivity for a tapped item's articlePath. All filter
 * state lives in one LibraryFilter: the search key, the selected types, the category items and the
 * product list the adapter shows. loadTechnologyList sends the filter's params to the server when
 * online. When offline and the local database exists, it starts BaseActivity.LoadContentTask
 * instead, and getContent runs a ProductSearch with the same params. selectedCategory tracks the
 * header: -1 closed, 0 open, 1 closed after OK.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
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

import unnamed.AppConstants;
import unnamed.CodeNode;
import unnamed.DmecDbHelper;
import unnamed.LibraryFilter;
import unnamed.ProductSearch;
import unnamed.RequestTask;
import unnamed.TechnologyAdapter;

public class TechnologyConditionActivity extends BaseActivity implements View.OnClickListener{
    private RequestTask requestTask;
    private String requestUrl;
    private ImageView backButton;
    private Button resetButton, okButton;
    private ImageView searchButton, categoryArrow;
    private EditText searchInput;
    private TextView categoryText, countText;
    private LinearLayout categoryLayout, conditionContainer;
    private LinearLayout maskSpace;
    private FrameLayout conditionPanel;
    private PullToRefreshListView technologyListView;
    private TechnologyAdapter technologyAdapter;
    private View categoryIndicator;
    /**
     * Only 0 changes the look in updateCategoryHeader; loadTechnologyList resets it to -1, so any
     * value set before that call is lost.
     */
    private int selectedCategory = -1;
    /**
     * Created in initData; holds the search key, type selection, category items and the product
     * list displayed by technologyAdapter.
     */
    private LibraryFilter filter;

    @Override
    public void onDataLoaded(String result) throws JSONException {
        if("TIME_OUT".equals(result)){
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            technologyListView.onRefreshComplete();
        }else{
            // Once any type id is selected, responses are no longer passed to parseLibraryData;
            // they still reach loadPagedList below.
            if(filter.getSelectedTypeIds().size() <= 0){
                filter.parseLibraryData(result);
            }
            // The list passed is the one technologyAdapter was built with; the returned count is
            // shown as "loaded N technical documents".
            int loadCount = loadPagedList(result, filter.getProducts(), technologyAdapter, null);
            countText.setText("加载了" + loadCount +"项技术资料");
            technologyListView.onRefreshComplete();
        }
        dismissDialogs();
    }

    @Override
    protected void initViews() {
        // Keeps the keyboard hidden when the page opens even though the search field is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.technology_page);
        backButton = (ImageView) findViewById(R.id.iv_back);
        okButton = (Button) findViewById(R.id.btn_technology_condition_ok);
        resetButton = (Button) findViewById(R.id.btn_technology_condition_reset);
        searchButton = (ImageView) findViewById(R.id.iv_technology_list_search_ok);
        categoryLayout = (LinearLayout) findViewById(R.id.ll_technology_condition_category);
        categoryText = (TextView) findViewById(R.id.tv_technology_condition_category);
        categoryIndicator = findViewById(R.id.v_technology_condition_category);
        categoryArrow = (ImageView) findViewById(R.id.iv_technology_condition_category);
        searchInput = (EditText) findViewById(R.id.et_technology_list_search_input);
        countText = (TextView) findViewById(R.id.tv_technology_count);
        conditionContainer = (LinearLayout) findViewById(R.id.ll_technology_condition_panel);
        conditionPanel = (FrameLayout) findViewById(R.id.fl_technology_condition_panel);
        technologyListView = (PullToRefreshListView) findViewById(R.id.lv_technology_list);
        maskSpace = (LinearLayout) findViewById(R.id.ll_technology_condition_space);
        maskSpace.setBackgroundColor(getResources().getColor(R.color.color_mask_bg));
        showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), this);
    }

    /**
     * Needs initViews to have run, since it binds the adapter to technologyListView. The adapter
     * is built over filter.getProducts(), so list and filter share one product list. It then loads
     * the first page and colors the header by whether any type is already selected.
     */
    @Override
    protected void initData() {
        filter = new LibraryFilter();
        technologyAdapter = new TechnologyAdapter(this, filter.getProducts(), R.layout.item_technology);
        technologyListView.setAdapter(technologyAdapter);

        loadTechnologyList();
        updateCategoryActive(filter.hasSelectedTypes());
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        categoryLayout.setOnClickListener(this);
        maskSpace.setOnClickListener(this);

        setupPullToRefresh(technologyListView);
        technologyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Clears and redraws first so the reload starts from an empty list; there is no
                // network check here because loadTechnologyList handles the offline cases itself.
                filter.getProducts().clear();
                technologyAdapter.notifyDataSetChanged();
                loadTechnologyList();
                // The indicator is stopped after 1000 ms whatever the request does; onDataLoaded
                // also stops it when a result arrives.
                technologyListView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        technologyListView.onRefreshComplete();
                    }
                }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Unlike pull-down, pull-up while offline shows a toast and does not try the local
                // database.
                if(isNetworkEnabled()){
                    loadTechnologyList();
                }else{
                    showToast(getResources().getString(R.string.no_network));
                    technologyListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            technologyListView.onRefreshComplete();
                        }
                    }, 1000);
                }
            }
        });

        technologyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions include the pull-to-refresh header at 0, hence position - 1. optString
                // returns "" for a missing key, and "" is treated as not uploaded.
                String articleUrl = ((JSONObject)technologyAdapter.getItem(position - 1)).optString("articlePath");
                if(articleUrl != null && !articleUrl.equals("")){
                    String articleTitle = ((JSONObject)technologyAdapter.getItem(position - 1)).optString("articleTitle");
                    Intent intent = new Intent(TechnologyConditionActivity.this, PDFViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("articlePath", articleUrl);
                    bundle.putString("title", articleTitle);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }else{
                    showToast("技术资料尚未上传！");
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Every click first hides the soft keyboard, so it closes on any button, header or mask
        // tap.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            // A new search clears the loaded products and redraws before loading, so results start
            // over with the current search text.
            case R.id.iv_technology_list_search_ok:
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), null);
                filter.resetProducts();
                technologyAdapter.notifyDataSetChanged();
                loadTechnologyList();
                break;
            case R.id.ll_technology_condition_category:
                // The header toggles the panel. Opening rebuilds the checkboxes in two columns
                // from the filter's items. Closing resets the header and recolors it by whether
                // types are selected, without reloading.
                if(conditionPanel.getVisibility() == View.GONE){
                    showConditionPanel();
                    selectedCategory = 0;
                    renderCheckBoxes(conditionContainer, filter.getLibraryItems(), 2);
                    updateCategoryHeader(selectedCategory);
                }else{
                    hideConditionPanel();
                    selectedCategory = -1;
                    updateCategoryHeader(selectedCategory);
                    updateCategoryActive(filter.hasSelectedTypes());
                }
                break;
            case R.id.btn_technology_condition_reset:
                // Reset only clears the selection and redraws the checkboxes; the list reloads
                // only on OK.
                filter.resetSelection();
                renderCheckBoxes(conditionContainer, filter.getLibraryItems(), 2);
                break;
            case R.id.btn_technology_condition_ok:
                // OK reloads with the current selection. selectedCategory is set to 1 after
                // loadTechnologyList because that call resets it to -1.
                showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), null);
                filter.resetProducts();
                technologyAdapter.notifyDataSetChanged();
                loadTechnologyList();
                hideConditionPanel();
                selectedCategory = 1;
                updateCategoryHeader(selectedCategory);
                updateCategoryActive(filter.hasSelectedTypes());
                break;
            case R.id.ll_technology_condition_space:
                // Tapping the mask closes an open panel without reloading; the active colors are
                // refreshed either way.
                if(conditionPanel.getVisibility() == View.VISIBLE){
                    hideConditionPanel();
                    selectedCategory = -1;
                    updateCategoryHeader(selectedCategory);
                }
                updateCategoryActive(filter.hasSelectedTypes());
                break;
        }
    }

    /**
     * Lays items out as checkboxes, columns per row, starting a new row whenever i % columns is 0;
     * for example, 5 items in 2 columns give rows of 2, 2 and 1. columns must be positive, since i
     * % 0 throws ArithmeticException. A null or empty list leaves the container empty.
     */
    public void renderCheckBoxes(LinearLayout container, List<CodeNode> items, int columns){
        container.removeAllViews();
        if(items != null && items.size() > 0){
            LinearLayout row = null;
            LinearLayout cell;
            for(int i = 0; i < items.size(); i++){
                if(i%columns == 0){
                    row = new LinearLayout(getApplicationContext());
                    row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    container.addView(row);
                }
                CodeNode item = items.get(i);
                cell = new LinearLayout(getApplicationContext());
                cell.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                cell.setPadding(20, 20, 20, 20);

                CheckBox checkBox = new CheckBox(getApplicationContext());
                // The checkbox id is the item's index, and the listener passes it to selectItem
                // and deselectItem, so ids match positions in items.
                checkBox.setId(i);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                // Each box gets an equal share of the screen width left after subtracting
                // dpToPx(columns * 20 + 40). With 2 columns that subtracts dpToPx(80), so on a
                // 1080 px screen where dpToPx(80) is 240, each box is (1080 - 240) / 2 = 420 px.
                int width = (dm.widthPixels - dpToPx(columns * 20 + 40))/columns;
                checkBox.setLayoutParams(new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                checkBox.setTextColor(getResources().getColorStateList(R.color.xml_selector_text_color));
                // The default check mark is hidden; the background and text color selectors show
                // the checked state.
                checkBox.setButtonDrawable(android.R.color.transparent);
                checkBox.setBackgroundResource(R.drawable.xml_selector_check_box_style);
                checkBox.setPadding(30, 20, 30, 20);
                checkBox.setTextSize(12);
                checkBox.setText(item.getItem());
                // The checked state is set before the listener is attached, so restoring it does
                // not call selectItem.
                checkBox.setChecked(item.getSelected());
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            filter.selectItem(buttonView.getId());
                        }else{
                            filter.deselectItem(buttonView.getId());
                        }
                    }
                });
                cell.addView(checkBox);
                row.addView(cell);
            }
        }
    }

    /**
     * Reads the search field into the filter on every call, paging included, so each page follows
     * the current text. With no network and no local database, it shows a tip and dismisses the
     * loading dialog, since no result will arrive.
     */
    public void loadTechnologyList(){
        requestUrl = getResources().getString(R.string.server_url) + getResources().getString(R.string.articleInfoApp_search);
        String searchKey = searchInput.getText().toString();
        filter.setSearchKey(searchKey);
        selectedCategory = -1;
        if(isNetworkEnabled()){
            requestTask = new RequestTask(this, null, filter.toRequestParams(), requestUrl);
            requestTask.send();
        }else if(DmecDbHelper.databaseExists()){
            new BaseActivity.LoadContentTask().execute();
        }else{
            showToast(getResources().getString(R.string.string_tip_no_database));
            dismissDialogs();
        }
    }

    @Override
    protected String getContent() {
        // Runs a ProductSearch with the same request params, the filter's current product count
        // and AppConstants.pageSize, and returns the result as a string.
        return new ProductSearch(this).searchProducts(filter.toRequestParams(), filter.getProductCount(), AppConstants.pageSize).toString();
    }

    /**
     * Shows the open state. Only 0 gives blue text, a blue indicator and an up arrow; any other
     * value gives black text, a gray indicator and a down arrow.
     */
    public void updateCategoryHeader(int categorySelected){
        categoryText.setTextColor(categorySelected == 0 ?
                getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        categoryIndicator.setBackgroundColor(categorySelected == 0 ?
                getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.grayLevelOne));
        categoryArrow.setImageResource(categorySelected == 0 ?
                R.drawable.ic_condition_selected_up : R.drawable.ic_condition_normal_down);
    }

    /**
     * Shows whether types are selected: blue text and a selected down arrow when true. Unlike
     * updateCategoryHeader, it leaves the indicator unchanged. A null argument throws on unboxing.
     */
    public void updateCategoryActive(Boolean categoryActive){
        categoryText.setTextColor(categoryActive ?
                getResources().getColor(R.color.blueLevelTwo) : getResources().getColor(R.color.colorBlack));
        categoryArrow.setImageResource(categoryActive ?
                R.drawable.ic_condition_selected_down : R.drawable.ic_condition_normal_down);
    }

    /**
     * Panel and mask always change together; visibility is set before the in animations are
     * attached.
     */
    public void showConditionPanel(){
        conditionPanel.setVisibility(View.VISIBLE);
        maskSpace.setVisibility(View.VISIBLE);
        conditionPanel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.dd_menu_in));
        maskSpace.setAnimation(AnimationUtils.loadAnimation(this, R.anim.dd_mask_in));
    }

    public void hideConditionPanel(){
        conditionPanel.setVisibility(View.GONE);
        maskSpace.setVisibility(View.GONE);
        conditionPanel.setAnimation(AnimationUtils.loadAnimation(this, R.anim.dd_menu_out));
        maskSpace.setAnimation(AnimationUtils.loadAnimation(this, R.anim.dd_mask_out));
    }
}
