/*
 * Drives the farm search screen against StubServer: it logs in, types a name on IndexActivity's
 * company tab, opens the FarmSearchActivity that the search button starts, and checks the result
 * rows, what their icons open, the type tabs, paging by pulls, the empty state and failing
 * replies. Rows load asynchronously, so each count is awaited through waitFor before the rows are
 * read. The farms inserted first give the chicken type more rows than one page holds.
 */
package com.zenritor.bigdata.android.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.FarmFileActivity;
import com.zenritor.bigdata.android.app.activity.FarmMapActivity;
import com.zenritor.bigdata.android.app.activity.FarmSearchActivity;
import com.zenritor.bigdata.android.app.activity.HouseVideoActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class FarmSearchTest extends FarmLogin {

    /**
     * Builds a fresh view of the given row, clicks one child of it and returns the activity the
     * search screen started, or null when the click started none; getNextStartedActivity also
     * takes the intent off the queue, so each call sees only its own click.
     */
    static Intent click(FarmSearchActivity search, ListAdapter rows, int row, int id) {
        rows.getView(row, null, null).findViewById(id).performClick();
        return shadowOf(search).getNextStartedActivity();
    }

    @Test
    public void searchTabsPagingAndRows() throws Exception {
        // 32 more chicken farms, so that type has a second page
        StubServer.get().db().execSQL("INSERT INTO Farm (farmId, farmName, typeId, departmentId, isOnLine) WITH RECURSIVE"
                + " n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 32) SELECT 100 + i, '新鸡场' || i, 4, 2, 0 FROM n");
        // The farms are inserted before login so that the first search already sees them.
        IndexActivity index = login();
        index.findViewById(R.id.ll_bar_tab_company).performClick();
        ((EditText) index.findViewById(R.id.et_farm_search_input)).setText("东山");
        index.findViewById(R.id.iv_farm_search_button).performClick();
        FarmSearchActivity search = Robolectric.buildActivity(FarmSearchActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        PullToRefreshListView list = search.findViewById(R.id.lv_farm_search_list);
        ListAdapter rows = rows(list);
        // The name search matches a single farm, farm 1, whose ids the file and map intents below
        // carry.
        waitFor(() -> rows.getCount() == 1);
        assertEquals("东山养猪场", column(rows, "farmName"));
        assertEquals(HouseVideoActivity.class.getName(), click(search, rows, 0, R.id.tv_farm_search_name).getComponent().getClassName());
        Intent file = click(search, rows, 0, R.id.iv_my_farm_file);
        assertEquals(FarmFileActivity.class.getName(), file.getComponent().getClassName());
        assertEquals(1, file.getIntExtra("farmId", 0));
        Intent map = click(search, rows, 0, R.id.iv_my_farm_map);
        assertEquals(FarmMapActivity.class.getName(), map.getComponent().getClassName());
        // The map URL is built from the logged-in user (userId 1) and the row's farm (farmId 1).
        assertEquals(SRV + "url_app_report_mapBoardForFarm?userId=1&farmAlarm=false&count=0&isOnLine=1&farmId=1", map.getStringExtra("url"));

        // the type tabs search the text in the box (a tap unlocks it)
        EditText input = search.findViewById(R.id.et_farm_search_input);
        input.performClick();
        // With the box empty, a tab lists its whole type.
        input.setText("");
        // The tab views are the children of the tab layout's first child.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) search.findViewById(R.id.tl_farm_search)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        waitFor(() -> rows.getCount() == 1);
        assertEquals("南坪孵化场", column(rows, "farmName"));
        // no video and no coordinates: the name and the map icon open nothing
        assertNull(click(search, rows, 0, R.id.tv_farm_search_name));
        assertNull(click(search, rows, 0, R.id.iv_my_farm_map));
        tabs.getChildAt(4).performClick();
        // The chicken tab holds 33 rows, the 32 inserted and 北湖养鸡场, so the first page stops at 30.
        waitFor(() -> rows.getCount() == 30);
        // Pulling up at the bottom loads the remaining 3 and appends them: 30 + 3 = 33.
        pull(list, false);
        assertEquals(33, rows.getCount());
        // The appended page leaves the first row in place.
        assertEquals("北湖养鸡场", column(rows, "farmName").split(",")[0]);
        // Pulling down at the top reloads from the first page, back to 30 rows.
        pull(list, true);
        assertEquals(30, rows.getCount());
        tabs.getChildAt(5).performClick();
        waitFor(() -> rows.getCount() == 1);
        assertEquals("西岭种鸡场", column(rows, "farmName"));

        input.setText("无此场");
        search.findViewById(R.id.iv_farm_search_button).performClick();
        // A search with no match shows the no-data view and hides the list.
        waitFor(() -> search.findViewById(R.id.ll_farm_search_no_datas).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.ll_farm_search_list).getVisibility());
        answer("url_app_farm_search", "{\"success\":false,\"msg\":\"查询失败\"}"); // a failure, then a time-out end the pull
        // pull itself asserts the label hides again, so a failed reply must still end the refresh.
        pull(list, true);
        answer("url_app_farm_search", "TIME_OUT");
        pull(list, true);
        // The time-out reply ends in this toast.
        assertEquals("连接服务器超时，请稍后重试", ShadowToast.getTextOfLatestToast());
    }
}
