/*
 * Shows one farm's weighing report, a server page loaded into a WebView, beneath a header of farm
 * details fetched by a separate request. initViews must run before initData, because initData
 * reads the farmId and the views that initViews stores. initData builds the report URL from
 * farmId, puts the stored session cookie on it, sets up the WebView and loads the page, then calls
 * requestFarmInfo. onDataLoaded parses the farm-info response, fills the header, and stores the
 * first farm's JSON as the tag of three views. The shared click listener reads that tag to open
 * the file, map or video screens.
 */
package com.zenritor.bigdata.android.app.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableString;
import android.text.TextUtils;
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
 * 个体称重 H5 页面
 */
public class FarmFileWeightActivity extends BaseActivity {

    private Intent intent;
    private WebView webView;               // 页面

    // -- 主页面 --
    private TextView titleText;             // 标题栏文本
    private ImageView backButton;           // 返回按钮
    private LinearLayout infoLayout;                        // 信息内容
    private TextView farmNameText, farmAddressText, farmPhoneText, farmTypeText, farmDepartmentText;   // 文本字段

    // -- 操作 --
    private View contentView;
    private FloatingActionButton refreshButton;
    private ImageView farmStateImage, farmFileImage, farmOnlineImage, farmMapImage;    // 点击跳转

    /**
     * Farm whose report and header are shown; it is read from the "farmId" extra and used in both
     * the page URL and the farm-info request.
     */
    private Integer farmId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        intent = getIntent();
        setContentView(R.layout.page_web);
        // -- 标题栏
        backButton = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_bar_title);
        refreshButton = findViewById(R.id.fab_status_web_refresh);

        webView = (WebView) findViewById(R.id.wv_status_web);
        intent.getStringExtra("totleName");
        titleText.setText("个体称重");
        // getIntExtra returns 0 when the extra is absent, so the URL then ends in farmId=0.
        farmId = intent.getIntExtra("farmId", 0);

        infoLayout = findViewById(R.id.ll_my_farm_search);
        // The header stays hidden until onDataLoaded shows it, which it does even when no farm
        // data comes back.
        infoLayout.setVisibility(View.GONE);

        contentView = findViewById(R.id.v_page_web);
        contentView.setVisibility(View.GONE);

        farmNameText = findViewById(R.id.tv_farm_search_name);
        farmPhoneText = findViewById(R.id.tv_farm_search_tell);
        farmAddressText = findViewById(R.id.tv_farm_search_address);
        farmTypeText = findViewById(R.id.tv_farm_search_type);
        farmDepartmentText = findViewById(R.id.tv_farm_search_department);
        farmStateImage = findViewById(R.id.iv_my_farm_state);
        farmFileImage = findViewById(R.id.iv_my_farm_file);
        farmOnlineImage = findViewById(R.id.iv_my_farm_online);
        farmMapImage = findViewById(R.id.iv_my_farm_map);
    }

    @Override
    protected void initData() {
        String url = getString(R.string.url_app_server);
        // The path is appended with no separator, so for farmId 12 the URL ends in
        // android/report/farmFileWeight?farmId=12.
        url += "android/report/farmFileWeight?farmId=" + farmId;

        SharedPreferences preferences = MyApplication.getContext().
                getSharedPreferences("wens_data", Context.MODE_PRIVATE);
        // With no stored session id the default is empty, so the cookie is the bare name with no
        // value.
        String sessionId = "JSESSIONID=" + preferences.getString("JSESSIONID", "");
        // For each request to the app server, this client reads the session id from preferences
        // again rather than using the sessionId captured above, so an id saved after the page
        // opened is still sent.
        webView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {

                String url = request.getUrl().toString();
                if (isAppServerUrl(url)) {
                    CookieUtils.setCookie(url, "JSESSIONID=" + MyApplication.getContext().getSharedPreferences("wens_data", Context.MODE_PRIVATE).getString("JSESSIONID", ""));
                }
                // The default implementation returns null, so the WebView fetches the resource
                // itself; the cookie set above only alters the headers.
                return super.shouldInterceptRequest(view, url);
            }
        });

        // Set before loadUrl so that the first page request already carries the session cookie.
        CookieUtils.setCookie(url, sessionId);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//可用JS
        webSettings.setUseWideViewPort(true);//适应分辨率
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true); //support zoom
        webSettings.setDisplayZoomControls(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);// 设置允许访问文件数据
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.loadUrl(url);
        // Returning true after loadUrl keeps every link inside this WebView instead of handing it
        // to an external browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //返回值是true的时候控制去WebView打开，为false调用系统浏览器或第三方浏览器
                view.loadUrl(url);
                return true;
            }
        });
        // Runs alongside the page load; its result only feeds the header and the tap targets.
        requestFarmInfo();
    }

    private boolean isAppServerUrl(String target) {
        if (target == null) {
            return false;
        }
        Uri targetUri = Uri.parse(target);
        Uri serverUri = Uri.parse(getString(R.string.url_app_server));
        // A URL without a host, such as about:blank, fails at this first check.
        return targetUri.getHost() != null
                && targetUri.getHost().equalsIgnoreCase(serverUri.getHost())
                && TextUtils.equals(targetUri.getScheme(), serverUri.getScheme())
                && targetUri.getPort() == serverUri.getPort();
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
                webView.reload();
            }
        });
        // One listener for three views, dispatched on view id. Each case reads the farm JSON that
        // onDataLoaded stored as the tag. If a key is missing, the JSONException is printed and no
        // screen opens.
        View.OnClickListener listener = new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                // With no farm data the views carry no tag, so a tap does nothing.
                if (v.getTag() == null) {
                    return;
                }
                switch (v.getId()) {
                    // Opens the farm's file screen and passes farmName as "totleName" along with
                    // farmId.
                    case R.id.iv_my_farm_file:
                        JSONObject file = (JSONObject) v.getTag();
                        Intent intent = new Intent(FarmFileWeightActivity.this, FarmFileActivity.class);
                        try {
                            intent.putExtra("totleName", file.getString("farmName"));
                            intent.putExtra("farmId", file.getInt("farmId"));
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case R.id.iv_my_farm_map:
                        JSONObject map = (JSONObject) v.getTag();
                        try {
                            // For farmId 12 the URL ends in ForFarm?userId=<current
                            // user>&farmAlarm=false&count=0&isOnLine=1&farmId=12. The user id
                            // comes from the static StatusInfoFragment.currentUser.
                            String url = getString(R.string.url_app_server) + getString(R.string.url_app_report_mapBoard)
                                    + "ForFarm?userId=" + StatusInfoFragment.currentUser.getUserId() + "&farmAlarm=false&count=0&isOnLine=1&"
                                    + "farmId=" + map.getInt("farmId");
                            // The map opens only for farms whose isLongitudelatitude is 1, which
                            // are the farms that onDataLoaded gives the active map icon; for any
                            // other value the tap does nothing.
                            if (map.getInt("isLongitudelatitude") == 1) {
                                Intent mapIntent = new Intent(FarmFileWeightActivity.this, FarmMapActivity.class);
                                mapIntent.putExtra("totleName", map.getString("farmName"));
                                mapIntent.putExtra("url", url);
                                startActivity(mapIntent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Tapping the farm name opens that farm's video screen.
                    case R.id.tv_farm_search_name:
                        JSONObject farm = (JSONObject) v.getTag();
                        try {
                            Intent video = new Intent(FarmFileWeightActivity.this, HouseVideoActivity.class);
                            video.putExtra("totleName", farm.getString("farmName"));
                            video.putExtra("farmId", farm.getInt("farmId"));
                            startActivity(video);
                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                        break;
                }


            }
        };
        farmNameText.setOnClickListener(listener);
        farmFileImage.setOnClickListener(listener);
        farmMapImage.setOnClickListener(listener);
    }

    // 返回上页
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * 获取养殖场信息
     */
    public void requestFarmInfo() {
        showProgressDialog("温氏智能养殖平台",
                "正在获取数据...");
        // The request is made for the logged-in user, so user.getUserId() must not be null.
        User user = loadUser();
        String url = getString(R.string.url_app_server);
        url += getString(R.string.url_app_farm_farmId);
        Map<String, String> params = new HashMap<>();
        params.put("userId", user.getUserId().toString());
        params.put("searchType", "btn_searchAll");
        // The search text is empty and the type is "all", so the farmId parameter alone narrows
        // the result to this farm.
        params.put("farmInfo", "");
        params.put("farmId", farmId.toString());
        new RequestTask(FarmFileWeightActivity.this, null, params, url).send();
    }

    @Override
    public void onDataLoaded(String result) throws JSONException {
        // The time-out marker is no JSON: it is told, and the dialog ends.
        if ("TIME_OUT".equals(result)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            dismissDialogs();
            return;
        }
        // "data" is expected to be an array, and only its first element is shown. A missing or
        // empty array skips the whole block.
        JSONObject json = new JSONObject(result);
        if (json.optJSONArray("data") != null && json.optJSONArray("data").length() > 0) {
            JSONObject item;
            JSONArray jsonArray = json.optJSONArray("data");
            // Only the first element of "data" is used; it is turned back into a JSONObject
            // through its string form.
            item = new JSONObject(jsonArray.get(0).toString());
            String name = item.getString("farmName");
            // The trailing "图" is a placeholder character; the span set below draws the video icon
            // over it, after four spaces of padding.
            SpannableString nameSpan = new SpannableString(name + "    图");
            Drawable icon = getResources().getDrawable(R.drawable.wens_farm_vedio);
            // Only the exact string "false" picks the greyed "no video" icon; any other monitor
            // value keeps the normal icon.
            if (item.getString("monitor").equals("false")) {
                icon = getResources().getDrawable(R.drawable.wens_farm_vedio_no);
            }
            // The icon is scaled to 1/1.7 of its size with truncation, so a 51-pixel-wide drawable
            // becomes 30 pixels wide.
            icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() / 1.7), (int) (icon.getMinimumHeight() / 1.7));
            CenterImageSpan span = new CenterImageSpan(icon);
            // The span covers only the last character, which is the placeholder.
            nameSpan.setSpan(span, nameSpan.length() - 1, nameSpan.length(), 1);
            farmNameText.setText(nameSpan);
            String tell = item.getString("farmerMobileTel");
            farmPhoneText.setText(tell);
            String address = item.getString("address");
            farmAddressText.setText(address);
            String type = item.getString("farmTypeName");
            farmTypeText.setText(type);
            String department = item.getString("departmentName");
            farmDepartmentText.setText("管理部门：" + department);
            // An online farm gets the normal or error state icon depending on whether farmState is
            // "正常". An offline farm always gets the offline and "die" icons, whatever its
            // farmState.
            if (item.getInt("isOnLine") == 1) {
                farmOnlineImage.setImageResource(R.drawable.wens_farm_online);
                if (item.getString("farmState").equals("正常")) {
                    farmStateImage.setImageResource(R.drawable.wens_farm_normal);
                } else {
                    farmStateImage.setImageResource(R.drawable.wens_farm_error);
                }
            } else {
                farmOnlineImage.setImageResource(R.drawable.wens_farm_offline);
                farmStateImage.setImageResource(R.drawable.wens_farm_die);
            }
            if (item.getInt("isLongitudelatitude") == 1) {
                farmMapImage.setImageResource(R.drawable.wens_farm_map);
            } else {
                farmMapImage.setImageResource(R.drawable.wens_farm_map_no);
            }
            // Tags are set only when data was present, and the click listener ignores any view
            // without a tag.
            farmNameText.setTag(item);
            farmFileImage.setTag(item);
            farmMapImage.setTag(item);
        }
        infoLayout.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        dismissDialogs();
    }

    /**
     * Each call creates a new dialog and replaces the loadingDialog reference, so dismissDialogs
     * can reach only the most recent one.
     */
    public void showProgressDialog(String title, String message) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(message);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(true);
        loadingDialog.show();
    }

    /**
     * 关闭加载框
     */
    @Override
    public void dismissDialogs() {
        // Null-guarded because the dialog field is empty until showProgressDialog has run.
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

}
