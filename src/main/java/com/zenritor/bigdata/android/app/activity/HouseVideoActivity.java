/*
 * Shows the surveillance video for one farm by placing a HouseVideoFragment in the page's holder
 * and passing it the "farmId" from the launching intent; the back arrow and the back key both just
 * finish the activity.
 */
package com.zenritor.bigdata.android.app.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.app.fragment.HouseVideoFragment;

/**
 * 监控视屏界面
 */
public class HouseVideoActivity extends BaseActivity {

	private ImageView backButton;
	private TextView titleText;

	/**
	 * 栏舍Id
	 */
	private Integer farmId = -1;
	/**
	 * 监控视屏Fragment
	 */
	private HouseVideoFragment videoFragment;

	@Override
	protected void initViews() {
		setContentView(R.layout.page_house_video);
		backButton = (ImageView) this.findViewById(R.id.iv_back);
		titleText = (TextView) this.findViewById(R.id.tv_bar_title);
		titleText.setText(getResources().getString(
				R.string.string_house_video_title));
		if (this.getIntent() != null) {
			// A missing "farmId" extra gives -1, which reaches the fragment unchanged through its
			// arguments bundle.
			this.farmId = this.getIntent().getIntExtra("farmId", -1);
			videoFragment = new HouseVideoFragment();
			Bundle bundle = new Bundle();
			bundle.putInt("farmId", this.farmId);
			videoFragment.setArguments(bundle);
			// The fragment is added into fl_house_video_holder; with a null intent no fragment is
			// created and the page shows only the title bar.
			FragmentTransaction fragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			fragmentTransaction.add(R.id.fl_house_video_holder, videoFragment);
			fragmentTransaction.commit();
		}

	}

	@Override
	protected void initData() {
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();

			}
		});
	}

	@Override
	public void onBackPressed() {
		finish();

	}
}
