/*
 * Picks, from a candidate list, the point of interest that applies to the current position and
 * heading. Each POI goes through three LocationUtils checks in order: one with a limit of 1000, a
 * per-type distance limit, and a direction match whose allowed angle depends on the distance. The
 * first POI passing all three is returned, or null if none does.
 */
package com.talvofen.speedcam.util;

import android.location.Location;

import app.model.Poi;
import app.model.PoiType;

import java.util.Iterator;
import java.util.List;

public class PoiDetector {

    /**
     * Returns valid poi
     */
    public static Poi detect(
            final List<Poi> pois,
            final CustomLocation customLocation,
            final boolean isCriticalDistanceMode
    ) {
        // A bearing of exactly 0 is treated as having no heading, so nothing is detected; a null
        // list or location fails here.
        if (pois.isEmpty() || customLocation.bearing == 0.0) {
            return null;
        }

        for (Poi poi : pois) {
            if (!LocationUtils.checkCriticalDistanceToPOI(poi,
                    customLocation, 1000.0F)) {
                continue;
            }
            // The int cast truncates, e.g. 153.8 m becomes 153, and that whole-meter value is used
            // for both the type limit and the allowed angle.
            final float distance =
                    (int) LocationUtils.getDistanceBetweenMeters(customLocation.lat, customLocation.lon, poi.mLat, poi.mLon);
            if (!LocationUtils.isDistanceToPoiAllowedForType(distance, PoiType.get(poi.mType), isCriticalDistanceMode)) {
                continue;
            }
            if (!LocationUtils.isPOIsLookAtEachOtherForDirType(
                    customLocation.lat,
                    customLocation.lon,
                    poi.mLat,
                    poi.mLon,
                    customLocation.bearing, // Current location bearing
                    poi.mDirection, // Poi direction
                    LocationUtils.getAllowedAngleForDistance(distance),
                    poi.mDirType)) {
                continue;
            }

            // When several POIs qualify, list order decides which one is returned.
            return poi;
        }
        return null;
    }

    /**
     * Keeps only latitude, longitude and bearing; Location.getBearing returns 0 when the fix has
     * no bearing, which detect then rejects.
     */
    public static CustomLocation toCustomLocation(final Location location) {
        return new CustomLocation(location.getLatitude(), location.getLongitude(), location.getBearing());
    }

    public static class CustomLocation {
        public CustomLocation(double lat, double lon, float bearing) {
            this.lat = lat;
            this.lon = lon;
            this.bearing = bearing;
        }

        public double lat;
        public double lon;
        public float bearing;
    }
}
