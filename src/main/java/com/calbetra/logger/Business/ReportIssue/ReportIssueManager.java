/*
 * Composes the text of issue and crash emails: a subject with the app name and the current date
 * and time, and bodies listing the app version name and code, Android SDK level, device model and
 * time zone. The user's comments can lead the body. All values come from LoggerConfig, DeviceUtils
 * and the platform at the moment of each call.
 */
package com.calbetra.logger.Business.ReportIssue;

import android.content.Context;
import android.os.Build;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;
import com.calbetra.logger.Utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Class to get the subject and body of the mails
 *
 */

class ReportIssueManager {

    /**
     * Created lazily by getInstance; the class holds no other state and its methods are static, so
     * the instance only serves as a call target.
     */
    private static ReportIssueManager manager = null;

    /**
     * To initialize the object of the class as singleton
     *
     * @return
     */
    public static ReportIssueManager getInstance() {
        if (manager == null) {
            manager = new ReportIssueManager();
        }

        return manager;
    }

    /**
     * To get the message body for device details
     *
     * @return
     */
    public static String getMessageBody(Context context) {
        // Stays null if any lookup below throws, so callers get null rather than a partial body.
        String msgBody = null;

        try {
            msgBody = "\nDEVICE DETAILS:\n" +
                    LoggerConfig.getInstance().getAppName() + " Version Name: " + DeviceUtils.getManifestVersion(context) + "\n" +
                    LoggerConfig.getInstance().getAppName() +" Version Code: " + DeviceUtils.getVersionCode(context) + "\n" +
                    "Android SDK Version : " + Build.VERSION.SDK_INT + "\n" +
                    "Model No : " + DeviceUtils.getDeviceName() + "\n" +
                    "TimeZone : " + TimeZone.getDefault().getDisplayName();

        } catch (Exception exp) {
            // The error is logged under the context's class name at Error level, so it is dropped
            // while Logger's level is Critical or unset.
            Logger.getInstance().write(Logger.LogLevel.Error, context.getClass().getName(), "getMessageBody", exp.getMessage());
        }

        return msgBody;
    }

    /**
     * To get the message body for device details and user's input feedback
     *
     * @return
     */
    public static String getMessageBody(Context context, String userComments) {
        String msgBody = null;

        try {
            // Same device details as the one-argument overload, with the user's comments placed
            // first under a prompt line.
            msgBody = "\nPlease Explain Your Issue Here:\n" + "\n" +
                    userComments + "\n"  + "\n" +
                    "DEVICE DETAILS:\n" +
                    LoggerConfig.getInstance().getAppName() + " Version Name: " + DeviceUtils.getManifestVersion(context) + "\n" +
                    LoggerConfig.getInstance().getAppName() + " Version Code: " + DeviceUtils.getVersionCode(context) + "\n" +
                    "Android SDK Version : " + Build.VERSION.SDK_INT + "\n" +
                    "Model No : " + DeviceUtils.getDeviceName() + "\n" +
                    "TimeZone : " + TimeZone.getDefault().getDisplayName();

        } catch (Exception exp) {
            Logger.getInstance().write(Logger.LogLevel.Error, context.getClass().getName(), "getMessageBody", exp.getMessage());
        }

        return msgBody;
    }

    /**
     * To get the Subject and with the current date
     *
     * @return
     */
    public static String getSubject() {
        String subject = LoggerConfig.getInstance().getAppName() +" :: Issue reported on " +
                getCurrentDateStamp();

        return subject;
    }

    /**
     * To get the current time stamp
     *
     * @return
     */
    public static String getCurrentDateStamp() {
        // The pattern gives day/month/four-digit year, an underscore, then hour:minute on a
        // 24-hour clock in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy_HH:mm");
        String currentDateTime = sdf.format(new Date());

        return currentDateTime;
    }
}
