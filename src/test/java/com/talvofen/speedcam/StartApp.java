/*
 * Runs the app end to end as a single Robolectric test and records each screen as a printed line
 * of texts and a PNG image. Control moves from the launcher intent through SplashActivity to
 * LandingActivity. The test plays the user's part: it taps away the app-open ad, presses prompt
 * buttons by their labels, grants permissions, feeds fixes, and starts and stops the radar. A
 * single SpeedCamDetectorService instance is shared: its binder answers every bind, and the start
 * intents that the activity issues are replayed into it with startCommand. The shots counter
 * numbers the images in the order screen() is called.
 */
package com.talvofen.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.service.SpeedCamDetectorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/**
 * Starts the app with Robolectric as its Android host (`mvn -B test -Dtest=StartApp`), doing the host's part only:
 * the launcher's intent, the bound service, the main looper, the user's answers to the prompts, GPS fixes, and
 * each started activity or service handed on. Prints each screen's texts and saves it as target/start-app/N-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    static {
        // Runs once when the class loads, so StandInServer is started before the test builds any
        // activity.
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts saved screenshots. Each screen() call increments it before naming its file, so file
     * names start at 1.
     */
    private int shots;

    @Test
    public void startsTheAppAndTheRadar() throws Exception {
        // the service that the splash and the main screen bind
        ServiceController<SpeedCamDetectorService> radar = Robolectric.buildService(SpeedCamDetectorService.class).create();
        // The binder is kept so the test can later ask it whether the radar is running.
        SpeedCamDetectorService.LocalBinder binder = (SpeedCamDetectorService.LocalBinder) radar.get().onBind(null);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeedCamDetectorService.class), binder);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); // MAIN/LAUNCHER
        // The package's launch intent must name SplashActivity, so the run starts where a launcher
        // would start it.
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        Intent next = null;
        // Waits up to 100 rounds of 100 ms of main-looper time, ten seconds in all, tapping away
        // any ad each round, until the splash starts another activity. If none starts, next stays
        // null and the assertion below fails.
        for (int i = 0; i < 100 && next == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            tapAwayAd();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        // The splash is captured only after it has handed on, and then it is taken through its
        // lifecycle to destroyed.
        screen("splash", splash.get().getWindow().getDecorView());
        splash.pause().stop().destroy();

        // LandingActivity gets the exact intent that the splash started, extras included.
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class, next).setup();
        LandingActivity activity = landing.get();
        ShadowLooper.idleMainLooper();
        tapAwayAd();
        // The prompts must be answered in this order, each being the top showing dialog when its
        // turn comes. A missing prompt or label fails with an AssertionError that names it.
        answer("user agreement", R.string.button_ok);
        answer("tour offer", R.string.no);
        answer("location permission", R.string.button_ok);
        // Robolectric does not answer permission requests, so the test grants whatever was last
        // requested and calls the result callback itself.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]); // all PERMISSION_GRANTED
        answer("partners' terms", R.string.button_agree);
        // RadarAlertTest.fix delivers one GPS fix with a third argument of 0 before the main
        // screen is captured.
        RadarAlertTest.fix(13.4000, 90, 0);
        screen("main screen", activity.getWindow().getDecorView());

        shadowOf(app).clearStartedServices(); // the binds
        // Starting the radar issues a start-service intent, which is handed to the shared service
        // with start id 1.
        activity.findViewById(R.id.landing_start_stop).performClick();
        radar.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Five more fixes each step the longitude by 0.0003. The third argument, 20, matches the
        // 72 km/h in the comment when read as metres per second (20 × 3.6 = 72).
        for (int i = 1; i <= 5; i++) {
            RadarAlertTest.fix(13.4000 + i * 0.0003, 90, 20); // eastward at 72 km/h
        }
        screen("radar running", activity.getWindow().getDecorView());
        // The foreground notification is read from the service's shadow, and its text and first
        // action's title are printed.
        Notification notification = shadowOf(radar.get()).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.get(Notification.EXTRA_TEXT) + " [" + notification.actions[0].title + "]");

        // Once running, the radar view is shown, the binder reports the radar started and the
        // button reads the stop label.
        assertTrue(activity.findViewById(R.id.landing_radar).isShown());
        assertTrue(binder.isRadarStarted());
        assertEquals(activity.getString(R.string.menu_stop), ((TextView) activity.findViewById(R.id.landing_start_stop)).getText().toString());

        // the user stops the radar and leaves
        shadowOf(app).clearStartedServices();
        // Stopping goes the same way, with start id 2, and then the activity and the service are
        // destroyed.
        activity.findViewById(R.id.landing_start_stop).performClick();
        radar.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        landing.pause().stop().destroy();
        radar.destroy();
    }

    /** The app-open ad shows full screen until tapped. */
    private void tapAwayAd() {
        // getShownDialogs also lists dialogs that were already dismissed, so only those still
        // showing count. The ad is recognised as a TextView content view whose text starts with
        // "Ad" and a line break.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            if (dialog.isShowing() && content instanceof TextView && ((TextView) content).getText().toString().startsWith("Ad\n")) {
                screen("app-open ad", content.getRootView());
                // Clicking the content closes the ad, and idling then runs whatever the click
                // posted.
                content.performClick();
                ShadowLooper.idleMainLooper();
            }
        }
    }

    /** Presses the button with that label on the prompt on top. */
    private void answer(String name, int label) {
        Dialog top = null;
        // The last dialog in show order that is still showing is taken as the top one.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            top = dialog.isShowing() ? dialog : top;
        }
        assertNotNull("no " + name, top);
        List<TextView> texts = screen(name, top.getWindow().getDecorView());
        // Labels are compared ignoring case, so a button rendered in capitals still matches its
        // string resource.
        TextView button = texts.stream().filter(t -> t.getText().toString().equalsIgnoreCase(app.getString(label)))
                .findFirst().orElseThrow(() -> new AssertionError("no " + app.getString(label) + " on the " + name));
        button.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Prints the screen's visible texts and saves its picture over a black screen. */
    private List<TextView> screen(String name, View root) {
        List<TextView> texts = new ArrayList<>();
        texts(root, texts);
        List<String> shown = new ArrayList<>();
        texts.forEach(t -> shown.add(t.getText().toString().replace('\n', ' ')));
        System.out.println("== " + name + ": " + String.join(" | ", shown));
        // The view tree is drawn into its own bitmap and then onto a bitmap filled with black, so
        // pixels a view leaves transparent come out black in the PNG.
        Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        screen.eraseColor(Color.BLACK); // where a view clears its pixels
        new Canvas(screen).drawBitmap(window, 0, 0, null);
        // Each run of non-word characters becomes one dash, so a third shot named "partners'
        // terms" is saved as 3-partners-terms.png.
        File file = new File("target/start-app", ++shots + "-" + name.replaceAll("\\W+", "-") + ".png");
        // Creates target/start-app on first use. On later calls the directory already exists and
        // nothing changes.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            // A failed write becomes an AssertionError, so the test fails instead of going on
            // without the image.
            throw new AssertionError(e);
        }
        return texts;
    }

    /**
     * Collects shown, non-empty TextViews depth first, each parent before its children. A view
     * that is not shown cuts off its whole subtree. Buttons are TextViews too, which is how
     * answer() finds them in this list.
     */
    private static void texts(View view, List<TextView> out) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add((TextView) view);
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
