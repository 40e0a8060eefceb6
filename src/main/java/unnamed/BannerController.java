/*
 * Drives an image carousel on a ViewPager with a row of indicator dots and an optional title view.
 * setImageUrls or setImageViews builds the page ImageViews and calls refreshPager, which rebuilds
 * the dots, installs BannerPagerAdapter and starts the Handler that advances the pager one item
 * every intervalMillis. The adapter reports Integer.MAX_VALUE items and maps each position onto
 * imageViews by modulo, while dots, titles and click indexes use position modulo pageCount, so
 * paging wraps round. URL images come from DiskCache when present, otherwise from the universal
 * image loader, and ImageDownloadThread fills DiskCache in the background.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseFragmentActivity;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Set as the pager's page-change listener and as the click listener of every page ImageView; its
 * touch handler reports the current item on ACTION_DOWN without consuming the event.
 */
public class BannerController implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener {

    private ViewGroup dotContainer;
    private Context context;
    private ViewPager viewPager;
    private ImageView[] dotViews;
    /**
     * Number of distinct banner items. It differs from imageViews.length when 1 to 3 items are
     * duplicated, and it is the modulus for dots, titles and click indexes.
     */
    private int pageCount;
    /**
     * Read by the handler after each advance; refreshPager sets it true only when there is more
     * than one item.
     */
    private boolean autoScroll = true;
    private OnBannerClickListener clickListener;
    /**
     * Views the adapter cycles through by position modulo its length; for one to three items it
     * holds two copies of each.
     */
    private ImageView[] imageViews;
    /**
     * Indexed by position modulo pageCount, so when set it must hold at least pageCount entries.
     */
    private String[] titles;
    private TextView titleView;
    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    /**
     * Delay in milliseconds between automatic advances; nothing in this class changes it.
     */
    private int intervalMillis = 3000;
    /**
     * Shared DiskCache instance, checked before any network load and filled by
     * ImageDownloadThread.
     */
    private DiskCache bitmapCache;
    private ImageLoader imageLoader;
    /**
     * Set only by the four-argument constructor; when null, cached bitmaps are shown without a
     * background refresh.
     */
    private BaseFragmentActivity activity;

    /**
     * Leaves context, pager and dot container null, and setImageUrls and setImageViews dereference
     * them, so those setters need one of the other constructors.
     */
    public BannerController() {
        super();
    }

    public BannerController(Context context, ViewPager viewPager, ViewGroup dotContainer) {
        this.context = context;
        this.dotContainer = dotContainer;
        this.viewPager = viewPager;
        bitmapCache = DiskCache.getInstance(context);
    }

    public BannerController(Context context, ViewPager viewPager, ViewGroup dotContainer, BaseFragmentActivity activity) {
        this.context = context;
        this.dotContainer = dotContainer;
        this.viewPager = viewPager;
        this.activity = activity;
        bitmapCache = DiskCache.getInstance(context);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setTitles(String[] titles, TextView titleView) {
        this.titles = titles;
        this.titleView = titleView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Maps the virtual position onto the real item, e.g. position 7 with 3 items highlights
        // dot 1 and shows titles[1].
        updateDots(position % pageCount);
        if (titleView != null && titles != null && titles.length > 0) {
            titleView.setText(titles[position % pageCount]);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onClick(View view) {
        if (clickListener != null) {
            // Reports the real item index, not the virtual pager position.
            int currentItem = viewPager.getCurrentItem() % pageCount;
            clickListener.onItemClick(view, viewPager, currentItem);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (clickListener != null) {
                int currentItem = viewPager.getCurrentItem() % pageCount;
                clickListener.onItemClick(view, viewPager, currentItem);
            }
        }
        // Returning false leaves the event to the view and pager, so swipes and clicks still
        // proceed after the callback.
        return false;
    }

    /**
     * Relies on dotViews built by refreshPager; index stays below pageCount because callers pass a
     * value modulo pageCount.
     */
    private void updateDots(int index) {
        for (int i = 0; i < dotViews.length; i++) {
            if (i == index) {
                dotViews[i].setBackgroundResource(R.drawable.ic_dot_active);
            } else {
                dotViews[i].setBackgroundResource(R.drawable.ic_dot);
            }
        }
    }

    public void setClickListener(OnBannerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * The hosts call this when they are destroyed, so it also ends the auto-scroll.
     */
    public void clearImageCache() {
        // Removing message 0 drops the next scheduled advance. imageLoader stays null until
        // setImageUrls runs, so the loader caches are cleared only after that.
        handler.removeMessages(0);
        if (imageLoader != null) {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
        }
    }

    public void setImageUrls(String[] urls) {
        // Stub, empty-URI and error drawables cover a view before loading and after a failed load;
        // the loader keeps results in memory and on disc.
        DisplayImageOptions displayOption = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .displayer(new RoundedBitmapDisplayer(0))
                .build();
        // Base address from resources. Each URL is joined onto it by
        // StringUtils.appendEncodedFileName before any cache lookup or download, so cache keys are
        // full URLs.
        String path = context.getResources().getString(R.string.file_url);
        imageLoader = ImageLoader.getInstance();
        // The loader is a process-wide instance and is initialised with a default configuration on
        // each call.
        imageLoader.init(ImageLoaderConfiguration.createDefault(context));
        // One listener instance serves every view; its fade-in bookkeeping is static.
        FadeInImageListener animationListener = new FadeInImageListener();
        // No URLs still yields one placeholder item backed by two views, so the adapter always has
        // views to map onto.
        if (urls == null || urls.length == 0) {
            pageCount = 1;
            imageViews = new ImageView[2];
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i] = new ImageView(context);
                imageViews[i].setImageResource(R.drawable.pic_news_placeholder);
                imageViews[i].setOnClickListener(this);
            }
        } else if (urls.length == 1) {
            pageCount = 1;
            imageViews = new ImageView[2];
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i] = new ImageView(context);
                if (StringUtils.isNullValue(urls[0])) {
                    imageViews[i].setImageResource(R.drawable.pic_news_placeholder);
                } else {
                    // Cache hit: show the stored bitmap at once and, when a host activity reports
                    // network, refresh the cache in the background.
                    Boolean bitmapExist = false;
                    String url = StringUtils.appendEncodedFileName(path, urls[0]);
                    if (bitmapCache != null) {
                        Bitmap bitmap = bitmapCache.getBitmap(url);
                        if (bitmap != null) {
                            bitmapExist = true;
                            imageViews[i].setImageBitmap(bitmap);
                            if (activity != null && activity.isNetworkAvailable()) {
                                new ImageDownloadThread(url).start();
                            }
                        }
                    }
                    // Cache miss: the loader displays the image with a fade-in while a separate
                    // thread downloads the same URL into DiskCache for later hits.
                    if (!bitmapExist) {
                        imageLoader.displayImage(url, imageViews[i], displayOption, animationListener);
                        new ImageDownloadThread(url).start();
                    }
                }
                imageViews[i].setOnClickListener(this);
            }
        } else if (urls.length == 2 || urls.length == 3) {
            pageCount = urls.length;
            imageViews = new ImageView[pageCount * 2];
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i] = new ImageView(context);
                if (StringUtils.isNullValue(urls[i % pageCount])) {
                    imageViews[i].setImageResource(R.drawable.pic_news_placeholder);
                } else {
                    Boolean bitmapExist = false;
                    String url = StringUtils.appendEncodedFileName(path, urls[i % pageCount]);
                    if (bitmapCache != null) {
                        Bitmap bitmap = bitmapCache.getBitmap(url);
                        if (bitmap != null) {
                            bitmapExist = true;
                            imageViews[i].setImageBitmap(bitmap);
                            if (activity != null && activity.isNetworkAvailable()) {
                                new ImageDownloadThread(url).start();
                            }
                        }
                    }
                    if (!bitmapExist) {
                        imageLoader.displayImage(url, imageViews[i], displayOption, animationListener);
                        new ImageDownloadThread(url).start();
                    }
                }
                imageViews[i].setOnClickListener(this);
            }
        } else {
            // Four or more items get one view each, so imageViews.length equals pageCount.
            pageCount = urls.length;
            imageViews = new ImageView[pageCount];
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i] = new ImageView(context);
                if (StringUtils.isNullValue(urls[i])) {
                    imageViews[i].setImageResource(R.drawable.pic_news_placeholder);
                } else {
                    Boolean bitmapExist = false;
                    String url = StringUtils.appendEncodedFileName(path, urls[i]);
                    if (bitmapCache != null) {
                        Bitmap bitmap = bitmapCache.getBitmap(url);
                        if (bitmap != null) {
                            bitmapExist = true;
                            imageViews[i].setImageBitmap(bitmap);
                            if (activity != null && activity.isNetworkAvailable()) {
                                new ImageDownloadThread(url).start();
                            }
                        }
                    }
                    if (!bitmapExist) {
                        imageLoader.displayImage(url, imageViews[i], displayOption, animationListener);
                        new ImageDownloadThread(url).start();
                    }
                }
                imageViews[i].setOnClickListener(this);
            }
        }
        // Pages appear only after refreshPager installs a new adapter and restarts the timer.
        refreshPager();
    }

    /**
     * Follows the same item-count cases as setImageUrls. For 1 to 3 views, new ImageViews reuse
     * the given drawables; for 4 or more, the caller's array and views are used directly.
     */
    public void setImageViews(ImageView[] views) {
        if (views == null || views.length == 0) {
            pageCount = 1;
            imageViews = new ImageView[2];
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i] = new ImageView(context);
                imageViews[i].setImageResource(R.drawable.pic_news_placeholder);
                imageViews[i].setOnClickListener(this);
            }
        } else if (views.length == 1) {
            pageCount = 1;
            imageViews = new ImageView[2];
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i] = new ImageView(context);
                imageViews[i].setImageDrawable(views[0].getDrawable());
                imageViews[i].setOnClickListener(this);
            }
        } else if (views.length == 2 || views.length == 3) {
            pageCount = views.length;
            imageViews = new ImageView[pageCount * 2];
            for (int i = 0; i < imageViews.length; i++) {
                imageViews[i] = new ImageView(context);
                imageViews[i].setImageDrawable(views[i % pageCount].getDrawable());
                imageViews[i].setOnClickListener(this);
            }
        } else {
            pageCount = views.length;
            imageViews = views;
            for (ImageView view : imageViews) {
                view.setOnClickListener(this);
            }
        }
        refreshPager();
    }

    /**
     * Both setters end here. It discards the previous views, dots and pending advance before
     * rebuilding, so calling a setter again restarts the carousel with a fresh adapter.
     */
    private void refreshPager() {
        viewPager.removeAllViews();
        dotContainer.removeAllViews();
        handler.removeMessages(0);
        dotViews = new ImageView[pageCount];
        for (int i = 0; i < dotViews.length; i++) {
            ImageView imageView = new ImageView(context);
            // These 1x1 params are replaced by the LinearLayout params passed to addView below.
            imageView.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
            dotViews[i] = imageView;
            if (i == 0)
                dotViews[i].setBackgroundResource(R.drawable.ic_dot_active);
            else
                dotViews[i].setBackgroundResource(R.drawable.ic_dot);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // Margin in raw pixels, as LayoutParams fields are pixel values.
            layoutParams.bottomMargin = 20;
            dotContainer.addView(imageView, layoutParams);
        }
        // A fresh adapter instance makes the pager request its pages again from the new
        // imageViews.
        viewPager.setAdapter(new BannerPagerAdapter());
        viewPager.setOnPageChangeListener(this);
        // With one item the dots are hidden and autoScroll is off, so the timer stops after its
        // first run.
        if (pageCount > 1) {
            dotContainer.setVisibility(View.VISIBLE);
            // This listener returns false, so touches still reach the pager's own swipe handling.
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            autoScroll = true;
        } else {
            dotContainer.setVisibility(View.GONE);
            viewPager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            autoScroll = false;
        }
        // A zero delay runs the handler on the next loop pass and advances one item right away.
        // With one item this shows its second copy (view 1 % 2) and queues no further message.
        handler.sendEmptyMessageDelayed(0, 0);
    }

    /**
     * Message 0 drives auto-scroll: each run advances one virtual item, updates the title and
     * reschedules itself while autoScroll is true. The field is initialised with the instance, so
     * it already exists when refreshPager runs.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            if (titleView != null && titles != null && titles.length > 0) {
                // The title is set here as well as in onPageSelected, using the same modulo
                // mapping.
                titleView.setText(titles[viewPager.getCurrentItem() % pageCount]);
            }
            if (autoScroll) {
                handler.sendEmptyMessageDelayed(0, intervalMillis);
            }
        }
    };

    public interface OnBannerClickListener {
        void onItemClick(View view, ViewPager pager, int current);
    }

    /**
     * Combines a virtual count with modulo lookup, so the carousel wraps without ever reaching a
     * last page.
     */
    public class BannerPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return Integer.MAX_VALUE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the view this position maps to; the same view can be re-added later for
            // another position with the same remainder.
            container.removeView(imageViews[position
                    % imageViews.length]);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView view = imageViews[position % imageViews.length];
            // A view that is still attached, e.g. reached again before its destroyItem, is not
            // added twice, because a View can have only one parent.
            if (view.getParent() == null) {
                container.addView(view, 0);
            }
            // Applied on each instantiation, so a setScaleType call affects pages created
            // afterwards.
            view.setScaleType(scaleType);
            return view;
        }
    }

    static class FadeInImageListener extends SimpleImageLoadingListener {

        /**
         * Static and synchronized, shared by every listener. A URI is added once and never
         * removed, so each image fades in only the first time it finishes loading in the process.
         */
        static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

        private FadeInImageListener() {
        }

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap leaves the view as the loader set it.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUrls.contains(imageUri);
                if (firstDisplay) {
                    FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUrls.add(imageUri);
                }
            }
        }
    }

    /**
     * 下载图片Bitmap并存入缓存
     */
    class ImageDownloadThread extends Thread {

        private String url;

        public ImageDownloadThread(String url) {
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            Bitmap bitmap = null;
            try {
                // Download failures are printed and leave bitmap null, so nothing is cached.
                bitmap = BitmapDownloader.download(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (bitmap != null) {
                try {
                    // Stored under the full URL with AppConstants.cacheTimeout, the same key the
                    // setters look up.
                    bitmapCache.saveBitmap(url, bitmap, AppConstants.cacheTimeout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
