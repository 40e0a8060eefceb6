/*
 * Shows the signed-in user's profile from shared preferences and sends each row tap to an action.
 * The name and company rows open PersonalInfoUpdateActivity with request codes 1 and 2, and the
 * duty row opens PersonalDutyListActivity with request code 0. For code 0, onActivityResult sends
 * an update request carrying the whole profile plus the new duty. onDataLoaded then saves duty and
 * dutyName and updates the label once handleResult reports success. The username and phone rows
 * only show a message.
 */
package com.zenritor.bigdata.android.app.activity;

import org.json.JSONException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import unnamed.CompanyPrefsStore;
import unnamed.RequestTask;
import unnamed.StringUtils;

// 个人信息管理
public class PersonalInfoActivity extends BaseActivity implements View.OnClickListener{
	
	private ImageView backButton;
	private TextView titleText;
	private TextView usernameText;
	private TextView nameText;
	private TextView companyText;
	private TextView phoneText;
	private TextView dutyText;
	private RelativeLayout rlUsername;
	private RelativeLayout rlName;
	private RelativeLayout rlCompany;
	private RelativeLayout rlPhone;
	private RelativeLayout rlDuty;
	
	/**
	 * These hold the chosen duty between onActivityResult, which sends the request, and
	 * onDataLoaded, which stores the values once the server accepts them.
	 */
	private String dutyName;
	private int duty;
	
	@Override
	public void onDataLoaded(String jsonString) throws JSONException {
		if ("TIME_OUT".equals(jsonString)) {
			showToast(getResources().getString(R.string.string_tip_server_time_out));
		} else {
			// Only the success path writes to preferences or changes the label; a failure leaves
			// the previous duty on screen.
			Boolean isSuccess = handleResult(jsonString, "修改人员类型成功", "修改人员类型失败");
			if(isSuccess){
				//将正确修改的用户信息存储在本地
				userPrefs.edit().putInt("duty", duty).putString("dutyName", dutyName).commit();
				dutyText.setText(dutyName);
			}
		}
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.personal_info_page);
		backButton = (ImageView)findViewById(R.id.iv_back);
		titleText = (TextView)findViewById(R.id.tv_bar_title);
		titleText.setText("个人信息");
		usernameText = (TextView)findViewById(R.id.tv_personal_info_username);
		nameText = (TextView)findViewById(R.id.tv_personal_info_name);
		companyText = (TextView)findViewById(R.id.tv_personal_info_company);
		phoneText = (TextView)findViewById(R.id.tv_personal_info_phone);
		dutyText = (TextView)findViewById(R.id.tv_personal_info_duty);
		rlUsername = (RelativeLayout)findViewById(R.id.rl_personal_info_username);
		rlName = (RelativeLayout)findViewById(R.id.rl_personal_info_name);
		rlCompany = (RelativeLayout)findViewById(R.id.rl_personal_info_company);
		rlPhone = (RelativeLayout)findViewById(R.id.rl_personal_info_phone);
		rlDuty = (RelativeLayout)findViewById(R.id.rl_personal_info_duty);
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		rlUsername.setOnClickListener(this);
		rlName.setOnClickListener(this);
		rlCompany.setOnClickListener(this);
		rlPhone.setOnClickListener(this);
		rlDuty.setOnClickListener(this);
	}

	@Override
	public void initData() {
		userPrefs = getSharedPreferences(prefName, MODE_PRIVATE);
		// When no user can be loaded, every label keeps its layout default.
		user = CompanyPrefsStore.loadUser(userPrefs);
		if(user != null){
			usernameText.setText(StringUtils.nullToEmpty(user.getUserName()));
			nameText.setText(StringUtils.nullToEmpty(user.getName()));
			companyText.setText(StringUtils.nullToEmpty(user.getCompany()));
			phoneText.setText(StringUtils.nullToEmpty(user.getMobile()));
			dutyText.setText(StringUtils.nullToEmpty(user.getDutyName()));
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.iv_back:
				// 退出
				finish();
				break;
			case R.id.rl_personal_info_username:
				// 用户名不可以修改
				showToast("用户名不可以修改");
				break;
			case R.id.rl_personal_info_name:
				// 修改名字
				if(!isNetworkEnabled()){
					showTipById(R.string.string_tip_no_network);
				}else{
					editName();
				}
				break;
			case R.id.rl_personal_info_company:
				// 修改单位
				if(!isNetworkEnabled()){
					showTipById(R.string.string_tip_no_network);
				}else{
					editCompany();
				}
				break;
			case R.id.rl_personal_info_phone:
				// 修改电话
				showToast(this.getResources().getString(R.string.personal_update_phone_fail));
				break;
			case R.id.rl_personal_info_duty:
				// 查询字典选择人员类型
				if(!isNetworkEnabled()){
					showTipById(R.string.string_tip_no_network);
				}else{
					openDutyList();
				}
				break;
		}
	}
	
	// 修改名字
	public void editName(){
		Intent mIntent = new Intent(this, PersonalInfoUpdateActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("which", "name");
		mBundle.putString("content", nameText.getText().toString());
		mIntent.putExtras(mBundle);
		// Request code 1 is matched in onActivityResult, which reads the "name" extra back from
		// the result.
		startActivityForResult(mIntent, 1);
	}
	
	// 修改单位
	public void editCompany(){
		Intent mIntent = new Intent(this, PersonalInfoUpdateActivity.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("which", "company");
		mBundle.putString("content", companyText.getText().toString());
		mIntent.putExtras(mBundle);
		// Request code 2 is paired with the "company" extra in onActivityResult.
		startActivityForResult(mIntent, 2);
	}

	// 打开人员类型列表框
	public void openDutyList() {
		Intent mIntent = new Intent(this, PersonalDutyListActivity.class);
		// Request code 0 sends no extras; the list screen reads the current duty from preferences
		// itself.
		startActivityForResult(mIntent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null data intent, which the platform delivers when the child finishes without
		// setResult (for example through its back button), is ignored, as is one whose
		// "loginResult" extra is "CLOSE". resultCode is not checked.
		if(data != null && !"CLOSE".equals(data.getStringExtra("loginResult"))){
			if(requestCode == 0){
				// 用户类型修改
				dutyName = data.getExtras().getString("dutyName");
				duty = data.getExtras().getInt("duty");
				// buildUpdateParams also writes the new duty into preferences before the server
				// has replied.
				Map<String, String> paramsMap = buildUpdateParams(duty, dutyName);
				String user_modify_url = getResources().getString(R.string.server_url) + getResources().getString(R.string.appUserApp_update);
				new RequestTask(this, null, paramsMap, user_modify_url).send();
			} else if(requestCode == 1){
				// 姓名
				String name = data.getExtras().getString("name");
				// Name and company results only update the labels here, because
				// PersonalInfoUpdateActivity has already written them to preferences.
				nameText.setText(name);
			} else if(requestCode == 2){
				// 单位
				String company = data.getExtras().getString("company");
				companyText.setText(company);
			}
		}
	}
	
	// 用户信息更改发送的参数
	public Map buildUpdateParams(int duty, String dutyName){
		Map<String, String> paramsMap = new HashMap<String, String>();
		userPrefs = getSharedPreferences(prefName, MODE_PRIVATE);
		userPrefs.edit().putInt("duty", duty).putString("dutyName", dutyName).commit();
		user = CompanyPrefsStore.loadUser(userPrefs);
		int userId = user.getUserId();
		String userName = user.getUserName();
		String name = user.getName();
		String company = user.getCompany();
		String mobile = user.getMobile();
		String password = user.getPassword();
		paramsMap.put("userId", userId + "");
		paramsMap.put("password", password + "");
		paramsMap.put("userName", userName);
		paramsMap.put("islocked", user.getIslocked() + "");
		paramsMap.put("name", name);
		paramsMap.put("company", company);
		paramsMap.put("duty", duty + "");
		paramsMap.put("mobile", mobile);
		return paramsMap;
	}
}
