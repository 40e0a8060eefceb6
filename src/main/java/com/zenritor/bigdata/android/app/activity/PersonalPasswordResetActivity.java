/*
 * Changes the user's password. The submit button runs submitPasswordReset, which checks the three
 * fields in order and stops at the first problem with a toast. It then sends the old and new
 * passwords plus the stored user id while a loading dialog is shown. onDataLoaded shows the
 * outcome as a toast and, on success, sets the "login" flag in preferences to false and closes the
 * screen.
 */
package com.zenritor.bigdata.android.app.activity;

import org.json.JSONException;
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

public class PersonalPasswordResetActivity extends BaseActivity implements View.OnClickListener{

	private ImageView backButton;
	private TextView titleText;
	private Button submitButton;
	private EditText oldPasswordEdit;
	private EditText newPasswordEdit;
	private EditText confirmPasswordEdit;
	
	@Override
	protected void initViews() {
		setContentView(R.layout.personal_password_reset);
		backButton = (ImageView)findViewById(R.id.iv_back);
		titleText = (TextView)findViewById(R.id.tv_bar_title);
		titleText.setText("修改密码");
		submitButton = (Button)findViewById(R.id.btn_password_reset_submit);
		oldPasswordEdit = (EditText)findViewById(R.id.et_password_reset_old_password);
		newPasswordEdit = (EditText)findViewById(R.id.et_password_reset_new_password);
		confirmPasswordEdit = (EditText)findViewById(R.id.et_password_reset_new_password_twice);
	}

	@Override
	protected void initData() {
		
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		submitButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.iv_back:
				// 退出
				finish();
				break;
			case R.id.btn_password_reset_submit:
				/*
				 * 验证旧密码
				 * 修改密码
				 */
				submitPasswordReset();
				break;
		}
		
	}

	@Override
	public void onDataLoaded(String jsonString) throws JSONException {
		if ("TIME_OUT".equals(jsonString)) {
			showToast(getResources().getString(R.string.string_tip_server_time_out));
		} else {
			tipType = TIPTYPE.TOAST;
			// Success and failure texts come from string resources, and tipType TOAST makes them
			// appear as toasts.
			Boolean isSuccess = handleResult(jsonString, getResources().getString(R.string.resetPassword_success), getResources().getString(R.string.resetPassword_fail));
			if(isSuccess){
				userPrefs = getSharedPreferences(prefName, MODE_PRIVATE);
				// After a successful change the stored "login" flag is set to false before the
				// user is reloaded and the screen closes.
				userPrefs.edit().putBoolean("login", false).commit();
				user = CompanyPrefsStore.loadUser(userPrefs);
				finish();
			}
		}
		// This runs for every reply, including TIME_OUT, so the loading dialog opened before the
		// request is dismissed whatever the outcome.
		dismissDialogs();
	}
	
	// 校验输入并提交修改密码请求
	public void submitPasswordReset() {
		Map<String, String> paramsMap = new HashMap<String, String>();
		userPrefs = getSharedPreferences(prefName, MODE_PRIVATE);
		user = CompanyPrefsStore.loadUser(userPrefs);
		String oldPassword = oldPasswordEdit.getText().toString();
		String newPassword = newPasswordEdit.getText().toString();
		String confirmPassword = confirmPasswordEdit.getText().toString();
		// The checks run in a fixed order: empty old password, empty new password, empty
		// confirmation, then mismatch. Only the first failure is shown; for example, old "a", new
		// "b" and confirm "c" give only the mismatch message.
		if(oldPassword == null || oldPassword == "" || "".equals(oldPassword)){
			showToast("请输入原密码");
		} else {
			if(newPassword == null || "".equals(newPassword)){
				showToast("请输入新密码");
			} else {
				if(confirmPassword == null || "".equals(confirmPassword)){
					showToast("请再次输入新密码");
				} else {
					// The comparison uses the untrimmed text, but trimmed values are sent, so new
					// "abc " and confirm "abc " match and "abc" is submitted.
					if(newPassword != null && !newPassword.equals(confirmPassword)){
						showToast("两次新密码输入不一致");
					} else {
						paramsMap.put("oldPassword", oldPassword.trim());
						paramsMap.put("newPassword", newPassword.trim());
						// userId is left out of the form when no user is stored or the stored id
						// is null.
						if(user != null && user.getUserId() != null){
							paramsMap.put("userId", user.getUserId().toString());
						}
						String url = getResources().getString(R.string.server_url) + getResources().getString(R.string.appUser_ModifyPwd);
						// 发送修改请求
						if (!isNetworkEnabled()) {
							showTipById(R.string.string_tip_no_network);
						} else {
							showLoadingDialog("", "正在保存...", (BaseActivity) null);
							new RequestTask(this, null, paramsMap, url).send();
						}
					}
				}
			}
		}
	}
}
