/*
 * Shows the user's farm status and a paged list of alarms from the server. loadData sends one of
 * two requests and records its kind in loadType. ALL fetches the status page, with user info, farm
 * status and a first alarm list; ONLY_AlarmList fetches pageCount alarms starting at offset
 * posStart. onDataLoaded reads loadType to decide how to parse the reply. Each shown call to
 * loadData follows showProgressDialog, and each reply path ends in dismissDialogs. Tapping an
 * alarm opens AlarmInfoNewActivity with that row's farm, house and alarm.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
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

import unnamed.AlarmListAdapter;
import unnamed.RequestTask;

/**
 * 预警信息界面
 */
public class NotificationAlarmActivity extends BaseActivity {

    private ImageView backButton;
    private TextView titleView;

    private TextView userNameView;
    private TextView farmStatusView;

    private LinearLayout dataLayout;
    private LinearLayout emptyLayout;

    private PullToRefreshListView alarmListView;
    private AlarmListAdapter alarmAdapter;
    /**
     * Shared with alarmAdapter: pages are appended to it, and pull-down clears it in place.
     */
    private List<JSONObject> alarmList;
    private TextView alarmTag;

    private LoadType loadType;
    
    private LinearLayout statusInfoLayout;
    
    private String alarmListUrl = "";
    private String statusUrl = "";
    /**
     * Row offset of the next alarm page. Pull-down resets it to 0 and pull-up adds pageCount, so
     * pages start at 0, 30, 60 and so on.
     */
    private Integer posStart = 0;
    private Integer pageCount = 30;// 默认加载30条记录
    private Intent intent;
    /**
     * Tells which reply shape the outstanding request returns; onDataLoaded branches on it.
     */
    enum LoadType {
        ALL, ONLY_AlarmList
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /*********************************************
     * SETUP STUFF
     **********************************************/
    @Override
    protected void initViews() {
    	intent = getIntent();
        setContentView(R.layout.page_notification_alarm);
        statusInfoLayout = (LinearLayout) findViewById(R.id.state_status_info);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_bar_title);
        titleView.setText("预警信息");
        userNameView = (TextView) findViewById(R.id.tv_welcome_user_name);
        farmStatusView = (TextView) findViewById(R.id.tv_farm_status);
        
        dataLayout = (LinearLayout) findViewById(R.id.ll_alarm_list);
        alarmListView = (PullToRefreshListView) findViewById(R.id.lv_alarm_list);
        alarmList = new ArrayList<JSONObject>();
        alarmAdapter = new AlarmListAdapter(this, alarmList, R.layout.item_alarm_info);
        alarmListView.setAdapter(alarmAdapter);
        
        alarmTag = (TextView) findViewById(R.id.tag_alarms);
    }

    @Override
    protected void initData() {
        // Both URLs must be built before loadData runs, because loadData reads them.
        statusUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_findStatusInfoFragmentData);
        alarmListUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_findAlarmListByUser);
        showProgressDialog("示例智能养殖平台", "正在获取数据...");
        loadData(LoadType.ALL);
    }

    @Override
    protected void initListeners() {
    	
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        alarmListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isNetworkEnabled()) {
                    alarmList.clear();
                    // Resetting the offset together with the clear makes the reload start from the
                    // first page.
                    posStart = 0;
                    showProgressDialog("示例智能养殖平台", "正在获取数据...");
                    loadData(LoadType.ONLY_AlarmList);
                } else {
                    showToast(getResources().getString(R.string.no_network));
                    // Offline, posStart is left unchanged and the pull indicator is ended at once.
                    alarmListView.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isNetworkEnabled()) {
                    // The offset advances before the request. Starting from 0, the next request
                    // asks for 30 rows from offset 30.
                    posStart += pageCount;
                    showProgressDialog("示例智能养殖平台", "正在获取数据...");
                    loadData(LoadType.ONLY_AlarmList);
                } else {
                    showToast(getResources().getString(R.string.no_network));
                    alarmListView.onRefreshComplete();
                }
            }

        });

        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
        	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
                try {
                	 // position is one ahead of alarmList, so position 1 reads element 0. Each
                	 // value goes through String.valueOf, so a JSON number becomes its decimal
                	 // text.
                	 String farmName = String.valueOf(alarmList.get(position-1).get("farmName")); //获取当前项的农场总名称
                	 String houseId = String.valueOf(alarmList.get(position-1).get("houseId"));
                     String houseCode = String.valueOf(alarmList.get(position-1).get("houseCode"));
                	 String alarmId = String.valueOf(alarmList.get(position-1).get("alarmId"));//获取报警ID
                	 // The report page receives houseId and alarmId as query parameters, for
                	 // example "?houseId=7&alarmId=42".
                	 String reportUrl = getString(R.string.url_app_server)+getString(R.string.url_app_report_alarmHouse)+"?houseId="+houseId+"&alarmId="+alarmId;
                	 
                	 Intent intent = new Intent(NotificationAlarmActivity.this, AlarmInfoNewActivity.class);
                     // totleName joins the farm name and house code as "name(code)" for the next
                     // screen's title.
                     intent.putExtra("totleName",farmName+"("+houseCode+")"); //传递数据
                     intent.putExtra("url",reportUrl); //传递数据
                     
                     intent.putExtra("farmName",farmName); //传递数据
                     intent.putExtra("houseCode",houseCode); //传递数据
                     // alarmId and houseId are passed as Integer extras, so their text must be
                     // numeric.
                     intent.putExtra("alarmId",Integer.valueOf(alarmId)); //传递数据
                     intent.putExtra("houseId",Integer.valueOf(houseId)); //传递数据
                     startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /*********************************************
     * EVENT HANDLER
     **********************************************/
    @Override
    public void onBackPressed() {
        finish();
    }

    public void loadData(LoadType lt) {
        User user = loadUser();
        Map<String, String> params = new HashMap<String, String>();
        // loadUser is inherited. The user id is the only parameter of the ALL request.
        params.put("userId", String.valueOf(user.getUserId()));
        String url = "";
        if (lt == LoadType.ALL) {
            url = statusUrl;
            loadType = LoadType.ALL;
        } else if (lt == LoadType.ONLY_AlarmList) {
            // Only the alarm-list request is paged, with posStart as its offset and pageCount as
            // its size.
            params.put("posStart", posStart.toString());
            params.put("count", pageCount.toString());
            url = alarmListUrl;
            loadType = LoadType.ONLY_AlarmList;
        }
        // onDataLoaded relies on the loadType set just above to read the reply to this request.
        RequestTask requestTask = new RequestTask(this, null, params, url);
        requestTask.send();
    }

    @Override
    public void onDataLoaded(String result) throws JSONException {
        // The time-out marker is no JSON: it is told, and the refresh and dialog end.
        if ("TIME_OUT".equals(result)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            alarmListView.onRefreshComplete();
            dismissDialogs();
            return;
        }
        JSONObject jsonObject = new JSONObject(result);
        // success is compared as text, so both a boolean false and the string "false" count as
        // failure. A reply without "success" is treated as a success.
        if ("false".equals(jsonObject.optString("success"))) {
            showToast(jsonObject.optString("msg"));
            alarmListView.onRefreshComplete();
            dismissDialogs();
        } else {
            if (loadType == LoadType.ALL) {

                // The ALL reply nests three objects. userInfo and farmStatus must be present,
                // because their fields are read without a null check.
                JSONObject jsonUserInfo = jsonObject.optJSONObject("userInfo");
                JSONObject jsonAlarmList = jsonObject.optJSONObject("alarmList");
                JSONObject jsonFarmStatus = jsonObject.optJSONObject("farmStatus");
                String name = jsonUserInfo.optString("userName");
                // The user name is formatted into the welcome string resource.
                String welcome = String.format(getString(R.string.status_welcome_user_name), name);
                userNameView.setText(welcome);

                String farmStatus = jsonFarmStatus.optString("farmStatus");

                farmStatusView.setText(farmStatus);

                // 在此添加预警信息
                // Warning messages can be added here
                if (jsonAlarmList.optJSONArray("data").length() == 0) {
                	dataLayout.setVisibility(View.GONE);
                	if (emptyLayout != null) {
                		emptyLayout.setVisibility(View.VISIBLE);
                	}
                	alarmTag.setBackgroundColor(getResources().getColor(R.color.wens_green_60per));
                	statusInfoLayout.setBackgroundResource(R.drawable.wens_info_farm_normal);
                } else {
                	// The nested alarmList object is serialised again so that loadPagedList can
                	// read its "data" array and append it to alarmList.
                	loadPagedList(jsonAlarmList.toString(), alarmList, alarmAdapter, "data");
                	alarmListView.onRefreshComplete();
                }
            } else if (loadType == LoadType.ONLY_AlarmList) {
                // A paged reply carries "data" at its top level.
                loadPagedList(jsonObject.toString(), alarmList, alarmAdapter, "data");
                alarmListView.onRefreshComplete();
            }
            dismissDialogs();
        }
    }
    
	/**
     * 弹出提示
     * 
     * @param title
     *            标注
     * @param message
     *            提示文字
     */
	public void showProgressDialog(String title, String message){
		// 实例化对象，并指定RingDialog的风格
		loadingDialog = new ProgressDialog(this);
		// Each call creates a new dialog that replaces the one in loadingDialog, so dismissDialogs
		// closes only the latest. setCancelable(true) lets the back key close it.
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setTitle(title);
		loadingDialog.setMessage(message);
		loadingDialog.setIndeterminate(false);
		loadingDialog.setCancelable(true);
		// 显示
		loadingDialog.show();
	}
    
    @Override
    public void dismissDialogs() {
		if (loadingDialog != null) {
			// Only loadingDialog is closed here; dialogs held in other fields are left alone.
			loadingDialog.cancel();
		}
	}

}
