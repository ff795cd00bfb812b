package com.torrilix.app.Business;

import android.app.Application;

import com.torrilix.app.Model.Constants.AppConfig;
import com.torrilix.app.Model.SharedPreferenceAccess.ServerPreferenceManager;
import com.torrilix.app.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.calbetra.logger.Business.CrashReport.LoggerExceptionHandler;
import com.calbetra.logger.Model.LoggerConfig;
import com.google.gson.Gson;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: holds the shared Volley queue and Gson, sets up the logger and the crash
 * handler, and keeps the server session (cookies and headers) in ServerPreferenceManager.
 */
public class ApplicationController extends Application {

    public static Gson gson = new Gson();
    private static ApplicationController instance;
    private RequestQueue requestQueue;

    public static ApplicationController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // The folder path must end with a separator: LoggerConfig appends the file names to it.
        LoggerConfig.getInstance().setDetailedLoggerConfig(getFilesDir().getAbsolutePath() + "/Logs/",
                AppConfig.LOG_SENDER_EMAIL, AppConfig.LOG_SENDER_PASS, AppConfig.LOG_RECEIVER_EMAILS,
                getString(R.string.app_name), AppConfig.LOG_HOST, AppConfig.LOG_SMTP_PORT, AppConfig.LOG_SECURITY_PORT);
        Thread.setDefaultUncaughtExceptionHandler(new LoggerExceptionHandler(this, null, LoggerConfig.getInstance()));
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            // Built as Volley.newRequestQueue does, without its reference to the Apache HTTP
            // client stack, which this Android no longer carries.
            requestQueue = new RequestQueue(new DiskBasedCache(new File(getCacheDir(), "volley")),
                    new BasicNetwork(new HurlStack()));
            requestQueue.start();
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        getRequestQueue().add(request);
    }

    /**
     * The stored Id1, Id2, Id3 and SRToken values under their header names, in a new map that the
     * caller may add to.
     */
    public Map<String, String> getHeaders() {
        Map<String, String> stored = ServerPreferenceManager.getInstance().getHeadersPreference(this);
        Map<String, String> headers = new HashMap<>();
        headers.put("Id1", stored.get("id1"));
        headers.put("Id2", stored.get("id2"));
        headers.put("Id3", stored.get("id3"));
        headers.put("SRToken", stored.get("srtoken"));
        return headers;
    }

    /**
     * Adds the stored session cookies as the Cookie header, when there are any.
     */
    public void addSessionCookie(Map<String, String> headers) {
        String cookie = ServerPreferenceManager.getInstance().getCookiePreference(this);
        if (!cookie.isEmpty()) {
            headers.put("Cookie", cookie);
        }
    }

    public void setHeaders(Map<String, String> headers) {
        ServerPreferenceManager.getInstance().setHeaderPreference(this, headers);
    }

    /**
     * Stores the name=value part of every Set-Cookie value, in arrival order ("0", "1", ...),
     * as one Cookie header value. A response without cookies keeps the stored session.
     */
    public void checkSessionCookie(Map<String, String> cookieStore) {
        if (cookieStore.isEmpty()) {
            return;
        }
        StringBuilder cookie = new StringBuilder();
        for (int i = 0; i < cookieStore.size(); i++) {
            if (cookie.length() > 0) {
                cookie.append("; ");
            }
            cookie.append(cookieStore.get("" + i).split(";", 2)[0].trim());
        }
        ServerPreferenceManager.getInstance().setCookiePreference(this, cookie.toString());
    }
}
