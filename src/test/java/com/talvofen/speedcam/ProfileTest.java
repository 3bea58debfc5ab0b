/*
 * Drives the account screen, AuthActivity, under Robolectric through sign-in, sync, country
 * choice, a failed purchase and sign-out, with StandInServer seeded inside each test. setUp resets
 * the server, fetches the secure token and only then builds the activity, so every test starts on
 * a fresh screen with a stored token. Each sign-in runs LocalSignInActivity by hand and feeds its
 * result back to the activity. Services the screen starts are taken from the started-services
 * queue and run by hand. The polling await helper moves the main looper along while real time
 * passes, so background work can deliver its results.
 */
package com.talvofen.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import org.robolectric.RuntimeEnvironment;

import com.firebase.ui.auth.LocalSignInActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.auth.FirebaseAuth;
import com.google.gson.JsonObject;
import com.talvofen.speedcam.entity.SpeedUnit;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.service.SyncUserDataService;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.CountriesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.crypto.CryptoUtils;

import standin.server.StandInServer;

/** The profile page against the stand-in server, signed in through the FirebaseUI stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    static {
        // Runs when the class is initialized, before setUp, so the server is already up when setUp
        // resets it.
        StandInServer.start();
    }

    /**
     * The application of the current Robolectric test; the helpers read preferences, strings and
     * started intents through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rebuilt in every setUp, so each test starts on a newly created screen.
     */
    private AuthActivity activity;

    /**
     * Polls done until it is true and fails with "timed out" once 20 s of wall time have passed.
     * Each pass advances the main looper by 50 ms so posted and delayed callbacks run, then sleeps
     * 20 ms of real time so background threads can progress. The test itself runs on the main
     * thread, so results posted there only run when the looper is idled.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Forgets the secure token that CryptoUtils keeps from an earlier test's application. */
    public static void forgetSecureToken() throws Exception {
        // The field is static, so set takes a null receiver; the second null clears the cached
        // value.
        Field cached = CryptoUtils.class.getDeclaredField("sEncToken");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    /** Fetches the secure token that signs the calls, as the start screen does. */
    static void fetchSecureToken(Application app) throws Exception {
        // Cleared first, so the request below cannot be answered from the value held in the static
        // field.
        forgetSecureToken();
        CryptoUtils.requestRemoteSecureToken(app);
        // The fetch counts as done only once the token reaches AppPreferences, which can take up
        // to await's 20 s.
        await(() -> AppPreferences.getEncodedToken(app) != null);
    }

    @Before
    public void setUp() throws Exception {
        // The order matters: the server is reset before the token is fetched from it, and the
        // activity is built only after the token is stored.
        StandInServer.reset();
        fetchSecureToken(app);
        activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    /**
     * Reads the current text of a TextView by id; a view of another type fails the cast.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Runs a whole sign-in inside Robolectric. The intent that the sign-in button starts for a
     * result is replayed into LocalSignInActivity. That screen's form is filled in and submitted,
     * and its result code and data are handed back to the activity.
     */
    private void startSignIn(String name, String email) {
        activity.findViewById(R.id.sign_in_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(LocalSignInActivity.class, request).setup().get();
        // The form is taken to be the first child of the content frame, and its children are
        // visited in order. The first EditText gets the name and every later EditText the email.
        // Each Button is clicked where it stands, after the fields above it are filled.
        ViewGroup form = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        int fields = 0;
        for (int i = 0; i < form.getChildCount(); i++) {
            View child = form.getChildAt(i);
            if (child instanceof EditText) {
                ((EditText) child).setText(fields++ == 0 ? name : email);
            } else if (child instanceof Button) {
                child.performClick();
            }
        }
        // The original request intent is passed back, so the activity can match the result to its
        // own request.
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * Returns only once the profile shows the given name, which marks the sign-in as completed,
     * waiting 20 s at most.
     */
    private void signIn(String name, String email) throws Exception {
        startSignIn(name, email);
        await(() -> name.equals(text(R.id.user_name)));
    }

    /**
     * Pops started services until a SyncUserDataService intent appears, then delivers that intent
     * to a newly built service with startId 1. The intents it skips are consumed.
     */
    private void runSync() throws Exception {
        Intent started;
        do { // the messaging stand-in also starts its service with the first token
            started = shadowOf(app).getNextStartedService();
        } while (!SyncUserDataService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(SyncUserDataService.class, started).create().startCommand(0, 1);
    }

    /**
     * Lets 2 s of main-looper time pass so a delayed offer can appear. It returns the latest
     * dialog only when that dialog is showing with the disable-ads message, and otherwise null,
     * which the tests use to assert that no offer came.
     */
    private Dialog offerAfterDelay() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return dialog.isShowing() && message != null
                && app.getString(R.string.message_wanna_disable_ads).contentEquals(message.getText()) ? dialog : null;
    }

    /**
     * One long scenario on a single activity, whose later steps rely on state that earlier steps
     * leave behind, such as the settings synced before the second sign-in of the first account.
     */
    @Test
    public void twoUsersSignInSyncChooseACountryFailToBuyAndSignOut() throws Exception {
        // Signing in and out once yields the uid under which the account is seeded; the test
        // relies on a later sign-in with the same email getting the same uid.
        String bea = FirebaseAuth.getInstance().signIn("Bea", "bea@example.org").getUid();
        FirebaseAuth.getInstance().signOut();
        // Seeded with a rating of 25 and both trailing flags true. The checks further down expect
        // 25 in the 10-30 colour and both permission rows visible.
        StandInServer.addUser(bea, "Bea", 25, "de", true, true);
        String cy = FirebaseAuth.getInstance().signIn("Cy", "cy@example.org").getUid();
        FirebaseAuth.getInstance().signOut();
        // Seeded with a negative rating and both flags false, then disabled, so its sign-in is
        // expected to show the disabled-account card.
        StandInServer.addUser(cy, "Cy", -7, "nl", false, false);
        StandInServer.setDisabled(cy, true);
        // first opened signed out: only the sign-in card
        assertEquals(View.VISIBLE, visibility(R.id.card_auth));
        for (int id : new int[]{R.id.rating_block, R.id.card_settings, R.id.card_sync}) {
            assertEquals(View.GONE, visibility(id));
        }

        // Ann is new to the server: rating 0, no rights, no offer
        signIn("Ann", "ann@example.org");
        // The uid is read after sign-in, so the server record and the stored profile can be
        // checked against it.
        String ann = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("ann@example.org", text(R.id.user_email));
        assertEquals("0", text(R.id.user_rating));
        // A rating of 0 is expected in the rating_0_10 colour band.
        assertEquals(ContextCompat.getColor(app, R.color.rating_0_10), ((TextView) activity.findViewById(R.id.user_rating)).getCurrentTextColor());
        assertEquals(View.GONE, visibility(R.id.card_permissions));
        assertEquals(ann, AppPreferences.getUserProfile(app).firebaseId);
        assertNull(offerAfterDelay());

        // sync my settings sends this device's settings
        AppPreferences.setSpeedUnit(app, SpeedUnit.IMPERIAL);
        activity.findViewById(R.id.sync_my_settings).performClick();
        runSync();
        // The sync button's own text turns into the success string when the sync ends, and that is
        // what the wait watches.
        await(() -> app.getString(R.string.sync_my_profile_success).equals(text(R.id.sync_my_settings)));
        assertFalse(StandInServer.user(ann).getAsJsonObject("userSettings").get("isMetricSystem").getAsBoolean());
        // restarted by the system with no intent after its process was killed, the sync stops itself
        SyncUserDataService restarted = Robolectric.buildService(SyncUserDataService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());

        // choosing a country
        ((Spinner) activity.findViewById(R.id.countryList)).setSelection(
                CountriesUtils.findIndexOfCountryInList("fr", CountriesUtils.getLocalizedCountries(app)));
        // Idling delivers the spinner's selection callback, after which runSync expects a sync to
        // have been started.
        shadowOf(Looper.getMainLooper()).idle();
        runSync();
        // The rating-in-country button shows once a country is set, and the server record must
        // then hold the chosen code.
        await(() -> visibility(R.id.bt_rating_in_country) == View.VISIBLE);
        assertEquals("fr", StandInServer.user(ann).get("countryCode").getAsString());

        // get premium: the billing stand-in answers unpaid, so the card and the ads stay
        activity.findViewById(R.id.get_premium_bt).performClick();
        // The latest dialog must be the purchase bottom sheet and it must be on screen before its
        // first option is clicked.
        await(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.donateBt1).performClick();
        await(() -> app.getString(R.string.inapp_ads_disabling_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, visibility(R.id.card_get_premium));
        assertFalse(AppPreferences.isAdsWasDisabledByInAppPurchasing(app));

        // rating help
        activity.findViewById(R.id.help_bt).performClick();
        // Idling lets the snackbar appear in the activity's hierarchy, so its text view can be
        // found. Only the start of its text is compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString()
                .startsWith(app.getString(R.string.help_rating_exlpanation)));

        // Logging out clears both the stored profile and the FirebaseAuth user, and shows the
        // sign-in card again.
        shadowOf(activity).clickMenuItem(R.id.action_log_out);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppPreferences.getUserProfile(app));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, visibility(R.id.card_auth));

        // Ann again on a device set back to metric: her synced settings are applied
        AppPreferences.setSpeedUnit(app, SpeedUnit.METRIC);
        signIn("Ann", "ann@example.org");
        assertEquals(SpeedUnit.IMPERIAL, AppPreferences.getSpeedUnit(app));
        shadowOf(activity).clickMenuItem(R.id.action_log_out);

        // Bea: rating 25 in the 10-30 band, both rights, and the offer to disable ads
        signIn("Bea", "bea@example.org");
        // 25 lies in the 10-30 band, so the rating_10_30 colour is expected.
        assertEquals("25", text(R.id.user_rating));
        assertEquals(ContextCompat.getColor(app, R.color.rating_10_30), ((TextView) activity.findViewById(R.id.user_rating)).getCurrentTextColor());
        assertEquals(View.VISIBLE, visibility(R.id.permission_allow_edit));
        assertEquals(View.VISIBLE, visibility(R.id.permission_allow_delete));
        // This time the offer is expected. It is cast to the AndroidX AlertDialog to reach its
        // positive button. Accepting it marks ads as disabled by promo code and hides the premium
        // card.
        Dialog offer = offerAfterDelay();
        ((androidx.appcompat.app.AlertDialog) offer).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppPreferences.isPromoCodeAdsActivated(app));
        assertEquals(View.GONE, visibility(R.id.card_get_premium));
        shadowOf(activity).clickMenuItem(R.id.action_log_out);

        // Cy's account is disabled: his card and contact support, no settings
        signIn("Cy", "cy@example.org");
        // A disabled account sees the disabled card in place of its settings.
        assertEquals(View.VISIBLE, visibility(R.id.card_user_id_disabled));
        assertEquals(View.GONE, visibility(R.id.card_settings));
        activity.findViewById(R.id.contact_support_bt).performClick();
        // Contact support launches a chooser, and the email intent wrapped in its EXTRA_INTENT
        // must list the support address first.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("support@app.example", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    /**
     * Two failed sign-ins, and each must leave the user on the sign-in card with an error toast.
     */
    @Test
    public void aLeftSignInScreenOrAFailedDeviceTokenFetchEndsTheSignInWithItsError() throws Exception {
        activity.findViewById(R.id.sign_in_button).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity screen = Robolectric.buildActivity(LocalSignInActivity.class, request).setup().get();
        // Backing out leaves the sign-in screen with a cancelled result, which is still handed
        // back to the activity.
        screen.onBackPressed();
        shadowOf(activity).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // failing on a null text.
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("Google Error Code: 16"));
        assertEquals(View.VISIBLE, visibility(R.id.card_auth));

        // With no active network the form is filled in as usual, but the step after it fails. The
        // toast then carries that error's code, no progress dialog stays open and no profile is
        // stored.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startSignIn("Ann", "ann@example.org");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("1000"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(AppPreferences.getUserProfile(app));
        assertEquals(View.VISIBLE, visibility(R.id.card_auth));
    }
}
