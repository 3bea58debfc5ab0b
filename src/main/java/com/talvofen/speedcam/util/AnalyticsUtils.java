/*
 * Sends Google Analytics event hits, each made of a category string and an action string, through
 * one tracker that is built on first use and shared by every later call. Callers pass one of the
 * category constants with either an AnalyticsEvent value, whose enum name becomes the action text,
 * or a free-form action string. Any exception while getting the tracker or sending a hit is logged
 * and swallowed, so reporting never interrupts the caller.
 */
package com.talvofen.speedcam.util;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.talvofen.speedcam.light.R;

public class AnalyticsUtils {

    public final static String DEFAULT_CATEGORY = "default_category";
    public final static String ADS_CATEGORY = "ads_category";
    public final static String IN_APP_CATEGORY = "in_apps_category";
    public final static String POI_CATEGORY = "poi_category";
    public final static String ANAGOG_CATEGORY = "anagog_category";
    public final static String SETTINGS_CATEGORY = "settings_category";
    public final static String PUSH_CATEGORY = "push_category";
    public final static String WEAR_CATEGORY = "wear_category";

    private final static String TAG = "AnalyticsUtils";

    /**
     * Created lazily by getDefaultTracker and reused for the life of the process; it is written
     * only under that method's class-level lock.
     */
    private static Tracker mTracker;

    /**
     * Constant names are sent verbatim as the action, so renaming a constant changes the action
     * text that gets reported.
     */
    public enum AnalyticsEvent {
        ANAGOG_DISAGREE_BT_CLICK,
        ANAGOG_AGREE_BT_CLICK,
        ANAGOG_CANCEL_BT_CLICK,
        RADAR_START,
        RADAR_STOP,
        USER_AGREED_TO_DISABLE_ADS,
        USER_DISAGREED_TO_DISABLE_ADS,
        ENABLE_HUD,
        DISABLED_HUD,
        ENABLE_AUTOBRIGHTNESS,
        DISABLE_AUTOBRIGHTNESS,
        ENABLE_FIND_MY_CAR,
        DISABLE_FIND_MY_CAR,
        PAID_VERSION_DIALOG_CANCEL,
        PAID_VERSION_DIALOG_YES,
        RADAR_IS_NOT_LAUNCHED_PROMPT,
        RADAR_IS_NOT_LAUNCHED_PROMPT_OK_CLICKED,
        GPS_IS_NOT_ENABLED_PROMPT,
        IN_APP_SUCCESS,
        IN_APP_ERROR,
        IN_APP_V4_SUCCESS,
        IN_APP_V4_SUCCESS_ALREADY_PURCHASED,
        IN_APP_V4_SUCCESS_RESTORED,
        IN_APP_V4_ERROR,
        IN_APP_V4_USER_CANCELED,
        IN_APP_V4_BILLING_UNAVAILABLE,
        TUTORIAL_USER_AGREED,
        TUTORIAL_USER_DISAGREED,
        POI_LIKED,
        POI_DISLIKED,
        ONLINE_POI_LIKED,
        ONLINE_POI_DISLIKED,
        DETECTED_IN_FOREGROUND,
        DETECTED_IN_BACKGROUND,
        DETECTED_IN_BACKGROUND_OVERLAY,
        SETTINGS_ON_MAP_MODE,
        SETTINGS_ON_RADAR_VIEW_MODE,
        SETTINGS_ON_METRIC_UNIT,
        SETTINGS_ON_IMPERIAL_UNIT,
        SETTINGS_ON_NIGHT_MODE_ENABLED,
        SETTINGS_ON_NIGHT_MODE_DISABLED,
        SETTINGS_ON_POI_FILTER_OPEN,
        SETTINGS_ON_POI_FILTER_SETTINGS_CHANGED,
        PUSH_NOTIF,
        WEAR_AVAILABLE,
        WEAR_NOT_AVAILABLE,
        WEAR_POI_DETECTED,
        WEAR_POI_DETECTED_CAN_BE_RATED,
        ADMOB_OPEN_ADS_REQUEST,
        ADMOB_OPEN_ADS_SHOWED
    };

    /**
     * Synchronized on the class so that two threads arriving before the first send cannot each
     * build a tracker; later calls return the cached one. The session timeout is set once, at
     * creation, in seconds as the Analytics API takes it.
     */
    synchronized private static Tracker getDefaultTracker(Context context) {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(R.xml.global_tracker);
            mTracker.setSessionTimeout(300L);
        }
        return mTracker;
    }

    /**
     * Delegates to the string overload with the constant's name, e.g. RADAR_START becomes the
     * action "RADAR_START"; a null event fails here, before the try block.
     */
    public static void sendEvent(Context context, String category, AnalyticsEvent event) {
        sendEvent(context, category, event.name());
    }

    public static void sendEvent(Context context, String category, String event) {
        Log.d(TAG, "sendEvent event: " + event);
        // Tracker creation is also inside the try, so a failure there is only logged too.
        try {
            getDefaultTracker(context).send(
                    new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(event)
                            .build()
            );
        } catch (Exception ex) {
            Log.e(TAG, "error ", ex);
        }
    }

}
