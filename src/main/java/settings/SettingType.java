package settings;

/**
 * Settings the user switches in the drawer and in the extended settings. The constant's name is
 * the preference key (see AppPreferences.isTypeOfSettingsEnabled), so a constant must not be
 * renamed.
 */
public enum SettingType {
    PROFILE,
    DETECT_POI_TYPES,
    SPEED_UNIT,
    VOLUME,
    USE_FLASHLIGHT_WHEN_DANGER,
    SPEAK_OUT_WHEN_DANGER,
    CITY_MODE,
    ENABLE_ONLINE_MAP,
    ENABLE_FULL_SCREEN,
    ENABLE_OVERLAY_SCREEN,
    ONLINE_HAZARDS,
    EXTENDED_SETTINGS
}
