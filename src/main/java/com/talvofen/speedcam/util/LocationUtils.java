/*
 * Static helpers for a speed-camera style app that work on latitude/longitude pairs. They compute
 * distances, decide whether two points face each other along their azimuths, and decide whether a
 * point of interest is close enough to matter for its type. They also derive a map zoom from speed
 * and a POI count from zoom, format distances in the user's units, and fire Android intents for
 * email and store pages. The methods keep no shared state beyond constants, and none needs to be
 * called before another.
 */
package com.talvofen.speedcam.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import app.model.Poi;
import app.model.PoiType;
import com.talvofen.speedcam.light.R;

import java.util.Locale;

public class LocationUtils {

    private static String TAG = "LocationUtils";

    public static final float METERS_IN_KM = 1000;
    public static final int EARTH_RADIUS_KM = 6371;
    public static final float MILES_TO_KM_RATIO = 1.609344f;
    public static final float INITIAL_MAP_ZOOM_LEVEL = 15f;

    private static final float MIN_ZOOM_LEVEL = 15f;
    /**
     * Speed in km/h at and above which getMapZoomForSpeed stays at MIN_ZOOM_LEVEL; the linear
     * formula there gives (1235 - 184.5) / 70 ≈ 15.007, so the two branches nearly meet.
     */
    private static final float SPEED_FOR_MIN_ZOOM_LEVEL = 123.0f; // { km/h }
    public static final float   YARD_TO_METERS_RATIO = 0.9144f;
    public static final float YARDS_IN_MILE = 1760.0f;

    /**
     * Direction type 1 needs the two azimuths to point at each other. Type 2 also accepts the
     * second azimuth turned around, so either way of the second point counts. Any other type
     * yields false.
     */
    public static boolean isPOIsLookAtEachOtherForDirType(double firstLat, double firstLng,
                                                          double secondLat, double secondLng,
                                                          double firstAzimuth, double secondAzimuth,
                                                          double allowedAngle, int directionType) {
        switch (directionType) {
            case 1:
                return isPOIsLookAtEachOther(firstLat, firstLng, secondLat, secondLng, firstAzimuth, secondAzimuth, allowedAngle);
            case 2:
                // Rotating by 180 modulo 360 keeps the result in range, e.g. 270 becomes 90 and 90
                // becomes 270.
                return  isPOIsLookAtEachOther(firstLat, firstLng, secondLat, secondLng, firstAzimuth, secondAzimuth, allowedAngle) ||
                        isPOIsLookAtEachOther(firstLat, firstLng, secondLat, secondLng, firstAzimuth, (secondAzimuth + 180) % 360, allowedAngle);

            // not supported types
            default: return false;
        }
    }

    /**
     * Sums how far each azimuth deviates from the line toward the other point. Example: first at
     * (0,0) with azimuth 0 and second at (1,0) with azimuth 180 each point straight at the other,
     * so the sum is 0 and any allowedAngle of 0 or more passes.
     */
    public static boolean isPOIsLookAtEachOther(double firstLat, double firstLng,
                                                double secondLat, double secondLng,
                                                double firstAzimuth, double secondAzimuth,
                                                double allowedAngle){

        // Each angle comes from acos, so it lies in 0..180 and the abs calls below do not change
        // it.
        double firstAngle = calculateAngle(firstAzimuth, firstLat, firstLng, secondLat, secondLng);
        double secondAngle = calculateAngle(secondAzimuth, secondLat, secondLng, firstLat, firstLng);

        // If the points coincide the angles are NaN, and NaN <= allowedAngle is false, so
        // coincident points never count as facing each other.
        return  Math.abs(firstAngle) + Math.abs(secondAngle) <= allowedAngle;
    }

    /**
     * Builds the direction vector (n, p) in (lat, lng) components and returns its angle to the
     * start-to-end vector, using the dot product. For azimuth 45 the vector is (1, 1). For azimuth
     * 225 tan is also 1, but cos is negative, so the vector becomes (-1, -1).
     */
    private static double calculateAngle(double directionAzimuth,
                                         double startPointLat, double startPointLng,
                                         double endPointLat,  double endPointLng){

        // Treats lat and lng as plain planar axes with no scaling by latitude. At azimuth 90 the
        // cosine is a tiny positive number, so n stays 1 and p becomes huge, giving an almost pure
        // longitude direction.
        double p = Math.tan(Math.toRadians(directionAzimuth));
        double n = 1;

        if (Math.cos(Math.toRadians(directionAzimuth)) > 0){
            n = 1;
        }
        else {
            n = -1;
            p = -p;
        }

        double numerator = n * (endPointLat - startPointLat) + (p * (endPointLng - startPointLng));
        // The denominator is zero when start and end are the same point, which makes the ratio
        // NaN; adjustCosValue lets NaN through unchanged.
        double denominator = Math.sqrt(Math.pow(n, 2) + Math.pow(p, 2)) * Math.sqrt(Math.pow((endPointLat - startPointLat), 2) + Math.pow((endPointLng - startPointLng), 2));

        // Rounding can push the cosine slightly past ±1, where acos would return NaN, so it is
        // clamped first.
        numerator = adjustCosValue(numerator / denominator);

        return Math.toDegrees(Math.acos(numerator));
    }

    private static double adjustCosValue(double param) {
        if (param < -1) {
            param = -1;
        }
        if (param > 1) {
            param = 1;
        }
        return param;
    }

    /**
     * calculate allowed azimuth angle deviation (degrees) based on current distance in meters;
     * the allowance decreases linearly with the distance
     */
    public static double getAllowedAngleForDistance(float distance){
        // The allowance falls linearly with distance. At 500 m it is (28500 - 7500) / 700 = 30
        // degrees, and at 1900 m it is 0. Past 1900 m it turns negative, so no pair can pass.
        return (28500.0f - distance * 15) / 700.0f;
    }

    /**
     * Delegates to Android's Location.distanceBetween, which writes the distance in meters into
     * result[0].
     */
    @Deprecated
    public static float getDistanceBetween2(double lat1, double lon1,
                                            double lat2, double lon2) {
        float[] result = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, result);

        return result[0];
    }

    // calculates distance between two points in meters
    public static float getDistanceBetweenMeters(double lat1, double lng1,
                                         double lat2, double lng2) {

        double dist;

        // Identical points return 0 early and skip the trigonometry.
        if ((lat1 == lat2) && (lng1 == lng2)) {
            return 0;
        } else {
            double theta = lng1 - lng2;
            dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2))
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.cos(Math.toRadians(theta));
            // Math.min(1, dist) keeps rounding from feeding acos a value above 1. The central
            // angle in degrees times 60 * 1.1515 gives miles, and the next line converts that to
            // meters. Example: two points 1 degree of latitude apart give 69.09 miles ≈ 111.19 km
            // ≈ 111190 m.
            dist = Math.toDegrees(Math.acos(Math.min(1, dist))) * 60 * 1.1515;
            return (float)(dist * 1.609344 * METERS_IN_KM);
        }
    }

    public static String getDistanceWithUnits(float distanceMeters, Context context, boolean isShort) {
        // Negative input is shown as 0.
        distanceMeters = Math.max(0, distanceMeters);

        // Only METRIC gives meters or kilometers; every other unit setting falls to the
        // yards/miles branch. Locale.US keeps a dot as the decimal separator whatever the device
        // locale is.
        switch (AppPreferences.getSpeedUnit(context)) {
            case METRIC:
                // Below 1000 m the value is shown as whole meters; from 1000 m up it is kilometers
                // with one decimal, e.g. 1500 becomes "1.5".
                if (distanceMeters < METERS_IN_KM) {
                    return String.format(Locale.US, "%.0f", distanceMeters) + " " + context.getString(isShort ? R.string.unit_meters_short : R.string.meters);
                } else {
                    return String.format(Locale.US, "%.1f", (distanceMeters / METERS_IN_KM)) + " " + context.getString(isShort ? R.string.unit_kilometers_short : R.string.kilometers_short);
                }
            default:
                // Meters are converted to yards first. Example: 1500 m is 1640.4 yards, which is
                // under 1760, so it shows as "1640" yards rather than miles.
                distanceMeters /= YARD_TO_METERS_RATIO;
                if (distanceMeters < YARDS_IN_MILE) {
                    return String.format(Locale.US, "%.0f",distanceMeters) + " " + context.getString(isShort ? R.string.unit_yards_short : R.string.unit_yards);
                } else {
                    return String.format(Locale.US, "%.1f", distanceMeters / (YARDS_IN_MILE)) + " " + context.getString(isShort ? R.string.unit_miles_short : R.string.miles_short);
                }
        }
    }

    /**
     * return my last best known location based on time
     * @param ctx application context
     * @return my Location or null if exist problem for extract my location
     */
    public static Location getLastBestLocation(Context ctx){
        // Without the fine-location permission the method returns null and does not query
        // providers.
        if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return null;
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        Location locationGPS = null;
        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        Location locationNet = null;
        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        long GPSLocationTime = locationGPS != null ? locationGPS.getTime() : 0;
        long NetLocationTime = locationNet != null ? locationNet.getTime() : 0;

        // A missing fix counts as time 0. The GPS fix wins only when it is strictly newer; on a
        // tie, including both being 0, the network fix is returned, which may itself be null.
        if ( 0 < GPSLocationTime - NetLocationTime ) {
            return locationGPS;
        }
        else {
            return locationNet;
        }
    }

    // return map zoom level based on current speed
    public static float getMapZoomForSpeed(float speed) {
        // The input is in meters per second; multiplying by 3.6 gives km/h.
        float kmh = speed * 3.6f;

        // At or below 5 km/h the zoom is 15. Just above that, the linear branch gives about 17.5,
        // so the zoom jumps there and then falls as speed rises, e.g. 10 km/h gives (1235 - 15) /
        // 70 ≈ 17.43.
        if (kmh <= 5) {
            return MIN_ZOOM_LEVEL; // limit to minimum 15 zoom level;
        }

        if (kmh >= SPEED_FOR_MIN_ZOOM_LEVEL) {
            return MIN_ZOOM_LEVEL;
        } else {
            // linear equation
            return (1235.0f - kmh * 1.5f) / 70;
        }
    }

    // calculate actual POI limit for map zoom level
    public static int getPoiLimitFromZoom(float mapZoom) {
        // At zoom 15 or more the limit is 0.
        if (mapZoom >= MIN_ZOOM_LEVEL) { // Max zoom
            return 0;
        } else {
            // The cast truncates. Zoom 10 gives 21.76, so 21, and zoom 14 gives 28.49, so 28.
            return (int)(mapZoom * 1.6806722689076 + 4.9579831932773);
        }
    }

    public static Location createLocationFromPOI(Poi poi) {
        // The provider name is built from the coordinates; only latitude and longitude are set on
        // the result.
        Location location = new Location("newLocationName_" + poi.mLat + "_" + poi.mLon);

        location.setLatitude(poi.mLat);
        location.setLongitude(poi.mLon);

        return location;
    }

    public static boolean checkCriticalDistanceToPOI(Poi poi, PoiDetector.CustomLocation loc, float radiusMeters) {
        // This is a squared distance in raw degrees, with latitude and longitude differences
        // weighted equally.
        double squaredDegreeDistance = (Math.pow((loc.lon - poi.mLon), 2) +
                Math.pow((loc.lat - poi.mLat), 2));
        double radiusKm = radiusMeters / 1000.0;

        // The threshold grows with the square of the radius in km. A 1000 m radius allows a degree
        // distance of up to about 0.0157, and a 2000 m radius allows about 0.0314.
        return squaredDegreeDistance <= Math.pow(radiusKm, 2) * 0.000246176;
    }

    public static void sendEmail(Activity context, String subject) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email messages.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                new String[] { "support@app.example"} );
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        subject);

        Intent chooser = Intent.createChooser(emailIntent, context.getString(R.string.send_email_to_developer));
        // Launching goes through PoiUtils with the EMAIL1 fallback target instead of calling
        // startActivity directly.
        PoiUtils.startActivityWithErrorHandling(context, chooser, PoiUtils.IntentFallbackTarget.EMAIL1);
    }

    /**
     * Comparisons are strict, and filter mode uses a tighter limit for every type. Example: a
     * TRIPOD_CAMERA at 800 m passes normally (under 1200) but fails in filter mode (not under
     * 600).
     */
    public static boolean isDistanceToPoiAllowedForType(float distance, PoiType poiType, boolean isFilterMode) {
        switch (poiType) {
            case DANGEROUS_DRIVING_DIRECTION:
            case BAD_ROAD:
            case SPEED_LIMIT:
                return !isFilterMode ? distance < 600 : distance < 300;
            case PEDESTRIAN_CROSSING:
            case RAILWAY_CROSSING:
            case DANGEROUS_CROSSING:
                return !isFilterMode ? distance < 500 : distance < 300;
            case RED_LIGHT_CAMERA:
            case TRAFFIC_LIGHT_CAMERA:
            case SPEED_BUMP:
                return !isFilterMode ? distance < 300 : distance < 150;
            // Really dangerous points
            case TRIPOD_CAMERA:
            case POLICE_CHECKPOINT:
            case STATIC_CAMERA:
            case SPEED_CAMERA_AT_SECTION_OF_THE_ROAD:
                return !isFilterMode ? distance < 1200: distance < 600;
            case OTHER_DANGEROUS:
                return !isFilterMode ? distance < 500: distance < 300;
            // Types not listed, like OTHER_DANGEROUS, get limits of 500 m, or 300 m in filter
            // mode.
            default:
                return !isFilterMode ? distance < 500: distance < 300;
        }
    }

    public static void leaveRating(Activity context) {
        // The store page is chosen by this app's own package name, so it follows whichever build
        // is running.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        PoiUtils.startActivityWithErrorHandling(context, new Intent(Intent.ACTION_VIEW, uri), PoiUtils.IntentFallbackTarget.RATE1);
    }

    public static void buyPaidApp(Activity context) {
        // Unlike leaveRating, this opens a fixed package id and uses the PRO1 fallback target.
        Uri uri = Uri.parse("market://details?id=com.talvofen.speedcam.paid");
        PoiUtils.startActivityWithErrorHandling(context, new Intent(Intent.ACTION_VIEW, uri), PoiUtils.IntentFallbackTarget.PRO1);
    }
}
