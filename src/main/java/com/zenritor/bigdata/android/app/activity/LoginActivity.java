/*
 * Runs the login form. It prefills credentials saved in userPrefs, posts loginName and password to
 * the server, and in onDataLoaded builds a User from the reply and the form fields. On success it
 * saves that user with CompanyPrefsStore, stores the session id and opens IndexActivity. Leaving
 * by the back arrow or the back key returns loginResult "CLOSE" to the caller, and a successful
 * login returns "SUCCESS" with the user. Registration runs as a sub-activity with request code 0,
 * and its result can prefill the username.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompanyPrefsStore;
import unnamed.RequestTask;

public class LoginActivity extends BaseActivity implements OnClickListener{
	
	private ImageView backButton;
	private TextView titleText;
	private RelativeLayout backBar;
	private EditText usernameInput;
	private EditText passwordInput;
	private CheckBox rememberCheckBox;
	private Button loginButton;
	private Button registButton;
	private TextView forgetPasswordText;
	/**
	 * Set from the "from" extra in initData, and stays null when the activity is started without
	 * extras.
	 */
	private String fromSource;
	@Override
	protected void initViews() {
		setContentView(R.layout.page_login);
		
		backButton=(ImageView)findViewById(R.id.iv_back);
		titleText=(TextView)findViewById(R.id.tv_bar_title);
		titleText.setText("登录");
		
		backBar=(RelativeLayout)findViewById(R.id.rl_bar_back);
		// The bar's back area is hidden, so leaving the page relies on onBackPressed, which routes
		// to closeWithoutLogin.
		backBar.setVisibility(View.GONE);
		
		usernameInput=(EditText)findViewById(R.id.et_login_username_input);
		passwordInput=(EditText)findViewById(R.id.et_login_password_input);
		rememberCheckBox=(CheckBox)findViewById(R.id.cb_login_remember_password);
		loginButton=(Button)findViewById(R.id.btn_login_login);
		registButton=(Button)findViewById(R.id.btn_login_regist);
		forgetPasswordText=(TextView)findViewById(R.id.tv_login_forget);
		
		/**
		*获取数据
		*/
		user=CompanyPrefsStore.loadUser(userPrefs);
		//用户选择了记住密码时，填入保存的账号和密码
		if(user!=null && user.getRemember()){
			usernameInput.setText(user.getUserName());
			passwordInput.setText(user.getPassword());
			rememberCheckBox.setChecked(true);
			rememberCheckBox.setTextColor(getResources().getColor(R.color.wens_green));
		}else{
			// Without "remember", a known user still gets the username prefilled, while the
			// password is always cleared.
			usernameInput.setText(user!=null ? user.getUserName() : null);
			passwordInput.setText(null);
			usernameInput.requestFocus();
		}
	}

	@Override
	protected void initData() {
		Bundle bundle = getIntent().getExtras();
		if (bundle!= null) {
			fromSource = bundle.getString("from");
		}
	}

	@Override
	protected void initListeners() {
		backButton.setOnClickListener(this);
		loginButton.setOnClickListener(this);
		registButton.setOnClickListener(this);
		forgetPasswordText.setOnClickListener(this);
		// All five listeners route to onClick, which dispatches on the view id.
		rememberCheckBox.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			closeWithoutLogin();
			break;
		case R.id.cb_login_remember_password:
			if(rememberCheckBox.isChecked()){
				// The checkbox text colour mirrors its state, matching the colour initViews
				// applies when a remembered user is loaded.
				rememberCheckBox.setTextColor(getResources().getColor(R.color.wens_green));
			}else{
				rememberCheckBox.setTextColor(getResources().getColor(R.color.wens_font_gray));
			}
			break;
		case R.id.tv_login_forget:
			// "Forgot password" only shows a help dialog and sends no request.
			new AlertDialog.Builder(this)
			.setTitle(R.string.tip)
			.setMessage(R.string.string_guide_help)
			.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).create().show();
			break;
		case R.id.btn_login_login:
			submitLogin();
			break;
		case R.id.btn_login_regist:
			Intent intent=new Intent(LoginActivity.this,RegistActivity.class);
			// Request code 0 is the case matched in onActivityResult.
			startActivityForResult(intent, 0);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			// On "SUCCESS" the registered username is filled in and the password cleared, and
			// "CLOSE" leaves the form untouched. Other request codes are ignored.
			String registResult = data.getExtras().getString("registResult");
			if("SUCCESS".equals(registResult)){
				String userName=data.getExtras().getString("userName");
				usernameInput.setText(userName);
				passwordInput.setText("");
			}else if("CLOSE".equals(registResult)){
				
			}
		}
	}
	
	private void submitLogin(){
		if(isNetworkEnabled()){
			// The empty checks use the untrimmed text, while the values sent are trimmed, so a
			// username of only spaces passes here and is sent as "".
			if("".equals(usernameInput.getText().toString())){
				showToast(getResources().getString(R.string.string_tip_login_enter_username));
			}else if("".equals(passwordInput.getText().toString())){
				showToast(getResources().getString(R.string.string_tip_login_enter_password));
			}else{
				showLoadingDialog("", "正在登录...", (BaseActivity)null);
				String url=getResources().getString(R.string.url_app_server)+getResources().getString(R.string.url_app_json_user_login);
				Map<String, String> params=new HashMap<String, String>();
				params.put("loginName", usernameInput.getText().toString().trim());
				params.put("password", passwordInput.getText().toString().trim());
				RequestTask task=new RequestTask(LoginActivity.this,null,params, url);
				task.send();
			}
			
		}else{
			showTipById(R.string.string_tip_no_network);
		}
	}
	
	@Override
	public void onDataLoaded(String data) throws JSONException {
		if("TIME_OUT".equals(data)){
			showToast(getResources().getString(R.string.string_tip_server_time_out));
		}else{
			JSONObject jsonObj=new JSONObject(data);
			// optString returns "" for a missing key, so only a literal "true", whether sent as a
			// string or a boolean, counts as success.
			String success=jsonObj.optString("success");
			String msg=jsonObj.optString("msg");
			if("true".equals(success)){
				showToast(getResources().getString(R.string.string_tip_login_success));
				int userId=jsonObj.optInt("userId");
				String name=jsonObj.optString("userName");
				user=new User();
				user.setUserId(userId);
				user.setLogin(true);
				user.setRemember(rememberCheckBox.isChecked());
				user.setName(name);
				user.setMobile(jsonObj.optString("mobileTel"));
				user.setUserName(usernameInput.getText().toString());
				// The saved password is the field text as typed, while the request sent the
				// trimmed value.
				user.setPassword(passwordInput.getText().toString());
				// The user is saved whether or not "remember" is checked, and initViews reads the
				// remember flag on the next visit to decide what to prefill.
				CompanyPrefsStore.saveUser(userPrefs, user);
				
				//将id信息存入SharedPreferences
				String cookie=jsonObj.optString("JSESSIONID");
				// optString never returns null here, so this check only skips an empty session id.
				if(cookie!=null&&!cookie.equalsIgnoreCase("")){
					SharedPreferences wensData=getSharedPreferences("wens_data", Activity.MODE_PRIVATE);
					SharedPreferences.Editor editor=wensData.edit();
					editor.putString("JSESSIONID", cookie);
					editor.commit();
				}
				
				//将登陆返回的id信息,写入类型为Cookie的Session当中
				CookieManager cookieManager=CookieManager.getInstance ();
				// The cookie is written with three setCookie calls for the same server URL: the
				// session pair, then a Domain attribute, then a Path attribute.
				String sessionCookie="JSESSIONID="+cookie+";";
				cookieManager.setCookie(getString(R.string.url_app_server), sessionCookie);
				cookieManager.setCookie(getString(R.string.url_app_server), "Domain=192.168.100.35");
				cookieManager.setCookie(getString(R.string.url_app_server), "Path=/");
				
				Intent intent=new Intent();
				Bundle bundle=new Bundle();
				bundle.putSerializable("user", user);
				bundle.putString("loginResult", "SUCCESS");
				intent.putExtras(bundle);
				intent.setClass(this, IndexActivity.class);
				startActivity(intent);
				// The same intent is used both to start IndexActivity and as this activity's
				// result, so a caller using startActivityForResult receives the user and
				// "SUCCESS".
				setResult(RESULT_OK,intent);
				finish();
			}else{
				if(user!=null){
					// A failed login only clears the flag on the in-memory user, and nothing is
					// written back to userPrefs.
					user.setLogin(false);
				}
				if(msg!=null&&!"".equals(msg)){
					// A message from the server takes precedence over the generic failure text.
					showToast(msg);
				}else{
					showToast(getResources().getString(R.string.string_tip_login_fail));
				}
			}
		}
		dismissDialogs();
	}
	
	@Override
	public void onBackPressed(){
		closeWithoutLogin();
	}
	/**
	 * Returns RESULT_OK even when no login happened, so callers must tell the outcomes apart by
	 * loginResult.
	 */
	public void closeWithoutLogin(){
		Intent intent=new Intent();
		Bundle bundle=new Bundle();
		bundle.putString("loginResult", "CLOSE");
		intent.putExtras(bundle);
		setResult(RESULT_OK,intent);
		finish();
	}
}
