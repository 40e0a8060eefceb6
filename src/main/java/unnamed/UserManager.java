/*
 * Manages the current user. The user is loaded from SharedPreferences through CompanyPrefsStore,
 * and behaviour events are reported with RequestTask.sendSilently. autoLogin loads the stored user
 * at once, then in the background posts the stored credentials and decrypts the reply. If the
 * server answers with success "false", it clears the stored data and reloads the user. Either
 * loadUserFrom or autoLogin must run before the report methods, which dereference user. autoLogin
 * returns the user loaded before the background work finishes; a later reload only replaces the
 * field.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unit: 当前用户管理辅助类；
 * <p/>
 * Description: 管理当前登录用户的相关操作。如：自动登录、报告action报告等；
 */

public class UserManager {

    //region Properties

    private SharedPreferences prefs;
    private BaseActivity activity;
    private Context context;
    private String prefsName;
    /**
     * Null until loadUserFrom or autoLogin runs.
     */
    private User user;
    private NetworkHelper networkHelper;

    //endregion

    //region Constructor

    public UserManager(Context context) {
        this.context = context;
        this.networkHelper = new NetworkHelper(context);
        // Name of the preferences file that autoLogin reads and reloads after a failed login.
        this.prefsName = "userInfo";
    }

    public UserManager(BaseActivity activity) {
        this.activity = activity;
        this.context = activity;
        this.networkHelper = new NetworkHelper(activity);
        this.prefsName = "userInfo";
    }

    //endregion

    //region Related

    public static UserManager create(Context context) {
        UserManager manager = new UserManager(context);
        return manager;
    }

    public static UserManager create(BaseActivity activity) {
        UserManager manager = new UserManager(activity);
        return manager;
    }

    //endregion

    //region 行为分析

    /**
     * 行为分析
     *
     * @param modleName 行为名称
     * @param compId    点击公司Id *
     */
    public void reportAction(String modleName, Integer compId) {
        Map<String, String> params = new HashMap<String, String>();
        String url = context.getResources().getString(R.string.server_url)
                + context.getResources().getString(R.string.appUserBehaviorApp_AddAction);
        params.put("modleName", modleName);
        // Needs user to be loaded; a null userId becomes the text "null". This method sends
        // behaviorType "1", while reportActionWithUser sends "2".
        params.put("userId", user.getUserId() + "");
        params.put("behaviorType", "1");
        String strCompId = null;
        if (compId != null)
            strCompId = compId.toString();
        // A null compId puts a null value into the map; how that is sent is up to RequestTask.
        params.put("compId", strCompId);
        RequestTask.sendSilently(params, url);
    }

    /**
     * 行为分析（仅在已登录时带上用户Id）
     *
     * @param modleName 行为名称
     * @param compId    点击公司Id *
     */
    public void reportActionWithUser(String modleName, Integer compId) {
        Map<String, String> params = new HashMap<String, String>();
        String url = context.getResources().getString(R.string.server_url)
                + context.getResources().getString(R.string.appUserBehaviorApp_AddAction);
        params.put("modleName", modleName);
        params.put("behaviorType", "2");
        // The id is sent only when the stored user is logged in; otherwise the value is null.
        params.put("userId", user.getLogin() ? user.getUserId().toString() : null);
        String strCompId = null;
        if (compId != null)
            strCompId = compId.toString();
        params.put("compId", strCompId);
        RequestTask.sendSilently(params, url);
    }
    //endregion

    //region 自动登录

    public void loadUserFrom(SharedPreferences prefs) {
        this.prefs = prefs;
        // Loads from the given preferences only and starts no login.
        this.user = CompanyPrefsStore.loadUser(prefs);
    }

    public User autoLogin() {
        // Loaded synchronously, so the returned user reflects the stored data at call time.
        prefs = context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
        this.user = CompanyPrefsStore.loadUser(prefs);

        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                // Runs off the UI thread; the result reaches onPostExecute on the UI thread, per
                // AsyncTask.
                return loginInBackground(params);
            }

            @Override
            protected void onPostExecute(String result) {
                handleLoginResult(result);
            }

            protected String loginInBackground(Void... params) {
                Log.v("RegisterTask", "registing");
                String response = "";
                JSONObject resultJson = null;
                String userName = "", password = "";
                try {
                    userName = prefs.getString("userName", "");
                    password = prefs.getString("password", "");
                    // Without an available network the response stays "", and handleLoginResult
                    // returns early.
                    if (networkHelper.isDataAvailable()) {
                        String url = context.getResources().getString(R.string.server_url)
                                + context.getResources().getString(R.string.appUser_login);
                        // 设置参数
                        HashMap<String, String> loginParams = new HashMap<String, String>();
                        loginParams.put("loginName", userName);
                        loginParams.put("password", password);
                        // Missing credentials skip the request, giving an empty response.
                        if ("".equals(userName) || "".equals(password) || userName == null || password == null) {
                            response = "";
                        } else {
                            response = HttpUtils.post(url, loginParams);
                            // The reply carries an encrypted payload under "result"; the decrypted
                            // text is the JSON that handleLoginResult reads.
                            resultJson = new JSONObject(response);
                            String encryptResult = resultJson.getString("result");
                            response = AesCrypto.getInstance().decrypt(encryptResult);
                        }
                    }
                } catch (Exception e) {
                    // Network, JSON and decryption failures are only printed; the response keeps
                    // the last value assigned, which can be the raw server reply.
                    e.printStackTrace();
                }

                return response;
            }

            protected void handleLoginResult(String jsonResult) {
                String result = "";
                String msg = "";
                try {
                    if (jsonResult == null || "".equals(jsonResult))
                        return;
                    JSONObject jsonObj = new JSONObject(jsonResult);
                    if (jsonObj != null) {
                        result = jsonObj.optString("success");
                        msg = jsonObj.optString("msg");
                    }
                    // Only an explicit "false" clears the stored data; any other value or a
                    // missing key leaves it, and the reload then yields the cleared user.
                    if ("false".equals(result)) {
                        CompanyPrefsStore.clearAll(prefs);
                        prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                        user = CompanyPrefsStore.loadUser(prefs);
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        };

        task.execute();
        // Returns the user loaded above, before the background login completes.
        return user;
    }
    //endregion
}
