package com.talvofen.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.talvofen.speedcam.controller.OnlinePoiController;
import com.talvofen.speedcam.entity.SpeedUnit;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.service.SpeedCamDetectorService;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.PoiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import app.model.Poi;
import app.model.PoiType;
import app.model.User;
import settings.SettingType;
import standin.server.StandInServer;

/** The drawer and the POI filter of the main screen, as the detector service and the radar read them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp") // every row of both drawers laid out
public class DrawerSettingsTest {

    static {
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static View row(ListView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Lets the drawers slide to their place: Robolectric draws no frames, and a frame drives the slide. */
    static void settle(DrawerLayout drawers) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawers.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A private field's value; unchecked, so conditions polled in lambdas can read it. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void drawerSettingsAndFilterReachTheDetector() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        AppPreferences.setUserAgreementShowed(app, true);
        AppPreferences.setShowCaseShowed(app, true);
        AppPreferences.saveUserProfile(app, new User("fb-1", "Anna", "anna@mail.example", 42, null, null, null, null,
                null, null, null, null, null));
        SpeedCamDetectorService detector = Robolectric.buildService(SpeedCamDetectorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SpeedCamDetectorService.class), detector.onBind(null));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(SettingsActivity.KEY_AUTOSTART, true).apply();
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // "Start with the car": the screen starts the radar as it opens
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.hasExtra("launchtype")); // past the binds
        assertEquals(1, started.getIntExtra("launchtype", 0)); // TYPE_START
        DrawerLayout drawers = activity.findViewById(R.id.landing_drawer);
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(drawers);
        ListView drawer = activity.findViewById(R.id.landing_left_drawer);

        // a tap anywhere on an on/off row flips it
        SettingType[] toggles = {SettingType.USE_FLASHLIGHT_WHEN_DANGER, SettingType.CITY_MODE,
                SettingType.ENABLE_FULL_SCREEN, SettingType.ENABLE_OVERLAY_SCREEN};
        for (int i = 0; i < toggles.length; i++) {
            View row = row(drawer, 4 + i);
            assertEquals(PoiUtils.getStringByTypeOfSettings(toggles[i], app), ((TextView) row.findViewById(R.id.title)).getText().toString());
            boolean before = AppPreferences.isTypeOfSettingsEnabled(app, toggles[i]);
            row.performClick();
            assertEquals(!before, AppPreferences.isTypeOfSettingsEnabled(app, toggles[i]));
        }
        assertEquals(true, field(detector, "mCityMode"));

        // km/h to mph: the radar, the detector and its spoken alert
        ((CompoundButton) row(drawer, 2).findViewById(R.id.speedUnitToggle)).performClick();
        assertEquals(SpeedUnit.IMPERIAL, field(activity.findViewById(R.id.landing_radar), "mSpeedUnit"));
        assertEquals(SpeedUnit.IMPERIAL, field(detector, "mSpeedUnit"));
        Poi camera = new Poi(1, 13.4, 52.5, PoiType.STATIC_CAMERA.getTypeValue(), 50, 1, 0, 0);
        String alert = PoiUtils.performTTSText(app, camera, 100, false);
        assertTrue(alert, alert.contains(app.getString(R.string.tts_unit_mph)) && alert.endsWith(app.getString(R.string.unit_yards)));

        // the volume steps the music stream; speak-out off greys the volume bar
        AudioManager audio = app.getSystemService(AudioManager.class);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        row(drawer, 3).findViewById(R.id.img2).performClick();
        assertEquals(volume + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(volume + 1, ((SeekBar) row(drawer, 3).findViewById(R.id.sb_volume_level)).getProgress());
        CompoundButton speakOut = row(drawer, 3).findViewById(R.id.togglebutton);
        assertTrue(speakOut.isShown());
        speakOut.performClick();
        assertFalse(AppPreferences.isTypeOfSettingsEnabled(app, SettingType.SPEAK_OUT_WHEN_DANGER));
        assertFalse(row(drawer, 3).findViewById(R.id.sb_volume_level).isEnabled());

        // the filter row opens the filter; a type switched off leaves the detector's lookup
        row(drawer, 1).performClick();
        settle(drawers);
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        ListView filter = activity.findViewById(R.id.landing_right_drawer);
        int staticCamera = Arrays.asList(PoiType.values()).indexOf(PoiType.STATIC_CAMERA);
        row(filter, staticCamera).findViewById(R.id.typeSwitcher).performClick();
        assertFalse(Arrays.asList(PoiUtils.getAllowedNonOnlinePoiTypesFromSettings(app)).contains(PoiType.STATIC_CAMERA.getTypeValue()));
        assertTrue(Arrays.asList(PoiUtils.getAllowedNonOnlinePoiTypesFromSettings(app)).contains(PoiType.RED_LIGHT_CAMERA.getTypeValue()));

        // online hazards off: the online types grey out and the detector gets none
        row(filter, 0).performClick();
        assertFalse(AppPreferences.isTypeOfSettingsEnabled(app, SettingType.ONLINE_HAZARDS));
        assertFalse(row(filter, 1).findViewById(R.id.typeSwitcher).isEnabled());
        assertTrue(OnlinePoiController.getInstance(app).getOnlinePois(52.5, 13.4).isEmpty());

        row(drawer, drawer.getCount() - 1).findViewById(R.id.block_to_click).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the profile row: name and rating, to the profile and to the leaderboard (last: these
        // starts keep a scene transition that Robolectric never ends, and no layout runs after it)
        View profile = row(drawer, 0);
        assertEquals("Anna", ((TextView) profile.findViewById(R.id.user_name)).getText().toString());
        assertEquals("42", ((TextView) profile.findViewById(R.id.user_rating)).getText().toString());
        profile.findViewById(R.id.rating_block).performClick();
        assertEquals(LeaderBoardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        profile.performClick();
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
