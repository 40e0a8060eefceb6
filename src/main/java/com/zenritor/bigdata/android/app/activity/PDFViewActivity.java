/*
 * Shows a technical document as a PDF. initData takes the "title" and "articlePath" extras, and
 * initListeners builds the local path under the app's files directory and starts the download,
 * asking first when the network is not Wi-Fi. DownloadTask is given the server URL and that local
 * path. When onLoadFinished is called, it hands off to onDataLoaded, which renders the file with
 * PDFView and closes the download dialog. onDestroy deletes the local copy, so each opening
 * downloads the file again.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.ScrollBar;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import unnamed.PdfLoadCompleteListener;
import unnamed.PdfPageChangeListener;

/**
 * 技术资料预览界面。
 * Technical information preview interface.
 */
public class PDFViewActivity extends BaseActivity {

    private ImageView backButton;
    private TextView titleView;
    
    private PDFView pdfView;

    private String articlePath = "";
    private String localFilePath = "";
    private String title = "";

    @Override
    protected void initViews() {
        setContentView(R.layout.page_pdf_preview);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_bar_title);
        pdfView = (PDFView)findViewById(R.id.pdfView);
        // 设置滚动条  
        ScrollBar scrollBar = (ScrollBar) findViewById(R.id.scrollBar);  
        pdfView.setScrollBar(scrollBar);
    }

    @Override
    protected void initData() {
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title");
        titleView.setText(title);
        articlePath = bundle.getString("articlePath");
    }

    @Override
    protected void initListeners() {
        // 返回按钮
        // return button
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // articlePath must already be set by initData. The same relative path names both the
        // server file and the local copy.
        localFilePath = this.getApplicationContext().getFilesDir().getAbsolutePath() + "/" + articlePath;

        final Map<String, String> params = new HashMap<String, String>();
        // The server finds the file by this relative path.
        params.put("filePath", articlePath);

        // With a network but not on Wi-Fi, the user must confirm before downloading. Choosing
        // cancel closes the screen.
        if (isNetworkEnabled()) {
            if (isWifiConnected()) {
                downloadFile(params);
            } else {
                new AlertDialog.Builder(this).setTitle("提示").setMessage(getResources().getString(R.string.string_tip_not_wifi_warning))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                downloadFile(params);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create().show();
            }
        } else {
            showToast(getResources().getString(R.string.string_tip_no_network_connect));
            // Offline, nothing can be shown, so the screen closes after the toast.
            finish();
        }
    }

    public void downloadFile(Map<String, String> params) {
        showDownloadDialog(this, "", "正在下载技术资料...");
        String url = getResources().getString(R.string.server_url) + "android/json/file_downLoad.shtml";
        // DownloadTask receives the request parameters, the download URL and the target path, and
        // the running task is kept in downloadTask.
        downloadTask = new DownloadTask(params, url, localFilePath).execute((Void) null);
    }

    @Override
    public void onLoadFinished() {
        // An empty result is not the time-out marker, so onDataLoaded takes the render branch.
        onDataLoaded("");
    }

    @Override
    public void onDataLoaded(String result) {
        // Only the time-out marker closes the screen; any other text opens the file at
        // localFilePath.
        if ("TIME_OUT".equals(result)) {
            showToast(getResources().getString(R.string.string_tip_server_time_out));
            finish();
        } else {
            try {
            	// Any exception from building or loading the view is only logged, and the screen
            	// stays open.
            	pdfView.fromFile(new File(localFilePath))//设置pdf文件地址  
                .defaultPage(1)// 设置默认显示第1页  
                .showMinimap(false)
                .enableSwipe(true)
                .swipeVertical(true)
                .onLoad(new PdfLoadCompleteListener() {//设置加载监听  
                    @Override
                    public void onLoadComplete(int nbPages) {
                    	
                    	
                    }  
                }) 
                .onPageChange(new PdfPageChangeListener() {//设置翻页监听  
                    @Override  
                    public void onPageChanged(int page, int pageCount) {  
                         
                    }  
                })  
                .load();// 开始展示pdf 
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs after both branches to close the download dialog.
        dismissDialogs();
    }

    @Override
    protected void onDestroy() {
        // The downloaded copy is deleted before teardown, so the file is not kept between visits.
        File file = new File(localFilePath);
        if (file.exists()) {
            file.delete();
        }
        super.onDestroy();
    }

    /********************************************* EVENT HANDLER **********************************************/

    @Override
    public void onBackPressed() {
        // Closing the dialog first keeps it from outliving the finished activity.
        dismissDialogs();
        finish();
    }
}
