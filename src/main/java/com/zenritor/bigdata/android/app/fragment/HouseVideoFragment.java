/*
 * Shows live video from a farm's network video recorders in a fragment. onCreateView sets up the
 * SDK, views and listeners, then loadDevices posts the user and farm ids to the server.
 * onDataLoaded fills the device list and calls selectDevice on the first entry, which copies that
 * record's address and credentials into fields, logs in through loginOrLogout, reads channel names
 * into channelList and previews one channel. loginId and playHandle are SDK handles where -1 means
 * none, activeSurfaces holds the views now previewing, and layoutMode picks the 1X1, 2X2 or 3X3
 * grid that refreshPreview rebuilds. onDestroy stops every surface and then logs out.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.hikvision.netsdk.HCNetSDK;
import com.library.pulltorefresh.PullToRefreshBase;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.app.base.BaseFragment;
import com.zenritor.bigdata.android.app.base.PlaySurfaceView;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.MediaPlayer.PlayM4.Player;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DeviceState;
import unnamed.ExceptionCallBack;
import unnamed.HouseVideoAddressAdapter;
import unnamed.HouseVideoAdapter;
import unnamed.PacketHeader;
import unnamed.RequestTask;
import unnamed.SdkManager;

public class  HouseVideoFragment extends BaseFragment {
    // 选中的设备的索引
    public static Integer selectedDeviceIndex = 1;
    // 选中的设备的第几个通道的索引
    public static Integer selectedChannelIndex = 1;

    /**
     * Set in onAttach and used as the context for each PlaySurfaceView built in layoutPreview and
     * startChannelPreview.
     */
    private Activity activity;
    private View rootView;
    // 服务器地址
    private String serverUrl = "";
    public LinearLayout surfaceContainer;
    public Button backButton;
    public Button button1x1;
    public Button button2x2;
    public Button button3x3;
    // 通道
    public PullToRefreshListView channelListView;
    public HouseVideoAdapter channelAdapter;
    public List<JSONObject> channelList;
    // 设备
    public PullToRefreshListView deviceListView;
    public HouseVideoAddressAdapter deviceAdapter;
    public List<JSONObject> deviceList;

    private final String logTag = HouseVideoFragment.class.getSimpleName();

    /**
     * Filled by the SDK during login. doLogin replaces it on each login and reads level and
     * timestamp from it.
     */
    private PacketHeader deviceInfo = null;

    /**
     * These four defaults are used only until selectDevice overwrites them from the chosen device
     * record. The port is kept as text and parsed to an int in doLogin.
     */
    private String deviceIp = "dvr-host.example";
    private String devicePort = "8000";
    private String userName = "admin";
    private String password = "CHANGE_ME";
    /**
     * Set from deviceInfo on each successful login. loadChannelNames reads from startChannel, and
     * showGridPreview builds a grid only when channelCount is above 1.
     */
    private int startChannel = 0;
    private int channelCount = 0;
    private int loginId = -1;// 设备登录句柄，-1 表示未登录
    private boolean previewEnabled = true;
    private LinearLayout videoItemsLayout;
    private LinearLayout videoInfoLayout;
    /**
     * Set true after showGridPreview lays out a grid, and reset to false in clearSurfaces.
     */
    private boolean multiViewShown = false;// 是否进行多项预览,初始化默认值为false
    private int playHandle = -1;// 预览句柄，-1 表示未在预览
    private int lastChannel = -1;
    /**
     * releasePlayer stops, closes and frees this port, then sets it back to -1.
     */
    private int playerPort = -1;
    private boolean loaded = false;
    private PlaySurfaceView selectedSurface = null;
    private static PlaySurfaceView[] surfacePool = new PlaySurfaceView[9];
    /**
     * Chosen by the three layout buttons. showGridPreview passes it on to layoutPreview.
     */
    private String layoutMode = "1X1";
    // 查询农场id
    private Integer farmId = -1;

    /**
     * Each surface that was asked to start a preview is added here, so clearSurfaces can stop it
     * later.
     */
    private List<PlaySurfaceView> activeSurfaces = new ArrayList<PlaySurfaceView>();

    public HouseVideoFragment() {

    }

    /**
     * initData replaces this value with the "farmId" argument whenever arguments are present.
     */
    public void setFarmId(Integer farmId) {
        this.farmId = farmId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView is cached, so inflation, SDK setup and the first load run once per instance and
        // later calls return the same view. initData must run before initViews because the
        // adapters keep references to the lists it creates. initViews must run before
        // initListeners because the listeners attach to those views.
        if (rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(
                    com.zenritor.bigdata.android.R.layout.fragment_house_video, container,
                    false);
            SdkManager.getInstance().init(getActivity());
            // 调用初始化SDK方法
            initSdk();

            // 初始化数据
            initData();

            // 初始化界面视图
            initViews();

            // 初始化事件监听器
            initListeners();

            // 数据加载
            loadDevices();
        }
        return rootView;
    }

    /**
     * Keeps the host activity so that surfaces can be built from it later.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDestroy() {
        // 离开页面时停止所有预览并注销设备
        clearSurfaces();
        logout();
        super.onDestroy();
    }

    public void initData() {
        // Bundle.getInt returns 0 when the key is absent, so arguments without "farmId" give farm
        // 0, not -1.
        if (getArguments() != null) {
            farmId = getArguments().getInt("farmId");
        }
        serverUrl = getString(com.zenritor.bigdata.android.R.string.url_app_server) + getString(com.zenritor.bigdata.android.R.string.url_app_json_loadFarmVideo);
        // These list objects are shared with the adapters built in initViews. Later code clears
        // and refills them and never replaces them.
        deviceList = new ArrayList<JSONObject>();
        channelList = new ArrayList<JSONObject>();
    }

    /**
     * The device list sits inside videoInfoLayout and the channel list inside videoItemsLayout.
     * backButton and a device click switch between the two panels.
     */
    public void initViews() {
        backButton = (Button) rootView.findViewById(com.zenritor.bigdata.android.R.id.switchFarmIp_back);
        button1x1 = (Button) rootView.findViewById(com.zenritor.bigdata.android.R.id.btn_1X1);
        button2x2 = (Button) rootView.findViewById(com.zenritor.bigdata.android.R.id.btn_2X2);
        button3x3 = (Button) rootView.findViewById(com.zenritor.bigdata.android.R.id.btn_3X3);
        surfaceContainer = (LinearLayout) rootView.findViewById(com.zenritor.bigdata.android.R.id.ll_surface_view_container);

        videoItemsLayout = (LinearLayout) rootView.findViewById(com.zenritor.bigdata.android.R.id.ll_video_items_list);
        channelListView = (PullToRefreshListView) rootView.findViewById(com.zenritor.bigdata.android.R.id.lv_house_video_list);
        channelAdapter = new HouseVideoAdapter(getActivity(), channelList, com.zenritor.bigdata.android.R.layout.item_house_video);
        channelListView.setAdapter(channelAdapter);

        videoInfoLayout = (LinearLayout) rootView.findViewById(com.zenritor.bigdata.android.R.id.ll_videoInfo_list);
        deviceListView = (PullToRefreshListView) rootView
                .findViewById(com.zenritor.bigdata.android.R.id.lv_videoInfo_list);
        deviceAdapter = new HouseVideoAddressAdapter(getActivity(), deviceList, com.zenritor.bigdata.android.R.layout.item_house_video);
        deviceListView.setAdapter(deviceAdapter);
    }

    public void initListeners() {
        // Pulling either way reloads the whole device list. When offline, onRefreshComplete is
        // still called so the list stops showing its refresh state.
        deviceListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    deviceList.clear();
                    loadDevices();
                } else {
                    showTip(getResources().getString(
                            com.zenritor.bigdata.android.R.string.no_network));
                    deviceListView.onRefreshComplete();
                }
            }

            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    deviceList.clear();
                    loadDevices();
                } else {
                    showTip(getResources().getString(
                            com.zenritor.bigdata.android.R.string.no_network));
                    deviceListView.onRefreshComplete();
                }
            }
        });

        // A channel refresh passes a null bound, so the names are read from startChannel for
        // channelCount channels of the current login.
        channelListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            public void onPullDownToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    channelList.clear();
                    loadChannelNames(null);
                } else {
                    showTip(getResources().getString(
                            com.zenritor.bigdata.android.R.string.no_network));
                    channelListView.onRefreshComplete();
                }
            }

            public void onPullUpToRefresh(
                    PullToRefreshBase<ListView> refreshView) {
                if (isOnline()) {
                    channelList.clear();
                    loadChannelNames(null);
                } else {
                    showTip(getResources().getString(
                            com.zenritor.bigdata.android.R.string.no_network));
                    channelListView.onRefreshComplete();
                }
            }
        });

        // Order matters here. Surfaces are stopped and the device logged out before selectDevice,
        // so its loginOrLogout finds loginId at -1 and logs in instead of out. The panel then
        // switches to the channel list.
        deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                updateLayoutButtons("1X1");
                // 清空布局中存在的控件
                clearSurfaces();
                logout();
                channelList.clear();
                selectedDeviceIndex = position;
                stopPreview();
                selectDevice(position);
                videoItemsLayout.setVisibility(View.VISIBLE);
                videoInfoLayout.setVisibility(View.GONE);
            }
        });

        // Only the look of the buttons is reset to 1X1, and layoutMode keeps its value. position -
        // 1 turns the list position into a channelList index, so position 1 previews index 0.
        channelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // 重置布局按钮
                updateLayoutButtons("1X1");
                stopPreview();
                // 变更当前选中的position
                selectedChannelIndex = position;
                // 开始预览
                startChannelPreview(position - 1);
            }
        });

        // Switches between the device panel and the channel panel. Exactly one of the two is
        // visible after each tap.
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (videoInfoLayout.getVisibility() == View.GONE) {
                    videoInfoLayout.setVisibility(View.VISIBLE);
                    videoItemsLayout.setVisibility(View.GONE);
                } else {
                    videoItemsLayout.setVisibility(View.VISIBLE);
                    videoInfoLayout.setVisibility(View.GONE);
                }
            }
        });

        // Each of the three layout buttons stores its mode, highlights itself and rebuilds the
        // preview through refreshPreview.
        button1x1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layoutMode = "1X1";
                updateLayoutButtons(layoutMode);
                refreshPreview(selectedChannelIndex);
            }
        });

        button2x2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layoutMode = "2X2";
                updateLayoutButtons(layoutMode);
                refreshPreview(selectedChannelIndex);
            }
        });

        button3x3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                layoutMode = "3X3";
                updateLayoutButtons(layoutMode);
                refreshPreview(selectedChannelIndex);
            }
        });
    }

    // 移除所有的展示视频组件
    public void clearSurfaces() {
        // Each preview is stopped before its view is dropped.
        for (int i = 0; i < activeSurfaces.size(); i++) {
            activeSurfaces.get(i).stopPreview();
            activeSurfaces.get(i).setVisibility(View.GONE);
        }
        // The list is emptied only after every surface has been stopped and hidden. The container
        // check covers calls made before initViews has run.
        activeSurfaces.clear();
        multiViewShown = false;
        if (surfaceContainer != null) {
            surfaceContainer.removeAllViews();
        }
    }

    // 开始通道预览
    public void startChannelPreview(Integer channelIndex) {
        try {
            // channelIndex is a zero-based index into channelList, and null means the first
            // channel.
            if (channelIndex == null) {
                channelIndex = 0;
            }
            // Any earlier grid or message is removed, so the container ends up with one full-width
            // row.
            clearSurfaces();
            if (channelList != null && channelList.size() > 0) {
                DisplayMetrics metric = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
                int widthPixels = metric.widthPixels;

                LinearLayout rowLayout = new LinearLayout(getActivity());
                rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);

                PlaySurfaceView surface = new PlaySurfaceView(activity);
                // Makes the surface square across the screen width, for example 1080 by 1080
                // pixels on a 1080-pixel-wide display.
                surface.setParam(widthPixels, widthPixels / 1);
                surface.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                surface.setBackgroundResource(com.zenritor.bigdata.android.R.drawable.border_linerlayout_common);

                rowLayout.addView(surface);

                surfaceContainer.addView(rowLayout);

                // 获取选中的通道id
                int chanId = Integer.parseInt(channelList.get(channelIndex).getString("sChanNum"));
                String chanName = channelList.get(channelIndex).getString("sChanName");
                // sChanNum holds the device channel number that loadChannelNames stored, not the
                // list index.
                surface.startPreview(loginId, chanId);
                activeSurfaces.add(surface);
                playHandle = surface.realPlayHandle;
                // If this channel fails, the following channels in the list are tried in order on
                // the same surface until one starts, and a tip is shown for each failure. For
                // example, if index 0 and index 1 fail and index 2 starts, one tip is shown, for
                // index 1. Each attempt adds the same surface to activeSurfaces again.
                if (surface.realPlayHandle < 0) {
                    String msg1 = chanName + " 预览失败";
                    String msg2 = "";
                    for (int i = channelIndex + 1; i < channelList.size(); i++) {
                        chanId = Integer.parseInt(channelList.get(i).getString("sChanNum"));
                        String curChanName = channelList.get(i).getString("sChanName");
                        msg2 = ",正在浏览:" + curChanName;
                        surface.startPreview(loginId, chanId);
                        activeSurfaces.add(surface);
                        playHandle = surface.realPlayHandle;
                        if (surface.realPlayHandle < 0) {
                            msg1 = curChanName + " 预览失败";
                            showTip(msg1 + msg2);
                        } else {
                            break;
                        }
                    }
                }
            } else {
                // With no channels, the container shows only this text.
                showMessage("该账号没有通道!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 预览功能，把视频预览功能活动在多个屏幕上，以网格的形式进行展示
    public void layoutPreview(final String layoutMode) throws JSONException {
        // With an empty channelList nothing changes, and the previous content of the container
        // stays.
        if (channelList != null && channelList.size() > 0) {
            clearSurfaces();
            DisplayMetrics metric = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
            int count = 0, row = 0, column = 0, startChan = 0;
            // 1X1 hands off to startChannelPreview with the first channel, which clears and builds
            // its own single surface.
            if ("1X1".equals(layoutMode)) {
                startChannelPreview(null);
            } else if ("2X2".equals(layoutMode)) {
                // Two rows of two cells, each widthPixels / 2 square. Cell channel numbers count
                // up from the first entry's sChanNum, row by row. If that number is 33, the cells
                // get 33, 34, 35 and 36, whatever channelList holds after index 0.
                row = 2;
                column = 2;
                for (int i = 0; i < row; i++) {
                    LinearLayout rowLayout = new LinearLayout(activity);
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    for (int j = 0; j < column; j++) {
                        PlaySurfaceView surface = new PlaySurfaceView(activity);
                        surface.setParam(metric.widthPixels / 2, metric.widthPixels / 2);
                        surface.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                        surface.setBackgroundResource(com.zenritor.bigdata.android.R.drawable.border_linerlayout_common);
                        rowLayout.addView(surface);

                        // 对选中的选项 单独启动预览功能
                        startChan = Integer.parseInt(channelList.get(0).getString("sChanNum"));
                        // count is incremented after it is used, which is why the failure log
                        // shows startChan + count - 1 for this same cell.
                        surface.startPreview(loginId, startChan + count++);
                        activeSurfaces.add(surface);
                        // Each successful cell overwrites playHandle, so after the loop it holds
                        // the handle of the last cell only.
                        playHandle = surface.realPlayHandle;
                        // A failed cell is only logged and stays in the grid without video.
                        if (surface.realPlayHandle < 0) {
                            Log.e(logTag, "通道" + (startChan + count - 1) + " 预览失败");
                        }
                    }
                    // Each row is added to the container only after all of its cells are filled.
                    surfaceContainer.addView(rowLayout);
                }
            } else if ("3X3".equals(layoutMode)) {
                // Three rows of three, widthPixels / 3 each, for example 360 pixels on a
                // 1080-pixel display. This gives nine consecutive channel numbers starting from
                // the first entry's.
                row = 3;
                column = 3;
                for (int i = 0; i < row; i++) {
                    LinearLayout rowLayout = new LinearLayout(getActivity());
                    rowLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                    rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                    for (int j = 0; j < column; j++) {
                        PlaySurfaceView surface = new PlaySurfaceView(activity);
                        surface.setParam(metric.widthPixels / 3, metric.widthPixels / 3);
                        surface.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                        surface.setBackgroundResource(com.zenritor.bigdata.android.R.drawable.border_linerlayout_common);
                        rowLayout.addView(surface);

                        // 对选中的选项 单独启动预览功能
                        startChan = Integer.parseInt(channelList.get(0).getString("sChanNum"));
                        surface.startPreview(loginId, startChan + count++);
                        activeSurfaces.add(surface);
                        playHandle = surface.realPlayHandle;
                        if (surface.realPlayHandle < 0) {
                            Log.e(logTag, "通道" + (startChan + count - 1) + " 预览失败");
                        }
                    }
                    surfaceContainer.addView(rowLayout);
                }
            }
        }
    }

    /**
     * All three buttons are first reset to their outline look with black text, then the chosen one
     * is filled with white text. An unknown mode leaves all three unfilled.
     */
    public void updateLayoutButtons(final String layoutMode) {
        button1x1.setBackgroundResource(com.zenritor.bigdata.android.R.drawable.border_house_video_button_1x1);
        button1x1.setTextColor(getResources().getColor(com.zenritor.bigdata.android.R.color.colorBlack));
        button2x2.setBackgroundResource(com.zenritor.bigdata.android.R.drawable.border_house_video_button_2x2);
        button2x2.setTextColor(getResources().getColor(com.zenritor.bigdata.android.R.color.colorBlack));
        button3x3.setBackgroundResource(com.zenritor.bigdata.android.R.drawable.border_house_video_button_3x3);
        button3x3.setTextColor(getResources().getColor(com.zenritor.bigdata.android.R.color.colorBlack));
        if ("1X1".equals(layoutMode)) {
            button1x1.setBackgroundResource(com.zenritor.bigdata.android.R.drawable.border_house_video_button_1x1_filled);
            button1x1.setTextColor(getResources().getColor(com.zenritor.bigdata.android.R.color.colorWhite));
        } else if ("2X2".equals(layoutMode)) {
            button2x2.setBackgroundResource(com.zenritor.bigdata.android.R.drawable.border_house_video_button_2x2_filled);
            button2x2.setTextColor(getResources().getColor(com.zenritor.bigdata.android.R.color.colorWhite));
        } else if ("3X3".equals(layoutMode)) {
            button3x3.setBackgroundResource(com.zenritor.bigdata.android.R.drawable.border_house_video_button_3x3_filled);
            button3x3.setTextColor(getResources().getColor(com.zenritor.bigdata.android.R.color.colorWhite));
        }
    }

    public void loadDevices() {
        // 显示进度对话框
        showLoadingDialog(
                getString(com.zenritor.bigdata.android.R.string.app_full_name),
                getString(com.zenritor.bigdata.android.R.string.string_holder_loading));

        User loginUser = loadUser();

        Map<String, String> param = new HashMap<String, String>();
        param.put("userId", String.valueOf(loginUser.getUserId()));
        param.put("farmId", String.valueOf(farmId));

        // Sends userId and farmId to serverUrl, with this fragment passed to the request.
        new RequestTask(null, this, param, serverUrl).send();
    }

    public void selectDevice(Integer position) {
        // position is one-based: null gives 1, and position 2 reads deviceList.get(1).
        if (position == null) {
            position = 1;
        }
        // With an empty device list nothing happens, and the previous address and credentials
        // stay.
        if (deviceList != null && deviceList.size() > 0) {
            JSONObject selectedItem = deviceList.get(position - 1);
            deviceIp = selectedItem.optString("farmIp");
            devicePort = selectedItem.optString("devicePort");
            // JSONObject.optString returns the text "null" for a JSON null, and in that case the
            // port falls back to 8000.
            if ("null".equals(devicePort)) {
                devicePort = "8000";
            }
            userName = selectedItem.optString("userName");
            password = selectedItem.optString("passWord");
            clearSurfaces();
            // Callers log out first, so this call logs in with the fields set above.
            // startChannelPreview then shows the first channel it reads.
            loginOrLogout();
            startChannelPreview(null);
        }
    }

    // 刷新预览
    public void refreshPreview(Integer position) {
        // null means the first channel. With an empty channelList nothing is rebuilt.
        if (position == null) {
            position = 1;
        }
        if (channelList != null && channelList.size() > 0) {
            try {
                // The position is used only in this log line. The layout comes from layoutMode. An
                // out-of-range position throws and is caught below, skipping showGridPreview.
                Log.e(logTag, "这一行数据" + channelList.get(position - 1).getInt("sChanNum"));
                showGridPreview();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDataLoaded(String result) throws JSONException {
        JSONObject jsonData = new JSONObject(result);
        String success = jsonData.optString("success");
        // A failure reply shows the server's msg both as a tip and as text in the video area.
        if ("false".equals(success)) {
            showTip(jsonData.optString("msg"));
            showMessage(jsonData.optString("msg"));
            dismissLoadingDialog();
        } else {
            JSONArray array = jsonData.optJSONArray("data");
            // An empty data array shows a message and leaves the device list as it was.
            if (array.length() == 0) {
                showMessage("该养殖场下无监控信息");
                dismissLoadingDialog();
            } else {
                // deviceList must be filled before selectDevice(null) reads its first entry. As on a
                // device tap, the last device is logged out and its channels dropped first.
                deviceList.clear();
                loadPagedList(jsonData.toString(), deviceList, deviceAdapter, "data");
                // Ends the pull-to-refresh state when this load came from a pull.
                deviceListView.onRefreshComplete();
                logout();
                channelList.clear();
                selectDevice(null);
                dismissLoadingDialog();
            }
        }
    }

    // 初始化SDK
    private boolean initSdk() {
        // 初始化SDK
        if (!HCNetSDK.getInstance().NET_DVR_Init()) {
            // A failure is only logged. onCreateView ignores the result and goes on loading.
            Log.e(logTag, "HCNetSDK init is failed!");
            return false;
        }
        // 生成日志库路径，保持在sdcard根目录下的sdklog目录下
        HCNetSDK.getInstance().NET_DVR_SetLogToFile(3, "/mnt/sdcard/sdklog/", true);
        return true;
    }

    // 异常回调
    private ExceptionCallBack createExceptionCallback() {
        // A new handler with no overrides is created on each call. loginOrLogout registers it
        // with the SDK.
        ExceptionCallBack cb = new ExceptionCallBack() {

        };
        return cb;
    }

    // 注册设备登录
    private int loginDevice() {
        // Returns the SDK login handle, or -1 on failure, which loginOrLogout stores in loginId.
        return doLogin();
    }

    /**
     * Logs in with the current address and credentials. It returns the new handle and records the
     * start channel and channel count, or returns -1.
     */
    private int doLogin() {
        deviceInfo = new PacketHeader();
        if (deviceInfo == null) {
            Log.e(logTag, "HKNetDvrDeviceInfoV30 new is failed!");
            return -1;
        }
        String strIp = deviceIp.toString();
        // A non-numeric port throws NumberFormatException, and loginOrLogout catches it.
        int nPort = Integer.parseInt(devicePort.toString());
        String strUser = userName.toString();
        String strPsd = password.toString();
        // Fills deviceInfo with the device's fields and returns a negative value on failure.
        int loginId1 = HCNetSDK.getInstance().NET_DVR_Login_V30(strIp, nPort, strUser, strPsd, deviceInfo);
        if (loginId1 < 0) {
            Log.e(logTag, "NET_DVR_Login is failed!Err:"
                    + HCNetSDK.getInstance().NET_DVR_GetLastError());
            return -1;
        }

        System.out.println("下面是设备信息************************ GB2312");
        // This prints the loginId field, which still holds its value from before this login, for
        // example -1. The new handle is only in loginId1 until the caller stores it.
        System.out.println("userId=" + loginId);
        System.out.println("通道开始=" + deviceInfo.level);
        System.out.println("通道个数=" + deviceInfo.mode);
        System.out.println("设备类型=" + deviceInfo.status);
        System.out.println("ip通道个数="
                + deviceInfo.timestamp);
        System.out.println("上面是设备信息************************");

        // Only level and timestamp are kept, as the start channel and the channel count that
        // loadChannelNames and showGridPreview use.
        startChannel = deviceInfo.level;
        channelCount = deviceInfo.timestamp;
        Log.i(logTag, "NET_DVR_Login is Successful!");
        return loginId1;
    }

    /**
     * Reads each channel's name from the device and refills channelList with sChanNum and
     * sChanName entries.
     */
    private void loadChannelNames(Integer chanNum) {
        Log.e(logTag, "m_iLogID ==========>" + loginId);
        Log.e(logTag, "m_iStartChan ==========>" + startChannel);
        Log.e(logTag, "m_iChanNum ==========>" + channelCount);

        JSONObject result = new JSONObject();
        JSONArray array = new JSONArray();
        DeviceState struChanInfo = new DeviceState();

        // The loop bound is exclusive. With startChannel 33 and channelCount 4, channels 33 to 36
        // are read. loginOrLogout passes 20, which reads from startChannel up to 19, and reads
        // nothing when startChannel is 20 or more.
        if (chanNum == null) {
            // With no bound given, the channels reported at login are read: channelCount of them
            // from startChannel.
            chanNum = startChannel + channelCount;
        }
        try {
            // One struct is reused for every channel. Each successful read refills it before its
            // name is copied out.
            for (int i = startChannel; i < chanNum; i++) {
                JSONObject jsonObject = new JSONObject();
                if (HCNetSDK.getInstance().NET_DVR_GetDVRConfig(loginId,
                        HCNetSDK.NET_DVR_GET_PICCFG_V30, i, struChanInfo)) {
                    // 解决出现的乱码问题（汉字不能正常显示的问题）
                    byte[] nameBytes = struChanInfo.channelName;
                    // The name bytes are decoded as GBK. trim removes the spaces and NUL padding
                    // after the name, since it strips every character up to a space.
                    String chanName = new String(nameBytes, "GBK").trim();

                    jsonObject.put("sChanNum", i);
                    jsonObject.put("sChanName", chanName);
                    array.put(jsonObject);
                } else {
                    Log.e(logTag, "第" + i
                            + "个通道名称获取失败。");
                }
            }
            // The names are wrapped as {"data": [...]}, the same shape as the server reply, so
            // loadPagedList reads the "data" key in both cases.
            result.put("data", array);
            loadPagedList(result.toString(), channelList, channelAdapter, "data");
            channelListView.onRefreshComplete();
            dismissLoadingDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces everything in the video area with centered green text. It does not stop previews,
     * and activeSurfaces is left as is.
     */
    private void showMessage(String message) {
        if (surfaceContainer != null) {
            surfaceContainer.removeAllViews();

            TextView textView = new TextView(getActivity());
            textView.setText(message);
            textView.setTextColor(getResources().getColor(com.zenritor.bigdata.android.R.color.wens_green));

            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            textView.setGravity(Gravity.CENTER);

            surfaceContainer.addView(textView);
        }
    }

    // 未登录时登录设备，已登录时注销
    public void loginOrLogout() {
        // It logs in when loginId is negative and logs out otherwise. Every shown caller logs out
        // first, so in practice this call logs in.
        try {
            // If not login , we need to login first
            if (loginId < 0) {
                loginId = loginDevice();
                if (loginId < 0) {
                    showTip("登录监控设备失败，请检查登录信息是否正确或者网络是否通畅");
                    showMessage("登录监控设备失败，请检查登录信息是否正确或者网络是否通畅");
                    Log.e(logTag, "This device logins failed!");
                } else {
                    System.out.println("m_iLogID=" + loginId);
                    // Channel names are loaded only after the callback is registered. If
                    // registration fails, channelList stays empty and the next preview shows the
                    // no-channel message.
                    ExceptionCallBack oexceptionCbf = createExceptionCallback();
                    if (oexceptionCbf == null) {
                        Log.e(logTag, "ExceptionCallBack object is failed!");
                    } else if (!HCNetSDK.getInstance().NET_DVR_SetExceptionCallBack(oexceptionCbf)) {
                        Log.e(logTag, "NET_DVR_SetExceptionCallBack is failed!");
                    } else {
                        Log.i(logTag, "Login sucess 登录成功状态值："
                                        + loginId);
                        loadChannelNames(20);
                        dismissLoadingDialog();
                    }
                }
            } else {
                logout();
            }
        } catch (Exception err) {
            Log.e(logTag, "error: " + err.toString());
        }
    }

    /**
     * loginId is reset to -1 only when the SDK logout succeeds. On failure the old handle stays
     * and loginOrLogout will try to log out again instead of logging in.
     */
    public void logout() {
        // On failure the method returns early, so loginId keeps its old value.
        if (!HCNetSDK.getInstance().NET_DVR_Logout_V30(loginId)) {
            Log.e(logTag, " NET_DVR_Logout is failed!");
            return;
        } else {
            loginId = -1;
        }
    }

    /**
     * Called only from refreshPreview. It needs a login and more than one channel, and redraws
     * with the current layoutMode.
     */
    public void showGridPreview() {
        try {
            // This is the channel count recorded at login, not the size of channelList.
            int chanCount = channelCount;

            // If we didn't login , we can't preview video.
            if (loginId < 0) {
                Log.e(logTag, "please login on device first");
                return;
            } else {
                // Show the multi-channel grid preview.
                if (previewEnabled) {
                    // The grid is rebuilt on every call. Devices with one channel or fewer get no
                    // grid here.
                    if (chanCount > 1) {
                        // If the device has more than one channel,it can be
                        // preview with multi-channel.
                        // 根据实际情况进行重新布局，使用预览组件

                        layoutPreview(layoutMode);
                        // 使用网格的方式进行视频预览
                        multiViewShown = true;
                    } else {
                        // If the device has only one channel, we can't use
                        // multiPreview.
                        if (playHandle < 0) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(logTag, "error: " + e.toString());
        }
    }

    /**
     * Stops only the stream in playHandle, which is the surface started last. Other grid surfaces
     * keep playing until clearSurfaces stops them.
     */
    private void stopPreview() {
        if (playHandle < 0) {
            Log.e(logTag, "m_iPlayID < 0");
            return;
        }
        // Stop live view.
        if (!HCNetSDK.getInstance().NET_DVR_StopRealPlay(playHandle)) {
            Log.e(logTag, "StopRealPlay is failed!Err:"
                    + HCNetSDK.getInstance().NET_DVR_GetLastError());
            return;
        }
        // The handle is reset before the player port is released, so a failure in releasePlayer
        // does not make this method stop the stream again.
        playHandle = -1;
        releasePlayer();
    }

    private void releasePlayer() {
        // The steps run in order: stop sound, stop, close stream, free port. The first failure
        // returns and leaves playerPort unchanged.
        Player.getInstance().stopSound();
        if (!Player.getInstance().stop(playerPort)) {
            Log.e(logTag, "stop is failed!");
            return;
        }
        if (!Player.getInstance().closeStream(playerPort)) {
            Log.e(logTag, "closeStream is failed!");
            return;
        }
        if (!Player.getInstance().freePort(playerPort)) {
            Log.e(logTag, "freePort is failed!" + playerPort);
            return;
        }
        playerPort = -1;
    }
}
