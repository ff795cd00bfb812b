/*
 * Shows stored chapters one per page in a ViewPager and downloads more from a server in pages of
 * PAGE_LENGTH, saving them to a local database as the reader nears the end of what is stored. The
 * stored chapter count from AffirmationDBManager and the server total kept in
 * SharedPreferenceManager decide the pager size, the arrow buttons, the progress bar, when to
 * prefetch and which reading position is saved. getQuotesList sends one Volley GET; its success
 * handler inserts chapters and calls reloadTabs, while both handlers clear isFetchingChapters and,
 * when nothing is stored yet, show error and retry text. While offline a connectivity receiver
 * waits and starts a fetch once the device is online. The dialog helpers record the open dialog in
 * currentDialog so the lifecycle methods can close or reopen it, and a stored counter decides when
 * the like, rate and feedback dialogs appear.
 */
package com.torrilix.app.UI.Dashboard;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrilix.app.Business.Alarms.AlarmReceiver;
import com.torrilix.app.Business.ApplicationController;
import com.torrilix.app.Business.GoogleAds.BannerAdManager;
import com.torrilix.app.Business.ServerConnector.VolleyErrorHandler;
import com.torrilix.app.Business.ServerConnector.VolleyGet;
import com.torrilix.app.Model.CustomObjects.ContinuesFetchModel;
import com.torrilix.app.Model.CustomObjects.ServerResponseModel;
import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationDBManager;
import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationObject;
import com.torrilix.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.torrilix.app.R;
import com.torrilix.app.UI.LauncherActivity;
import com.torrilix.app.Utils.DeviceUtils;
import com.torrilix.app.Utils.ToastUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdView;
import com.google.gson.reflect.TypeToken;
import com.calbetra.logger.Business.Logger;

import java.util.List;

import org.json.JSONObject;

public class ReadActivity extends AppCompatActivity {

    /**
     * Number of chapters asked for in each request; it also divides the stored count when the next
     * page index is worked out.
     */
    private static final int PAGE_LENGTH = 20;
    /**
     * Public and static; it is true from onStart until onStop of this screen.
     */
    public static boolean isInForeground = false;
    private ChaptersPagerAdapter chaptersPagerAdapter;
    private static final String TAG = "ReadActivity";
    private ImageView imgSwipeLeft, imgSwipeRight;
    private ProgressBar progressIndicator;
    private BroadcastReceiver connectionReceiver;
    /**
     * True from the moment a request is sent until one of its handlers runs. The swipe,
     * retry-guarded and prefetch paths check it so that only one request is in flight.
     */
    private boolean isFetchingChapters = false;
    private ViewPager viewPager;
    private Context context;
    private Dialog confirmationDialog, offlineAlertDialog;
    /**
     * The dialog now on screen, or null; onSaveInstanceState closes it and onRestoreInstanceState
     * reopens it.
     */
    private Dialog currentDialog;
    private Button btnRetry;
    private TextView txtError;
    private TextView txtErrorTitle;
    private ProgressBar progressChapter;
    /**
     * Set when the reader reaches the last stored page while offline; a successful response clears
     * it, and onResume checks it to start the missing fetch.
     */
    private Boolean isStuck = false;
    /**
     * Automatic retries run only while this is below 3. Starting at 1 gives two retries (1 to 2,
     * then 2 to 3) before the retry message shows. A successful response sets it to 3, so later
     * failures in this activity show the message at once.
     */
    private int retryCount = 1;

    /**
     * The null check keeps this to a single registration even when it is called repeatedly.
     */
    private void registerConnectionBroadcast() {
        if (connectionReceiver == null) {
            connectionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast fires on every connectivity change, so it acts only once the
                    // device is online.
                    if (DeviceUtils.isOnline(context)) {
                        // showProgress is true when chapters are already stored; the success
                        // handler then shows a "Back online" toast and closes the offline alert.
                        int numberOfChaptersInDatabase = AffirmationDBManager.getInstance().getDownloadedChapterCount(context);
                        if (numberOfChaptersInDatabase == 0) {
                            getQuotesList(false);
                        } else {
                            getQuotesList(true);
                        }
                        // Stops listening after the first online notification, so a single
                        // reconnect starts a single fetch.
                        deregisterConnectionBroadcast();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            // Registered on the activity itself; onPause and getQuotesList unregister it through
            // deregisterConnectionBroadcast.
            context.registerReceiver(connectionReceiver, filter);
        }
    }

    /**
     * Resetting the field to null makes this harmless to call again and lets
     * registerConnectionBroadcast build a fresh receiver later.
     */
    private void deregisterConnectionBroadcast() {
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_activity);
        context = this;
        progressIndicator = findViewById(R.id.progressRead);
        viewPager = findViewById(R.id.pgrReadChapters);
        imgSwipeLeft = findViewById(R.id.imgSwipeLeft);
        imgSwipeRight = findViewById(R.id.imgSwipeRight);
        txtErrorTitle = findViewById(R.id.txtErrorTitle);
        btnRetry = findViewById(R.id.btnRetry);
        txtError = findViewById(R.id.txtError);
        progressChapter = findViewById(R.id.progressFetchingChapter);

        AdView adBanner = findViewById(R.id.adReadBanner);
        // Loads the banner ad into the layout's AdView using the app id from resources.
        BannerAdManager.showBannerAd(context, getString(R.string.google_ad_application_id), adBanner);


        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is blanked so the toolbar shows no text.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        imgSwipeLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Moves the pager back one page, as a swipe would.
                viewPager.arrowScroll(View.FOCUS_LEFT);
            }
        });

        imgSwipeRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After moving right, a fetch starts only if the current item is the last stored
                // chapter and the server has more. Example: total 50, stored 20, current item 19
                // gives 20 - 1 == 19 and 50 > 20, so the next page is requested, or the offline
                // alert is shown.
                viewPager.arrowScroll(View.FOCUS_RIGHT);
                if (!isFetchingChapters) {
                    // A total of 0 means no response has set it yet, and the arrow then never
                    // starts a fetch.
                    if (SharedPreferenceManager.getInstance().getTotalNumberOfChapters(context) != 0 &&
                            AffirmationDBManager.getInstance().getDownloadedChapterCount(context) - 1 == viewPager.getCurrentItem() &&
                            SharedPreferenceManager.getInstance().getTotalNumberOfChapters(context) >
                                    AffirmationDBManager.getInstance().getDownloadedChapterCount(context)) {
                        if (!DeviceUtils.isOnline(context)) {
                            showOfflineAlertDialog();
                        } else {
                            getQuotesList(false);
                        }
                    }
                }
            }
        });

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The retry button matters only while the database is empty; once any chapter is
                // stored, paging drives fetching.
                if (AffirmationDBManager.getInstance().getDownloadedChapterCount(context) == 0) {
                    if (!DeviceUtils.isOnline(context)) {
                        showOfflineAlertDialog();
                    } else {
                        getQuotesList(false);
                    }
                }
            }
        });

        // Once the stored counter equals exactly 4, the next launch shows the like dialog instead
        // of counting. The like, rate and no-thanks paths move it past 4 and Remind resets it, so
        // the check can later match again.
        if (SharedPreferenceManager.getInstance().getDialogCount(context) == 4) {
            showLikeDialog();
        } else {
            SharedPreferenceManager.getInstance().incrementDialogCount(context);
        }


        // The adapter must exist before the first fetch, because the success handler calls
        // reloadTabs, which notifies it.
        loadTabs();

        // On first use nothing is stored yet, so a fetch starts at once, or the offline alert is
        // shown.
        if (AffirmationDBManager.getInstance().getDownloadedChapterCount(context) == 0) {
            if (!DeviceUtils.isOnline(context)) {
                showOfflineAlertDialog();
            } else {
                getQuotesList(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No receiver is left registered while the screen is paused; onResume registers it again
        // if the reader is still stuck.
        deregisterConnectionBroadcast();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onStart may already have started the fetch for the stuck page; a second one must not start.
        if (isStuck && !isFetchingChapters) {
            if (DeviceUtils.isOnline(context)) {
                getQuotesList(true);
            } else {
                registerConnectionBroadcast();
            }
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears the chapter notification posted under AlarmReceiver's id, since the reader is now
        // on this screen.
        mNotificationManager.cancel(AlarmReceiver.NOTIFICATION_ID);
    }

    /**
     * Builds the adapter and the page listener once in onCreate; later data changes go through
     * reloadTabs.
     */
    private void loadTabs() {
        chaptersPagerAdapter = new ChaptersPagerAdapter(context, getSupportFragmentManager());
        viewPager.setAdapter(chaptersPagerAdapter);


        // The bar runs from 0 to the server total and shows the current chapter counted from 1, so
        // chapter index 4 of 50 shows 5 of 50.
        progressIndicator.setMax(SharedPreferenceManager.getInstance().getTotalNumberOfChapters(context));
        progressIndicator.setProgress(SharedPreferenceManager.getInstance().getCurrentChapter(context) + 1);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                progressIndicator.setProgress(position + 1);
                setVisibilityOfButtons();
                // Every page change may prefetch, update the last-chapter flag, open the restart
                // dialog or save the reading position.
                handleActionForSelectedTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setVisibilityOfButtons();
    }

    /**
     * Prefetches when the reader is within 10 pages of the stored end and the server has more.
     * Example: 40 stored, total 100, position 30 gives 40 - 30 = 10, which is at most 10, so page
     * 3 is requested. At position 39, the last stored page, an offline device marks the reader
     * stuck, waits for connectivity and shows the alert.
     */
    private void handleActionForSelectedTab(int position) {
        int numberOfChaptersInDatabase = AffirmationDBManager.getInstance().getDownloadedChapterCount(context);
        int totalNumberOfChapters = SharedPreferenceManager.getInstance().getTotalNumberOfChapters(context);

        if (!isFetchingChapters && numberOfChaptersInDatabase - position <= 10 && numberOfChaptersInDatabase < totalNumberOfChapters) {
            if (position == numberOfChaptersInDatabase - 1) {
                if (!DeviceUtils.isOnline(context)) {
                    isStuck = true;
                    registerConnectionBroadcast();
                    showOfflineAlertDialog();
                } else {
                    getQuotesList(false);
                }
            } else {
                getQuotesList(false);
            }
        }

        // The flag is true only on the last stored chapter, and only once a total is known.
        if (totalNumberOfChapters != 0 && position == numberOfChaptersInDatabase - 1) {
            SharedPreferenceManager.getInstance().setIsLastChapterRead(context, true);
        } else {
            SharedPreferenceManager.getInstance().setIsLastChapterRead(context, false);
        }
        // Position equal to the total is the extra end page that getCount adds once everything is
        // downloaded, so reaching it asks whether to restart.
        if (totalNumberOfChapters != 0 && position == totalNumberOfChapters) {
            showConfirmationDialog();
        }

        // Example with 40 stored: position 12 saves current 12 and notification chapter 13;
        // position 39 saves only current 39; the end page at 40 saves neither.
        if (position < (numberOfChaptersInDatabase - 1)) {
            SharedPreferenceManager.getInstance().setCurrentChapter(context, position);
            SharedPreferenceManager.getInstance().setNotificationChapter(context, position + 1);
        } else if (position == (numberOfChaptersInDatabase - 1)) {
            SharedPreferenceManager.getInstance().setCurrentChapter(context, position);
        }
    }

    /**
     * The left arrow hides on the first page. The right arrow hides on the end page, where the
     * index equals the total, and also while the total is still 0.
     */
    private void setVisibilityOfButtons() {
        int totalNumberOfChapters = SharedPreferenceManager.getInstance().getTotalNumberOfChapters(context);
        imgSwipeLeft.setVisibility(viewPager.getCurrentItem() == 0 ? View.GONE : View.VISIBLE);
        imgSwipeRight.setVisibility(totalNumberOfChapters != 0 && viewPager.getCurrentItem() != totalNumberOfChapters ? View.VISIBLE : View.GONE);
    }

    /**
     * The adapter returns POSITION_NONE, so notifyDataSetChanged rebuilds every page against the
     * new stored count. It then jumps to the saved chapter and runs the tab handler, which may
     * start a prefetch of its own when isFetchingChapters is false.
     */
    private void reloadTabs() {
        chaptersPagerAdapter.notifyDataSetChanged();

        viewPager.setCurrentItem(SharedPreferenceManager.getInstance().getCurrentChapter(context));
        setVisibilityOfButtons();
        handleActionForSelectedTab(SharedPreferenceManager.getInstance().getCurrentChapter(context));

        progressIndicator.setMax(SharedPreferenceManager.getInstance().getTotalNumberOfChapters(context));
        progressIndicator.setProgress(SharedPreferenceManager.getInstance().getCurrentChapter(context) + 1);
    }

    /**
     * Sends one request for the next page; the handlers below run later on the response and update
     * the database, the views and the flags.
     */
    public void getQuotesList(final boolean showProgress) {
        // Drops any waiting receiver first so a later connectivity broadcast cannot start a second
        // fetch for the same page.
        deregisterConnectionBroadcast();
        Response.Listener<JSONObject> responseHandler =
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The TypeToken keeps the nested generic types, so Gson builds the
                        // wrapper, the page model and its AffirmationObject items.
                        ServerResponseModel<ContinuesFetchModel<AffirmationObject>> responseObject = ApplicationController.gson.fromJson(response.toString(),
                                new TypeToken<ServerResponseModel<ContinuesFetchModel<AffirmationObject>>>() {
                                }.getType());
                        // Any response that reaches here hides the spinner and the error views,
                        // whether or not the body carries an error.
                        isStuck = false;
                        btnRetry.setVisibility(View.GONE);
                        txtError.setVisibility(View.GONE);
                        txtErrorTitle.setVisibility(View.GONE);
                        progressChapter.setVisibility(View.GONE);
                        if (responseObject.getError() == null) {
                            retryCount = 3;
                            if (showProgress) {
                                ToastUtils.showToastCenter(context, "Back online");
                                if (offlineAlertDialog != null && offlineAlertDialog.isShowing())
                                    offlineAlertDialog.dismiss();
                            }
                            // The total is stored before the insert so that getCount, called by
                            // reloadTabs, compares against the new value.
                            SharedPreferenceManager.getInstance().setTotalNumberOfChapters(context, responseObject.getData().getTotalRecords());
                            List<AffirmationObject> chapterList = responseObject.getData().getDataList();
                            // When the database is still empty and the page is empty as well, the
                            // server has no chapters, and a no-chapter message is shown instead of
                            // pages.
                            if (AffirmationDBManager.getInstance().getDownloadedChapterCount(context) == 0) {
                                if (chapterList.isEmpty()) {
                                    errorAndRetryTextVisible();
                                    txtError.setText(getString(R.string.no_chapter_message));
                                    txtErrorTitle.setText(getString(R.string.no_chapter_message_title));
                                } else {
                                    txtError.setVisibility(View.GONE);
                                    txtErrorTitle.setVisibility(View.GONE);
                                    btnRetry.setVisibility(View.GONE);
                                }
                            }
                            // Chapter positions continue from the stored count. Example: 20 stored
                            // and 20 returned, each insert giving 1, produce positions 20 to 39. A
                            // result of 0 or less does not advance the index, so the next chapter
                            // is given the same position.
                            int indexDB = AffirmationDBManager.getInstance().getDownloadedChapterCount(context);
                            for (AffirmationObject chapter : chapterList) {
                                chapter.setChapterPosition(indexDB);
                                long insertVal = AffirmationDBManager.getInstance().setChapterDetails(context, chapter);
                                if (insertVal > 0) {
                                    indexDB += insertVal;
                                }
                            }
                            // reloadTabs runs while isFetchingChapters is still true, so the tab
                            // handler it calls cannot start another request during the reload.
                            reloadTabs();
                            isFetchingChapters = false;

                        } else {
                            // Cleared before an automatic retry below marks its own request.
                            isFetchingChapters = false;
                            // Error text is shown only when no chapter is stored; with stored
                            // chapters the reader keeps paging and the failure is only logged.
                            if (AffirmationDBManager.getInstance().getDownloadedChapterCount(context) == 0) {
                                errorAndRetryTextVisible();

                                if (!DeviceUtils.isOnline(context)) {
                                    txtError.setText(getString(R.string.connection_offline_msg));
                                    txtErrorTitle.setText(getString(R.string.connection_offline_msg_title));
                                } else if (retryCount < 3) {
                                    // The retry is sent before the count rises; both happen in the
                                    // same callback, so the retry's response cannot arrive in
                                    // between.
                                    getQuotesList(false);
                                    retryCount++;
                                } else {
                                    txtErrorTitle.setText(getString(R.string.retry_title));
                                    txtError.setText(getString(R.string.retry));
                                }
                            }
                            // The server error object is written to the app log with its text.
                            Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getQuotesList", "API - Server returned Error - " + responseObject.getError().toString());

                        }
                    }
                };
        Response.ErrorListener errorHandler = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both handlers clear this flag so the swipe, retry and prefetch paths can start a
                // new request; here it is cleared before an automatic retry below marks its own.
                isFetchingChapters = false;
                // The spinner is hidden on any failure; it was shown only while the database was
                // empty.
                progressChapter.setVisibility(View.GONE);
                if (AffirmationDBManager.getInstance().getDownloadedChapterCount(context) == 0) {
                    errorAndRetryTextVisible();

                    if (!DeviceUtils.isOnline(context)) {
                        txtError.setText(getString(R.string.connection_offline_msg));
                        txtErrorTitle.setText(getString(R.string.connection_offline_msg_title));
                    } else if (error instanceof TimeoutError) {
                        txtErrorTitle.setText("");
                        txtError.setText(getString(R.string.volleyError_Timeout));
                    } else if (retryCount < 3) {
                        getQuotesList(false);
                        retryCount++;
                    } else {
                        txtErrorTitle.setText(getString(R.string.retry_title));
                        txtError.setText(getString(R.string.retry));
                    }
                }
                // The Volley error type goes to the error handler's log, and the message, or
                // "unknown" for a null error, to the app log.
                VolleyErrorHandler.logVolleyErrorType(error);
                if (error != null)
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getQuotesList", "error Response" + error.getMessage(), null);
                else
                    Logger.getInstance().write(Logger.LogLevel.Error, TAG, "getQuotesList", "error Response - unknown", null);


                VolleyErrorHandler.logVolleyErrorType(error);

            }
        };

        // The full-screen spinner shows only for the first load; later page fetches run without
        // it.
        if (AffirmationDBManager.getInstance().getDownloadedChapterCount(context) == 0)
            progressChapter.setVisibility(View.VISIBLE);

        btnRetry.setVisibility(View.GONE);
        txtError.setVisibility(View.GONE);
        txtErrorTitle.setVisibility(View.GONE);
        // Set just before sending, so every check that runs until a handler fires sees the request
        // as in flight.
        isFetchingChapters = true;

        // Next page to fetch, based on how many chapters are already stored
        int pageIndex = AffirmationDBManager.getInstance().getDownloadedChapterCount(context) / PAGE_LENGTH + 1;

        String url = "http://api.example/OnePercentBetter/api/AffirmationListForMobile/?pageIndex=" + pageIndex + "&pageLength=" + PAGE_LENGTH;

        // The request is sent without authorization; the two listeners above receive the result.
        VolleyGet.getInstance().makeJsonObjectRequestUnauthorized(Request.Method.GET, url, null, responseHandler, errorHandler);
    }

    /**
     * Shows only the retry button and both error texts; each caller sets the text that fits its
     * case afterward.
     */
    private void errorAndRetryTextVisible() {
        btnRetry.setVisibility(View.VISIBLE);
        txtError.setVisibility(View.VISIBLE);
        txtErrorTitle.setVisibility(View.VISIBLE);
    }

    private void showOfflineAlertDialog() {
        // Nothing is built while an offline alert is already on screen, so repeated triggers never
        // stack alerts.
        if (offlineAlertDialog == null || !offlineAlertDialog.isShowing()) {
            offlineAlertDialog = new Dialog(context);
            offlineAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            offlineAlertDialog.setContentView(R.layout.alert_dialog);
            TextView txtMsg = offlineAlertDialog.findViewById(R.id.txtAlertMessage);
            TextView txtMsgTitle = offlineAlertDialog.findViewById(R.id.txtErrorTitleDialog);
            TextView txtFeedbackTitle = offlineAlertDialog.findViewById(R.id.txtFeedbackTitle);
            txtFeedbackTitle.setVisibility(View.GONE);

            Button btnOk = offlineAlertDialog.findViewById(R.id.btnOk);
            ProgressBar progressBar = offlineAlertDialog.findViewById(R.id.pBarChapter);
            // The page's own retry button is hidden while the alert is open; the OK handler
            // decides what shows after it closes.
            btnRetry.setVisibility(View.GONE);

            txtMsg.setText(getString(R.string.connection_offline_msg));
            txtMsgTitle.setText(getString(R.string.connection_offline_msg_title));
            progressBar.setVisibility(View.GONE);

            btnOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After closing, the state shown depends on the data: with chapters stored
                    // nothing changes; with none it shows offline, fetching or retry-again text.
                    currentDialog = null;
                    offlineAlertDialog.dismiss();

                    if (AffirmationDBManager.getInstance().getDownloadedChapterCount(context) == 0) {
                        errorAndRetryTextVisible();

                        if (!DeviceUtils.isOnline(context)) {
                            txtError.setText(getString(R.string.connection_offline_msg));
                            txtErrorTitle.setText(getString(R.string.connection_offline_msg_title));
                        } else if (isFetchingChapters) {
                            btnRetry.setVisibility(View.GONE);
                            txtError.setText("");
                            txtErrorTitle.setText("");
                        } else {
                            txtErrorTitle.setText("");
                            txtError.setText(getString(R.string.retry_again));
                        }
                    }
                }
            });
            // Closing the alert takes the OK button or the back key; a touch outside it does
            // nothing.
            offlineAlertDialog.setCanceledOnTouchOutside(false);
            currentDialog = offlineAlertDialog;
            offlineAlertDialog.show();
        }
    }

    /**
     * A new dialog is built on every call; reaching the end page again builds another.
     */
    private void showConfirmationDialog() {
        confirmationDialog = new Dialog(context);
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmationDialog.setContentView(R.layout.restart_confirmation_dialog);
        Button btnYes = confirmationDialog.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog = null;
                confirmationDialog.dismiss();

                // Restarting needs a connection. Online, it opens LauncherActivity with resetData
                // and finishes this screen; the start is for a result only so that LauncherActivity
                // sees that this app asked for the reset. Offline, it steps back off the end page
                // and shows the offline alert.
                if (DeviceUtils.isOnline(context)) {
                    Intent intent = new Intent(context, LauncherActivity.class);
                    intent.putExtra("resetData", true);
                    startActivityForResult(intent, 0);
                    finish();
                } else {
                    currentDialog = null;
                    confirmationDialog.dismiss();
                    // Steps back one page so the reader is no longer on the end page that
                    // triggered this dialog.
                    viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                    showOfflineAlertDialog();
                }
            }
        });

        // cancel() rather than dismiss() runs the cancel listener below, so No moves the pager
        // back a page, the same as the back key.
        Button btnNo = confirmationDialog.findViewById(R.id.btnLikeDialogNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog = null;
                confirmationDialog.cancel();
            }
        });

        currentDialog = confirmationDialog;
        confirmationDialog.show();

        confirmationDialog.setCanceledOnTouchOutside(false);

        // Attached after show(), yet it still applies to any cancel that happens later.
        confirmationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
            }
        });
    }

    /**
     * Yes leaves the counter unchanged and opens the rate dialog; No raises the counter past 4 and
     * opens the feedback dialog.
     */
    private void showLikeDialog() {
        final Dialog dialogLike = new Dialog(context);
        dialogLike.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogLike.setContentView(R.layout.like_dialog);
        Button btnYes = dialogLike.findViewById(R.id.btnLikeDialogYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentDialog = null;
                dialogLike.dismiss();
                showRateDialog();
            }
        });

        Button btnNo = dialogLike.findViewById(R.id.btnLikeDialogNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogLike.dismiss();
                SharedPreferenceManager.getInstance().incrementDialogCount(context);
                showFeedbackDialog();
                currentDialog = null;
            }
        });

        currentDialog = dialogLike;
        dialogLike.show();

        dialogLike.setCanceledOnTouchOutside(false);
    }

    /**
     * Rate and No thanks raise the counter so the like check no longer matches, while Remind
     * resets it so counting starts over.
     */
    private void showRateDialog() {
        final Dialog dialogRate = new Dialog(context);
        dialogRate.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogRate.setContentView(R.layout.like_thanks_dialog);
        Button btnRate = dialogRate.findViewById(R.id.btnThanksDialogRate);
        btnRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the store listing, or a toast when no app can handle it, and then records
                // that the prompt was answered.
                openLinkForRatingApplication();
                SharedPreferenceManager.getInstance().incrementDialogCount(context);
                currentDialog = null;
                dialogRate.dismiss();
            }
        });

        Button btnRemind = dialogRate.findViewById(R.id.btnThanksDialogRemind);
        btnRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceManager.getInstance().resetDialogCount(context);
                currentDialog = null;
                dialogRate.dismiss();
            }
        });

        Button btnNever = dialogRate.findViewById(R.id.btnThanksDialogNoThanks);
        btnNever.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferenceManager.getInstance().incrementDialogCount(context);
                currentDialog = null;
                dialogRate.dismiss();
            }
        });

        currentDialog = dialogRate;
        dialogRate.show();

        dialogRate.setCanceledOnTouchOutside(false);
    }

    /**
     * Opens an email chooser addressed to the feedback address, and closes the dialog only if the
     * chooser started.
     */
    private void showFeedbackDialog() {
        final Dialog dialogFeedback = new Dialog(context);
        dialogFeedback.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogFeedback.setContentView(R.layout.feedback_dialog);
        TextView txtFeedbackEmail = dialogFeedback.findViewById(R.id.txtFeedbackEmail);
        txtFeedbackEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                // ACTION_SENDTO with a bare mailto URI limits the chooser to apps that handle
                // email.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                try {
                    startActivity(Intent.createChooser(intent, ""));
                    if (dialogFeedback.isShowing()) {
                        currentDialog = null;
                        dialogFeedback.dismiss();
                    }
                } catch (ActivityNotFoundException ex) {
                    // With no email app the dialog stays open and a toast explains why.
                    ToastUtils.showToast(context, "There is no email client installed.");
                }
            }
        });

        // Unlike the other dialogs, this one also closes on a touch outside it.
        dialogFeedback.setCanceledOnTouchOutside(true);
        currentDialog = dialogFeedback;
        dialogFeedback.show();

    }

    /**
     * resolveActivity checks for a handler first, so startActivity is never called without one;
     * otherwise a toast is shown.
     */
    private void openLinkForRatingApplication() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=com.torrilix.app"));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            startActivity(intent);
        } else {
            ToastUtils.showToastCenter(context, getString(R.string.rate_handle_no_application));
        }
    }

    /**
     * Runs on every start, before onResume. If the stored notification chapter differs from the
     * saved current chapter, the current chapter moves to the page before it; for example, a
     * notification chapter of 20 sets current to 19. reloadTabs then shows that page.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isInForeground = true;
        int notificationChapterPosition = SharedPreferenceManager.getInstance().getNotificationChapter(context);
        int numberOfChaptersInDatabase = AffirmationDBManager.getInstance().getDownloadedChapterCount(context);
        int currentChapterPosition = SharedPreferenceManager.getInstance().getCurrentChapter(context);
        // With an empty database there is no page to move to, so the saved position is left alone.
        if (numberOfChaptersInDatabase != 0 && notificationChapterPosition != currentChapterPosition) {
            SharedPreferenceManager.getInstance().setCurrentChapter(context, notificationChapterPosition - 1);
        }
        reloadTabs();
    }

    @Override
    protected void onStop() {
        // Both dialogs built by this screen close when it leaves view, and currentDialog is
        // cleared so nothing is reopened.
        isInForeground = false;
        if (confirmationDialog != null && confirmationDialog.isShowing()) {
            currentDialog = null;
            confirmationDialog.dismiss();
        }

        if (offlineAlertDialog != null && offlineAlertDialog.isShowing()) {
            currentDialog = null;
            offlineAlertDialog.dismiss();
        }
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The dialog closes before state is saved; its reference stays, so onRestoreInstanceState
        // reopens it if this same instance still holds it.
        if (currentDialog != null)
            currentDialog.dismiss();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (currentDialog != null)
            currentDialog.show();
    }

    /**
     * Makes one AffirmationFragment per page and sizes the pager from the stored and total counts.
     */
    class ChaptersPagerAdapter extends FragmentStatePagerAdapter {
        private Context context;

        public ChaptersPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            this.context = context;
        }

        @Override
        public Fragment getItem(int position) {
            AffirmationFragment fragment = new AffirmationFragment();
            Logger.getInstance().write(Logger.LogLevel.Info, TAG, "getItem", "Putting data in bundle");
            Bundle args = new Bundle();
            // The fragment receives only its page index through its arguments.
            args.putInt("position", position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // Both counts are read again on each call, so a refresh after an insert shows the new
            // pages. Example: total 50 with 50 stored gives 51 pages; with 30 stored it gives 30.
            int downloadedChapterCount = AffirmationDBManager.getInstance().getDownloadedChapterCount(context);
            int totalNumberOfChapters = SharedPreferenceManager.getInstance().getTotalNumberOfChapters(context);
            // One extra page past the last chapter once everything is downloaded
            if (totalNumberOfChapters != 0 && downloadedChapterCount == totalNumberOfChapters) {
                return downloadedChapterCount + 1;
            }
            return downloadedChapterCount;
        }

        /**
         * Marking every page as changed makes notifyDataSetChanged rebuild them all, so the end
         * page and new chapters appear.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
