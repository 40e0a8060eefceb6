/*
 * Shows a static about screen. initViews inflates the layout, sets the bar title from a string
 * resource and finds the WebView. initData renders a fixed HTML paragraph in that WebView, and the
 * back icon or back key closes the activity.
 */
package com.zenritor.bigdata.android.app.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

public class AboutActivity extends BaseActivity{

    private TextView tvTitle;
    private ImageView ivBack;
    private WebView wvContent;

    /**
     * The views found here are used by initData and initListeners, so this must run before them.
     */
    @Override
    protected void initViews() {

        setContentView(R.layout.page_about);

        ivBack = (ImageView) findViewById(R.id.iv_back);
        tvTitle = (TextView) findViewById(R.id.tv_bar_title);
        tvTitle.setText(getResources().getString(R.string.string_sidebar_about));
        wvContent = (WebView) findViewById(R.id.wv_page_about_content);

    }

    @Override
    protected void initData() {
        // Passing null as the encoding means the HTML is not read as base64, and the charset in
        // the MIME type makes the WebView read the Chinese text as UTF-8.
        wvContent.loadData("<p style=\"padding: 10px 10px 10px 10px; line-height: 150%; text-align: justify;\">" +
                        "<font size=\"3\">　　2004年至今，国产电子元器件产品手册一直持续12年动态更新，已包含国内主要电子元器件生产单位和产品的信息，旨在为用户提供海量的国产电子元器件信息，全面推进国产电子元器件工程应用。<br><br>　　国产电子元器件产品手册将实施动态更新以保持其先进性、时效性和准确性，打造成国内最专业的国产电子元器件选型平台。" +
                        "<font>" + "</p>",
                "text/html; charset=UTF-8", null);
    }

    @Override
    protected void initListeners() {
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Closes the activity directly instead of using the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
