/*
 * Immutable value object for the server-side profile settings: the constructor takes fifteen
 * values and stores each one as given in the field of the same name, with nothing validated or
 * defaulted. Because most parameters are adjacent booleans, callers must keep exactly this
 * positional order, since a swapped pair still compiles and silently stores the wrong flag.
 */
package app.model;

/**
 * The user's settings as kept on the server with the profile (see
 * AppPreferences.performUserProfileFromSettings and applyUserProfileSettings).
 */
public class UserSettings {
    public final boolean isMapModeEnabled;
    public final boolean isMetricSystem;
    public final boolean autoBrightessEnabled;
    // nullable
    public final Float screenBrightessLevel;
    public final boolean speakOutEnabled;
    public final boolean cityModeEnabled;
    // the three flags below are always sent as false
    public final boolean unusedFlag1;
    public final boolean unusedFlag2;
    public final boolean unusedFlag3;
    public final boolean fullScreenIfRunnedEnabled;
    public final boolean showOverlayedWindow;
    public final boolean autoUpdateDataBases;
    public final boolean trackOnlineHazards;
    public final boolean nightModeEnabled;
    // type values of the selected POI types
    public final int[] hazardsFilter;

    /**
     * Each argument goes straight to its final field. A null screenBrightessLevel stays null, and
     * a caller-supplied hazardsFilter is checked neither for null nor for duplicate type values.
     */
    public UserSettings(boolean isMapModeEnabled, boolean isMetricSystem, boolean autoBrightessEnabled,
                        Float screenBrightessLevel, boolean speakOutEnabled, boolean cityModeEnabled,
                        boolean unusedFlag1, boolean unusedFlag2, boolean unusedFlag3,
                        boolean fullScreenIfRunnedEnabled, boolean showOverlayedWindow,
                        boolean autoUpdateDataBases, boolean trackOnlineHazards,
                        boolean nightModeEnabled, int[] hazardsFilter) {
        this.isMapModeEnabled = isMapModeEnabled;
        this.isMetricSystem = isMetricSystem;
        this.autoBrightessEnabled = autoBrightessEnabled;
        this.screenBrightessLevel = screenBrightessLevel;
        this.speakOutEnabled = speakOutEnabled;
        this.cityModeEnabled = cityModeEnabled;
        this.unusedFlag1 = unusedFlag1;
        this.unusedFlag2 = unusedFlag2;
        this.unusedFlag3 = unusedFlag3;
        this.fullScreenIfRunnedEnabled = fullScreenIfRunnedEnabled;
        this.showOverlayedWindow = showOverlayedWindow;
        this.autoUpdateDataBases = autoUpdateDataBases;
        this.trackOnlineHazards = trackOnlineHazards;
        this.nightModeEnabled = nightModeEnabled;
        // The array reference is stored without a copy, so anyone still holding the passed array
        // can change the contents this final field points to.
        this.hazardsFilter = hazardsFilter;
    }
}
