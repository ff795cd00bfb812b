package com.torrilix.app.Business.Alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.torrilix.app.Model.SharedPreferenceAccess.SharedPreferenceManager;

/**
 * Schedules the daily affirmation notification: one day after the last one was shown, or one day
 * from now when none was shown yet or that time has passed.
 */
public class AlarmHandler {

    public static final long INTERVAL = AlarmManager.INTERVAL_DAY;
    private static AlarmHandler handler = null;

    private AlarmHandler() {
    }

    public static AlarmHandler getInstance() {
        if (handler == null) {
            handler = new AlarmHandler();
        }
        return handler;
    }

    public void setNextAlarm(Context context) {
        long now = System.currentTimeMillis();
        long next = SharedPreferenceManager.getInstance().getLastNotificationTime(context) + INTERVAL;
        if (next <= now) {
            next = now + INTERVAL;
        }
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, next, alarmIntent);
    }
}
