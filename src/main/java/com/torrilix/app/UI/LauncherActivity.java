package com.torrilix.app.UI;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.torrilix.app.Business.Alarms.AlarmHandler;
import com.torrilix.app.Business.GoogleAds.InterstitialAdManager;
import com.torrilix.app.Model.Constants.GeneralConstants;
import com.torrilix.app.Model.DatabaseAccess.AffirmationDetails.AffirmationDBManager;
import com.torrilix.app.Model.SharedPreferenceAccess.SharedPreferenceManager;
import com.torrilix.app.R;
import com.torrilix.app.UI.Dashboard.ReadActivity;

/**
 * Activity for showing the splash screen when the app is launched
 */
public class LauncherActivity extends AppCompatActivity
{
    private static final String TAG = "LauncherActivity";

    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher_activity);

        context = this;

        // When this app started it with resetData set, stored affirmations and preferences are
        // wiped before the ad and alarm setup below runs. The calling package is known only for a
        // start for a result, which is how the reader asks for the reset; other apps can start this
        // exported screen too, and their resetData is ignored.
        if (getIntent().getBooleanExtra("resetData", false) && getPackageName().equals(getCallingPackage()))
        {
            AffirmationDBManager.getInstance().deleteAll(context);
            SharedPreferenceManager.getInstance().clearPreferences(context);
        }

        // The interstitial is initialised only when none is loaded yet, so a relaunch keeps an ad
        // that is already loaded.
        if (!InterstitialAdManager.getInstance().isAdLoaded())
        {
            InterstitialAdManager.getInstance().initInterstitialAd(context);
        }

        AlarmHandler.getInstance().setNextAlarm(context);

        // After SPLASH_TIME_OUT ms, open ReadActivity and finish this activity so Back does not
        // return to the splash screen.
        new Handler().postDelayed(new Runnable() {
             @Override
             public void run()
             {
                 Intent mainIntent = new Intent(LauncherActivity.this, ReadActivity.class);
                 mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                 mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                 LauncherActivity.this.startActivity(mainIntent);
                 LauncherActivity.this.finish();
             }
         }, GeneralConstants.SPLASH_TIME_OUT);
    }
}
