/*
 * Shows temperature details for one breeding house: a curve page loaded in a WebView, plus the
 * maximum, minimum and difference values fetched as JSON. initViews fills the date fields with
 * today and tomorrow and prepares the WebView. initData reads the house id and the endpoint URLs,
 * then calls loadTemperatureData, which the refresh button also calls. loadTemperatureData opens a
 * loading dialog, loads the curve for the current date fields and sends the figures request;
 * onDataLoaded shows the reply and then closes the dialog.
 */
package com.zenritor.bigdata.android.app.activity;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.RequestTask;

/**
 * 舍温显示页面
 */
public class BreedingHouseDetailActivity extends BaseActivity {

    private ImageView backButton;
    private ImageView refreshButton;
    private TextView titleText;
    private EditText startDateEdit;
    private EditText endDateEdit;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView diffTempText;
    private WebView temperatureWebView;

    private String dataUrl = "";
    private String curveUrl = "";

    /**
     * Replaced in initData by the houseId extra, which has to be stored as a String; it goes into
     * both the curve URL and the figures request.
     */
    private String houseId = "0";

    @Override
    protected void initViews() {
        setContentView(R.layout.page_breeding_house_detail);

        backButton = (ImageView) findViewById(R.id.iv_back);
        refreshButton = (ImageView) findViewById(R.id.iv_breeding_house_detail_refresh);
        titleText = (TextView) findViewById(R.id.tv_bar_title);
        titleText.setText("栏舍状态详细信息");
        maxTempText = (TextView) findViewById(R.id.tv_temperature_max);
        minTempText = (TextView) findViewById(R.id.tv_temperature_min);
        diffTempText = (TextView) findViewById(R.id.tv_temperature_dif);
        startDateEdit = (EditText) findViewById(R.id.et_temperature_start_date);
        endDateEdit = (EditText) findViewById(R.id.et_temperature_end_date);

        // 设置初始时间
        Date currentDate = new Date();
        // Dates are day-only, and the end is the start plus one day, so the default range covers
        // today.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        String startTime = format.format(currentDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        calendar.add(Calendar.DATE, 1);
        String endTime = format.format(calendar.getTime());
        startDateEdit.setText(startTime);
        endDateEdit.setText(endTime);

        temperatureWebView = (WebView) findViewById(R.id.wv_temperature_curve);
        // JavaScript and multiple windows are enabled for the curve page, and the plain
        // WebViewClient keeps navigation inside this WebView.
        temperatureWebView.getSettings().setJavaScriptEnabled(true);
        temperatureWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        temperatureWebView.getSettings().setSupportMultipleWindows(true);
        temperatureWebView.setWebViewClient(new WebViewClient());
        temperatureWebView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void initData() {
        houseId = getIntent().getExtras().getString("houseId");
        curveUrl = getString(R.string.url_app_server) + getString(R.string.url_app_page_temperatureCurve);
        dataUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_findCurrentHouseTemperature);

        loadTemperatureData();
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BreedingHouseDetailActivity.this.finish();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTemperatureData();
            }
        });
    }

    private void loadTemperatureData() {

        // The dialog opened here is closed by onDataLoaded when the figures reply arrives; the
        // WebView load does not close it.
        showLoadingDialog(getString(R.string.app_name), getString(R.string.string_tip_loading_data), (BaseActivity) null);

        // 加载网页
        String url = curveUrl + "?houseId=" + houseId + "&startTime=" + startDateEdit.getText().toString().trim() + "&endTime=" + endDateEdit.getText().toString().trim();
        // The date fields are trimmed but not checked, so whatever the user typed goes into the
        // curve URL.
        temperatureWebView.loadUrl(url);

        // 加载最大值、最小值、温差
        Map<String, String> params = new HashMap<String, String>();
        // The figures request carries only the house id, not the dates.
        params.put("houseId", houseId);
        new RequestTask(this, null, params, dataUrl).send();

    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onDataLoaded(String requestResult) throws JSONException {
        JSONTokener jsonParser = new JSONTokener(requestResult);
        // nextValue may also yield an array, string or number; anything other than an object is
        // reported as a data error.
        Object jsonObj = jsonParser.nextValue();
        if (jsonObj instanceof JSONObject) {
            JSONObject jsonValue = (JSONObject) jsonObj;
            // optString turns a boolean true into the text true, so both a boolean and a string
            // success pass.
            if ("true".equals(jsonValue.optString("success"))) {
                maxTempText.setText(jsonValue.optString("temperatureMax"));
                minTempText.setText(jsonValue.optString("temperatureMin"));
                diffTempText.setText(jsonValue.optString("temperatureDif"));
            } else {
                showToast(jsonValue.optString("msg"));
            }
        } else {
            showToast(getString(R.string.string_tip_data_error));
        }

        // Runs on every path, so the dialog opened in loadTemperatureData is always dismissed.
        dismissDialogs();
    }
}
