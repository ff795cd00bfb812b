/*
 * Handles the crash report sent by LoggerExceptionHandler on the IntentService worker thread. It
 * restores the logger config from the intent, zips the log file and logs the crash. It then emails
 * the crash message and stack trace with the zip attached.
 */
package com.calbetra.logger.Business.ReportIssue;

import android.app.IntentService;
import android.content.Intent;

import com.calbetra.logger.Business.CrashReport.LoggerExceptionHandler;
import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;
import com.calbetra.logger.Utils.DeviceUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class EmailExceptionService extends IntentService {

    public EmailExceptionService() {
        super("EmailTaskException");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Setting the manager first makes every later LoggerConfig.getInstance() call, here and in
        // EmailSenderActivation, read the config carried by the crash intent.
        LoggerConfig.setManager((LoggerConfig) intent.getSerializableExtra(LoggerExceptionHandler.CONFIG_KEY));

        File logFile = new File(LoggerConfig.getInstance().getLogFilePath());
        File zipFile = new File(LoggerConfig.getInstance().getLogZipFilePath());

        // A failed zip is only logged; if no zip file exists, sendLogs then skips sending.
        try {
            DeviceUtils.zip(this, logFile.getPath(), zipFile.getPath());
        } catch (IOException e) {
            Logger.getInstance().write(Logger.LogLevel.Error,"EmailExceptionService","onHandleIntent",e.getMessage());
        }

        Throwable exception = (Throwable) intent.getSerializableExtra(LoggerExceptionHandler.THROWABLE_KEY);

        Logger.getInstance().write(Logger.LogLevel.Error, "uncaughtException", "ExceptionHandler", exception.getMessage(), exception.getStackTrace());
        try {

            EmailSenderActivation emailSender = new EmailSenderActivation(this, LoggerConfig.getInstance().getAppName() + " :: Crash Report",
                    exception.getMessage() + " -- \n\n" + Arrays.toString(exception.getStackTrace()));
            emailSender.sendLogs(LoggerConfig.getInstance().getReceiverEmail());


        } catch (Exception e) {
            e.printStackTrace();

            // Send failures are printed and logged at Error level, so a failed report does not
            // throw out of the service.
            Logger.getInstance().write(Logger.LogLevel.Error, "EmailExceptionService", "onHandleIntent()", e.getMessage(), e.getStackTrace());
        }
    }
}
