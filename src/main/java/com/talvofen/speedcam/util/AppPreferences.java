/*
 * Keeps the app's user options, one-time flags, timestamps and cached JSON objects in the default
 * SharedPreferences, through static getters and setters that each open the store from a Context.
 * Plain values go under fixed string keys. Per-setting, per-POI-type and per-tip flags are stored
 * under the enum constant's name(), so those names share one key namespace with the fixed keys.
 * Objects such as the edited POI, the ad configuration and the user profile are stored as Gson
 * JSON strings and rebuilt on read. performUserProfileFromSettings and applyUserProfileSettings
 * convert between many of these stored values and a UserSettings object.
 */
package com.talvofen.speedcam.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.GsonBuilder;
import com.talvofen.speedcam.entity.SpeedUnit;

import java.util.ArrayList;
import java.util.List;

import ads.AdConfig;
import app.model.Poi;
import app.model.PoiDetails;
import app.model.PoiType;
import app.model.User;
import app.model.UserSettings;
import settings.SettingType;

/**
 * Holds no instance state: every read goes to the default SharedPreferences for the given Context,
 * so values written through one Context are seen through another in the same app.
 */
public class AppPreferences {
    /**
     * Log tag for the debug and error messages written by the JSON and profile methods below.
     */
    private static final String TAG = "SharedPreferences";

    /**
     * The string values of these keys are what is stored on disk; changing one makes values
     * already saved under it unreadable, and the getter then returns its default.
     */
    public static final String KEY_SPEED_UNIT="speed_unit";
    private static final String KEY_WAITING_POI_HELP_SEEN = "waiting_poi_help_seen";
    private static final String KEY_SHOWCASE_SHOWED = "key_showcase_showed";
    /**
     * Public so code outside this class can refer to the key; the only use here is
     * clearSupportWear.
     */
    public static final String KEY_GET_SUPPORT_WEAR = "key_get_support_wear_on_device";

    /**
     * Holds the JSON form of an AdConfig, written by setAdsPermitPrefs and parsed by
     * getAdsPermitPrefs.
     */
    private static final String KEY_ADS_PERMIT_OBJECT = "key_ads_permit_object";
    private static final String KEY_LAST_TIME_CALLING_ADS_PERMIT_API = "key_last_time_calling_ads_permit_api";


    private static final String KEY_ADS_WAS_DISABLED_BY_INAPP_PURCHASING
            = "key_ads_was_disabled_by_inapp_purchasing";

    private static final String KEY_AUTO_BRIGHNTESS_ENABLED = "key_auto_brighntess_enabled";

    private static final String KEY_EDITED_POI = "key_edited_poi";
    private static final String KEY_EDITED_POI_IS_ONLINE = "key_edited_poi_is_online";

    private static final String KEY_RADAR_VIEW_ZOOM_FACTOR = "key_radar_view_zoom_factor";

    /**
     * Public, like the two other public keys, so it can be named outside this class; the string
     * value must stay as written to keep reading saved radar shifts.
     */
    public static final String KEY_RADAR_SHIIFT = "key_radar_shiift";

    private static final String KEY_HUD_MODE_SHOWED = "key_hud_mode_showed";

    private static final String KEY_SCREEN_BRIGHTNESS = "key_screen_brightness";

    private static final String KEY_USER_RATED_APP = "key_user_rated_app";

    private static final String KEY_USER_RATED_POI_ONES = "key_user_rated_poi_ones";

    private static final String KEY_LAST_AUTOSCREEN_VALUE = "key_last_autoscreen_value";

    private static final String KEY_AUTO_UPDATING_DATABASES_ENABLED = "key_auto_updating_databases_enabled";

    private static final String KEY_LAST_TIME_USER_LOGGED_IN = "key_last_time_user_logged_in";

    private static final String KEY_LAST_TIME_TOKEN_API = "key_last_time_token_api";
    private static final String KEY_LAST_TIME_TRIGGER_COUNTIES_WORKER = "key_last_time_trigger_counties_worker";
    private static final String KEY_LAST_TIME_SENDING_DEVICE_TOKEN = "key_last_time_sending_device_token";

    private static final String KEY_LAST_MAP_ZOOM="last_map_zoom";

    private static final String KEY_LAST_MAP_TILT="last_map_tilt";

    private static final String KEY_USER_PROFILE_JSON = "key_user_profile_json";

    private static final String KEY_NEED_INVALIDATE_ALL_SETTINGS="key_need_invalidate_all_settings";

    private static final String KEY_ENCODED_TOKEN = "key_encoded_token";

    private static final String KEY_ADS_ID = "ads_id";

    private static final String KEY_FCM = "key_fcm";

    private static final String KEY_NIGHT_MODE_ENABLED
            = "key_night_mode_enabled";

    /**
     * Unlike the other fixed keys this value is upper case, the same style as enum names stored as
     * keys, so no SettingType, PoiType or TipType constant may be named exactly this.
     */
    private static final String KEY_USER_AGREEMENT_SHOWED = "KEY_USER_AGREEMENT_SHOWED";


    /**
     * Each constant's name() is used directly as a boolean key by isTipAlreadyShowed and
     * setTipAlreadyShowed.
     */
    public enum TipType{
        OFFER_TO_BUY_PAID_VERSION,
        TIPS_ABOUT_BACKGROUND_MODE
    }


    private static final String KEY_ADS_PROMO_CODE_ACTIVATED = "key_ads_promo_code_activated";

    /**
     * Like the other timestamp getters, returns 0 when nothing was ever saved, so a caller
     * measuring time since the last call sees the whole range from 0.
     */
    public static long getLastTimeCallingAdsPermitApi(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_TIME_CALLING_ADS_PERMIT_API, 0L);
    }

    public static void setLastTimeCallingAdsPermitApi(Context context, long lastTimeCallingAdsPermitApi){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_TIME_CALLING_ADS_PERMIT_API, lastTimeCallingAdsPermitApi).apply();
    }

    /**
     * Returns null, not an empty string, until setAdsId has stored a value.
     */
    public static String getAdsId(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ADS_ID, null);
    }

    public static void setAdsId(Context context, String adId){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_ADS_ID, adId).apply();
    }

    public static long getLastTimeSecureTokenAPI(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_TIME_TOKEN_API, 0L);
    }

    public static void setLastTimeSecureTokenAPI(Context context, long lastTimeSecureTokenAPI){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_TIME_TOKEN_API, lastTimeSecureTokenAPI).apply();
    }

    public static long getLastTimeTriggerCountiesWorker(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_TIME_TRIGGER_COUNTIES_WORKER, 0L);
    }

    public static void setLastTimeTriggerCountiesWorker(Context context, long lastTimeTriggerCountiesWorker){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_TIME_TRIGGER_COUNTIES_WORKER, lastTimeTriggerCountiesWorker).apply();
    }

    public static long getLastTimeSendingDeviceToken(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_TIME_SENDING_DEVICE_TOKEN, 0L);
    }

    public static void setLastTimeSendingDeviceToken(Context context, long lastTimeSendingDeviceToken){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_TIME_SENDING_DEVICE_TOKEN, lastTimeSendingDeviceToken).apply();
    }

    /**
     * Returns null until saveEncodedToken has run; saving null through putString removes the
     * entry, so the getter returns null again.
     */
    public static String getEncodedToken(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ENCODED_TOKEN, null);
    }

    public static void saveEncodedToken(Context context, String encodedToken){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_ENCODED_TOKEN, encodedToken).apply();
    }

    public static String getFcm(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_FCM, null);
    }

    public static void setFcm(Context context, String fcm){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_FCM, fcm).apply();
    }

    /**
     * Uses commit(), which writes to disk before returning, where the other setters use apply(),
     * which updates memory at once and writes later; the boolean result of commit is ignored.
     */
    public static void setAdsWasDisabledByInAppPurchasing(Context context, boolean isAdsWasDisabledByInAppPurchasing){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ADS_WAS_DISABLED_BY_INAPP_PURCHASING, isAdsWasDisabledByInAppPurchasing).commit();
    }

    public static boolean isAutoUpdatingDatabasesEnabled(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTO_UPDATING_DATABASES_ENABLED, false);
    }

    public static void setAutoUpdatingDatabasesEnabled(Context context, boolean isAutoUpdatingDatabasesEnabled){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_AUTO_UPDATING_DATABASES_ENABLED, isAutoUpdatingDatabasesEnabled).apply();
    }

    public static boolean isAdsWasDisabledByInAppPurchasing(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADS_WAS_DISABLED_BY_INAPP_PURCHASING, false);
    }

    public static boolean isPromoCodeAdsActivated(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ADS_PROMO_CODE_ACTIVATED, false);
    }

    public static void setPromoCodeAdsActivated(Context context, boolean isActivated){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ADS_PROMO_CODE_ACTIVATED, isActivated).apply();
    }

    /**
     * Can only set the flag to true; isUserRatedAppOnes reads false until this has been called
     * once.
     */
    public static void consumeUserRatedAppOnes(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_USER_RATED_APP, true).apply();
    }

    public static boolean isUserRatedAppOnes(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USER_RATED_APP, false);
    }


    /**
     * Defaults to 1.0 when no value has been saved.
     */
    public static float getLastAutoScreenValue(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_LAST_AUTOSCREEN_VALUE, 1.0f);
    }

    public static void setLastAutoScreenValue(Context context, float lastAutoScreenValue){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(KEY_LAST_AUTOSCREEN_VALUE, lastAutoScreenValue).apply();
    }

    public static boolean isWaitingPoiHelpSeen(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_WAITING_POI_HELP_SEEN, false);
    }

    public static void setWaitingPoiHelpSeen(Context context, boolean waitingPoiHelpSeen){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_WAITING_POI_HELP_SEEN, waitingPoiHelpSeen).apply();
    }

    public static boolean isShowCaseShowed(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_SHOWCASE_SHOWED, false);
    }

    public static void setShowCaseShowed(Context context, boolean isShowCaseShowed){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_SHOWCASE_SHOWED, isShowCaseShowed).apply();
    }


    public static void setLastTimeWhenUserLoggedIn(Context context, long lastTimeWhenUserLoggedIn){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_LAST_TIME_USER_LOGGED_IN, lastTimeWhenUserLoggedIn).apply();
    }

    public static long getLastTimeWhenUserLoggedIn(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_TIME_USER_LOGGED_IN, 0);
    }

    public static boolean isUserRatedPoiOnes(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USER_RATED_POI_ONES, false);
    }

    public static void consumeUserRatedPoiOnes(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_USER_RATED_POI_ONES, true).apply();
    }


    /**
     * Defaults to 1.0 when unset; applyUserProfileSettings also falls back to 1.0 when the profile
     * carries no brightness level.
     */
    public static float getScreenBrightness(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_SCREEN_BRIGHTNESS, 1f);
    }

    public static void setScreenBrightness(Context context, float screenBrightness){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(KEY_SCREEN_BRIGHTNESS, screenBrightness).apply();
    }

    public static boolean isHudModeTutorialShowed(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_HUD_MODE_SHOWED, false);
    }
    public static void setHudModeTutorialShowed(Context context, boolean isHudModeTutorialShowed){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_HUD_MODE_SHOWED, isHudModeTutorialShowed).apply();
    }


    public static float getRadarViewZoomFactor(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_RADAR_VIEW_ZOOM_FACTOR, 1.0f);
    }

    public static void saveRadarViewZoomFactor(Context context, float zoomFactor){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(KEY_RADAR_VIEW_ZOOM_FACTOR, zoomFactor).apply();
    }

    /**
     * The default is 1 - 0.15 = 0.85, used until saveRadarShift stores a value.
     */
    public static float getRadarShift(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_RADAR_SHIIFT, 1- 0.15f);
    }

    public static void saveRadarShift(Context context, float radarShift){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(KEY_RADAR_SHIIFT, radarShift).apply();
    }



    /**
     * The flag tells which class to rebuild the JSON as; if the flag and the JSON come from
     * different saves, the wrong class is used and only the fields that class declares are filled.
     */
    public static Poi getLastEditedPoi(Context context){
        boolean isOnlinePoi = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_EDITED_POI_IS_ONLINE, false);
        Log.d(TAG, "getLastEditedPoi isOnlinePoi: " + isOnlinePoi);

        String lastEditedPoiStr = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_EDITED_POI,
                null);

        // A missing or empty string skips parsing and gives null; Gson also returns null for the
        // stored text "null".
        if (!TextUtils.isEmpty(lastEditedPoiStr)){
            try {
                // Deserializing as PoiDetails keeps its extra fields. Either class is a Poi, as the
                // instanceof check in saveLastEditedPoi also assumes.
                return new GsonBuilder().create().fromJson(lastEditedPoiStr, isOnlinePoi ? PoiDetails.class : Poi.class);
            }catch (Exception ex){
                // unreadable stored poi is treated as absent
            }
        }

        return null;
    }

    /**
     * A null poi is stored as the JSON text "null" with the flag false, which getLastEditedPoi
     * reads back as null.
     */
    public static void saveLastEditedPoi(Context context, Poi lastEditedPoi){
        boolean isOnlinePoi = lastEditedPoi instanceof PoiDetails;
        // The flag and the JSON go through two separate edits, each applied on its own, so they
        // are not saved as one atomic change.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_EDITED_POI_IS_ONLINE, isOnlinePoi).apply();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY_EDITED_POI,
                new GsonBuilder()
                        .create().toJson(lastEditedPoi)).apply();
    }



    /**
     * Removes the stored wear support flag.
     * @param context
     */
    public static void clearSupportWear(Context context){
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY_GET_SUPPORT_WEAR).apply();
    }

    /**
     * valueOf needs the stored string to be exactly a SpeedUnit constant name; setSpeedUnit always
     * writes name(), which keeps the round trip valid, and METRIC is the default when nothing is
     * stored.
     */
    public static SpeedUnit getSpeedUnit(Context context){
        return SpeedUnit.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_SPEED_UNIT, SpeedUnit.METRIC.name()));
    }

    public static void setSpeedUnit(Context context, SpeedUnit speedUnit){
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_SPEED_UNIT, speedUnit.name())
                .apply();
    }

    /**
     * Auto brightness reads as enabled until set otherwise.
     */
    public static boolean isAutoBrightnessEnabled(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_AUTO_BRIGHNTESS_ENABLED, true);
    }

    public static void setAutoBrightnessEnabled(Context context, boolean isAutoBrightnessEnabled){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_AUTO_BRIGHNTESS_ENABLED, isAutoBrightnessEnabled).apply();
    }

    /**
     * Starts from a default-constructed AdConfig, which is returned when nothing or an empty
     * string is stored, and also when parsing throws, since the error is only logged.
     */
    public static AdConfig getAdsPermitPrefs(Context context){
        AdConfig adConfig = new AdConfig();

        String beanInString = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_ADS_PERMIT_OBJECT, null);
        Log.d(TAG, "getAdsPermitPrefs beanInString:" + beanInString);

        if (!TextUtils.isEmpty(beanInString)){
            try {
                adConfig = new GsonBuilder().create()
                        .fromJson(beanInString, AdConfig.class);
            }catch (Exception ex){
                Log.e(TAG, "getAdsPermitPrefs error ", ex);
            }

        }

        // Can be null if the stored JSON is the text "null", because Gson returns null for it.
        return adConfig;
    }

    /**
     * Serializes the whole AdConfig, replacing any earlier JSON under the same key.
     */
    public static void setAdsPermitPrefs(Context context, AdConfig adConfig){
        String beanInString = new GsonBuilder()
                .create().toJson(adConfig);

        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_ADS_PERMIT_OBJECT, beanInString)
                .apply();
        Log.d(TAG, "setAdsPermitPrefs OK");
    }

    /**
     * Returns null when no profile JSON is stored or when parsing it throws; callers must handle
     * null.
     */
    public static User getUserProfile(Context context){
        Log.d(TAG, "getUserProfile");

        String userProfileJson = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_USER_PROFILE_JSON, null);
        try {
            if (!TextUtils.isEmpty(userProfileJson)){
                return new GsonBuilder()
                        .create().fromJson(userProfileJson, User.class);
            }
        }catch (Exception ex){
            Log.e(TAG, "error restoring userProfile from JSON", ex);
        }
        Log.d(TAG, "getUserProfile case null");
        return null;
    }

    public static boolean isNeedInvalidateAllSetting(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NEED_INVALIDATE_ALL_SETTINGS, false);
    }

    public static void setNeedInvalidateAllSetting(Context context, boolean needInvalidateAllSetting){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_NEED_INVALIDATE_ALL_SETTINGS, needInvalidateAllSetting).apply();
    }

    public static void saveUserProfile(Context context, User userProfile){
        Log.d(TAG, "saveUserProfile ");
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(KEY_USER_PROFILE_JSON, new GsonBuilder().create().toJson(userProfile))
                .apply();
    }

    /**
     * Builds a UserSettings from the stored options, mainly to send the local state elsewhere;
     * applyUserProfileSettings does the reverse for the same fields.
     */
    public static UserSettings performUserProfileFromSettings(Context context){

        List<Integer>  hazardsFilterList = new ArrayList<>();
        // Walks PoiType values in declaration order, so the filter lists type values in that
        // order; a type with no stored flag counts as selected, so on a fresh install every type
        // value is included.
        for(PoiType poiType : PoiType.values()){
            if (AppPreferences.isPoiTypeSelected(context, poiType)){
                hazardsFilterList.add(poiType.getTypeValue());
            }
        }
        // Unboxes the list into an int array; for example, with three types where only the second
        // is deselected, the array holds the first and third type values.
        final int[] hazardsFilter = new int[hazardsFilterList.size()];
        for (int i = 0; i < hazardsFilter.length; i++) {
            hazardsFilter[i] = hazardsFilterList.get(i);
        }
        // The constructor arguments are positional, so their order must match UserSettings; the
        // metric flag is true only for METRIC, and the three false literals are passed as fixed
        // values, not read from any stored setting.
        return new UserSettings(
                isTypeOfSettingsEnabled(context, SettingType.ENABLE_ONLINE_MAP),
                getSpeedUnit(context) == SpeedUnit.METRIC ? true : false,
                isAutoBrightnessEnabled(context),
                getScreenBrightness(context),
                isTypeOfSettingsEnabled(context, SettingType.SPEAK_OUT_WHEN_DANGER),
                isTypeOfSettingsEnabled(context, SettingType.CITY_MODE),
                false,
                false,
                false,
                isTypeOfSettingsEnabled(context,SettingType.ENABLE_FULL_SCREEN),
                isTypeOfSettingsEnabled(context,SettingType.ENABLE_OVERLAY_SCREEN),
                isAutoUpdatingDatabasesEnabled(context),
                isTypeOfSettingsEnabled(context,SettingType.ONLINE_HAZARDS),
                isNightModeEnabled(context),
                hazardsFilter
        );
    }

    /**
     * Writes the profile's settings into local storage, overwriting the current values; with no
     * profile or no settings it changes nothing.
     */
    public static void applyUserProfileSettings(Context context, User userProfile){
        Log.d(TAG, "applyUserProfileSettings");
        // Guards both levels because userSettings is read for every field below.
        if (userProfile == null || userProfile.userSettings == null){
            Log.d(TAG, "applyUserProfileSettings. Exit because userProfile == null || userProfile.userSettings == null");
            return;
        }

        setTypeOfSettingsState(context, SettingType.ENABLE_ONLINE_MAP, userProfile.userSettings.isMapModeEnabled);
        // Any value other than true for isMetricSystem maps to IMPERIAL.
        setSpeedUnit(context, userProfile.userSettings.isMetricSystem ? SpeedUnit.METRIC : SpeedUnit.IMPERIAL);
        setAutoBrightnessEnabled(context, userProfile.userSettings.autoBrightessEnabled);
        // A null brightness level in the profile falls back to 1.0, the same default
        // getScreenBrightness uses.
        setScreenBrightness(context, userProfile.userSettings.screenBrightessLevel == null ? 1f : userProfile.userSettings.screenBrightessLevel);
        setTypeOfSettingsState(context, SettingType.SPEAK_OUT_WHEN_DANGER, userProfile.userSettings.speakOutEnabled);
        setTypeOfSettingsState(context, SettingType.CITY_MODE, userProfile.userSettings.cityModeEnabled);
        setTypeOfSettingsState(context, SettingType.ENABLE_FULL_SCREEN, userProfile.userSettings.fullScreenIfRunnedEnabled);
        setTypeOfSettingsState(context, SettingType.ENABLE_OVERLAY_SCREEN, userProfile.userSettings.showOverlayedWindow);
        setAutoUpdatingDatabasesEnabled(context, userProfile.userSettings.autoUpdateDataBases);
        setTypeOfSettingsState(context, SettingType.ONLINE_HAZARDS, userProfile.userSettings.trackOnlineHazards);
        setNightModeEnabled(context, userProfile.userSettings.nightModeEnabled);

        // Clears every type first so that types absent from the profile's filter end up
        // deselected, instead of keeping their earlier or default selected state.
        for (PoiType poiType : PoiType.values()){
            setPoiTypeSelected(context, poiType, false);
        }
        // Sets only the listed type values back to selected; the loop requires hazardsFilter to be
        // non-null, and a value is stored under whatever constant PoiType.get returns for it.
        for (int i : userProfile.userSettings.hazardsFilter){
            setPoiTypeSelected(context, PoiType.get(i), true);
        }
    }

    public static void setUserAgreementShowed(Context context, boolean isUserAgreementShowed){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_USER_AGREEMENT_SHOWED, isUserAgreementShowed).apply();
    }

    public static boolean isUserAgreementShowed(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_USER_AGREEMENT_SHOWED, false);
    }


    /**
     * The key is the SettingType constant's name(), so renaming a constant loses its saved state
     * and the default below applies again.
     */
    public static boolean isTypeOfSettingsEnabled(Context context, SettingType typeOfSettings){
        boolean defaultEnabled;
        // CITY_MODE and USE_FLASHLIGHT_WHEN_DANGER read as off when never set; every other setting
        // type reads as on, for example ENABLE_ONLINE_MAP is true on a fresh install.
        switch (typeOfSettings){
            case CITY_MODE:
                defaultEnabled = false;
                break;
            case USE_FLASHLIGHT_WHEN_DANGER:
                defaultEnabled = false;
                break;
            default:
                defaultEnabled = true;
                break;
        }

        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(typeOfSettings.name(), defaultEnabled);
    }

    public static void setTypeOfSettingsState(Context context, SettingType typeOfSettings, boolean isEnabled){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(typeOfSettings.name(), isEnabled).apply();
    }

    /**
     * Reads false until setTipAlreadyShowed has run for the same TipType.
     */
    public static boolean isTipAlreadyShowed(Context context, TipType tipType){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(tipType.name(), false);
    }

    /**
     * Always stores true; no setter here stores false for a tip.
     */
    public static void setTipAlreadyShowed(Context context, TipType tipType){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(tipType.name(), true).apply();
    }

    /**
     * Defaults to zoom 18 until setLastMapZoom has stored a value; the tilt getter below defaults
     * to 0.
     */
    public static float getLastMapZoom(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_LAST_MAP_ZOOM, 18f);
    }

    public static void setLastMapZoom(Context context, float lastZoom){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(KEY_LAST_MAP_ZOOM, lastZoom).apply();
    }

    public static float getLastMapTilt(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getFloat(KEY_LAST_MAP_TILT, 0f);
    }

    public static void setLastMapTilt(Context context, float mapTilt){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(KEY_LAST_MAP_TILT, mapTilt).apply();
    }

    /**
     * Keyed by the PoiType constant's name(), the same namespace as SettingType and TipType names,
     * so no two of these enums may share a constant name.
     */
    public static boolean isPoiTypeSelected(Context context, PoiType poiType){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(poiType.name(), true);// all are selected by default
    }

    public static void setPoiTypeSelected(Context context, PoiType poiType, boolean isPoiTypeSelected){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(poiType.name(), isPoiTypeSelected).apply();
    }

    /**
     * Night mode reads as off until setNightModeEnabled or applyUserProfileSettings stores a
     * value.
     */
    public static boolean isNightModeEnabled(Context context){
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_NIGHT_MODE_ENABLED, false);
    }

    public static void setNightModeEnabled(Context context, boolean isNightModeEnabled){
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_NIGHT_MODE_ENABLED, isNightModeEnabled).apply();
    }

}
