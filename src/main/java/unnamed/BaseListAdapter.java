/*
 * Base for the list adapters: it keeps the item list, the row layout id and the shared
 * image-loading setup, and its getView builds a row holder and hands it to the subclass's bindView
 * for that position. Subclasses load pictures either straight through imageLoader with
 * displayOptions and loadingListener, or through loadImage, which tries the disk cache first. On a
 * cache miss, loadImage both downloads into that cache on a new thread and asks the ImageLoader to
 * display. Count and item lookups read the list directly, so whoever changes the list must call
 * notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zenritor.bigdata.android.R;

import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

public abstract class BaseListAdapter<T> extends BaseAdapter {

    protected Context context;
    protected DiskCache imageCache;
    protected int layoutId;
    protected List<T> items;
    protected ImageLoader imageLoader;
    protected DisplayImageOptions displayOptions;
    protected ImageLoadingListener loadingListener;

    public BaseListAdapter(Context context, List<T> items, int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
        // Every adapter construction calls init on the same ImageLoader singleton with a default
        // configuration.
        this.imageLoader = ImageLoader.getInstance();
        this.imageCache = DiskCache.getInstance(context);
        this.imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        this.displayOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true).cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(0)).build();
        this.loadingListener = new DefaultImageListener();
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A JSON or encoding failure inside bindView is printed and the row is still returned, so
        // one bad item leaves that row partly bound instead of breaking the list.
        ViewHolder holder = ViewHolder.getViewHolder(context, convertView, layoutId, parent, position);
        try {
            bindView(holder, position);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return holder.getRootView();
    }

    /** Bind view with item data **/
    public abstract void bindView(ViewHolder holder, int position) throws JSONException, UnsupportedEncodingException;

    /** Load image */
    public void loadImage(String url, ImageView iv) {
        // Restores the singleton if a subclass has cleared the field.
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
        }
        Boolean isCacheExist = false;
        // A cached bitmap is shown at once and no download or loader request starts for it.
        if (imageCache != null) {
            Bitmap bm = imageCache.getBitmap(url);
            if (bm != null) {
                isCacheExist = true;
                iv.setImageBitmap(bm);
            }
        }
        // On a miss the download thread and the ImageLoader fetch the same URL independently: the
        // thread fills the disk cache for later calls, while the loader shows the stub, empty or
        // error drawable and then the image.
        if (!isCacheExist) {
            new LoadImageThread(url).start();
            imageLoader.displayImage(url, iv, displayOptions, loadingListener);
        }
    }

    public int getDrawableId(String name) {
        // getIdentifier returns 0 when the app's package has no drawable with that name.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * Downloads one URL off the UI thread; a null result, such as a failed download, leaves the
     * disk cache unchanged, and a bitmap is stored with AppConstants.cacheTimeout.
     */
    public class LoadImageThread extends Thread {
        private String url;

        public LoadImageThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            Bitmap bitmap = BitmapDownloader.download(url);
            if (bitmap != null) {
                imageCache.saveBitmap(url, bitmap, AppConstants.cacheTimeout);
            }
        }
    }

    /**
     * Fades in each image the first time it finishes loading.
     */
    public static class DefaultImageListener extends SimpleImageLoadingListener {

        /**
         * Static, so the record of URLs already shown is shared by every adapter and every
         * callback; the list only grows.
         */
        static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

        protected DefaultImageListener() {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Only a URL's first successful load runs the animation, and the URL is recorded
                // so later loads of it show without it.
                boolean firstDisplay = !loadedUrls.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 0);
                    loadedUrls.add(imageUri);
                }
            }
        }
    }

}
