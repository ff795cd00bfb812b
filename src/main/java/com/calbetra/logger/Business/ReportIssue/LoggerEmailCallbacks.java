package com.calbetra.logger.Business.ReportIssue;

/**
 * Interface for the callback methods
 *
 */

public interface LoggerEmailCallbacks {

    /**
     * Callback for success
     */
    void onSuccessListener();

    /**
     * Callback for Error
     *
     * @param errorMessage
     */
    void onErrorListener(String errorMessage);
}
