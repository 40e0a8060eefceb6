/*
 * Polls the app server for the logged-in user's alarms and posts one notification when any are
 * newer than the last ones seen. onStartCommand reads the user from the "userInfo" preferences and
 * quits at once when that user is logged out or the device is offline. Otherwise it posts the
 * request on a worker thread. checkNewAlarms compares the returned alarm ids with a per-user
 * high-water mark kept in the "notification" preferences, and moves that mark forward before it
 * notifies. Each start stops the service with its own start id once the request ends.
 */
package com.zenritor.bigdata.android.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zenritor.bigdata.android.R;
import com.zenritor.bigdata.android.app.activity.NotificationAlarmActivity;
import com.zenritor.bigdata.android.model.entity.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.CompanyPrefsStore;
import unnamed.HttpUtils;

/**
 * 定时查询登录用户的新预警信息，有新预警时发通知，点击打开预警信息界面
 */
public class NotificationService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final User user = CompanyPrefsStore.loadUser(getSharedPreferences("userInfo", Context.MODE_PRIVATE));
        // Logged out or offline leaves nothing to ask for, so the service ends before any thread
        // starts.
        if (!user.getLogin() || !HttpUtils.isNetworkAvailable(this)) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        // The HTTP post runs off the main thread, where Android forbids network calls, and
        // onStartCommand returns without waiting for it.
        new Thread() {
            @Override
            public void run() {
                try {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("userId", String.valueOf(user.getUserId()));
                    params.put("posStart", "0");
                    // Asks for the first 30 alarms from position 0; only alarms in this page take
                    // part in the comparison.
                    params.put("count", "30");
                    String result = HttpUtils.post(getString(R.string.url_app_server)
                            + getString(R.string.url_app_json_findAlarmListByUser), params);
                    // A result equal to "TIME_OUT" is skipped. Any other text is parsed as JSON,
                    // and parse errors land in the catch below. optJSONArray gives null when
                    // "data" is missing or is not an array.
                    if (!"TIME_OUT".equals(result)) {
                        checkNewAlarms(user.getUserId(), new JSONObject(result).optJSONArray("data"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // stopSelf with this start id stops the service only if no later start has
                // arrived, so an overlapping poll keeps it alive.
                stopSelf(startId);
            }
        }.start();
        return START_NOT_STICKY;
    }

    /**
     * 比上次见到的最大alarmId更新的预警即为新预警
     */
    private void checkNewAlarms(int userId, JSONArray alarms) {
        if (alarms == null) {
            return;
        }
        SharedPreferences prefs = getSharedPreferences("notification", Context.MODE_PRIVATE);
        String key = "lastAlarmId" + userId;
        int lastId = prefs.getInt(key, 0);
        int maxId = lastId;
        int newCount = 0;
        // Example: a stored 10 and ids 12, 9, 15 give newCount 2 and maxId 15; a later poll with
        // the same list then finds nothing above 15.
        for (int i = 0; i < alarms.length(); i++) {
            int alarmId = alarms.optJSONObject(i).optInt("alarmId");
            if (alarmId > lastId) {
                newCount++;
                maxId = Math.max(maxId, alarmId);
            }
        }
        if (newCount == 0) {
            return;
        }
        // The mark is stored with a synchronous commit before notifying, so these alarms are not
        // counted again on the next poll.
        prefs.edit().putInt(key, maxId).commit();

        Intent intent = new Intent(this, NotificationAlarmActivity.class);
        // A service has no task of its own, so the activity has to be started in a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_warning)
                .setContentTitle("预警信息")
                .setContentText("您有" + newCount + "条新的预警信息")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        manager.notify(1, builder.build());
    }
}
