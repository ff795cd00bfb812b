/*
 * Runs on each alarm broadcast. It reads the stored notification position and looks up the
 * affirmation at that position. When one is found and the reader activity is not marked as in the
 * foreground, it posts the notification and stores the next position and the time shown. The next
 * alarm is set in every case, so a skipped day still keeps the daily cycle going; AlarmHandler
 * computes that alarm from the stored time.
 */
package com.torrilix.app.Business.Alarms;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationDBManager;
import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationObject;
import com.torrilix.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.torrilix.app.R;
import com.torrilix.app.UI.Dashboard.ReadActivity;
import com.torrilix.app.UI.LauncherActivity;

/**
 * Reached by the daily alarm. Unless the reader is on screen, shows notification 15 with the
 * affirmation at the notification position and moves that 1-based position on to the one shown, so
 * the reader opens on it, the last stored one included. Then it sets the next alarm.
 */
public class AlarmReceiver extends BroadcastReceiver {

    public static final int NOTIFICATION_ID = 15;
    private static final String CHANNEL_ID = "daily";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferenceManager preferences = SharedPreferenceManager.getInstance();
        int position = preferences.getNotificationChapter(context);
        // When no affirmation is found for the position, nothing is posted and the position is not
        // advanced, so the next alarm tries the same position again.
        AffirmationObject affirmation = AffirmationDBManager.getInstance().getChapterByPosition(context, position);
        if (!ReadActivity.isInForeground && affirmation != null) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Notification channels exist only from Android O onwards. Creating the same channel
            // id again on each alarm does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            // Tapping the notification opens the launcher activity. Newer Android versions require
            // the FLAG_IMMUTABLE mutability flag on PendingIntents.
            PendingIntent openApp = PendingIntent.getActivity(context, 0, new Intent(context, LauncherActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.star_on)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(affirmation.getTitle())
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(affirmation.getTitle()))
                    .setContentIntent(openApp)
                    .setAutoCancel(true);
            // The fixed id means a new day's notification replaces one still showing instead of
            // stacking beside it.
            notificationManager.notify(NOTIFICATION_ID, builder.build());

            // Both values change only after a notification was posted. AlarmHandler schedules from
            // the stored time, so a notification shown at 08:00 puts the next alarm at 08:00 on
            // the following day.
            preferences.setNotificationChapter(context, position + 1);
            preferences.setLastNotificationTime(context, System.currentTimeMillis());
        }
        // AlarmHandler uses set, which fires only once, so each alarm has to schedule the next,
        // even when nothing was shown.
        AlarmHandler.getInstance().setNextAlarm(context);
    }
}
