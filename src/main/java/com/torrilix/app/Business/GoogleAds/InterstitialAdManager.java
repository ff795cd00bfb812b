package com.torrilix.app.Business.GoogleAds;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Keeps one interstitial for the whole app: loaded at start, shown when a page shows and loaded
 * again for the next time.
 */
public class InterstitialAdManager {

    private static InterstitialAdManager manager = null;
    private InterstitialAd interstitialAd;

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        if (manager == null) {
            manager = new InterstitialAdManager();
        }
        return manager;
    }

    public boolean isAdLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    public void initInterstitialAd(Context context) {
        interstitialAd = new InterstitialAd(context.getApplicationContext());
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void showInterstitialAd() {
        if (isAdLoaded()) {
            interstitialAd.show();
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }
}
