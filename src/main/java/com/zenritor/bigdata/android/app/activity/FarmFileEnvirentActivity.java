/*
 * Shows a farm's environment report as a web page from the app server, with a panel of the farm's
 * details above it that a separate request fills in. initViews binds the views and reads farmId
 * from the launching intent, and initData needs those views before it sets up the WebView and
 * starts requestFarmInfo. The server's reply comes back through onDataLoaded, which fills the
 * panel and stores the farm's JSON object as the tag of three views. initListeners attaches one
 * handler that reads that tag to open the file, map or video screen, so these taps do nothing
 * until data has arrived.
 */
package com.zenritor.bigdata.android.app.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.SpannableString;
import android.view.View;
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
 * 环境信息 H5 页面
 */
public class FarmFileEnvirentActivity extends BaseActivity {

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
     * Read once from the intent and used in both the page URL and the request parameters.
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
        titleText.setText("环境信息");
        // A missing extra gives 0, and both the page and the request still run with farmId=0.
        farmId = intent.getIntExtra("farmId", 0);

        infoLayout = findViewById(R.id.ll_my_farm_search);
        // The panel stays hidden until onDataLoaded runs.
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
        // For example, farmId 12 appends "android/report/farmFileEnvirent?farmId=12" to the server
        // base URL taken from the resources.
        url += "android/report/farmFileEnvirent?farmId=" + farmId;

        // The session id saved in the "wens_data" preferences is sent as a cookie for the page
        // URL, so the page loads under the logged-in session. If nothing is saved, the cookie is
        // just "JSESSIONID=".
        String sessionId = "JSESSIONID=" + MyApplication.getContext()
                .getSharedPreferences("wens_data", Context.MODE_PRIVATE).getString("JSESSIONID", "");
        CookieUtils.setCookie(url, sessionId);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);//可用JS
        webSettings.setUseWideViewPort(true);//适应分辨率
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(false);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links tapped inside the report load in this same WebView, and returning true
                // tells the WebView the load is already handled.
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(url);
        // The panel request is sent while the page is still loading, and its result is handled
        // separately in onDataLoaded.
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
                // Refresh reloads only the web page. The farm panel is not requested again.
                webView.reload();
            }
        });
        View.OnClickListener listener = new View.OnClickListener() {
            @SuppressLint("ResourceType")
            @Override
            public void onClick(View v) {
                // With no farm data the views carry no tag, so a tap does nothing.
                if (v.getTag() == null) {
                    return;
                }
                // The tag is the first entry of the response's "data" array, set in onDataLoaded.
                JSONObject farm = (JSONObject) v.getTag();
                try {
                    switch (v.getId()) {
                        case R.id.iv_my_farm_file:
                            Intent file = new Intent(FarmFileEnvirentActivity.this, FarmFileActivity.class);
                            file.putExtra("totleName", farm.getString("farmName"));
                            file.putExtra("farmId", farm.getInt("farmId"));
                            startActivity(file);
                            break;
                        case R.id.iv_my_farm_map:
                            // The map opens only when the coordinates flag is 1. Otherwise the tap
                            // is ignored, which matches the greyed map icon set in onDataLoaded.
                            if (farm.getInt("isLongitudelatitude") == 1) {
                                // With userId 5 and farmId 12, the URL ends with the map board
                                // path plus
                                // "ForFarm?userId=5&farmAlarm=false&count=0&isOnLine=1&farmId=12".
                                // The user id comes from the static currentUser field of
                                // StatusInfoFragment.
                                String url = getString(R.string.url_app_server) + getString(R.string.url_app_report_mapBoard)
                                        + "ForFarm?userId=" + StatusInfoFragment.currentUser.getUserId() + "&farmAlarm=false&count=0&isOnLine=1&"
                                        + "farmId=" + farm.getInt("farmId");
                                Intent map = new Intent(FarmFileEnvirentActivity.this, FarmMapActivity.class);
                                map.putExtra("totleName", farm.getString("farmName"));
                                map.putExtra("url", url);
                                startActivity(map);
                            }
                            break;
                        // Tapping the farm name, whose last character is the camera icon, opens
                        // the video screen.
                        case R.id.tv_farm_search_name:
                            Intent video = new Intent(FarmFileEnvirentActivity.this, HouseVideoActivity.class);
                            video.putExtra("totleName", farm.getString("farmName"));
                            video.putExtra("farmId", farm.getInt("farmId"));
                            startActivity(video);
                            break;
                    }
                } catch (JSONException e) {
                    // If a key is missing from the tagged JSON, the screen is not opened and only
                    // the stack trace is printed.
                    e.printStackTrace();
                }
            }
        };
        // Only these three views react to taps. The state and online icons only show status.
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
        // loadingDialog is inherited from BaseActivity and is closed by dismissDialogs in
        // onDataLoaded. Because it is cancelable, the user can dismiss it without waiting.
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setTitle("示例智能养殖平台");
        loadingDialog.setMessage("正在获取数据...");
        loadingDialog.setCancelable(true);
        loadingDialog.show();
        User user = loadUser();
        String url = getString(R.string.url_app_server) + getString(R.string.url_app_farm_farmId);
        Map<String, String> params = new HashMap<>();
        // The searchType "btn_searchAll" is sent with an empty farmInfo, and farmId picks out the
        // one farm.
        params.put("userId", user.getUserId().toString());
        params.put("searchType", "btn_searchAll");
        params.put("farmInfo", "");
        params.put("farmId", farmId.toString());
        // This activity is passed to RequestTask, and the reply is delivered to its onDataLoaded.
        new RequestTask(FarmFileEnvirentActivity.this, null, params, url).send();
    }

    @Override
    public void onDataLoaded(String result) throws JSONException {
        // The time-out marker is no JSON: it is told, and the dialog ends.
        if ("TIME_OUT".equals(result)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            dismissDialogs();
            return;
        }
        // Any reply other than the time-out marker is parsed as a JSON object, and only the first
        // element of its "data" array is shown.
        JSONObject json = new JSONObject(result);
        JSONArray jsonArray = json.optJSONArray("data");
        if (jsonArray != null && jsonArray.length() > 0) {
            JSONObject item = jsonArray.getJSONObject(0);
            // The trailing "图" is a placeholder character that the span below replaces with the
            // camera icon.
            SpannableString nameSpan = new SpannableString(item.getString("farmName") + "    图");
            // A monitor value of "false" picks the no-video icon. Any other value picks the video
            // icon.
            Drawable icon = getResources().getDrawable("false".equals(item.getString("monitor"))
                    ? R.drawable.wens_farm_vedio_no : R.drawable.wens_farm_vedio);
            // The icon is scaled down by 1.7, so a 51×34 px drawable gets bounds of 30×20 (51/1.7
            // = 30, 34/1.7 = 20).
            icon.setBounds(0, 0, (int) (icon.getIntrinsicWidth() / 1.7), (int) (icon.getMinimumHeight() / 1.7));
            // The span covers only the last character, the placeholder.
            nameSpan.setSpan(new CenterImageSpan(icon), nameSpan.length() - 1, nameSpan.length(), 1);
            farmNameText.setText(nameSpan);
            farmPhoneText.setText(item.getString("farmerMobileTel"));
            farmAddressText.setText(item.getString("address"));
            farmTypeText.setText(item.getString("farmTypeName"));
            farmDepartmentText.setText("管理部门：" + item.getString("departmentName"));
            // For an online farm, the state icon is normal when farmState is "正常" and an error
            // icon otherwise. An offline farm always shows the offline and "die" icons, whatever
            // its state.
            if (item.getInt("isOnLine") == 1) {
                farmOnlineImage.setImageResource(R.drawable.wens_farm_online);
                farmStateImage.setImageResource("正常".equals(item.getString("farmState"))
                        ? R.drawable.wens_farm_normal : R.drawable.wens_farm_error);
            } else {
                farmOnlineImage.setImageResource(R.drawable.wens_farm_offline);
                farmStateImage.setImageResource(R.drawable.wens_farm_die);
            }
            farmMapImage.setImageResource(item.getInt("isLongitudelatitude") == 1
                    ? R.drawable.wens_farm_map : R.drawable.wens_farm_map_no);
            // These tags are what the click handler in initListeners reads. If "data" is empty, no
            // tags are set and taps stay ignored.
            farmNameText.setTag(item);
            farmFileImage.setTag(item);
            farmMapImage.setTag(item);
        }
        // The panel is shown even when "data" is empty, keeping the layout's default texts.
        infoLayout.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        // The loading dialog is closed on this path and on the time-out path.
        dismissDialogs();
    }
}
