/*
 * Shows the home status screen: a welcome line, a farm status text and two pull-to-refresh lists,
 * one of alarms and one of the user's farms, which two tab labels switch between. Every request
 * goes out through a RequestTask with this fragment as the callback, and the answer arrives in
 * onDataLoaded. The sending method records the kind of load in loadType, and onDataLoaded branches
 * on that field to decide which views and list to fill, so only the latest request's kind is
 * remembered. Each list keeps its own start offset and page size: pull-down clears the list and
 * resets the offset to 0, and pull-up adds one page size. Three grade buttons switch the alarm
 * list into filtered mode, and later alarm refreshes reuse the stored searchParams.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.AlarmInfoNewActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompanyPrefsStore;
import unnamed.AlarmListAdapter;
import unnamed.MyFarmAdapter;
import unnamed.RequestTask;

public class StatusInfoFragment extends BaseFragment implements View.OnClickListener {

    /**
     * 农场列表
     */
    private List<JSONObject> farmList;

    /**
     * Returns the same list object the farm adapter was built on, not a copy, and it is null until
     * onCreateView has run initData.
     */
    public List<JSONObject> getFarmList() {
        return farmList;
    }

    /**
     * 报警列表
     */
    private List<JSONObject> alarmList;

    /**
     * 请求农场列表开始坐标
     */
    private Integer farmPosStart = 0;

    /**
     * 请求农场列表每页记录条数
     */
    private Integer farmPageCount = 30;

    /**
     * 请求报警列表开始坐标
     */
    private Integer alarmPosStart = 0;

    /**
     * 请求报警列表每页记录条数
     */
    private Integer alarmPageCount = 30;

    /**
     * 请求报警列表URL
     */
    private String alarmUrl = "";

    /**
     * 农场列表Adapter
     */
    private MyFarmAdapter farmAdapter;

    /**
     * 报警列表Adapter
     */
    private AlarmListAdapter alarmAdapter;

    /**
     * 请求农场列表URL
     */
    private String farmUrl = "";

    /**
     * IndexActivity对象
     */
    private IndexActivity indexActivity;

    /**
     * 标题
     */
    private String defaultTitle = "首页";

    /**
     * 标题
     */
    private TextView titleView;

    /**
     * 首页状态信息Layout
     */
    private LinearLayout statusInfoLayout;


    /**
     * 左边导航快捷键
     */
    private ImageView navImage;

    /**
     * 页面根节点
     */
    private View rootView;

    /**
     * 报警列表Layout
     */
    private LinearLayout alarmListLayout;

    /**
     * 农场列表Layout
     */
    private LinearLayout farmListLayout;

    /**
     * 用户名
     */
    private TextView userNameView;

    /**
     * 报警列表
     */
    private PullToRefreshListView alarmListView;

    /**
     * 农场列表
     */
    private PullToRefreshListView farmListView;

    /**
     * 报警列表快捷键
     */
    private TextView alarmsTab;

    /**
     * 农场列表快捷键
     */
    private TextView farmsTab;

    /**
     * 农场状态
     */
    private TextView farmStatusView;

    /**
     * 一级报警过滤按钮
     */
    private Button alarmGradeOneBtn;

    /**
     * 二级报警过滤按钮
     */
    private Button alarmGradeTwoBtn;

    /**
     * 三级报警过滤按钮
     */
    private Button alarmGradeThreeBtn;

    /**
     * 是否启用报警信息过滤
     */
    private Boolean searchActive = false;

    /**
     * 报警信息过滤后每次加载的参数
     */
    private Map<String, String> searchParams = new HashMap<>();


    /**
     * 当前Activity
     */
    public static Activity currentActivity = null;

    /**
     * 当前选中农场Id
     */
    public static String currentFarmId = "";

    /**
     * 当前用户
     */
    public static User currentUser = null;

    /**
     * 加载内容类型
     */
    enum LoadType {
        /**
         * 加载所有数据
         */
        ALL,
        /**
         * 加载农场列表数据
         */
        ONLY_MyFarmList,
        /**
         * 加载报警列表数据
         */
        ONLY_AlarmList
    }

    /**
     * 加载内容类型
     */
    private LoadType loadType;

    /**
     * Sets the static currentActivity and currentUser fields, and onDestroy resets both to null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentActivity = this.getActivity();
        // the stored user: the background re-login of loadUser() waits for onCreateView's networkManager
        currentUser = CompanyPrefsStore.loadUser(getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        currentActivity = null;
        currentUser = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The root view is inflated only once and kept in the field. When the view is created
        // again, the cached root is returned at once, so the data is not reloaded and the
        // listeners are not set up again.
        if (rootView != null) {
            return rootView;
        }
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_status_info, container, false);

        // The dialog opened here for the first ALL load is closed by onDataLoaded, which dismisses
        // it on every path it takes.
        showLoadingDialog("丰禾智能养殖平台", "正在获取数据...");

        // The order matters. initGradeButtons and initViews need rootView. initData must run
        // before initViews because the adapters are built on the farmList and alarmList it
        // creates. initListeners needs the views that initViews looks up.
        initGradeButtons();
        initData();
        initViews();
        initListeners();
        farmList.clear();
        alarmList.clear();
        // ALL sends only userId to the combined status URL, and one response brings the user info,
        // the farm status and the first page of both lists.
        loadData(LoadType.ALL);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an IndexActivity, otherwise this cast throws. Its side menu and its
        // fragment manager are used later.
        this.indexActivity = (IndexActivity) activity;

    }

    /**
     * All three grade buttons start dimmed at alpha 0.4. A tap raises the chosen one to 1 and dims
     * the other two, so the alpha marks which filter is active.
     */
    public void initGradeButtons() {
        alarmGradeOneBtn = (Button) rootView.findViewById(R.id.alarm_grade_one_btn);
        alarmGradeTwoBtn = (Button) rootView.findViewById(R.id.alarm_grade_two_btn);
        alarmGradeThreeBtn = (Button) rootView.findViewById(R.id.alarm_grade_three_btn);

        alarmGradeOneBtn.setAlpha(0.4f);
        alarmGradeTwoBtn.setAlpha(0.4f);
        alarmGradeThreeBtn.setAlpha(0.4f);

        // Each grade handler follows the same steps. It points alarmUrl at the alarm endpoint,
        // turns on filtered mode, clears the list and resets the offset to 0. It keeps only this
        // searchType in searchParams for later pull refreshes, and it sends a separate map with
        // the same type for the first page.
        alarmGradeOneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusInfoFragment.this.showLoadingDialog("丰禾智能养殖平台", "正在获取数据...");
                alarmGradeOneBtn.setAlpha(1f);
                alarmGradeTwoBtn.setAlpha(0.4f);
                alarmGradeThreeBtn.setAlpha(0.4f);
                alarmUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_findAlarmListByUser);
                searchActive = true;
                alarmList.clear();
                alarmPosStart = 0;
                Map<String, String> searchObj = new HashMap<>();
                searchObj.put("searchType", "btn_searchFirstLevel");
                searchParams.clear();
                searchParams.put("searchType", "btn_searchFirstLevel");
                loadFilteredAlarms(searchObj, LoadType.ONLY_AlarmList);
            }
        });
        // Same steps as the first-level button, using the second-level search type.
        alarmGradeTwoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusInfoFragment.this.showLoadingDialog("丰禾智能养殖平台", "正在获取数据...");
                alarmGradeOneBtn.setAlpha(0.4f);
                alarmGradeTwoBtn.setAlpha(1f);
                alarmGradeThreeBtn.setAlpha(0.4f);
                alarmUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_findAlarmListByUser);
                searchActive = true;
                searchParams.clear();
                searchParams.put("searchType", "btn_searchSecondLevel");
                alarmList.clear();
                alarmPosStart = 0;
                Map<String, String> searchObj = new HashMap<>();
                searchObj.put("searchType", "btn_searchSecondLevel");
                loadFilteredAlarms(searchObj, LoadType.ONLY_AlarmList);
            }
        });
        // Same steps again, using the third-level search type.
        alarmGradeThreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatusInfoFragment.this.showLoadingDialog("丰禾智能养殖平台", "正在获取数据...");
                alarmGradeOneBtn.setAlpha(0.4f);
                alarmGradeTwoBtn.setAlpha(0.4f);
                alarmGradeThreeBtn.setAlpha(1f);
                alarmUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_findAlarmListByUser);
                searchActive = true;
                alarmList.clear();
                alarmPosStart = 0;
                searchParams.clear();
                searchParams.put("searchType", "btn_searchThirdlyLevel");
                Map<String, String> searchObj = new HashMap<>();
                searchObj.put("searchType", "btn_searchThirdlyLevel");
                loadFilteredAlarms(searchObj, LoadType.ONLY_AlarmList);
            }
        });

    }

    private void initData() {

        // cacheKey holds the URL of the combined status request, and loadData sends LoadType.ALL
        // requests to it.
        cacheKey = getString(R.string.url_app_server) + getString(R.string.url_app_json_findStatusInfoFragmentData);

        farmUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_findMyFarmByUser);
        alarmUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_findAlarmListByUser);
        // Later code clears and refills these two list instances and never assigns new ones, and
        // the adapters in initViews are given these same objects.
        farmList = new ArrayList<>();
        alarmList = new ArrayList<>();
    }

    /**
     * 初始化UI控件
     */
    public void initViews() {
        statusInfoLayout = (LinearLayout) rootView.findViewById(R.id.state_status_info);
        navImage = (ImageView) rootView.findViewById(R.id.iv_fragment_home_bar_nav);

        userNameView = (TextView) rootView.findViewById(R.id.tv_welcome_user_name);
        farmStatusView = (TextView) rootView.findViewById(R.id.tv_farm_status);

        alarmListLayout = (LinearLayout) rootView.findViewById(R.id.ll_alarm_list);
        alarmListView = (PullToRefreshListView) rootView.findViewById(R.id.lv_alarm_list);
        // The alarm adapter and the farm adapter below are each bound to their list field once,
        // here.
        alarmAdapter = new AlarmListAdapter(getActivity(), alarmList, R.layout.item_alarm_info);
        alarmListView.setAdapter(alarmAdapter);
        alarmsTab = (TextView) rootView.findViewById(R.id.tag_alarms);

        farmListLayout = (LinearLayout) rootView.findViewById(R.id.ll_farm_list);
        farmListView = (PullToRefreshListView) rootView.findViewById(R.id.lv_my_farm_list);
        farmAdapter = new MyFarmAdapter(getActivity(), farmList, R.layout.item_my_farm);
        farmListView.setAdapter(farmAdapter);
        farmsTab = (TextView) rootView.findViewById(R.id.tag_farms);

        titleView = (TextView) rootView.findViewById(R.id.tv_fragment_home_bar_title);
        titleView.setText(defaultTitle);


    }

    /**
     * 初始化监听
     */
    public void initListeners() {
        navImage.setOnClickListener(this);
        alarmsTab.setOnClickListener(StatusInfoFragment.this);
        farmsTab.setOnClickListener(StatusInfoFragment.this);

        // Farm paging works by offset. A pull-down clears the list and sends posStart 0. Each
        // pull-up adds farmPageCount, so with a page size of 30 the offsets go 0, 30, 60. When
        // offline, the spinner is stopped here, because no request is sent and onDataLoaded will
        // not run.
        farmListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    farmList.clear();
                    farmPosStart = 0;
                    loadData(LoadType.ONLY_MyFarmList);
                } else {
                    showTip(getResources().getString(R.string.no_network));
                    farmListView.onRefreshComplete();
                }
            }


            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    farmPosStart += farmPageCount;
                    loadData(LoadType.ONLY_MyFarmList);
                } else {
                    showTip(getResources().getString(R.string.no_network));
                    farmListView.onRefreshComplete();
                }
            }

        });

        // Alarm refreshes use the same offset arithmetic as the farm list. Once a grade button has
        // set searchActive, they go through loadFilteredAlarms with the stored searchParams, so
        // the chosen filter carries over to later pages and refreshes.
        alarmListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    if (!searchActive) {
                        alarmList.clear();
                        alarmPosStart = 0;
                        loadData(LoadType.ONLY_AlarmList);
                    } else {
                        alarmList.clear();
                        alarmPosStart = 0;
                        loadFilteredAlarms(searchParams, LoadType.ONLY_AlarmList);
                    }


                } else {
                    showTip(getResources().getString(R.string.no_network));
                    alarmListView.onRefreshComplete();
                }
            }


            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    if (!searchActive) {
                        alarmPosStart += alarmPageCount;
                        loadData(LoadType.ONLY_AlarmList);
                    } else {
                        alarmPosStart += alarmPageCount;
                        loadFilteredAlarms(searchParams, LoadType.ONLY_AlarmList);
                    }
                } else {
                    showTip(getResources().getString(R.string.no_network));
                    alarmListView.onRefreshComplete();
                }
            }

        });

        // The code reads alarmList at position - 1, so the first alarm row is list position 1, one
        // past the pull-to-refresh header.
        alarmListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // JSONObject.get throws JSONException when a key is absent, and the catch
                    // below then just prints the trace, so no activity is opened.
                    String farmName = String.valueOf(alarmList.get(position - 1).get("farmName"));
                    String houseId = String.valueOf(alarmList.get(position - 1).get("houseId"));
                    // String.valueOf of a JSON null gives "null", and it is replaced by "0" so
                    // that the Integer.valueOf call below gets a number.
                    if (houseId.equals("null")) {
                        houseId = "0";
                    }
                    String houseCode = String.valueOf(alarmList.get(position - 1).get("houseCode"));
                    String alarmId = String.valueOf(alarmList.get(position - 1).get("alarmId"));
                    // For example, houseId 12 and alarmId 5 give a URL ending in
                    // "?houseId=12&alarmId=5".
                    String houseUrl = getString(R.string.url_app_server) + getString(R.string.url_app_report_alarmHouse) + "?houseId=" + houseId + "&alarmId=" + alarmId;
                    Intent intent = new Intent(getActivity(), AlarmInfoNewActivity.class);
                    intent.putExtra("totleName", farmName + "(" + houseCode + ")");
                    intent.putExtra("url", houseUrl);
                    intent.putExtra("farmName", farmName);
                    intent.putExtra("houseCode", houseCode);
                    intent.putExtra("alarmId", Integer.valueOf(alarmId));
                    intent.putExtra("houseId", Integer.valueOf(houseId));
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Builds the parameters for the requested kind of load and sends them; the response is handled
     * in onDataLoaded. For example, ONLY_MyFarmList after one pull-up sends userId, posStart=30
     * and count=30 to farmUrl.
     */
    public void loadData(LoadType type) {
        // The type is stored before sending so that onDataLoaded can branch on it. A second
        // request started before the first one answers overwrites it.
        loadType = type;
        User user = loadUser();
        Map<String, String> params = new HashMap<String, String>();
        params.put("userId", String.valueOf(user.getUserId()));
        String url = "";
        if (type == LoadType.ALL) {
            url = cacheKey;
        } else if (type == LoadType.ONLY_MyFarmList) {
            params.put("posStart", farmPosStart.toString());
            params.put("count", farmPageCount.toString());
            url = farmUrl;
        } else if (type == LoadType.ONLY_AlarmList) {
            // Alarm loads, filtered or not, all send this same searchTypeMultiple value.
            params.put("searchTypeMultiple", "getAlarmInfoForApp");
            params.put("posStart", alarmPosStart.toString());
            params.put("count", alarmPageCount.toString());
            url = alarmUrl;
        }
        RequestTask requestTask = new RequestTask(null, this, params, url);
        requestTask.send();

    }

    /**
     * Writes its keys into params itself, so the caller's map is changed. The URL is whatever
     * alarmUrl currently holds.
     */
    public void loadFilteredAlarms(Map<String, String> params, LoadType type) {
        loadType = type;
        // The result carries the same userId, posStart, count and searchTypeMultiple keys as an
        // unfiltered alarm load, plus the searchType the caller put in the map.
        params.put("userId", String.valueOf(this.loadUser().getUserId()));
        params.put("posStart", alarmPosStart.toString());
        params.put("count", alarmPageCount.toString());
        params.put("searchTypeMultiple", "getAlarmInfoForApp");
        String url = alarmUrl;
        RequestTask requestTask = new RequestTask(null, this, params, url);
        requestTask.send();
    }


    /**
     * optString reads boolean false and the string "false" alike, so either form counts as a
     * failure. The server message (or the time-out tip) is then shown, no lists are touched, and
     * the dialog and any pull refresh end.
     */
    @Override
    public void onDataLoaded(String result) throws JSONException {
        // The time-out marker is not JSON, so it is checked before parsing. Both lists stop
        // refreshing because either one may have started the request.
        if ("TIME_OUT".equals(result)) {
            showTip(getString(R.string.string_tip_server_time_out));
            alarmListView.onRefreshComplete();
            farmListView.onRefreshComplete();
            this.dismissLoadingDialog();
            return;
        }
        // A result that is neither the marker nor valid JSON makes this constructor throw
        // JSONException out of the method.
        JSONObject data = new JSONObject(result);
        if ("false".equals(data.optString("success"))) {
            showTip(data.optString("msg"));
            alarmListView.onRefreshComplete();
            farmListView.onRefreshComplete();
            this.dismissLoadingDialog();
            return;
        }
        // An ALL response must contain userInfo, alarmList, myFarmList and farmStatus.
        // optJSONObject gives null for a missing key, and the dereferences below would then throw.
        if (loadType == LoadType.ALL) {
            JSONObject userInfo = data.optJSONObject("userInfo");
            JSONObject alarmListObj = data.optJSONObject("alarmList");
            JSONObject alarmInfo = data.optJSONObject("alarmInfo");
            JSONObject farmListObj = data.optJSONObject("myFarmList");
            JSONObject farmStatusInfo = data.optJSONObject("farmStatus");
            String userName = userInfo.optString("userName");
            // The welcome text comes from a format resource with the user name inserted.
            String userHint = String.format(getString(R.string.status_welcome_user_name), userName);
            userNameView.setText(userHint);
            String farmStatus = farmStatusInfo.optString("farmStatus");
            farmStatusView.setText(farmStatus);

            // When there are no alarms, the alarm list is hidden and the farm list is shown
            // instead, with the alarm tab tinted and the status background changed. Otherwise the
            // alarm rows are loaded, and the alarm layout's visibility is not touched.
            if (alarmListObj.optJSONArray("data").length() == 0) {
                alarmListLayout.setVisibility(View.GONE);
                farmListLayout.setVisibility(View.VISIBLE);
                alarmsTab.setBackgroundColor(
                        getResources().getColor(R.color.wens_green_60per));
                statusInfoLayout.setBackgroundResource(
                        R.drawable.wens_info_farm_normal);
            } else {
                // The alarm block and its "data" key are passed to loadPagedList together with
                // alarmList and alarmAdapter.
                this.loadPagedList(alarmListObj.toString(), alarmList, alarmAdapter, "data");
                alarmListView.onRefreshComplete();
            }
            this.loadPagedList(farmListObj.toString(), farmList, farmAdapter, "data");
            farmListView.onRefreshComplete();
        } else if (loadType == LoadType.ONLY_AlarmList) {
            // A grade-button load opens its own loading dialog, so that dialog is closed here as
            // well.
            if (searchActive) {
                this.dismissLoadingDialog();
            }
            this.loadPagedList(data.toString(), alarmList, alarmAdapter, "data");
            alarmListView.onRefreshComplete();
        } else if (loadType == LoadType.ONLY_MyFarmList) {
            this.loadPagedList(data.toString(), farmList, farmAdapter, "data");
            // When the farm list is not empty, its first farm becomes the static currentFarmId.
            // This uses the first row of the whole list, even after a pull-up. Then onResume is
            // called directly on the fragment tagged "Company". getString throws JSONException if
            // farmId is missing.
            if (farmList.size() > 0) {
                currentFarmId = farmList.get(0).getString("farmId");
                indexActivity.getSupportFragmentManager().findFragmentByTag("Company").onResume();
            }

            farmListView.onRefreshComplete();
        }
        // Reached by all three load kinds once their data has been applied, so every successful
        // response closes the dialog.
        this.dismissLoadingDialog();
    }


    @Override
    public void onClick(View view) {
        // The nav icon toggles the host's side menu, and each tab shows its own list layout and
        // hides the other, so only one is visible at a time.
        switch (view.getId()) {
            case R.id.iv_fragment_home_bar_nav:
                indexActivity.getSideMenu().toggle();
                break;
            case R.id.tag_alarms:
                alarmListLayout.setVisibility(View.VISIBLE);
                farmListLayout.setVisibility(View.GONE);
                break;
            case R.id.tag_farms:
                farmListLayout.setVisibility(View.VISIBLE);
                alarmListLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }
}
