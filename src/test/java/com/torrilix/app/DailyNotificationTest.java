/*
 * Tests the daily affirmation notification by firing the alarm that AlarmManager holds, idling the
 * main looper and reading notification id 15 through Robolectric's shadow. The tests share the
 * notification position and the last notification time kept by SharedPreferenceManager, and the
 * affirmations kept by AffirmationDBManager. In these runs, showing an affirmation moves the
 * position one past it, and the next alarm is set a day after the shown time.
 * ReadActivity.isInForeground is reset before each test because no notification appears while it
 * is true.
 */
package com.torrilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.torrilix.app.Business.Alarms.AlarmHandler;
import com.torrilix.app.Model.Constants.GeneralConstants;
import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationDBManager;
import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationObject;
import com.torrilix.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.torrilix.app.UI.Dashboard.ReadActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import affirmationsapi.AffirmationApiServer;

@RunWith(RobolectricTestRunner.class)
public class DailyNotificationTest {

    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferenceManager preferences = SharedPreferenceManager.getInstance();
    private final AffirmationDBManager affirmations = AffirmationDBManager.getInstance();

    @Before
    public void readerIsAway() {
        // The flag is static, so a true value left by an earlier test would block every
        // notification here.
        ReadActivity.isInForeground = false;
    }

    @Test
    public void notificationShowsTheStoredAffirmationAndOpensTheReaderOnIt() throws Exception {
        // The server is only needed while the first page downloads; everything read afterwards
        // comes from the database.
        AffirmationApiServer api = new AffirmationApiServer(AffirmationApiServer.DATA).useAsProxy();
        Activity reader;
        try {
            reader = Phone.launchApp();
            Phone.idleUntil(() -> affirmations.getDownloadedChapterCount(context) > 0);
        } finally {
            api.stop();
        }
        // The position is read before the alarm fires, because firing moves it on.
        int position = preferences.getNotificationChapter(context);
        String title = affirmations.getChapterByPosition(context, position).getTitle();
        // The reader is stopped before the alarm fires, as it would be once the user leaves it.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(reader);
        fireAlarm();

        assertEquals(title, shownText());
        // The content intent starts the splash, whose timed-out start opens the reader; the page
        // it opens on must show the notified title.
        notifications().getNotification(15).contentIntent.send();
        Activity splash = Phone.start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Phone.idleFor(GeneralConstants.SPLASH_TIME_OUT);
        Activity reopened = Phone.start(shadowOf(splash).getNextStartedActivity());
        Phone.idleFor(1000);
        ViewPager pager = reopened.findViewById(R.id.pgrReadChapters);
        // For a page already added, instantiateItem returns the existing fragment, so this reads
        // the page actually on screen.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        assertEquals(title, ((TextView) page.getView().findViewById(R.id.txtTitle)).getText().toString());
        assertNull(notifications().getNotification(15));
    }

    @Test
    public void noNotificationWhileTheReaderIsOnScreenOrNothingIsStored() throws Exception {
        // One hour back, so an alarm expected at shown + DAY distinguishes a day after the last
        // notification from a day after now.
        long shown = System.currentTimeMillis() - 3_600_000;
        preferences.setLastNotificationTime(context, shown);
        // fireAlarm sends the next scheduled alarm, so one must be scheduled first.
        AlarmHandler.getInstance().setNextAlarm(context);
        fireAlarm();
        assertEquals(0, notifications().size());

        store(0, "Stored");
        ReadActivity.isInForeground = true;
        fireAlarm();
        assertEquals(0, notifications().size());
        // Neither skipped alarm moves the position or the last time, so the schedule stays
        // anchored at shown + DAY.
        assertEquals(0, preferences.getNotificationChapter(context));
        assertEquals(shown + DAY, alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void positionPointsAtTheShownOneTheLastIncludedAndTheNextAlarmFollowsTheShownTime() throws Exception {
        store(0, "First");
        store(1, "Second");
        AlarmHandler.getInstance().setNextAlarm(context);
        fireAlarm();
        assertEquals("First", shownText());
        // Showing position 0 leaves the position at 1, one past the shown affirmation.
        assertEquals(1, preferences.getNotificationChapter(context));
        assertEquals(preferences.getLastNotificationTime(context) + DAY, alarms().peekNextScheduledAlarm().triggerAtTime);

        fireAlarm();
        assertEquals("Second", shownText());
        assertEquals(2, preferences.getNotificationChapter(context));

        // Clearing the shown notifications lets the size check below see only what this firing
        // does.
        context.getSystemService(NotificationManager.class).cancelAll();
        fireAlarm();
        assertEquals(0, notifications().size());
        // Only positions 0 and 1 are stored and the position is already 2, so this alarm shows
        // nothing and leaves the position unchanged.
        assertEquals(2, preferences.getNotificationChapter(context));
    }

    private void store(int position, String title) {
        // Parsing a JSON object sets only the title, leaving every other field at its default.
        AffirmationObject affirmation = new Gson().fromJson("{\"title\":\"" + title + "\"}", AffirmationObject.class);
        affirmation.setChapterPosition(position);
        affirmations.setChapterDetails(context, affirmation);
    }

    private void fireAlarm() throws Exception {
        // Sends the soonest scheduled alarm's PendingIntent without waiting for its time, then
        // runs what it posted on the main looper.
        alarms().peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownText() {
        // The affirmation's title is carried as the notification's EXTRA_TEXT.
        return notifications().getNotification(15).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
