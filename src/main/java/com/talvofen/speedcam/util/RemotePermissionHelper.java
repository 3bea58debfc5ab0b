/*
 * Starts the ads-permit job for the device's default country. It returns early when the stored
 * time of the last call is less than 24 hours old, and logs any failure without passing it on.
 */
package com.talvofen.speedcam.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import jobs.AdsPermitJobScheduler;

public class RemotePermissionHelper {
    private static final String TAG = "RemotePermission";
    /**
     * 24 hours, which is 24 × 1000 × 60 × 60 = 86,400,000 ms.
     */
    private static final long FREQUENCY_API_CALL_TIME_MS = 24 * 1000 * 60 * 60;

    public static void requestRemotePermissions(Context context) {
        Log.d(TAG, "requestRemotePermissions");
        if (System.currentTimeMillis() - AppPreferences.getLastTimeCallingAdsPermitApi(context) < FREQUENCY_API_CALL_TIME_MS) {
            Log.d(TAG, "requestRemotePermissions Exit. Because FREQUENCY_API_CALL_TIME_MS is not reached.");
            return;
        }
        try {
            String countryCode = CountriesUtils.getDefaultCountryOnDevice(context);
            Log.d(TAG, "requestRemotePermissions countryCode " + countryCode);
            // A null or empty country skips the job. Otherwise the code is passed in lower case,
            // so "DE" becomes "de".
            if (!TextUtils.isEmpty(countryCode)) {
                AdsPermitJobScheduler.startAdsPermitJob(context, countryCode.toLowerCase());
            }
        } catch (Exception e) {
            Log.e(TAG, "requestRemotePermissions error", e);
        }
    }
}
