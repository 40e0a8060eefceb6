/*
 * Stores one cookie for a URL in the WebView cookie store after wiping every existing cookie, then
 * persists the change on API 21 and above.
 */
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
        // A null or empty URL returns early, leaving existing cookies untouched.
        if (TextUtils.isEmpty(url)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        // Appending "" turns a null cookie into the text "null".
        cookieManager.setCookie(url, cookie + "");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        }
    }

}
