/*
 * Holds process-wide static throttling state: canLoadCountries lets a country load through at most
 * once per minute, and LbCacheHolder exposes one shared Guava cache bounded in size and age.
 */
package com.talvofen.speedcam.util;

import android.util.Log;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class CacheHelper {
    private static final String TAG = "CacheUtils";

    private static final long LOAD_COUNTRIES_CACHE_TIME_MS = (1000 * 60); //Cache for 1 minute

    private static long sLastTimeCountriesLoaded = 0;

    public static class LbCacheHolder {
        private static final long MAX_CACHE_SIZE = 5;
        private static final long CACHE_TIME_MINUTES = 5;
        /**
         * Built the first time the holder class is used. It keeps at most 5 entries, each dropped
         * 5 minutes after it was written.
         */
        private static final Cache sLbCache = CacheBuilder.newBuilder()
                .maximumSize(MAX_CACHE_SIZE)
                .expireAfterWrite(CACHE_TIME_MINUTES, TimeUnit.MINUTES)
                .build();

        public static Cache getLbCache() {
            return sLbCache;
        }
    }

    public static boolean canLoadCountries() {
        Log.d(TAG, "canLoadCountries");
        // The timestamp starts at 0, so the first call passes, and a true result restamps the
        // time. For example, calls at 0 s and 30 s give true, then false.
        boolean canLoad = System.currentTimeMillis() - sLastTimeCountriesLoaded > LOAD_COUNTRIES_CACHE_TIME_MS;
        if (canLoad) {
            sLastTimeCountriesLoaded = System.currentTimeMillis();
        }
        Log.d(TAG, "canLoadCountries result: " + canLoad);
        return canLoad;
    }
}
