/*
 * Opens a web page named by the launching intent inside a WebView that carries the stored session
 * cookie. initViews reads the intent, hides the search bar and an extra view, and sets the title
 * from the "totleName" extra. initData configures the WebView, sets a JSESSIONID cookie for the
 * page URL and loads it. A WebViewClient sets that cookie again before each request to the page's
 * own host, and the refresh button reloads the current page.
 */
package com.zenritor.bigdata.android.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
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

import unnamed.CookieUtils;

public class AlarmActivity extends BaseActivity {

    /**
     * Kept from initViews so that initData can read the "url" extra later.
     */
    private Intent intent;
    private ImageView ivBack;
    private TextView tvTitle;
    private WebView wvWeb;
    private FloatingActionButton fabRefresh;
    private View vPageWeb;
    private LinearLayout llSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        intent = getIntent();
        setContentView(R.layout.page_web);
        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_bar_title);
        fabRefresh = (FloatingActionButton) findViewById(R.id.fab_status_web_refresh);
        wvWeb = (WebView) findViewById(R.id.wv_status_web);
        llSearch = (LinearLayout) findViewById(R.id.ll_my_farm_search);
        llSearch.setVisibility(View.GONE);
        vPageWeb = this.findViewById(R.id.v_page_web);
        vPageWeb.setVisibility(View.GONE);
        String title = intent.getStringExtra("totleName");
        tvTitle.setText(title);
    }
    @Override
    protected void initData() {
        final String urlText = intent.getStringExtra("url");
        // Null when no "url" extra is given, and a null host turns off the per-request cookie step
        // below.
        final String pageHost = urlText == null ? null : Uri.parse(urlText).getHost();
        // Reads the saved session id from private preferences; the empty default gives the cookie
        // "JSESSIONID=" with no value.
        String cookieText = "JSESSIONID=" + MyApplication.getContext().getSharedPreferences("wens_data", Context.MODE_PRIVATE).getString("JSESSIONID", "");
        // Renders this WebView in software instead of with hardware acceleration.
        wvWeb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        WebSettings webSettings = wvWeb.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);//调整到适合webview大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setSupportZoom(false);//不支持缩放
        webSettings.setBuiltInZoomControls(true);//设置内置的缩放控件。若为false，则该WebView不可缩放
        webSettings.setDisplayZoomControls(false);//隐藏原生的缩放控件
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAllowFileAccess(true);//设置可以访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);//支持通过JS打开新窗口
        webSettings.setLoadsImagesAutomatically(true);//支持自动加载图片
        webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式

        // Setting the cookie before loadUrl makes the first page request carry the session id.
        CookieUtils.setCookie(urlText, cookieText);
        wvWeb.setWebViewClient(new WebViewClient() {
            // Runs for every resource the page requests. The session id is read from preferences
            // again each time, so a value saved after the page opened is still used. The host
            // check ignores case: a page on Example.com and a request to example.com both get the
            // cookie, while images or scripts from other hosts do not.
            @Override
            @SuppressLint("NewApi")
            public WebResourceResponse shouldInterceptRequest(WebView view,
                    WebResourceRequest request) {
                String url = request.getUrl().toString();// getUrl 是针对 API >= 21
                // If the return value is null, the WebView will continue to load the
                // resource as usual
                // otherwise the return response and data will be used.
                String requestHost = request.getUrl().getHost();
                if (pageHost != null && pageHost.equalsIgnoreCase(requestHost)) {
                    String cookieString = "JSESSIONID=" + MyApplication.getContext().getSharedPreferences("wens_data", Context.MODE_PRIVATE).getString("JSESSIONID", "");
                    CookieUtils.setCookie(url, cookieString);
                }
                // The default implementation returns null, so the WebView loads the resource
                // normally and this client only refreshes cookies.
                return super.shouldInterceptRequest(view, url);
            }
        });
        wvWeb.loadUrl(urlText);
    }

    @Override
    protected void initListeners() {

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        fabRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A reload sends the page's requests again, so the interceptor attaches the latest
                // session id.
                wvWeb.reload();
            }
        });
    }

    /**
     * Closes the activity instead of stepping back through the WebView's page history.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
