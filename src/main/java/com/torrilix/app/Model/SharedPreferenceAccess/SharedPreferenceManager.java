/*
 * Keeps reading progress and a few UI settings as single keys in the private appPrefs file, behind
 * a lazily created singleton. Each setter writes one key and commits synchronously before
 * returning. Each getter returns a fixed default when its key is absent: 0 for counts, positions
 * and time, false for the read flag, and 3 for the text size. The methods named for chapters store
 * their values under keys named for quotes.
 */
package com.torrilix.app.Model.SharedPreferenceAccess;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferenceManager {


    private static SharedPreferenceManager manager = null;
    private static final String APP_PREFS = "appPrefs";
    /**
     * The stored key strings, not the method names, decide which saved values are found, so
     * renaming a key makes values already saved under the old name unreadable and the getter falls
     * back to its default.
     */
    private static final String TOTAL_QUOTES = "totalNumberOfQuotes";
    private static final String CURRENT_QUOTE = "currentQuote";
    private static final String NOTIFICATION_QUOTE = "NotificationQuote";
    private static final String IS_LAST_QUOTE_READ = "isLastQuoteRead";
    private static final String TEXT_SIZE = "textSize";
    private static final String LAST_NOTIFICATION_TIME = "lastNotificationTime";
    private static final String DIALOG_COUNT = "dialogCount";

    private SharedPreferenceManager(){}

    public static SharedPreferenceManager getInstance(){
        if(manager == null){
            manager = new SharedPreferenceManager();
        }
        return manager;
    }

    public void setTotalNumberOfChapters(Context context, int numberOfChapters){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(TOTAL_QUOTES, numberOfChapters);
        editor.commit();
    }

    /**
     * Returns 0 until a total has been saved, and again after clearPreferences.
     */
    public int getTotalNumberOfChapters(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        int defValue = 0;
        return sharedPreferences.getInt(TOTAL_QUOTES, defValue);
    }

    /**
     * The value stored here is the current position under CURRENT_QUOTE, even though the parameter
     * is named numberOfChapters.
     */
    public void setCurrentChapter(Context context, int numberOfChapters){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(CURRENT_QUOTE, numberOfChapters);
        editor.commit();
    }

    public int getCurrentChapter(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        int defValue = 0;
        return sharedPreferences.getInt(CURRENT_QUOTE, defValue);
    }

    /**
     * The value is stored under NOTIFICATION_QUOTE and is kept separate from the current position
     * that setCurrentChapter writes.
     */
    public void setNotificationChapter(Context context, int numberOfChapters){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NOTIFICATION_QUOTE, numberOfChapters);
        editor.commit();
    }

    public int getNotificationChapter(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        int defValue = 0;
        return sharedPreferences.getInt(NOTIFICATION_QUOTE, defValue);
    }

    public void setIsLastChapterRead(Context context, boolean flag){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(IS_LAST_QUOTE_READ, flag);
        editor.commit();
    }

    /**
     * Returns false until setIsLastChapterRead has stored a value; clearPreferences does not reset
     * this flag.
     */
    public boolean isLastChapterRead(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        boolean defValue = false;
        return sharedPreferences.getBoolean(IS_LAST_QUOTE_READ, defValue);
    }

    public void setTextSize(Context context, int size){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(TEXT_SIZE, size);
        editor.commit();
    }

    /**
     * Returns 3 until setTextSize has been called; the stored int is passed back unchanged, and
     * its meaning is left to callers.
     */
    public int getTextSize(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        int defValue = 3;
        return sharedPreferences.getInt(TEXT_SIZE, defValue);
    }

    /**
     * Stored as a long; a 0 from getLastNotificationTime means no time has been saved yet.
     */
    public void setLastNotificationTime(Context context, long timeInMillis){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(LAST_NOTIFICATION_TIME, timeInMillis);
        editor.commit();
    }

    public long getLastNotificationTime(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        long defValue = 0;
        return sharedPreferences.getLong(LAST_NOTIFICATION_TIME, defValue);
    }

    public int getDialogCount(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        int defValue = 0;
        return sharedPreferences.getInt(DIALOG_COUNT, defValue);
    }

    /**
     * Writes 0 instead of removing the key; getDialogCount returns 0 either way.
     */
    public void resetDialogCount(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DIALOG_COUNT, 0);
        editor.commit();
    }

    /**
     * Reads the current value through getDialogCount and then writes one more, using pre-increment
     * so the new value is the one stored. For example, a stored 2 becomes 3, and an absent key
     * becomes 1.
     */
    public void incrementDialogCount(Context context){
        int count = getDialogCount(context);
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(DIALOG_COUNT, ++count);
        editor.commit();
    }

    /**
     * Resets only the notification position, the current position and the total to 0, which
     * matches their getters' defaults; the text size, read flag, notification time and dialog
     * count keep their values.
     */
    public void clearPreferences(Context context){
        SharedPreferences sharedPreferences = context
                .getSharedPreferences(APP_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NOTIFICATION_QUOTE, 0);
        editor.putInt(CURRENT_QUOTE, 0);
        editor.putInt(TOTAL_QUOTES, 0);
        editor.commit();
    }
}
