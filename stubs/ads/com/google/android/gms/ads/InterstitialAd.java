// Stand-in for the ads SDK's InterstitialAd: the ad service can't be had here. Loading always succeeds; showing logs and uses the ad up.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
        Log.i("Ads", "stand-in interstitial loaded");
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            Log.i("Ads", "stand-in interstitial shown");
        }
    }
}
