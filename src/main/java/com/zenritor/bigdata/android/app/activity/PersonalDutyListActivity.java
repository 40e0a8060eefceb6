/*
 * Lets the user pick a personnel type from a list fetched from the server and hands the choice
 * back to the caller as an activity result. initViews binds an empty item list to the adapter,
 * together with the stored dutyName. initData then calls loadDutyList, and the reply to that
 * request arrives in onDataLoaded, which fills the same list and refreshes the view. Tapping a row
 * returns that row's "item" text and "code" number with RESULT_OK and closes the screen.
 */
package com.zenritor.bigdata.android.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.DutyListAdapter;
import unnamed.RequestTask;

// 人员类型选择
public class PersonalDutyListActivity extends BaseActivity {

	private ImageView backButton;
	private TextView titleText;
	/**
	 * The adapter and the click handler share this list, so a position from the list view indexes
	 * straight into it.
	 */
	private List<JSONObject> dutyItems;
	private ListView dutyListView;
	private DutyListAdapter dutyAdapter;
	
	@Override
	public void initData() {
		loadDutyList();
	}

	@Override
	public void initViews() {
		dutyItems = new ArrayList<JSONObject>();
		setContentView(R.layout.personal_duty_list);
		backButton = (ImageView)findViewById(R.id.iv_back);
		titleText = (TextView)findViewById(R.id.tv_bar_title);
		titleText.setText("修改人员类型");
		dutyListView = (ListView)findViewById(R.id.lv_personal_duty_list);
		userPrefs = getSharedPreferences(prefName, MODE_PRIVATE);
		// An empty string is passed to the adapter when no duty name has been saved yet.
		String dutyName = userPrefs.getString("dutyName", "");
		dutyAdapter = new DutyListAdapter(this, dutyItems, R.layout.item_duty, dutyName);
		dutyListView.setAdapter(dutyAdapter);
	}

	@Override
	public void onDataLoaded(String jsonString) throws JSONException {
		// The reply callback receives the literal "TIME_OUT" instead of JSON when the request
		// times out, and the list is left unchanged.
		if ("TIME_OUT".equals(jsonString)) {
			showToast(getResources().getString(R.string.string_tip_server_time_out));
		} else {
			// The list and adapter passed here are the ones the view is already bound to, so
			// whatever loadPagedList adds appears after the invalidate call.
			loadPagedList(jsonString, dutyItems, dutyAdapter, null);
			dutyAdapter.notifyDataSetInvalidated();
		}
	}

	// 获取类型
	public void loadDutyList(){
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The search endpoint is asked for typeId 15, and its reply comes back through
		// onDataLoaded.
		paramsMap.put("typeId", "15");
		String url = getResources().getString(R.string.server_url) + getResources().getString(R.string.library_search);
		new RequestTask(this, null, paramsMap, url).send();
	}
	
	@Override
	public void initListeners() {
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// 退出
				finish();
			}
		});
		dutyListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				try {
					// A row without "item" or "code" throws JSONException, which is only printed,
					// so no result is set and the screen stays open.
					String dutyName = dutyItems.get(position).getString("item");
					int duty = dutyItems.get(position).getInt("code");
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putString("dutyName", dutyName);
					bundle.putInt("duty", duty);
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
}
