/*
 * Hosts the main screen: a bottom bar of five tabs, each backed by a fragment stacked in one
 * container and shown by hiding the others, plus a side menu fragment. It schedules a repeating
 * alarm that starts NotificationService. It also drives the app and offline-database update flow.
 * handleVersionResponse parses the server reply, then a worker thread fetches the version XML into
 * pathProvider and posts a code to updateHandler, which turns codes into dialogs or toasts.
 * Confirming a dialog runs startDownload, which checks network and Wi-Fi before downloadApk or
 * downloadDatabase; updateAction records which kind started, so performPendingUpdate either
 * installs the package or swaps in the new database file.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseFragment;
import com.zenritor.bigdata.android.app.fragment.FarmSearchFragment;
import com.zenritor.bigdata.android.app.fragment.HouseVideoFragment;
import com.zenritor.bigdata.android.app.fragment.PersonalSettingFragment;
import com.zenritor.bigdata.android.app.fragment.SidemenuFragment;
import com.zenritor.bigdata.android.app.fragment.StatusInfoFragment;
import com.zenritor.bigdata.android.app.fragment.StatusMapFragment;
import com.zenritor.bigdata.android.app.service.NotificationService;
import com.zenritor.bigdata.android.app.sidemenu.SlidingFragmentActivity;
import com.zenritor.bigdata.android.model.entity.User;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FileUtils;
import unnamed.HttpUtils;
import unnamed.VersionXmlParser;
import unnamed.CompanyPrefsStore;
import unnamed.ParamEntry;
import unnamed.VersionService;
import unnamed.DmecDbHelper;

/**
 * Bottom-tab host with a sliding side menu; it also acts as the click listener for every tab view
 * and owns the update state shared by the dialogs, the download methods and performPendingUpdate.
 */
public class IndexActivity extends SlidingFragmentActivity implements View.OnClickListener {

    // fragment数组的索引
    private final int homeIndex = 0;
    /**
     * Each of these constants is both the slot in fragments and the value compared against
     * currentTab and the argument of updateTabStyles.
     */
    private final int productIndex = 1;
    private final int companyIndex = 2;
    private final int collectionIndex = 3;
    private final int personalIndex = 4;

    /**
     * Last slot of the six-element fragments array; the side menu lives in its own frame, so tab
     * clicks never hide or show it.
     */
    private final int sidemenuIndex = 5;

    private final int extraIndex6 = 6;
    private final int extraIndex7 = 7;
    private final int extraIndex8 = 8;

    User user = new User();

    /**
     * Preferences file "userInfo"; initViews loads the user from it once, and onClick reloads the
     * user from the same file on every tab click.
     */
    private SharedPreferences userPrefs;

    // 左下角按键
    private LinearLayout homeTab;
    private ImageView homeIcon;
    private TextView homeLabel;

    private LinearLayout productTab;
    private ImageView productIcon;
    private TextView productLabel;

    private LinearLayout companyTab;
    private ImageView companyIcon;
    private TextView companyLabel;

    private LinearLayout collectionTab;
    private ImageView collectionIcon;
    private TextView collectionLabel;

    private LinearLayout personalTab;
    private ImageView personalIcon;
    private TextView personalLabel;

    private final String className = this.getClass().getName();

    private FragmentManager fragmentManager;
    /**
     * Time of the last back press that showed the exit toast, in milliseconds since the epoch; 0
     * means none yet, so the first press always warns.
     */
    private long lastBackPressTime = 0;
    // 底部导航栏及侧边菜单对应的fragment
    private BaseFragment[] fragments = new BaseFragment[6];

    /**
     * Starts at 0 (home), matching initViews, which paints the home tab as selected before any
     * click.
     */
    private int currentTab = 0;

    private File apkFile;
    private File dbFile;
    private String apkFileName;
    private String apkFilePath;
    private String dbFilePath;
    private String dbDownloadingPath;

    /**
     * Filled on a worker thread inside handleVersionResponse from the parsed version XML; both
     * download methods and the database branch of performPendingUpdate read it, so it must be set
     * before any of them runs.
     */
    private ParamEntry pathProvider;

    /**
     * 1 means the next performPendingUpdate installs an APK, 2 means it installs the downloaded
     * database; downloadDatabase sets 2 and resetUpdateState sets it back to 1.
     */
    private int updateAction = 1;
    private String version;
    private String fileSize = "";
    private String downloadUrl = "";
    private int updateState = -1;

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;

    // 定义一个Handler，用来处理app更新
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes map to UI reactions: 1 opens the app update dialog, 6 opens the
            // database update dialog, and 2, 4, 5, 7 and 8 show toasts. Any other code, including
            // 0 which the version check posts when the installed version matches, falls to default
            // and does nothing.
            switch (msg.what) {
                case 1:
                    showAppUpdateDialog();
                    break;
                case 2:
                    showToast(getResources().getString(R.string.string_tip_fail_to_get_apk_update_info));
                    break;
                case 4:
                    showToast(getResources().getString(R.string.string_tip_fail_to_download_new_apk));
                    break;
                case 5:
                    showToast(getResources().getString(R.string.string_tip_database_is_new));
                    break;
                case 6:
                    showDatabaseUpdateDialog();
                    break;
                case 7:
                    showToast(getResources().getString(R.string.string_tip_fail_to_get_database_update_info));
                    break;
                case 8:
                    showToast(getResources().getString(R.string.string_tip_fail_to_download_new_database));
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise the platform throws
        // when the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.page_index);
        // Both layouts have to exist before the transactions below run, since they supply the
        // fragment containers.
        setBehindContentView(R.layout.sidemenu_frame);

        fragmentManager = getSupportFragmentManager();

        // onSaveInstanceState不保存fragment，系统重建时也没有可恢复的fragment，同样新建
        if (savedInstanceState == null || fragmentManager.findFragmentByTag("Home") == null) {
            // 初始化fragment
            fragments[homeIndex] = new StatusInfoFragment();
            // Only the home fragment receives the extras of the intent that started this activity.
            fragments[homeIndex].setArguments(getIntent().getExtras());

            fragments[productIndex] = new StatusMapFragment();
            fragments[companyIndex] = new FarmSearchFragment();
            fragments[collectionIndex] = new HouseVideoFragment();

            fragments[personalIndex] = new PersonalSettingFragment();

            fragments[sidemenuIndex] = new SidemenuFragment();


            // All five tab fragments go into the same container in one transaction, so they are
            // stacked; visibility is controlled only by hide and show, never by replacing them.
            fragmentManager
                    .beginTransaction()
                    .add(R.id.fl_page_index_holder, fragments[homeIndex],
                            "Home")
                    .add(R.id.fl_page_index_holder, fragments[productIndex],
                            "Product")
                    .add(R.id.fl_page_index_holder, fragments[companyIndex],
                            "Company")
                    .add(R.id.fl_page_index_holder, fragments[collectionIndex],
                            "Collection")
                    .add(R.id.fl_page_index_holder, fragments[personalIndex],
                            "Personal").commit();


            // A second transaction hides every tab except home and places the side menu in its own
            // frame, leaving home as the only visible tab on first launch.
            fragmentManager
                    .beginTransaction()
                    .hide(fragments[productIndex])
                    .hide(fragments[companyIndex])
                    .hide(fragments[collectionIndex])
                    .hide(fragments[personalIndex])
                    .replace(R.id.fl_fragment_sidemenu_frame,
                            fragments[sidemenuIndex], "Sidemenu").commit();

        } else {
            // 应用意外结束时候，恢复原来状态
            fragmentManager
                    .beginTransaction()
                    .hide(fragments[homeIndex])
                    .hide(fragments[productIndex])
                    .hide(fragments[companyIndex])
                    .hide(fragments[collectionIndex])
                    .hide(fragments[personalIndex]).commit();
        }

        // initViews must run before bindTabListeners, because the listeners are attached to the
        // views it looks up.
        initViews();

        bindTabListeners();

        initSlidingMenu();

        initProgressDialog("", "下载文件...");

        alarmManager = (AlarmManager) this
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, NotificationService.class);

        // Request code 0 and flags 0 return the same PendingIntent for the same service intent, so
        // re-creating the activity replaces the existing alarm instead of adding another. Trigger
        // time 1 ms after the epoch is already past, so the first run happens at once; 300000 ms
        // is 5 × 60 × 1000, i.e. five minutes.
        alarmIntent = PendingIntent.getService(this, 0, intent, 0);
        // 设置一个闹钟，立即触发并每隔5分钟启动一次通知服务
        alarmManager
                .setRepeating(AlarmManager.RTC_WAKEUP, 1,
                        300000L,
                        alarmIntent);
    }

    /**
     * 初始化左下角底部导航栏按钮
     */
    protected void initViews() {

        // The stored user is read here so the user field reflects the saved login when the screen
        // is built.
        userPrefs = getSharedPreferences("userInfo",
                Activity.MODE_PRIVATE);
        user = CompanyPrefsStore.loadUser(userPrefs);

        homeTab = (LinearLayout) findViewById(R.id.ll_bar_tab_home);
        homeIcon = (ImageView) findViewById(R.id.iv_bar_tab_home);
        homeLabel = (TextView) findViewById(R.id.tv_bar_tab_home);
        // Home starts highlighted to match currentTab = 0; updateTabStyles repaints all tabs on
        // later clicks.
        homeIcon.setImageResource(R.drawable.ic_tab_index_click);
        homeLabel.setTextColor(this.getResources().getColor(
                R.color.wens_green));

        productTab = (LinearLayout) findViewById(R.id.ll_bar_tab_product);
        productIcon = (ImageView) findViewById(R.id.iv_bar_tab_product);
        productLabel = (TextView) findViewById(R.id.tv_bar_tab_product);

        companyTab = (LinearLayout) findViewById(R.id.ll_bar_tab_company);
        companyIcon = (ImageView) findViewById(R.id.iv_bar_tab_company);
        companyLabel = (TextView) findViewById(R.id.tv_bar_tab_company);

        collectionTab = (LinearLayout) findViewById(R.id.ll_bar_tab_collection);
        collectionIcon = (ImageView) findViewById(R.id.iv_bar_tab_collection);
        collectionLabel = (TextView) findViewById(R.id.tv_bar_tab_collection);

        personalTab = (LinearLayout) findViewById(R.id.ll_bar_tab_personal);
        personalIcon = (ImageView) findViewById(R.id.iv_bar_tab_personal);
        personalLabel = (TextView) findViewById(R.id.tv_bar_tab_personal);
    }

    /**
     * 绑定按钮监听器
     */
    protected void bindTabListeners() {
        // 设置底部导航栏的点击监听器
        homeTab.setOnClickListener(this);
        // Icon and label get the listener as well as the tab layout, so a tap anywhere on a tab
        // reaches onClick, whose switch groups the three ids of each tab.
        homeIcon.setOnClickListener(this);
        homeLabel.setOnClickListener(this);

        productTab.setOnClickListener(this);
        productIcon.setOnClickListener(this);
        productLabel.setOnClickListener(this);

        companyTab.setOnClickListener(this);
        companyIcon.setOnClickListener(this);
        companyLabel.setOnClickListener(this);

        collectionTab.setOnClickListener(this);
        collectionIcon.setOnClickListener(this);
        collectionLabel.setOnClickListener(this);

        personalTab.setOnClickListener(this);
        personalIcon.setOnClickListener(this);
        personalLabel.setOnClickListener(this);
    }

    // 左下角按钮的OnClick()事件
    @Override
    public void onClick(View v) {

        // The user is reloaded from preferences on every click, so a login or logout done
        // elsewhere is seen on the next tab switch.
        prefs = getSharedPreferences("userInfo",
                Activity.MODE_PRIVATE);
        loginUser = CompanyPrefsStore.loadUser(prefs);

        int id = v.getId();
        // One transaction hides all five tabs and then shows the chosen one, so the swap is
        // committed as a single change.
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // 关闭所有的fragment,再根据情况打开fragment
        transaction.hide(fragments[homeIndex]).hide(fragments[productIndex])
                .hide(fragments[companyIndex]).hide(fragments[collectionIndex])
                .hide(fragments[personalIndex]);

        // 离开视频界面前，先清理视频界面
        if (currentTab == collectionIndex) {
            ((HouseVideoFragment) fragments[currentTab]).clearSurfaces();
        }

        // Each case sets currentTab before showing fragments[currentTab], then repaints the bar.
        // Home, product and company also set a title; the video and personal cases leave the title
        // bar as it was.
        switch (id) {
            case R.id.ll_bar_tab_home:
            case R.id.iv_bar_tab_home:
            case R.id.tv_bar_tab_home:
                currentTab = homeIndex;
                transaction.show(fragments[currentTab]).commit();
                setTitleBar("平台首页", (Integer) null);
                updateTabStyles(currentTab);
                break;
            case R.id.ll_bar_tab_product:
            case R.id.iv_bar_tab_product:
            case R.id.tv_bar_tab_product:
                currentTab = productIndex;
                transaction.show(fragments[currentTab]).commit();
                setTitleBar("产品信息", (Integer) null);
                updateTabStyles(currentTab);
                break;
            case R.id.ll_bar_tab_company:
            case R.id.iv_bar_tab_company:
            case R.id.tv_bar_tab_company:
                currentTab = companyIndex;
                transaction.show(fragments[currentTab]).commit();
                setTitleBar("厂家信息", (Integer) null);
                updateTabStyles(currentTab);
                break;
            case R.id.ll_bar_tab_collection:
            case R.id.iv_bar_tab_collection:
            case R.id.tv_bar_tab_collection:
                // 用户切换至视频界面时，则将首页中farmList中第一个农场的farmId更新至视频界面并加载设备
                Integer firstFarmId = -1;
                // The home fragment's farm list drives the video tab. If the list is null or
                // empty, firstFarmId stays -1; otherwise it is the farmId of the first entry, read
                // with optInt, which yields 0 when the key is missing.
                StatusInfoFragment homePage = (StatusInfoFragment) fragments[homeIndex];
                if (homePage.getFarmList() != null
                        && homePage.getFarmList().size() > 0) {
                    firstFarmId = ((JSONObject) homePage.getFarmList().get(0))
                            .optInt("farmId");
                }
                HouseVideoFragment videoPage = (HouseVideoFragment) fragments[collectionIndex];
                // The farm id must be set before loadDevices so the device list is loaded for that
                // farm. Tapping the video tab while on it clears the surfaces above and loads
                // again.
                videoPage.setFarmId(firstFarmId);
                videoPage.loadDevices();

                currentTab = collectionIndex;
                transaction.show(fragments[currentTab]).commit();
                updateTabStyles(currentTab);
                break;
            case R.id.ll_bar_tab_personal:
            case R.id.iv_bar_tab_personal:
            case R.id.tv_bar_tab_personal:
                currentTab = personalIndex;
                transaction.show(fragments[currentTab]).commit();
                updateTabStyles(currentTab);
                break;
        }

    }

    /**
     * 重写返回键监听
     */
    @Override
    public void onBackPressed() {

        // Two presses within 2000 ms exit. Example: a press at t=10000 warns and stores 10000; a
        // press at 11500 gives 1500 ≤ 2000 and finishes; a press at 12500 instead gives 2500,
        // warns again and stores 12500.
        if (System.currentTimeMillis() - lastBackPressTime > 2000) {
            showToast(getResources().getString(
                    R.string.string_tip_twice_to_exit));
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are ignored; only a "loginResult" string extra matters, and a
        // result without extras is dropped.
        if (data == null || data.getExtras() == null) {
            return;
        }
        String resultMsg = data.getExtras().getString("loginResult");
        // Comparing from the literal side means a missing extra (null) simply matches neither
        // branch. "CLOSE" and any other value leave the side menu unchanged.
        if ("SUCCESS".equals(resultMsg)) {
            SidemenuFragment sidemenu = (SidemenuFragment) fragments[sidemenuIndex];
            sidemenu.refreshUserInfo();
        } else if ("CLOSE".equals(resultMsg)) {

        }
    }

    /**
     * Public entry point for other screens to make the side menu re-read the user; it assumes
     * onCreate has filled the side menu slot.
     */
    public void refreshSidemenuUserInfo() {
        SidemenuFragment sidemenu = (SidemenuFragment) fragments[sidemenuIndex];
        sidemenu.refreshUserInfo();
    }

    /**
     * 更新底部导航栏的显示样式，高亮选中的按钮
     *
     */
    public void updateTabStyles(int selectedIndex) {
        // Every tab is set to either its highlighted or plain icon and color, so exactly one tab
        // is highlighted for indices 0–4 and none for any other value.
        homeIcon.setImageResource(selectedIndex == homeIndex ? R.drawable.ic_tab_index_click
                : R.drawable.ic_tab_index);

        homeLabel.setTextColor(selectedIndex == homeIndex ? this.getResources().getColor(
                R.color.wens_green) : this.getResources().getColor(
                R.color.wens_font_gray));

        productIcon.setImageResource(selectedIndex == productIndex ? R.drawable.ic_tab_map_click
                : R.drawable.ic_tab_map);

        productLabel.setTextColor(selectedIndex == productIndex ? this.getResources()
                .getColor(R.color.wens_green) : this.getResources().getColor(
                R.color.wens_font_gray));

        companyIcon
                .setImageResource(selectedIndex == companyIndex ? R.drawable.ic_tab_company_click
                        : R.drawable.ic_tab_company);

        companyLabel.setTextColor(selectedIndex == companyIndex ? this.getResources()
                .getColor(R.color.wens_green) : this.getResources().getColor(
                R.color.wens_font_gray));

        collectionIcon
                .setImageResource(selectedIndex == collectionIndex ? R.drawable.ic_tab_collection_click
                        : R.drawable.ic_tab_collection);

        collectionLabel.setTextColor(selectedIndex == collectionIndex ? this.getResources()
                .getColor(R.color.wens_green) : this.getResources().getColor(
                R.color.wens_font_gray));

        personalIcon
                .setImageResource(selectedIndex == personalIndex ? R.drawable.ic_tab_personal_click
                        : R.drawable.ic_tab_personal);

        personalLabel.setTextColor(selectedIndex == personalIndex ? this.getResources()
                .getColor(R.color.wens_green) : this.getResources().getColor(
                R.color.wens_font_gray));
    }

    /**
     * The empty override skips the superclass call, so no instance state is written; the check in
     * onCreate then finds no "Home" fragment to restore in the usual case.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * fileSize comes from the last version response. The dialog cannot be cancelled by back or an
     * outside tap, so only its two buttons close it; confirming asks for an APK download (type 1).
     */
    protected void showAppUpdateDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(IndexActivity.this);
        alert.setTitle("版本升级");
        alert.setMessage("软件版本有更新（" + fileSize + "），是否立即下载更新？");
        // Rebuilt on each call from the current fields, so the shown size is whatever the latest
        // handleVersionResponse stored.
        alert.setCancelable(false);
        alert.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 调用app下载方法
                        startDownload(1);
                    }
                });

        alert.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        alert.create().show();
    }

    /**
     * Same shape as the app dialog but confirming requests type 2. Declining calls
     * resetUpdateState so updateAction returns to 1.
     */
    protected void showDatabaseUpdateDialog() {
        AlertDialog.Builder alert = new AlertDialog.Builder(IndexActivity.this);
        alert.setTitle("数据包更新");
        alert.setMessage("离线数据包有更新（" + fileSize + "），是否立即下载更新？");
        alert.setCancelable(false);
        alert.setPositiveButton("确定",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // 调用数据包下载方法
                        startDownload(2);
                    }
                });

        alert.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetUpdateState();
                    }
                });
        alert.create().show();

    }

    /**
     * type 1 downloads the APK and type 2 the database; any other value does nothing. With no
     * network only an information dialog appears. On a non-Wi-Fi network the user must confirm
     * first.
     */
    public void startDownload(final int type) {

        if (isNetworkAvailable()) {

            // On Wi-Fi the download starts directly, with no extra prompt.
            if (isWifiConnected(this)) {
                if (type == 1) {
                    downloadApk();
                } else if (type == 2) {
                    downloadDatabase();
                }

            } else {
                // The listeners capture the final type parameter, which is why it is declared
                // final.
                new AlertDialog.Builder(this)
                        .setTitle("提示")
                        .setMessage(
                                this.getResources().getString(
                                        R.string.string_tip_not_wifi_warning))
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.dismiss();
                                        if (type == 1) {
                                            downloadApk();
                                        } else if (type == 2) {
                                            downloadDatabase();
                                        }
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        dialog.dismiss();
                                        // Only the database path resets the update action,
                                        // returning updateAction to 1 for the next pending update.
                                        if (type == 2) {
                                            resetUpdateState();
                                        }
                                    }
                                }).create().show();

            }

        } else {
            // This dialog only informs; nothing is retried after it closes.
            new AlertDialog.Builder(this).setTitle("提示")
                    .setMessage("网络异常，请连接手机网络并重新启动应用程序。")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    /**
     * The file name comes from a string resource and the URL from two resource strings joined
     * together. The request sends pathProvider's value as "filePath", so the version check must
     * have completed first.
     */
    public void downloadApk() {
        progressDialog.setMessage(getResources().getString(
                R.string.string_tip_download_apk));
        apkFileName = getStringById(R.string.app_new_fileName);
        apkFilePath = getDownloadDir() + "/"
                + apkFileName;
        // Any earlier file at the target path is deleted first, so it cannot be mistaken for the
        // new download.
        FileUtils.deleteFile(apkFilePath);
        String downloadUrl = getStringById(R.string.server_url)
                + getStringById(R.string.app_new);
        Map<String, String> paramsMap = new HashMap<String, String>();
        // downloadTask holds the running task returned by execute.
        paramsMap.put("filePath", pathProvider.getValue());
        downloadTask = new DownloadTask(
                paramsMap, downloadUrl, apkFileName,
                false).execute((Void) null);
    }

    /**
     * The database is downloaded under a separate "downloading" name in the data directory; the
     * live file keeps its name until renameDownloadedDatabase swaps it in after the download.
     */
    public void downloadDatabase() {
        // Set before the task starts, so when performPendingUpdate runs afterwards it takes the
        // database branch.
        this.updateAction = 2;
        progressDialog.setMessage(getResources().getString(
                R.string.string_tip_download_database));
        // Both paths are built as data-path resource + file-name resource, the same way
        // renameDownloadedDatabase builds them, so the two methods agree on the files.
        dbDownloadingPath = this.getResources().getString(
                R.string.local_data_path)
                + this.getResources().getString(
                R.string.local_data_name_downloading);
        dbFilePath = this.getResources().getString(
                R.string.local_data_path)
                + this.getResources().getString(
                R.string.local_data_name);
        String downloadUrl = getResources().getString(
                R.string.server_url)
                + getResources().getString(
                R.string.app_new_offline_data);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("filePath", pathProvider.getValue());
        downloadTask = new DownloadTask(
                paramsMap, downloadUrl, dbDownloadingPath).execute((Void) null);
    }

    /**
     * Overrides a superclass hook that finishes a download. Branches on updateAction: 1 installs
     * the APK, 2 activates the database; failures post code 4 or 8 to updateHandler, which shows
     * the matching toast.
     */
    @Override
    protected void performPendingUpdate() {
        // The APK is looked up by apkFileName under the app's files directory.
        if (updateAction == 1) {
            try {
                apkFile = new File(this.getFilesDir(), apkFileName);
                dismissProgressDialog();
                if (!apkFile.exists()) {
                    showToast(getResources().getString(
                            R.string.string_tip_apk_not_exist));
                }
                // installApk checks existence again, so a missing file leads to a second toast
                // there instead of an install attempt.
                installApk(apkFile);
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 4;
                this.updateHandler.sendMessage(msg);
                e.printStackTrace();
            }

        } else if (updateAction == 2) {
            // The rename runs first, so the existence check below sees the freshly downloaded file
            // under the live name.
            renameDownloadedDatabase();
            try {
                dbFile = new File(dbFilePath);
                dismissProgressDialog();
                if (!DmecDbHelper.databaseExists()) {
                    showToast(getResources().getString(
                            R.string.string_tip_database_not_exist));
                } else {
                    VersionService versionService = new VersionService(this);
                    // The label parsed from the version XML is stored as the new database version,
                    // then read back for the toast.
                    versionService.updateVersion(pathProvider.getLabel());
                    showToast("更新完成，当前数据包版本："
                            + versionService.getVersion());

                }
            } catch (Exception e) {
                Message msg = new Message();
                msg.what = 8;
                this.updateHandler.sendMessage(msg);
                e.printStackTrace();
            }
            // Runs after success or failure, so the next pending update defaults to the APK
            // branch.
            resetUpdateState();
        }
    }

    /**
     * ACTION_VIEW with the package-archive MIME type hands the file to the system package
     * installer; a missing file only produces a toast asking to download again.
     */
    protected void installApk(File file) {
        if (file.exists()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file),
                    "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            showToast(getResources().getString(
                    R.string.string_tip_apk_not_found_to_redownload));
        }

    }

    /**
     * Puts updateAction back to 1, the APK mode.
     */
    public void resetUpdateState() {
        this.updateAction = 1;
    }

    /**
     * Deletes the current database file first, then renames the downloaded file onto its path. If
     * no downloaded file exists, only a toast is shown.
     */
    public void renameDownloadedDatabase() {
        String sourceFilePath = getResources().getString(
                R.string.local_data_path)
                + getResources().getString(
                R.string.local_data_name_downloading);
        String targetFilePath = getResources().getString(
                R.string.local_data_path)
                + getResources().getString(
                R.string.local_data_name);
        File sourceFile = new File(sourceFilePath);
        File targetFile = new File(targetFilePath);
        // The existing target is deleted first so the rename has a free path to move onto.
        if (targetFile.exists()) {
            targetFile.delete();
        }
        if (sourceFile != null && sourceFile.exists()) {
            sourceFile.renameTo(targetFile);
        } else {
            showToast(getResources().getString(
                    R.string.string_tip_database_not_found_to_redownload));
        }
    }

    /**
     * Removes the live database file if present, using the same path as the rename target.
     */
    public void deleteOldDatabase() {
        String oldFilePath = getResources().getString(
                R.string.local_data_path)
                + getResources().getString(R.string.local_data_name);
        File oldFile = new File(oldFilePath);
        if (oldFile != null && oldFile.exists()) {
            oldFile.delete();
        }
    }

    /**
     * The shared database held by DmecDbHelper is closed when this screen is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        DmecDbHelper.closeDatabase();
    }

    /**
     * Overrides a superclass callback. "TIME_OUT" is a sentinel for a timed-out request. Any other
     * text must be JSON: a missing "success" key or "obj" object makes getBoolean or getJSONObject
     * throw JSONException, which this method passes on.
     */
    @Override
    public void handleVersionResponse(String response) throws JSONException {
        if ("TIME_OUT".equals(response)) {
            showToast(this.getResources().getString(
                    R.string.string_tip_server_time_out));
        } else {
            JSONObject jsonMsg = new JSONObject(response);
            // On success the version, size and URL fields are overwritten; on failure the server's
            // "msg" text is shown as a toast.
            if (jsonMsg.getBoolean("success") && jsonMsg.getJSONObject("obj") != null) {
                JSONObject versionObj = jsonMsg.optJSONObject("obj");
                this.version = versionObj.optString("version");
                this.fileSize = versionObj.optString("fileSize");
                this.downloadUrl = versionObj.optString("url");
                if (updateState != 0 && updateState == 1) {
                }
                // 取版本描述xml（安装包路径），版本不同则提示升级
                new Thread() {
                    @Override
                    public void run() {
                        // The message starts as code 2, so any exception while fetching or parsing
                        // the XML or reading package info still posts 2 and produces the failure
                        // toast.
                        Message msg = updateHandler.obtainMessage(2);
                        try {
                            Map<String, String> paramsMap = new HashMap<String, String>();
                            paramsMap.put("filePath", getStringById(R.string.new_App_Xml_Param));
                            // pathProvider is assigned on this worker thread; the download methods
                            // read it later on the UI thread.
                            pathProvider = VersionXmlParser.parse(HttpUtils.openGetStream(getStringById(R.string.server_url)
                                    + getStringById(R.string.app_new_verion_xml), paramsMap));
                            // Exact string comparison with the installed versionName: equal posts
                            // 0, which the handler ignores, and any difference, older or newer,
                            // posts 1 and opens the update dialog.
                            msg.what = version.equals(getPackageManager().getPackageInfo(getPackageName(), 0).versionName) ? 0 : 1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Posting through the handler moves the reaction onto the thread that owns
                        // updateHandler, where the dialogs and toasts are created.
                        updateHandler.sendMessage(msg);
                    }
                }.start();
            } else {
                showToast(jsonMsg.optString("msg"));
            }
        }
    }
}
