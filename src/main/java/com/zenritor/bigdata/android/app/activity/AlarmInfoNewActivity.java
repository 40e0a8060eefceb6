/*
 * Shows one alarm's details and a curve of its readings for a house, and lets the user move the
 * alarm to its next handling step. initData reads the alarm and house ids from the launching
 * intent and sends an alarm-info request. onDataLoaded fills the labels, progress bar and handle
 * button from the JSON data, then calls loadCurve, which loads the curve page into a WebView along
 * with the session cookie. Picking a new start or end time rewrites the matching label and reloads
 * the curve. The shared requestType field tells onDataLoaded whether a reply is alarm info or the
 * result of a state update, so it is set before each request is sent.
 */
package com.zenritor.bigdata.android.app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.pickerview.TimePickerView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.base.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CookieUtils;
import unnamed.RequestTask;

public class AlarmInfoNewActivity extends BaseActivity {
    private TextView titleText;
    private ImageView backButton;
    private ProgressBar meterProgressBar;
    private TextView happenTimeText;
    private TextView resultText;
    private TextView alarmStateText;
    private TextView handleStateText;
    private TextView failureCauseText;
    private TextView handleWayText;
    private TextView reasonText;
    private TextView meterValueText;
    private TextView interceptorText;
    private TextView farmNameText;
    private TextView houseCodeText;
    private Button startTimeButton;
    private Button endTimeButton;
    private TextView startTimeText;
    private TextView endTimeText;
    private Button handleButton;

    /**
     * Set just before each RequestTask is sent; onDataLoaded branches on it, so a reply is parsed
     * as whichever kind of request was sent last.
     */
    private LoadType requestType;
    /**
     * Replaced by a new picker on every showDatePicker call.
     */
    private TimePickerView timePicker;

    private Intent intent;
    /**
     * Defaults to 0 when the intent carries no houseId; it is read only when building the curve
     * query.
     */
    private int houseId;
    /**
     * Sent with the info request and with every state update.
     */
    private int alarmId;
    /**
     * Set from the info reply; it selects the progress-bar mode and goes into the curve query, so
     * it stays 0 until the first reply arrives.
     */
    private int alarmTypeId;
    /**
     * Alarm state from the info reply: 0, 1 and 2 get their own labels, and the handle button only
     * sends a request for 0 or 1.
     */
    private int stateId;

    private String requestUrl;

    private WebView curveWebView;

    /**
     * Tells onDataLoaded which kind of reply to parse.
     */
    enum LoadType {
        RequestAlarmInfo,
        RequestUpdateAlarmInfo,
    }

    /**
     * Tells the time picker callback which label to overwrite.
     */
    enum DateType {
        StartTime,
        EndTime
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {

        // initData reads its extras through this field and fills views found here, so initViews
        // has to run first.
        intent = getIntent();
        setContentView(R.layout.alarm_info_new_page);

        backButton = (ImageView) findViewById(R.id.iv_back);
        titleText = (TextView) findViewById(R.id.tv_bar_title);

        farmNameText = (TextView) findViewById(R.id.alarm_page_farmName);
        houseCodeText = (TextView) findViewById(R.id.alarm_page_houseCode);
        happenTimeText = (TextView) findViewById(R.id.alarm_page_happenTime);
        resultText = (TextView) findViewById(R.id.alarm_page_result);
        alarmStateText = (TextView) findViewById(R.id.alarm_page_alarmState);
        handleStateText = (TextView) findViewById(R.id.alarm_page_handleState);
        reasonText = (TextView) findViewById(R.id.alarm_page_reason);
        meterValueText = (TextView) findViewById(R.id.alarm_page_meterValue);
        interceptorText = (TextView) findViewById(R.id.alarm_page_interceptor);
        handleButton = (Button) findViewById(R.id.alarm_page_handleBtn);
        failureCauseText = (TextView) findViewById(R.id.alarm_page_failurecause);
        handleWayText = (TextView) findViewById(R.id.alarm_page_handleWay);
        startTimeButton = (Button) findViewById(R.id.alarm_page_startTimeBtn);
        endTimeButton = (Button) findViewById(R.id.alarm_page_endTimeBtn);
        startTimeText = (TextView) findViewById(R.id.alarm_page_startTimeText);
        endTimeText = (TextView) findViewById(R.id.alarm_page_endTimeText);

        curveWebView = (WebView) findViewById(R.id.alarm_page_webView);

        // 设置标题
        String totleName = intent.getStringExtra("totleName");
        titleText.setText(totleName);

        meterProgressBar = (ProgressBar) findViewById(R.id.alarm_page_progressBar);
    }

    @Override
    protected void initData() {

        String farmName = intent.getStringExtra("farmName");
        farmNameText.setText(farmName);
        String houseCode = intent.getStringExtra("houseCode");
        // The code is wrapped in parentheses; a missing extra shows as (null).
        houseCodeText.setText("(" + houseCode + ")");
        // Both labels are raised to the top of their parent's drawing order so siblings do not
        // cover them.
        meterValueText.bringToFront();
        interceptorText.bringToFront();
        // The default curve window is the 24 hours before now, with both ends at minute precision;
        // buildCurveQuery later adds the seconds.
        startTimeText.setText(yesterdayTimeText());
        endTimeText.setText(currentTimeText());


        // 获取传入的数据
        houseId = intent.getIntExtra("houseId", 0);

        // 设置网页
        requestUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_findAlarmInfoById);

        Map<String, String> params = new HashMap<String, String>();
        // A missing alarmId extra is sent as 0.
        alarmId = intent.getIntExtra("alarmId", 0);
        params.put("alarmId", String.valueOf(alarmId));

        // Set before send so the reply goes down the alarm-info branch.
        requestType = LoadType.RequestAlarmInfo;

        new RequestTask(this, null, params, requestUrl).send();
    }

    @Override
    public void onDataLoaded(String requestResult) throws JSONException {
        // The literal result TIME_OUT only shows a toast, so every view keeps its previous
        // content.
        if ("TIME_OUT".equals(requestResult)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
        } else {
            if (requestType == LoadType.RequestAlarmInfo) {
                JSONObject jsonObject = new JSONObject(requestResult);
                // The alarm fields sit under data; a missing data key throws JSONException out of
                // this method before any label is set.
                JSONObject returnValue = (JSONObject) jsonObject.get("data");
                // happentime is milliseconds since the epoch; it is formatted to the second in the
                // device's default time zone.
                long happenTime = (Long) returnValue.get("happentime");

                // 报警发生时间
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String timeText = sdf.format(new Date(happenTime));
                happenTimeText.setText(timeText);

                // 报警内容
                resultText.setText((String) returnValue.get("result"));
                // 报警类型
                alarmTypeId = returnValue.getInt("alarmtypeid");
                // 报警状态
                stateId = (Integer) returnValue.get("stateid");
                // Any value other than 0, 1 or 2 falls back to the empty label.
                switch (stateId) {
                    case 0:
                        alarmStateText.setText(getString(R.string.alarm_string_happening));
                        break;
                    case 1:
                        alarmStateText.setText(getString(R.string.alarm_string_close));
                        break;
                    case 2:
                        alarmStateText.setText(getString(R.string.alarm_string_processing));
                        break;
                    default:
                        alarmStateText.setText(getString(R.string.alarm_string_empty));
                        break;
                }

                // 报警原因
                String happenReason =returnValue.optString("happenreason","空");
                // A key missing from the reply shows the default 空, while a JSON null comes back
                // from optString as the text null and gets the empty label instead.
                if(happenReason == null || happenReason.equals("null")){
                    reasonText.setText(getString(R.string.alarm_string_empty));
                }else{
                    reasonText.setText(happenReason);
                }

                // 处理状态
                int state = returnValue.getInt("handlestate");
                // handlestate drives the handling label; only state 2 also fills the failure cause
                // and handle way fields.
                switch (state) {
                    case 0:
                        handleStateText.setText(getString(R.string.alarm_string_no_handle));
                        break;
                    case 1:
                        handleStateText.setText(getString(R.string.alarm_string_handling));
                        break;
                    case 2:
                        // 已处理
                        {
                            handleStateText.setText(getString(R.string.alarm_string_handled));
                            // 更新故障原因
                            String failureReason = returnValue.optString("failurecause", "");
                            // Every whitespace character is removed, not only the ends: " valve
                            // stuck " becomes "valvestuck". An all-blank value leaves the field's
                            // existing text.
                            String reason = failureReason.replaceAll("\\s*", "");
                            if (!reason.equals("")) {
                                failureCauseText.setText(reason);
                            }
                            // 更新处理方式
                            String handleDescription = returnValue.optString("handledescription", "");
                            String way = handleDescription.replaceAll("\\s*", "");
                            if (!way.equals("")) {
                                handleWayText.setText(way);
                            }
                            break;
                        }
                    case 3:
                        handleStateText.setText(getString(R.string.alarm_string_timeout_handle));
                        break;
                    default:
                        handleStateText.setText(getString(R.string.alarm_string_empty));
                        break;
                }
                // 更新报警参数值
                String meter = returnValue.getString("metervalue");
                meterValueText.setText(meter);

                // meter => 进度条
                if (alarmTypeId != 30 && alarmTypeId != 31 && alarmTypeId != 32) {

                    // Alarm types other than 30, 31 and 32 show the reading on the bar, coloured
                    // by alarmgrade: 1 keeps the layout drawable, 2 switches to yellow and 3 to
                    // red. Any other grade leaves the bar as laid out.
                    int alarmGrade = returnValue.getInt("alarmgrade");

                    // The reading is truncated toward zero: 37.9 becomes 37.
                    int meterValue = (int) Double.valueOf(meter).doubleValue();

                    if (alarmGrade == 1) {
                        meterProgressBar.setProgress(meterValue);
                    } else if (alarmGrade == 2) {
                        Drawable drawable = getResources().getDrawable(R.drawable.app_home_alarm_progressbar_yellow);
                        meterProgressBar.setProgressDrawable(drawable);
                        meterProgressBar.setProgress(meterValue);
                    } else if (alarmGrade == 3) {
                        Drawable drawable = getResources().getDrawable(R.drawable.app_home_alarm_progressbar_red);
                        meterProgressBar.setProgressDrawable(drawable);
                        meterProgressBar.setProgress(meterValue);
                    }
                    // Readings below 10 are scaled by ten, replacing the value set above: 7.5
                    // truncates to 7 and is drawn as 70.
                    if (meterValue < 10) {
                        meterProgressBar.setProgress(meterValue * 10);
                    }
                } else {
                    // Types 30, 31 and 32 show a full red bar and swap the numeric label for the
                    // interceptor label.
                    Drawable drawable = getResources().getDrawable(R.drawable.app_home_alarm_progressbar_red);
                    meterProgressBar.setProgressDrawable(drawable);
                    meterProgressBar.setProgress(100);
                    meterValueText.setVisibility(View.GONE);
                    interceptorText.setVisibility(View.VISIBLE);
                }

                // 报警处理按钮状态
                int handleState = returnValue.getInt("stateid");
                // The button follows stateid again: 0 and 2 show the handling label, 1 shows the
                // handled label, and 2 also disables and dims the button; other values leave it
                // unchanged.
                switch (handleState) {
                    case 0:
                        handleButton.setText(getString(R.string.alarm_string_handling));
                        break;
                    case 1:
                        handleButton.setText(getString(R.string.alarm_string_btn_handled));
                        break;
                    case 2:
                        handleButton.setText(getString(R.string.alarm_string_handling));
                        handleButton.setEnabled(false);
                        handleButton.setAlpha(0.4f);
                        break;
                }
                // An alarm that is closed and already handled gets the handled label and is locked
                // the same way.
                if (stateId == 1 && state == 2) {
                    handleButton.setText(getString(R.string.alarm_string_btn_handled));
                    handleButton.setEnabled(false);
                    handleButton.setAlpha(0.4f);
                }

                // 给网页传递数据,并加载显示
                loadCurve();
            }
            else if (requestType == LoadType.RequestUpdateAlarmInfo) {
                // An update reply only shows its msg text; the labels, stateId and button keep the
                // values from the info reply.
                JSONObject jsonObject = new JSONObject(requestResult);
                Toast.makeText(this,jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 设置网页显示内容
    protected void loadCurve() {
        // 参数
        String params = buildCurveQuery();

        // 设置网页
        String url = getString(R.string.url_app_server) + getString(R.string.url_app_json_findAlarmInfoCurve) + params;

        // 加载Cookie
        String cookies = "JSESSIONID=" + MyApplication.getContext().getSharedPreferences("wens_data", MODE_PRIVATE).getString("JSESSIONID", "");

        // 使用软件渲染
        curveWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The same cookie string is written for the page URL and again inside the client for every
        // sub-request to the same host.
        WebSettings webSettings = curveWebView.getSettings();
        // 设置WebView属性，能够执行Javascript脚本
        webSettings.setJavaScriptEnabled(true);
        // 使用宽视口
        webSettings.setUseWideViewPort(true);
        // 按概览模式加载，内容缩放至屏幕宽度
        webSettings.setLoadWithOverviewMode(true);
        //是否可以缩放，默认true
        webSettings.setSupportZoom(false);
        //设置是否使用内置的缩放机制
        webSettings.setBuiltInZoomControls(true);
        //隐藏原生的缩放控件
        webSettings.setDisplayZoomControls(false);
        //设置缓存模式
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //其他细节操作
        webSettings.setAllowFileAccess(true); //设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true); //支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true); //支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式

        // 加载Cookie
        CookieUtils.setCookie(url, cookies);

        // 每个请求都带上Cookie
        final String serverHost = Uri.parse(url).getHost();
        // A new client is installed on every loadCurve call, and it captures serverHost from this
        // call's URL.
        curveWebView.setWebViewClient(new WebViewClient() {
            // This overload is only called on API 21 and later. The JSESSIONID is re-read from
            // "wens_data" for each request to the page's own host, so a session saved after the
            // page was opened is still sent; other hosts never get it. Returning super's result
            // lets the WebView load the request normally.
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String result = request.getUrl().toString();
                String cookies = "JSESSIONID=" + MyApplication.getContext().getSharedPreferences("wens_data", MODE_PRIVATE).getString("JSESSIONID", "");
                if (serverHost != null && serverHost.equalsIgnoreCase(request.getUrl().getHost())) {
                    CookieUtils.setCookie(result, cookies);
                }
                return super.shouldInterceptRequest(view, result);
            }
        });

        // Loading starts last, after the settings, cookie and client for this URL are in place.
        curveWebView.loadUrl(url);
    }

    // 构建网页请求的url
    public String buildCurveQuery() {
        // Builds the query appended to the curve endpoint, with values inserted as they stand.
        // With houseId 5 and alarmTypeId 12 the result is
        // ?houseId=5&alarmType=12&startTimeStr=<start text>:00&endTimeStr=<end text>:00.
        String houseParam = "?houseId=" + houseId;
        String typeParam = "&alarmType=" + alarmTypeId;
        // The labels hold yyyy-MM-dd HH:mm text, so :00 supplies the seconds field.
        String startTimeParam = "&startTimeStr=" + startTimeText.getText() + ":00";
        String endTimeParam = "&endTimeStr=" + endTimeText.getText() + ":00";

        return houseParam + typeParam + startTimeParam + endTimeParam;
    }

    @Override
    protected void initListeners() {

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmInfoNewActivity.this.finish();
            }
        });

        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.alarm_string_select_startTime);
                showDatePicker(title, DateType.StartTime);
            }
        });

        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = getString(R.string.alarm_string_select_endTime);
                showDatePicker(title, DateType.EndTime);
            }
        });

        handleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String updateUrl = getString(R.string.url_app_server) + getString(R.string.url_app_json_updateAlarmState);

                Map<String, String> paramsMap = new HashMap<String, String>();
                paramsMap.put("userId", String.valueOf(loadUser().getUserId()));
                paramsMap.put("alarmId", String.valueOf(alarmId));

                // For stateId 0 the update is sent with whatever failure cause and handle way text
                // is present. For stateId 1 both fields are required, and a tip names the first
                // empty one. Any other state does nothing.
                if (stateId == 0) {
                    if (failureCauseText.getText().length() != 0) {
                        paramsMap.put("failureCause", failureCauseText.getText().toString());
                    }
                    if (handleWayText.getText().length() != 0) {
                        paramsMap.put("handleDescription", handleWayText.getText().toString());
                    }
                    // btnType is processing when sent from state 0 and beingProcessing when sent
                    // from state 1.
                    paramsMap.put("btnType", "processing");
                    // requestType is switched before send so onDataLoaded treats the reply as an
                    // update result.
                    requestType = LoadType.RequestUpdateAlarmInfo;
                    new RequestTask(AlarmInfoNewActivity.this, null, paramsMap, updateUrl).send();
                } else if (stateId == 1) {
                    if (failureCauseText.getText().length() == 0) {
                        showTip(getString(R.string.alarm_string_input_failCause));
                    } else if (handleWayText.getText().length() == 0) {
                        showTip(getString(R.string.alarm_string_input_handleWay));
                    } else {
                        paramsMap.put("failureCause", failureCauseText.getText().toString());
                        paramsMap.put("handleDescription", handleWayText.getText().toString());
                        paramsMap.put("btnType", "beingProcessing");
                        requestType = LoadType.RequestUpdateAlarmInfo;
                        new RequestTask(AlarmInfoNewActivity.this, null, paramsMap, updateUrl).send();
                    }
                }
            }
        });
    }

    /**
     * Each call builds a fresh picker opened at the current time with non-cyclic wheels. The
     * chosen time goes to the label selected by dateType, and the curve reloads at once.
     */
    public void showDatePicker(String title, final DateType dateType) {
        //时间选择器
        timePicker = new TimePickerView(this, TimePickerView.Type.ALL);
        timePicker.setTime(new Date());
        timePicker.setCyclic(false);
        timePicker.setTitle(title);
        timePicker.setCancelable(true);
        timePicker.setOnTimeSelectListener(new TimePickerView.OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date) {
                if (dateType == DateType.StartTime) {
                    startTimeText.setText(formatDate(date));
                    loadCurve();
                } else if (dateType == DateType.EndTime) {
                    endTimeText.setText(formatDate(date));
                    loadCurve();
                }
            }
        });
        timePicker.show();
    }

    @Override
    public void onBackPressed() {
        AlarmInfoNewActivity.this.finish();
    }

    /**
     * Minute precision matches the default labels, which buildCurveQuery relies on when it appends
     * :00.
     */
    public String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String result = sdf.format(date);
        return result;
    }

    public String currentTimeText() {

        Calendar calendar = Calendar.getInstance();
        Date day = calendar.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String timeText = sdf.format(day);

        return timeText;
    }

    /**
     * Steps the calendar back one day, so the text shows the same clock time yesterday.
     */
    public String yesterdayTimeText() {

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -1);//把日期往回退一天.整数往后推,负数往前移动
        Date day = calendar.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String timeText = sdf.format(day);

        return timeText;
    }
}
