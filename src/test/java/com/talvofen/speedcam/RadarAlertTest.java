/*
 * Runs the speed-camera detector and the main screen together under Robolectric. Three cameras are
 * written to the content provider, and the detector service is built by hand with its binder
 * registered, so the activity's bind reaches that instance. GPS fixes are fed in through the
 * location manager shadow. Alerts are counted as rows in the history provider, and the screen,
 * speech, vibration, overlay window and foreground notification are checked against them. The
 * single test is ordered: each drive step relies on the position, detector state and alerts the
 * earlier steps left.
 */
package com.talvofen.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.provider.PoiDataMapper;
import com.talvofen.speedcam.provider.SpeedCamContract.HistoryContract;
import com.talvofen.speedcam.provider.SpeedCamContract.PoisContract;
import com.talvofen.speedcam.service.DeletePoiService;
import com.talvofen.speedcam.service.ServerRatingPoiService;
import com.talvofen.speedcam.service.SpeedCamDetectorService;
import com.talvofen.speedcam.util.PoiUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.model.Poi;
import app.model.PoiType;
import standin.server.StandInServer;

/**
 * The radar started on the main screen, a drive along 52.52 N: driving away warns of nothing; heading for a camera
 * warns of it with its distance until it is passed, then on the overlay window with the app in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarAlertTest {
    static {
        StandInServer.start();
    }

    /**
     * Every provider insert, permission grant and started-service check goes through this
     * application.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    // static cameras facing west, so they catch eastbound cars: A ahead of the start, B behind it, C past A
    private final Poi cameraA = new Poi(101, 13.400, 52.52, PoiType.STATIC_CAMERA.getTypeValue(), 60, 1, 270, 1L);
    /**
     * B lies 0.009 degrees, about 610 m, west of the start at 13.388, so a westbound drive comes
     * at it from behind.
     */
    private final Poi cameraB = new Poi(102, 13.379, 52.52, PoiType.STATIC_CAMERA.getTypeValue(), 60, 1, 270, 1L);
    /**
     * C lies 0.02 degrees east of A, so it is ahead only after A has been passed.
     */
    private final Poi cameraC = new Poi(103, 13.420, 52.52, PoiType.STATIC_CAMERA.getTypeValue(), 60, 1, 270, 1L);

    @Test
    public void warnsOfTheCameraAheadOnlyUntilPassed() throws Exception {
        // The cameras are written under country code de before the service is created.
        for (Poi poi : new Poi[]{cameraA, cameraB, cameraC}) {
            app.getContentResolver().insert(PoisContract.CONTENT_URI, PoiDataMapper.createContentValuesForPOI(poi, "de", false, null));
        }
        // Location, overlay drawing and speech in the default locale are all made available before
        // the detector service is created.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowSettings.setCanDrawOverlays(true);
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        ServiceController<SpeedCamDetectorService> service = Robolectric.buildService(SpeedCamDetectorService.class).create();
        // Registers the created service's binder for its component, so the activity's bindService
        // connects to the same instance that the test later starts and inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeedCamDetectorService.class),
                service.get().onBind(null));
        // init is delivered once the app's speech thread holds the engine, as the platform does
        Object speech = DrawerSettingsTest.field(service.get(), "mySpeechWorkerThread");
        // Polls until the speech thread has created its engine, because onInit can only be
        // delivered to an engine that exists.
        await(() -> DrawerSettingsTest.field(speech, "mTextToSpeech") != null);
        TextToSpeech tts = (TextToSpeech) DrawerSettingsTest.field(speech, "mTextToSpeech");
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class).setup();
        LandingActivity activity = landing.get();
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearStartedServices(); // the binds

        // the zoom controls and a pinch: spread fingers show fewer metres
        View radar = activity.findViewById(R.id.landing_radar);
        activity.findViewById(R.id.landing_zoom_out).performClick();
        activity.findViewById(R.id.landing_zoom_out).performClick();
        activity.findViewById(R.id.landing_zoom_in).performClick();
        // Two zoom-outs and one zoom-in are expected to scale an initial 1200 m by 1.15, 1.15 and
        // 0.85: 1200 × 1.3225 × 0.85 ≈ 1349 m, checked to within 1 m.
        double zoomed = 1200 * 1.15f * 1.15f * 0.85f;
        assertEquals(zoomed, (double) DrawerSettingsTest.field(radar, "mMetersInHeight"), 1);
        // Spreading the fingers from 200 to 400 px must bring the height more than 100 m below
        // that value.
        pinch(radar, 200, 400);
        assertTrue((double) DrawerSettingsTest.field(radar, "mMetersInHeight") < zoomed - 100);
        activity.findViewById(R.id.landing_start_stop).performClick();
        // The intent the start button sent is delivered to the hand-built service, which is what
        // starts the radar.
        service.withIntent(nextStarted(SpeedCamDetectorService.class)).startCommand(0, 1);
        // a second start while running replaces the detector; the first one stops
        ExecutorService firstDetector = (ExecutorService) DrawerSettingsTest.field(service.get(), "mCameraDetectorService");
        // Started again with the same intent, the service replaces its detector, so the executor
        // read just before must now be shut down.
        service.startCommand(0, 1);
        assertTrue(firstDetector.isShutdown());
        assertEquals(activity.getString(R.string.menu_stop), text(activity.getWindow().getDecorView(), R.id.landing_start_stop));
        Thread.sleep(1500); // the first fix comes after the detector's first run

        // westward, away from A and towards the back of B
        drive(13.388, 270);
        drive(13.385, 270);
        Thread.sleep(2500); // the detector runs every 2 s
        drive(13.382, 270);
        Thread.sleep(2500);
        // Three westbound fixes and two detector cycles pass without an alert, with A behind and B
        // approached from its back.
        assertEquals(0, alerts());

        // turned east, A ahead
        drive(13.388, 90);
        await(() -> alerts() == 1);
        // The newest history row is the alert, and its poi id must be A's.
        Cursor alert = history();
        alert.moveToLast();
        float distance = alert.getFloat(alert.getColumnIndex(HistoryContract.DISTANCE_TO));
        assertEquals(101, alert.getLong(alert.getColumnIndex(HistoryContract.POI_ID)));
        alert.close();
        assertEquals(metersTo(cameraA, 13.388), distance, 1);
        await(() -> activity.findViewById(R.id.landing_hazard_block).getVisibility() == View.VISIBLE);
        // The screen shows the alert distance rounded to whole metres, for example "813 m".
        assertEquals(Math.round(distance) + " m", text(activity.getWindow().getDecorView(), R.id.landing_hazard_distance));
        await(() -> shadowOf(tts).getLastSpokenText() != null);
        // The spoken text must be exactly what PoiUtils builds for A at that distance.
        assertEquals(PoiUtils.performTTSText(app, cameraA, distance, false), shadowOf(tts).getLastSpokenText());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // B deleted from its details leaves the radar at once, not at the next 45 s lookup
        await(() -> radarPoiIds(radar).contains(102L));
        // Deletion is requested as from the details screen, and the started DeletePoiService is
        // then run by hand; B must leave the radar within 3 s.
        DeletePoiService.start(app, 102, false, null);
        Robolectric.buildService(DeletePoiService.class, nextStarted(DeletePoiService.class)).create().startCommand(0, 1);
        await(3000, () -> !radarPoiIds(radar).contains(102L));

        drive(13.397, 90);
        // At 13.397 A is 0.003 degrees, about 203 m, ahead, and the displayed distance must
        // follow.
        assertEquals(Math.round(metersTo(cameraA, 13.397)) + " m", text(activity.getWindow().getDecorView(), R.id.landing_hazard_distance));
        drive(13.401, 90);
        // At 13.401 the car is about 68 m past A, yet the rating block stays hidden, since the
        // distance fell from the previous fix.
        assertEquals(View.GONE, activity.findViewById(R.id.landing_rate_block).getVisibility());
        drive(13.403, 90); // past A: the distance grows, the like/dislike block shows
        // At 13.403 the distance grows to about 203 m, and only then does the rating block appear.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.landing_rate_block).getVisibility());
        activity.findViewById(R.id.landing_rate_up).performClick();
        // Liking the camera starts ServerRatingPoiService with A's id.
        assertEquals(101, nextStarted(ServerRatingPoiService.class).getLongExtra("EXTRA_POI_ID", 0));

        // the app in the background: the overlay window shows C instead
        landing.pause().stop();
        // Stopping and unbinding sends the app to the background, and a second of looper time lets
        // the service add its overlay window.
        service.unbind();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        View overlay = overlay(windowManager);
        // The overlay is attached but shows no hazard before one appears.
        assertEquals(View.GONE, overlay.findViewById(R.id.appeared_block).getVisibility());
        drive(13.410, 90);
        // At 13.410 C is 0.010 degrees, about 677 m, ahead, giving a second history row and the
        // overlay's hazard block.
        await(() -> alerts() == 2);
        await(() -> overlay.findViewById(R.id.appeared_block).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.appeared_block).getVisibility());
        assertEquals(Math.round(metersTo(cameraC, 13.410)) + " m", text(overlay, R.id.distance_to_danger));

        // back on the main screen: the overlay hides
        landing.start();
        ShadowLooper.idleMainLooper();
        assertNull(overlay(windowManager));

        // Stop in the notification ends it all
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.menu_stop), notification.actions[0].title.toString());
        // Cleared so that nextStarted below picks the intent sent by the notification's Stop
        // action.
        shadowOf(app).clearStartedServices();
        notification.actions[0].actionIntent.send();
        // Delivered with startId 2. The service must then leave the foreground, stop itself and
        // remove the overlay.
        service.withIntent(nextStarted(SpeedCamDetectorService.class)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(overlay(windowManager));
        landing.stop().destroy();
        service.destroy();
    }

    /**
     * Distance in metres from a point on 52.52 N at the given longitude to the camera; 0.012
     * degrees of longitude at this latitude is about 813 m.
     */
    private static float metersTo(Poi poi, double lon) {
        float[] result = new float[1];
        Location.distanceBetween(52.52, lon, poi.mLat, poi.mLon, result);
        return result[0];
    }

    /**
     * Every drive fix reports 20 m/s, so each fix is a moving car.
     */
    private void drive(double lon, float bearing) {
        fix(lon, bearing, 20);
    }

    /** A GPS fix on 52.52 N, a second after the last one. */
    static void fix(double lon, float bearing, float speed) {
        // Advancing the looper first moves SystemClock, so the elapsed-realtime stamp grows by a
        // second per fix.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(lon);
        fix.setBearing(bearing);
        fix.setSpeed(speed);
        // The fix claims 5 m accuracy and carries both wall time and elapsed realtime.
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The shadow hands the fix to the registered listeners, and the idle after it runs any
        // work they posted to the main thread.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    private Cursor history() {
        return app.getContentResolver().query(HistoryContract.CONTENT_URI, null, null, null, null);
    }

    /**
     * The alert count is the number of history rows, and try-with-resources closes the cursor.
     */
    private int alerts() {
        try (Cursor history = history()) {
            return history.getCount();
        }
    }

    /** The next service that the app started of that class; the host hands it on. */
    private Intent nextStarted(Class<?> serviceClass) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !new ComponentName(app, serviceClass).equals(intent.getComponent()));
        return intent;
    }

    /**
     * Finds the window added through WindowManager that contains distance_to_danger, which marks
     * the overlay. Returns null when no such window is attached, as after the overlay is hidden.
     */
    private static View overlay(WindowManager windowManager) {
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews()) {
            if (window.findViewById(R.id.distance_to_danger) != null) {
                return window;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<Long> radarPoiIds(View radar) {
        List<Long> ids = new ArrayList<>();
        // Iterates over a copy of the radar's npois list and collects each id as a Long, which
        // matches the contains checks with 102L.
        for (Poi poi : new ArrayList<>((List<Poi>) DrawerSettingsTest.field(radar, "npois"))) ids.add(poi.mId);
        return ids;
    }

    /** Two fingers on the radar, from one span apart to the other, as the platform reports them. */
    private static void pinch(View view, float fromSpan, float toSpan) {
        // All six events share one down time and are 20 ms apart.
        long down = SystemClock.uptimeMillis();
        // Puts pointer index 1 into the action's index bits, so POINTER_DOWN and POINTER_UP refer
        // to the second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP};
        // The finger gap for each event: 200 at touch-down, then 300 and 400 in the moves. With
        // fingers placed at 240 ± span/2, they move from x 140 and 340 to x 40 and 440.
        float[] spans = {fromSpan, fromSpan, (fromSpan + toSpan) / 2, toSpan, toSpan, toSpan};
        for (int i = 0; i < actions.length; i++) {
            // Only the first ACTION_DOWN and the last ACTION_UP carry a single pointer, and the
            // four events between carry both.
            int count = i == 0 || i == actions.length - 1 ? 1 : 2;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int p = 0; p < count; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = 240 + (p == 0 ? -1 : 1) * spans[i] / 2;
                coords[p].y = 400;
            }
            // Sent straight to the view's onTouchEvent as touchscreen finger events, with no
            // modifier state and unit precision.
            view.onTouchEvent(MotionEvent.obtain(down, down + i * 20L, actions[i], count, properties, coords,
                    0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        }
    }

    /**
     * Waits with the default limit of 20 s.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        await(20000, done);
    }

    /**
     * Fails with "timed out" once millis of wall time have passed. Each pass runs the main
     * looper's due tasks without moving its clock, then sleeps 20 ms so the detector and speech
     * threads can progress.
     */
    private static void await(long millis, java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }
}
