/*
 * Hosts a WebView that opens a remote ECharts example page with JavaScript, script-opened windows,
 * multiple windows and built-in zoom enabled.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseFragment;

public class EchartExampleFragment extends BaseFragment {
    private WebView webView;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view is inflated only once, but the WebView setup and page load run on every
        // onCreateView call.
        if (rootView == null) {
            super.onCreateView(inflater, container, savedInstanceState);
            rootView = inflater.inflate(R.layout.fragment_echart_example, container, false);
        }
        webView = (WebView) rootView.findViewById(R.id.wv_echart_example);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // A plain WebViewClient keeps navigation inside this WebView, and WebChromeClient lets
        // page scripts use dialogs and progress.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("http://echarts.baidu.com/examples/editor.html?c=area-rainfall");
        return rootView;
    }
}
