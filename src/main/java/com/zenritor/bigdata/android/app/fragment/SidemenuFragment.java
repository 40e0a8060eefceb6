/*
 * Builds the side menu shown inside IndexActivity, showing the stored user's name and login state
 * and sending each menu tap to a screen, a tab switch, a login request or a confirm dialog.
 * onCreateView inflates the layout once, then initViews reads the user from the "userInfo"
 * preferences and finds each item, and bindClickListeners makes this fragment the click handler
 * for all of them. Login state lives only in those preferences and is reloaded from them in
 * initViews, onHiddenChanged, onClick and refreshUserInfo, so the labels follow whatever
 * LoginActivity or the logout dialog last wrote.
 */
package com.zenritor.bigdata.android.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.AboutActivity;
import com.zenritor.bigdata.android.app.activity.CompanyConditionActivity;
import com.zenritor.bigdata.android.app.activity.ContactActivity;
import com.zenritor.bigdata.android.app.activity.GuideActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.LevelOneActivity;
import com.zenritor.bigdata.android.app.activity.LoginActivity;
import com.zenritor.bigdata.android.app.activity.MyCollectionActivity;
import com.zenritor.bigdata.android.app.activity.NewsListActivity;
import com.zenritor.bigdata.android.app.activity.SuggestionActivity;
import com.zenritor.bigdata.android.app.activity.TechnologyConditionActivity;
import com.zenritor.bigdata.android.app.base.BaseFragment;
import com.zenritor.bigdata.android.model.entity.User;

import unnamed.CompanyPrefsStore;

/**
 * Must be attached to an IndexActivity, whose side menu, tab bar views and fragment manager it
 * drives directly.
 */
public class SidemenuFragment extends BaseFragment implements OnClickListener {
	private View rootView;
	private IndexActivity indexActivity;
	private TextView userNameText;
	private TextView loginText;
	private LinearLayout personalTextLayout;
	private RelativeLayout indexItem;
	private RelativeLayout productItem;
	private RelativeLayout companyItem;
	private RelativeLayout newsItem;
	private RelativeLayout technologyItem;
	private RelativeLayout guideItem;
	private RelativeLayout collectionItem;
	private RelativeLayout suggestionItem;
	private RelativeLayout aboutItem;
	private RelativeLayout contactItem;
	private RelativeLayout exitItem;

	/**
	 * Starts as an empty User so it is never null, then is replaced on each reload from the
	 * preferences.
	 */
	User currentUser = new User();
	/**
	 * Assigned in initViews; the click handlers and refreshUserInfo read it, so they depend on the
	 * view having been created first.
	 */
	private SharedPreferences userInfoPrefs;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is cached, so a later call returns the same view and the lookups and
		// listener setup run only once per fragment instance.
		if (null == rootView) {
			super.onCreateView(inflater, container, savedInstanceState);
			rootView = inflater.inflate(R.layout.sidemenu_item, container, false);
			// initViews must come before bindClickListeners, which uses the item fields it fills.
			initViews();
			bindClickListeners();
		}
		return rootView;
	}
	
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is any other activity, since the menu
        // calls IndexActivity methods.
        indexActivity = (IndexActivity)activity;
    }
	
	private void initViews(){
		userNameText = (TextView)rootView.findViewById(R.id.tv_sidemenu_personal);
		loginText = (TextView)rootView.findViewById(R.id.tv_sidemenu_login);
		// Private preferences named "userInfo" hold the login flag and user name; the same name is
		// opened in onHiddenChanged and onClick.
		userInfoPrefs = getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		currentUser = CompanyPrefsStore.loadUser(userInfoPrefs);
		dataManager.loadUserFrom(userInfoPrefs);
		// The user is shown by name with the logout label when the stored login flag is true;
		// otherwise the generic personal label and the login prompt are shown.
		if(currentUser.getLogin()){
			userNameText.setText(currentUser.getUserName());
			loginText.setText("退出登录");
		} else {
			userNameText.setText("个人中心");
			loginText.setText("点击登录");
		}
		personalTextLayout = (LinearLayout)rootView.findViewById(R.id.ll_sidemenu_personal_text);
		indexItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_index);
		productItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_product);
		companyItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_company);
		newsItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_news);
		technologyItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_technology);
		guideItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_guide);
		collectionItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_collection);
		suggestionItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_suggestion);
		aboutItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_about);
		contactItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_contact);
		exitItem = (RelativeLayout)rootView.findViewById(R.id.rl_sidemenu_exit);
	}

	/**
	 * Every item shares this one listener; onClick tells them apart by view id.
	 */
	private void bindClickListeners(){
		personalTextLayout.setOnClickListener(this);
		indexItem.setOnClickListener(this);
		productItem.setOnClickListener(this);
		companyItem.setOnClickListener(this);
		newsItem.setOnClickListener(this);
		technologyItem.setOnClickListener(this);
		guideItem.setOnClickListener(this);
		collectionItem.setOnClickListener(this);
		suggestionItem.setOnClickListener(this);
		aboutItem.setOnClickListener(this);
		contactItem.setOnClickListener(this);
		exitItem.setOnClickListener(this);
	}
	
	/**
	 * Runs on both hiding and showing, reloading the user each time so a login or logout done
	 * elsewhere shows up in the labels.
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		userInfoPrefs = getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		currentUser = CompanyPrefsStore.loadUser(userInfoPrefs);
		if(currentUser.getLogin()){
			userNameText.setText(currentUser.getUserName());
			loginText.setText("退出登录");
		} else {
			userNameText.setText("个人中心");
			loginText.setText("点击登录");
		}
    }
	
	@Override
	public void onClick(View v) {
		prefs = getActivity().getSharedPreferences("userInfo",Context.MODE_PRIVATE);
		user = CompanyPrefsStore.loadUser(prefs);
		// Closing the menu comes first, so it closes for every tap, including ones that only show
		// a tip or a dialog.
		indexActivity.getSideMenu().close();
		switch(v.getId()){
		case R.id.ll_sidemenu_personal_text:
			// Offline taps only show a tip and neither open the dialog nor start login.
			if (this.isOnline()) {
				currentUser = CompanyPrefsStore.loadUser(userInfoPrefs);
				if(currentUser.getLogin()){
					new AlertDialog.Builder(getActivity()).setTitle(R.string.tip)
					.setMessage("确认退出登录？")
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// commit() writes synchronously, so the flag is already false when the
							// user is reloaded on the next line and when LoginActivity starts.
							userInfoPrefs.edit().putBoolean("login", false).commit();
							currentUser = CompanyPrefsStore.loadUser(userInfoPrefs);
							userNameText.setText("个人中心");
							loginText.setText("登录");
							showTip("退出登录成功");
							Intent intent = new Intent();
							intent.setClass(getActivity(), LoginActivity.class);
							startActivity(intent);
							dialog.dismiss();
							// Finishing the host after starting LoginActivity leaves login as the
							// screen the user returns to.
							getActivity().finish();
						}}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}}).create().show();
				} else {
					// Request code 2 marks a login started from the personal header; collection
					// uses 3 and suggestion 4, so the result handler can tell them apart.
					startLoginForResult(2);
				}
			} else {
				showTip("查看个人中心请连接网络");
			}
			break;
		case R.id.rl_sidemenu_index:
			addUserAction("平台首页", (Integer) null);
			// The index item switches tabs in place rather than starting an activity.
			switchTab("Home", indexActivity);
			break;
		case R.id.rl_sidemenu_product:
			addUserAction("产品信息", (Integer) null);
			startActivity(new Intent(getActivity(), LevelOneActivity.class));
			break;
		case R.id.rl_sidemenu_company:
			addUserAction("厂家信息", (Integer) null);
			startActivity(new Intent(getActivity(), CompanyConditionActivity.class));
			break;
		case R.id.rl_sidemenu_news:
			addUserAction("行业资讯", (Integer) null);
			startActivity(new Intent(getActivity(), NewsListActivity.class));
			break;
		case R.id.rl_sidemenu_technology:
			addUserAction("技术资料", (Integer) null);
			if (this.isOnline()) {
				startActivity(new Intent(getActivity(), TechnologyConditionActivity.class));
			} else {
				showTip("查看技术资料请连接网络");
			}
			break;
		case R.id.rl_sidemenu_guide:
			addUserAction("软件指南", (Integer) null);
			startActivity(new Intent(getActivity(), GuideActivity.class));
			break;
		case R.id.rl_sidemenu_collection:
			if (this.isOnline()) {
				// The collection and suggestion items reload the user and open their screen only
				// when logged in; otherwise they start login with their own request code and show
				// a prompt.
				currentUser = CompanyPrefsStore.loadUser(userInfoPrefs);
				if(currentUser.getLogin()){
					addUserAction("我的目录", (Integer) null);
					startActivity(new Intent(getActivity(), MyCollectionActivity.class));
				} else {
					startLoginForResult(3);
					showTip("请先登录");
				}
			} else {
				showTip("查看我的目录请连接网络");
			}
			break;
		case R.id.rl_sidemenu_suggestion:
			if (this.isOnline()) {
				currentUser = CompanyPrefsStore.loadUser(userInfoPrefs);
				if(currentUser.getLogin()){
					addUserAction("意见反馈", (Integer) null);
					startActivity(new Intent(getActivity(), SuggestionActivity.class));
				} else {
					startLoginForResult(4);
					showTip("请先登录");
				}
			} else {
				showTip("反馈意见请连接网络");
			}
			break;
		case R.id.rl_sidemenu_about:
			addUserAction("关于我们", (Integer) null);
			startActivity(new Intent(getActivity(), AboutActivity.class));
			break;
		case R.id.rl_sidemenu_contact:
			addUserAction("联系我们", (Integer) null);
			startActivity(new Intent(getActivity(), ContactActivity.class));
			break;
		case R.id.rl_sidemenu_exit:
			new AlertDialog.Builder(getActivity()).setTitle(R.string.tip)
			.setMessage("确认退出应用？")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				// Confirming exit only finishes the host activity; it does not change the stored
				// login flag.
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
					getActivity().finish();
				}}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}}).create().show();
			break;
		}
	}
	
	/**
	 * Marks the tab whose tag equals type as selected in the bottom bar and shows only that
	 * fragment. Example: type "Home" gives the home icon its clicked drawable and green text,
	 * while the other four tabs get the plain drawable and gray text.
	 */
	private void switchTab(String type, IndexActivity indexActivity){
		indexActivity.getSideMenu().close();
		((ImageView) indexActivity.findViewById(R.id.iv_bar_tab_home)).setImageResource("Home".equals(type)?R.drawable.ic_tab_index_click:R.drawable.ic_tab_index);
		((TextView) indexActivity.findViewById(R.id.tv_bar_tab_home)).setTextColor("Home".equals(type)?this.getResources().getColor(R.color.wens_green):this.getResources().getColor(R.color.wens_font_gray));
        
        ((ImageView) indexActivity.findViewById(R.id.iv_bar_tab_product)).setImageResource("Product".equals(type)?R.drawable.ic_tab_map_click:R.drawable.ic_tab_map);
        ((TextView) indexActivity.findViewById(R.id.tv_bar_tab_product)).setTextColor("Product".equals(type)?this.getResources().getColor(R.color.wens_green):this.getResources().getColor(R.color.wens_font_gray));
        
        ((ImageView) indexActivity.findViewById(R.id.iv_bar_tab_company)).setImageResource("Company".equals(type)?R.drawable.ic_tab_company_click:R.drawable.ic_tab_company);
        ((TextView) indexActivity.findViewById(R.id.tv_bar_tab_company)).setTextColor("Company".equals(type)?this.getResources().getColor(R.color.wens_green):this.getResources().getColor(R.color.wens_font_gray));
        
        ((ImageView) indexActivity.findViewById(R.id.iv_bar_tab_collection)).setImageResource("Collection".equals(type)?R.drawable.ic_tab_collection_click:R.drawable.ic_tab_collection);
        ((TextView) indexActivity.findViewById(R.id.tv_bar_tab_collection)).setTextColor("Collection".equals(type)?this.getResources().getColor(R.color.wens_green):this.getResources().getColor(R.color.wens_font_gray));
        
        ((ImageView) indexActivity.findViewById(R.id.iv_bar_tab_personal)).setImageResource("Personal".equals(type)?R.drawable.ic_tab_personal_click:R.drawable.ic_tab_personal);
        ((TextView) indexActivity.findViewById(R.id.tv_bar_tab_personal)).setTextColor("Personal".equals(type)?this.getResources().getColor(R.color.wens_green):this.getResources().getColor(R.color.wens_font_gray));
        
		// The five tab fragments are found by their tags, which must match the type strings
		// compared above.
		FragmentManager fm = indexActivity.getSupportFragmentManager();
		// All five tabs are hidden in one transaction before the chosen one is shown, so exactly
		// one tab stays visible.
		fm.beginTransaction().hide(fm.findFragmentByTag("Home"))
			.hide(fm.findFragmentByTag("Product"))
			.hide(fm.findFragmentByTag("Company"))
			.hide(fm.findFragmentByTag("Collection"))
			.hide(fm.findFragmentByTag("Personal")).commit();
		fm.beginTransaction().show(fm.findFragmentByTag(type)).commit();
	}
	
	/**
	 * Started through the host activity rather than this fragment, so the result arrives in
	 * IndexActivity's onActivityResult under the given code.
	 */
	public void startLoginForResult(int requestCode){
		Intent intent = new Intent(getActivity(), LoginActivity.class);
        Bundle extras = new Bundle();
        // The "from" extra tells LoginActivity the request came from the side menu.
        extras.putString("from", "SidemenuFragment");
        intent.putExtras(extras);
        indexActivity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Shows the stored user name with the logout label without checking the login flag, so it
	 * suits only the logged-in state; it reuses the preferences opened earlier, so the view must
	 * already exist.
	 */
	public void refreshUserInfo(){
		currentUser = CompanyPrefsStore.loadUser(userInfoPrefs);
		userNameText.setText(currentUser.getUserName());
		loginText.setText("退出登录");
	}
}
