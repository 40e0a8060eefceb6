/*
 * Answers connectivity questions through the wrapped Context's ConnectivityManager: whether the
 * active network is Wi-Fi, and whether an active network exists with the background data setting
 * on. The BaseActivity overloads store the activity, which is also used as the context, so both
 * construction paths leave context set.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.zenritor.bigdata.android.app.base.BaseActivity;

/**
 * Unit: 网络相关的辅助类；
 * <p/>
 * Description: 用于判断当前网络是否可用，是否是wifi网络等
 */

public class NetworkHelper {

    //region Properties

    private BaseActivity activity;
    private Context context;

    //endregion

    //region Constructor

    public NetworkHelper(Context context) {
        this.context = context;
    }

    public NetworkHelper(BaseActivity activity) {
        this.activity = activity;
        this.context = activity;
    }

    //endregion

    //region Related

    public static NetworkHelper create(Context context) {
        return new NetworkHelper(context);
    }

    public static NetworkHelper create(BaseActivity activity) {
        return new NetworkHelper(activity);
    }

    //endregion

    //region 设备联网检测

    /**
     * 检测WIFI联网状态
     *
     * @return Boolean 是否联网 *
     */
    public boolean isWifiConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
                .getActiveNetworkInfo();
        // With no active network the result is false; otherwise it is true only when the active
        // network's type is Wi-Fi.
        return networkInfo != null
                && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * 检测数据流量联网状态
     *
     * @return Boolean 是否联网 *
     */
    public Boolean isDataAvailable() {
        // 网络连接管理
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager manager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // 网络管理
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // 手机网络状态
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
            // A missing active network means false; otherwise the result follows the background
            // data setting.
            if (info != null) { // 联网状态
                if (connectivityManager.getBackgroundDataSetting()) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            // Below API level CUPCAKE no check is made and the result is always true.
            return true;
        }
    }

    //endregion
}
