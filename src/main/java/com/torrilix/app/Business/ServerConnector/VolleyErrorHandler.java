/*
 * Maps a Volley error to a short label by testing its subclasses in a fixed order, adds the HTTP
 * status when a response came with the error, and writes one Error line to the logger.
 */
package com.torrilix.app.Business.ServerConnector;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.calbetra.logger.Business.Logger;

/**
 * Names the kind of a Volley error in the log.
 */
public class VolleyErrorHandler {

    public static void logVolleyErrorType(VolleyError error) {
        String type;
        if (error == null) {
            type = "unknown error";
        } else if (error instanceof TimeoutError) {
            type = "timeout";
        } else if (error instanceof NoConnectionError) {
            type = "no connection";
        } else if (error instanceof AuthFailureError) {
            type = "authentication failure";
        } else if (error instanceof ServerError) {
            type = "server error";
        } else if (error instanceof NetworkError) {
            type = "network error";
        } else if (error instanceof ParseError) {
            type = "parse error";
        } else {
            // Any other subclass is logged under its own class name.
            type = error.getClass().getSimpleName();
        }
        // A null error, or one without a network response such as a timeout, logs no status.
        String status = error != null && error.networkResponse != null ? ", HTTP " + error.networkResponse.statusCode : "";
        Logger.getInstance().write(Logger.LogLevel.Error, "VolleyErrorHandler", "logVolleyErrorType", "Volley " + type + status);
    }
}
