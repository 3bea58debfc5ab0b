/*
 * Static helpers for points of interest (POIs) that the rest of the app calls one at a time. They
 * map numeric POI type codes to PoiType values and to icon and string resources, and they split
 * types into online and non-online sets filtered by user preferences. They also build spoken
 * warning text from a POI's type, speed limit and distance. Other helpers read direction choices
 * from radio groups, look up country codes through the platform Geocoder, start activities with a
 * dialog or toast fallback when no handler exists, and draw bitmaps and convert units. The
 * geocoder methods are static synchronized, so their lookups run one at a time under the class
 * lock.
 */
package com.talvofen.speedcam.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.talvofen.speedcam.entity.SpeedUnit;
import com.talvofen.speedcam.light.R;

import app.model.Poi;
import app.model.PoiType;
import settings.SettingType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PoiUtils {
    /**
     * Type code for speed-limit POIs. When the speed-limit icon style is requested, POIs with this
     * code get an icon drawn from their limit value instead of a fixed drawable.
     */
    public final static int SPEED_LIMIT_TYPE = 101;

    private final static String TAG = "PoiUtils";

    /**
     * Returns the country code of the first geocoder address that has one. It returns null when no
     * geocoder is present or no such address comes back, and an IOException from the lookup goes
     * to the caller.
     */
    public static String getCountryCodeUsingGeocoder(final Context ctx, double latitude, double longitude)
            throws IOException {
        Log.d(TAG, "getCountryCodeUsingGeocoder");

        Address address = getAddressUsingGeocoder(ctx, latitude, longitude);
        if (address != null) {
            return address.getCountryCode();
        }
        return null;
    }

    public static synchronized Address getAddressUsingGeocoder(final Context ctx, double latitude, double longitude)
            throws IOException {
        // Asks for a single result. The loop skips any address without a country code and returns
        // the first one that has a code.
        List<Address> result = getAddressesUsingGeocoder(ctx, latitude, longitude, 1);
        if (result != null) {
            for (Address address : result) {
                if (address.getCountryCode() == null)
                    continue;
                return address;
            }
        }
        return null;
    }

    public static synchronized List<Address> getAddressesUsingGeocoder(final Context ctx, double latitude, double longitude, int maxResult)
            throws IOException {
        Geocoder geocoder = new Geocoder(ctx);
        // With no geocoder backend present, the method returns null rather than an empty list, so
        // callers must check for null.
        if (!Geocoder.isPresent()) {
            return null;
        }

        // Blocking lookup of up to maxResult addresses near the point. An IOException from the
        // service goes to the caller.
        return geocoder.getFromLocation(latitude, longitude, maxResult);
    }


    /**
     * Only the raw type codes 1, 2, 4, 5 and 203 count as speed cameras. Any other code, including
     * 3, does not.
     */
    public static boolean isSpeedCamType(int type) {
        return type == 1 || type == 2 || type == 4 || type == 5 || type == 203;
    }

    /**
     * Accepts whatever Double.parseDouble accepts: for example, "12" and "1e3" give true and "12a"
     * gives false.
     */
    public static boolean isNumeric(String item) {
        try {
            Double.parseDouble(item);
        } catch (NumberFormatException nfe) {
            return false;
        }

        return true;
    }


    /**
     * Converts the code to a PoiType and asks AppPreferences whether that type is selected.
     */
    public static boolean isSpeedCamTypeEnabledInPrefs(final Context context, int type) {
        return AppPreferences.isPoiTypeSelected(context, PoiType.get(type));
    }

    /**
     * Walks every PoiType in declaration order and keeps the codes of selected types.
     * isOnlinePoiType already rejects ordinals 1 to 5, so together with the ordinal 0 check only
     * types from ordinal 6 onward can be returned. The array may be empty.
     */
    public static Integer[] getAllowedNonOnlinePoiTypesFromSettings(final Context context) {
        List<Integer> types = new ArrayList<>();
        for (PoiType poiType : PoiType.values()) {
            // Exclude the first two types
            if (poiType.ordinal() == 0 || poiType.ordinal() == 1)
                continue;

            // Exclude online-poi types
            if (isOnlinePoiType(poiType))
                continue;

            // Additional check all poi types in the ui menu by default
            if (isSpeedCamTypeEnabledInPrefs(context, poiType.getTypeValue())) {
                types.add(poiType.getTypeValue());
            }
        }

        return types.toArray(new Integer[]{});
    }

    /**
     * Counterpart of the method above. It keeps, in enum order, the codes of the types at ordinals
     * 1 to 5 that are selected in preferences.
     */
    public static Integer[] getAllowedOnlinePoiTypesFromSettings(final Context context) {
        List<Integer> types = new ArrayList<>();

        // Important query only needed types and not to query all
        for (PoiType poiType : PoiType.values()) {
            // Only online-poi types
            if (!isOnlinePoiType(poiType))
                continue;

            // Additional check all poi types in the ui menu by default
            if (isSpeedCamTypeEnabledInPrefs(context, poiType.getTypeValue())) {
                types.add(poiType.getTypeValue());
            }
        }

        return types.toArray(new Integer[]{});
    }

    /**
     * Any exception during the package lookup is printed and replaced by "n/a", so callers always
     * get a string.
     */
    public static String getAppVersion(final Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "n/a";
        }
        return versionName;
    }

    /**
     * Ads are allowed only when neither an in-app purchase nor a promo code has switched them off
     * and the stored ad permission allows interstitials. Evaluation stops at the first failing
     * check.
     */
    public static boolean isAdsAllowed(final Context context) {
        return !AppPreferences.isAdsWasDisabledByInAppPurchasing(context)
                && !AppPreferences.isPromoCodeAdsActivated(context)
                && AppPreferences.getAdsPermitPrefs(context).allowInterstitial;
    }

    public static boolean isSpeedBump(int type) {
        return type == 102;
    }

    public static boolean isSpeedLimitType(int type) {
        return type == SPEED_LIMIT_TYPE;
    }

    /**
     * A speed-limit POI drawn in speed-limit style gets a bitmap rendered from its limit value.
     * Every other case decodes the type's drawable in the big or small size.
     */
    public static Bitmap getIconForPoi(Context context, Poi poi, boolean useSpeedLimitStyle, boolean isBig) {
        if (isSpeedLimitType(poi.mType) && useSpeedLimitStyle) {
            return SpeedDisplayUtils.getIconForSpeedLimitValue(context, poi.mSpeedLimit, false);
        } else {
            return BitmapFactory.decodeResource(context.getResources(), getIconForPoiTypeValue(poi.mType, isBig));
        }
    }

    /**
     * Null-safe. Only type codes 200 and 201 are treated as having lines.
     */
    public static boolean isPoiHasLines(Poi poi) {
        if (poi == null)
            return false;
        return poi.mType == 200 || poi.mType == 201;
    }

    /**
     * Makes the same choice as the Poi overload but from raw values, and always uses the small
     * drawable.
     */
    public static Bitmap getIconForPoi(Context context, int speedLimit, int type, boolean useSpeedLimitStyle) {
        if (isSpeedLimitType(type) && useSpeedLimitStyle) {
            return SpeedDisplayUtils.getIconForSpeedLimitValue(context, speedLimit, false);
        } else {
            return BitmapFactory.decodeResource(context.getResources(), getIconForPoiTypeValue(type, false));
        }
    }

    /**
     * The code is mapped through PoiType.get before the switch. A type without its own case, such
     * as OTHER_DANGEROUS, falls through to the warning icon.
     */
    public static int getIconForPoiTypeValue(int type, boolean isBig) {
        return getIconForPoiTypeValue(PoiType.get(type), isBig);
    }

    public static int getIconForPoiTypeValue(final PoiType poiType, boolean isBig) {
        switch (poiType) {
            case STATIC_CAMERA:
                return isBig ? R.drawable.static_camera_big : R.drawable.static_camera;
            case SPEED_CAMERA_AT_SECTION_OF_THE_ROAD:
                return isBig ? R.drawable.static_camera_on_segment_big : R.drawable.static_camera_on_segment;
            case TRAFFIC_LIGHT_CAMERA:
                return isBig ? R.drawable.red_light_speed_camera_big : R.drawable.red_light_speed_camera;
            case RED_LIGHT_CAMERA:
                return isBig ? R.drawable.red_light_big : R.drawable.red_light_small;
            case MOBILE_AMBUSH_CAMERA:
                return isBig ? R.drawable.mobile_ambush_big : R.drawable.mobile_ambush;
            case SPEED_LIMIT:
                return isBig ? R.drawable.speed_limit_big : R.drawable.speed_limit_small;
            case SPEED_BUMP:
                return isBig ? R.drawable.speed_bump_big : R.drawable.speed_bump;
            case BAD_ROAD:
                return isBig ? R.drawable.bad_road_big : R.drawable.bad_road;
            case DANGEROUS_DRIVING_DIRECTION:
                return isBig ? R.drawable.dangerous_direction_big : R.drawable.dangerous_direction;
            case DANGEROUS_CROSSING:
                return isBig ? R.drawable.dangerous_intersection_big : R.drawable.dangerous_intersection;
            case PEDESTRIAN_CROSSING:
                return isBig ? R.drawable.sign_pedestrian_cross_big : R.drawable.sign_pedestrian_cross_small;
            case RAILWAY_CROSSING:
                return isBig ? R.drawable.sign_railway_big : R.drawable.sign_railway_small;
            case ACCIDENT:
                return isBig ? R.drawable.accident_big : R.drawable.accident;
            case ROAD_REPAIR:
                return isBig ? R.drawable.road_repair_big : R.drawable.road_repair;
            case POLICE_CHECKPOINT:
                return isBig ? R.drawable.sign_police_checkpoint_big : R.drawable.sign_police_checkpoint_small;
            case TRIPOD_CAMERA:
                return isBig ? R.drawable.sign_tripod_camera_big : R.drawable.sign_tripod_camera_small;
            default:
                return isBig ? R.drawable.warning_big : R.drawable.warning;
        }
    }

    public static int getPoiTypeStringRes(int typeValue) {
        return getPoiTypeStringRes(PoiType.get(typeValue), false /* defaultString */);
    }

    public static int getPoiTypeStringRes(int typeValue, boolean defaultString) {
        return getPoiTypeStringRes(PoiType.get(typeValue), defaultString);
    }

    /**
     * The defaultString flag selects the default_ prefixed strings, which performTTSText uses for
     * demo speech. Otherwise the regular strings are returned.
     */
    public static int getPoiTypeStringRes(final PoiType poiType, boolean defaultString) {
        switch (poiType) {
            case STATIC_CAMERA:
                return defaultString ? R.string.default_static_camera : R.string.static_camera;
            case SPEED_CAMERA_AT_SECTION_OF_THE_ROAD:
                return defaultString ? R.string.default_speed_camera_at_section_of_the_road : R.string.speed_camera_at_section_of_the_road;
            case TRAFFIC_LIGHT_CAMERA:
                return defaultString ? R.string.default_traffic_light_camera : R.string.traffic_light_camera;
            case RED_LIGHT_CAMERA:
                return defaultString ? R.string.default_red_light_camera : R.string.red_light_camera;
            case MOBILE_AMBUSH_CAMERA:
                return defaultString ? R.string.default_mobile_ambush_camera : R.string.mobile_ambush_camera;
            case SPEED_LIMIT:
                return defaultString ? R.string.default_speed_limit : R.string.speed_limit;
            case SPEED_BUMP:
                return defaultString ? R.string.default_speed_bump : R.string.speed_bump;
            case BAD_ROAD:
                return defaultString ? R.string.default_bad_road : R.string.bad_road;
            case DANGEROUS_DRIVING_DIRECTION:
                return defaultString ? R.string.default_dangerous_driving_direction : R.string.dangerous_driving_direction;
            case DANGEROUS_CROSSING:
                return defaultString ? R.string.default_dangerous_crossing : R.string.dangerous_crossing;
            case PEDESTRIAN_CROSSING:
                return defaultString ? R.string.default_pedestrian_crossing : R.string.poi_name_pedestrian_crossing;
            case RAILWAY_CROSSING:
                return defaultString ? R.string.default_railway_crossing : R.string.poi_name_railway_crossing;
            case ACCIDENT:
                return defaultString ? R.string.default_type_accident : R.string.type_accident;
            case ROAD_REPAIR:
                return defaultString ? R.string.default_type_road_repair : R.string.type_road_repair;
            case POLICE_CHECKPOINT:
                return defaultString ? R.string.default_police_checkpoint : R.string.poi_name_police_checkpoint;
            case TRIPOD_CAMERA:
                return defaultString ? R.string.default_tripod_camera : R.string.poi_name_tripod_speed_camera;

            case OTHER_DANGEROUS:
                return defaultString ? R.string.default_dangerous_type_unknown : R.string.dangerous_type_unknown;
            default:
                return defaultString ? R.string.default_dangerous_type_unknown : R.string.dangerous_type_unknown;
        }
    }

    /**
     * Null-safe wrapper that maps the POI's type code to a PoiType and applies the ordinal test
     * below.
     */
    public static boolean isOnlinePoiType(final Poi poi) {
        if (poi == null)
            return false;
        return isOnlinePoiType(PoiType.get(poi.mType));
    }

    /**
     * Rounds to the nearest multiple of scale. For example, with val 347 and scale 10, round(34.7)
     * gives 35, so the result is 350; 345 also gives 350 because halves round up.
     */
    public static int roundToScale(double val, int scale) {
        return (int) (Math.round(val / scale) * scale);
    }

    /**
     * Depends on the PoiType declaration order. Reordering the enum changes which types count as
     * online, and with it both allowed-type lists above.
     */
    public static boolean isOnlinePoiType(final PoiType type) {
        // The online-poi types occupy the ordinals 1 to 5
        switch (type.ordinal()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                return true;
        }
        return false;
    }

    /**
     * Checks the add-layout buttons in a fixed order and returns the direction of the first
     * checked one. A null group, missing buttons or no checked button gives UNDEFINED.
     */
    public static PoiHelper.DirectionType getDirTypeFromLayout(RadioGroup radioDirGroup) {
        if (radioDirGroup == null)
            return PoiHelper.DirectionType.UNDEFINED;

        RadioButton myWayRb = radioDirGroup.findViewById(R.id.my_way);
        if (myWayRb != null &&
                myWayRb.isChecked()) {
            return PoiHelper.DirectionType.ALONG_DRIVING;
        }

        RadioButton twoSidesRb = radioDirGroup.findViewById(R.id.two_sides);
        if (twoSidesRb != null &&
                twoSidesRb.isChecked()) {
            return PoiHelper.DirectionType.BOTH_SIDES;
        }

        RadioButton towardsRb = radioDirGroup.findViewById(R.id.towards);
        if (towardsRb != null &&
                towardsRb.isChecked()) {
            return PoiHelper.DirectionType.TOWARDS_DRIVING;
        }

        return PoiHelper.DirectionType.UNDEFINED;
    }

    /**
     * Uses the same scheme for the edit layout, whose button ids and check order differ from the
     * add layout.
     */
    public static PoiHelper.DirectionType getDirTypeFromEditLayout(RadioGroup radioDirGroup) {
        if (radioDirGroup == null)
            return PoiHelper.DirectionType.UNDEFINED;

        RadioButton oneWayRb = radioDirGroup.findViewById(R.id.rb_one_way);
        if (oneWayRb != null &&
                oneWayRb.isChecked()) {
            return PoiHelper.DirectionType.ALONG_DRIVING;
        }

        // Changing direction turns the POI to face the other way.
        RadioButton changeDirectionRb = radioDirGroup.findViewById(R.id.rb_change_direction);
        if (changeDirectionRb != null &&
                changeDirectionRb.isChecked()) {
            return PoiHelper.DirectionType.TOWARDS_DRIVING;
        }

        RadioButton twoSidesRb = radioDirGroup.findViewById(R.id.rb_two_sides);
        if (twoSidesRb != null &&
                twoSidesRb.isChecked()) {
            return PoiHelper.DirectionType.BOTH_SIDES;
        }

        return PoiHelper.DirectionType.UNDEFINED;
    }

    /**
     * Builds a new SimpleDateFormat on each call, so no formatter instance is shared between
     * threads. It formats epoch milliseconds with the default locale and time zone.
     */
    public static String formatDateTime(final long time) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.getDefault());
        return sdf.format(new Date(time));
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline: for example, 10 dp at 480 dpi gives 10 * 3 =
     * 30 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / 160f);
    }

    /**
     * Makes the view focusable, including in touch mode, before requesting focus, because
     * requestFocus does nothing for a view that cannot take focus.
     */
    public static void focusUnselected(View view) {
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();
    }

    /**
     * Returns true only when the device lists a GPS provider and that provider is enabled.
     * Checking the list first avoids asking about a provider the device lacks.
     */
    public static boolean getGPSStatus(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> allowed = manager.getAllProviders();
        return allowed.contains(LocationManager.GPS_PROVIDER) &&
                manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Counts lines until readLine returns null, then closes the stream. On any exception the error
     * is printed and the count so far is returned, so 0 can mean either empty input or failed
     * input.
     */
    public static int getLinesCntInFile(InputStream inputStream) {
        BufferedReader bufferedReader;
        int lines = 0;
        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            while (null != bufferedReader.readLine()) {
                lines++;
            }
            inputStream.close();
            bufferedReader.close();

        } catch (Exception e) {
            System.err.println("Error: " + e.getMessage());
        }
        return lines;
    }

    /**
     * Intent for the TTS voice-data installer, pinned to one engine package and flagged to start
     * as a new task.
     */
    public static Intent getInstallVoiceDataIntent() {
        Intent installer = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        installer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installer.setPackage("com.google.android.tts");
        return installer;
    }

    /**
     * Opens the system text-to-speech settings screen by its action string. resolveActivity below
     * can check beforehand whether any activity handles it.
     */
    public static Intent getTTSSettingsIntent() {
        Intent intent = new Intent();
        intent.setAction("com.android.settings.TTS_SETTINGS");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Builds the text for speech synthesis: poi type, speed limit and distance.
     *
     * @param context   context
     * @param poi       Current poi
     * @param distance  distance to a camera
     * @param isForDemo for demo
     * @return text to speak, empty if there is no context
     */
    public static String performTTSText(final Context context, final Poi poi,
                                        final float distance, boolean isForDemo) {
        if (context == null)
            return "";

        final SpeedUnit speedUnit = AppPreferences.getSpeedUnit(context);

        // Produces text shaped like "<attention>. <type>. <limit> <unit>.   <distance> <unit>".
        // The limit and distance parts are added only when positive, and demo mode swaps every
        // resource for its default_ counterpart.
        StringBuilder textTTS = new StringBuilder(context.getString(isForDemo ? R.string.default_tts_attention : R.string.tts_attention));

        textTTS.append(".");
        textTTS.append(" ").append(context.getString(getPoiTypeStringRes(poi.mType, isForDemo)));

        if (poi.mSpeedLimit > 0) {
            // The limit text comes from SpeedDisplayUtils, and the spoken unit word follows the
            // same speed-unit preference read above.
            String speedLimitText = SpeedDisplayUtils.getSpeed4Unit(poi.mSpeedLimit, false, context);
            textTTS.append(".").append(" ").append(speedLimitText);
            int unitStringRes = speedUnit == SpeedUnit.METRIC ? (isForDemo ? R.string.default_tts_unit_kmh : R.string.tts_unit_kmh) :
                    (isForDemo ? R.string.default_tts_unit_mph : R.string.tts_unit_mph);
            textTTS.append(" ").append(context.getString(unitStringRes));
        }
        // The distance is taken as meters and rounded to tens for speech, so 347 becomes 350
        // meters. Any non-metric unit first divides by the LocationUtils yard ratio and then
        // rounds the same way.
        if (distance > 0) {
            switch (speedUnit) {
                case METRIC:
                    textTTS.append(".").append("   ").append(roundToScale(distance, 10)).append(" ").append(context.getString(isForDemo ? R.string.default_tts_unit_meters : R.string.meters));
                    break;
                default:
                    textTTS.append(".").append("   ").append(roundToScale((distance / LocationUtils.YARD_TO_METERS_RATIO), 10)).append(" ").append(context.getString(isForDemo ? R.string.default_tts_unit_yards : R.string.unit_yards));
                    break;
            }
        }
        return textTTS.toString();
    }

    /**
     * Only six setting types have labels here. Any other type returns an empty string.
     */
    public static String getStringByTypeOfSettings(final SettingType type, final Context context) {
        String nameSetting = "";
        switch (type) {
            case SPEAK_OUT_WHEN_DANGER:
                nameSetting = context.getString(R.string.settings_spek_out_when_camera_detected);
                break;
            case USE_FLASHLIGHT_WHEN_DANGER:
                nameSetting = context.getString(R.string.settings_flashlight_when_camera_detected);
                break;
            case ENABLE_ONLINE_MAP:
                nameSetting = context.getString(R.string.settings_show_hide_map);
                break;
            case CITY_MODE:
                nameSetting = context.getString(R.string.settings_city_mode);
                break;
            case ENABLE_FULL_SCREEN:
                nameSetting = context.getString(R.string.settings_enable_fullscreen);
                break;
            case ENABLE_OVERLAY_SCREEN:
                nameSetting = context.getString(R.string.settings_enable_overlay);
                break;
        }
        return nameSetting;
    }

    /**
     * Returns true when some installed activity can handle the intent, so callers can avoid an
     * ActivityNotFoundException.
     */
    public static boolean resolveActivity(Intent intent, Context context) {
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * 1 m/s equals 3.6 km/h: for example, 25 m/s gives 90 km/h.
     */
    public static float convertMSecToKmH(float speedMs) { // method that returns the speed in km / h
        return speedMs * 3.6f;
    }

    /**
     * Labels the action being launched so startActivityWithErrorHandling can choose a fallback.
     * TTS1 and TTS2 get an install prompt, and every other value gets a toast naming it.
     */
    public enum IntentFallbackTarget {
        TTS1,
        TTS2,
        GPS1,
        GPS2,
        RATE1,
        EMAIL1,
        PRO1,
        TTSINSTALL,
        PROMO1,
        TTS_SETTINGS,
    }

    /**
     * Starts the intent as a new task unless the activity is null or finishing, in which case
     * nothing happens. Only ActivityNotFoundException is caught, and the target then picks the
     * fallback.
     */
    public static void startActivityWithErrorHandling(final Activity activity, Intent intent, final IntentFallbackTarget intentFallbackTarget) {
        try {
            if (activity != null && !activity.isFinishing()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } catch (ActivityNotFoundException e) {
            Log.d("ZZZ", "error tts e:" + e.getMessage());
            switch (intentFallbackTarget) {
                case TTS1:
                case TTS2:
                    new AlertDialog.Builder(activity)
                            .setIcon(R.drawable.text_to_speech_app_icon)
                            .setTitle(R.string.app_name)
                            .setMessage(R.string.install_tts_app_prompt_text)
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog can outlive the activity, so the finishing state
                                    // is checked again at click time.
                                    if (!activity.isFinishing())
                                        installGoogleTTSApplication(activity);
                                }
                            }).create().show();
                    break;
                default:
                    Toast.makeText(activity, activity.getString(R.string.toast_activity_not_found, intentFallbackTarget.toString()), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    }

    /**
     * If the store link cannot be opened, it falls into the toast branch because TTSINSTALL is not
     * a prompt target, so the install dialog never reopens itself.
     */
    public static void installGoogleTTSApplication(final Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + "com.google.android.tts");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivityWithErrorHandling(activity, intent, PoiUtils.IntentFallbackTarget.TTSINSTALL);
    }

    /**
     * Opens a store listing for a fixed package. Without a handler for market links, the PROMO1
     * toast is shown.
     */
    public static void openPromoAppLink(final Activity activity) {
        Uri uri = Uri.parse("market://details?id=" + "com.example.sorryforcar");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivityWithErrorHandling(activity, intent, PoiUtils.IntentFallbackTarget.PROMO1);
    }

    /**
     * Draws the source scaled about its center into a bitmap of the original size. For example, a
     * 100x100 image at factor 0.5 is drawn 50x50 at offset 25, and factors above 1 crop the edges.
     */
    public static Bitmap scaleImage(Bitmap source, Pair<Float, Float> scaleFactor){

        float originalWidth = source.getWidth();
        float originalHeight = source.getHeight();

        Log.d(TAG, "scaleImage originalWidth: " + originalWidth + " originalHeight: " + originalHeight);

        Bitmap newBitmap = Bitmap.createBitmap((int)originalWidth, (int)originalHeight, Bitmap.Config.ARGB_8888);
        // Clears the new bitmap to fully transparent, so the area left around a shrunken image
        // stays see-through.
        newBitmap.eraseColor(0);
        final Canvas canvas = new Canvas(newBitmap);

        final float xTranslation = (originalWidth - originalWidth * scaleFactor.first) / 2.0f;
        final float yTranslation = (originalHeight - originalHeight * scaleFactor.second) / 2.0f;

        Log.d(TAG, "scaleImage xTranslation: " + xTranslation + " yTranslation : " + yTranslation);

        Matrix transformation = new Matrix();
        transformation.postTranslate(xTranslation, yTranslation);
        // preScale is called after postTranslate but still applies first to each point, so the
        // image is scaled and then shifted to the center.
        transformation.preScale(scaleFactor.first, scaleFactor.second);

        Paint paint = new Paint();
        // Filtering smooths the resampled pixels when the image is scaled.
        paint.setFilterBitmap(true);

        canvas.drawBitmap(source, transformation, paint);
        return newBitmap;
    }

    /*** FOR vector drawables **/
    public static Bitmap getBitmapFromVectorDrawable(final Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            drawable = (DrawableCompat.wrap(drawable)).mutate();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Turns on AppCompat's vector-from-resources support only on devices older than Lollipop.
     */
    public static void checkVectorDrawablesCompat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    public static Integer[] createIntArrayFromString(String strPoiSel) {
        // Parses a string like "[2, 5, 1, 203]" into an array of numbers
        String list = strPoiSel.replace("[","").replace("]","");
        // Brackets are stripped and items are split on a comma plus a space, the format
        // List.toString produces. So "[]" gives an empty array, while "[2,5]" fails with a
        // NumberFormatException in Integer.valueOf.
        String[] items = list.isEmpty() ? new String[0] : list.split(", ");
        Integer[] result = new Integer[items.length];
        for (int i = 0; i < items.length; i++) {
            result[i] = Integer.valueOf(items[i]);
        }
        return result;
    }
}
