/*
 * Runs the registration screen: it loads a list of duties from the server into a spinner, checks
 * the form fields, then posts a registration request. Both requests go through RequestTask, and
 * both replies come back to onDataLoaded, which tells them apart by the step field (1 for the duty
 * list, 2 for registration). The spinner position is used as an index into dutyCodes, which is
 * filled in the same order as the displayed dutyItems. Success and closing both end the page with
 * RESULT_OK and a registResult extra of SUCCESS or CLOSE for the calling page.
 */
package com.zenritor.bigdata.android.app.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.RequestTask;

/**
 *
 * 注册页面
 *
 */

public class RegistActivity extends BaseActivity implements View.OnClickListener{

    private ImageView backIcon;
    private TextView titleText;
    private Button submitButton;

    private EditText usernameInput;
    private EditText passwordInput;
    private EditText passwordTwiceInput;
    private EditText telephoneInput;
    private EditText companyInput;
    private EditText nameInput;
    private Spinner dutySpinner;

    /**
     * Names and server codes are appended in pairs, so index i in dutyItems and index i in
     * dutyCodes describe the same duty.
     */
    private List<String> dutyItems;
    private ArrayAdapter<String> dutyAdapter;
    private List<Integer> dutyCodes;
    /**
     * Spinner position the user last picked; submitRegist uses it to look up the code to send.
     */
    private int selectedDutyIndex;
    /**
     * Which reply onDataLoaded expects: 1 while the duty list loads, 2 once a registration request
     * has gone out.
     */
    private int step;

    @Override
    public void initData() {
        // Both lists must exist before bindDutyAdapter, because the adapter wraps dutyItems
        // and later shows whatever is added to it.
        dutyItems = new ArrayList<>();
        dutyCodes = new ArrayList<>();
        bindDutyAdapter();
        loadDutyList();
    }

    /**
     * Needs dutySpinner to be already found by initViews. The adapter holds dutyItems itself, so
     * onDataLoaded only has to refill that list and call notifyDataSetChanged.
     */
    public void bindDutyAdapter() {
        dutyAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dutyItems);
        dutyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dutySpinner.setAdapter(dutyAdapter);
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.page_regist);
        backIcon = (ImageView)findViewById(R.id.iv_back);
        titleText = (TextView)findViewById(R.id.tv_bar_title);
        titleText.setText("注册");
        submitButton = (Button)findViewById(R.id.btn_regist_ok);

        usernameInput = (EditText)findViewById(R.id.et_regist_username_input);
        passwordInput = (EditText)findViewById(R.id.et_regist_password_input);
        passwordTwiceInput = (EditText)findViewById(R.id.et_regist_password_twice_input);
        telephoneInput = (EditText)findViewById(R.id.et_regist_telephone_input);
        companyInput = (EditText)findViewById(R.id.et_regist_company_input);
        nameInput = (EditText)findViewById(R.id.et_regist_name_input);

        dutySpinner = (Spinner)findViewById(R.id.sp_regist_duty_input);
    }

    public void loadDutyList(){
        // Set before sending so that the reply is parsed as the duty list; no loading dialog is
        // opened for this request.
        step =1;
        Map<String, String> params = new HashMap<String, String>();
        params.put("typeId", "15");

        String url = getResources().getString(R.string.server_url) + getResources().getString(R.string.library_search);
        new RequestTask(this, null, params, url).send();
    }

    @Override
    protected void initListeners() {
        backIcon.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        dutySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedDutyIndex = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                closeRegist();
                break;
            case R.id.btn_regist_ok:
                submitRegist();
                break;

            default:
                break;
        }
    }

    /**
     * Setting step to 2 means the next response is read as the registration result. It is set
     * only when the request goes out, so a duty list still loading is read as the duty list.
     */
    private void submitRegist(){
        // Checks run in order, and only the first failing one shows a toast; nothing is sent until
        // all of them pass. Length checks use the raw text, while the values sent are trimmed.
        if("".equals(usernameInput.getText().toString())){
            showToast("请输入用户名");
        }else if("".equals(passwordInput.getText().toString())){
            showToast("请输入密码");
        }else if("".equals(passwordTwiceInput.getText().toString())){
            showToast("请再次输入密码");
        }else if(!passwordInput.getText().toString().equals(passwordTwiceInput.getText().toString())){
            showToast("两次密码输入不一致");
        }else if("".equals(telephoneInput.getText().toString())){
            showToast("请输入手机号码");
        }else if(telephoneInput.getText().toString().length() != 11){
            showToast("请输入11位手机号码");
        }else if(usernameInput.getText().toString().length() > 10){
            showToast("用户名长度不能超过10个字");
        }else if(nameInput.getText().toString().length() > 50){
            showToast("姓名长度不能超过50个字");
        }else if("".equals(companyInput.getText().toString())){
            showToast("请输入工作单位");
        }else if(companyInput.getText().toString().length() > 50){
            showToast("工作单位名称长度不能超过50个字");
        }else if(dutyCodes.isEmpty()){
            // The duty list did not load (time-out or failure), so there is no code to send.
            showToast("请选择人员类型");
        }else{
            String url =getResources().getString(R.string.server_url) + getResources().getString(R.string.appUser_register);
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("userName", this.usernameInput.getText().toString().trim());
            params.put("password", this.passwordInput.getText().toString().trim());
            params.put("company", this.companyInput.getText().toString().trim());
            // selectedDutyIndex is a spinner position, and it lines up with dutyCodes because both
            // lists were filled in the same order.
            params.put("duty", this.dutyCodes.get(selectedDutyIndex).toString().trim());
            params.put("mobile", this.telephoneInput.getText().toString().trim());
            params.put("name", this.nameInput.getText().toString().trim());

            if(this.isNetworkEnabled()){
                step = 2;
                this.showLoadingDialog("", "正在注册...", null);
                new RequestTask(this, null, params, url).send();
            }else{
                this.showTipById(R.string.string_tip_no_network);
            }
        }
    }

    @Override
    public void onDataLoaded(String response) throws JSONException {

        // A timeout string skips parsing for either step and falls through to dismissDialogs.
        if("TIME_OUT".equals(response)){
            showToast(getResources().getString(R.string.string_tip_server_time_out));
        }else {
            if (step == 1) {
                JSONObject jsonObject = new JSONObject(response);
                JSONArray responseList = jsonObject.getJSONArray("data");

                dutyItems.clear();
                // Each entry in data gives an item name for display and an integer code for
                // submission.
                for (int i = 0; i < responseList.length(); i++) {
                    dutyItems.add(responseList.getJSONObject(i).getString("item"));
                    dutyCodes.add(responseList.getJSONObject(i).getInt("code"));
                }

                dutyAdapter.notifyDataSetChanged();
                dutySpinner.setSelection(1, true); //默认选中第二项
                // The return skips dismissDialogs; no dialog was opened for the duty request.
                return;
            }else{
                // An empty body counts as a failed registration.
                if(response == null || "".equals(response)){
                    showToast("注册失败");
                    return;
                }else {
                    JSONObject json = new JSONObject(response);
                    String success = json.optString("success");
                    String msg = json.optString("msg");
                    // success is read as a string, so a JSON boolean true and the text "true" both
                    // match; a missing key gives "" and counts as failure.
                    if ("true".equals(success)) {
                        showToast("注册成功");
                        Intent intent = new Intent(this, LoginActivity.class);
                        Bundle data = new Bundle();
                        data.putString("registResult", "SUCCESS");
                        // The entered user name goes back to the caller untrimmed, together with
                        // the SUCCESS marker.
                        data.putString("userName", this.usernameInput.getText().toString());
                        intent.putExtras(data);
                        this.setResult(Activity.RESULT_OK, intent);
                        this.finish();
                    } else {
                        // A non-empty server msg is shown in place of the generic failure text.
                        if (msg != null && !"".equals(msg)) {
                            showToast(msg);
                        }else{
                            showToast("注册失败");
                        }
                    }
                }
            }
        }
        // Closes the registering dialog after a timeout or a registration reply.
        this.dismissDialogs();
    }

    /**
     * 监听键盘返回事件
     */
    @Override
    public void onBackPressed() {
        // Routing Back through closeRegist gives the caller RESULT_OK with registResult CLOSE, not
        // the default cancelled result.
        closeRegist();
    }

    /**
     * 关闭注册页面，返回登录页面
     */
    public void closeRegist(){
        Intent intent = new Intent(this, LoginActivity.class);
        Bundle data = new Bundle();
        data.putString("registResult", "CLOSE");
        intent.putExtras(data);
        this.setResult(Activity.RESULT_OK, intent);
        this.finish();
    }
}
