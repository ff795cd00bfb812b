/*
 * Builds a report email and sends it through MailActivation with the sender account from
 * LoggerConfig, attaching the zipped log. The two-argument constructor serves user-written
 * reports, using ReportIssueManager's dated subject and a body that holds the comments. The
 * three-argument constructor serves crash reports, taking a given title and a message followed by
 * device details. sendLogs sends only when the zip exists and deletes it afterwards.
 */
package com.calbetra.logger.Business.ReportIssue;

import android.content.Context;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;
import com.calbetra.logger.Utils.DeviceUtils;

import java.io.File;

/**
 * Email Class to send attachments from device and message body via Email
 *
 */
class EmailSenderActivation {
    /**
     * Member variableas for content and context
     */
    String subject = "";
    String body = "";
    Context context;

    /**
     * Constructor of Sending emails with files attached
     *
     * @param context
     */
    public EmailSenderActivation(Context context, String comments) {
        this.context = context;
        subject = ReportIssueManager.getInstance().getSubject();
        body = ReportIssueManager.getInstance().getMessageBody(context, comments);
    }

    public EmailSenderActivation(Context context, String title, String message) {
        this.context = context;
        subject = title;
        // If getMessageBody fails it returns null, and string concatenation turns that into the
        // text "null" at the end of the body.
        body = message + "\n\n\n" + ReportIssueManager.getInstance().getMessageBody(context);
    }

    /**
     * Function to send event logs for Email Activation
     *
     * @return success or error mssg
     * @throws Exception
     */
    public String sendLogs(String[] email) throws Exception {


        MailActivation m = new MailActivation(LoggerConfig.getInstance().getSenderUserName(),
                LoggerConfig.getInstance().getSenderPassword() );

        m.set_to(email);
        m.set_from(LoggerConfig.getInstance().getSenderUserName());
        m.set_subject(this.subject);
        m.setBody(body);

        File file = new File(LoggerConfig.getInstance().getLogZipFilePath());
        String responseMessage;

        // Without the zip nothing is sent and the fixed text "zip not created." is returned;
        // LoggerEmailTask treats any non-empty result as an error.
        if (file.exists()) {

            m.addAttachment(file.getAbsolutePath());
            responseMessage = m.send();
            // Once m.send() returns, the zip is deleted, so the next report has to zip the log
            // file again.
            boolean isDeleted = DeviceUtils.deleteZipCreated();
            if (isDeleted) {
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailSenderActivation", "sendLogs", "Zip deleted ");
            } else {
                Logger.getInstance().write(Logger.LogLevel.Error, "EmailSenderActivation", "sendLogs", "Zip not deleted ");
            }
        } else {
            Logger.getInstance().write(Logger.LogLevel.Error, "EmailSenderActivation", "sendLogs", "No Zip File ");
            responseMessage = "zip not created.";

        }
        return responseMessage;
    }
}
