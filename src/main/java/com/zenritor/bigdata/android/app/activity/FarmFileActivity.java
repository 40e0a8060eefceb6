/*
 * Shows a farm's file page in a WebView, sending the session id saved in the "wens_data"
 * preferences as a JSESSIONID cookie. initViews reads the title and farm id from the launch intent
 * and keeps that intent. The tab icons then open the matching detail screens and pass on its
 * extras. Each tab tap first resets all icons and then highlights the tapped one.
 */
package com.zenritor.bigdata.android.app.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.base.MyApplication;

public class FarmFileActivity extends BaseActivity{
	private WebView webView;
	//返回& title
	private ImageView backView;
	private TextView titleView;
	
	//页签
	private ImageView userTab, waterTab, environTab, videoTab, weightTab, alarmTab;
	
	/**
	 * Launch intent, kept so that each tab can forward its extras to the screen it opens.
	 */
	private Intent intent;
	//牧场ID
	private Integer farmId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initViews() {
		
		intent = getIntent();
		setContentView(R.layout.page_farm_file);
		backView = (ImageView) findViewById(R.id.iv_back);
		titleView = (TextView) findViewById(R.id.tv_bar_title);
		webView = (WebView) findViewById(R.id.wv_status_web_file);
		
		String totleName = intent.getStringExtra("totleName");
		titleView.setText(totleName);
		farmId = intent.getIntExtra("farmId", 0);
		// 页签
		userTab = (ImageView) findViewById(R.id.imageViewUser);
		waterTab = (ImageView) findViewById(R.id.imageViewWater);
		environTab = (ImageView) findViewById(R.id.imageViewEnvirent);
		videoTab = (ImageView) findViewById(R.id.imageViewVideo);
		weightTab = (ImageView) findViewById(R.id.imageViewWeight);
		alarmTab = (ImageView) findViewById(R.id.imageViewAlarm);
		
	}

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	protected void initData() {
		
		// The session id is read from the app-wide preferences; if none is stored, the cookie is
		// just "JSESSIONID=".
		SharedPreferences userInfoPref = MyApplication.getContext().getSharedPreferences("wens_data", MODE_PRIVATE);
		String user = userInfoPref.getString("JSESSIONID", "");
		
		String cookie = "JSESSIONID=" + user;
		String url = getString(R.string.url_app_server) + getString(R.string.url_app_farm_farmFile);
		// createInstance must run before CookieSyncManager.getInstance, or that call fails.
		CookieSyncManager.createInstance(this);  
        
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Every stored cookie is cleared first, so the page request carries only this session
        // cookie.
        cookieManager.removeAllCookie();  
        cookieManager.setCookie(url, cookie);
        CookieSyncManager.getInstance().sync();
		//WebView 设置
				WebSettings settings = webView.getSettings();
				settings.setJavaScriptEnabled(true);	//设置WebView属性，运行执行js脚本
				settings.setUseWideViewPort(true);	//将图片调整到适合WebView的大小
				settings.setLoadWithOverviewMode(true);	//缩放至屏幕大小
				settings.setSupportZoom(false);
				settings.setBuiltInZoomControls(true); //设置内置的缩放控件。若为false，则该WebView不可缩放
				settings.setDisplayZoomControls(false);//隐藏原生的缩放控件
				// A cached page is used only while it is fresh, so changed data and another
				// user's login reach the screen.
				settings.setCacheMode(WebSettings.LOAD_DEFAULT);
				settings.setAllowFileAccess(true);  // 允许访问文件
				settings.setJavaScriptCanOpenWindowsAutomatically(true);
				settings.setLoadsImagesAutomatically(true);  // 加载图片
				settings.setDefaultTextEncodingName("utf-8");
				// Loaded only after the cookie is set and synced, so the first request already
				// carries the session.
				webView.loadUrl(url);

	}

	@Override
	protected void initListeners() {
		// 事件监听
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.iv_back:
					finish();
					break;
				case R.id.imageViewUser:
					// Each tab restores all six plain icons and then sets its own highlighted
					// icon, so only one tab looks selected.
					resetTabIcons();
					userTab.setImageResource(R.drawable.wens_farm_user_clicked);
					Intent userIntent = new Intent(FarmFileActivity.this,
							FarmFileUserActivity.class);
					userIntent.putExtras(intent.getExtras());
					startActivity(userIntent);
					break;
				case R.id.imageViewWater:
					resetTabIcons();
					waterTab.setImageResource(R.drawable.wens_farm_ele_clicked);
					Intent waterIntent = new Intent(FarmFileActivity.this,
							FarmFileWaterActivity.class);
					waterIntent.putExtras(intent.getExtras());
					startActivity(waterIntent);
					break;
				case R.id.imageViewEnvirent:
					resetTabIcons();
					environTab.setImageResource(R.drawable.wens_farm_en_clicked);
					Intent environIntent = new Intent(FarmFileActivity.this,
							FarmFileEnvirentActivity.class);
					environIntent.putExtras(intent.getExtras());
					startActivity(environIntent);
					break;
				case R.id.imageViewVideo:
					resetTabIcons();
					videoTab.setImageResource(R.drawable.wens_farm_view_clicked);
					Intent videoIntent = new Intent(FarmFileActivity.this,
							HouseVideoActivity.class);
					// The video screen gets only the farm id, not the full set of forwarded
					// extras.
					videoIntent.putExtra("farmId", farmId);
					startActivity(videoIntent);
					break;
				case R.id.imageViewWeight:
					resetTabIcons();
					weightTab.setImageResource(R.drawable.wens_farm_weight_clicked);
					Intent weightIntent = new Intent(FarmFileActivity.this,
							FarmFileWeightActivity.class);
					weightIntent.putExtras(intent.getExtras());
					startActivity(weightIntent);
					break;
				case R.id.imageViewAlarm:
					resetTabIcons();
					// This local intent hides the field, so the launch intent's extras are reached
					// through FarmFileActivity.this.intent.
					Intent intent = new Intent(FarmFileActivity.this,
							FarmFileAlarmActivity.class);
					alarmTab.setImageResource(R.drawable.wens_farm_alarm_clicked);
					intent.putExtras(FarmFileActivity.this.intent.getExtras());
					startActivity(intent);
					break;
				}

			}
		};

		backView.setOnClickListener(onClickListener);
		userTab.setOnClickListener(onClickListener);
		waterTab.setOnClickListener(onClickListener);
		environTab.setOnClickListener(onClickListener);
		videoTab.setOnClickListener(onClickListener);
		weightTab.setOnClickListener(onClickListener);
		alarmTab.setOnClickListener(onClickListener);

		
	
	}
	
	@Override
	public void onBackPressed() {
		finish();

	}

	/**
	 * 重置Tab图标
	 */
	public void resetTabIcons() {
		// Restores the unselected drawable on all six tab icons.
		userTab.setImageResource(R.drawable.wens_farm_user);
		waterTab.setImageResource(R.drawable.wens_farm_ele);
		environTab.setImageResource(R.drawable.wens_farm_en);
		videoTab.setImageResource(R.drawable.wens_farm_view);
		weightTab.setImageResource(R.drawable.wens_farm_weight);
		alarmTab.setImageResource(R.drawable.wens_farm_alarm);
	}
}
