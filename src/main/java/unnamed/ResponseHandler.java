/*
 * Turns server JSON responses into UI feedback and list data for an activity. parseList appends
 * one array from the response to a caller's list, notifies its adapter and returns the server's
 * total count. handleResult reads success and msg, shows the message as a dialog or a toast and
 * reports whether the call succeeded. All dialogs, toasts and resource lookups go through the
 * stored context. A cached data file whose path comes from string resources can also be deleted.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseActivity;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unit: Json响应处理辅助类；
 * <p/>
 * Description: 处理BaseActivity类中Json处理的重复代码。包括显示弹出框或toast，解析Json数据处理结果，解析Json数据列表处理结果等；
 */

public class ResponseHandler {

    //region Properties

    private BaseActivity activity;
    private Context context;

    //endregion

    //region Constructor

    public ResponseHandler(Context context) {
        this.context = context;
    }

    public ResponseHandler(BaseActivity activity) {
        this.activity = activity;
        this.context = activity;
    }

    //endregion

    //region Related

    public static ResponseHandler create(Context context) {
        ResponseHandler handler = new ResponseHandler(context);
        return handler;
    }

    public static ResponseHandler create(BaseActivity activity) {
        ResponseHandler handler = new ResponseHandler(activity);
        return handler;
    }

    //endregion

    //region 删除本地缓存用户数据
    public void deleteLocalData() {
        // The path is the two string resources joined directly with no separator added, so the
        // directory resource has to end with one.
        File file = new File(context.getResources().getString(R.string.local_data_path)
                + context.getResources().getString(R.string.local_data_name));
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    //endregion

    //region 显示弹出框

    /**
     * 显示弹出提示框
     *
     * @param msg
     */
    public void showAlert(String msg) {
        // The confirm button's listener does nothing, so pressing it just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.alert_title))
                .setMessage(msg)
                .setPositiveButton(
                        context.getResources().getString(R.string.alert_sure),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).show();
    }

    //endregion

    //region 显示Toast

    /**
     * 显示Toast 提示信息 *
     *
     * @param strRes
     */
    public void showToastRes(int strRes) {
        // strRes is resolved through resources; an unknown id makes getString throw rather than
        // show anything.
        Toast.makeText(context, context.getResources().getString(strRes), Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示Toast 提示信息 *
     *
     * @param msg
     */
    public void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    //endregion

    //region 解析请求数据列表，并绑定数据源List

    /**
     * 解析Json 绑定ListView列表数据
     *
     * @param jsonContent 返回的Json数据
     * @param dataModel   需要绑定数据的list对象
     * @param listAdapter listView列表数据适配器对象
     * @param arrayKey    json数据的第一阶属性名
     * @param type        提示信息类型
     *                    return int 数据条目数 *
     */
    public int parseList(String jsonContent, List<JSONObject> dataModel, BaseAdapter listAdapter, String arrayKey, BaseActivity.TIPTYPE type) throws JSONException {
        // A null or empty key falls back to "data".
        if ("".equals(arrayKey) || arrayKey == null) {
            arrayKey = "data";
        }
        // Null or empty content returns 0 without touching the list or the adapter.
        if ("".equals(jsonContent) || jsonContent == null)
            return 0;
        JSONObject jsonObj = new JSONObject(jsonContent);
        // A missing key or a non-array value gives null, so nothing is appended, but the adapter
        // is still notified.
        JSONArray jsonArr = jsonObj.optJSONArray(arrayKey);
        int totalCount = 0;
        // The return value is the server's totalCount, not the number appended; e.g. 15 rows
        // appended with totalCount 120 returns 120, and a missing key returns 0.
        if (jsonObj.has("totalCount")) {
            totalCount = jsonObj.optInt("totalCount");
        }
        if (jsonArr != null && jsonArr.length() > 0) {
            for (int i = 0; i < jsonArr.length(); i++) {
                // Rows are appended to what the list already holds; refreshing from scratch
                // requires the caller to clear it first.
                dataModel.add(jsonArr.optJSONObject(i));
            }
        }
        listAdapter.notifyDataSetChanged();
        return totalCount;
    }

    //endregion

    //region 判断返回服务器信息的状态是否设置

    public Boolean handleResult(String jsonContent,
                                String defaultMsg, String errorMsg, BaseActivity.TIPTYPE type) throws JSONException {
        // 解析Json数据
        String result = "";
        String msg = "";
        // Null or empty content shows the data_noReturn toast and counts as failure.
        if ("".equals(jsonContent) || jsonContent == null) {
            showToast(context.getResources().getString(R.string.data_noReturn));
            return false;
        }
        JSONObject jsonObj = new JSONObject(jsonContent);
        // getString throws JSONException when success or msg is absent, and it turns a boolean
        // success into the text "true" or "false".
        result = jsonObj.getString("success").toString();
        msg = jsonObj.getString("msg").toString();
        if ("true".equals(result)) {
            if (msg != null) {
                if (type == BaseActivity.TIPTYPE.ALERT) {
                    showAlert(msg);
                } else {
                    showToast(msg);
                }
            } else {
                showToast(defaultMsg);
            }
            return true;
        } else {
            // A JSON null msg reads as the text "null", so it and an empty msg fall back to
            // errorMsg.
            if ("".equals(msg) || "null".equals(msg)) {
                showToast(errorMsg);
            } else {
                // ALERT shows a dialog; any other type, including null, shows a toast.
                if (type == BaseActivity.TIPTYPE.ALERT) {
                    showAlert(msg);
                } else {
                    showToast(msg);
                }
            }
            return false;
        }
    }

    //endregion
}
