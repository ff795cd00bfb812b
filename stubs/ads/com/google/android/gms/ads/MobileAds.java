// Stand-in for the ads SDK's MobileAds: the ad service can't be had here. It remembers the app id only.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    public static void initialize(Context context, String applicationId) {
        Log.i("Ads", "stand-in initialised for " + applicationId);
    }
}
