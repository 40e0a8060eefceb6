/*
 * Shows the user's submitted suggestions as a pull-to-refresh list and opens a detail page for a
 * tapped entry. initViews builds the list view and binds the adapter to the suggestions list.
 * initData then requests the first page through loadSuggestionList. onDataLoaded passes the
 * response to loadPagedList, shows the returned count and stops the refresh indicator and loading
 * dialog. Pull-down clears the list before requesting, so the offset restarts at zero, while
 * pull-up requests from the current list size.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompanyPrefsStore;
import unnamed.RequestTask;
import unnamed.SuggestionAdapter;

public class SuggestionListActivity extends BaseActivity {

    private ImageView backButton;
    private TextView titleText;
    private TextView countText;
    private PullToRefreshListView suggestionListView;
    private SuggestionAdapter suggestionAdapter;
    /**
     * Backing list shared with suggestionAdapter; it is created in initViews, cleared on
     * pull-down, and its size is the paging offset sent to the server.
     */
    private List<JSONObject> suggestions;

    @Override
    public void initData() {
        loadSuggestionList();
    }

    @Override
    public void initViews() {
        // The loading dialog opens before the layout is set and stays up until onDataLoaded
        // dismisses it.
        showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), null);
        suggestions = new ArrayList<>();
        setContentView(R.layout.personal_suggestion_list);
        backButton = (ImageView) findViewById(R.id.iv_back);
        suggestionListView = (PullToRefreshListView) findViewById(R.id.lv_suggestion_list);
        // The adapter is built over the same list instance that loadPagedList later receives
        // together with this adapter.
        suggestionAdapter = new SuggestionAdapter(this, suggestions, R.layout.item_suggestion);
        suggestionListView.setAdapter(suggestionAdapter);
        titleText = (TextView) findViewById(R.id.tv_bar_title);
        countText = (TextView) findViewById(R.id.tv_suggestion_count);
    }

    @Override
    public void onDataLoaded(String result) throws JSONException {
        // "TIME_OUT" is the result string for a timed-out request. The refresh is ended and the
        // loading dialog is dismissed on both paths.
        if("TIME_OUT".equals(result)){
            showToast(getResources().getString(R.string.string_tip_server_time_out));
        }else{
            // loadPagedList gets the list and its adapter; its return value is shown as the total,
            // in text meaning "N opinions or suggestions submitted in total".
            int suggestionCount = loadPagedList(result, suggestions, suggestionAdapter, null);
            countText.setText("一共反馈了" + suggestionCount + "条意见或建议");
        }
        suggestionListView.onRefreshComplete();
        dismissDialogs();
    }

    /**
     * Builds the request for the next page: userId from the stored user when present, and posStart
     * set to the number of suggestions already held. For example, 20 loaded items give posStart
     * "20", and after a pull-down clear it is "0". Without a network it only shows a tip and sends
     * nothing.
     */
    public void loadSuggestionList() {
        if(isNetworkEnabled()){
            Map<String, String> params = new HashMap<>();
            userPrefs = getSharedPreferences(prefName, Context.MODE_PRIVATE);
            user = CompanyPrefsStore.loadUser(userPrefs);
            if(suggestions != null){
                pageIndex = suggestions.size();
            }
            // userId is left out when no user or id is stored, and the request is still sent.
            if(user != null && user.getUserId() != null){
                params.put("userId", user.getUserId().toString());
            }
            params.put("posStart", "" + pageIndex);
            String url = getResources().getString(R.string.server_url)
                    + getResources().getString(R.string.appSuggestion_search);
            RequestTask requestTask = new RequestTask(this, null, params, url);
            requestTask.send();
        }else{
            showTipById(R.string.string_tip_no_network);
        }
    }

    @Override
    public void initListeners() {
        // 页面退出
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleText.setText("我的意见列表");

        setupPullToRefresh(suggestionListView);
        suggestionListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if(isNetworkEnabled()){
                    // Clearing first makes loadSuggestionList compute posStart as 0, so the list
                    // reloads from the first page.
                    suggestions.clear();
                    loadSuggestionList();
                }else{
                    showToast(getResources().getString(R.string.no_network));
                    // No request is sent here, so onDataLoaded will not run and the refresh
                    // indicator must be stopped now.
                    suggestionListView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if(isNetworkEnabled()){
                    loadSuggestionList();
                }else{
                    showToast(getResources().getString(R.string.no_network));
                    suggestionListView.onRefreshComplete();
                }
            }
        });

        suggestionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                Intent intent = new Intent(SuggestionListActivity.this, SuggestionDetailActivity.class);
                int id = -1;
                try {
                    // Positions count the pull-to-refresh header at 0, so position - 1 indexes
                    // suggestions; if the item has no int id, -1 is still passed to the detail
                    // page.
                    id = suggestions.get(position - 1).getInt("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Bundle bundle = new Bundle();
                bundle.putString("source", "suggestionList");
                bundle.putInt("id", id);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
    }
}
