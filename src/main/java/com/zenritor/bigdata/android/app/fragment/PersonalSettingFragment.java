/*
 * Builds the personal-centre tab: a menu of rows that open profile, saved products, suggestion,
 * suggestion list and sensor-binding screens, plus a logout button. On first creation it wires one
 * onClick handler to every row and asks the server whether the user may bind sensors. onDataLoaded
 * stores the reply's success and msg fields, and the sensor row checks them later. The greeting is
 * reset from shared preferences on each onCreateView and on each hide or show change. The host
 * must be an IndexActivity, whose side menu the nav button toggles and whose tab icons logout
 * resets.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.LoginActivity;
import com.zenritor.bigdata.android.app.activity.MyCollectionActivity;
import com.zenritor.bigdata.android.app.activity.PersonalBindingSensorActivity;
import com.zenritor.bigdata.android.app.activity.PersonalInfoActivity;
import com.zenritor.bigdata.android.app.activity.SuggestionActivity;
import com.zenritor.bigdata.android.app.activity.SuggestionListActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CompanyPrefsStore;
import unnamed.DiskCache;
import unnamed.RequestTask;

public class PersonalSettingFragment extends BaseFragment implements
		View.OnClickListener {
	private View rootView;

	private TextView titleView;
	private ImageView navButton;
	private ImageView backButton;

	private IndexActivity activity;

	private RelativeLayout infoLayout;
	private RelativeLayout collectionLayout;
    private RelativeLayout suggestionLayout;
    private RelativeLayout suggestionListLayout;
	private RelativeLayout passwordResetLayout;
	private RelativeLayout bindingSensorLayout;
	private Button logoutButton;
	private TextView welcomeView;

	private Integer userId;

	/**
	 * Fields from the authority reply; both stay null until a reply is parsed, and a reply that
	 * lacks either key sets it to an empty string.
	 */
	private String success, message;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Views, listeners and the authority request are set up once; the statements after this
		// block run on every call, so the greeting follows the stored user.
		if (rootView == null) {
			super.onCreateView(inflater, container, savedInstanceState);
			rootView = inflater.inflate(R.layout.personal_center, container,
					false);
			// initViews must run first, because bindListeners attaches handlers to the views it
			// finds.
			initViews();
			bindListeners();
            requestAuthority();
		}

		cacheName = getActivity().getResources().getString(R.string.file_url);
		imageCache = DiskCache.getInstance(getActivity());
		prefs = getActivity()
				.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		user = CompanyPrefsStore.loadUser(prefs);
		userId = user.getUserId();
        dataManager.loadUserFrom(prefs);
        bitmapManager.setImageCache(imageCache);
		if (user != null) {
			welcomeView.setText("您好，" + user.getUserName());
		}

		return rootView;
	}

    public void requestAuthority() {
        String url = getString(R.string.url_app_server) + "android/"
                + "farm/validateAuthority";
        Map<String, String> params = new HashMap<String, String>();

        prefs = getActivity().getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        user = CompanyPrefsStore.loadUser(prefs);
        params.put("userId", user.getUserId().toString());

            // The reply arrives later in onDataLoaded; until then success is null and a tap on the
            // sensor row takes the showTip branch.
            new RequestTask(null, this, params, url).send();

    }

    @Override
    public void onDataLoaded(String data) throws JSONException {
        // On a time-out the reply is the literal TIME_OUT, the JSON parse is skipped, and success
        // keeps whatever value it had before.
        if ("TIME_OUT".equals(data)) {
            showTip(getResources().getString(R.string.string_tip_server_time_out));
        } else {
            JSONObject jsonObj = new JSONObject(data);
            // optString returns an empty string for a missing key, which the sensor row treats as
            // not allowed, showing msg instead.
            success = jsonObj.optString("success");
            message = jsonObj.optString("msg");
        }

    }

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Runs on both hide and show, rereading the stored user so a name changed on another
		// screen appears when the tab returns.
		user = CompanyPrefsStore.loadUser(prefs);
		if (user != null) {
			welcomeView.setText("您好，" + user.getName());
		}
	}

	protected void initViews() {
		backButton = (ImageView) rootView.findViewById(R.id.iv_back);
		backButton.setVisibility(View.GONE);
		navButton = (ImageView) rootView.findViewById(R.id.iv_nav);
		navButton.setVisibility(View.VISIBLE);
		titleView = (TextView) rootView.findViewById(R.id.tv_bar_title);
		titleView.setText("个人中心");

		infoLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_personal_center_info);
		collectionLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_personal_center_collection);
        suggestionLayout = (RelativeLayout)rootView
                .findViewById(R.id.rl_personal_center_suggestion);
        suggestionListLayout = (RelativeLayout) rootView
                .findViewById(R.id.rl_personal_center_suggestion_list);
		passwordResetLayout = (RelativeLayout) rootView
				.findViewById(R.id.rl_personal_center_password_reset);
        bindingSensorLayout = (RelativeLayout) rootView.findViewById(R.id.rl_personal_center_binding_sensor);
		logoutButton = (Button) rootView
				.findViewById(R.id.btn_personal_center_logout);

		welcomeView = (TextView) rootView
				.findViewById(R.id.tv_personal_center_welcome);
	}

	protected void bindListeners() {
		// Every row routes to the onClick below, which dispatches on the view id.
		navButton.setOnClickListener(this);

		infoLayout.setOnClickListener(this);
		collectionLayout.setOnClickListener(this);
		suggestionLayout.setOnClickListener(this);
		passwordResetLayout.setOnClickListener(this);
        bindingSensorLayout.setOnClickListener(this);
		logoutButton.setOnClickListener(this);
		suggestionListLayout.setOnClickListener(this);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (IndexActivity) activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_nav:
			// load user info from Shared Preferences
			prefs = getActivity().getSharedPreferences(prefName,
					Context.MODE_PRIVATE);
			// Prefs are reread so a login made elsewhere is seen; the menu header is refreshed
			// only for a logged-in user before the menu toggles.
			user = loadUser();
			if (user.getLogin()) {
				activity.refreshSidemenuUserInfo();
			}
			activity.getSideMenu().toggle();
			break;
		case R.id.rl_personal_center_info:
			openPersonalInfo();
			break;
		case R.id.rl_personal_center_collection:
			openMyCollection();
			break;
            case R.id.rl_personal_center_suggestion:
                Intent suggestionIntent = new Intent(getActivity(), SuggestionActivity.class);
                startActivity(suggestionIntent);
                break;
            case R.id.rl_personal_center_suggestion_list:
                openSuggestionList();
                break;
		case R.id.rl_personal_center_password_reset:
			// Password reset only shows a placeholder tip and opens nothing.
			showTip("功能开发中。。。");
			break;
            case R.id.rl_personal_center_binding_sensor:
                // Opens only when the authority reply's success field is exactly "true"; otherwise
                // the server's msg is shown.
                if ("true".equals(success)) {
                    openBindingSensor();
                } else {
                    showTip(message);
                }
                break;
		case R.id.btn_personal_center_logout:
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.tip)
					.setMessage("确认退出登录吗？")
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										android.content.DialogInterface dialog,
										int which) {
									dialog.dismiss();
									prefs = getActivity()
											.getSharedPreferences(prefName,
													Context.MODE_PRIVATE);
									// commit writes synchronously, so the login flag is already
									// false when the user is reloaded and the login screen starts.
									prefs.edit().putBoolean("login", false)
											.commit();
									user = CompanyPrefsStore.loadUser(prefs);
									// The host's tab icons are reset so that home shows as
									// selected and the personal tab shows as plain.
									ImageView home = (ImageView) getActivity()
											.findViewById(R.id.iv_bar_tab_home);
									home.setImageResource(R.drawable.ic_tab_index_click);
									ImageView personalCenter = (ImageView) getActivity()
											.findViewById(
													R.id.iv_bar_tab_personal);
									personalCenter
											.setImageResource(R.drawable.ic_tab_personal);

									Intent intent = new Intent();
									intent.setClass(getActivity(),
											LoginActivity.class);
									Bundle bundle = new Bundle();
									// The extra tells LoginActivity which screen started it; the
									// host activity is then finished, so Back does not return to
									// it.
									bundle.putString("from", "IndexActivity");
									intent.putExtras(bundle);
									startActivity(intent);
									getActivity().finish();
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										android.content.DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();

			break;
		default:
			break;
		}
	}

    public void openBindingSensor() {
        // Sensor binding, the suggestion list and the collection screen each check the network
        // first and show a tip when offline, while personal info opens without that check.
        if (isOnline()) {
            startActivity(new Intent(getActivity(), PersonalBindingSensorActivity.class));
        } else {
            showTipById(R.string.string_tip_no_network);
        }
    }

	public void openPersonalInfo() {
		startActivity(new Intent(getActivity(), PersonalInfoActivity.class));
	}

    public void openSuggestionList() {
        if (isOnline()) {
            startActivity(new Intent(getActivity(), SuggestionListActivity.class));
        } else {
            showTipById(R.string.string_tip_no_network);
        }
    }

	public void openMyCollection() {
		if (isOnline()) {
			startActivity(new Intent(getActivity(), MyCollectionActivity.class));
		} else {
			showTipById(R.string.string_tip_no_network);
		}
	}

}
