/*
 * Runs the feedback page: the user types a suggestion and submits it to the server with
 * RequestTask, and the reply comes back through onDataLoaded. The logged-in user is loaded from
 * shared preferences with CompanyPrefsStore, both when the views are built and again at submit
 * time, and the user's id is sent when present. The base class's handleResult shows the reply as
 * an alert, and the page closes when that call reports completion.
 */
package com.zenritor.bigdata.android.app.activity;

import org.json.JSONException;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import unnamed.CompanyPrefsStore;
import unnamed.RequestTask;

/**
 *
 * 意见反馈页
 *
 */
public class SuggestionActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleText;
    private EditText suggestionInput;
    private Button submitButton;

    @Override
    protected void initViews() {
        setContentView(R.layout.personal_suggestion_page);
        backButton = (ImageView)findViewById(R.id.iv_back);
        titleText = (TextView)findViewById(R.id.tv_bar_title);
        titleText.setText("意见反馈");
        submitButton = (Button)findViewById(R.id.btn_suggestion_submit);
        suggestionInput = (EditText)findViewById(R.id.et_suggestion_input);
        // The user is read again in submitSuggestion, so a submit uses the login state at that time.
        userPrefs = this.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        user = CompanyPrefsStore.loadUser(userPrefs);
        if(user != null) {

        }
    }

    @Override
    public void initData() {

    }

    @Override
    protected void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SuggestionActivity.this.finish();
            }
        });
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suggestion_submit:
                submitSuggestion();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDataLoaded(String response) throws JSONException {
        // A timeout shows a toast, keeps the page open and falls through to dismissDialogs.
        if("TIME_OUT".equals(response)){
            showToast("功能开发中呢！");
        }else{
            this.tipType = BaseActivity.TIPTYPE.ALERT;
            String successInfo = this.getResources().getString(R.string.suggestion_success);
            String failInfo = this.getResources().getString(R.string.suggestion_fail);
            // handleResult shows the success or fail text as an alert, because tipType is set to
            // ALERT just before. The page closes only when it returns true.
            boolean complete = handleResult(response, successInfo, failInfo);
            if(complete){
                this.finish();
            }
        }

        this.dismissDialogs();
    }

    public void submitSuggestion(){
        userPrefs = this.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        user = CompanyPrefsStore.loadUser(userPrefs);

        String content = suggestionInput.getText().toString();
        // Texts of 6 or fewer characters are rejected, as are texts over 500, so accepted text has
        // 7 to 500 characters; for example, a 6-character text gets the first toast.
        if (content.length() <= 6) {
            showToast("意见内容不能少于6个字");
        } else if(content.length() > 500){
            showToast("意见内容不能多于500个字");
        }else {

            Map<String, String> params = new HashMap<String, String>();
            params.put("suggestion", content);
            // With no loaded user or no id, the suggestion is sent without a userId.
            if (user != null && user.getUserId() != null) {
                params.put("userId", user.getUserId().toString().trim());
            }
            String url = this.getResources().getString(R.string.server_url) + getResources().getString(R.string.appSuggestion_offer);
            // The submitting dialog opens only when the request is actually sent, and onDataLoaded
            // closes it.
            if (this.isNetworkEnabled()) {
                this.showLoadingDialog("", "正在提交...", null);
                RequestTask task = new RequestTask(this, null, params, url);
                task.send();
            } else {
                this.showTipById(R.string.string_tip_no_network);
            }
        }
    }
}
