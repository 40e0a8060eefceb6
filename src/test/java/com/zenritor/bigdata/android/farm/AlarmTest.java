/*
 * Robolectric tests that log in and then drive the alarm screens: a farm's alarm list, one alarm's
 * detail page with its curve and handle button, and the rules for handling a closed alarm. Each
 * screen is built from an intent, and the test waits for its background load before asserting. The
 * helpers message and pick both act on the latest dialog, so each must be called right after the
 * click that opens that dialog.
 */
package com.zenritor.bigdata.android.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bigkoo.pickerview.lib.WheelView;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.AlarmActivity;
import com.zenritor.bigdata.android.app.activity.AlarmInfoNewActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileAlarmActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmTest extends FarmLogin {

    /**
     * Called right after a click that should show an alert; if no new dialog appeared, this would
     * read the text of an older one.
     */
    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Turns the open picker's wheels (year, month, day, hour, minute) to the time and confirms. */
    static void pick(Date time) {
        // Under the content view, the root's child 0 is the button bar, whose child 2 is the
        // confirm button clicked at the end, and child 1 is the row of wheels.
        ViewGroup root = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup wheels = (ViewGroup) root.getChildAt(1);
        Calendar c = Calendar.getInstance();
        // The year wheel's index counts from its first year, so the first year is this year minus
        // the selected index: with item 5 selected in year Y, the first year is Y-5.
        int firstYear = c.get(Calendar.YEAR) - ((WheelView) wheels.getChildAt(0)).getCurrentItem(); // it opens on now
        c.setTime(time);
        // The month index is 0-based, as Calendar gives it; the day index subtracts one because
        // the day wheel starts at day 1; the hour and minute indices are the values themselves.
        int[] items = {c.get(Calendar.YEAR) - firstYear, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1,
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        // The month is set before the day, so the day wheel already holds that month's days when
        // its index is set.
        for (int i = 0; i < items.length; i++) {
            WheelView w = (WheelView) wheels.getChildAt(i);
            w.setCurrentItem(items[i]);
            if (i == 1) {
                w.onItemSelectedListener.onItemSelected(items[i]); // the month wheel stops: the day wheel takes that month's days
            }
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
    }

    @Test
    public void farmAlarmsToDetailCurveAndProcessing() throws Exception {
        login();
        Intent open = new Intent().putExtra("totleName", "东山养猪场").putExtra("farmId", 1);
        FarmFileAlarmActivity farm = Robolectric.buildActivity(FarmFileAlarmActivity.class, open).setup().get();
        PullToRefreshListView list = farm.findViewById(R.id.lv_alarm_list);
        // The list loads in the background, so the test waits for all seven open alarms of farm 1
        // to arrive.
        waitFor(() -> rows(list).getCount() == 7);
        assertEquals("东山养猪场    图", text(farm, R.id.tv_farm_search_name));
        assertEquals("1,2,3,4,5,18,19", column(rows(list), "alarmId"));
        // Pulling down and pulling up both leave the same seven rows, so there is no further page
        // to load.
        pull(list, false);
        assertEquals(7, rows(list).getCount());
        pull(list, true);
        assertEquals(7, rows(list).getCount());

        // the newest alarm: 35.6 ℃ in A01, grade 3, happening
        list.getRefreshableView().performItemClick(null, 1, 0);
        // The click only records the intent it starts, so the detail screen is built from that
        // intent and gets its extras.
        AlarmInfoNewActivity detail = Robolectric.buildActivity(AlarmInfoNewActivity.class, shadowOf(farm).getNextStartedActivity()).setup().get();
        waitFor(() -> text(detail, R.id.alarm_page_meterValue).length() > 0);
        // The expected happen time is the stored millisecond value, shown in local time to the
        // second.
        String happen = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(db("SELECT happenTime FROM Alarm WHERE alarmId = 1"))));
        assertEquals("东山养猪场(A01)|(A01)|" + happen + "|温度高于上限32℃|发生中|未处理|风机故障|35.6",
                String.join("|", text(detail, R.id.tv_bar_title), text(detail, R.id.alarm_page_houseCode),
                        text(detail, R.id.alarm_page_happenTime), text(detail, R.id.alarm_page_result), text(detail, R.id.alarm_page_alarmState),
                        text(detail, R.id.alarm_page_handleState), text(detail, R.id.alarm_page_reason), text(detail, R.id.alarm_page_meterValue)));
        // The reading 35.6 shows as progress 35, so the fraction is dropped.
        assertEquals(35, ((ProgressBar) detail.findViewById(R.id.alarm_page_progressBar)).getProgress());

        // the curve of the last 24 h, then of the window picked with the two pickers
        WebView curve = detail.findViewById(R.id.alarm_page_webView);
        String base = SRV + "url_app_json_findAlarmInfoCurve?houseId=1&alarmType=1&startTimeStr=";
        // The default window comes from the start and end texts shown on screen, which are given
        // to the minute, so ":00" is added for the seconds.
        assertPage(base + text(detail, R.id.alarm_page_startTimeText) + ":00&endTimeStr=" + text(detail, R.id.alarm_page_endTimeText) + ":00", curve);
        assertOwnHostOnly(curve);
        assertEquals(WebSettings.LOAD_DEFAULT, curve.getSettings().getCacheMode());
        // The window runs from three hours ago to one hour ago, and the picker sets it to the
        // minute.
        Date from = new Date(System.currentTimeMillis() - 3 * 3600000L), to = new Date(System.currentTimeMillis() - 3600000L);
        detail.findViewById(R.id.alarm_page_startTimeBtn).performClick();
        pick(from);
        detail.findViewById(R.id.alarm_page_endTimeBtn).performClick();
        pick(to);
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String url = base + minute.format(from) + ":00&endTimeStr=" + minute.format(to) + ":00";
        assertPage(url, curve);
        String html = fetch(url);
        // Splitting on "<tr>" gives one piece before the first row and one piece per row, so
        // subtracting 2 drops that piece and the header row: a header plus two readings gives 4
        // pieces and 2 readings. A two-hour window holds one to three hourly readings, depending
        // on where the hour boundaries fall.
        int readings = html.split("<tr>").length - 2; // hourly readings in the window, after the header row
        assertTrue(html, html.contains("温度（℃）") && !html.contains("暂无数据") && readings >= 1 && readings <= 3);

        // handling a happening alarm turns it to processing
        assertEquals("处理中", text(detail, R.id.alarm_page_handleBtn));
        // The button reads as processing while the alarm is happening, and tapping it moves the
        // alarm to processing.
        detail.findViewById(R.id.alarm_page_handleBtn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("预警已转为处理中", ShadowToast.getTextOfLatestToast());
        assertEquals("2,1,1", db("SELECT stateId, handleState, handleUserId FROM Alarm WHERE alarmId = 1"));

        // farm 4 has no open alarms: its list is not loaded
        open = new Intent().putExtra("totleName", "北湖养鸡场").putExtra("farmId", 4);
        FarmFileAlarmActivity normal = Robolectric.buildActivity(FarmFileAlarmActivity.class, open).setup().get();
        // The header appears once the farm reply has been handled, so waiting for it makes the
        // empty list a settled result rather than a list still loading.
        waitFor(() -> normal.findViewById(R.id.ll_my_farm_search).getVisibility() == View.VISIBLE);
        assertEquals(0, rows(normal.findViewById(R.id.lv_alarm_list)).getCount());

        // the alarm's house page: a cached copy only while fresh
        open = new Intent().putExtra("url", SRV + "url_app_report_alarmHouse?houseId=1&alarmId=1");
        // The house page URL comes straight from the intent.
        AlarmActivity house = Robolectric.buildActivity(AlarmActivity.class, open).setup().get();
        assertEquals(WebSettings.LOAD_DEFAULT, ((WebView) house.findViewById(R.id.wv_status_web)).getSettings().getCacheMode());
    }

    @Test
    public void closedAlarmNeedsCauseAndWayToBeHandled() throws Exception {
        login();
        // The intent names alarm 4 of house A02 directly, without going through the list.
        Intent open = new Intent().putExtra("totleName", "东山养猪场(A02)").putExtra("farmName", "东山养猪场")
                .putExtra("houseCode", "A02").putExtra("alarmId", 4).putExtra("houseId", 2);
        AlarmInfoNewActivity detail = Robolectric.buildActivity(AlarmInfoNewActivity.class, open).setup().get();
        // The alarm state loads in the background, so the test waits until it shows as closed.
        waitFor(() -> text(detail, R.id.alarm_page_alarmState).equals("已关闭"));
        View handle = detail.findViewById(R.id.alarm_page_handleBtn);
        assertEquals("已处理", text(detail, R.id.alarm_page_handleBtn));
        // Each missing field stops the handling with an alert, checked in order: the cause first,
        // then the way.
        handle.performClick();
        assertEquals("请输入故障原因", message());
        ((EditText) detail.findViewById(R.id.alarm_page_failurecause)).setText("保温灯损坏");
        handle.performClick();
        assertEquals("请输入处理方法", message());
        // Both refused taps leave the stored state as it was.
        assertEquals("1,0", db("SELECT stateId, handleState FROM Alarm WHERE alarmId = 4"));
        ((EditText) detail.findViewById(R.id.alarm_page_handleWay)).setText("更换保温灯");
        // With both fields filled, the tap sends the handling and the test waits for the toast
        // that confirms it.
        handle.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("预警已处理完成", ShadowToast.getTextOfLatestToast());
        assertEquals("1,2,保温灯损坏,更换保温灯,1",
                db("SELECT stateId, handleState, failureCause, handleDescription, handleUserId FROM Alarm WHERE alarmId = 4"));
    }
}
