// Stand-in for play-services-location LocationRequest: the interval and the provider that
// FusedLocationProviderClient asks android.location.LocationManager for.
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long mInterval = 3600000L;
    private String mProvider = LocationManager.NETWORK_PROVIDER;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    /** LocationManager takes no fastest interval: it reports no faster than the interval. */
    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        mProvider = priority == PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        return this;
    }

    long getInterval() {
        return mInterval;
    }

    String getProvider() {
        return mProvider;
    }
}
