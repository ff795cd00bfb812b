/*
 * Holds the fields of one log entry as plain get and set pairs, with no checks. Every field is
 * null until it is set, so readers must handle missing values. The creation time is stored as an
 * already formatted string, not as a time value.
 */
package com.calbetra.logger.Business;

/**
 * One queued log line: its level, where it came from, when it was made, the message and an
 * optional stack trace.
 */
public class LogMessage {

    private Logger.LogLevel logLevel;
    private String className;
    private String functionName;
    private String createdOn;
    private String message;
    /**
     * This stays null when the entry was logged without a trace.
     */
    private String stackTrace;

    public Logger.LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(Logger.LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getFunctionName() {
        return functionName;
    }

    public void setFunctionName(String functionName) {
        this.functionName = functionName;
    }

    public String getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(String createdOn) {
        this.createdOn = createdOn;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }
}
