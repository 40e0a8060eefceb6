/*
 * Shows one picture in a zoomable view under a title, both taken from the intent extras "title"
 * and "imgPath". onCreate runs initViews, which opens a spinner dialog, then initData, which
 * starts the image load and closes that dialog, then setListeners. The dialog's cancel button
 * closes the whole screen.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.widget.ZoomImageView;

import unnamed.StringUtils;

// 图片预览
public class PicturePreviewActivity extends Activity{
	
	private ZoomImageView pictureView;
	private ImageView backButton;
	private TextView titleText;
	private ImageLoader imageLoader;
	private ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			this.initViews();
			this.initData();
			this.setListeners();
	}

	protected void initViews() {
		setContentView(R.layout.page_picture_preview);
		backButton = (ImageView) findViewById(R.id.iv_back);
		titleText = (TextView) findViewById(R.id.tv_bar_title);
		pictureView = (ZoomImageView)findViewById(R.id.iv_picture_preview);
		imageLoader = ImageLoader.getInstance();
		showProgress("", getResources().getString(R.string.string_tip_loading_data));
	}

	protected void initData() {
		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		titleText.setText(title);
		String imgPath = bundle.getString("imgPath");
		// The ImageLoader singleton is initialised here with default settings because displayImage
		// needs an initialised loader.
		imageLoader.init(ImageLoaderConfiguration.createDefault(this));
		// A missing path, an empty path or the literal text "null" shows the placeholder drawable
		// and makes no request.
		if(imgPath == null || "null".equals(imgPath) || "".equals(imgPath)){
			pictureView.setImageResource(R.drawable.pic_not_exist);
		}else{
			// The image path is appended to the file_url base through appendEncodedFileName to
			// build the address passed to the loader.
			String photoUrl = StringUtils.appendEncodedFileName(getResources().getString(R.string.file_url), imgPath);
			imageLoader.displayImage(photoUrl, pictureView);
		}
		// displayImage loads asynchronously, so the dialog closes as soon as the load has started,
		// not when the picture appears.
		dismissProgress();
	}

	protected void setListeners() {
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	public void showProgress(String title, String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(false);
		// The dialog cannot be dismissed with the back key; its only way out is the cancel button,
		// which finishes the activity.
		progressDialog.setCancelable(false);
		progressDialog.setButton("取消", new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		progressDialog.show();
	}
	
	public void dismissProgress(){
		// The check lets dismissProgress be called safely when no dialog was created or when it
		// has already closed.
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.cancel();
		}
	}
}
