package com.zenritor.bigdata.android.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.LoginActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import stubserver.StubServer;

/** Farm-side tests: log in as test/123456 (userId 1, follows farms 1-4) and helpers to read the screens. */
public abstract class FarmLogin extends ServerTest {
    static final String SRV = "http://127.0.0.1:28080/farm/";


    /** Logs in through LoginActivity and opens the IndexActivity it starts. */
    static IndexActivity login() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_username_input)).setText("test");
        ((EditText) login.findViewById(R.id.et_login_password_input)).setText("123456");
        login.findViewById(R.id.btn_login_login).performClick();
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        ShadowToast.reset();
        return Robolectric.buildActivity(IndexActivity.class, next[0]).setup().get();
    }

    /** Drags the list down at its top or up at its bottom past the threshold, releases; returns the label row. */
    static View drag(PullToRefreshListView list, boolean down) {
        ListView lv = list.getRefreshableView();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays out new rows
        for (int i = 0; i < 200 && lv.canScrollVertically(down ? -1 : 1); i++) {
            lv.scrollListBy(down ? -500 : 500);
        }
        long t = SystemClock.uptimeMillis();
        float y = down ? 600 : 0;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, y, 0));
        ListAdapter all = lv.getAdapter();
        return ((ViewGroup) all.getView(down ? 0 : all.getCount() - 1, null, lv)).getChildAt(0);
    }

    /** A pull that loads: the label shows until the screen ends the refresh. */
    static void pull(PullToRefreshListView list, boolean down) throws Exception {
        View label = drag(list, down);
        assertEquals(View.VISIBLE, label.getVisibility());
        waitFor(() -> label.getVisibility() == View.GONE);
    }

    static ListAdapter rows(PullToRefreshListView list) {
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    /** One key of every row, joined by ",". */
    static String column(ListAdapter rows, String key) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) {
            b.append(i == 0 ? "" : ",").append(((JSONObject) rows.getItem(i)).getString(key));
        }
        return b.toString();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Checks the page the WebView loaded and that it goes with the login's session cookie. */
    static void assertPage(String url, WebView web) {
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String session = RuntimeEnvironment.getApplication().getSharedPreferences("wens_data", 0).getString("JSESSIONID", "");
        assertEquals("JSESSIONID=" + session, CookieManager.getInstance().getCookie(url));
    }

    /** A resource of another host that the page asks for leaves that host without the session cookie. */
    static void assertOwnHostOnly(WebView web) {
        String other = "http://example.com/a.js";
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(other)); // only getUrl is read
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request);
        assertNull(CookieManager.getInstance().getCookie(other));
    }

    /** From now on the stand-in answers the path with this body (a time-out marker or a reply its data can't give). */
    static void answer(String path, String body) {
        StubServer.get().route(path, r -> StubServer.Reply.json(body));
    }

    /** Fetches a page from the server the way the WebView would, with the cookie it holds for the URL. */
    static String fetch(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(url));
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** A row of the stand-in server's database, columns joined by ",". */
    static String db(String sql) {
        try (Cursor c = StubServer.get().db().rawQuery(sql, null)) {
            c.moveToFirst();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                b.append(i == 0 ? "" : ",").append(c.getString(i));
            }
            return b.toString();
        }
    }
}
