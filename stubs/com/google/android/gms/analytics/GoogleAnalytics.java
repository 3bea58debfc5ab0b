// Stand-in for Google Analytics (play-services-analytics GoogleAnalytics): its trackers keep the
// hits sent to them instead of sending them to Google's servers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /** The tracker's configuration resource is not read: the stand-in's trackers send nowhere. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
