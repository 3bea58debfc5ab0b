package landing;

import settings.SettingType;

/**
 * Implemented by the main screen: the drawer and the POI filter tell it what the user changed.
 */
public interface LandingUIListener {
    void onPoiFilterOpen();

    void onPoiFilterSettingsChanged();

    void onSettingsInDrawerChanged(SettingType settingType);

    void onSpeedUnitChanged();
}
