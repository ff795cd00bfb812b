/*
 * Holds one shared logger configuration: log folder, mail sender credentials, recipients, app name
 * and optional SMTP host and ports. Callers take the instance from getInstance, then call
 * setLoggerConfig or setDetailedLoggerConfig. These store the values, create the log folder if it
 * is absent and start the Logger on the Log.log file inside it. The path getters append fixed file
 * names to the folder last configured.
 */
package com.calbetra.logger.Model;

import com.calbetra.logger.Business.Logger;

import java.io.File;
import java.io.Serializable;

public class LoggerConfig implements Serializable {

    /**
     * Created lazily by getInstance; setManager can replace it, and getInstance then returns the
     * replacement.
     */
    private static LoggerConfig manager = null;

    private String logFolderPath = "";
    private String senderUserName = "";
    private String senderPassword = "";
    private String [] receiverEmail = new String[]{""};
    private String bccEmail = "";
    private String receiverEmailBackup = "";
    private String appName = null;

    private String host         = "";
    private String smtpPort     = "";
    private String socketFactoryPort = "";

    private LoggerConfig() {

    }

    /**
     * Creates the instance on the first call using an unsynchronized null check, and returns that
     * same object afterwards.
     */
    public static LoggerConfig getInstance() {
        if (manager == null) {
            manager = new LoggerConfig();
        }
        return manager;
    }

    public static void setManager(LoggerConfig manager) {
        LoggerConfig.manager = manager;
    }

    public static void getManager(LoggerConfig manager) {
        LoggerConfig.manager = manager;
    }

    /**
     * Wraps the single address in a one-element array and delegates, so both overloads behave the
     * same.
     */
    public LoggerConfig setLoggerConfig(String logFolderPath,String senderUsername, String senderPassword,String receiverEmail, String appName){
        return setLoggerConfig(logFolderPath,senderUsername,senderPassword,new String[]{receiverEmail},appName);
    }

    /**
     * logFolderPath is joined directly to the file names, so it must end with a path separator;
     * for example "/sdcard/app/logs/" yields "/sdcard/app/logs/Log.log".
     */
    public LoggerConfig setLoggerConfig(String logFolderPath,String senderUsername, String senderPassword,String [] receiverEmails, String appName){
        this.senderUserName = senderUsername;
        this.senderPassword = senderPassword;
        this.receiverEmail = receiverEmails;
        this.logFolderPath = logFolderPath;
        this.appName = appName;

        File logFolder = new File(logFolderPath);
        if (!logFolder.exists()) {
            // mkdirs also creates missing parent folders; its boolean result is ignored.
            logFolder.mkdirs();
        }

        // The fields are assigned before this call, so getLogFilePath already uses the new folder.
        Logger.getInstance().start(getLogFilePath());

        // Returns the static instance rather than this; they are the same object when this one
        // came from getInstance.
        return manager;
    }

    /**
     * Same steps as setLoggerConfig, plus the SMTP host and port strings, which otherwise stay
     * empty.
     */
    public LoggerConfig setDetailedLoggerConfig(String logFolderPath,String senderUsername, String senderPassword,String [] receiverEmail,
                                                String appName, String host, String smtpPort, String socketFactoryPort){
        this.senderUserName = senderUsername;
        this.senderPassword = senderPassword;
        this.receiverEmail = receiverEmail;
        this.logFolderPath = logFolderPath;
        this.appName = appName;
        this.host = host;
        this.smtpPort = smtpPort;
        this.socketFactoryPort = socketFactoryPort;

        File logFolder = new File(logFolderPath);
        if (!logFolder.exists()) {
            logFolder.mkdirs();
        }

        Logger.getInstance().start(this.getLogFilePath());

        return manager;
    }

    public String getSenderUserName() {
        return senderUserName;
    }

    public String getAppName() {
        return appName;
    }

    public String getSenderPassword() {
        return senderPassword;
    }

    public String getReceiverEmailBackup() {
        return receiverEmailBackup;
    }

    public String[] getReceiverEmail() {
        return receiverEmail;
    }

    public String getLogZipFilePath(){
        return this.logFolderPath + "send.zip";
    }

    public String getLogFilePath(){
        return this.logFolderPath + "Log.log";
    }

    public String getSmtpPort() {
        return smtpPort;
    }

    public String getSocketFactoryPort() {
        return socketFactoryPort;
    }

    public String getHost() {
        return host;
    }

    public String getLogTempFilePath(){
        return this.logFolderPath + "TempLog.log";
    }

    public String getBccEmail() {
        return bccEmail;
    }
}
