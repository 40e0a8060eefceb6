package com.zenritor.bigdata.android.account;

import static com.zenritor.bigdata.android.account.LoginTest.text;
import static com.zenritor.bigdata.android.account.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.SuggestionActivity;
import com.zenritor.bigdata.android.app.activity.SuggestionDetailActivity;
import com.zenritor.bigdata.android.app.activity.SuggestionListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class SuggestionTest extends ServerTest {

    @Test
    public void offerIsStored() throws Exception {
        LoginTest.login("test", "123456", false);
        SuggestionActivity offer = Robolectric.buildActivity(SuggestionActivity.class).setup().get();
        type(offer, R.id.et_suggestion_input, "太短了");
        offer.findViewById(R.id.btn_suggestion_submit).performClick();
        assertEquals("意见内容不能少于6个字", ShadowToast.getTextOfLatestToast());
        type(offer, R.id.et_suggestion_input, "希望首页能显示天气情况。");
        offer.findViewById(R.id.btn_suggestion_submit).performClick();
        waitFor(offer::isFinishing);
        assertEquals("1:希望首页能显示天气情况。", SideMenuTest.query("SELECT userId || ':' || suggestion FROM App_Suggestion ORDER BY id DESC"));
    }

    static void pullUp(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 100, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 100, 200, 0));
    }

    @Test
    public void listPagesAndOpensDetailWithReply() throws Exception {
        StubServer.get().db().execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 20)"
                + " INSERT INTO App_Suggestion (userId, suggestion, suggestionDate) SELECT 1, '旧意见' || i, '2023-01-01T08:00:00' FROM n");
        LoginTest.login("test", "123456", false);
        SuggestionListActivity list = Robolectric.buildActivity(SuggestionListActivity.class).setup().get();
        PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.lv_suggestion_list);
        ListView rows = pull.getRefreshableView();
        waitFor(() -> rows.getCount() == 22);
        assertEquals("一共反馈了23条意见或建议", text(list, R.id.tv_suggestion_count));
        rows.setSelection(20);
        waitFor(() -> IndexTest.frame(list) && !rows.canScrollVertically(1));
        pullUp(pull);
        waitFor(() -> rows.getCount() == 25);
        String[] replies = {"", "已记录，我们会评估后台下载方案。", "暂无回复..."};
        for (int i = 1; i <= 2; i++) {
            shadowOf(rows).performItemClick(i);
            SuggestionDetailActivity detail = Robolectric.buildActivity(SuggestionDetailActivity.class,
                    shadowOf(list).getNextStartedActivity()).setup().get();
            waitFor(() -> !"".equals(text(detail, R.id.tv_suggestion_detail_mine_content)));
            assertEquals(replies[i], text(detail, R.id.tv_suggestion_detail_reply_content));
        }
    }
}
