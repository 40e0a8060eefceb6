/*
 * Shows a map page, passed in as a URL by the opening screen, inside a WebView, with a refresh
 * button and a button that opens a browser version of the same map. The stored session cookie is
 * attached only when the URL points at the app server, both before the first load and on each
 * later request. openWebMap reuses the stored url field, so initData must have run before that
 * button works.
 */
package com.zenritor.bigdata.android.app.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.base.MyApplication;

import unnamed.CookieUtils;

/**
 * 地图 H5 页面
 */
public class FarmMapActivity extends BaseActivity {

    private Intent intent;
    private WebView webView;               // 页面
    private Button goWebButton;            // 去网页版地图按钮

    // -- 主页面 --
    private TextView titleText;             // 标题栏文本
    private ImageView backButton;           // 返回按钮
    /**
     * The URL received from the "url" extra; it is loaded here and rewritten by openWebMap.
     */
    private String url;

    // -- 操作 --
    private FloatingActionButton refreshButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViews() {
        intent = getIntent();
        setContentView(R.layout.page_farm_map);
        // -- 标题栏
        backButton = findViewById(R.id.iv_back);
        titleText = findViewById(R.id.tv_bar_title);
        refreshButton = findViewById(R.id.fab_status_web_refresh);

        webView = (WebView) findViewById(R.id.wv_status_web);
        String title = intent.getStringExtra("totleName");
        titleText.setText(title);
        goWebButton = findViewById(R.id.fab_status_map_goweb);   // 去网页版按钮
    }

    @Override
    protected void initData() {
        url = intent.getStringExtra("url");
        SharedPreferences preferences = MyApplication.getContext().
                getSharedPreferences("wens_data", Context.MODE_PRIVATE);
        String sessionId = "JSESSIONID=" + preferences.getString("JSESSIONID", "");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        // This client replaces the one set two lines above. For each request to the app server it
        // reads the session id from preferences again and sets it as a cookie, then returns null
        // so the WebView loads the resource itself.
        webView.setWebViewClient(new WebViewClient() {
            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, final WebResourceRequest request) {

                String url = request.getUrl().toString();
                if (isAppServerUrl(url)) {
                    CookieUtils.setCookie(url, "JSESSIONID=" + MyApplication.getContext().getSharedPreferences("wens_data", Context.MODE_PRIVATE).getString("JSESSIONID", ""));
                }
                return super.shouldInterceptRequest(view, url);
            }
        });

        // The cookie is set up front only when the target is the app server, so a map URL on
        // another host never receives the session id.
        if (isAppServerUrl(url)) {
            CookieUtils.setCookie(url, sessionId);
        }
        webView.loadUrl(url);
    }

    /**
     * Compares scheme, host (ignoring case) and port with url_app_server. An absent port reads as
     * -1, so a URL with an explicit default port does not match one without it.
     */
    private boolean isAppServerUrl(String target) {
        if (target == null) {
            return false;
        }
        Uri targetUri = Uri.parse(target);
        Uri serverUri = Uri.parse(getString(R.string.url_app_server));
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
        goWebButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWebMap();
            }
        });
    }

    /**
     * 用浏览器打开网页版地图
     */
    public void openWebMap() {
        // String.replace rewrites every occurrence, so a URL containing mapBoardForFarm becomes
        // mapBoard2ForFarm, and the query is kept.
        String urlWeb = url.replace("mapBoard", "mapBoard2");
        Uri uri = Uri.parse(urlWeb);
        // ACTION_VIEW hands the URL to whichever app the system picks to view it, outside this
        // WebView and without the cookie set here.
        Intent mapWeb = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(mapWeb);
    }

    // 返回上页
    @Override
    public void onBackPressed() {
        finish();
    }

}
