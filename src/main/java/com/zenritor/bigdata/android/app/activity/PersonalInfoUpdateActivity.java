/*
 * Edits one profile field, chosen by the "which" extra: "name" selects the name and any other
 * value selects the company. initData sets the title and fills the input from the stored user.
 * onDataLoaded handles a server reply: on success it writes the typed text to preferences under
 * the matching key, returns it to the caller in an extra of the same name with RESULT_OK, and
 * closes the screen.
 */
package com.zenritor.bigdata.android.app.activity;

import org.json.JSONException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import unnamed.CompanyPrefsStore;

// 个人信息修改
public class PersonalInfoUpdateActivity extends BaseActivity implements View.OnClickListener {
	
	private EditText inputEdit;
	private Button submitButton;
	private ImageView backButton;
	private TextView titleText;
	private String which;

	@Override
	protected void initViews() {
		setContentView(R.layout.personal_info_update);
		backButton = (ImageView)findViewById(R.id.iv_back);
		inputEdit = (EditText)findViewById(R.id.et_personal_info_update_input);
		submitButton = (Button)findViewById(R.id.btn_personal_info_update_submit);
		titleText = (TextView)findViewById(R.id.tv_bar_title);
	}

	@Override
	protected void initData() {
		// getExtras returns null when the activity is started without extras, so callers must
		// supply at least "which".
		which = getIntent().getExtras().getString("which");
		if("name".equals(which)){
			titleText.setText(getResources().getString(R.string.personal_update_title_name));
		}
		else if("company".equals(which)){
			titleText.setText(getResources().getString(R.string.personal_update_title_company));
		}
		else{
			titleText.setText(getResources().getString(R.string.personal_update_title));
		}
		// The caller's "content" extra is not read; the field is filled from preferences instead.
		fillInput(which);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		
	}

	public void fillInput(String which){
		userPrefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = CompanyPrefsStore.loadUser(userPrefs);
		if(user != null){
			if ("name".equals(which)) {
				inputEdit.setText(user.getName());
			} else {
				inputEdit.setText(user.getCompany());
			}
		}
		// Focus goes to the input so that typing can start straight away, even when no user was
		// loaded and the field is empty.
		inputEdit.requestFocus();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_back:
				// 退出
				finish();
				break;
			case R.id.btn_personal_info_update_submit:
				showToast("功能开发中呢！");
				break;
		}
	}

	@Override
	public void onDataLoaded(String jsonString) throws JSONException {
		if ("TIME_OUT".equals(jsonString)) {
			showToast(getResources().getString(R.string.string_tip_server_time_out));
		} else {
			// tipType is set before handleResult so the result message of this screen is shown as
			// a toast.
			tipType = TIPTYPE.TOAST;
			Boolean isSuccess = handleResult(jsonString, "修改个人资料成功", "修改个人资料失败");
			// 返回intent
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			// Dialogs are dismissed for every reply that is not a timeout; on failure the screen
			// stays open and keeps the typed text.
			dismissDialogs();
			// This branch splits the same way as fillInput ("name" against everything else), so
			// the key written here matches the field that was filled in.
			if ("name".equals(which)) {
				if (isSuccess) {
					userPrefs.edit().putString("name", inputEdit.getText().toString()).commit();
					bundle.putString("name", inputEdit.getText().toString());
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			} else {
				if (isSuccess) {
					userPrefs.edit().putString("company", inputEdit.getText().toString()).commit();
					bundle.putString("company", inputEdit.getText().toString());
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}
	}
}
