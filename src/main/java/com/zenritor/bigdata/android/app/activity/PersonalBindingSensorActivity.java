/*
 * Shows the server's sensor-binding page for the current user in a WebView. initData configures
 * the WebView, reads the user from the "userInfo" preferences and loads the page with that user's
 * id as a query parameter. The "userId" intent extra read in initViews is replaced by this stored
 * value before it is used. The back button only closes the screen.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.model.entity.User;

import unnamed.CompanyPrefsStore;

public class PersonalBindingSensorActivity extends BaseActivity {
	private ImageView backButton;
	private TextView titleView;
	private Intent intent;
	private WebView webView;
	private Integer userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected void initViews() {
		intent = getIntent();
        setContentView(R.layout.personal_bindingsenser_webview);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_bar_title);//标题
        webView = (WebView) findViewById(R.id.wv_senser);
        
        String totleName = intent.getStringExtra("totleName");
        titleView.setText("绑定传感器");
        userId = intent.getIntExtra("userId", 0);//获取userId
	}
	
	@Override
	protected void initData() {
		// Forces software rendering for this WebView's layer.
		webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);// 使用软件渲染
		WebSettings webSettings = webView.getSettings();  
		// 设置webview视图
		webSettings.setJavaScriptEnabled(true);
		// A wide viewport together with overview mode fits the page to the screen width.
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setSupportZoom(false);// 禁止缩放  
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		// A cached page is used only while it is fresh, so the bindings as they are now show.
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		webSettings.setAllowFileAccess(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setLoadsImagesAutomatically(true); 	//自动加载图片
		webSettings.setDefaultTextEncodingName("utf-8");
		
		// 从共享数据 SharedPreferences("userInfo") 中读取当前用户
		SharedPreferences prefs = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		// The stored user decides whose bindings are shown, and the userId taken from the intent
		// is overwritten here.
		User user = CompanyPrefsStore.loadUser(prefs);
		userId = user.getUserId();
		
		
		
		// For user 5, this loads "android/report/bindingSensor?userId=5" under the server base
		// URL.
		String url = getString(R.string.url_app_server)+"android/report/bindingSensor?userId="+userId;
		webView.loadUrl(url);
	}
	
	@Override
	protected void initListeners() {   
        //返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
       
	}
}
