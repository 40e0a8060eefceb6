/*
 * Base FragmentActivity that registers each instance with ActivityCollector from onCreate until
 * onDestroy and loads the saved user from the userInfo preferences. addUserAction sends a behavior
 * record through RequestTask when a network is active, and both network checks query
 * ConnectivityManager directly.
 */
package com.zenritor.bigdata.android.app.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ActivityCollector;
import unnamed.CompanyPrefsStore;
import unnamed.RequestTask;

/**
 * 基类Activity
 */
public class BaseFragmentActivity extends FragmentActivity {

    public User user;
    protected String prefName;
    public SharedPreferences prefs;
    private long lastClickTime = 0L;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityCollector.register(this);
        super.onCreate(savedInstanceState);
        prefName = "userInfo";
        prefs = getSharedPreferences(prefName, MODE_PRIVATE);
        user = CompanyPrefsStore.loadUser(prefs);
    }

    protected List<AsyncTask<Void, Void, Object>> tasks = new ArrayList<AsyncTask<Void, Void, Object>>();

    /**
     * 显示Toast
     *
     * @param msg
     */
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityCollector.unregister(this);
    }


    /**
     * userId is sent only for a logged-in user and as null otherwise; with no user the key is left
     * out. A null compId is sent as null, and behaviorType is always 1.
     */
    public void addUserAction(String modleName, Integer compId) {
        if (isNetworkAvailable()) {
            Map<String, String> params = new HashMap<>();
            String url = this.getResources().getString(R.string.server_url)
                    + this.getResources().getString(R.string.appUserBehaviorApp_AddAction);
            params.put("modleName", modleName);
            params.put("behaviorType", "1");
            if (user != null) {
                String userId = user.getLogin() == true ? user.getUserId().toString() : null;
                params.put("userId", userId);
            }
            String compIdStr = compId != null ? compId.toString() : null;
            params.put("compId", compIdStr);
            RequestTask.sendSilently(params, url);
        }
    }

    public Boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager)
                getSystemService(CONNECTIVITY_SERVICE);
        // Needs both an active network and the background data setting enabled.
        if (connectivity.getActiveNetworkInfo() != null && connectivity.getBackgroundDataSetting()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True only when the active network is Wi-Fi; mobile data or no network gives false.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        } else {
            return false;
        }
    }

}
