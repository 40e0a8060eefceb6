/*
 * Shows one news item. initData fetches it by the "id" extra, from the server when a network is up
 * or else from the local data package, and either way the JSON text ends up in onDataLoaded, which
 * fills the title, author, date, source and body views. initViews must run first, since it binds
 * the views that onDataLoaded writes to and opens the loading dialog that onDataLoaded closes. The
 * picture is shown from a cached bitmap when one exists, and an ImageLoadThread is started for its
 * URL when online. Without a network, or without a picture name, the image view is hidden.
 */
package com.zenritor.bigdata.android.app.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConstants;
import unnamed.DmecDbHelper;
import unnamed.NewsService;
import unnamed.RequestTask;
import unnamed.StringUtils;

/**
 * 新闻详情界面。
 * Information details interface.
 */
public class NewsDetailActivity extends BaseActivity {
    
    private ImageView backButton;
    private TextView titleView;

    private ScrollView scrollView;
    private LinearLayout contentLayout;
    private ImageView newsImageView;
    private TextView newsTitleView;
    private TextView timeView;
    private TextView sourceView;
    private TextView authorView;
    private TextView contentView;

    private LinearLayout.LayoutParams imageLayoutParams;

    @SuppressWarnings("deprecation")
    @Override
    public void onDataLoaded(String result) throws JSONException {
        if ("TIME_OUT".equals(result)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
        } else {
            JSONObject jsonObject = new JSONObject(result);
            if (!jsonObject.getBoolean("success") || jsonObject.getJSONObject("obj") == null) {
                // 出现错误
                // An error occurred
                Toast.makeText(this, jsonObject.optString("msg"), Toast.LENGTH_LONG).show();
                // The screen closes after the error toast; dismissDialogs below still runs before
                // the method returns.
                finish();
            } else {
                JSONObject jsonInfo = jsonObject.optJSONObject("obj");
                newsTitleView.setText(StringUtils.nullToEmpty(jsonInfo.optString("title")));
                authorView.setText(StringUtils.nullToEmpty(jsonInfo.optString("author")));
                timeView.setText(StringUtils.nullToEmpty(jsonInfo.optString("newsDate")));
                sourceView.setText(StringUtils.nullToEmpty(jsonInfo.optString("newsSourceName")));
                contentView.setText(StringUtils.nullToEmpty(jsonInfo.optString("newsContent")));
                final String pic = StringUtils.nullToEmpty(jsonInfo.optString("newsPic"));
                if ("".equals(pic)) {
                    newsImageView.setVisibility(View.GONE);
                }
                // The literal "null" check covers optString turning a JSON null into that text, so
                // such a value hides the image instead of building a URL.
                if ((pic!=null) && (!"null".equals(pic) && !"".equals(pic))) {
                    // The picture name is joined to the inherited fileUrl, and that one URL is
                    // passed to getBitmap, displayImage and the load thread alike.
                    final String picUrl = StringUtils.appendEncodedFileName(fileUrl, pic);
                    Bitmap bitmap = getBitmap(picUrl);
                    if (bitmap != null) {
                        newsImageView.setImageBitmap(bitmap);
                        // Even when a cached bitmap was found, the image is hidden if the device
                        // is offline.
                        if (isNetworkEnabled()) {
	                        ImageLoadThread imageLoadThread = new ImageLoadThread(picUrl, AppConstants.cacheExpiry);
	                        imageLoadThread.start();
                        } else {
                            newsImageView.setVisibility(View.GONE);
                        }
                    } else if (isNetworkEnabled()) {
                        // With no cached bitmap, displayImage shows the picture from the URL and
                        // the load thread is started as well.
                        displayImage(picUrl, newsImageView);
                        ImageLoadThread imageLoadThread = new ImageLoadThread(picUrl, AppConstants.cacheExpiry);
                        imageLoadThread.start();
                    } else {
                        newsImageView.setVisibility(View.GONE);
                    }
                } else {
                    newsImageView.setVisibility(View.GONE);
                }
            }
        }
        // Reached on each path that returns normally (timeout, error and success), so the loading
        // dialog opened in initViews is closed.
        dismissDialogs();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.news_detail);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_bar_title);
        titleView.setText("资讯详情");

        scrollView = (ScrollView) findViewById(R.id.sv_news_detail_content);

        contentLayout = (LinearLayout) findViewById(R.id.ll_news_detail_content);
        newsImageView = (ImageView) findViewById(R.id.iv_news_image);
        // 设置图片大小最大与屏幕，长宽按1：2.5缩放
        // Set the maximum size of the image and the screen
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        imageLayoutParams = (LinearLayout.LayoutParams) newsImageView.getLayoutParams();
        // The width is the screen width minus 40 dp, and the height is 240/600 of that width,
        // which gives the 1:2.5 ratio. On a screen 1080 px wide with density 3, dpToPx(40) is 120,
        // so the image is 960 by 384 px.
        imageLayoutParams.width = dm.widthPixels - dpToPx(40);
        imageLayoutParams.height = (dm.widthPixels - dpToPx(40)) * 240 / 600;
        newsImageView.setLayoutParams(imageLayoutParams);
        newsTitleView = (TextView) findViewById(R.id.tv_news_title);
        timeView = (TextView) findViewById(R.id.tv_news_time);
        sourceView = (TextView) findViewById(R.id.tv_news_source);
        authorView = (TextView) findViewById(R.id.tv_news_author);
        contentView = (TextView) findViewById(R.id.tv_news_content);
        // This dialog stays up until onDataLoaded calls dismissDialogs, or initData finds no data package.
        showLoadingDialog("", getResources().getString(R.string.string_tip_loading_data), this);
    }

    @Override
    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        Map<String, String> params = new HashMap<String, String>();
        // The caller must pass an "id" extra. Without any extras, getExtras returns null and this
        // line throws.
        params.put("id", bundle.getString("id"));
        String url = getResources().getString(R.string.server_url) + getResources().getString(R.string.appNewsApp_find);
        if (isNetworkEnabled()) {
            RequestTask requestTask = new RequestTask(this, null, params, url);
            requestTask.send();
        } else if(DmecDbHelper.databaseExists()) {
    		NewsService newsService = new NewsService(this);
    		Map<String, Object> map = newsService.getNewsDetail(Integer.parseInt(bundle.getString("id")));
    		JSONObject json = new JSONObject(map);
    		try {
				onDataLoaded(json.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
    	} else {
    		// With neither a network nor a data package, only the loading dialog is closed, and
    		// the empty screen stays open.
    		showToast(getResources().getString(R.string.string_tip_no_database));
    		dismissDialogs();
    	}
    }

    @Override
    protected void initListeners() {
        // 返回按钮
        // Return button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /********************************************* EVENT HANDLER **********************************************/

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public int dpToPx(float dp) {
        final float scale = getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 40 dp at density 1.5 gives
        // 60.5, which is cut to 60.
        final int px = (int) (dp * scale + 0.5f);
        return px;
    }
}
