package com.torrilix.app.Business.GoogleAds;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

public class BannerAdManager {

    /**
     * Initialises the ads SDK with the application id and loads a banner into the given view.
     */
    public static void showBannerAd(Context context, String applicationId, AdView adView) {
        MobileAds.initialize(context, applicationId);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
