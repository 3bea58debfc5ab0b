/*
 * Keeps app-wide broadcast receivers for the main process of the app. onCreate first tries to
 * fetch an open-app ad, and does so in every process. It then uses isRemoteProcess to return early
 * in any process whose name contains a colon. In the main process it registers a connectivity
 * receiver and a receiver for the download-stop action, and onTerminate unregisters both. The
 * connectivity receiver keeps mLastConnectWasFailed across broadcasts, so the pending POI check
 * runs only when a connection returns after a broadcast that reported none.
 */
package com.talvofen.speedcam;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvofen.speedcam.ads.AppOpenManager;
import com.talvofen.speedcam.controller.ServerPoiManager;

import com.talvofen.speedcam.service.DownloadService;
import com.talvofen.speedcam.util.PoiUtils;

import java.util.List;

/**
 * This class used for backround application events catches
 */
public class SCApplication extends MultiDexApplication {

    private static final String TAG = SCApplication.class.getSimpleName();
    /**
     * Set by a broadcast that reports no connected network. The next connected broadcast reads it
     * and then clears it. It starts false, so the first connected broadcast after launch triggers
     * no check.
     */
    private boolean mLastConnectWasFailed;


    /**
     * Stays null when ads were not allowed at creation.
     */
    private AppOpenManager appOpenManager;

    /**
     * Gather information about if this process is a remote process
     */
    public static boolean isRemoteProcess(Context context) {
        Log.d(TAG, "isRemoteProcess");
        // Finds the entry whose pid matches this process. Android names secondary processes as the
        // package name plus a colon suffix, so a colon marks a non-main process. A null list, or
        // no matching entry, returns false, which treats the process as the main one.
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
        if (runningAppProcessInfoList != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcessInfoList) {
                // only the current process is relevant
                if (processInfo.pid != pid) {
                    continue;
                }
                String processName = processInfo.processName;
                if (processName.contains(":")) {
                    Log.d(TAG, "isRemoteProcess this is not main process: " + processName);
                    return true;
                } else {
                    Log.d(TAG, "isRemoteProcess main processName: " + processName);
                }
            }
        }
        return false;
    }

    /**
     * Fetches an Admob open application ad when ads are allowed.
     */
    private void tryToShowAdmobOpenAppAds() {
        boolean isAdsAllowed = PoiUtils.isAdsAllowed(this);
        Log.d(TAG, "tryToShowAdmobOpenAppAds isAdsAllowed " + isAdsAllowed);
        if (isAdsAllowed) {
            this.appOpenManager = new AppOpenManager(this);
            appOpenManager.fetchAd();
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate <<");
        // Called before the process check, so secondary processes also create the ad manager when
        // ads are allowed.
        tryToShowAdmobOpenAppAds();

        if (isRemoteProcess(getApplicationContext())) {
            // Skip the rest of the initialization in secondary processes
            Log.d(TAG, "onCreate return because process is not allowed");
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // CONNECTIVITY_ACTION is a sticky broadcast, so the receiver gets the current state right
        // after registration and sets the flag from it.
        registerReceiver(mNetworkReceiver, filter);

        // A separate filter, so the stop receiver gets only the stop action and never connectivity
        // changes.
        filter = new IntentFilter();
        filter.addAction("com.talvofen.speedcam.free.downloadservice.action.STOP");

        registerReceiver(mStopDownloadServiceReceiver, filter);

        FirebaseAnalytics.getInstance(this);

        Log.d(TAG, "onCreate >>");
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "onTerminate");
        // The platform calls onTerminate only in emulated process environments, so on devices both
        // receivers stay registered for the life of the process.
        unregisterReceiver(mNetworkReceiver);
        unregisterReceiver(mStopDownloadServiceReceiver);

        super.onTerminate();
    }

    protected BroadcastReceiver mStopDownloadServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "mStopDownloadServiceReceiver onReceive");
            DownloadService.interrupt(getApplicationContext());
        }
    };

    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network means no network at all. Both a null network and a present but
            // unconnected one take the failed branch.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                Log.d(TAG, "onReceive case 1");
                if (mLastConnectWasFailed) {
                    Log.d(TAG, "onReceive case 12");
                    // onReceive runs on the main thread, so the pending check gets its own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "onReceive checkPendingPoi run()");
                            ServerPoiManager.INSTANCE.checkPending(getApplicationContext());
                        }
                    }).start();
                }
                // Cleared on every connected broadcast. Disconnected sets the flag true; the next
                // connected broadcast runs the check and sets it false; a further connected
                // broadcast runs nothing.
                mLastConnectWasFailed = false;
            } else {
                mLastConnectWasFailed = true;
                Log.d(TAG, "onReceive case 2");
            }
        }
    };
}
