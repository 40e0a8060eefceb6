/*
 * Fetches an image over HTTP with 5 s connect and 15 s read timeouts and decodes it into a Bitmap.
 * Any exception while connecting, reading or decoding gives null, and the finally block
 * disconnects whenever a connection was created.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片下载，失败返回null
 */
public class BitmapDownloader {

    public static Bitmap download(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(15000);
            InputStream is = conn.getInputStream();
            // decodeStream gives null, rather than throwing, when the bytes are not an image, so
            // null can also mean an unreadable body.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
