/*
 * Shows a static page titled "版本历史" (version history), with a back button that closes it.
 */
package com.zenritor.bigdata.android.app.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

public class VersionHistoryActivity extends BaseActivity {
    private ImageView backButton;
    private TextView titleText;

    @Override
    protected void initViews() {
        setContentView(R.layout.page_version_history);
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleText = (TextView) findViewById(R.id.tv_bar_title);
        titleText.setText("版本历史");
    }

    /**
     * Nothing to load; all content comes from the page_version_history layout.
     */
    @Override
    protected void initData() {}

    @Override
    protected void initListeners() {
        // Back only finishes this activity, returning to whichever screen opened it.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

}
