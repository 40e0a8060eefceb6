package com.zenritor.bigdata.android.farm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bigkoo.pickerview.lib.WheelView;
import com.library.pulltorefresh.PullToRefreshListView;
import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.AlarmInfoNewActivity;
import com.zenritor.bigdata.android.app.activity.FarmFileAlarmActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import stubserver.StubServer;

public class AlarmTest extends FarmLogin {

    static final String SRV = "http://127.0.0.1:28080/farm/";

    static String text(Activity a, int id) {
        return FarmFileTest.text(a, id);
    }

    static String alarm(int alarmId, String columns) {
        try (Cursor c = StubServer.get().db().rawQuery("SELECT " + columns + " FROM Alarm WHERE alarmId = " + alarmId, null)) {
            c.moveToFirst();
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                b.append(i == 0 ? "" : ",").append(c.getString(i));
            }
            return b.toString();
        }
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Turns the open picker's wheels (year, month, day, hour, minute) to the time and confirms. */
    static void pick(Date time) {
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup root = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup row = (ViewGroup) root.getChildAt(1);
        Calendar c = Calendar.getInstance();
        WheelView year = (WheelView) row.getChildAt(0);
        int firstYear = c.get(Calendar.YEAR) - year.getCurrentItem(); // the picker opens on now
        c.setTime(time);
        int[] items = {c.get(Calendar.YEAR) - firstYear, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1,
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        for (int i = 0; i < items.length; i++) {
            ((WheelView) row.getChildAt(i)).setCurrentItem(items[i]);
        }
        ((ViewGroup) root.getChildAt(0)).getChildAt(2).performClick();
    }

    @Test
    public void farmAlarmsToDetailCurveAndProcessing() throws Exception {
        login();
        Intent open = new Intent().putExtra("totleName", "东山养猪场").putExtra("farmId", 1);
        FarmFileAlarmActivity farm = Robolectric.buildActivity(FarmFileAlarmActivity.class, open).setup().get();
        PullToRefreshListView list = farm.findViewById(R.id.lv_alarm_list);
        waitFor(() -> StatusHomeTest.rows(list).getCount() == 7);
        assertEquals("东山养猪场    图", text(farm, R.id.tv_farm_search_name));
        assertEquals("3212123", StatusHomeTest.grades(StatusHomeTest.rows(list)));
        pull(list, false);
        assertEquals(7, StatusHomeTest.rows(list).getCount());
        pull(list, true);
        assertEquals(7, StatusHomeTest.rows(list).getCount());

        // the newest alarm: 35.6 ℃ in A01, grade 3, happening
        list.getRefreshableView().performItemClick(null, 1, 0);
        AlarmInfoNewActivity detail = Robolectric.buildActivity(AlarmInfoNewActivity.class,
                shadowOf(farm).getNextStartedActivity()).setup().get();
        waitFor(() -> text(detail, R.id.alarm_page_meterValue).length() > 0);
        assertEquals("东山养猪场(A01)", text(detail, R.id.tv_bar_title));
        assertEquals("(A01)", text(detail, R.id.alarm_page_houseCode));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(alarm(1, "happenTime")))),
                text(detail, R.id.alarm_page_happenTime));
        assertEquals("温度高于上限32℃", text(detail, R.id.alarm_page_result));
        assertEquals("发生中", text(detail, R.id.alarm_page_alarmState));
        assertEquals("未处理", text(detail, R.id.alarm_page_handleState));
        assertEquals("风机故障", text(detail, R.id.alarm_page_reason));
        assertEquals("35.6", text(detail, R.id.alarm_page_meterValue));
        assertEquals(35, ((ProgressBar) detail.findViewById(R.id.alarm_page_progressBar)).getProgress());

        // the curve of the last 24 h, then of the window picked with the two pickers
        WebView curve = detail.findViewById(R.id.alarm_page_webView);
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String base = SRV + "url_app_json_findAlarmInfoCurve?houseId=1&alarmType=1&startTimeStr=";
        String url = base + text(detail, R.id.alarm_page_startTimeText) + ":00&endTimeStr=" + text(detail, R.id.alarm_page_endTimeText) + ":00";
        assertEquals(url, loadedUrl(curve));
        assertEquals("JSESSIONID=" + session(), CookieManager.getInstance().getCookie(url));
        Date from = new Date(System.currentTimeMillis() - 3 * 3600000L), to = new Date(System.currentTimeMillis() - 3600000L);
        detail.findViewById(R.id.alarm_page_startTimeBtn).performClick();
        pick(from);
        detail.findViewById(R.id.alarm_page_endTimeBtn).performClick();
        pick(to);
        url = base + minute.format(from) + ":00&endTimeStr=" + minute.format(to) + ":00";
        assertEquals(url, loadedUrl(curve));
        String html = fetch(url);
        int rows = html.split("<tr>").length - 2; // after the header row
        assertTrue(html, html.contains("温度（℃）") && !html.contains("暂无数据") && rows >= 1 && rows <= 3);

        // handling a happening alarm: it turns to processing
        assertEquals("处理中", text(detail, R.id.alarm_page_handleBtn));
        detail.findViewById(R.id.alarm_page_handleBtn).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("预警已转为处理中", ShadowToast.getTextOfLatestToast());
        assertEquals("2,1,1", alarm(1, "stateId, handleState, handleUserId"));

        // farm 4 has no open alarms: its list is not loaded
        open = new Intent().putExtra("totleName", "北湖养鸡场").putExtra("farmId", 4);
        FarmFileAlarmActivity normal = Robolectric.buildActivity(FarmFileAlarmActivity.class, open).setup().get();
        waitFor(() -> normal.findViewById(R.id.ll_my_farm_search).getVisibility() == View.VISIBLE);
        assertEquals(0, StatusHomeTest.rows(normal.findViewById(R.id.lv_alarm_list)).getCount());
    }

    @Test
    public void closedAlarmNeedsCauseAndWayToBeHandled() throws Exception {
        login();
        Intent open = new Intent().putExtra("totleName", "东山养猪场(A02)").putExtra("farmName", "东山养猪场")
                .putExtra("houseCode", "A02").putExtra("alarmId", 4).putExtra("houseId", 2);
        AlarmInfoNewActivity detail = Robolectric.buildActivity(AlarmInfoNewActivity.class, open).setup().get();
        waitFor(() -> text(detail, R.id.alarm_page_alarmState).equals("已关闭"));
        assertEquals("已处理", text(detail, R.id.alarm_page_handleBtn));
        View handle = detail.findViewById(R.id.alarm_page_handleBtn);
        handle.performClick();
        assertEquals("请输入故障原因", message());
        ((EditText) detail.findViewById(R.id.alarm_page_failurecause)).setText("保温灯损坏");
        handle.performClick();
        assertEquals("请输入处理方法", message());
        assertEquals("1,0", alarm(4, "stateId, handleState"));
        ((EditText) detail.findViewById(R.id.alarm_page_handleWay)).setText("更换保温灯");
        handle.performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("预警已处理完成", ShadowToast.getTextOfLatestToast());
        assertEquals("1,2,保温灯损坏,更换保温灯,1", alarm(4, "stateId, handleState, failureCause, handleDescription, handleUserId"));
    }
}
