package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers to stage Android assets into files.
 */
public class PdfAssetUtils {

    /**
     * Copies an asset into the app cache directory.
     *
     * @param context   any context to access assets and cache
     * @param assetName asset path relative to assets/
     * @return the copied file in the cache directory
     */
    public static File copyAssetToCache(Context context, String assetName) throws IOException {
        // The cache file name is the asset path plus a fixed suffix, so copying the same asset
        // again overwrites the earlier copy.
        File outFile = new File(context.getCacheDir(), assetName + "-pdfview.pdf");
        outFile.getParentFile().mkdirs();
        // The asset stream opened here is closed inside copyStreamToFile, even when the copy
        // fails.
        copyStreamToFile(context.getAssets().open(assetName), outFile);
        return outFile;
    }

    /**
     * Copies in 1024-byte chunks until end of stream, then closes both the input and the output.
     */
    public static void copyStreamToFile(InputStream in, File outFile) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            // The input is closed first; if that close throws, the output is still closed before
            // the error is rethrown.
            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    if (out != null) {
                        out.close();
                    }
                    throw e;
                }
            }
            if (out != null) {
                out.close();
            }
        }
    }
}
