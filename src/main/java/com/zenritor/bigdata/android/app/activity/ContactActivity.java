/*
 * Shows a static contact page; no data is loaded, and both the bar's back icon and the system back
 * key close the screen.
 */
package com.zenritor.bigdata.android.app.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

public class ContactActivity extends BaseActivity{
	private ImageView backView;
	private TextView titleView;
	
	@Override
	protected void initViews() {
		setContentView(R.layout.page_contact);
		
		backView = (ImageView) findViewById(R.id.iv_back);
		titleView = (TextView) findViewById(R.id.tv_bar_title);
		
		titleView.setText(getResources().getString(R.string.string_sidebar_contact));
		
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void initListeners() {
		backView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
	/**
	 * Closes the screen directly, just like the back icon.
	 */
	@Override
	public void onBackPressed() {
		finish();
	}

}
