/*
 * Runs the search page, where a spinner switches between search type 1 and search type 2 and an OK
 * button starts the search. Type 1 posts the keyword to the server when the network is up;
 * otherwise it builds the result from the local database through ProductService. Both paths hand a
 * JSON string to onDataLoaded. A non-empty data array there opens CodeClassTreeActivity with the
 * keyword and the raw array. Type 2 sends no request and opens CompanyConditionActivity with the
 * keyword instead.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompanyAdapter;
import unnamed.DmecDbHelper;
import unnamed.ProductAdapter;
import unnamed.ProductService;
import unnamed.RequestTask;

/**
 * 搜索页
 */
public class SearchActivity extends BaseActivity{

    private ImageView backButton;
    private Spinner typeSpinner;
    private EditText keywordInput;
    private ImageView deleteButton; //编辑框删除键
    private ImageView okButton;
    private LinearLayout blankPage;

    private List<JSONObject> results;
    private BaseAdapter currentAdapter;
    private ProductAdapter productAdapter;
    private CompanyAdapter companyAdapter;

    /**
     *
     * 搜索类型
     * 1：搜索产品
     * 2：搜索厂家
     */
    private int searchType;

    private int pageSize = 15;

    @Override
    protected void onResume(){
        super.onResume();
        if(results != null && results.size() <= 0){
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.page_search);
        backButton = (ImageView) this.findViewById(R.id.iv_bar_search_back);
        typeSpinner = (Spinner) this.findViewById(R.id.spinner_bar_search_select_item);
        keywordInput = (EditText) this.findViewById(R.id.et_bar_search_input);
        deleteButton = (ImageView) this.findViewById(R.id.iv_bar_search_delete);
        okButton = (ImageView) this.findViewById(R.id.iv_bar_search_ok);
        blankPage = (LinearLayout) this.findViewById(R.id.ll_search_page_blank);

        productAdapter = new ProductAdapter(this, results, R.layout.item_product, this.fileUrl);
        companyAdapter = new CompanyAdapter(this, results, R.layout.item_company, this.fileUrl);

        currentAdapter = productAdapter;
    }

    @Override
    protected void initListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchActivity.this.finish();
            }
        });

        this.blankPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the blank area hides the soft keyboard of the currently focused view.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                String keyWord = keywordInput.getText().toString();

                // This bundle is only used by the type 2 branch, which passes it to the next page.
                Bundle data = new Bundle();
                data.putString("searchKey", keyWord);

                if(searchType == 1) {
                    // The loading dialog opens before the online or offline branch; onDataLoaded
                    // or the no-database branch closes it.
                    SearchActivity.this.showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), null);

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("searchKey", keyWord);
                    if (SearchActivity.this.isNetworkEnabled()) {
                        String url = getResources().getString(R.string.server_url) + getResources().getString(R.string.productClassTreeApp_search);
                        RequestTask task = new RequestTask(SearchActivity.this, null, params, url);
                        task.send();
                    }else {
                        // Offline, the product tree is read from the local database when it
                        // exists, and its JSON goes through onDataLoaded just as a server reply
                        // would.
                        if(DmecDbHelper.databaseExists()) {
                            ProductService productService = new ProductService(SearchActivity.this);
                            JSONObject result = productService.getProductTree(params);
                            try {
                                onDataLoaded(result.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.v("JSONException", e.getMessage());
                            }
                        }else{
                            SearchActivity.this.showToast(getResources().getString(R.string.string_tip_no_database));
                            dismissDialogs();
                        }
                    }
                }else if(searchType == 2){
                    // Type 2 opens no dialog and makes no request here; the started page receives
                    // searchKey.
                    Intent intent = new Intent(SearchActivity.this, CompanyConditionActivity.class);
                    intent.putExtras(data);
                    startActivity(intent);
                }
            }
        });

        this.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text also hides the delete icon until the input is tapped again.
                keywordInput.setText("");
                deleteButton.setVisibility(View.GONE);
            }
        });
        this.keywordInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteButton.setVisibility(View.VISIBLE);
            }
        });

        this.typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The type follows the displayed text of the selected item, not its position; any
                // other text leaves searchType and the adapter unchanged. Switching type also
                // clears the keyword.
                String selectedType = (String)typeSpinner.getSelectedItem();
                if("产品".equals(selectedType)){
                    searchType = 1;
                    keywordInput.setText("");
                    currentAdapter = productAdapter;
                }else if("厂家".equals(selectedType)){
                    searchType = 2;
                    keywordInput.setText("");
                    currentAdapter = companyAdapter;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    protected void initData() {
        // Starts as type 1 unless the spinner selection below changes it.
        searchType = 1;
        pageSize = 15;

        results = new ArrayList<JSONObject>();

        String jumpSource = getIntent().getStringExtra("source");
        if("slideNav".equals(jumpSource)){
            // Opening from the slide navigation selects position 1; the spinner listener then sets
            // searchType from that item's text.
            this.typeSpinner.setSelection(1, true); //默认选中
        }
    }

    @Override
    public void onDataLoaded(String response) throws JSONException {
        // A timeout only shows a toast; the dialog is closed at the end.
        if("TIME_OUT".equals(response)){
            showToast(getResources().getString(R.string.string_tip_server_time_out));
        }else {
            JSONObject json = new JSONObject(response);
            // optJSONArray gives null when data is missing or not an array, and that counts as no
            // match, the same as an empty array.
            JSONArray responseList = json.optJSONArray("data");
            if (responseList != null && responseList.length() > 0) {
                Intent intent = new Intent(this, CodeClassTreeActivity.class);
                Bundle extras = new Bundle();
                // The keyword is read again from the input, so it is the text shown when the reply
                // arrives.
                extras.putString("searchKey", keywordInput.getText().toString());
                extras.putString("data", responseList.toString());
                intent.putExtras(extras);
                startActivity(intent);
            } else {
                showToast("没有符合条件的产品");
                dismissDialogs();
            }
        }
        dismissDialogs();
    }

    @Override
    protected void onRestart() {
        // Closes any loading dialog still showing when the user comes back from a page started by
        // a search.
        super.onRestart();
        dismissDialogs();
    }
}
