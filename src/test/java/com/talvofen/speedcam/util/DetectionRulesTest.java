package com.talvofen.speedcam.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.talvofen.speedcam.entity.SpeedUnit;
import com.talvofen.speedcam.export.util.BitMaskConverter;
import com.talvofen.speedcam.export.util.BitMaskConverter.TextLine;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.service.SpeedCamDetectorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.model.CountryList;
import app.model.Poi;
import app.model.PoiType;
import standin.server.StandInServer;

/** The rules under the radar's alert: which POI the detector picks, units, spoken text, types, lanes and countries. */
@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {
    static {
        // Runs once per class load, before any test instance exists, so the server is already up
        // for every test in the class.
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Poi takes longitude before latitude, while CustomLocation takes latitude first, so keep the
     * two orders straight when adding cases.
     */
    private static Poi poi(long id, int type, double lon, double lat, int dirType, int direction) {
        return new Poi(id, lon, lat, type, 60, dirType, direction, 1L);
    }

    private static Poi detect(Poi poi, float bearing, boolean cityMode) {
        // the car on 52.52 N, 13.40 E; 0.01 degree of longitude here is about 677 m
        return PoiDetector.detect(Collections.singletonList(poi), new PoiDetector.CustomLocation(52.52, 13.40, bearing), cityMode);
    }

    @Test
    public void detectorPicksOnlyACameraAheadThatFacesTheCar() throws Exception {
        int camera = PoiType.STATIC_CAMERA.getTypeValue();
        // Due east of the car by 0.01 degree, about 677 m, and facing 270 (west), so it faces a
        // car heading 90.
        Poi ahead = poi(1, camera, 13.41, 52.52, 1, 270);
        assertSame(ahead, detect(ahead, 90, false));
        // A bearing of exactly 0 must count as no bearing, even though it is also due north.
        assertNull("no bearing", detect(ahead, 0, false));
        assertNull("city mode keeps cameras within 600 m", detect(ahead, 90, true));
        // 0.005 degree east is about 338 m and 0.005 degree north is about 556 m, so the camera
        // sits roughly 31 degrees from north, well off the 90 heading.
        assertNull("off to the side", detect(poi(4, camera, 13.405, 52.525, 1, 225), 90, false));
        // It stands on the same spot as the camera that matches above, so the test requires bumps
        // to have a shorter range than cameras.
        assertNull("a bump 677 m ahead is too far", detect(poi(5, PoiType.SPEED_BUMP.getTypeValue(), 13.41, 52.52, 1, 270), 90, false));
        assertNull("unsupported direction type", detect(poi(6, camera, 13.41, 52.52, 0, 270), 90, false));
        // It faces 90, away from the car, yet must match because direction type 2 covers both
        // sides.
        Poi bothSides = poi(7, camera, 13.41, 52.52, 2, 90);
        assertSame("both sides", bothSides, detect(bothSides, 90, false));
        // (ahead and behind, facing the car or away, are the radar test's drive)
        List<Poi> pois = Arrays.asList(poi(3, camera, 13.41, 52.52, 1, 90), ahead, bothSides);
        assertSame("the first match in list order", ahead,
                PoiDetector.detect(pois, new PoiDetector.CustomLocation(52.52, 13.40, 90), false));

        // the user's own POI (a negative id) is announced once, keyed by its local id
        SpeedCamDetectorService detector = Robolectric.buildService(SpeedCamDetectorService.class).get();
        // getDeclaredMethod throws NoSuchMethodException if either private method is renamed or
        // its parameter type changes.
        Method announced = SpeedCamDetectorService.class.getDeclaredMethod("isPoiRecentlyDetected", Poi.class);
        Method mark = SpeedCamDetectorService.class.getDeclaredMethod("markPoiRecentlyDetected", Poi.class);
        announced.setAccessible(true);
        mark.setAccessible(true);
        Poi own = poi(-5, camera, 13.41, 52.52, 1, 270);
        own.setMineOwnPoi(true);
        own.setLocalId("local-5");
        // invoke returns a boxed Boolean, hence assertEquals with an autoboxed false rather than
        // assertFalse.
        assertEquals(false, announced.invoke(detector, own));
        mark.invoke(detector, own);
        assertEquals(true, announced.invoke(detector, own));
        // Marking the own POI must not mark the unrelated camera with id 1.
        assertEquals(false, announced.invoke(detector, ahead));
    }

    @Test
    public void distancesSpeedsAndSpokenTextInTheUsersUnit() {
        Poi camera = poi(1, PoiType.STATIC_CAMERA.getTypeValue(), 13.41, 52.52, 1, 270);
        AppPreferences.setSpeedUnit(app, SpeedUnit.METRIC);
        assertEquals("1.5 km", LocationUtils.getDistanceWithUnits(1500, app, true));
        assertEquals("0 meters", LocationUtils.getDistanceWithUnits(-3, app, false));
        // 27.78 m/s times 3.6 gives 100.008 km/h, which is shown as 100.
        assertArrayEquals(new String[]{"100", "km/h"}, SpeedDisplayUtils.createSpeedAndUnit(27.78f, app));
        assertEquals("85 km/h", SpeedDisplayUtils.getSpeed4Unit(83, true, app));
        assertEquals(50, SpeedDisplayUtils.takeSpeedAsKmH(app, 50));
        assertEquals("Attention!. Speed camera. 60 kilometers per hour.   150 meters",
                PoiUtils.performTTSText(app, camera, 146, false));
        assertEquals("no limit, no distance", "Attention!. Speed camera", PoiUtils.performTTSText(app,
                new Poi(2, 13.41, 52.52, PoiType.STATIC_CAMERA.getTypeValue(), 0, 1, 270, 1L), 0, false));

        AppPreferences.setSpeedUnit(app, SpeedUnit.IMPERIAL);
        assertEquals("109 yd", LocationUtils.getDistanceWithUnits(100, app, true));
        assertEquals("2.0 miles", LocationUtils.getDistanceWithUnits(2 * 1609.344f, app, false));
        assertArrayEquals(new String[]{"62", "mph"}, SpeedDisplayUtils.createSpeedAndUnit(27.78f, app));
        // 100 km/h is about 62.1 mph, which is given as 60 and, with the false flag, without a
        // unit.
        assertEquals("a km/h limit in mph, to five", "60", SpeedDisplayUtils.getSpeed4Unit(100, false, app));
        assertEquals("a limit already in mph", "50 mph", SpeedDisplayUtils.getSpeed4Unit(50, true, true, app));
        // 50 mph is about 80.5 km/h, which is taken as 80.
        assertEquals(80, SpeedDisplayUtils.takeSpeedAsKmH(app, 50));
    }

    @Test
    public void typesTextsLanesAndCountries() {
        // every non-online type but NO_SELECTED, and the five online ones, until one is switched off
        List<Integer> offline = Arrays.asList(PoiUtils.getAllowedNonOnlinePoiTypesFromSettings(app));
        assertEquals(Arrays.asList(1, 4, 2, 3, 101, 102, 150, 160, 104, 105, 103, 106), offline);
        AppPreferences.setPoiTypeSelected(app, PoiType.ACCIDENT, false);
        assertEquals(Arrays.asList(203, 201, 204, 205), Arrays.asList(PoiUtils.getAllowedOnlinePoiTypesFromSettings(app)));

        // java.text.MessageFormat on its own would read the lone apostrophe as a quote and give
        // "Dont miss {0}"; the assertion needs the apostrophe kept and {0} filled.
        assertEquals("Don't miss 7", MessageFormatUtils.format("Don't miss {0}", 7));

        assertEquals(Arrays.asList(TextLine.RIGHT, TextLine.LEFT), BitMaskConverter.convertBitMaskToLines(5));
        // If each line is one bit, 5 and 6 force RIGHT 1, CENTER 2 and LEFT 4, and the repeated
        // LEFT must be counted once.
        assertEquals(6, BitMaskConverter.convertLinesToBitMask(new TextLine[]{TextLine.LEFT, TextLine.CENTER, TextLine.LEFT}));

        List<CountryList.Country> countries = CountriesUtils.getLocalizedCountries(app);
        assertNull(countries.get(0).countryCode);
        assertEquals(app.getString(R.string.define_profile_country), countries.get(0).countryName);
        Collator collator = Collator.getInstance();
        // The loop starts at 2 so the placeholder at index 0 is never compared; the order is the
        // default locale's collation.
        for (int i = 2; i < countries.size(); i++) {
            assertTrue(countries.get(i).countryName, collator.compare(countries.get(i - 1).countryName, countries.get(i).countryName) <= 0);
            assertFalse("aq".equals(countries.get(i).countryCode));
        }
        int germany = CountriesUtils.findIndexOfCountryInList("DE", countries);
        assertEquals("de", countries.get(germany).countryCode);
        assertEquals("Germany", countries.get(germany).countryName);
        // An unknown code falls back to index 0, the placeholder, while "DE" above must match the
        // lower-case code.
        assertEquals(0, CountriesUtils.findIndexOfCountryInList("xx", countries));
        assertEquals("Germany", CountriesUtils.getLocalizedCountryNameForCode("de"));
        assertNull(CountriesUtils.getLocalizedCountryNameForCode(""));
        assertEquals("Germany", CountriesUtils.prepareLocalizedCountryNames().get("DE"));
    }
}
