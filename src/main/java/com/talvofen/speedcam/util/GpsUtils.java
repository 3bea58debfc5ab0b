/*
 * Turns an Android Location fix into a coarse accuracy grade, a speed that is zeroed when there is
 * no usable fix, and the drawable for each grade. getGpsAccuracy is meant to run first, its result
 * feeding getSpeedMSec and getGpsAccuracyIconRes.
 */
package com.talvofen.speedcam.util;

import android.location.Location;
import android.util.Log;

import com.talvofen.speedcam.entity.GpsReading;
import com.talvofen.speedcam.light.R;

public class GpsUtils {

    /**
     * Radius thresholds in meters, as Location.getAccuracy reports them: up to 25 is GOOD, above
     * 25 up to 70 is MEDIUM, anything larger is BAD, e.g. 40 gives MEDIUM and 80 gives BAD.
     */
    private static final float MIN_GOOD_ACCURACY = 25.0f;
    private static final float MIN_MEDIUM_ACCURACY = 70.0f;

    public static GpsReading.GpsAccuracy getGpsAccuracy(final Location location) {
        if (null != location) {
            Log.d("ZZZ" , "location.speed: " + location.getSpeed() + " location time " + location.getTime() + " location.hasAccuracy() " + location.hasAccuracy());
        }

        // No data when the fix is missing, has no accuracy or is older than 5 seconds
        if (null == location || !location.hasAccuracy() ||
                location.getTime() < (System.currentTimeMillis() - 5000)) {
            return GpsReading.GpsAccuracy.NO_DATA;
        }
        // Calculate GPS accuracy
        GpsReading.GpsAccuracy accuracy = GpsReading.GpsAccuracy.BAD;
        // The grade starts at BAD, so accuracies beyond 70 meters need no branch of their own.
        if (location.getAccuracy() <= MIN_GOOD_ACCURACY) {
            accuracy = GpsReading.GpsAccuracy.GOOD;
        } else if (location.getAccuracy() > MIN_GOOD_ACCURACY & location.getAccuracy() <= MIN_MEDIUM_ACCURACY) {
            accuracy = GpsReading.GpsAccuracy.MEDIUM;
        }
        return accuracy;
    }

    /**
     * Returns the speed in meters per second as Location gives it, forced to 0 when the grade is
     * NO_DATA so that a stale fix never shows an old speed.
     */
    public static float getSpeedMSec(final Location location, final GpsReading.GpsAccuracy accuracy) {
        if (null == location || accuracy == GpsReading.GpsAccuracy.NO_DATA) {
            return 0;
        } else {
            return location.getSpeed();
        }
    }

    /**
     * Return resource id for the corresponded GPS accuracy
     */
    public static int getGpsAccuracyIconRes(final GpsReading.GpsAccuracy gpsAccuracy) {
        // NO_DATA and BAD share one icon.
        switch (gpsAccuracy) {
            default:
            case NO_DATA:
            case BAD:
                return R.drawable.ic_gps_bad;
            case MEDIUM:
                return R.drawable.ic_gps_medium;
            case GOOD:
                return R.drawable.ic_gps_good;
        }
    }

}
