/*
 * Drives the catalogue home screen and its tab lists under Robolectric against the stub server,
 * covering first loads, first-page caching, pulls that end offline or with the server down, and
 * the banner pager. Tab fragments are hosted alone in a bare FragmentActivity through tab, while
 * HomeFragment goes into IndexActivity's page holder through home. Requests run on AsyncTask's
 * pool while the main looper only moves when a test advances it, so settle waits for the pool to
 * drain and then runs one frame to deliver the replies. Tests cut connectivity or edit the stub
 * server's database before a screen opens.
 */
package com.zenritor.bigdata.android.catalogue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.fragment.HomeClassFragment;
import com.zenritor.bigdata.android.app.fragment.HomeFragment;
import com.zenritor.bigdata.android.app.fragment.HomeNewsFragment;
import com.zenritor.bigdata.android.app.fragment.HomeProductFragment;
import com.zenritor.bigdata.android.app.fragment.HomeTechnologyFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import stubserver.StubServer;

/** The catalogue home page (no navigation reaches it): HomeFragment in its IndexActivity host, its tab pages in a plain activity. */
public class HomeTest extends ServerTest {

    /**
     * Clearing the shadowed active network makes connectivity checks see no network for the rest
     * of the test, so every screen opened afterwards starts offline.
     */
    private static void offline() {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    /**
     * Advances the paused main looper by 100 ms, running every message and delayed runnable due in
     * that window; tests call this one frame before asserting on layout or posted callbacks.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Lets every request sent so far end and its reply be handled (the home page sends its banner request twice). */
    private static void settle() throws Exception {
        // The cast relies on AsyncTask's pool being a ThreadPoolExecutor; an active count of zero
        // means no request task still runs, and only then does the frame below handle the replies
        // they posted, so swapping the two steps could miss a late reply.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        frame();
    }

    private static <F extends Fragment> F host(FragmentActivity a, int holder, F f) {
        // commitNow runs the transaction synchronously, so the fragment's view exists when this
        // returns and callers can use getView at once.
        a.getSupportFragmentManager().beginTransaction().add(holder, f).commitNow();
        return f;
    }

    private static PullToRefreshListView tab(Fragment page) {
        // Each call builds a new, fully set-up activity holding a new fragment, so repeated calls
        // for one page class open it afresh; cachesFirstPage depends on that.
        FragmentActivity a = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Expects the fragment's root view to be a ViewGroup whose first child is the
        // pull-to-refresh list; any other layout fails here with a ClassCastException.
        return (PullToRefreshListView) ((ViewGroup) host(a, android.R.id.content, page).getView()).getChildAt(0);
    }

    private static ListAdapter rows(PullToRefreshListView list) {
        // The refreshable ListView wraps the page's adapter in a HeaderViewListAdapter that adds
        // the pull header and footer; unwrapping leaves only data rows, so a count of 15 means 15
        // items, not 17 entries.
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    private static void touch(View v, int action, float x, float y) {
        // Down and up share one timestamp, so a down followed straight by an up reads as a tap,
        // not a long press.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    /** Drags the list down at its top or up at its end and lets go; returns the label row, shown while it loads. */
    private static View pull(PullToRefreshListView list, boolean up) {
        ListView lv = list.getRefreshableView();
        // The frame lets the list lay out first; with no children canScrollVertically can report
        // false and the loop below would not scroll at all.
        frame();
        // Steps 500 px toward the chosen end until the list can't move, at most 50 steps (25,000
        // px), so a list that keeps growing cannot hang the test.
        for (int i = 0; i < 50 && lv.canScrollVertically(up ? 1 : -1); i++) {
            lv.scrollListBy(up ? 500 : -500);
        }
        touch(list, MotionEvent.ACTION_DOWN, 100, 300);
        // The drag covers 300 px from y=300: to y=0 when pulling up at the end, to y=600 when
        // pulling down at the top.
        touch(list, MotionEvent.ACTION_MOVE, 100, up ? 0 : 600);
        touch(list, MotionEvent.ACTION_UP, 100, up ? 0 : 600);
        ListAdapter all = lv.getAdapter();
        // In the wrapped adapter index 0 is the header and getCount()-1 the footer, so the
        // returned child is the label inside the row that was just pulled.
        return ((ViewGroup) all.getView(up ? all.getCount() - 1 : 0, null, lv)).getChildAt(0);
    }

    private static HomeFragment home(ActivityController<IndexActivity> index) {
        return host(index.get(), R.id.fl_page_index_holder, new HomeFragment());
    }

    /** Whether a loading dialog shown since the from-th dialog still shows. */
    private static boolean loading(int from) {
        // Skipping the first from dialogs ignores any shown before the step under test, such as
        // during the host activity's setup; only a ProgressDialog still showing counts.
        return ShadowDialog.getShownDialogs().stream().skip(from).anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void classPullDownLetsTheListDropItsRows() throws Exception {
        // With the server stopped, the first fragment's request fails; settle lets that failure
        // run its course before the server comes back for the second fragment.
        StubServer.stop();
        tab(new HomeClassFragment()); // its first request finds no server
        settle();
        StubServer.start();
        PullToRefreshListView list = tab(new HomeClassFragment());
        // The second fragment, opened with the server up, must reach eight rows before it is
        // pulled.
        waitFor(() -> rows(list).getCount() == 8);
        frame();
        ListView lv = list.getRefreshableView();
        // Pulling down at the top starts loading the first page again; the tap that follows hits
        // the third visible child while that reload is pending.
        pull(list, false);
        // a tap on a row shown before the pull, while the first page loads again
        touch(lv, MotionEvent.ACTION_DOWN, 10, lv.getChildAt(2).getTop() + 5);
        touch(lv, MotionEvent.ACTION_UP, 10, lv.getChildAt(2).getTop() + 5);
        // The test only ends once the reload has filled the list with eight rows again after the
        // tap.
        waitFor(() -> rows(list).getCount() == 8);
    }

    /** Opens a page three times: a fresh load; the cached page and the next one; the cached page again. */
    private static void cachesFirstPage(Supplier<Fragment> page, int total, boolean pullUp) throws Exception {
        // The first opening has no cached page and must fetch; 15 rows is one first page in these
        // assertions.
        ListAdapter first = rows(tab(page.get()));
        waitFor(() -> first.getCount() == 15);
        PullToRefreshListView second = tab(page.get());
        // The news page only reaches total after a pull up at its end; the product and technology
        // pages reach their totals without one.
        if (pullUp) {
            pull(second, true);
        }
        waitFor(() -> rows(second).getCount() == total);
        // The third instance is read straight after creation with no wait, so its 15 rows have to
        // come from the cached first page, and its first item must match the first fetch's.
        ListAdapter third = rows(tab(page.get()));
        assertEquals(15, third.getCount());
        assertEquals(first.getItem(0).toString(), third.getItem(0).toString());
    }

    @Test
    public void listsCacheTheirFirstPage() throws Exception {
        // Sets the flag on every Main_Info row in the stub server's database before any page
        // opens; the product run then expects 28 rows in all.
        StubServer.get().db().execSQL("update Main_Info set ISNewProduct=1");
        cachesFirstPage(HomeProductFragment::new, 28, false);
        cachesFirstPage(HomeTechnologyFragment::new, 17, false);
        cachesFirstPage(HomeNewsFragment::new, 17, true);
    }

    @Test
    public void offlineWithoutDatabasePullsEndAndKeepTheList() throws Exception {
        Supplier<Fragment>[] pages = new Supplier[] {HomeProductFragment::new, HomeTechnologyFragment::new};
        for (Supplier<Fragment> page : pages) {
            // Each page is opened online first, so the offline openings below have earlier rows to
            // show.
            ListAdapter online = rows(tab(page.get()));
            waitFor(() -> online.getCount() > 0);
        }
        offline();
        for (Supplier<Fragment> page : pages) {
            PullToRefreshListView list = tab(page.get());
            int shown = rows(list).getCount();
            // The label is already GONE straight after each pull, with no frame run, so an offline
            // pull ends at once; the row count must stay as it was before both pulls.
            assertEquals(View.GONE, pull(list, false).getVisibility());
            assertEquals(View.GONE, pull(list, true).getVisibility());
            assertTrue(shown > 0);
            assertEquals(shown, rows(list).getCount());
        }
    }

    @Test
    public void pullsThatReachNoServerEnd() throws Exception {
        Supplier<Fragment>[] pages = new Supplier[] {HomeProductFragment::new, HomeTechnologyFragment::new, HomeNewsFragment::new};
        for (Supplier<Fragment> page : pages) {
            PullToRefreshListView list = tab(page.get());
            waitFor(() -> rows(list).getCount() > 0);
            // The server goes down only after the page has loaded, so only the pull meets no
            // server; it restarts before the next page so that page's first load succeeds.
            StubServer.stop();
            View label = pull(list, false);
            waitFor(() -> label.getVisibility() == View.GONE);
            StubServer.start();
        }
    }

    @Test
    public void homeBannerComesFromTheCacheAndStopsWithItsScreen() throws Exception {
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        // Dialogs already shown by the activity's own setup are counted here and left out of the
        // loading checks.
        int dialogs = ShadowDialog.getShownDialogs().size();
        HomeFragment home = home(index);
        settle();
        assertFalse(loading(dialogs));
        // Detaching and reattaching tears down and rebuilds the fragment's view; the rebuilt view
        // must show no loading dialog either.
        index.get().getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        index.get().getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        frame();
        assertFalse(loading(dialogs));
        ViewPager pictures = home.getView().findViewById(R.id.vp_fragment_home_pic);
        // After the activity is destroyed, ten idle seconds must leave the banner pager on the
        // same page, so no timer keeps turning it.
        index.pause().stop().destroy();
        int at = pictures.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(at, pictures.getCurrentItem());

        offline();
        // Opened offline after the earlier online run, the home page shows its content with the
        // refresh page hidden and three children in the banner's dot row.
        View cached = home(Robolectric.buildActivity(IndexActivity.class).setup()).getView();
        assertEquals(View.VISIBLE, cached.findViewById(R.id.ll_fragment_home_content_page).getVisibility());
        assertEquals(View.GONE, cached.findViewById(R.id.ll_fragment_home_refresh_page).getVisibility());
        assertEquals(3, ((ViewGroup) cached.findViewById(R.id.vg_fragment_home_pic_dot)).getChildCount());
    }

    @Test
    public void homeOfflineRefreshPageKeepsThreeTabs() throws Exception {
        // Offline from the first moment, the home page shows its refresh page with no loading
        // dialog, and a click on it leaves the content pager with three tabs.
        offline();
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        int dialogs = ShadowDialog.getShownDialogs().size();
        View page = home(index).getView();
        View refresh = page.findViewById(R.id.ll_fragment_home_refresh_page);
        assertEquals(View.VISIBLE, refresh.getVisibility());
        assertFalse(loading(dialogs));
        refresh.performClick();
        assertEquals(3, ((ViewPager) page.findViewById(R.id.vp_fragment_home_content)).getAdapter().getCount());
    }

    @Test
    public void homeWithoutNewsShowsItsPlaceholder() throws Exception {
        // No news row is marked for the home page, so a tap on the banner must start no activity.
        StubServer.get().db().execSQL("update App_News set isHomePage = 0");
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        View pictures = home(index).getView().findViewById(R.id.vp_fragment_home_pic);
        settle();
        touch(pictures, MotionEvent.ACTION_DOWN, 100, 50);
        touch(pictures, MotionEvent.ACTION_UP, 100, 50);
        frame();
        assertNull(shadowOf(index.get()).getNextStartedActivity());
    }

    @Test
    public void bannerDragOpensNothingTapOpensTheNews() throws Exception {
        // Only the row with id 1 gets isHomePage set, since the comparison yields 1 there and 0
        // elsewhere.
        StubServer.get().db().execSQL("update App_News set isHomePage = (id = 1)");
        // This first online home page fills the cache that the offline screen below reads its
        // banner from.
        home(Robolectric.buildActivity(IndexActivity.class).setup());
        settle();
        offline(); // the banner comes from the cache alone: no late reply turns it
        ActivityController<IndexActivity> index = Robolectric.buildActivity(IndexActivity.class).setup();
        View page = home(index).getView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the banner's first scroll ends
        // Clears the activities recorded so far, so the assertions below see only what the drag
        // and the tap start.
        shadowOf(index.get()).clearNextStartedActivities();
        View pictures = page.findViewById(R.id.vp_fragment_home_pic);
        // A drag from x=250 to x=20, 230 px sideways, turns the pager and must not open the news.
        touch(pictures, MotionEvent.ACTION_DOWN, 250, 50);
        touch(pictures, MotionEvent.ACTION_MOVE, 20, 50);
        touch(pictures, MotionEvent.ACTION_UP, 20, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the pager settles
        assertNull(shadowOf(index.get()).getNextStartedActivity());
        // A still tap at x=100 opens the news detail for the only home-page row, passing "1" as
        // its id extra.
        touch(pictures, MotionEvent.ACTION_DOWN, 100, 50);
        touch(pictures, MotionEvent.ACTION_UP, 100, 50);
        frame();
        assertEquals("1", shadowOf(index.get()).getNextStartedActivity().getStringExtra("id"));
    }
}
