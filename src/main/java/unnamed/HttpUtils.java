/*
 * Sends requests whose parameters are joined by StringUtils.buildQuery, encrypted by AesCrypto and
 * appended to the URL as the single pa parameter; no request body is written, even for POST. post
 * reads the whole reply as UTF-8 text, while openGetStream hands back the raw reply stream. Both
 * go through open, which sets the method, asks for an uncompressed reply and sets 5 s connect and
 * 15 s read timeouts.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * 网络请求工具：参数加密后以 ?pa= 附在URL上
 */
public class HttpUtils {

    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A missing active network, or one not yet connected, counts as unavailable.
        return info != null && info.isConnected();
    }

    /**
     * POST请求，返回响应内容；超时返回 "TIME_OUT"
     */
    public static String post(String url, Map<String, String> params) throws Exception {
        HttpURLConnection conn = open(url, params, "POST");
        try {
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            is.close();
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (SocketTimeoutException e) {
            // A connect or read timeout becomes this marker string; any other I/O error propagates
            // to the caller.
            return "TIME_OUT";
        } finally {
            conn.disconnect();
        }
    }

    /**
     * GET请求，返回响应流
     */
    public static InputStream openGetStream(String url, Map<String, String> params) throws Exception {
        // The connection is not disconnected here, so the caller owns the returned stream and must
        // close it.
        return open(url, params, "GET").getInputStream();
    }

    private static HttpURLConnection open(String url, Map<String, String> params, String method) throws Exception {
        String pa = AesCrypto.getInstance().encrypt(StringUtils.buildQuery(params));
        HttpURLConnection conn = (HttpURLConnection) new URL(url + "?pa=" + pa).openConnection();
        conn.setRequestMethod(method);
        // identity asks the server not to compress the reply body.
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }
}
