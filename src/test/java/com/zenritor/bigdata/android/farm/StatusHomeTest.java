/*
 * Covers IndexActivity's status home: the greeting and farm-status summary, the alarm and farm
 * lists, the alarm-grade filters, and which activity each row opens. The second test feeds failing
 * and time-out replies to the alarm list, then hosts BreedingHouseFragment directly on
 * IndexActivity to check how a recycled row is coloured and how it handles an unknown farm and a
 * time-out. The fragment takes its farm from the static StatusInfoFragment.currentFarmId, which
 * the test sets and resets at the end.
 */
package com.zenritor.bigdata.android.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.AlarmInfoNewActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileActivity;
import com.zenritor.bigdata.android.app.activity.FarmMapActivity;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.fragment.BreedingHouseFragment;
import com.zenritor.bigdata.android.app.fragment.StatusInfoFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class StatusHomeTest extends FarmLogin {

    @Test
    public void dashboardListsFiltersAndRows() throws Exception {
        IndexActivity index = login();
        // The greeting fills in once the user's data has arrived.
        waitFor(() -> text(index, R.id.tv_welcome_user_name).length() > 0);
        assertEquals("您好，张三", text(index, R.id.tv_welcome_user_name));
        assertEquals("您关注的4个养殖场中有2个存在异常", text(index, R.id.tv_farm_status));
        PullToRefreshListView alarms = index.findViewById(R.id.lv_alarm_list);
        PullToRefreshListView farms = index.findViewById(R.id.lv_my_farm_list);
        assertEquals(13, rows(alarms).getCount());
        // The farm rows come in this order, farm 1 first, which the row clicks below depend on.
        assertEquals("东山养猪场,西岭种鸡场,南坪孵化场,北湖养鸡场", column(rows(farms), "farmName"));

        index.findViewById(R.id.tag_farms).performClick();
        // The farms tag hides the alarm list.
        assertEquals(View.GONE, index.findViewById(R.id.ll_alarm_list).getVisibility());
        pull(farms, true);
        assertEquals(4, rows(farms).getCount());
        index.findViewById(R.id.tag_alarms).performClick();
        assertEquals(View.VISIBLE, index.findViewById(R.id.ll_alarm_list).getVisibility());

        // a pull up asks for the next page (none here); a grade filter then starts again from the first page
        pull(alarms, false);
        assertEquals(13, rows(alarms).getCount());
        index.findViewById(R.id.alarm_grade_one_btn).performClick();
        waitFor(() -> rows(alarms).getCount() == 4);
        // Grade one keeps the four grade-1 alarms.
        assertEquals("1,1,1,1", column(rows(alarms), "alarmGrade"));
        pull(alarms, true);
        // A pull down reloads the first page and keeps the grade filter.
        assertEquals("1,1,1,1", column(rows(alarms), "alarmGrade"));
        index.findViewById(R.id.alarm_grade_three_btn).performClick();
        waitFor(() -> rows(alarms).getCount() == 3);
        // Grade three keeps alarms 1, 9 and 19.
        assertEquals("1,9,19", column(rows(alarms), "alarmId"));

        // Position 0 is the header, so position 1 is alarm 1.
        alarms.getRefreshableView().performItemClick(null, 1, 0);
        Intent detail = shadowOf(index).getNextStartedActivity();
        assertEquals(AlarmInfoNewActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("东山养猪场(A01)", detail.getStringExtra("totleName"));
        assertEquals(1, detail.getIntExtra("alarmId", 0));
        assertEquals(1, detail.getIntExtra("houseId", 0));

        // farm rows: the name opens the farm file, the map icon the farm map (farm 3 has no map)
        View farm1 = rows(farms).getView(0, null, null);
        farm1.findViewById(R.id.tv_my_farm_info).performClick();
        Intent file = shadowOf(index).getNextStartedActivity();
        assertEquals(FarmFileActivity.class.getName(), file.getComponent().getClassName());
        assertEquals(1, file.getIntExtra("farmId", 0));
        farm1.findViewById(R.id.iv_my_farm_map).performClick();
        Intent map = shadowOf(index).getNextStartedActivity();
        assertEquals(FarmMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(SRV + "url_app_report_mapBoardForFarm?userId=1&farmAlarm=false&count=0&isOnLine=1&farmId=1", map.getStringExtra("url"));
        // Row 2 is 南坪孵化场, which has no map, so nothing is started.
        rows(farms).getView(2, null, null).findViewById(R.id.iv_my_farm_map).performClick();
        assertNull(shadowOf(index).getNextStartedActivity());
    }

    @Test
    public void failedOrTimedOutLoadsEndDialogAndRefresh() throws Exception {
        IndexActivity index = login();
        PullToRefreshListView alarms = index.findViewById(R.id.lv_alarm_list);
        waitFor(() -> rows(alarms).getCount() == 13);
        // A failed reply, then a time-out: each time the filter's reload must close the loading
        // dialog and a later pull must still end.
        for (String reply : new String[] {"{\"success\":false,\"msg\":\"查询失败\"}", "TIME_OUT"}) {
            answer("url_app_json_findAlarmListByUser", reply);
            index.findViewById(R.id.alarm_grade_one_btn).performClick();
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            pull(alarms, true);
        }

        // the houses of farm 1 (nothing opens this page: hosted here); a row recycled from A01, whose
        // ammonia has a grade 2 alarm, shows A03's ammonia in the plain colour
        StatusInfoFragment.currentFarmId = "1";
        BreedingHouseFragment houses = new BreedingHouseFragment();
        index.getSupportFragmentManager().beginTransaction().add(android.R.id.content, houses).commitNow();
        PullToRefreshListView list = houses.getView().findViewById(R.id.lv_breeding_house_list);
        waitFor(() -> rows(list).getCount() == 3);
        // A null convertView builds row 0, A01, whose ammonia is shown in #FF4500.
        View row = rows(list).getView(0, null, list);
        TextView ammonia = row.findViewById(R.id.tv_breeding_house_ammonia);
        assertEquals(Color.parseColor("#FF4500"), ammonia.getCurrentTextColor());
        // Passing the A01 view as convertView reuses it for A03, so the same TextView must get its
        // colour set back.
        rows(list).getView(2, row, list);
        assertEquals(Color.parseColor("#333333"), ammonia.getCurrentTextColor());
        // a farm the server doesn't know, then a time-out: the dialog and the pull end
        StatusInfoFragment.currentFarmId = "99";
        // onResume is called by hand to make the fragment load again for the new farm id.
        houses.onResume();
        // For farm 99 the server replies that the farm does not exist, and the toast shows that
        // message.
        waitFor(() -> "养殖场不存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pull(list, true);
        answer("url_app_json_findHouseByFarm", "TIME_OUT");
        pull(list, true);
        // The static id is reset so that later tests don't start from farm 99.
        StatusInfoFragment.currentFarmId = "";
    }
}
