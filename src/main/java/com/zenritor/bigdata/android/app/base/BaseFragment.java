/*
 * Base fragment with the same helpers as BaseActivity. onCreateView creates the network, user,
 * image, response and pull-refresh helpers, so the other methods that use them work only after it
 * has run, and LoadContentTask routes getContent's text into onDataLoaded. loadUser returns the
 * user saved in preferences at once, then re-checks the stored login in the background and clears
 * local data if the server rejects it. Text cache entries go through bitmapManager under cacheKey.
 */
package com.zenritor.bigdata.android.app.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.library.pulltorefresh.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AesCrypto;
import unnamed.CompanyPrefsStore;
import unnamed.DiskCache;
import unnamed.HttpUtils;
import unnamed.ImageLoaderHelper;
import unnamed.NetworkHelper;
import unnamed.PullRefreshHelper;
import unnamed.ResponseHandler;
import unnamed.StringUtils;
import unnamed.UserManager;

public class BaseFragment extends Fragment {
    protected NetworkHelper networkManager;
    public UserManager dataManager;
    public ImageLoaderHelper bitmapManager;
    protected PullRefreshHelper refreshManager;
    public ImageLoader imageLoader;
    public DiskCache imageCache;
    public String cacheName;
    /**
     * Key that saveCacheData writes under; subclasses set it before saving.
     */
    public String cacheKey;
    protected ResponseHandler tipManager;
    /**
     * Passed to tipManager for list and result messages; not assigned here.
     */
    protected BaseActivity.TIPTYPE tipType;
    public BaseActivity.ACTIONTYPE actionType;
    protected ProgressDialog progressDialog;
    public SharedPreferences prefs;
    public String prefName = "userInfo";
    public int pageIndex = 0;
    public User user;

    /**
     * Subclasses call this for the helpers and supply their own view; until it runs, the helper
     * fields are null.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.networkManager = NetworkHelper.create(getActivity());
        this.dataManager = UserManager.create(getActivity());
        this.bitmapManager = ImageLoaderHelper.create(getActivity());
        this.tipManager = ResponseHandler.create(getActivity());
        this.refreshManager=PullRefreshHelper.create(getActivity());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Reports only when data is available; offline actions are dropped.
     */
    public void addUserAction(String modelName, Integer componentId){
        if(isOnline()) {
            dataManager.reportAction(modelName, componentId);
        }
    }

    public void onDataLoaded(String reply) throws JSONException {

    }

    public int loadPagedList(String reply, List<JSONObject> data, BaseAdapter adapter, String key) throws JSONException {
        return tipManager.parseList(reply, data, adapter, key, tipType);
    }

    public Boolean handleResult(String reply, String successText, String failText) throws JSONException {
        return tipManager.handleResult(reply, successText, failText, tipType);
    }

    public void setupPullToRefresh(PullToRefreshListView pullToRefreshListView) {
        refreshManager.setupRefreshLabels(pullToRefreshListView);
    }

    public void showTipById(int messageId) {
        tipManager.showToastRes(messageId);
    }


    /**
     * Unlike BaseActivity.showTip, this shows a toast rather than an alert.
     */
    public void showTip(String message) {
        tipManager.showToast(message);
    }

    /**
     * Cancelable spinner kept in progressDialog; dismissLoadingDialog cancels it.
     */
    public void showLoadingDialog(String title, String message) {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    public void dismissLoadingDialog() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Returns the user read from preferences right away; the background re-login below can replace
     * user and clear stored data only after this method has returned.
     */
    public User loadUser(){
        prefs = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
        user = CompanyPrefsStore.loadUser(prefs);
        new AsyncTask<Void, Void, String>() {
            protected String login(Void... parms) {
                Log.v("RegisterTask", "registing");
                String result = "";
                try {
                    // Offline, or with no stored name or password, result stays empty and
                    // onLoginResult does nothing.
                    if (isOnline()) {
                        //判断之前是否有登录
                        prefs = getActivity().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                        user = CompanyPrefsStore.loadUser(prefs);
                        String userName = prefs.getString("userName", "");
                        String password = prefs.getString("password", "");
                        String path = getResources().getString(R.string.url_app_server)
                                + getResources().getString(R.string.url_app_json_user_login);
                        HashMap<String, String> loginParams = new HashMap<String, String>();
                        loginParams.put("loginName", userName);
                        loginParams.put("password", password);
                        if ("".equals(userName) || "".equals(password)
                                || userName == null || password == null) {
                            result = "";
                        } else {
                            // The reply is JSON whose result field holds the AES-encrypted
                            // outcome; decrypted, it is JSON with success and msg fields.
                            result = HttpUtils.post(path, loginParams);
                            JSONObject jsonObj = new JSONObject(result);
                            String resultStr = jsonObj.getString("result");
                            //解密
                            AesCrypto aesCrypto = AesCrypto.getInstance();
                            result = aesCrypto.decrypt(resultStr);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            @Override
            protected String doInBackground(Void... params) {
                return login(params);
            }

            @Override
            protected void onPostExecute(String result) {
                onLoginResult(result);
            }

            protected void onLoginResult(String result) {
                try {
                    // Only an explicit success of false clears stored data; an empty result or any
                    // other value keeps it.
                    if (result != null && !"".equals(result)) {
                        JSONObject jsonObj = new JSONObject(result);
                        String success = jsonObj.optString("success");
                        String msg = jsonObj.optString("msg");
                        if ("false".equals(success)) {
                            //上次登录时保存的用户名和密码登录失败时，清除本地这段时间的所有本地数据
                            CompanyPrefsStore.clearAll(prefs);
                            // The application's context: the fragment may have left its activity by now.
                            prefs = MyApplication.getContext().getSharedPreferences(prefName, Context.MODE_PRIVATE);
                            user = CompanyPrefsStore.loadUser(prefs);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }.execute();

        return user;
    }

    protected String getContent() {
        return "";
    }

    public int dpToPx(float dips) {
        return (int) (getResources().getDisplayMetrics().density * dips + 0.5f);
    }

    public void saveToCache(String key, String content) {
        bitmapManager.saveToCache(key, content);
    }

    public String getFromCache(String key) {
        return bitmapManager.getCachedPath(key);
    }

    /**
     * Default miss handler only logs; subclasses override it to load fresh data.
     */
    public void onCacheMissed(){
        Log.i("缓存","使用缓存渲染视图失败");
    };

    /**
     * First call initializes the ImageLoader singleton; later calls clear its memory and disc
     * caches instead.
     */
    public void initImageLoader() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(getActivity()));
        } else {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
        }
    }

    /**
     * Same flow as BaseActivity.LoadContentTask, using this fragment's getContent and
     * onDataLoaded.
     */
    public class LoadContentTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return loadContent(params);
        }

        protected String loadContent(Void... parms) {
            Log.v("RegisterTask", "registing");
            String content = getContent();
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            onContentLoaded(result);
        }

        protected void onContentLoaded(String result) {
            try {
                onDataLoaded(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null or empty results are not cached, so an earlier entry under cacheKey is kept.
     */
    public void saveCacheData(String result) {
        if (result != null && !"".equals(result)) {
            saveToCache(cacheKey, result);
        }
    }

    /**
     * Depends on networkManager, so it needs onCreateView to have run.
     */
    public Boolean isOnline() {
        return this.networkManager.isDataAvailable();
    }

    public String buildQueryUrl(String requestUrl, Map webParams) {
        return StringUtils.appendQuery(requestUrl, webParams);
    }


}
