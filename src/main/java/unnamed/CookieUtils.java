package unnamed;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.CookieManager;

/**
 * Utils for cookie management.
 */
public class CookieUtils {

    /**
     * set cookie, replacing all existing cookies
     */
    public static void setCookie(String url, String cookie) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CookieManager instance = CookieManager.getInstance();
        instance.setAcceptCookie(true);
        // Every cookie for every site is removed first, so only this url's cookie remains.
        instance.removeSessionCookie();
        instance.removeAllCookie();
        // Appending "" turns a null cookie into the text "null".
        instance.setCookie(url, cookie + "");
        // flush() exists only from API 21. Below that, the write is not forced to storage here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instance.flush();
        }
    }

}
