/*
 * Shows one farm's farmFileWater report in a WebView, under a header card with the farm's details.
 * initViews takes farmId from the intent and hides the card and web area; initData installs a
 * cookie-setting client, configures and loads the page, then calls requestFarmInfo. Its reply goes
 * to onDataLoaded, which fills the card from the first data row, tags the name, file and map views
 * with that row and shows both areas. The click listener opens the video, archive or map screen
 * from those tags, and nothing responds until onDataLoaded has tagged them.
 */
package com.zenritor.bigdata.android.app.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableString;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.base.MyApplication;
import com.zenritor.bigdata.android.app.fragment.StatusInfoFragment;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CenterImageSpan;
import unnamed.CookieUtils;
import unnamed.RequestTask;

/**
 * 类名：FarmFileWaterActivity
 * 功能：水电料信息
 */
public class FarmFileWaterActivity extends BaseActivity {
    /**
     * 刷新页面
     */
    private FloatingActionButton refreshButton;
    /**
     * 返回
     */
    private ImageView backButton;
    /**
     * 页面名称
     */
    private TextView titleView;
    /**
     * 农场名称
     */
    private TextView farmNameView;
    /**
     * 电话
     */
    private TextView farmTellView;
    /**
     * 农场地址
     */
    private TextView farmAddressView;
    /**
     * 养殖方式
     */
    private TextView farmTypeView;
    /**
     * 所属部门
     */
    private TextView farmDepartmentView;
    /**
     * 农场状态
     */
    private ImageView farmStateImage;
    /**
     * 建档图标
     */
    private ImageView farmFileImage;
    /**
     * 是否在线图标
     */
    private ImageView farmOnlineImage;
    /**
     * 定位图标
     */
    private ImageView farmMapImage;
    /**
     * 检索布局
     */
    private LinearLayout searchLayout;
    /**
     * web模式显示界面
     */
    private View pageWebView;
    /**
     * 页面容器
     */
    private WebView webView;
    /**
     * 意图
     */
    private Intent intent;
    /**
     * 农场编号
     */
    private Integer farmId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Only the base setup runs here; the activity's own work is in the init methods.
        super.onCreate(savedInstanceState);

    }

    /**
     * @return void 返回类型
     * @Title: initViews
     * @Description: 初始化试图
     */
    @Override
    protected void initViews() {
        intent = getIntent();
        // Inflating first is needed, as every findViewById below searches this layout.
        setContentView(R.layout.page_web);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_bar_title);
        refreshButton = (FloatingActionButton) findViewById(R.id.fab_status_web_refresh);
        webView = (WebView) findViewById(R.id.wv_status_web);
        intent.getStringExtra("totleName");
        titleView.setText("水电料信息");
        // Without the farmId extra the value is 0, giving farmId=0 in both the report URL and the
        // query.
        farmId = intent.getIntExtra("farmId", 0);
        searchLayout = (LinearLayout) findViewById(R.id.ll_my_farm_search);
        // Kept hidden until onDataLoaded reveals the card and page; a time-out reply leaves them
        // hidden.
        searchLayout.setVisibility(View.GONE);
        pageWebView = findViewById(R.id.v_page_web);
        pageWebView.setVisibility(View.GONE);
        farmNameView = (TextView) findViewById(R.id.tv_farm_search_name);
        farmTellView = (TextView) findViewById(R.id.tv_farm_search_tell);
        farmAddressView = (TextView) findViewById(R.id.tv_farm_search_address);
        farmTypeView = (TextView) findViewById(R.id.tv_farm_search_type);
        farmDepartmentView = (TextView) findViewById(R.id.tv_farm_search_department);
        farmStateImage = (ImageView) findViewById(R.id.iv_my_farm_state);
        farmFileImage = (ImageView) findViewById(R.id.iv_my_farm_file);
        farmOnlineImage = (ImageView) findViewById(R.id.iv_my_farm_online);
        farmMapImage = (ImageView) findViewById(R.id.iv_my_farm_map);
    }

    @Override
    protected void initData() {
        // For farm 42 this is the server base string plus android/report/farmFileWater?farmId=42;
        // its host decides below which requests get the session cookie.
        String url = getString(R.string.url_app_server) + "android/report/farmFileWater?farmId=" + farmId;
        //获取用户请求的sessionId
        String cookiesInfo = "JSESSIONID=" + MyApplication.getContext().getSharedPreferences("wens_data", MODE_PRIVATE).getString("JSESSIONID", "");
        // Null if the URL has no host, and then the client never sets the cookie again.
        final String serverHost = Uri.parse(url).getHost();
        // The client is installed before the settings here, which is harmless because nothing
        // loads until loadUrl at the end.
        webView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                //每次请求应用服务器前为该地址设置sessionId的cookie
                String url = request.getUrl().toString();
                // Matching the host without case limits the cookie to the report's server; the
                // session id is read again on each request, so a later login's id is used.
                if (serverHost != null && serverHost.equalsIgnoreCase(request.getUrl().getHost())) {
                    CookieUtils.setCookie(url, "JSESSIONID=" + MyApplication.getContext().getSharedPreferences("wens_data", MODE_PRIVATE).getString("JSESSIONID", ""));
                }
                // The base call returns null unless overridden, so WebView loads the resource
                // itself as usual.
                return super.shouldInterceptRequest(view, url);
            }
        });
        //页面显示，使用软件绘制
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The wide viewport with overview mode zooms the page out to fit its whole layout width on
        // screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //允许文件访问
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        /**
         *默认的编码格式设置
         */
        webSettings.setDefaultTextEncodingName("utf-8");
        /**
         * 请求携带sessionId
         */
        CookieUtils.setCookie(url, cookiesInfo);
        // The cookie is already set, so the first request is sent with the session.
        webView.loadUrl(url);
        // The card query runs as its own request, separate from the page load.
        requestFarmInfo();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reloads the web page only; the card is not queried again and keeps its first
                // data.
                webView.reload();
            }
        });
        // A single listener for the name, file and map views, dispatched by id; the tag set in
        // onDataLoaded is the farm row.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                // With no farm data the views carry no tag, so a tap does nothing.
                if (v.getTag() == null) {
                    return;
                }
                switch (v.getId()) {
                    case R.id.tv_farm_search_name:
                        // onDataLoaded sets only JSONObject tags on these views, so the cast
                        // holds.
                        JSONObject jsonObject = (JSONObject) v.getTag();
                        Intent intent = new Intent(FarmFileWaterActivity.this, HouseVideoActivity.class);
                        try {
                            // If farmName or farmId is absent the exception is printed and nothing
                            // starts.
                            intent.putExtra("totleName", jsonObject.getString("farmName"));
                            intent.putExtra("farmId", jsonObject.getInt("farmId"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.iv_my_farm_file:
                        jsonObject = (JSONObject) v.getTag();
                        intent = new Intent(FarmFileWaterActivity.this, FarmFileActivity.class);
                        try {
                            intent.putExtra("totleName", jsonObject.getString("farmName"));
                            intent.putExtra("farmId", jsonObject.getInt("farmId"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.iv_my_farm_map:
                        jsonObject = (JSONObject) v.getTag();
                        try {
                            // For user 7 and farm 42 the query is
                            // ?userId=7&farmAlarm=false&count=0&isOnLine=1&farmId=42 after
                            // ForFarm, with isOnLine fixed at 1. StatusInfoFragment.currentUser is
                            // read here, not loadUser(), and must not be null.
                            String mapUrl = getString(R.string.url_app_server) + getString(R.string.url_app_report_mapBoard) + "ForFarm" +
                                    "?userId=" + StatusInfoFragment.currentUser.getUserId() +
                                    "&farmAlarm=false&count=0&isOnLine=" + "1" +
                                    "&farmId=" + jsonObject.getInt("farmId");

                            // Without coordinates the tap does nothing, matching the grey map icon
                            // set in onDataLoaded.
                            if (jsonObject.getInt("isLongitudelatitude") == 1) {
                                intent = new Intent(FarmFileWaterActivity.this, FarmMapActivity.class);
                                intent.putExtra("totleName", jsonObject.getString("farmName"));
                                intent.putExtra("url", mapUrl);
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;

                    default:
                        break;
                }

            }
        };
        farmNameView.setOnClickListener(onClickListener);
        farmFileImage.setOnClickListener(onClickListener);
        // The other card views have no listener and ignore taps.
        farmMapImage.setOnClickListener(onClickListener);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly, as the toolbar back button does.
        finish();
    }

    /**
     * @return void 返回类型
     * @Title: requestFarmInfo
     * @Description: 请求农场信息
     */
    public void requestFarmInfo() {
        // Shows a spinner and posts the farm query. loadUser(), its userId and farmId must be
        // non-null, or toString throws.
        showProgressDialog("示例应用", "正在获取数据...");
        User user = loadUser();
        // A separate endpoint from the report page; its reply comes back through onDataLoaded.
        String url = getString(R.string.url_app_server) + getString(R.string.url_app_farm_farmId);
        Map<String, String> data = new HashMap<String, String>();
        data.put("userId", user.getUserId().toString());
        // The same searchType and empty farmInfo go with each query; farmId is the only varying
        // field.
        data.put("searchType", "btn_searchAll");
        data.put("farmInfo", "");
        data.put("farmId", farmId.toString());
        new RequestTask(this, null, data, url).send();
    }

    @Override
    public void onDataLoaded(String result) throws JSONException {
        // The time-out marker is no JSON: it is told, and the dialog ends.
        if ("TIME_OUT".equals(result)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            dismissDialogs();
            return;
        }
        // Non-JSON text other than the marker throws here, before the dialog is dismissed or the
        // areas shown.
        JSONObject jsonObject = new JSONObject(result);
        // With no rows the fill is skipped but the areas still appear and the dialog closes;
        // untagged views keep taps inert.
        if (jsonObject.optJSONArray("data") != null && jsonObject.optJSONArray("data").length() > 0) {
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            // Rows after the first are ignored.
            jsonObject = new JSONObject(jsonArray.get(0).toString());
            String name = jsonObject.getString("farmName");
            // The icon span covers the final character: "Hill" gives 9 characters and a span from
            // 8 to 9, after four spaces of gap.
            SpannableString spanString = new SpannableString(name + "    图");
            Drawable iconDrawable;
            iconDrawable = getResources().getDrawable(R.drawable.wens_farm_vedio);
            // Only the string "false" selects the no-video icon; other values keep the video icon,
            // and a missing key throws.
            if (jsonObject.getString("monitor").equals("false")) {
                iconDrawable = getResources().getDrawable(R.drawable.wens_farm_vedio_no);
            }
            // Dividing by 1.7 shrinks the icon: a 60 by 60 drawable becomes 35 by 35 after
            // truncation of 35.29.
            iconDrawable.setBounds(0, 0, (int) (iconDrawable.getIntrinsicWidth() / 1.7), (int) (iconDrawable.getMinimumHeight() / 1.7));
            CenterImageSpan span = new CenterImageSpan(iconDrawable);
            spanString.setSpan(span, spanString.length() - 1, spanString.length(), 1);
            farmNameView.setText(spanString);
            name = jsonObject.getString("farmerMobileTel");
            farmTellView.setText(name);
            name = jsonObject.getString("address");
            farmAddressView.setText(name);
            name = jsonObject.getString("farmTypeName");
            farmTypeView.setText(name);
            name = jsonObject.getString("departmentName");
            farmDepartmentView.setText("管理部门：" + name);
            // Offline farms always get the offline and dead-state icons; online farms get normal
            // only for farmState exactly 正常, otherwise error.
            if (jsonObject.getInt("isOnLine") == 1) {
                farmOnlineImage.setImageResource(R.drawable.wens_farm_online);
                if (jsonObject.getString("farmState").equals("正常")) {
                    farmStateImage.setImageResource(R.drawable.wens_farm_normal);
                } else {
                    farmStateImage.setImageResource(R.drawable.wens_farm_error);
                }
            } else {
                farmOnlineImage.setImageResource(R.drawable.wens_farm_offline);
                farmStateImage.setImageResource(R.drawable.wens_farm_die);
            }
            // Uses the same test of 1 as the map tap, so the coloured icon marks a tappable map.
            if (jsonObject.getInt("isLongitudelatitude") == 1) {
                farmMapImage.setImageResource(R.drawable.wens_farm_map);
            } else {
                farmMapImage.setImageResource(R.drawable.wens_farm_map_no);
            }
            // These tags both pass the row to the listener and enable its handling, which skips
            // untagged views.
            farmNameView.setTag(jsonObject);
            farmFileImage.setTag(jsonObject);
            farmMapImage.setTag(jsonObject);
        }
        // Runs for every reply other than the time-out marker, found row or not.
        searchLayout.setVisibility(View.VISIBLE);
        pageWebView.setVisibility(View.VISIBLE);
        dismissDialogs();

    }

    /**
     * @return void 返回类型
     * @Title: showProgressDialog
     * @Description: 显示提示信息
     * @param title   主题
     * @param message 提示内容
     */
    public void showProgressDialog(String title, String message) {
        // The inherited loadingDialog is overwritten on each call; only the newest dialog is
        // closed by dismissDialogs.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(message);
        loadingDialog.setIndeterminate(false);
        // The user may dismiss the spinner with the back key while waiting.
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * @return void 返回类型
     * @Title: dismissDialogs
     * @Description: 显示信息取消
     */
    @Override
    public void dismissDialogs() {
        // Guards against a call made before any dialog was created.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

}
