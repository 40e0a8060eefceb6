/*
 * Base activity that puts the layout set by setContentView into a DrawerLayout with a menu at the
 * start edge, checks the app version on create, and downloads files behind a horizontal progress
 * dialog. The calls must come in this order: setContentView, then setBehindContentView, then
 * initSlidingMenu, because each reads the views the previous one placed. The version reply reaches
 * onDataLoaded, which hands it to handleVersionResponse; that method is left empty here for
 * subclasses. A DownloadTask needs initProgressDialog to run first, because the task shows and
 * updates progressDialog. On success it calls performPendingUpdate. On failure it sends "TIME_OUT"
 * through onDataLoaded, so handleVersionResponse must accept that text as well.
 */
package com.zenritor.bigdata.android.app.sidemenu;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.base.BaseFragmentActivity;
import com.zenritor.bigdata.android.model.entity.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

import unnamed.AesCrypto;
import unnamed.RequestTask;
import unnamed.StringUtils;

/**
 * 带侧边菜单的FragmentActivity：菜单（behind view）放在内容后面，由DrawerLayout承载
 */
public class SlidingFragmentActivity extends BaseFragmentActivity {

    public User loginUser;
    /**
     * The running download, if any. The caller sets it so the dialog's cancel button can stop it.
     */
    public AsyncTask downloadTask;
    public ProgressDialog progressDialog;

    /**
     * Null until setBehindContentView runs.
     */
    private SideMenu sideMenu;
    /**
     * Null when the content layout has no tv_bar_title; setTitleBar then skips the text.
     */
    private TextView titleBar;

    /**
     * 侧边菜单
     */
    public static class SideMenu extends DrawerLayout {

        public SideMenu(Context context) {
            super(context);
        }

        /**
         * Opens or closes the start-edge menu depending on whether it is open now.
         */
        public void toggle() {
            if (isDrawerOpen(GravityCompat.START)) {
                close();
            } else {
                show();
            }
        }

        public void show() {
            openDrawer(GravityCompat.START);
        }

        public void close() {
            closeDrawer(GravityCompat.START);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation of the activity, including re-creation after a configuration
        // change such as rotation.
        checkAppVersion();
    }

    /**
     * 把已设置的内容放进侧边菜单容器，菜单布局放在其后（须在setContentView之后调用）
     */
    public void setBehindContentView(int layoutResId) {
        ViewGroup contentParent = (ViewGroup) findViewById(android.R.id.content);
        // Child 0 is the view given to setContentView, which is why setContentView has to come
        // first.
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);
        // the activity's own title bar (before any fragment's page is attached): a tab page keeps its own title
        titleBar = (TextView) content.findViewById(R.id.tv_bar_title);
        sideMenu = new SideMenu(this);
        // DrawerLayout treats its first child as the main content and any child with a gravity as
        // a drawer, so the content must be added before the menu.
        sideMenu.addView(content, new DrawerLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Inflating against sideMenu without attaching gives the menu DrawerLayout.LayoutParams
        // built from its XML, which the cast below relies on.
        View behind = getLayoutInflater().inflate(layoutResId, sideMenu, false);
        DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) behind.getLayoutParams();
        lp.gravity = GravityCompat.START;
        sideMenu.addView(behind, lp);
        contentParent.addView(sideMenu);
    }

    public SideMenu getSideMenu() {
        return sideMenu;
    }

    /**
     * 菜单宽度为屏幕的4/5，内容区加半透明遮罩
     */
    public void initSlidingMenu() {
        // Child 1 is the menu view added by setBehindContentView. Example: a screen 1080 px wide
        // gives a menu 864 px wide.
        View behind = sideMenu.getChildAt(1);
        behind.getLayoutParams().width = getResources().getDisplayMetrics().widthPixels * 4 / 5;
        behind.requestLayout();
        // Semi-transparent black drawn over the content while the menu is open.
        sideMenu.setScrimColor(0x66000000);
    }

    public void setTitleBar(String title, Integer iconRes) {
        if (titleBar != null) {
            titleBar.setText(title);
        }
        // A null icon leaves the nav icon as it is; a non-null one needs an iv_nav view in the
        // layout.
        if (iconRes != null) {
            ((ImageView) findViewById(R.id.iv_nav)).setImageResource(iconRes);
        }
    }

    public void initProgressDialog(String title, String message) {
        progressDialog = new ProgressDialog(this);
        // The horizontal style with a max of 100 matches the percentages DownloadTask publishes.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        // Back presses and outside taps do not close it, so during a download the cancel button is
        // the only way out.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                if (downloadTask != null) {
                    // cancel(true) may interrupt the worker. A cancelled AsyncTask skips
                    // onPostExecute, so neither performPendingUpdate nor the TIME_OUT path runs.
                    downloadTask.cancel(true);
                    showToast("已取消下载");
                }
            }
        });
    }

    public void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public String getStringById(int id) {
        return getResources().getString(id);
    }

    /**
     * 下载目录：应用私有files目录（DownloadTask不存文件时写到这里）
     */
    public String getDownloadDir() {
        return getFilesDir().getAbsolutePath();
    }

    /**
     * 检测软件版本（kind=0），结果交给 onDataLoaded
     */
    protected void checkAppVersion() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("kind", "0");
        // The URL is the two string resources joined with no separator.
        new RequestTask(this, params, getStringById(R.string.server_url) + getStringById(R.string.app_version_info)).send();
    }

    /**
     * Every reply reaches handleVersionResponse, including the TIME_OUT marker from a failed
     * download.
     */
    public void onDataLoaded(String response) throws JSONException {
        handleVersionResponse(response);
    }

    public void handleVersionResponse(String response) throws JSONException {
    }

    /**
     * 下载完成后的处理，由子类实现
     */
    protected void performPendingUpdate() {
    }

    /**
     * 下载文件：POST url?pa=AES(参数)；saveToFile为false时存入应用私有目录（他人可读）
     */
    public class DownloadTask extends AsyncTask<Void, Integer, String> {
        private Map<String, String> params;
        private String url;
        private String filePath;
        /**
         * True means filePath is a full path; false means it is a plain name inside the app's
         * files directory.
         */
        private Boolean saveToFile = true;

        public DownloadTask(Map params, String url, String filePath) {
            this.params = params;
            this.url = url;
            this.filePath = filePath;
        }

        public DownloadTask(Map params, String url, String filePath, Boolean saveToFile) {
            this(params, url, filePath);
            this.saveToFile = saveToFile;
        }

        @Override
        protected void onPreExecute() {
            // Needs progressDialog to have been built by initProgressDialog before execute is
            // called.
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            InputStream is = null;
            OutputStream os = null;
            try {
                // The query parameters are joined, AES-encrypted and sent as the single pa query
                // value; the POST carries no body.
                String pa = AesCrypto.getInstance().encrypt(StringUtils.buildQuery(params));
                HttpURLConnection conn = (HttpURLConnection) new URL(url + "?pa=" + pa).openConnection();
                // Asking for an unencoded body keeps Content-Length equal to the bytes read, so
                // the percentage below stays right.
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestMethod("POST");
                conn.setConnectTimeout(5000);
                // This is -1 when the server sends no length, and progress is then never
                // published.
                long fileSize = conn.getContentLength();
                is = conn.getInputStream();
                File file = saveToFile ? new File(filePath) : new File(getFilesDir(), filePath);
                if (saveToFile) {
                    file.getParentFile().mkdirs();
                    os = new FileOutputStream(file);
                } else {
                    // openFileOutput takes a bare name, so filePath must contain no path
                    // separators here.
                    os = openFileOutput(filePath, MODE_PRIVATE);
                }
                long current = 0;
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                    current += len;
                    if (fileSize > 0) {
                        // Example: 1024 of 2048 bytes read gives 50. The product is computed as a
                        // long, so large files do not overflow before the division.
                        publishProgress((int) (current * 100 / fileSize));
                    }
                }
                os.flush();
                if (!saveToFile) {
                    // setReadable(true, false) grants read access to every user, not only the
                    // owner.
                    file.setReadable(true, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A download that failed is no file to use.
                return null;
            } finally {
                try {
                    if (os != null) {
                        // The output is closed before the input. A close error is only printed and
                        // does not change the result.
                        os.close();
                    }
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returns filePath exactly as given, which is a bare name when saveToFile is false.
            return filePath;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // A failed download goes to onDataLoaded as the time out marker, not to the update.
            if (result == null) {
                dismissProgressDialog();
                try {
                    onDataLoaded("TIME_OUT");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                performPendingUpdate();
            }
        }
    }
}
