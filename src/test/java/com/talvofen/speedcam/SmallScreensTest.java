/*
 * Drives the main screen and the onboarding screen through Robolectric and checks what each
 * prompt, menu item and button leaves behind in preferences, drawer state or started intents. The
 * first test binds SpeedCamDetectorService, builds LandingActivity and walks its dialogs in the
 * order they appear: the partners' terms, the location rationale, the tour offer, five tour steps,
 * and then the menu's terms, about and settings screens. The second test starts from FcmActivity
 * and follows each started intent into InitialActivity and on to LandingActivity. The steps in
 * each test depend on the ones before them, because each dialog is found either as the latest one
 * or by its position among the shown dialogs.
 */
package com.talvofen.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talvofen.speedcam.fb.FcmActivity;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.partners.anagog.PartnersUtils.AnagogPreferences;
import com.talvofen.speedcam.service.SpeedCamDetectorService;
import com.talvofen.speedcam.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

import standin.server.StandInServer;
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/** The main screen's small screens (first-run prompts, tour, terms, about, settings) and the onboarding screen. */
@RunWith(RobolectricTestRunner.class)
public class SmallScreensTest {

    static {
        // Runs once when the class loads, before any field initializer or test, so StandInServer
        // is started for every test here.
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Returns the text of the dialog's standard message view, or null when the dialog has no such
     * view, as with dialogs built on a custom view.
     */
    private static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    private static MaterialShowcaseView showcase(LandingActivity activity) {
        // Advances the main looper by one second of virtual time, so a showcase posted with a
        // delay is attached before the decor view is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The showcase is checked as the decor view's topmost child, and anything else in that
        // place yields null, which is how the end of the tour is detected.
        View last = decor.getChildAt(decor.getChildCount() - 1);
        return last instanceof MaterialShowcaseView ? (MaterialShowcaseView) last : null;
    }

    private static void dismiss(LandingActivity activity) {
        ArrayList<View> gotIt = new ArrayList<>();
        // A showcase must be on screen: with none, showcase() returns null and this call throws,
        // and with no view carrying the dismiss text, get(0) below throws.
        showcase(activity).findViewsWithText(gotIt, activity.getString(R.string.landing_showcase_dismiss), View.FIND_VIEWS_WITH_TEXT);
        gotIt.get(0).performClick();
        // The drawer layout is passed to DrawerSettingsTest.settle after each step, because the
        // asserts read drawer state right after a dismiss.
        DrawerSettingsTest.settle(activity.findViewById(R.id.landing_drawer));
    }

    @Test
    public void mainScreenPromptsTourTermsAboutAndSettings() {
        // The user agreement counts as already shown, and the ads id is set so the About dialog
        // can be checked for it later.
        AppPreferences.setUserAgreementShowed(app, true);
        AppPreferences.setAdsId(app, "device-42");
        // Makes bindService for SpeedCamDetectorService return the binder of a real service
        // instance, so the activity connects without a started service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeedCamDetectorService.class),
                Robolectric.buildService(SpeedCamDetectorService.class).create().get().onBind(null));
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        DrawerLayout drawers = activity.findViewById(R.id.landing_drawer);

        // first run: the partners' terms, the foreground location rationale, the offer of a tour
        MaterialDialog terms = (MaterialDialog) ShadowDialog.getShownDialogs().get(0);
        // Dialogs are taken by show order: index 0 is the partners' terms dialog taken just above
        // and index 1 is the location rationale. Clicking through the terms leaves the tour offer
        // as the latest dialog.
        assertEquals(activity.getString(R.string.require_permission_location), message(ShadowDialog.getShownDialogs().get(1)));
        // Accepting here stores the partners' agreement, which the terms dialog opened from the
        // menu later revokes.
        terms.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(AnagogPreferences.isAgreementAccepted(app));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // the tour: five steps, the drawers opened and closed between them
        dismiss(activity);
        // The first dismiss only closes step one, and the second leaves the start drawer open.
        dismiss(activity);
        assertTrue(drawers.isDrawerOpen(GravityCompat.START));
        dismiss(activity);
        // Step three swaps the drawers: the end drawer opens and the start drawer closes.
        assertTrue(drawers.isDrawerOpen(GravityCompat.END));
        assertFalse(drawers.isDrawerOpen(GravityCompat.START));
        dismiss(activity);
        assertFalse(drawers.isDrawerOpen(GravityCompat.END));
        // The tour is recorded as shown only after its fifth step, not after the fourth.
        assertFalse(AppPreferences.isShowCaseShowed(app));
        dismiss(activity);
        // After the last step no showcase is on top of the decor view, so showcase() returns null.
        assertNull(showcase(activity));
        assertTrue(AppPreferences.isShowCaseShowed(app));

        // the terms again from the menu, now to decline
        shadowOf(activity).clickMenuItem(R.id.action_terms_of_use);
        // The terms opened from the menu hide the agreement checkbox, and the negative button
        // clears the acceptance stored during the first run.
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, again.getCustomView().findViewById(R.id.checkbox_agree).getVisibility());
        again.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(AnagogPreferences.isAgreementAccepted(app));

        // about: version, device id, e-mail and rating
        shadowOf(activity).clickMenuItem(R.id.action_about);
        // The title joins the about string with the app's version name, which is asserted here as
        // 1.0.
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.about) + " (v.1.0)",
                ((TextView) about.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The device id row shows the ads id set at the start of the test.
        assertTrue(((TextView) about.findViewById(R.id.device_id)).getText().toString().contains("device-42"));
        about.findViewById(R.id.email_bt).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        // The started intent carries the send intent in EXTRA_INTENT, the way a chooser wraps its
        // target, so the action is read from the inner intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        about.findViewById(R.id.leave_rating_bt).performClick();
        // The rating button opens the store's market URI for this app's package name.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // extended settings: push messages off where the messaging service reads them
        shadowOf(activity).clickMenuItem(R.id.action_setting);
        // The settings menu item only starts an intent. SettingsActivity is built from that
        // intent, and its pending main-looper tasks run before the list is read.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.extended_settings), ((Toolbar) settings.findViewById(R.id.toolbar)).getTitle());
        ListView preferences = settings.findViewById(android.R.id.list);
        // Two preferences are listed, and clicking the one at position 1 turns push messages off.
        assertEquals(2, preferences.getCount());
        preferences.performItemClick(preferences.getChildAt(1), 1, 1);
        // Because the default passed to getBoolean is true, this passes only when false was
        // actually stored under KEY_GET_PUSH_NOTIFICATIONS.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(SettingsActivity.KEY_GET_PUSH_NOTIFICATIONS, true));
    }

    @Test
    public void onboardingFromPushLeadsToMainScreen() {
        // FcmActivity is started the way a push message would start it, with title and message
        // extras.
        FcmActivity push = Robolectric.buildActivity(FcmActivity.class, new Intent()
                .putExtra("fcm_title", "News").putExtra("fcm_message", "New cameras")).setup().get();
        push.findViewById(R.id.bt_goToApp).performClick();
        // The go-to-app button finishes the push screen, and the intent it started is used to
        // build InitialActivity.
        assertTrue(push.isFinishing());
        LocationManager locations = app.getSystemService(LocationManager.class);
        // GPS is disabled before InitialActivity is set up, so the no-GPS prompt is there to be
        // clicked.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ActivityController<InitialActivity> controller = Robolectric.buildActivity(InitialActivity.class,
                shadowOf(push).getNextStartedActivity()).setup();
        InitialActivity initial = controller.get();

        // GPS off: the prompt leads to the location settings; voice data can be installed
        initial.findViewById(R.id.no_gps_enabled).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(initial).getNextStartedActivity().getAction());
        // The voice data button starts the text-to-speech engine's install action.
        initial.findViewById(R.id.bt_update_tts).performClick();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadowOf(initial).getNextStartedActivity().getAction());

        // back with GPS on, the agreement accepted: on to the main screen
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Pausing and resuming makes the activity check the provider again. With GPS on it still
        // waits on the agreement dialog, so it is not finishing yet.
        controller.pause().resume();
        assertFalse(initial.isFinishing());
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting the agreement records it as shown, finishes InitialActivity and starts
        // LandingActivity.
        assertTrue(AppPreferences.isUserAgreementShowed(app));
        assertTrue(initial.isFinishing());
        assertEquals(LandingActivity.class.getName(), shadowOf(initial).getNextStartedActivity().getComponent().getClassName());
    }
}
