/*
 * Holds shared counts and timings; SPLASH_TIME_OUT is not final, so code can change it.
 */
package com.torrilix.app.Model.Constants;

public class GeneralConstants {
    public static final int LIKE_DIALOG_COUNT=5;
    public static int SPLASH_TIME_OUT = 1000;
}
