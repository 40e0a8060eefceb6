/*
 * Shows a map report page from the app server in a WebView and sends the stored session id as a
 * cookie to that server's host only. The page URL is built from the logged-in user's id. The root
 * view is inflated once and reused, but every onCreateView call configures the WebView again and
 * reloads the page. A floating button reloads the page, another opens a related map URL in an
 * external browser, and the nav icon toggles the host activity's side menu.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;
import com.zenritor.bigdata.android.app.base.MyApplication;
import com.zenritor.bigdata.android.model.entity.User;

import unnamed.CookieUtils;

/**
 * 地图导航
 */

public class StatusMapFragment extends BaseFragment implements View.OnClickListener {

    /**
     * WebView控件
     */
    private WebView webView;
    /**
     * 刷新按钮
     */
    private FloatingActionButton refreshFab;
    /**
     * 在浏览器打开按钮
     */
    private Button goWebButton;
    /**
     * IndexActivity对象
     */
    private IndexActivity indexActivity;
    /**
     * 页面根节点
     */
    private View rootView;

    /**
     * 标题
     */
    private TextView titleView;
    /**
     * 左边导航快捷键
     */
    private ImageView navImage;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an IndexActivity, otherwise this cast throws. Its side menu is toggled
        // from onClick.
        this.indexActivity = (IndexActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Only the inflation is guarded here; the title, WebView setup, page load and listeners
        // run on every call.
        if (rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.fragment_status_map, container, false);
        }
        titleView = (TextView) rootView.findViewById(R.id.tv_fragment_home_bar_title);
        titleView.setText("地图导航");

        User user = loadUser();
        // For example, user id 7 gives a URL ending in
        // "?userId=7&farmAlarm=false&count=0&isOnLine=1&farmId=0&posStart=0&count=99".
        String url = getString(R.string.url_app_server) + getString(R.string.url_app_report_mapBoard)
                + "?userId=" + user.getUserId() + "&farmAlarm=false&count=0&isOnLine=1&farmId=0&posStart=0&count=99";

        // The session id is read from shared preferences, and the interceptor below reads it again
        // on every request.
        String sessionCookie = "JSESSIONID=" + MyApplication.getContext()
                .getSharedPreferences("wens_data", Context.MODE_PRIVATE).getString("JSESSIONID", "");

        webView = (WebView) rootView.findViewById(R.id.wv_status_map);
        // JavaScript and window opening are turned on because the map page runs in the WebView
        // itself.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setBuiltInZoomControls(true);

        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());//支持对模块进行一些JavaScript对话框的创建
        // The cookie is set for the page URL before the first load, so the initial request carries
        // the session.
        CookieUtils.setCookie(url, sessionCookie);

        // This client replaces the plain one set above. Each intercepted request to the map's own
        // host re-reads the stored session id, so sub-resources and later navigations there carry
        // the latest value; other hosts never get it. The request-object overload only exists from
        // API 21, hence the lint suppression.
        final String serverHost = Uri.parse(url).getHost();
        webView.setWebViewClient(new WebViewClient() {

            @SuppressLint("NewApi")
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String sessionCookie = "JSESSIONID=" + MyApplication.getContext()
                        .getSharedPreferences("wens_data", Context.MODE_PRIVATE).getString("JSESSIONID", "");
                if (serverHost != null && serverHost.equalsIgnoreCase(request.getUrl().getHost())) {
                    CookieUtils.setCookie(url, sessionCookie);
                }
                // The URL-string overload of the base method returns null, so the WebView fetches
                // every resource itself after the cookie has been set.
                return super.shouldInterceptRequest(view, url);
            }
        });

        webView.loadUrl(url);

        refreshFab = (FloatingActionButton) rootView.findViewById(R.id.fab_status_map_refresh);
        refreshFab.setOnClickListener(this);

        goWebButton = (Button) rootView.findViewById(R.id.fab_status_map_goweb);
        goWebButton.setOnClickListener(this);

        navImage = (ImageView) rootView.findViewById(R.id.iv_fragment_home_bar_nav);
        navImage.setOnClickListener(this);

        return rootView;
    }

    /**
     * 使用浏览器打开Map页面
     */
    public void onGoWebClick(View v) {
        // This URL adds "2" after the map board path. No cookie is handed to the browser, which
        // gets only the plain URL.
        User user = loadUser();
        String url = getString(R.string.url_app_server) + getString(R.string.url_app_report_mapBoard)
                + "2?userId=" + user.getUserId() + "&farmAlarm=false&count=0&isOnLine=1&farmId=0&posStart=0&count=99";

        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.iv_fragment_home_bar_nav:
                indexActivity.getSideMenu().toggle();
                break;

            case R.id.fab_status_map_goweb:
                onGoWebClick(v);
                break;

            case R.id.fab_status_map_refresh:
                // Reloading sends the page's requests through the interceptor again, so they pick
                // up the current stored session id.
                webView.reload();
                break;

            default:
                break;
        }
    }

}
