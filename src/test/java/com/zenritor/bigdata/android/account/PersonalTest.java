/*
 * Drives the personal-centre screens under Robolectric against StubServer, checking both what the
 * views show and what ends up in the server database or the userInfo preferences. Each test opens
 * or logs into a screen, clicks, taps or drags through it, and then hands each recorded start
 * intent to the next activity itself, because Robolectric records started activities instead of
 * launching them. personal waits for the serial AsyncTask queue to drain before it switches tabs.
 * tap and drag build raw touch sequences wherever the real touch path matters. Where real time
 * must pass, for a pending reply or a read time-out, the test thread sleeps.
 */
package com.zenritor.bigdata.android.account;

import static com.zenritor.bigdata.android.account.AccountTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ListView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.*;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import stubserver.StubServer;

/** Personal centre, personal info and duty, suggestions, about and contact. */
public class PersonalTest extends ServerTest {

    /** Shows the personal tab once the requests sent so far (AsyncTask's serial queue) have answered. */
    static View personal(IndexActivity index) throws Exception {
        // A one-slot array lets the lambda set a flag that a plain local variable could not be
        // assigned from.
        boolean[] done = {false};
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were submitted, so this
        // marker runs only after every AsyncTask queued before it has finished its background
        // part.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        waitFor(() -> done[0]);
        click(index, R.id.ll_bar_tab_personal);
        // The condition is already true, so this call only gives waitFor its own pass before the
        // lookup; the tab switch must have added the fragment by then.
        waitFor(() -> true);
        // findFragmentByTag returns null if the Personal fragment is not attached yet, and getView
        // would then throw NullPointerException.
        return index.getSupportFragmentManager().findFragmentByTag("Personal").getView();
    }

    /**
     * Sends three events straight to v: down at (x0, y0) at 0 ms, one move to (x1, y1) at 10 ms,
     * and up there at 20 ms. The single large move step is what a swipe or pull detector sees. No
     * window hit-testing takes place.
     */
    static void drag(View v, int x0, int y0, int x1, int y1) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    /**
     * Checks the greeting for the logged-in user, then follows the binding-sensor entry and checks
     * the page URL carries userId=1 and the WebView cache mode.
     */
    @Test
    public void greetingAndBindingSensorPage() throws Exception {
        IndexActivity index = index("test", "123456");
        View page = personal(index);
        assertEquals("您好，张三", text(index, R.id.tv_personal_center_welcome));
        page.findViewById(R.id.rl_personal_center_binding_sensor).performClick();
        // getNextStartedActivity removes the recorded intent, so a second call would not return
        // this one again.
        Intent next = shadowOf(index).getNextStartedActivity();
        WebView web = (WebView) open(PersonalBindingSensorActivity.class, next).findViewById(R.id.wv_senser);
        assertEquals("http://127.0.0.1:28080/farm/android/report/bindingSensor?userId=1", shadowOf(web).getLastLoadedUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode()); // a cached page only while fresh
    }

    /** Scrolls the view into sight and taps its centre through the window, as a finger would. */
    static void tap(Activity a, View v) {
        // With immediate set to true, the ancestors scroll v fully into sight at once, and
        // frame(a) lets that layout settle before any position is read.
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        frame(a);
        int[] xy = new int[2];
        // Window coordinates match the decor view's coordinate space, so the centre can be
        // dispatched to root as is. For example, a 200×80 view at (40, 600) is tapped at (140,
        // 640).
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f;
        float y = xy[1] + v.getHeight() / 2f;
        // Dispatching to the decor view runs the real hit-testing, so a view lying on top of v
        // would receive the tap instead.
        View root = a.getWindow().getDecorView();
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // View posts its click on ACTION_UP instead of calling it directly, so idling the main
        // looper runs the click and anything it schedules, such as a dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noAuthorityShowsServerMessageThenLogout() throws Exception {
        // Logs in as a user without the sensor right, so the binding entry must answer with the
        // server's refusal message.
        Intent toIndex = login("lisi", "654321");
        // System.err is swapped for a buffer while the index opens, so any printed stack trace can
        // be asserted on. The finally block restores it even if opening throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        IndexActivity index;
        View page;
        try {
            index = open(IndexActivity.class, toIndex);
            page = personal(index);
        } finally {
            System.setErr(err);
        }
        // The captured text is passed as the failure message, so a failing run shows the trace
        // itself.
        assertFalse(printed.toString(), printed.toString().contains("Exception"));
        page.findViewById(R.id.rl_personal_center_binding_sensor).performClick();
        assertEquals("您没有绑定传感器的权限", toast());
        // tap is used rather than performClick, so the button is reached through window dispatch
        // after being scrolled into view.
        tap(index, page.findViewById(R.id.btn_personal_center_logout));
        confirm("确认退出登录吗？");
        // The read defaults to true, so this passes only when login was actually written as false,
        // not when the key is missing.
        assertFalse(index.getSharedPreferences("userInfo", 0).getBoolean("login", true));
        assertEquals(LoginActivity.class.getName(), started(index));
        assertTrue(index.isFinishing());
    }

    @Test
    public void refusedReLoginClearsTheUserAfterThePageIsGone() throws Exception {
        IndexActivity index = index("test", "123456");
        View page = personal(index);
        // Changing the password on the server makes the next background re-login fail.
        StubServer.get().db().execSQL("UPDATE App_User SET password = 'changed' WHERE userId = 1");
        page.findViewById(R.id.iv_nav).performClick(); // the background re-login
        // This is the same queue marker as in personal, but it is polled with Thread.sleep, which
        // does not run the main looper, so the re-login result stays undelivered.
        boolean[] done = {false};
        AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
        while (!done[0]) {
            Thread.sleep(20); // the re-login has its answer; the main looper has not run it yet
        }
        // commitNow removes the fragment synchronously, so it is gone before the pending result is
        // handed to the main looper.
        index.getSupportFragmentManager().beginTransaction().remove(index.getSupportFragmentManager()
                .findFragmentByTag("Personal")).commitNow();
        // The refused re-login must still clear the saved password, even though the page that
        // started it no longer exists.
        waitFor(() -> "".equals(index.getSharedPreferences("userInfo", 0).getString("password", "")));
    }

    @Test
    public void personalInfoDutyChangeIsSaved() throws Exception {
        IndexActivity index = index("test", "123456");
        // Opens personal info from the personal tab, then reads its username and phone before
        // testing the duty picker twice.
        personal(index).findViewById(R.id.rl_personal_center_info).performClick();
        PersonalInfoActivity info = open(PersonalInfoActivity.class, shadowOf(index).getNextStartedActivity());
        assertEquals("test", text(info, R.id.tv_personal_info_username));
        assertEquals("13800000001", text(info, R.id.tv_personal_info_phone));
        click(info, R.id.rl_personal_info_duty);
        IntentForResult toDuty = shadowOf(info).getNextStartedActivityForResult();
        PersonalDutyListActivity swiped = open(PersonalDutyListActivity.class, toDuty.intent);
        // A horizontal drag across the whole window, from x 10 to x 400 at y 200, must close the
        // duty list without a choice being made.
        drag(swiped.getWindow().getDecorView(), 10, 200, 400, 200);
        assertTrue(swiped.isFinishing());
        // The swiped list's result is handed back as RESULT_OK. The read below defaults to 0, so
        // the duty key must have been written as -123.
        shadowOf(info).receiveResult(toDuty.intent, Activity.RESULT_OK, shadowOf(swiped).getResultIntent());
        assertEquals(-123, info.getSharedPreferences("userInfo", 0).getInt("duty", 0));
        // A fresh duty list is opened with the same intent; the test waits for five entries before
        // picking one.
        PersonalDutyListActivity duty = open(PersonalDutyListActivity.class, toDuty.intent);
        ListView list = (ListView) duty.findViewById(R.id.lv_personal_duty_list);
        waitFor(() -> list.getCount() == 5);
        // Position 2 must lead to the label 饲养人员 and a server duty of 3, so the list position and
        // the stored duty value differ.
        shadowOf(list).performItemClick(2);
        shadowOf(info).receiveResult(toDuty.intent, Activity.RESULT_OK, shadowOf(duty).getResultIntent());
        waitFor(() -> "饲养人员".equals(text(info, R.id.tv_personal_info_duty)));
        assertEquals("个人信息修改成功", toast());
        assertEquals("3", query("SELECT duty FROM App_User WHERE userId = 1"));
    }

    @Test
    public void suggestionOfferIsStored() throws Exception {
        login("test", "123456");
        SuggestionActivity offer = open(SuggestionActivity.class, null);
        // Three characters, below the 6-character minimum that the toast names.
        type(offer, R.id.et_suggestion_input, "太短了");
        click(offer, R.id.btn_suggestion_submit);
        assertEquals("意见内容不能少于6个字", toast());
        type(offer, R.id.et_suggestion_input, "希望首页能显示天气情况。");
        click(offer, R.id.btn_suggestion_submit);
        // Waiting for the activity to finish lets the submit reach the server before the table is
        // read.
        waitFor(offer::isFinishing);
        // Ordering by id descending puts the row just inserted first, joined as userId:text.
        assertEquals("1:希望首页能显示天气情况。", query("SELECT userId || ':' || suggestion FROM App_Suggestion ORDER BY id DESC"));
    }

    @Test
    public void suggestionListPagesAndOpensDetailWithReply() throws Exception {
        // The recursive CTE counts i from 1 to 20 and inserts 20 suggestions for user 1. Because
        // the label then reads 23, three suggestions already existed.
        StubServer.get().db().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 20)"
                + " INSERT INTO App_Suggestion (userId, suggestion, suggestionDate) SELECT 1, '旧意见' || i, '2023-01-01T08:00:00' FROM n");
        login("test", "123456");
        SuggestionListActivity list = open(SuggestionListActivity.class, null);
        PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.lv_suggestion_list);
        ListView rows = pull.getRefreshableView(); // rows + header + footer
        // 22 is the first page of 20 rows, plus the header and the footer.
        waitFor(() -> rows.getCount() == 22);
        assertEquals("一共反馈了23条意见或建议", text(list, R.id.tv_suggestion_count));
        // Selecting row 20 and waiting until the list can no longer scroll down puts it at its
        // end, where an upward drag asks for the next page.
        rows.setSelection(20);
        waitFor(() -> frame(list) && !rows.canScrollVertically(1));
        // An upward drag of 200 px from y 400. Afterwards 25 is all 23 suggestions plus the header
        // and the footer.
        drag(pull, 100, 400, 100, 200);
        waitFor(() -> rows.getCount() == 25);
        // Index 0 is unused because position 0 is the header. Rows 1 and 2 are expected to show a
        // reply text and the no-reply placeholder.
        String[] replies = {"", "已记录，我们会评估后台下载方案。", "暂无回复..."};
        for (int i = 1; i <= 2; i++) {
            shadowOf(rows).performItemClick(i);
            SuggestionDetailActivity detail = open(SuggestionDetailActivity.class, shadowOf(list).getNextStartedActivity());
            // The test waits until the user's own text is filled in, which means the detail
            // request has answered, before it reads the reply.
            waitFor(() -> !"".equals(text(detail, R.id.tv_suggestion_detail_mine_content)));
            assertEquals(replies[i], text(detail, R.id.tv_suggestion_detail_reply_content));
        }
    }

    @Test
    public void suggestionPullThatTimesOutEnds() throws Exception {
        login("test", "123456");
        SuggestionListActivity list = open(SuggestionListActivity.class, null);
        PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.lv_suggestion_list);
        ListView rows = pull.getRefreshableView();
        // 5 is the three seeded suggestions plus the header and the footer.
        waitFor(() -> rows.getCount() == 5);
        // From here on, the search endpoint answers only after 16 s, and the client gives up
        // before that.
        StubServer.get().route("appSuggestion_search", r -> {
            Thread.sleep(16000); // longer than the app's 15 s read time-out
            return null;
        });
        // Position 0 is the pull header. Its first child is the label that must be visible while
        // refreshing and gone once the refresh ends.
        View label = ((ViewGroup) rows.getAdapter().getView(0, null, rows)).getChildAt(0);
        // A downward drag at the top of the list, from y 200 to y 400, starts a refresh.
        drag(pull, 100, 200, 100, 400);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The socket read time-out runs on real time, so the test thread waits out the full 15 s
        // before it looks for the time-out toast.
        Thread.sleep(15000);
        waitFor(() -> list.getString(R.string.string_tip_server_time_out).equals(toast()));
        assertEquals(View.GONE, label.getVisibility());
    }

    @Test
    public void aboutAndContactPages() throws Exception {
        // Opens both pages without logging in. For each, it checks the bar title, and it checks
        // that the back arrow or the back key finishes the activity.
        AboutActivity about = open(AboutActivity.class, null);
        assertEquals(about.getString(R.string.string_sidebar_about), text(about, R.id.tv_bar_title));
        WebView web = (WebView) about.findViewById(R.id.wv_page_about_content);
        // The about page loads inline HTML data rather than a URL, so the last loaded data is
        // searched for the manual's title.
        assertTrue(shadowOf(web).getLastLoadData().data.contains("国产电子元器件产品手册"));
        click(about, R.id.iv_back);
        assertTrue(about.isFinishing());
        ContactActivity contact = open(ContactActivity.class, null);
        assertEquals(contact.getString(R.string.string_sidebar_contact), text(contact, R.id.tv_bar_title));
        contact.onBackPressed();
        assertTrue(contact.isFinishing());
    }
}
