/*
 * Tests the background alarm check: IndexActivity, opened with a stored login, schedules a
 * repeating alarm whose PendingIntent starts NotificationService. Running that service posts a
 * notification that counts new alarms, and its tap opens NotificationAlarmActivity. A second run,
 * after one alarm is inserted, must count only that alarm.
 */
package com.zenritor.bigdata.android.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenritor.bigdata.android.ServerTest;
import com.zenritor.bigdata.android.app.activity.IndexActivity;
import com.zenritor.bigdata.android.app.activity.NotificationAlarmActivity;
import com.zenritor.bigdata.android.app.service.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubserver.StubServer;

/** The background alarm check that IndexActivity schedules every 5 minutes. */
public class AlarmCheckTest extends ServerTest {

    /**
     * Throws if the notification has no EXTRA_TEXT.
     */
    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void indexSchedulesTheCheckThatNotifiesNewAlarms() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so IndexActivity finds the stored login when it is built
        // right after.
        app.getSharedPreferences("userInfo", 0).edit().putBoolean("login", true).putInt("userId", 1)
                .putString("userName", "test").putString("password", "123456").commit();
        Robolectric.buildActivity(IndexActivity.class).setup();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        // 300000 ms is 5 × 60 × 1000.
        assertEquals(300000L, alarm.getIntervalMs());
        Intent check = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationService.class.getName(), check.getComponent().getClassName());

        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // The service is started with the intent the alarm would deliver: flags 0, start id 1.
        Robolectric.buildService(NotificationService.class, check).create().startCommand(0, 1);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The count must be a positive number with no leading zero.
        assertTrue(text(n), text(n).matches("您有[1-9]\\d*条新的预警信息"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(NotificationAlarmActivity.class.getName(), tap.getComponent().getClassName());
        // Building the page checks that the tap's intent opens it without error.
        Robolectric.buildActivity(NotificationAlarmActivity.class, tap).setup();

        // the next check counts only alarms newer than those already notified
        nm.cancelAll();
        StubServer.get().db().execSQL("INSERT INTO Alarm (alarmId, houseId, alarmTypeId, alarmGrade, meterValue, result,"
                + " happenTime, stateId, handleState) VALUES (100, 1, 1, 3, ?, ?, ?, 0, 0)",
                new Object[]{"36.0", "温度高于上限32℃", System.currentTimeMillis()});
        // The second start uses a new start id, 2.
        Robolectric.buildService(NotificationService.class, check).create().startCommand(0, 2);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        assertEquals("您有1条新的预警信息", text(shadowOf(nm).getAllNotifications().get(0)));
    }
}
