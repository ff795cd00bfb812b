/*
 * Stores a cookie string and four header values in the ServerPrefs file behind a lazily created
 * singleton. Headers are written from a map keyed "Id1", "Id2", "Id3" and "SRToken", but they are
 * read back into a new map keyed "id1", "id2", "id3" and "srtoken", so callers must use the
 * lower-case keys when reading. Missing values are stored and returned as empty strings.
 */
package com.torrilix.app.Model.SharedPreferenceAccess;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the session cookie and header values in the private ServerPrefs file, and
 * each write commits synchronously.
 */
public class ServerPreferenceManager {

    private static ServerPreferenceManager manager = null;

    private static final String SERVER_PREFS = "ServerPrefs";
    private static final String SR_TOKEN = "SRToken";
    private static final String COOKIE = "cookie";
    private static final String ID1 = "id1";
    private static final String ID2 = "id2";
    private static final String ID3 = "id3";

    private ServerPreferenceManager(){}

    public static ServerPreferenceManager getInstance(){
        if(manager == null){
            manager = new ServerPreferenceManager();
        }
        return manager;
    }
    public void setCookiePreference(Context context, String cookie) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(COOKIE, cookie);
        edit.commit();
    }

    public String getCookiePreference(Context context) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE);
        // Returns "" when no cookie has been saved or after clearHeaders.
        return sharedPreferences
                .getString(COOKIE, "");
    }

    public void setHeaderPreference(Context context,
                                    Map<String, String> headerList) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        // An absent or null entry in the map is stored as "", so after this call all four keys
        // hold a string; the map itself must not be null.
        edit.putString(ID1, headerList.get("Id1") == null ? "" : headerList.get("Id1"));
        edit.putString(ID2, headerList.get("Id2") == null ? "" : headerList.get("Id2"));
        edit.putString(ID3, headerList.get("Id3") == null ? "" : headerList.get("Id3"));
        edit.putString(SR_TOKEN, headerList.get("SRToken") == null ? "" : headerList.get("SRToken"));

        edit.commit();
    }

    public Map<String, String> getHeadersPreference(Context context) {
        // Builds a fresh map on each call that always holds exactly four entries. For example,
        // after setHeaderPreference with only SRToken set to "abc", this returns id1, id2 and id3
        // as "" and srtoken as "abc".
        Map<String, String> headerStore = new HashMap<String, String>();
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE);
        String id1 = sharedPreferences
                .getString(ID1, "");
        String id2 = sharedPreferences
                .getString(ID2, "");
        String id3 = sharedPreferences
                .getString(ID3, "");
        String srToken = sharedPreferences
                .getString(SR_TOKEN, "");

        headerStore.put("id1", id1);
        headerStore.put("id2", id2);
        headerStore.put("id3", id3);
        headerStore.put("srtoken", srToken);

        return headerStore;
    }

    /**
     * Removes the cookie along with the header values, so both getters return empty strings
     * afterwards.
     */
    public void clearHeaders(Context context) {
        SharedPreferences sharedPreferences = context.
                getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove(COOKIE);
        edit.remove(ID1);
        edit.remove(ID2);
        edit.remove(ID3);
        edit.remove(SR_TOKEN);
        edit.commit();

    }

}
