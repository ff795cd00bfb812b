/*
 * Tests the reader's behaviour from the launcher icon on, with an affirmations API server started
 * as the proxy before each test and stopped after it. In these runs, 45 affirmations are stored in
 * steps of 20, 20 and 5 as the pager moves towards the end of what is stored. Its static helpers
 * for opening the reader, paging and reading the page on screen are also used by ReaderErrorsTest.
 * Each test acts through views, dialogs, menus or the alarm receiver, then checks the pager, the
 * stored count, saved preferences and started intents.
 */
package com.torrilix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.torrilix.app.Business.Alarms.AlarmReceiver;
import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationDBManager;
import com.torrilix.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.torrilix.app.UI.LauncherActivity;
import com.torrilix.app.UI.Dashboard.ReadActivity;
import com.torrilix.app.Utils.DateUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import affirmationsapi.AffirmationApiServer;

/** The reader's jobs, from the launcher icon on, against the affirmations API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private final SharedPreferenceManager preferences = SharedPreferenceManager.getInstance();
    private final Context app = RuntimeEnvironment.getApplication();
    private AffirmationApiServer api;

    @Before
    public void startApi() throws Exception {
        api = new AffirmationApiServer(AffirmationApiServer.DATA).useAsProxy();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    static int stored(Context context) {
        // The count grows with each fetched page: 20, then 40, then 45.
        return AffirmationDBManager.getInstance().getDownloadedChapterCount(context);
    }

    /** Launches the app and waits for the first page of affirmations and the page's reveal. */
    static Activity openReader() {
        Activity reader = Phone.launchApp();
        assertTrue(Phone.idleUntil(() -> stored(reader) == 20));
        Phone.idleFor(1000);
        return reader;
    }

    static ViewPager pager(Activity reader) {
        return reader.findViewById(R.id.pgrReadChapters);
    }

    /** Selects a page and waits until the given number of affirmations is stored. */
    static void pageTo(Activity reader, int position, int expectStored) {
        pager(reader).setCurrentItem(position);
        // The count is waited on first; the extra second then lets delayed page work run.
        assertTrue(Phone.idleUntil(() -> stored(reader) == expectStored));
        Phone.idleFor(1000);
    }

    /** The page on screen: the pager's primary fragment. */
    static View shownPage(Activity reader) {
        // The pager also holds fragments for neighbouring pages, so the visible hint is what
        // singles out the current one.
        for (Fragment page : ((ReadActivity) reader).getSupportFragmentManager().getFragments()) {
            if (page.getUserVisibleHint()) {
                return page.getView();
            }
        }
        throw new AssertionError("no page shown");
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void firstLoadShowsTodaysDateTheBannerAndTheInterstitial() {
        Activity reader = openReader();
        assertEquals(DateUtils.todaysDate(), text(shownPage(reader), R.id.txtTodayDate));
        // The total of 45 is known after only the first page has been stored.
        assertEquals(45, preferences.getTotalNumberOfChapters(reader));
        assertEquals("Ad", text(reader.getWindow().getDecorView(), R.id.adReadBanner));
        List<String> ads = new ArrayList<>();
        ShadowLog.getLogsForTag("Ads").forEach(log -> ads.add(log.msg));
        // Both ad messages are logged under the tag Ads; the list is printed on failure.
        assertTrue(ads.toString(), ads.contains("stand-in banner loaded") && ads.contains("stand-in interstitial shown"));
    }

    @Test
    public void pagingPrefetchesAndAppendsTheNextPagesAndSavesPositions() {
        Activity reader = openReader();
        ViewPager pager = pager(reader);
        assertEquals(20, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.imgSwipeRight).getVisibility());
        reader.findViewById(R.id.imgSwipeRight).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, preferences.getCurrentChapter(reader));
        // The notification position runs one ahead of the current page: page 1 gives 2.
        assertEquals(2, preferences.getNotificationChapter(reader));

        // Page 10 triggers the second fetch, so position 20, the first of the new page, must hold
        // the expected title.
        pageTo(reader, 10, 40);
        assertEquals("I focus on what I can do right now.", AffirmationDBManager.getInstance().getChapterByPosition(reader, 20).getTitle());
        assertEquals(40, pager.getAdapter().getCount());
        assertEquals(10, preferences.getCurrentChapter(reader));
        assertEquals(11, preferences.getNotificationChapter(reader));

        // The last stored page is saved as current, but the notification position stays behind it.
        pager.setCurrentItem(39);
        assertEquals(39, preferences.getCurrentChapter(reader));
        assertEquals(11, preferences.getNotificationChapter(reader));
        // Reaching page 39 triggers the last fetch of 5, bringing the store to 45.
        assertTrue(Phone.idleUntil(() -> stored(reader) == 45));
        // The adapter shows the 45 affirmations plus one extra end page.
        assertEquals(46, pager.getAdapter().getCount());
    }

    /** Pages on until all 45 are stored, then onto the extra end page. */
    private static Activity readerOnEndPage() {
        Activity reader = openReader();
        pageTo(reader, 10, 40);
        pageTo(reader, 30, 45);
        // Index 45 is the end page after the stored positions 0 to 44.
        pager(reader).setCurrentItem(45);
        Phone.idleFor(1000);
        return reader;
    }

    @Test
    public void endPageYesRestartsThroughTheLauncherWhichEmptiesTheStore() {
        Activity reader = readerOnEndPage();
        assertEquals(View.GONE, reader.findViewById(R.id.imgSwipeRight).getVisibility());
        // The same reset asked for by a start that is not the app's own is ignored.
        Phone.start(new Intent(app, LauncherActivity.class).putExtra("resetData", true));
        assertEquals(45, stored(reader));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();

        // The restart is started for a result, which lets the launcher learn which app asked for
        // the reset.
        Intent restart = shadowOf(reader).getNextStartedActivityForResult().intent;
        assertEquals(LauncherActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("resetData", false));
        assertTrue(reader.isFinishing());
        // The launcher is built from the recorded intent instead of Phone.start so the calling
        // package can be set before its creation runs.
        ActivityController<LauncherActivity> launcher = Robolectric.buildActivity(LauncherActivity.class, restart);
        // The system tells an activity started for a result which app started it.
        shadowOf(launcher.get()).setCallingPackage(reader.getPackageName());
        launcher.setup();
        // The reset empties the store and zeroes the total and the current position.
        assertEquals(0, stored(reader));
        assertEquals(0, preferences.getTotalNumberOfChapters(reader));
        assertEquals(0, preferences.getCurrentChapter(reader));
    }

    @Test
    public void endPageNoStepsBackAndYesOfflineShowsTheOfflineAlert() {
        Activity reader = readerOnEndPage();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnLikeDialogNo).performClick();
        Phone.idleFor(1000);
        // No steps back to 44, the last affirmation page.
        assertEquals(44, pager(reader).getCurrentItem());

        ReaderErrorsTest.setOnline(false);
        pager(reader).setCurrentItem(45);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnYes).performClick();
        // Offline, Yes keeps the reader on page 44, shows the offline alert and starts no
        // activity.
        assertEquals(44, pager(reader).getCurrentItem());
        assertEquals(app.getString(R.string.connection_offline_msg), text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.txtAlertMessage));
        assertNull(shadowOf(reader).getNextStartedActivity());
    }

    /** Opens the reader five times: the fifth open shows the like dialog. */
    private Dialog likeDialogOnFifthOpen() {
        openReader();
        // Opens two to four bring no dialog, as the check below confirms.
        for (int open = 2; open <= 4; open++) {
            Phone.start(new Intent(app, ReadActivity.class));
        }
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        Phone.start(new Intent(app, ReadActivity.class));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void likeYesThenRateWithoutAStoreShowsAToastAndTheDialogStopsComing() {
        likeDialogOnFifthOpen().findViewById(R.id.btnLikeDialogYes).performClick();
        // Yes leads to a thanks dialog; with no app to rate in, the rate button only shows a
        // toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnThanksDialogRate).performClick();
        assertEquals(app.getString(R.string.rate_handle_no_application), ShadowToast.getTextOfLatestToast());
        Phone.start(new Intent(app, ReadActivity.class));
        // A sixth open adds no dialog: only the like and thanks dialogs were ever shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void likeNoOpensFeedbackWhoseAddressStartsAMail() {
        likeDialogOnFifthOpen().findViewById(R.id.btnLikeDialogNo).performClick();
        Dialog feedback = ShadowDialog.getLatestDialog();
        feedback.findViewById(R.id.txtFeedbackEmail).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the mail intent; its mailto: URI carries no address.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertFalse(feedback.isShowing());
    }

    @Test
    public void shareSendsTheCurrentTitleThroughAChooserOrToastsWithoutAnApp() {
        Activity reader = openReader();
        // Page 1 is shown, so its title is what share sends.
        reader.findViewById(R.id.imgSwipeRight).performClick();
        Phone.idleFor(1000);
        shownPage(reader).findViewById(R.id.imgShare).performClick();
        // Nothing resolves a text/plain ACTION_SEND yet, so share only shows a toast.
        assertEquals(app.getString(R.string.read_no_app_to_handle), ShadowToast.getTextOfLatestToast());

        ResolveInfo sharer = new ResolveInfo();
        sharer.activityInfo = new ActivityInfo();
        sharer.activityInfo.packageName = "share.example";
        sharer.activityInfo.name = "share.example.Share";
        // Registering an activity for text/plain ACTION_SEND makes share start a chooser instead
        // of the toast.
        shadowOf(reader.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), sharer);
        shownPage(reader).findViewById(R.id.imgShare).performClick();
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shared, shared.startsWith("Every small step I take moves me forward."));
        assertTrue(shared, shared.contains(app.getString(R.string.app_link_android)));
    }

    @Test
    public void textSizeReleaseStoresTheSizeAndResizesTitleAndDate() {
        Activity reader = openReader();
        shadowOf(reader).clickMenuItem(R.id.textSize);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        SeekBar seekBar = popup.getContentView().findViewById(R.id.seekTextSize);
        assertEquals(6, seekBar.getMax());
        seekBar.setProgress(5);
        // setProgress alone does not store or apply anything; only the release of the thumb does.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);

        assertFalse(popup.isShowing());
        assertEquals(5, preferences.getTextSize(reader));
        View page = shownPage(reader);
        float sp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, reader.getResources().getDisplayMetrics());
        // At level 5 the title is 23 sp and the date 18 sp; both are compared in pixels using the
        // display's sp scale.
        assertEquals(23 * sp, ((TextView) page.findViewById(R.id.txtTitle)).getTextSize(), 0.01);
        assertEquals(18 * sp, ((TextView) page.findViewById(R.id.txtTodayDate)).getTextSize(), 0.01);
    }

    @Test
    public void reopeningStartsAtTheSavedPositionMovedByTheNotification() {
        Activity reader = openReader();
        // Page 5 becomes the saved current page and the notification position becomes 6.
        pager(reader).setCurrentItem(5);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(reader);
        // Calling the receiver directly shows the notification without an alarm.
        new AlarmReceiver().onReceive(app, new Intent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(15));

        Activity reopened = Phone.launchApp();
        // The reader reopens on page 6, where the notification position stood when the
        // notification fired, and saves it as current.
        assertEquals(6, pager(reopened).getCurrentItem());
        assertEquals(6, preferences.getCurrentChapter(reopened));
        // Reopening the reader removes the notification.
        assertNull(shadowOf(notifications).getNotification(15));
    }
}
