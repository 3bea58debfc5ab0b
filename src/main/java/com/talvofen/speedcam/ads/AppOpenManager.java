/*
 * Shows an app-open ad once after the app starts, and keeps one ad preloaded. The constructor
 * registers the instance for activity lifecycle callbacks and as a process lifecycle observer.
 * Activity callbacks keep currentActivity pointing at the latest created, started or resumed
 * activity. When a LandingActivity is created, the ad has not yet been shown since the last
 * SplashActivity, and ads are allowed, showAdIfAvailable either shows the cached ad or starts
 * fetchAd. The ad is cleared after it is dismissed or fails to show, so a fresh one is loaded.
 */
package com.talvofen.speedcam.ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.talvofen.speedcam.LandingActivity;
import com.talvofen.speedcam.SplashActivity;
import com.talvofen.speedcam.util.AnalyticsUtils;
import com.talvofen.speedcam.util.PoiUtils;

public class AppOpenManager
        implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private static final String TAG = "AppOpenManager";
    private AppOpenAd appOpenAd = null;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private final Application myApplication;
    /**
     * Static, so its value is shared by every instance of this class. It becomes true only once
     * the ad is really on screen and false again when the ad is dismissed. A failure to show
     * leaves it unchanged.
     */
    private static boolean isShowingAd = false;
    private Activity currentActivity;
    /**
     * Limits the ad to one per pass from splash to landing: it is reset when a SplashActivity is
     * created and set once show() has been called.
     */
    private boolean showedToUser;

    /** Constructor. */
    public AppOpenManager(Application myApplication) {
        this.myApplication = myApplication;
        this.myApplication.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    /**
     * Returns early when an ad is already cached. A failed load only logs, so appOpenAd stays null
     * and the next showAdIfAvailable call fetches again.
     */
    public void fetchAd() {
        Log.d(TAG, "fetchAd");
        if (isAdAvailable()) {
            return;
        }

        loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        // The loaded ad is only stored here; it is shown on a later
                        // showAdIfAvailable call, not as soon as it loads.
                        appOpenAd = ad;
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        Log.d(TAG, "error in loading");
                    }
                };
        AdRequest request = getAdRequest();
        AppOpenAd.load(
                myApplication, "YOUR_APP_OPEN_AD_UNIT_ID", request, AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }

    /** Creates and returns ad request. */
    private AdRequest getAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** Utility method to check if ad exists and can be shown. */
    public boolean isAdAvailable() {
        return appOpenAd != null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated " + activity + " showedToUser " + showedToUser);

        // Stored so that show() has an activity to draw over. onActivityStarted and
        // onActivityResumed update it, and onActivityDestroyed clears it.
        currentActivity = activity;

        // The splash reset must run before the landing check, because both checks look at the same
        // flag in one callback.
        if(activity instanceof SplashActivity) {
            showedToUser = false;
        }

        if(activity instanceof LandingActivity && !showedToUser) {
            Log.d(TAG, "onActivityCreated case 2");

            boolean isAdsAllowed = PoiUtils.isAdsAllowed(activity);
            Log.d(TAG, "onActivityCreated case 2.1 isAdsAllowed " + isAdsAllowed);

            if(isAdsAllowed) {
                showAdIfAvailable();
            }
        }
    }

    /** Shows the ad if one isn't already showing. */
    public void showAdIfAvailable() {
        Log.d(TAG, "showAdIfAvailable");

        // The request event is sent on every call, including calls that end up only fetching.
        AnalyticsUtils.sendEvent(myApplication,
                AnalyticsUtils.ADS_CATEGORY,
                AnalyticsUtils.AnalyticsEvent.ADMOB_OPEN_ADS_REQUEST);
        // While an ad is on screen or none is cached, a load starts instead, so a later call can
        // show the result.
        if (isShowingAd || !isAdAvailable()) {
            Log.d(TAG, "Can not show ad.");
            fetchAd();
            return;
        }

        Log.d(TAG, "Will show ad.");
        final FullScreenContentCallback fullScreenContentCallback =
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Set the reference to null so isAdAvailable() returns false.
                        AppOpenManager.this.appOpenAd = null;
                        // Cleared before fetchAd runs, so a new ad can be shown once it has
                        // loaded.
                        isShowingAd = false;
                        fetchAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        Log.d(TAG, "onAdFailedToShowFullScreenContent adError " + adError);
                        // The failed ad is dropped so the next showAdIfAvailable loads a new one.
                        AppOpenManager.this.appOpenAd = null;
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        isShowingAd = true;
                        Log.d(TAG, "onAdShowedFullScreenContent");
                        AnalyticsUtils.sendEvent(myApplication,
                                AnalyticsUtils.ADS_CATEGORY,
                                AnalyticsUtils.AnalyticsEvent.ADMOB_OPEN_ADS_SHOWED);
                    }
                };
        // Uses whichever activity was last created, started or resumed.
        appOpenAd.show(currentActivity, fullScreenContentCallback);

        // Set right after show() is called, whatever the callbacks report later. A failed show
        // therefore still counts as shown until the next SplashActivity.
        showedToUser = true;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Cleared for any destroyed activity, even if a different activity is current.
        currentActivity = null;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
    }

    // Nothing to do when the process comes to the foreground.
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {}
}
