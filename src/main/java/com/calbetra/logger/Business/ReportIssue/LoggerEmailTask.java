/*
 * Sends a user-written issue report off the main thread and reports the outcome through
 * LoggerEmailCallbacks. The constructor zips the log file right away on the caller's thread.
 * doInBackground builds the email from the comments passed as the first execute argument and sends
 * it. onPostExecute picks the callback from the returned text, and in both cases the zip file is
 * deleted afterwards.
 */
package com.calbetra.logger.Business.ReportIssue;

import android.content.Context;
import android.os.AsyncTask;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;
import com.calbetra.logger.Utils.DeviceUtils;

import java.io.File;
import java.io.IOException;

/**
 * Async task to be called in Background for sending Emails
 *
 */
public class LoggerEmailTask extends AsyncTask<String, Void, String> {

    Context context;
    /**
     * Member variable of call backs interface
     */
    LoggerEmailCallbacks callbacks;

    /**
     * Constructor to get the Context and Interface for callbacks
     *
     * @param context
     * @param callbacks
     */
    public LoggerEmailTask(Context context, LoggerEmailCallbacks callbacks) {
        this.context = context;
        this.callbacks = callbacks;

        File logFile = new File(LoggerConfig.getInstance().getLogFilePath());
        File zipFile = new File(LoggerConfig.getInstance().getLogZipFilePath());

        // Zipping runs here, before execute is called; a failure is only logged, and sendLogs then
        // skips sending when no zip exists.
        try {
            DeviceUtils.zip(context, logFile.getPath(), zipFile.getPath());
        } catch (IOException e) {
            Logger.getInstance().write(Logger.LogLevel.Error, "LoggerLibrary - EmailTask", "onPreExecute", e.getMessage());
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {

        String responseMessage = null;

        try {
            // params[0] holds the user's comments, so execute must get at least one argument.
            EmailSenderActivation emailSender = new EmailSenderActivation(context, params[0]);
            responseMessage = emailSender.sendLogs(LoggerConfig.getInstance().getReceiverEmail());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "doInBackground", e.getMessage(), e.getStackTrace());
            // A null message is replaced so that onPostExecute still gets text to pass to
            // onErrorListener.
            if (e.getMessage() != null)
                responseMessage = e.getMessage();
            else
                responseMessage = "Unknown error";
        }

        return responseMessage;
    }

    @Override
    protected void onPostExecute(String result) {
        // Any non-empty result, including sendLogs's "zip not created.", goes to onErrorListener;
        // only an empty string counts as success.
        if (!result.isEmpty()) {
            callbacks.onErrorListener(result);
            boolean isDeleted = DeviceUtils.deleteZipCreated();
            if (isDeleted) {
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "onPostExecute", "Zip deleted ");
            } else {
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "onPostExecute", "Zip not deleted ");
            }

        } else {
            callbacks.onSuccessListener();
            boolean isDeleted = DeviceUtils.deleteZipCreated();
            if (isDeleted) {
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "onPostExecute", "Zip deleted ");
            } else {
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailTask", "onPostExecute", "Zip not deleted ");
            }

        }
    }
}
