/*
 * Shows the breeding houses of the farm currently selected in StatusInfoFragment as a
 * pull-to-refresh list, together with the farm and company names and the time of the last refresh.
 * loadHouses posts the farm id to the server and opens a loading dialog. The reply arrives in
 * onDataLoaded, which fills houseList and ends both the refresh and the dialog on each path it
 * completes. onResume reloads when the selected farm has changed since the last load, and tapping
 * a row opens the detail screen for that house.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.BreedingHouseDetailActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.BreedingHouseAdapter;
import unnamed.RequestTask;

public class BreedingHouseFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private View rootView;
    private ImageView navImage;
    private TextView farmNameView;
    private TextView companyNameView;
    private TextView updateTimeView;
    private PullToRefreshListView houseListView;
    private BreedingHouseAdapter houseAdapter;

    private List<JSONObject> houseList;
    private String farmId;

    /**
     * Formats refresh times as month-day and 24-hour time, so the 5th of March at 14:07 becomes
     * 03-05 14:07.
     */
    private SimpleDateFormat dateFormat;   //显示刷新日期格式

    public BreedingHouseFragment(){
        dateFormat = new SimpleDateFormat("MM-dd HH:mm");
        farmId = "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The inflated view is kept across calls and reused when the view is recreated. initData,
        // initViews and initListeners still run each time.
        if (rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.fragment_breeding_house, container, false);
        }

        initData();
        initViews();
        initListeners();

        loadHouses();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        String selectedFarmId = StatusInfoFragment.currentFarmId;
        // Reloads only when the farm chosen elsewhere differs from the one last loaded. Returning
        // to this screen without a change sends no request.
        if (!farmId.equals(selectedFarmId)) {
            farmId = selectedFarmId;
            loadHouses();
        }
    }

    private void initData(){
        // cacheKey is built from the server base and the find-houses path, and loadHouses hands it
        // to RequestTask.
        cacheKey = getString(R.string.url_app_server) + getString(R.string.url_app_json_findHouseByFarm);
        houseList = new ArrayList<JSONObject>();
        farmId = StatusInfoFragment.currentFarmId;
    }

    public void initViews() {
        navImage = (ImageView) rootView.findViewById(R.id.iv_fragment_home_bar_nav);
        farmNameView = (TextView) rootView.findViewById(R.id.tv_breeding_house_farm_name);
        companyNameView = (TextView) rootView.findViewById(R.id.tv_breeding_house_company_name);
        updateTimeView = (TextView) rootView.findViewById(R.id.tv_breeding_house_update_time);
        houseListView = (PullToRefreshListView) rootView.findViewById(R.id.lv_breeding_house_list);

        houseAdapter = new BreedingHouseAdapter(getActivity(), houseList, R.layout.item_breeding_house);
        houseListView.setAdapter(houseAdapter);

        houseListView.setOnItemClickListener(this);
    }

    public void initListeners() {
        navImage.setOnClickListener(this);
        houseListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down empties the list before reloading. Pull-up keeps it, although a
                // successful reply clears it before refilling anyway. When offline the spinner is
                // stopped at once, because no reply will come to stop it.
                if (isOnline()) {
                    houseList.clear();
                    loadHouses();
                }
                else {
                    showTip(getResources().getString(R.string.no_network));
                    houseListView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    loadHouses();
                }
                else {
                    showTip(getResources().getString(R.string.no_network));
                    houseListView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    public void loadHouses() {
        // If no farm is selected (a null or empty id), nothing is sent and no dialog opens.
        if (farmId != null && !"".equals(farmId)) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("farmId", farmId);

            RequestTask requestTask = new RequestTask(null, this, params, cacheKey);
            showLoadingDialog(getString(R.string.app_full_name), getString(R.string.string_holder_loading));
            requestTask.send();
        }
    }

    @Override
    public void onDataLoaded(String responseData) throws JSONException {
        // The time-out marker is no JSON: it is told, and the refresh and dialog end as they do for
        // a failure.
        if ("TIME_OUT".equals(responseData)) {
            showTip(getString(R.string.string_tip_server_time_out));
            houseListView.onRefreshComplete();
            dismissLoadingDialog();
            return;
        }
        JSONObject obj = new JSONObject(responseData);
        // success is read as a string, so both a JSON false and "false" match. A missing field
        // gives an empty string and falls through to the success branch.
        if("false".equals(obj.optString("success"))){
            showTip(obj.optString("msg"));
            houseListView.onRefreshComplete();
            dismissLoadingDialog();
            return;
        }
        else {
            String farmName = obj.optString("farmName");   //获取农场名称
            String companyName = obj.optString("companyName");   //获取企业名称
            farmNameView.setText(farmName);
            companyNameView.setText(companyName);
            String updateTime = dateFormat.format(new Date());  //获取当前时间
            updateTimeView.setText(updateTime);
            // The list is cleared first so that a reply replaces the rows instead of appending to
            // them. The rows are taken from the "data" key.
            houseList.clear();
            loadPagedList(responseData, houseList, houseAdapter, "data");

            //刷新完成
            houseListView.onRefreshComplete();
            dismissLoadingDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
            // Clicked positions are one ahead of houseList, so position 1 reads index 0. A houseId
            // that is the literal string "null" opens nothing.
            String houseId = houseList.get(position -1).optString("houseId");

            if(houseId != null && !"null".equals(houseId)){
                bundle.putString("houseId", houseId);
                Intent intent = new Intent(getActivity(), BreedingHouseDetailActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
    }
}
