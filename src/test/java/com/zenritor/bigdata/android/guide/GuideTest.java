/*
 * Tests GuideActivity's app and offline-data updates, its clearing actions and version history,
 * the app update started from IndexActivity, and DiskCache on its own. Every test runs on a
 * connected Wi-Fi network. The helpers wait for a dialog that is showing and whose message
 * contains a text, then press one of its buttons and idle the main looper so that the work the
 * click posts runs before the next step. The server's App_Release offers a newer app unless a test
 * sets its version to 1.0.
 */
package com.zenritor.bigdata.android.guide;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.GuideActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.NewsListActivity;
import com.zenritor.bigdata.android.app.activity.VersionHistoryActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.CatalogueApi;
import stubserver.StubServer;
import unnamed.DiskCache;
import unnamed.NewsService;
import unnamed.VersionService;

/** Guide page: app and offline-data updates, clears, version history; the app update from IndexActivity. */
public class GuideTest extends ServerTest {

    /**
     * Wi-Fi is the default, so the data download skips the mobile-network question that one test
     * asks for by switching to mobile.
     */
    @Before
    public void wifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static GuideActivity openGuide() {
        return Robolectric.buildActivity(GuideActivity.class).setup().get();
    }

    /**
     * A dialog with no message view gives "", so waitForDialog keeps waiting.
     */
    private static String message(Dialog d) {
        TextView text = d.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    private static void waitForDialog(String text) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message(ShadowDialog.getLatestDialog()).contains(text));
    }

    /**
     * The app shows both platform and support-library AlertDialogs; either kind's button is
     * clicked.
     */
    private static void press(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(button)
                : ((android.support.v7.app.AlertDialog) d).getButton(button)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void newerAppIsDownloadedAndHandedToTheInstaller() throws Exception {
        GuideActivity guide = openGuide();
        waitForDialog("软件版本有更新");
        confirm();
        // peek leaves the intent queued for getNextStartedActivity below.
        waitFor(() -> shadowOf(guide).peekNextStartedActivity() != null);
        Intent install = shadowOf(guide).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The download is saved as bigdata.apk in the app's files folder.
        assertEquals(new File(guide.getFilesDir(), "bigdata.apk"), apk);
        // The saved file must hold the bytes of the APK that StubServer serves.
        assertArrayEquals(Files.readAllBytes(new File("stubs/stubserver/files/app/dmec_app_1.0.1.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void indexOffersTheNewAppAndHandsItToTheInstaller() throws Exception {
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        waitForDialog("软件版本有更新");
        confirm();
        Intent[] install = new Intent[1];
        // Started activities are taken one by one until an ACTION_VIEW one appears, skipping any
        // others.
        waitFor(() -> (install[0] = shadowOf(index).getNextStartedActivity()) != null
                && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals(new File(index.getFilesDir(), "bigdata.apk").length(),
                new File("stubs/stubserver/files/app/dmec_app_1.0.1.apk").length());
    }

    @Test
    public void failedAppDownloadIsToldAsTimeOut() throws Exception {
        GuideActivity guide = openGuide();
        waitForDialog("软件版本有更新");
        // The server stops after the offer has shown, so only the download fails.
        StubServer.stop();
        confirm();
        waitFor(() -> guide.getString(R.string.string_tip_server_time_out).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(guide).getNextStartedActivity());
        // the same from IndexActivity: its progress dialog closes too
        ShadowToast.reset();
        // The server is started again so that IndexActivity's version check can get its offer.
        StubServer.start();
        IndexActivity index = Robolectric.buildActivity(IndexActivity.class).setup().get();
        waitForDialog("软件版本有更新");
        StubServer.stop();
        confirm();
        waitFor(() -> index.getString(R.string.string_tip_server_time_out).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(index).getNextStartedActivity());
        // A failed download must also close IndexActivity's progress dialog.
        assertFalse(index.progressDialog.isShowing());
    }

    /** The cache keeps text as saved and keeps to its limits (here 10 bytes, 2 files) without hanging. */
    @Test
    public void diskCacheKeepsWhatItSavesWithinItsLimits() throws Exception {
        // The app's default cache, and a small one with a 10-byte and 2-file limit.
        DiskCache cache = DiskCache.getInstance(RuntimeEnvironment.getApplication());
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "small");
        DiskCache small = DiskCache.getInstance(dir, 10, 2);
        Thread.sleep(200); // each cache first counts its folder in the background
        String[] got = new String[3];
        // The saves run on their own thread so that a hang shows up as a join time-out; daemon, so
        // a hung thread can't keep the JVM alive.
        Thread saves = new Thread(() -> {
            cache.saveString("text", "a\nb");
            cache.saveString("plain", "1234567890123-a b");
            got[0] = cache.getString("text") + "|" + cache.getString("plain");
            small.saveString("a", "123456");
            // Saving the same key again replaces it: 6 bytes, not 12.
            small.saveString("a", "123456");
            small.remove("a");
            small.saveString("b", "123456");
            // b (6 bytes) plus c (4 bytes) is 10, exactly the limit, so b stays.
            small.saveString("c", "1234");
            got[1] = small.getString("b");
            small.clear();
            small.getString("d"); // misses
            small.getString("e");
            small.saveString("d", "1");
            small.saveString("e", "1");
            got[2] = small.getString("d") + "|" + small.getString("e");
            small.getString("f");
            // Three files are over the 2-file limit, so one is evicted: kept counts 2.
            small.saveString("f", "1"); // one of the three goes: the cache holds 2 files
            int kept = 0;
            for (String key : new String[]{"d", "e", "f"}) {
                kept += small.getString(key) == null ? 0 : 1;
                new File(dir, "" + key.hashCode()).delete(); // the system may clear an app's cache files
            }
            got[2] += "|" + kept;
            // 11 bytes is more than the 10-byte limit, and the save must still return.
            small.saveString("g", "12345678901"); // more than the whole cache
        });
        saves.setDaemon(true);
        saves.start();
        saves.join(5000);
        assertFalse("the cache hangs", saves.isAlive());
        // got[0] holds both texts as saved, got[1] is b, and got[2] is "1|1" for d and e plus the
        // kept count 2.
        assertEquals("a\nb|1234567890123-a b,123456,1|1|2", String.join(",", got));
    }

    @Test
    public void sameAppVersionIsReported() throws Exception {
        // A release version of 1.0 is no newer than the app's, so the app reports it is up to
        // date.
        StubServer.get().db().execSQL("UPDATE App_Release SET version = ?", new Object[]{"1.0"});
        GuideActivity guide = openGuide();
        guide.findViewById(R.id.rl_guide_version).performClick();
        waitFor(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void offlineDataIsDownloadedStampedAndRead() throws Exception {
        NewsListActivity before = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        // Before the data package exists, the news list says there is no database.
        assertEquals(before.getString(R.string.string_tip_no_database), ShadowToast.getTextOfLatestToast());
        assertFalse(new File("/data/data/com.zenritor.bigdata.android/databases/dmec.db").exists());
        GuideActivity guide = openGuide();
        waitForDialog("软件版本有更新");
        // The app update offer is closed so that the data dialog can be waited for.
        ShadowDialog.getLatestDialog().dismiss();
        guide.findViewById(R.id.rl_guide_database).performClick();
        waitForDialog("离线数据包有更新");
        // On a mobile network, confirming the download first asks whether to go on without Wi-Fi.
        shadowOf(guide.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        confirm();
        waitForDialog("当前不是WIFI网络");
        confirm();
        waitFor(() -> "更新完成，当前数据包版本：1.0".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File("/data/data/com.zenritor.bigdata.android/databases/dmec.db").exists());
        // After the download no .downloading file is left, only dmec.db.
        assertFalse(new File("/data/data/com.zenritor.bigdata.android/databases/dmec.db.downloading").exists());
        assertEquals("1.0", new VersionService(guide).getVersion());
        // A second check finds the stored version 1.0 current.
        guide.findViewById(R.id.rl_guide_database).performClick();
        waitFor(() -> "离线数据包已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new NewsService(guide).listNews().isEmpty());
        NewsListActivity after = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        // The list adds a header and a footer, so 15 news rows.
        assertEquals(15, ((PullToRefreshListView) after.findViewById(R.id.lv_news_list)).getRefreshableView().getCount() - 2);
    }

    @Test
    public void clearsAskFirstAndHistoryOpens() throws Exception {
        File db = new File("/data/data/com.zenritor.bigdata.android/databases/dmec.db");
        db.getParentFile().mkdirs();
        // A data package is copied in so that the clear has a file to delete.
        Files.copy(CatalogueApi.dmecDb(StubServer.get()).toPath(), db.toPath());
        GuideActivity guide = openGuide();
        waitForDialog("软件版本有更新");
        ShadowDialog.getLatestDialog().dismiss();
        guide.findViewById(R.id.rl_guide_database_clear).performClick();
        waitForDialog("确定清除离线数据包？");
        // Cancelling leaves the package in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(db.exists());
        guide.findViewById(R.id.rl_guide_database_clear).performClick();
        waitForDialog("确定清除离线数据包？");
        confirm();
        assertFalse(db.exists());
        assertEquals("离线数据已清除", ShadowToast.getTextOfLatestToast());

        // A cached entry shows whether the cache clear took effect.
        DiskCache.getInstance(guide).saveString("cached", "value");
        guide.findViewById(R.id.rl_guide_cache_clear).performClick();
        waitForDialog("确定清除缓存？");
        confirm();
        assertNull(DiskCache.getInstance(guide).getString("cached"));
        assertEquals("缓存已清除", ShadowToast.getTextOfLatestToast());

        guide.findViewById(R.id.rl_guide_history).performClick();
        Intent history = shadowOf(guide).getNextStartedActivity();
        // The history page is built from the intent the history row started.
        VersionHistoryActivity page = Robolectric.buildActivity(VersionHistoryActivity.class, history).setup().get();
        assertEquals("版本历史", ((TextView) page.findViewById(R.id.tv_bar_title)).getText().toString());
    }

    @Test
    public void newsListSavesItsPicturesAgainAfterTheCacheIsCleared() throws Exception {
        ImageLoader.getInstance().destroy(); // one per JVM: let this app start it on its own cache folder, as a new process does
        GuideActivity guide = openGuide();
        waitForDialog("软件版本有更新");
        ShadowDialog.getLatestDialog().dismiss();
        guide.findViewById(R.id.rl_guide_cache_clear).performClick();
        waitForDialog("确定清除缓存？");
        confirm();
        File db = new File("/data/data/com.zenritor.bigdata.android/databases/dmec.db"); // the data package for the news
        db.getParentFile().mkdirs();
        Files.copy(CatalogueApi.dmecDb(StubServer.get()).toPath(), db.toPath());
        NewsListActivity news = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        String url = news.getString(R.string.file_url) + "news/news_1.png";
        // After the cache clear, the news list must save the picture into DiskCache again; the
        // wait ends once the bitmap is there.
        waitFor(() -> DiskCache.getInstance(news).getBitmap(url) != null);
    }
}
