/*
 * Wraps a DiskCache for saving strings with expiry and reading cached bitmaps and paths. It is
 * built from either a plain context or a base activity through the static create methods. The
 * cache must be injected through the setter before use, and release clears its contents.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenritor.bigdata.android.app.base.BaseActivity;

public class ImageLoaderHelper {
    private Context context;
    private DiskCache imageCache;
    private BaseActivity activity;
    public ImageLoaderHelper(Context context) {
        this.context = context;
    }

    /**
     * The activity is stored as both the activity and the context, so both fields are set on this
     * path.
     */
    public ImageLoaderHelper(BaseActivity activity) {
        this.activity = activity;
        this.context = activity;
    }

    public static ImageLoaderHelper create(Context context){
        return new ImageLoaderHelper(context);
    }

    public static ImageLoaderHelper create(BaseActivity activity){
        return new ImageLoaderHelper(activity);
    }

    /**
     * Clears the cache contents but keeps the reference, so later calls still reach the same cache
     * object.
     */
    public void release(){
        if (imageCache != null){
            imageCache.clear();
        }

    }

    public void saveToCache(String key, String val){
    	// Every saved string gets the same expiry, AppConstants.cacheTimeout.
    	imageCache.saveStringWithExpiry(key, val, AppConstants.cacheTimeout);
    }
    
    public Bitmap getBitmap(String key){
    	return imageCache.getBitmap(key);
    }

    
    public String getCachedPath(String key){
    	return imageCache.getString(key);
    }

    /**
     * Must be called before saveToCache, getBitmap or getCachedPath, since they use imageCache
     * without a null check.
     */
    public void setImageCache(DiskCache imageCache) {
        this.imageCache = imageCache;
    }

}
