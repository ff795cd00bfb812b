/*
 * Holds fixed app settings: the store link prefix for rating, a seek bar maximum, default text
 * sizes for title, body and date, and the mail host, sender, ports and receiver list used for
 * logs.
 */
package com.torrilix.app.Model.Constants;

public class AppConfig {
    public static final String RATE_US="market://details?id=";
    public static final int SEEK_BAR_MAX_LENGTH=6;
    public static final int TITLE_DEFAULT=18;
    public static final int BODY_DEFAULT=12;
    public static final int DATE_DEFAULT=13;
    public static final String LOG_HOST="smtpout.secureserver.net";
    public static final String LOG_SENDER_EMAIL="notifications@mailer.example";
    public static final String LOG_SENDER_PASS="YOUR_SMTP_PASSWORD";
    public static final String LOG_SMTP_PORT="25";
    public static final String LOG_SECURITY_PORT="465";
    public static final String[] LOG_RECEIVER_EMAILS=new String[]{};
}
