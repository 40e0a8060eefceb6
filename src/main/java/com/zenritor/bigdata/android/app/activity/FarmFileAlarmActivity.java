/*
 * Shows one farm's header (name, phone, address, type, department and status icons) above a paged,
 * pull-to-refresh list of its alarms. initData opens a progress dialog and requests the farm
 * record. onDataLoaded fills the header and, only when farmState is "异常", chains a second request
 * for the first alarm page. The loadType field is set by loadData and read by onDataLoaded to tell
 * which kind of reply it is parsing, so each reply is read by whichever type was requested last.
 * Taps on alarm rows or header views open other screens, passing fields from the row's or the
 * farm's JSON as extras.
 */
package com.zenritor.bigdata.android.app.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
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
import com.zenritor.bigdata.android.app.fragment.StatusInfoFragment;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AlarmListAdapter;
import unnamed.CenterImageSpan;
import unnamed.RequestTask;

/**
 * 养殖场档案预警信息列表
 */
public class FarmFileAlarmActivity extends BaseActivity {

    //获取意图数据
    private Intent intent;

    //页面标题
    private ImageView backButton;
    private TextView titleText;

    //养殖场信息展示
    private LinearLayout farmSearchLayout;

    //预警信息列表
    private PullToRefreshListView pullRefreshList;
    private AlarmListAdapter alarmAdapter;
    /**
     * The same list instance is handed to the adapter and to loadPagedList, and pull-down clears
     * it in place rather than replacing it.
     */
    private List<JSONObject> alarmList;
    private LinearLayout alarmListLayout;

    //养殖场基本信息内容
    private TextView farmNameText;           //养殖场名称
    private TextView farmTellText;           //养殖场电话号码
    private TextView farmAddressText;        //养殖场地址
    private TextView farmTypeText;           //养殖场种类
    private TextView farmDepartmentText;     //养殖场管理部门
    private ImageView farmStateImage;         //养殖场状态；正常/异常
    private ImageView farmFileImage;          //养殖场档案查看按钮
    private ImageView farmOnlineImage;        //养殖场在线情况；在线/断网
    private ImageView farmMapImage;           //养殖场地图按钮

    //加载模块枚举类
    enum LoadType {ALL, ONLY_MyFarm, ONLY_AlarmList}
    /**
     * Written by loadData just before each send and read by onDataLoaded to choose between parsing
     * a farm record and parsing an alarm page.
     */
    private LoadType loadType;

    //页面其他数据
    private View pageWebView;                //用来显示webView页面是否显示

    //预警信息列表，分页常量
    private Integer posStart = 0;
    /**
     * Sent as posStart and count. Each pull-up adds one page to the offset (0, then 30, then 60),
     * and pull-down resets it to 0.
     */
    private Integer pageCount = 30;
    //养殖场ID
    private Integer farmId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        // The intent is kept so the farmId extra can be read below; it defaults to 0 when the
        // caller did not supply it.
        intent = getIntent();//获取意图数据
        setContentView(R.layout.page_farm_file_alarm);

        //实例化页面标题
        backButton=findViewById(R.id.iv_back);
        titleText=findViewById(R.id.tv_bar_title);

        //设置标题
        intent.getStringExtra("totleName");
        titleText.setText("预警信息");

        //设置养殖场ID
        farmId=intent.getIntExtra("farmId",0);

        //预警信息列表，初始化
        alarmListLayout=findViewById(R.id.ll_alarm_list);
        pullRefreshList = findViewById(R.id.lv_alarm_list);
        alarmList = new ArrayList<>();
        // The adapter starts on the empty list with the item_alarm_info row layout; rows appear
        // once an alarm page is loaded into alarmList.
        alarmAdapter = new AlarmListAdapter(FarmFileAlarmActivity.this, alarmList, R.layout.item_alarm_info);
        pullRefreshList.setAdapter(alarmAdapter);

        //获取养殖场信息，实例化各个控件
        farmSearchLayout = findViewById(R.id.ll_my_farm_search);
        // The header and the web icon stay hidden until the first farm reply arrives; onDataLoaded
        // then shows both, even when the reply held no farm row.
        farmSearchLayout.setVisibility(View.GONE);

        //获取webView页面图标是否显示
        pageWebView=findViewById(R.id.v_page_web);
        pageWebView.setVisibility(View.GONE);

        //养殖场名称、电话、地址
        farmNameText = findViewById(R.id.tv_farm_search_name);
        farmTellText = findViewById(R.id.tv_farm_search_tell);
        farmAddressText = findViewById(R.id.tv_farm_search_address);

        //养殖场类型、管理部门
        farmTypeText = findViewById(R.id.tv_farm_search_type);
        farmDepartmentText = findViewById(R.id.tv_farm_search_department);

        //养殖场在线、异常、档案、地图按钮
        farmStateImage = findViewById(R.id.iv_my_farm_state);
        farmFileImage = findViewById(R.id.iv_my_farm_file);
        farmOnlineImage = findViewById(R.id.iv_my_farm_online);
        farmMapImage = findViewById(R.id.iv_my_farm_map);
    }

    @Override
    protected void initData() {
        //显示对话框
        showProgress("云牧智能养殖平台", "正在获取数据...");
        //加载养殖场信息
        loadData(LoadType.ONLY_MyFarm);
    }

    @Override
    protected void initListeners() {
        //页面标题，返回按钮监听
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //销毁本活动，并返回上一个活动
                FarmFileAlarmActivity.this.finish();
            }
        });

        //列表控件滑动事件
        pullRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                //判断网络情况
                if (isNetworkEnabled()){
                    // Starting over from the first page: the rows are dropped and the offset is
                    // zeroed so the reload does not stack onto the old rows.
                    alarmList.clear();
                    posStart = 0;
                    //显示对话框
                    showProgress("云牧智能养殖平台", "正在获取数据...");
                    //只加载预警列表
                    loadData(LoadType.ONLY_AlarmList);
                }else{
                    showToast(getResources().getString(R.string.no_network));
                    // No request is sent on this path, so the refresh indicator is ended here
                    // directly.
                    pullRefreshList.onRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                //判断网络情况
                if (isNetworkEnabled()){
                    // The list is not cleared here, unlike pull-down; only the offset moves
                    // forward, for example from 30 to 60 with the 30-row page size.
                    posStart += pageCount;
                    //显示对话框
                    showProgress("云牧智能养殖平台", "正在获取数据...");
                    //只加载预警列表
                    loadData(LoadType.ONLY_AlarmList);
                }else{
                    // As on pull-down, the indicator is ended here because no reply will arrive to
                    // end it.
                    showToast(getResources().getString(R.string.no_network));
                    pullRefreshList.onRefreshComplete();
                }
            }
        });

        //设置预警列表内容监听
        pullRefreshList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are read at position - 1, so list position 1 maps to alarmList index 0.
                try {

                    //养殖场名称
                    String farmName = String.valueOf(alarmList.get(position - 1).get("farmName"));
                    //栋舍ID，编号，
                    String houseId = String.valueOf(alarmList.get(position - 1).get("houseId"));
                    String houseCode = String.valueOf(alarmList.get(position - 1).get("houseCode"));
                    //预警ID、预警信息
                    String alarmId=String.valueOf(alarmList.get(position - 1).get("alarmId"));
                    // Detail URL built from the server base and the alarm-house path, with houseId
                    // and alarmId appended as query parameters, for example ?houseId=5&alarmId=12.
                    String url = getString(R.string.url_app_server) + getString(R.string.url_app_report_alarmHouse) + "?houseId="+houseId+"&alarmId="+alarmId;


                    Intent intent=new Intent(FarmFileAlarmActivity.this, AlarmInfoNewActivity.class);
                    //标题传值
                    intent.putExtra("totleName",farmName+"("+houseCode+")");
                    intent.putExtra("url", url);
                    intent.putExtra("farmName",farmName);
                    intent.putExtra("houseCode",houseCode);
                    // The ids are sent as Integer extras, parsed from the string forms read above.
                    intent.putExtra("alarmId",Integer.valueOf(alarmId));
                    intent.putExtra("houseId",Integer.valueOf(houseId));
                    startActivity(intent);

                } catch (JSONException e) {
                    // JSONObject.get throws JSONException for a missing key; the tap is then only
                    // logged and no screen opens.
                    e.printStackTrace();
                }
            }
        });

        //养殖场实时档案视频监控点击监听
        View.OnClickListener farmIconClickListener = new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                // With no farm data the views carry no tag, so a tap does nothing.
                if (v.getTag() == null) {
                    // Tags are set only in onDataLoaded when the farm array has a row, so before
                    // that, or after an empty reply, these views ignore taps.
                    return;
                }
                JSONObject tag;
                // One listener serves three views. The view id picks the target screen, and the
                // tag, which is the farm JSON, supplies the extras.
                switch (v.getId()) {
                    case R.id.iv_my_farm_file://养殖场档案查看
                        //创建一个活动空间
                        tag = (JSONObject) v.getTag();
                        Intent farmFileIntent=new Intent(FarmFileAlarmActivity.this, FarmFileActivity.class);
                        //传递标题和养殖场ID
                        try {
                            farmFileIntent.putExtra("totleName",tag.getString("farmName"));
                            farmFileIntent.putExtra("farmId", tag.getInt("farmId"));
                            startActivity(farmFileIntent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.iv_my_farm_map://地图查看
                        tag = (JSONObject) v.getTag();
                        // The map URL carries the user id from StatusInfoFragment.currentUser and
                        // the farm id from the tag, plus fixed flags for alarm, count and online.
                        try {
                            //手机客户端API 请求地址
                            final String mapUrl = getString(R.string.url_app_server) + getString(R.string.url_app_report_mapBoard) + "ForFarm?userId="
                                    + StatusInfoFragment.currentUser.getUserId() + "&farmAlarm=false&count=0&isOnLine=1&farmId=" + tag.getInt("farmId");
                            // The map opens only when the farm has coordinates
                            // (isLongitudelatitude is 1); otherwise the tap does nothing, matching
                            // the map_no icon set in onDataLoaded.
                            if(tag.getInt("isLongitudelatitude")==1){
                                Intent intent=new Intent(FarmFileAlarmActivity.this, FarmMapActivity.class);
                                intent.putExtra("totleName",tag.getString("farmName"));
                                intent.putExtra("url", mapUrl);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Tapping the farm name opens the house video screen for this farm.
                    case R.id.tv_farm_search_name://档案视频监控界面进入
                        tag = (JSONObject) v.getTag();
                        try {
                            Intent intent=new Intent(FarmFileAlarmActivity.this, HouseVideoActivity.class);
                            //标题传值
                            intent.putExtra("totleName",tag.getString("farmName"));
                            intent.putExtra("farmId", tag.getInt("farmId"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        };
        //养殖场名称、档案、地图点击监听
        farmNameText.setOnClickListener(farmIconClickListener);
        farmFileImage.setOnClickListener(farmIconClickListener);
        farmMapImage.setOnClickListener(farmIconClickListener);
    }

    /*
     * 返回按钮的功能
     * 说明：销毁本活动，并返回上一个活动
     */
    @Override
    public void onBackPressed() {
        // Finishes this screen directly when back is pressed.
        FarmFileAlarmActivity.this.finish();
    }

    /*
     * 异步请求数据方法
     * 说明：初始化时，分别加载不同模块间的内容
     */
    public void loadData(LoadType load) {
        // Stored before sending so the reply is parsed as the matching kind; a second call before
        // the first reply arrives would overwrite it.
        loadType = load;

        // The farm request uses the search-all mode with an empty farmInfo filter, narrowed to
        // this screen's farmId.
        if (loadType.equals(LoadType.ONLY_MyFarm)) {
            User user = loadUser();
            String url = getString(R.string.url_app_server) + getString(R.string.url_app_farm_farmId);
            Map<String, String> params = new HashMap<>();
            params.put("userId", user.getUserId().toString());
            params.put("searchType", "btn_searchAll");
            params.put("farmInfo", "");
            params.put("farmId",farmId.toString());

            RequestTask requestTask = new RequestTask(FarmFileAlarmActivity.this, null, params, url);
            // No dialog is opened here. Each caller opens one first, and the chained call from
            // onDataLoaded reuses the dialog that is still showing.
            requestTask.send();
        }
        else if (loadType.equals(LoadType.ONLY_AlarmList)) {
            // Alarm page request. posStart and count select the window, so posStart=30 with
            // count=30 asks for rows 31 to 60.
            String url = getString(R.string.url_app_server) + getString(R.string.url_app_json_findAlarmListByFarmId);
            User user = loadUser();
            Map<String, String> params = new HashMap<>();
            params.put("userId", String.valueOf(user.getUserId()));
            params.put("farmId",farmId.toString());
            params.put("posStart",posStart.toString());
            params.put("count",pageCount.toString());
            RequestTask requestTask = new RequestTask(FarmFileAlarmActivity.this, null, params, url);
            requestTask.send();
        }
    }

    @Override
    public void onDataLoaded(String result) throws JSONException {
        // The time-out marker is no JSON: it is told, and the refresh and dialog end.
        if ("TIME_OUT".equals(result)) {
            // The timeout marker is handled before JSON parsing, so both the refresh indicator and
            // the dialog are closed even though no data came back.
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            pullRefreshList.onRefreshComplete();
            dismissDialogs();
            return;
        }
        // Any other reply is parsed as a JSON object; a malformed body throws JSONException out of
        // this method.
        JSONObject resJSON = new JSONObject(result);

        if (loadType.equals(LoadType.ONLY_MyFarm)) {

            JSONObject farm = null;
            // Only the first element of data is used. A missing or empty array leaves the header
            // fields unset but still shows the layout below.
            if (resJSON.optJSONArray("data") != null && resJSON.optJSONArray("data").length() > 0) {
                JSONArray array = resJSON.optJSONArray("data");
                farm = new JSONObject(array.get(0).toString());

                //养殖场名称
                String farmName=farm.getString("farmName");
                //视频监控图标的占位字符
                String iconPlaceholder="    图";
                // The last character of the placeholder is covered by the icon span below, so the
                // icon trails the name after four spaces.
                SpannableString nameSpan = new SpannableString(farmName+iconPlaceholder);
                //获取图标的路径
                Drawable drawable= getResources().getDrawable(R.drawable.wens_farm_vedio);
                //无视频监控时使用另一图标
                if(farm.getString("monitor").equals("false")){
                    // A monitor value of "false" swaps in the no-video icon; any other string
                    // keeps the video icon.
                    drawable= getResources().getDrawable(R.drawable.wens_farm_vedio_no);
                }
                //设置图标的大小
                drawable.setBounds(0, 0, (int) (drawable.getIntrinsicWidth()/1.7), (int) (drawable.getMinimumHeight()/1.7));
                // The icon is drawn at 1/1.7 of its size, so an 87×58 drawable becomes 51×34 after
                // int truncation. The span covers only the final character of nameSpan.
                CenterImageSpan span = new CenterImageSpan(drawable);
                //设置字符串
                nameSpan.setSpan(span, nameSpan.length()-1, nameSpan.length(), 1);

                //                基本信息的名称、类型、字段
                farmNameText.setText(nameSpan);//养殖场名称

                //电话号码
                String farmTel=farm.getString("farmerMobileTel");
                farmTellText.setText(farmTel) ;

                //地址
                String address=farm.getString("address");
                farmAddressText.setText(address);

                //养殖场种类
                String farmType=farm.getString("farmTypeName");
                farmTypeText.setText(farmType);

                //管理部门
                String department=farm.getString("departmentName");
                // The department is the only field shown with a label prefix; the others are set
                // as plain text.
                farmDepartmentText.setText("管理部门："+department);

                //设置在线、异常、档案、地图图片
                if (farm.getInt("isOnLine") == 1) {
                    // Online farms show a normal or error icon according to farmState. Offline
                    // farms get the wens_farm_die state icon whatever farmState says.
                    farmOnlineImage.setImageResource(R.drawable.wens_farm_online);
                    if (farm.getString("farmState").equals("正常"))
                        farmStateImage.setImageResource(R.drawable.wens_farm_normal);
                    else {
                        farmStateImage.setImageResource(R.drawable.wens_farm_error);
                    }
                }
                else {
                    farmOnlineImage.setImageResource(R.drawable.wens_farm_offline);
                    farmStateImage.setImageResource(R.drawable.wens_farm_die);
                }
                if(farm.getInt("isLongitudelatitude") == 1){
                    farmMapImage.setImageResource(R.drawable.wens_farm_map);
                }else{
                    farmMapImage.setImageResource(R.drawable.wens_farm_map_no);
                }

                //设置跳转基本信息页面时候附带的数据
                farmNameText.setTag(farm);
                // The same farm object is the tag on all three clickable views; the listener reads
                // farmName, farmId and isLongitudelatitude from it.
                farmFileImage.setTag(farm);
                farmMapImage.setTag(farm);
            }
            // The header is shown whether or not a row came back. The alarm list is then requested
            // only when farmState is "异常", keeping the open dialog until that page arrives;
            // otherwise the dialog closes right away.
            farmSearchLayout.setVisibility(View.VISIBLE);
            pageWebView.setVisibility(View.VISIBLE);

            //养殖场状态异常时才获取预警列表
            if(farm!=null && farm.getString("farmState").equals("异常"))
                loadData(LoadType.ONLY_AlarmList);
            else
                dismissDialogs();
        }
        else if (loadType.equals(LoadType.ONLY_AlarmList)) {
            //显示预警列表
            loadPagedList(resJSON.toString(), alarmList, alarmAdapter, "data");
            //关闭刷新
            pullRefreshList.onRefreshComplete();
            // The refresh indicator and the dialog close only after the page has been loaded into
            // alarmList and its adapter.
            dismissDialogs();
        }
    }

    /*
     * 显示提醒框
     * 说明：渲染数据前，使用进度条提示
     */
    public void showProgress(String title, String msg) {
        //显示进度提示框
        loadingDialog = new ProgressDialog(FarmFileAlarmActivity.this);
        // Each call creates a new spinner dialog and stores it in the inherited loadingDialog
        // field, which dismissDialogs later cancels.
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        loadingDialog.setTitle(title);
        loadingDialog.setMessage(msg);
        loadingDialog.setIndeterminate(false);
        // Cancelable, so the user can close the dialog with back while the request is still
        // outstanding.
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }



    /*
     * 隐藏提醒框
     * 说明：数据加载完成后关闭进度条
     */
    @Override
    public void dismissDialogs() {
        //等待进度条提示结束
        if (loadingDialog != null) {
            // The null check covers a dismiss before showProgress has ever run; cancel closes the
            // most recently created dialog.
            loadingDialog.cancel();
        }
    }
}
