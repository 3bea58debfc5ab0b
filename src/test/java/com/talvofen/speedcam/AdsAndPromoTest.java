/*
 * Drives the app through Robolectric against StandInServer. It starts the splash until the secure
 * token, the ads-config call and the purchase reset are all done, then opens the landing screen
 * and checks the native ad container and the app-open ad. Next it shows that the unpaid purchase
 * and the restore give errors, that an unknown promo code keeps the ad, that a known code removes
 * it, and that signing out brings it back. Last, a later ads config with banners off hides the
 * container. await and awaitToast poll while draining the main looper, because the server jobs run
 * on other threads and post back to it.
 */
package com.talvofen.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.talvofen.speedcam.ads.AppOpenManager;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.service.PromoActivationService;
import com.talvofen.speedcam.service.SpeedCamDetectorService;
import com.talvofen.speedcam.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;
import standin.server.StandInServer.Kind;

/** Ads on the screens through the AdMob stand-in, turned off by a promo code, not by the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AdsAndPromoTest {

    static {
        // Started once for the class, before any activity calls the server; the test then resets
        // it.
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    private static void await(BooleanSupplier done) throws InterruptedException {
        // 20 s limit: the assert fails the test once the limit passes with the condition still
        // false.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs posted main-thread work, such as results posted back by the background jobs,
            // before checking again.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void awaitToast(String text) throws InterruptedException {
        // String.valueOf turns a missing toast into "null", so the check stays false until a toast
        // with this text is the latest one.
        await(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    private static FrameLayout ads(Activity activity) {
        return activity.findViewById(R.id.nativeAdvAds);
    }

    private void startApp() throws Exception {
        Robolectric.buildActivity(SplashActivity.class).create();
        // Ready only when the token is stored, the ads-config call time is set and the in-app
        // check has cleared the purchase flag.
        await(() -> AppPreferences.getEncodedToken(app) != null && AppPreferences.getLastTimeCallingAdsPermitApi(app) != 0
                && !AppPreferences.isAdsWasDisabledByInAppPurchasing(app));
    }

    private void enterPromo(Activity landing, String code) {
        shadowOf(landing).clickMenuItem(R.id.action_promo);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_promo)).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records startService, so the queue is drained until the promo service
        // shows up, and that service is then built and run by hand with startId 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (PromoActivationService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(PromoActivationService.class, started).create().startCommand(0, 1);
                return;
            }
        }
        fail("no promo activation");
    }

    @Test
    public void onlyAKnownPromoCodeOrTheServerConfigTakesTheAdsOff() throws Exception {
        StandInServer.reset();
        StandInServer.addPromoCode("FREE-RIDE");
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso("de");
        ProfileTest.forgetSecureToken();
        Field showing = AppOpenManager.class.getDeclaredField("isShowingAd");
        showing.setAccessible(true);
        showing.set(null, false); // an app-open ad that an earlier test's application left showing
        // a lapsed purchase: the in-app check at start finds nothing owned and turns the ads on again
        AppPreferences.setAdsWasDisabledByInAppPurchasing(app, true);
        startApp();
        // A second start must not call the ads config again; the sleep gives any second call time
        // to reach the server before the count.
        startApp();
        Thread.sleep(300);
        assertEquals(1, StandInServer.received(Kind.ADS_PERMIT).size()); // once a day

        // Binding returns the binder of a service built here, since Robolectric does not create a
        // service on bind.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeedCamDetectorService.class),
                Robolectric.buildService(SpeedCamDetectorService.class).create().get().onBind(null));
        Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // One child in the ad container means the banner loaded. The first shown dialog is the
        // app-open ad, whose text starts with "Ad".
        await(() -> ads(landing).getChildCount() == 1);
        Dialog openAd = ShadowDialog.getShownDialogs().get(0);
        assertTrue(((TextView) ((ViewGroup) openAd.findViewById(android.R.id.content)).getChildAt(0)).getText().toString().startsWith("Ad"));

        // Remove-ads first asks for confirmation and then opens a bottom sheet. Buying fails and
        // restoring finds nothing, because no purchase is paid.
        shadowOf(landing).clickMenuItem(R.id.action_remove_ads);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.donateBt1).performClick();
        awaitToast(app.getString(R.string.inapp_ads_disabling_error));
        shadowOf(landing).clickMenuItem(R.id.action_restore_inapps);
        awaitToast(app.getString(R.string.inapp_purchase_restoring_no_items));

        // An unknown code leaves the banner in place; only FREE-RIDE, added to the server above,
        // empties the container.
        enterPromo(landing, "NOPE-123");
        awaitToast("Promo code NOPE-123 is not valid");
        assertEquals(1, ads(landing).getChildCount());
        enterPromo(landing, "FREE-RIDE");
        awaitToast(app.getString(R.string.promo_code_activated_remove_ads));
        assertEquals(0, ads(landing).getChildCount());

        // a new screen shows none; signing out drops the promo, and the ad shows again
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Idles so the new screen applies the promo state before its ad container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, ads(auth).getVisibility());
        shadowOf(auth).clickMenuItem(R.id.action_log_out);
        // Logging out drops the promo, so this same screen loads an ad and shows the container
        // again.
        await(() -> ads(auth).getChildCount() == 1);
        assertEquals(View.VISIBLE, ads(auth).getVisibility());

        // a day on, the server's config turns the banners off
        StandInServer.setAdsPermit("de", false, false);
        // Moves the last ads-config call 25 h back, past the one-day gap, so the next splash calls
        // the server again.
        AppPreferences.setLastTimeCallingAdsPermitApi(app, System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Robolectric.buildActivity(SplashActivity.class).create();
        // Waits until the new config, with banners off, is stored.
        await(() -> !AppPreferences.getAdsPermitPrefs(app).allowBanner);
        assertEquals(View.GONE, ads(Robolectric.buildActivity(AuthActivity.class).setup().get()).getVisibility());
        // Signing out already cleared the promo flag, so the hidden container comes from the
        // server config alone.
        assertFalse(AppPreferences.isPromoCodeAdsActivated(app));
    }
}
