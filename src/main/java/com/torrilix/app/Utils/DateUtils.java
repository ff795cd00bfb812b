package com.torrilix.app.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * Today's date as the reader shows it, for example "Thursday, 17 December 2026".
     */
    public static String todaysDate() {
        return new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.getDefault()).format(new Date());
    }
}
