/*
 * Installed as a thread's uncaught-exception handler, it reacts to a crash by starting
 * EmailExceptionService with the throwable and the logger config. It then relaunches the given
 * activity with the throwable attached, if one was given, and ends the process.
 */
package com.calbetra.logger.Business.CrashReport;

import android.content.Context;
import android.content.Intent;

import com.calbetra.logger.Business.ReportIssue.EmailExceptionService;
import com.calbetra.logger.Model.LoggerConfig;

/**
 * UncaughtException handler to report all crashes to developer
 *
 */
public class LoggerExceptionHandler implements Thread.UncaughtExceptionHandler {
    private final Context myContext;
    private LoggerConfig config;
    /**
     * Activity intent to relaunch after a crash; when it is null, the process just ends.
     */
    private Intent intent;
    public static final String CONFIG_KEY = "Config";
    public static final String THROWABLE_KEY = "Throwable";

    /**
     * Constructor to get the current context
     *
     * @param context
     */
    public LoggerExceptionHandler(final Context context, Intent intent, LoggerConfig config) {
        myContext = context;
        this.config=config;
        this.intent=intent;
    }

    /**
     * UncaughtException handler
     *
     * @param thread
     * @param exception
     */
    public void uncaughtException(Thread thread, Throwable exception) {

        // The throwable and the config travel as serializable extras, and EmailExceptionService
        // reads them back under these same two keys.
        Intent mailIntent = new Intent(myContext, EmailExceptionService.class);
        mailIntent.putExtra(THROWABLE_KEY, exception);
        mailIntent.putExtra(CONFIG_KEY, config);
        myContext.startService(mailIntent);

        if (intent != null) {
            // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
            // with CLEAR_TOP drops the activities of the crashed task.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra(THROWABLE_KEY, exception);
            myContext.startActivity(intent);

        }

        // The process ends here, so the crashed thread never resumes.
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);

    }
}
