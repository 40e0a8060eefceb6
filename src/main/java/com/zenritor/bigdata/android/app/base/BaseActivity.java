/*
 * Base activity for the app's screens. onCreate loads the saved user, builds the network, user,
 * image, response and pull-refresh helpers, then calls the subclass hooks initViews, initData and
 * initListeners in that order. Background work runs through two inner AsyncTasks that report back
 * on the UI thread: LoadContentTask passes getContent's text to onDataLoaded, and DownloadTask
 * streams an encrypted-query request to a file while driving progressDialog. The dialogs and the
 * downloadTask and loadTask fields are shared state that the cancel button reads.
 * dispatchTouchEvent also closes most screens on a long rightward swipe.
 */
package com.zenritor.bigdata.android.app.base;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.AlarmActivity;
import com.zenritor.bigdata.android.app.activity.BreedingHouseDetailActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileEnvirentActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileUserActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileWaterActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileWeightActivity;
import com.zenritor.bigdata.android.app.activity.FarmMapActivity;
import com.zenritor.bigdata.android.app.activity.PDFViewActivity;
import com.zenritor.bigdata.android.app.activity.ProductMultiCompareActivity;
import com.zenritor.bigdata.android.model.entity.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AesCrypto;
import unnamed.BitmapDownloader;
import unnamed.CompanyPrefsStore;
import unnamed.DiskCache;
import unnamed.ImageLoaderHelper;
import unnamed.NetworkHelper;
import unnamed.PullRefreshHelper;
import unnamed.ResponseHandler;
import unnamed.StringUtils;
import unnamed.UserManager;

public abstract class BaseActivity extends AppCompatActivity {
    public SharedPreferences userPrefs;
    public String prefName = "userInfo";
    public User user;
    /**
     * Chooses toast or alert feedback for tipManager's list and result handling; nothing here
     * assigns it, so subclasses set it before calling loadPagedList or handleResult.
     */
    public TIPTYPE tipType;
    public ACTIONTYPE actionType;

    public AsyncTask loadTask;

    protected DiskCache imageCache;
    public NetworkHelper networkManager;
    public UserManager dataManager;
    public ImageLoaderHelper bitmapManager;
    public PullRefreshHelper refreshManager;
    public ResponseHandler tipManager;
    /**
     * Set by subclasses to the running task; CancelClickListener checks downloadTask first, then
     * loadTask, to decide what the cancel button stops.
     */
    public AsyncTask downloadTask;
    /**
     * DownloadTask shows this in onPreExecute and updates it in onProgressUpdate, so showProgress
     * or showDownloadDialog must create it before the task executes, or onPreExecute fails on
     * null.
     */
    public ProgressDialog progressDialog;
    public ProgressDialog loadingDialog;
    public ImageLoader imageLoader;
    public int pageIndex = 0;
    public String fileUrl;

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void initListeners();

    /**
     * Cancel handler for the download dialogs. It reads the enclosing activity's downloadTask and
     * loadTask fields, while finish is called on the activity passed in.
     */
    class CancelClickListener implements DialogInterface.OnClickListener {
        private BaseActivity activity;

        public CancelClickListener(BaseActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            // A download wins: it is cancelled and the screen closed. A load is only cancelled,
            // leaving the screen open; with neither set, cancel just closes the screen.
            if (downloadTask != null) {
                downloadTask.cancel(true);
                activity.finish();
                showToast("已取消下载");
            } else if (loadTask != null) {
                loadTask.cancel(true);
                showToast("已取消下载");
            } else {
                activity.finish();
                showToast("已取消加载");
            }
        }
    }

    /**
     * Downloads one bitmap on its own thread and stores it in imageCache with the given timeout; a
     * null bitmap stores nothing and reports nothing.
     */
    public class ImageLoadThread extends Thread {
        private String imagePath;
        private int cacheTimeout;

        public ImageLoadThread(String imagePath, int cacheTimeout) {
            this.imagePath = imagePath;
            this.cacheTimeout = cacheTimeout;
        }

        @Override
        public void run() {
            super.run();
            Bitmap bitmap = BitmapDownloader.download(imagePath);
            if (bitmap != null) {
                imageCache.saveBitmap(imagePath, bitmap, cacheTimeout);
            }
        }
    }

    /**
     * Fetches url into filePath off the UI thread. With saveToFile true, the default, filePath is
     * a full path; with false it is a bare name inside the app's files directory.
     */
    public class DownloadTask extends AsyncTask<Void, Integer, String> {
        private Map<String, String> params;
        private String url;
        private String filePath;
        private Boolean saveToFile = true;

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        public DownloadTask(Map params, String url, String filePath) {
            this.filePath = filePath;
            this.params = params;
            this.url = url;
        }

        public DownloadTask(Map params, String url, String filePath, Boolean saveToFile) {
            this.filePath = filePath;
            this.params = params;
            this.url = url;
            this.saveToFile = saveToFile;
        }

        protected String download(Void... parms) {
            InputStream is = null;
            OutputStream os = null;
            Log.v("RegisterTask", "registing");
            try {
                // The params map becomes one query string, AES-encrypted and sent as the single pa
                // parameter.
                String query = StringUtils.buildQuery(params);
                AesCrypto aesCrypto = AesCrypto.getInstance();
                String encryptedQuery = aesCrypto.encrypt(query);
                URL downloadUrl = new URL(url + "?pa=" + encryptedQuery);
                HttpURLConnection conn = (HttpURLConnection) downloadUrl.openConnection();
                // Asking for the identity encoding keeps the body uncompressed, so the
                // Content-Length read below matches the bytes counted in the loop.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);//设置超时时间
                conn.connect();
                // Progress is bytes so far over this header value: 512 of 2048 bytes is published
                // as 25.
                long fileSize = conn.getContentLength();
                is = conn.getInputStream();
                if (is == null) {
                    showToast("读取服务器文件失败");
                    return filePath;
                }
                if (saveToFile) {
                    // Creates missing parent folders, e.g. /sdcard/app for /sdcard/app/report.pdf.
                    // A path with no separator makes substring throw, which the catch turns into a
                    // null result.
                    String dirPath = filePath.substring(0, filePath.lastIndexOf(File.separator));
                    File downloadDir = new File(dirPath);
                    if (!(downloadDir.exists() && downloadDir.isDirectory())) {
                        downloadDir.mkdirs();
                    }
                    File file = new File(filePath);
                    os = new FileOutputStream(file);
                } else {
                    // 写入应用私有目录，全局可读
                    os = openFileOutput(filePath, MODE_WORLD_READABLE);
                }
                long current = 0;
                byte[] buffer = new byte[1024];
                int len;
                if (is != null) {
                    while ((len = is.read(buffer, 0, 1024)) != -1) {
                        os.write(buffer, 0, len);
                        current += len;
                        publishProgress((int) (((float) current / fileSize) * 100));
                    }
                }
                if (os != null) {
                    os.flush();
                }
                // Sets the private file's mode to 644 through changeFileMode, using getFilesPath
                // plus the bare name.
                if (!saveToFile)
                    changeFileMode("644", getFilesPath() + filePath);
            } catch (Exception e) {
                e.printStackTrace();
                // A download that failed is no file to use.
                return null;
            } finally {
                // Streams are closed here on both success and failure; a close error is only
                // logged.
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return filePath;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String filepath) {
            // A failed download goes to onDataLoaded as the time out marker that the screens handle.
            if (filepath == null) {
                try {
                    onDataLoaded("TIME_OUT");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                onLoadFinished();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return download(params);
        }
    }

    /**
     * Runs getContent on a background thread and hands its text to onDataLoaded on the UI thread;
     * a JSONException from onDataLoaded is only logged.
     */
    public class LoadContentTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            return loadContent(params);
        }

        protected String loadContent(Void... parms) {
            Log.v("RegisterTask", "registing");
            String content = getContent();
            return content;
        }

        @Override
        protected void onPostExecute(String result) {
            onContentLoaded(result);
        }

        protected void onContentLoaded(String result) {
            try {
                onDataLoaded(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public enum TIPTYPE {
        TOAST, ALERT
    }

    public enum ACTIONTYPE {
        DELETE, SEARCH, PULLREFRESH, DEFAULT
    }

    /**
     * Builds the horizontal download dialog without showing it; DownloadTask's onPreExecute shows
     * it. A null or empty text falls back to the default downloading message.
     */
    public void showProgress(String text) {
        String message = "正在下载...";
        if (text != null && !"".equals(text)) {
            message = text;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setButton("取消", new CancelClickListener(this));
    }

    /**
     * Reports through dataManager only when data is available; offline actions are dropped, not
     * queued.
     */
    public void addUserAction(String modelName, Integer componentId) {
        if (isNetworkEnabled()) {
            dataManager.reportAction(modelName, componentId);
        }
    }

    /**
     * Same gate as addUserAction, but through dataManager's reportActionWithUser.
     */
    public void logUserAction(String modelName, Integer componentId) {
        if (isNetworkEnabled()) {
            dataManager.reportActionWithUser(modelName, componentId);
        }
    }

    /**
     * Subclass hook, called on the UI thread with LoadContentTask's text or with TIME_OUT after a
     * failed DownloadTask; empty here.
     */
    public void onDataLoaded(String reply) throws JSONException {

    }


    public boolean isWifiConnected() {
        return networkManager.isWifiConnected();
    }


    /**
     * Hands parsing of the reply into data and adapter to tipManager with the current tipType, and
     * returns tipManager's int result.
     */
    public int loadPagedList(String reply, List<JSONObject> data, BaseAdapter adapter, String key) throws JSONException {
        return tipManager.parseList(reply, data, adapter, key, tipType);
    }

    public Boolean handleResult(String reply, String successText, String failText) throws JSONException {
        return tipManager.handleResult(reply, successText, failText, tipType);
    }

    public void setupPullToRefresh(PullToRefreshListView pullToRefreshListView) {
        refreshManager.setupRefreshLabels(pullToRefreshListView);
    }


    /**
     * The helpers and user are set before initViews, initData and initListeners, so those hooks
     * can use them; calling the hooks earlier would find these fields null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileUrl = this.getResources().getString(R.string.file_url);
        prefName = "userInfo";
        userPrefs = this.getSharedPreferences(prefName, MODE_PRIVATE);
        user = CompanyPrefsStore.loadUser(userPrefs);
        this.networkManager = NetworkHelper.create(this);
        this.dataManager = UserManager.create(this);
        this.bitmapManager = ImageLoaderHelper.create(this);
        this.tipManager = ResponseHandler.create(this);
        this.refreshManager = PullRefreshHelper.create(this);
        this.imageCache = DiskCache.getInstance(this);
        this.dataManager.loadUserFrom(this.userPrefs);
        this.bitmapManager.setImageCache(this.imageCache);
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ImageLoader.getInstance is the library-wide singleton, so destroying any screen clears
        // the memory and disc image caches for every screen.
        clearImageCache();
    }


    public void showTip(String message) {
        tipManager.showAlert(message);
    }


    public void showTipById(int messageId) {
        tipManager.showToastRes(messageId);
    }


    public void showToast(String message) {
        tipManager.showToast(message);
    }


    /**
     * Unlike showProgress, this sets a title and shows the dialog at once, and cancel finishes the
     * activity passed in, which need not be this one.
     */
    public void showDownloadDialog(BaseActivity activity, String title, String message) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(title);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.setButton("取消", new CancelClickListener(activity));
        progressDialog.show();
    }


    /**
     * Spinner dialog in its own loadingDialog field, so it can exist beside progressDialog; cancel
     * finishes the given activity when it is not null.
     */
    public void showLoadingDialog(String title, String message, final BaseActivity activity) {
        loadingDialog = new ProgressDialog(this);
        loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loadingDialog.setTitle(title);
        loadingDialog.setMessage(message);
        loadingDialog.setIndeterminate(false);
        loadingDialog.setCancelable(false);
        loadingDialog.setButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (activity != null) activity.finish();
                showToast("已取消加载");
            }
        });
        loadingDialog.show();
    }


    /**
     * Cancels each dialog only if it exists and is showing, so it can be called when neither was
     * opened.
     */
    public void dismissDialogs() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.cancel();
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
        }
    }

    /**
     * Default content for LoadContentTask; subclasses override it to fetch data, and it runs on a
     * background thread.
     */
    protected String getContent() {
        return "";
    }

    /**
     * Hook called after DownloadTask finishes without an exception; empty here.
     */
    public void onLoadFinished() {

    }

    public Boolean isNetworkEnabled() {
        return networkManager.isDataAvailable();
    }

    public User loadUser() {
        return this.dataManager.autoLogin();
    }

    /**
     * Rounds dips times screen density to the nearest pixel: at density 1.5, 15 dips gives 22.5
     * plus 0.5, so 23.
     */
    public int dpToPx(float dips) {
        return (int) (getResources().getDisplayMetrics().density * dips + 0.5f);
    }


    public void clearBitmapCache() {
        bitmapManager.release();
    }

    public Bitmap getBitmap(String path) {
        return bitmapManager.getBitmap(path);
    }

    /**
     * Initializes the ImageLoader singleton with the default configuration on first use; both
     * branches then empty its memory and disc caches.
     */
    public void clearImageCache() {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
        } else {
            imageLoader.clearMemoryCache();
            imageLoader.clearDiscCache();
        }
    }

    public void deleteLocalData() {
        if (tipManager != null) {
            tipManager.deleteLocalData();
        }
    }

    /**
     * Initializes ImageLoader the same lazy way, then lets it load url into imageView.
     */
    public void displayImage(String url, ImageView imageView) {
        if (imageLoader == null) {
            imageLoader = ImageLoader.getInstance();
            imageLoader.init(ImageLoaderConfiguration.createDefault(this));
        }
        imageLoader.displayImage(url, imageView);
    }

    /**
     * Ends in a slash so a bare file name can be appended directly, as DownloadTask does.
     */
    public String getFilesPath() {
        return getApplicationContext().getFilesDir().getAbsolutePath() + "/";
    }

    /**
     * Runs chmod as a separate process without waiting for it, so the mode may not be set yet on
     * return; only a failure to start the process is caught.
     */
    public void changeFileMode(String mode, String path) {
        try {
            String command = "chmod " + mode + " " + path;
            Runtime runtime = Runtime.getRuntime();
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getResString(int id) {
        return this.getResources().getString(id);
    }


    private float downX, downY;
    private float moveX, moveY;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        trackVelocity(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //当手指按下的时候
                downX = ev.getRawX();
                downY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                //在移动的时候
                moveX = ev.getRawX();
                moveY = ev.getRawY();
                int distanceX = (int) (moveX - downX);
                int distanceY = (int) (moveY - downY);
                int yVelocityAbs = getYVelocity();
                // 向右滑动关闭当前页面
                if (distanceX > 300 && distanceY < 100 && distanceY > -100 && yVelocityAbs < 2000){
                    // The listed screens never close this way; the comparison is exact, so their
                    // subclasses are not excluded.
                    if (this.getClass() != PDFViewActivity.class
                            && this.getClass() != ProductMultiCompareActivity.class
                            && this.getClass() != BreedingHouseDetailActivity.class
                            && this.getClass() != FarmMapActivity.class
                            && this.getClass() != AlarmActivity.class
                            && this.getClass() != FarmFileWeightActivity.class
                            && this.getClass() != FarmFileWaterActivity.class
                            && this.getClass() != FarmFileUserActivity.class
                            && this.getClass() != FarmFileEnvirentActivity.class) {
                        // The caller receives RESULT_OK with loginResult set to CLOSE.
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putString("loginResult", "CLOSE");
                        intent.putExtras(bundle);
                        BaseActivity.this.setResult(RESULT_OK, intent);
                        BaseActivity.this.finish();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                //当手指离开的时候
                recycleVelocityTracker();
                break;
        }
        // The event always continues to the views, whether or not the screen closed.
        return super.dispatchTouchEvent(ev);
    }

    private VelocityTracker velocityTracker;

    /**
     * Obtains a tracker lazily per gesture; recycleVelocityTracker releases it on ACTION_UP and
     * clears the field so the next gesture starts fresh.
     */
    private void trackVelocity(MotionEvent motionEvent) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(motionEvent);
    }

    private void recycleVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * Units of 1000 give pixels per second; the sign is dropped so up and down movement count
     * alike.
     */
    private int getYVelocity() {
        final int speed = 1000;
        velocityTracker.computeCurrentVelocity(speed);
        return Math.abs((int) velocityTracker.getYVelocity());
    }
}
