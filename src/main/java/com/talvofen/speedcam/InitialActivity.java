/*
 * Gate screen that decides on every resume whether the user may go straight on to the landing
 * screen. The user passes only when Google Play services are available, GPS is on and the user
 * agreement has already been accepted; passing optionally starts the database auto-update, opens
 * the landing screen and finishes this screen. Otherwise it shows the GPS hint and a banner ad,
 * and opens the agreement dialog if the agreement is still unaccepted; accepting the agreement
 * stores it before any jump. The buttons open voice data install, wireless settings or location
 * settings, or skip straight to the landing screen.
 */
package com.talvofen.speedcam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.talvofen.speedcam.ads.AdPlacement;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.service.DownloadService;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.LandingUtils;
import com.talvofen.speedcam.util.PoiUtils;

import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import com.github.javiersantos.materialstyleddialogs.enums.Duration;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

@Deprecated
public class InitialActivity extends AppCompatActivity {

    private static final String TAG = InitialActivity.class.getSimpleName();

    private Button mBtSkip;
    private TextView mBtUpdateTTs, mNoInternet, mNoGPS;

    /**
     * Recomputed on each resume as "GPS is on AND the agreement is accepted". Both must be true,
     * or the screen stays.
     */
    boolean canJumpToLanding;
    boolean isEulaShowed;

    /**
     * Kept so that onPause can dismiss it. onPause sets it to null, so the next resume builds a
     * fresh dialog.
     */
    private MaterialStyledDialog mEulaDialog;

    /**
     * Returns true only on ConnectionResult.SUCCESS. A resolvable error also shows the Play
     * services error dialog with request code 1. onActivityResult only logs, so the check simply
     * runs again on the next resume.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int resultCode = availability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(resultCode)) {
                availability.getErrorDialog(this, resultCode,
                        1).show();
            }
            return false;
        }
        return true;
    }

    /**
     * Reached from the skip button, from a resume that passes every check, or from the agreement's
     * OK button.
     */
    private void onLeaveInitialPage() {
        Log.d(TAG, "onLeaveInitialPage");

        // Auto-update is only started while the activity is not already finishing. The landing
        // screen is still opened below either way.
        if (!isFinishing()) {

            Log.d(TAG, "onLeaveInitialPage case 1.1");

            if (AppPreferences.isAutoUpdatingDatabasesEnabled(InitialActivity.this)) {

                Log.d(TAG, "onLeaveInitialPage isAutoUpdatingDatabasesEnabled TRUE");
                DownloadService.startAutoUpdate(getApplicationContext());
            }
        }
        startLandingPage();
        // Finishing right after starting the landing screen means this gate is not revisited with
        // the back button.
        finish();
    }

    private void startLandingPage() {
        Log.d(TAG, "startLandingPage");
        startActivity(LandingActivity.makeIntentNewTask(InitialActivity.this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate << ");

        setContentView(R.layout.activity_initial);

        mBtUpdateTTs = (TextView) findViewById(R.id.bt_update_tts);
        // Sends the user to install text-to-speech voice data. PoiUtils handles a missing target
        // activity, with TTS1 as the fallback.
        mBtUpdateTTs.setOnClickListener(view -> {
            PoiUtils.startActivityWithErrorHandling(InitialActivity.this, PoiUtils.getInstallVoiceDataIntent(), PoiUtils.IntentFallbackTarget.TTS1);
        });

        mBtSkip = (Button) findViewById(R.id.bt_skip);
        mBtSkip.setOnClickListener(view -> onLeaveInitialPage());

        mNoInternet = (TextView) findViewById(R.id.no_internet_connection);
        // Opens the system wireless settings directly, without the error handling used for the GPS
        // and TTS buttons.
        mNoInternet.setOnClickListener(view -> {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        });

        mNoGPS = (TextView) findViewById(R.id.no_gps_enabled);
        mNoGPS.setOnClickListener(view -> PoiUtils.startActivityWithErrorHandling(InitialActivity.this, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PoiUtils.IntentFallbackTarget.GPS1));

        Log.d(TAG, "onCreate >>");
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");

        // The dialog is dropped on pause so it is not left attached to a paused window.
        if (mEulaDialog != null) {
            mEulaDialog.dismiss();
            mEulaDialog = null;
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume <<");
        super.onResume();

        // Without Play services nothing else runs: no jump, no ads and no agreement dialog.
        if (!checkPlayServices()) {
            return;
        }

        if (PoiUtils.getGPSStatus(InitialActivity.this)) {
            mNoGPS.setVisibility(View.GONE);
            canJumpToLanding = true;
        } else {
            mNoGPS.setVisibility(View.VISIBLE);
            canJumpToLanding = false;
        }

        // Example: GPS on but agreement not yet accepted gives true && false = false, so the user
        // stays and the dialog is shown.
        isEulaShowed = AppPreferences.isUserAgreementShowed(getApplicationContext());
        canJumpToLanding = canJumpToLanding && isEulaShowed;

        Log.d(TAG, "isEulaShowed : " + isEulaShowed);
        Log.d(TAG, "canJumpToLanding : " + canJumpToLanding);

        if (canJumpToLanding) {
            Log.d(TAG, "canJumpToLanding is TRUE");
            onLeaveInitialPage();
        } else {
            Log.d(TAG, "canJumpToLanding is FALSE");
            Log.d(TAG, "before init ads");
            // Ads are only set up when the user stays on this page.
            LandingUtils.tryToInitBannerAds(InitialActivity.this, AdPlacement.INITIAL_PAGE);

            // A dialog is built when the agreement is unaccepted and either none is held or the
            // held one is still showing.
            if (!isEulaShowed && (mEulaDialog == null || mEulaDialog.isShowing())) {
                mEulaDialog = new MaterialStyledDialog.Builder(InitialActivity.this)
                        .withIconAnimation(false)
                        .withDialogAnimation(false, Duration.FAST)
                        .setScrollable(true)
                        .setCancelable(false)
                        .setHeaderColor(R.color.terms_bg)
                        .setIcon(R.drawable.ic_warning)
                        .setTitle(getString(R.string.app_name))
                        .setDescription(getString(R.string.user_agreement_text))
                        .setPositiveText(getResources().getString(R.string.button_ok))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                Log.d(TAG, "userAgreement onClick OK button");
                                // Stored before the jump check, so the next resume skips the
                                // dialog even if GPS was off at this point.
                                AppPreferences.setUserAgreementShowed(getApplicationContext(), true);

                                // The agreement is saved first. The jump then needs GPS on
                                // now; with GPS off the user stays and the next resume decides.
                                if (!isFinishing() && PoiUtils.getGPSStatus(InitialActivity.this)) {
                                    onLeaveInitialPage();
                                }
                            }
                        })
                        .build();
                mEulaDialog.show();
            }
        }

        Log.d(TAG, "onResume >>");
    }

    public static Intent makeIntent(Context context) {
        return new Intent(context, InitialActivity.class);
    }
}
