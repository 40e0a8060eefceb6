/*
 * Shows one submitted suggestion and its reply. initData takes the integer id extra from the
 * starting intent and requests that record. onDataLoaded fills the four text views from the
 * reply's obj, or, when success is false, shows the server message and closes the page. No loading
 * dialog is opened for the request.
 */
package com.zenritor.bigdata.android.app.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestTask;
import unnamed.StringUtils;

/**
 * 意见反馈详情页面
 *
 */
public class SuggestionDetailActivity extends BaseActivity {

    private ImageView backButton;
    private TextView titleText;
    private TextView mineContentText;
    private TextView mineDateText;
    private TextView replyContentText;
    private TextView replyDateText;

    @Override
    public void onDataLoaded(String response) throws JSONException {
        if("TIME_OUT".equals(response)){
            showToast(getResources().getString(R.string.string_tip_server_time_out));
        }else{
            JSONObject json = new JSONObject(response);
            // getBoolean throws JSONException when success is missing or is not a boolean, and
            // that exception leaves this method.
            if(json.getBoolean("success") && (json.getJSONObject("obj") != null)){
                JSONObject obj =json.optJSONObject("obj");
                mineContentText.setText(StringUtils.nullToEmpty(obj.optString("suggestion")));
                mineDateText.setText(StringUtils.nullToEmpty(obj.optString("suggestionDate")));
                replyContentText.setText(StringUtils.nullToEmpty(obj.optString("reply")));
                // On Android, optString returns the text "null" for a JSON null, so both that and
                // an empty reply show the placeholder text.
                if("".equals(obj.optString("reply")) || "null".equals(obj.optString("reply"))){
                    replyContentText.setText("暂无回复...");
                }
                replyDateText.setText(StringUtils.nullToEmpty(obj.optString("replyDate")));
            }else{
                // The msg text, possibly empty, is shown as a long toast before the page closes.
                String tip = StringUtils.nullToEmpty(json.optString("msg"));
                Toast.makeText(this, tip, Toast.LENGTH_LONG).show();
                this.finish();
            }
        }
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.personal_suggestion_detail);
        backButton = (ImageView)findViewById(R.id.iv_back);
        mineContentText = (TextView)findViewById(R.id.tv_suggestion_detail_mine_content);
        mineDateText = (TextView)findViewById(R.id.tv_suggestion_detail_mine_date);
        replyContentText = (TextView)findViewById(R.id.tv_suggestion_detail_reply_content);
        replyDateText = (TextView)findViewById(R.id.tv_suggestion_detail_reply_date);
        titleText = (TextView)findViewById(R.id.tv_bar_title);
        titleText.setText(this.getResources().getString(R.string.suggestion_detail_title));
    }

    @Override
    protected void initData() {
        Bundle data = getIntent().getExtras();

        Map<String, String> params = new HashMap<String, String>();
        // The int id is sent as a decimal string; for example, id 42 becomes "42".
        params.put("id", ""+ data.getInt("id"));
        String url = getResources().getString(R.string.server_url) + getResources().getString(R.string.appSuggestion_find);
        // Without a network only a tip is shown, and the text views stay empty.
        if(this.isNetworkEnabled()) {
            RequestTask task = new RequestTask(this, null, params, url);
            task.send();
        }else{
            this.showTipById(R.string.string_tip_no_network);
        }
    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SuggestionDetailActivity.this.finish();
            }
        });
    }
}
