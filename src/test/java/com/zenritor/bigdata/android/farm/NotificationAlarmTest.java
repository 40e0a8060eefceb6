/*
 * Tests NotificationAlarmActivity, the user's alarm list, and FarmFileAlarmActivity, one farm's
 * alarms. The first test pads the user's alarms past one page, pages through them with pulls and
 * opens one alarm's detail page; the second makes the server fail, time out, or the device go
 * offline, and checks that each pull and the loading dialog end. login() is called only for the
 * logged-in state it leaves; its IndexActivity is not used.
 */
package com.zenritor.bigdata.android.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListAdapter;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.AlarmInfoNewActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileAlarmActivity;
import com.zenritor.bigdata.android.app.activity.NotificationAlarmActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class NotificationAlarmTest extends FarmLogin {

    @Test
    public void pagesAndOpensDetails() throws Exception {
        // 20 older open alarms more, so the user's list has a second page
        StubServer.get().db().execSQL("INSERT INTO Alarm (alarmId, houseId, alarmTypeId, alarmGrade, meterValue, result, happenTime,"
                + " stateId, handleState) WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 20)"
                + " SELECT 100 + i, 7, 3, 1, '81', '湿度高于上限80%', (strftime('%s','now') - 3600 * (50 + i)) * 1000, 0, 0 FROM n");
        login();
        NotificationAlarmActivity page = Robolectric.buildActivity(NotificationAlarmActivity.class).setup().get();
        PullToRefreshListView list = page.findViewById(R.id.lv_alarm_list);
        ListAdapter rows = rows(list);
        // 13 seeded alarms plus 20 make 33; the first page shows 30.
        waitFor(() -> rows.getCount() == 30);
        assertEquals("您好，张三", text(page, R.id.tv_welcome_user_name));
        assertEquals("您关注的4个养殖场中有3个存在异常", text(page, R.id.tv_farm_status));
        pull(list, false);
        // The pull up appends the last 3: 30 + 3 = 33.
        assertEquals(33, rows.getCount());
        pull(list, true);
        // The pull down starts again from the first page.
        assertEquals(30, rows.getCount());

        // the second newest alarm: 33.1 ℃ in B01 of farm 2 (alarm 8)
        list.getRefreshableView().performItemClick(null, 2, 0);
        Intent detail = shadowOf(page).getNextStartedActivity();
        assertEquals("西岭种鸡场(B01)", detail.getStringExtra("totleName"));
        assertEquals(8, detail.getIntExtra("alarmId", 0));
        assertEquals(4, detail.getIntExtra("houseId", 0));
        AlarmInfoNewActivity info = Robolectric.buildActivity(AlarmInfoNewActivity.class, detail).setup().get();
        // The detail page loads its alarm asynchronously; the meter value shows once it has
        // arrived.
        waitFor(() -> text(info, R.id.alarm_page_meterValue).equals("33.1"));
        assertEquals("温度高于上限32℃", text(info, R.id.alarm_page_result));
    }

    @Test
    public void failedTimedOutOrOfflinePullEndsTheRefresh() throws Exception {
        login();
        NotificationAlarmActivity page = Robolectric.buildActivity(NotificationAlarmActivity.class).setup().get();
        PullToRefreshListView list = page.findViewById(R.id.lv_alarm_list);
        // Without extra alarms the user has 13, all on one page.
        waitFor(() -> rows(list).getCount() == 13);
        // The farm page takes the farm to list from these extras.
        Intent open = new Intent().putExtra("totleName", "东山养猪场").putExtra("farmId", 1);
        FarmFileAlarmActivity farm = Robolectric.buildActivity(FarmFileAlarmActivity.class, open).setup().get();
        PullToRefreshListView farmList = farm.findViewById(R.id.lv_alarm_list);
        // Farm 1 has 7 of the user's alarms.
        waitFor(() -> rows(farmList).getCount() == 7);
        answer("url_app_json_findAlarmListByUser", "{\"success\":false,\"msg\":\"查询失败\"}");
        pull(list, false);
        // The failed reply must close the loading dialog as well as end the pull.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        answer("url_app_json_findAlarmListByUser", "TIME_OUT");
        answer("url_app_json_findAlarmListByFarmId", "TIME_OUT");
        for (PullToRefreshListView l : new PullToRefreshListView[] {list, farmList}) {
            pull(l, false);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // With no active network the pages skip the request.
        shadowOf(page.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        for (PullToRefreshListView l : new PullToRefreshListView[] {list, farmList}) {
            ShadowToast.reset();
            assertEquals(View.GONE, drag(l, false).getVisibility()); // the refresh ends at once
            assertEquals(page.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        }
    }
}
