/*
 * Checks the map board on IndexActivity's product tab and the per-farm FarmMapActivity opened from
 * a farm row. Each WebView must load its board URL for user 1, send the login's session cookie
 * only to its own host, reload on its refresh button and hand a browser the same URL with
 * mapBoard2 in place of mapBoard. The board HTML, fetched with the WebView's cookie, names the
 * user and farm 1 but leaves out 南坪孵化场, the farm the search test shows without coordinates.
 */
package com.zenritor.bigdata.android.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.FarmMapActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MapTest extends FarmLogin {

    @Test
    public void mapTabAndFarmMap() throws Exception {
        IndexActivity index = login();
        index.findViewById(R.id.ll_bar_tab_product).performClick();
        WebView board = index.findViewById(R.id.wv_status_map);
        // The board is only shown once the tab switch has laid out the WebView.
        waitFor(board::isShown);
        String url = SRV + "url_app_report_mapBoard?userId=1&farmAlarm=false&count=0&isOnLine=1&farmId=0&posStart=0&count=99";
        assertPage(url, board);
        assertOwnHostOnly(board);
        // The page is fetched over HTTP with the cookie the WebView holds, so the assertion checks
        // what the server gives that session.
        String html = fetch(url);
        assertTrue(html, html.contains("当前用户：张三") && html.contains("东山养猪场") && !html.contains("南坪孵化场"));
        index.findViewById(R.id.fab_status_map_refresh).performClick();
        // One reload, from the refresh button alone.
        assertEquals(1, shadowOf(board).getReloadInvocations());
        index.findViewById(R.id.fab_status_map_goweb).performClick();
        Intent browser = shadowOf(index).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the first "mapBoard?" is replaced, so the query string stays as loaded.
        assertEquals(url.replace("mapBoard?", "mapBoard2?"), browser.getDataString());

        // the map of farm 1, from its row on the home tab
        PullToRefreshListView farms = index.findViewById(R.id.lv_my_farm_list);
        // The four followed farms must be loaded before row 0, farm 1, can be built.
        waitFor(() -> rows(farms).getCount() == 4);
        rows(farms).getView(0, null, null).findViewById(R.id.iv_my_farm_map).performClick();
        FarmMapActivity map = Robolectric.buildActivity(FarmMapActivity.class, shadowOf(index).getNextStartedActivity()).setup().get();
        assertEquals("东山养猪场", text(map, R.id.tv_bar_title));
        WebView web = map.findViewById(R.id.wv_status_web);
        url = SRV + "url_app_report_mapBoardForFarm?userId=1&farmAlarm=false&count=0&isOnLine=1&farmId=1";
        assertPage(url, web);
        map.findViewById(R.id.fab_status_web_refresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        map.findViewById(R.id.fab_status_map_goweb).performClick();
        // Here "mapBoard" inside url_app_report_mapBoardForFarm becomes
        // url_app_report_mapBoard2ForFarm.
        assertEquals(url.replace("mapBoard", "mapBoard2"), shadowOf(map).getNextStartedActivity().getDataString());
    }
}
