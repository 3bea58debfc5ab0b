/*
 * Runs the main radar screen. It binds to the detector service in onStart and unbinds in onStop,
 * registers itself through the LocalBinder, and turns the service's callbacks (fixes, nearest
 * POIs, hazards, start and stop) into radar view and hazard-block updates, most of them posted to
 * the UI thread. mBinder is null whenever the service is not bound, so each use checks it first.
 * First-run prompts chain the agreement, the partners' flow, the location permission and the tour
 * offer. POI add, edit and delete run through dialogs and then background threads or services,
 * after which the service is asked to search its radius again.
 */
package com.talvofen.speedcam;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.material.snackbar.Snackbar;
import com.talvofen.speedcam.adapter.DrawerAdapter;
import com.talvofen.speedcam.adapter.PoiTypeAdapter;
import com.talvofen.speedcam.adapter.PoiTypeSpinnerAdapter;
import com.talvofen.speedcam.adapter.SpeedLimitAdapter;
import com.talvofen.speedcam.ads.AdPlacement;
import com.talvofen.speedcam.controller.OnlinePoiController;
import com.talvofen.speedcam.controller.ServerPoiManager;
import com.talvofen.speedcam.dialog.AboutDialog;
import com.talvofen.speedcam.entity.GpsReading;
import com.talvofen.speedcam.entity.PoiWithDistance;
import com.talvofen.speedcam.entity.Rating;
import com.talvofen.speedcam.entity.SpeedLimit;
import com.talvofen.speedcam.export.util.BitMaskConverter;
import com.talvofen.speedcam.inapp.BillingUtils;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.partners.anagog.PartnersUtils;
import com.talvofen.speedcam.provider.PoiDatabaseHelper;
import com.talvofen.speedcam.service.DeletePoiService;
import com.talvofen.speedcam.service.PromoActivationService;
import com.talvofen.speedcam.service.ServerRatingPoiService;
import com.talvofen.speedcam.service.SpeedCamDetectorService;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.Dialogs;
import com.talvofen.speedcam.util.LandingUtils;
import com.talvofen.speedcam.util.LocationUtils;
import com.talvofen.speedcam.util.NetworkUtils;
import com.talvofen.speedcam.util.PoiHelper;
import com.talvofen.speedcam.util.PoiUtils;
import com.talvofen.speedcam.util.ShowcaseManager;
import com.talvofen.speedcam.util.ShowcaseManager.ShowcaseEndAction;
import com.talvofen.speedcam.util.ShowcaseManager.ShowcaseItem;
import com.talvofen.speedcam.util.SpeedDisplayUtils;
import com.talvofen.speedcam.util.UserPermissions;
import com.talvofen.speedcam.view.RadarView;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

import app.model.Poi;
import app.model.PoiDetails;
import app.model.PoiEdit;
import app.model.PoiType;
import app.permission.BackgroundPermission;
import app.permission.FineLocation;
import hazard.HazardDistance;
import landing.LandingUIListener;
import settings.SettingType;

/**
 * Main screen: the radar fed by the bound detector service, the settings drawer (left), the POI
 * filter (right) and the options menu that LandingUtils dispatches.
 */
public class LandingActivity extends AppCompatActivity implements SpeedCamDetectorService.HazardListener,
        LandingUIListener, RadarView.PoiListener {
    private static final String TAG = "LandingActivity";
    private static final String VIDEO_TUTORIAL_URL = "https://video.example/speedcam-tutorial";
    private static final String GOOGLE_MAPS_PACKAGE = "com.google.android.apps.maps";
    /**
     * Request codes that onRequestPermissionsResult uses to tell which permission result came
     * back. REQUEST_LOCATION also serves as the request code for the location-settings resolution
     * started in onLocationCanBeImproved.
     */
    private static final int REQUEST_LOCATION = 0;
    private static final int REQUEST_BACKGROUND_LOCATION = 1;

    /**
     * Set in onServiceConnected and cleared both in onServiceDisconnected and in onStop. Null
     * means there is no service to talk to, so every caller checks it before use.
     */
    private SpeedCamDetectorService.LocalBinder mBinder;
    private DrawerLayout mDrawerLayout;
    private DrawerAdapter mDrawerAdapter;
    private RadarView mRadarView;
    private Button mStartStopButton;
    private View mHazardBlock;
    private TextView mHazardDistance;
    /**
     * Last reading passed to onGpsDataComes. The add form and Google navigation take their
     * position from it, and it stays null until the first fix arrives.
     */
    private GpsReading mLastGps;
    /**
     * The hazard now shown in the hazard block: set by onHazardDetected, cleared by clearHazard,
     * and read by the rating buttons.
     */
    private PoiWithDistance mHazard;
    /**
     * Last POI details dialog, kept so that onPoiDetailClosed can dismiss it when the radar asks.
     */
    private Dialog mPoiDialog;
    /**
     * True only for a fresh create with the autostart preference on; the first service connection
     * consumes it.
     */
    private boolean mAutoStart;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the service's LocalBinder. Registering this activity routes
            // every HazardListener callback below to this screen until onStop unregisters it.
            mBinder = (SpeedCamDetectorService.LocalBinder) service;
            mBinder.registerListener(LandingActivity.this);
            mBinder.manageOverlayWin(); // hides the overlay while this screen is bound
            // Syncs the button text and full-screen flag with the radar's real state, since the
            // radar may have been started or stopped while this screen was unbound.
            onRadarStateChanged();
            // "Start with the car": started once as the screen opens; without the location permission
            // firstRunPrompts asks for it, and the Start button starts the radar once it is granted
            if (mAutoStart && !mBinder.isRadarStarted() && isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                SpeedCamDetectorService.start(LandingActivity.this);
            }
            // Cleared even when nothing was started, so a later rebind after onStop and onStart
            // never auto-starts the radar a second time.
            mAutoStart = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reached only on an unexpected loss of the connection; a normal unbind does not call
            // this, which is why onStop nulls mBinder itself.
            mBinder = null;
        }
    };

    /**
     * A POI deleted by DeletePoiService leaves the radar at once.
     */
    private final BroadcastReceiver mPoiDeletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Makes the service re-run its radius search, so the deleted POI drops out of the next
            // nearest list.
            if (mBinder != null) mBinder.restartFindPoiInRadius();
        }
    };

    /**
     * A promo code accepted by PromoActivationService takes the ads off this screen too.
     */
    private final BroadcastReceiver mAdsSettingsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LandingUtils.tryToHideBannerAds(LandingActivity.this);
        }
    };

    /**
     * A new purchase and an already owned one both end in the same ads-off path. toast and
     * onAdsDisabled post their work to the UI thread themselves, so these callbacks need not run
     * on it.
     */
    private final BillingUtils.PurchaseListener mPurchaseListener = new BillingUtils.PurchaseListener() {
        @Override
        public void onPaidSuccess() {
            onAdsDisabled(R.string.ads_successfully_disabled);
        }

        @Override
        public void onPaidSuccessAlreadyOwned() {
            onAdsDisabled(R.string.ads_successfully_disabled);
        }

        @Override
        public void onPaidFailed() {
            toast(R.string.inapp_ads_disabling_error);
        }

        @Override
        public void onPurchasingRestoringFinishing(boolean hasAnyPurchase) {
            // A restore with at least one purchase counts as a payment; a restore that finds none
            // just tells the user so.
            if (hasAnyPurchase) onAdsDisabled(R.string.ads_successfully_restored);
            else toast(R.string.inapp_purchase_restoring_no_items);
        }

        @Override
        public void onPurchasingRestoringError() {
            toast(R.string.inapp_purchase_restoring_error);
        }
    };

    /**
     * Called from a service, so the activity gets a task of its own.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, LandingActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Besides a new task, CLEAR_TASK removes any activities already in that task, so the landing
     * screen starts as the task's only activity.
     */
    public static Intent makeIntentNewTask(Context context) {
        return new Intent(context, LandingActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_landing);
        // The up arrow acts as the left drawer toggle handled in onOptionsItemSelected, not as up
        // navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mDrawerLayout = findViewById(R.id.landing_drawer);
        mDrawerAdapter = new DrawerAdapter(this);
        // Drawer rows report setting changes back through the LandingUIListener methods below.
        mDrawerAdapter.registerUIListener(this);
        ((ListView) findViewById(R.id.landing_left_drawer)).setAdapter(mDrawerAdapter);
        ((ListView) findViewById(R.id.landing_right_drawer)).setAdapter(new PoiTypeAdapter(this, this));

        mRadarView = findViewById(R.id.landing_radar);
        // The radar lays itself out for the orientation in effect at creation.
        mRadarView.setScreenMode(getResources().getConfiguration().orientation);
        mRadarView.registerListener(this);
        mHazardBlock = findViewById(R.id.landing_hazard_block);
        mHazardDistance = findViewById(R.id.landing_hazard_distance);
        mStartStopButton = findViewById(R.id.landing_start_stop);
        mStartStopButton.setOnClickListener(v -> toggleRadar());
        findViewById(R.id.landing_add_poi).setOnClickListener(v -> showAddPoiForm());
        findViewById(R.id.landing_zoom_in).setOnClickListener(v -> mRadarView.zoomIn());
        findViewById(R.id.landing_zoom_out).setOnClickListener(v -> mRadarView.zoomOut());
        findViewById(R.id.landing_rate_up).setOnClickListener(v -> rateHazard(Rating.LIKE));
        findViewById(R.id.landing_rate_down).setOnClickListener(v -> rateHazard(Rating.DISLIKE));

        LandingUtils.tryToInitBannerAds(this, AdPlacement.LANDING_PAGE);
        // Both receivers stay registered from onCreate to onDestroy, unlike the service binding,
        // so they still fire while the screen is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(mAdsSettingsReceiver,
                new IntentFilter(PromoActivationService.ACTION_ADS_SETTINGS_CHANGED));
        LocalBroadcastManager.getInstance(this).registerReceiver(mPoiDeletedReceiver,
                new IntentFilter(DeletePoiService.ACTION_ON_POI_DELETED));
        // Only on a fresh create: after a rotation or restore, savedInstanceState is non-null, so
        // the radar is not auto-started again.
        mAutoStart = savedInstanceState == null && PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(SettingsActivity.KEY_AUTOSTART, false);
        firstRunPrompts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if it is not running. The radar itself is started
        // separately through SpeedCamDetectorService.start.
        bindService(SpeedCamDetectorService.makeIntent(this), mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the profile row may have changed in AuthActivity
        mDrawerAdapter.reInit();
    }

    @Override
    protected void onStop() {
        // Unregisters before unbinding so the service stops calling into a screen that is no
        // longer visible. mBinder must be nulled here because onServiceDisconnected is not called
        // for a normal unbind.
        if (mBinder != null) {
            mBinder.unregister();
            mBinder = null;
        }
        unbindService(mServiceConnection);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registrations in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAdsSettingsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mPoiDeletedReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_landing, menu);
        LandingUtils.handleTermOfUseMenuItemVisibility(menu, LandingUtils.PARTNERSHIP_ALLOWED);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the left drawer: it closes the drawer if open, otherwise opens
        // it.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) mDrawerLayout.closeDrawer(GravityCompat.START);
            else mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        // Other items go to LandingUtils; the superclass still gets the call, and its result is
        // returned.
        LandingUtils.onLandingOptionsItemSelected(item, this);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Leaving while the radar runs first offers what it needs in the background: showing over
     * other apps (asked once) and, from Android 10, location all the time.
     */
    @Override
    public void onBackPressed() {
        // Any open drawer is closed first, so a back press never leaves the screen while a drawer
        // shows.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START) || mDrawerLayout.isDrawerOpen(GravityCompat.END)) {
            mDrawerLayout.closeDrawers();
        } else if (mBinder != null && mBinder.isRadarStarted()
                && AppPreferences.isTypeOfSettingsEnabled(this, SettingType.ENABLE_OVERLAY_SCREEN)
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this)
                && !AppPreferences.isTipAlreadyShowed(this, AppPreferences.TipType.TIPS_ABOUT_BACKGROUND_MODE)) {
            // Marked as shown before the dialog opens, so this branch runs at most once whatever
            // the user answers.
            AppPreferences.setTipAlreadyShowed(this, AppPreferences.TipType.TIPS_ABOUT_BACKGROUND_MODE);
            Dialogs.showEnableAppOverlayDialog(this, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Opens the system page for this package's overlay permission. The screen
                    // stays open, and a later back press checks the conditions again.
                    startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
                } else {
                    // Declining turns the overlay setting off, so the first branch's condition
                    // fails from now on, and then leaves the screen.
                    AppPreferences.setTypeOfSettingsState(this, SettingType.ENABLE_OVERLAY_SCREEN, false);
                    finish();
                }
            });
        } else if (mBinder != null && mBinder.isRadarStarted() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && !isGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
            // Unlike the overlay tip, this one has no shown-once flag, so it is offered on each
            // back press while the radar runs and background location is missing.
            Dialogs.showBackGroundPermissionDialog(this, (dialog, which) -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The answer arrives in onRequestPermissionsResult under
                    // REQUEST_BACKGROUND_LOCATION.
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUND_LOCATION);
                } else {
                    finish();
                }
            });
        } else {
            // Only this branch leaves through the normal back behaviour.
            super.onBackPressed();
        }
    }

    /**
     * The detector service waits for these events to register its location updates or to show its
     * overlay.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked; for the location request that is ACCESS_FINE_LOCATION,
        // the first of the two permissions asked for. A denial, or an empty array from a cancelled
        // request, offers the app's details page in system settings for either request code.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Dialogs.showNeedPermissionDialog(this, (dialog, which) -> startActivity(new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))), null);
        } else if (requestCode == REQUEST_LOCATION) {
            // Fine location granted: the service can now register its location updates.
            EventBus.getDefault().post(new FineLocation(true));
        } else {
            // Any other granted request code is taken as the background location request.
            EventBus.getDefault().post(new BackgroundPermission(true));
        }
    }

    private boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows an explanation dialog first. Only its positive button triggers the system request,
     * which asks for fine and coarse location together under REQUEST_LOCATION.
     */
    private void requestLocationPermission() {
        Dialogs.showNeedPermissionDialogWithMessage(this, Manifest.permission.ACCESS_FINE_LOCATION, REQUEST_LOCATION,
                (dialog, which) -> ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION), null);
    }

    /**
     * The user agreement first; once it is accepted, the partners' terms, the location permission
     * and the offer of a tour.
     */
    private void firstRunPrompts() {
        if (!AppPreferences.isUserAgreementShowed(this)) {
            // The dialog cannot be cancelled, so OK is the only way on. OK records acceptance and
            // re-enters this method, which then passes the check and continues.
            new AlertDialog.Builder(this)
                    .setIcon(R.drawable.ic_warning)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.user_agreement_text)
                    .setCancelable(false)
                    .setPositiveButton(R.string.button_ok, (dialog, which) -> {
                        AppPreferences.setUserAgreementShowed(this, true);
                        firstRunPrompts();
                    })
                    .show();
            // Nothing else in the first-run chain happens until the agreement is accepted.
            return;
        }
        PartnersUtils.partnersUIFlow(this);
        if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestLocationPermission();
        }
        // Runs as soon as the permission dialog is shown, not after it is answered, so the tour
        // offer can appear together with the permission prompt.
        startShowCase(false);
    }

    /**
     * Stops a running radar. Otherwise it starts the radar only when fine location is granted,
     * asking for the permission instead. While unbound, mBinder is null and the method takes the
     * start path.
     */
    private void toggleRadar() {
        if (mBinder != null && mBinder.isRadarStarted()) {
            SpeedCamDetectorService.stop(this);
        } else if (!isGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
            requestLocationPermission();
        } else {
            SpeedCamDetectorService.start(this);
        }
    }

    /**
     * Full screen applies only while the radar runs.
     */
    private void onRadarStateChanged() {
        // Counted as stopped while the service is unbound.
        boolean started = mBinder != null && mBinder.isRadarStarted();
        mStartStopButton.setText(started ? R.string.menu_stop : R.string.landing_start_radar);
        // The flag is added only when the radar runs and full screen is enabled in settings; any
        // other combination clears it.
        if (started && AppPreferences.isTypeOfSettingsEnabled(this, SettingType.ENABLE_FULL_SCREEN)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /**
     * The rating is sent only when a hazard is shown, but the block is cleared either way, so a
     * second tap finds mHazard null and sends nothing.
     */
    private void rateHazard(Rating rating) {
        if (mHazard != null) {
            ServerRatingPoiService.start(this, mHazard.poi.mId, rating, mHazard.isOnlinePoi);
        }
        clearHazard();
    }

    /**
     * Resets the whole hazard display: the field, the block, the radar's highlight and view, and
     * the service's record of the last hazard.
     */
    private void clearHazard() {
        mHazard = null;
        mHazardBlock.setVisibility(View.GONE);
        mRadarView.setHazard(null);
        mRadarView.reset();
        if (mBinder != null) mBinder.clearLastHazard();
    }

    /**
     * Posts to the UI thread, so billing and service callbacks on other threads can call it.
     */
    private void toast(int resId) {
        runOnUiThread(() -> Toast.makeText(this, resId, Toast.LENGTH_LONG).show());
    }

    private void onAdsDisabled(int resId) {
        toast(resId);
        runOnUiThread(() -> LandingUtils.tryToHideBannerAds(this));
    }

    /**
     * A null package lets any app handle the view intent. When no app can open it, the failure is
     * only logged.
     */
    private void openUri(String uri, String packageName) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(packageName));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app to open " + uri);
        }
    }

    // ---- SpeedCamDetectorService.HazardListener ----

    @Override
    public void onNoGPSPresent() {
        // The snackbar's action opens the system location source settings through PoiUtils'
        // error-handling start.
        runOnUiThread(() -> Snackbar.make(mRadarView, R.string.initial_no_gps, Snackbar.LENGTH_LONG)
                .setAction(R.string.settings, v -> PoiUtils.startActivityWithErrorHandling(this,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PoiUtils.IntentFallbackTarget.GPS2))
                .show());
    }

    @Override
    public void onMonitoringStarted() {
        // Only the button text and window flags change on start; no hazard exists yet.
        runOnUiThread(this::onRadarStateChanged);
    }

    @Override
    public void onMonitoringStopped() {
        // On stop, the hazard display is cleared as well, so a stale hazard does not stay on
        // screen.
        runOnUiThread(() -> {
            onRadarStateChanged();
            clearHazard();
        });
    }

    @Override
    public void onGpsDataComes(GpsReading gpsReading) {
        // Stored for the add form and for Google navigation before the radar is moved.
        mLastGps = gpsReading;
        mRadarView.updateMyLocation(gpsReading);
    }

    @Override
    public void onHazardDistanceChanged(HazardDistance distance) {
        // The third argument is passed as true, as in onHazardDetected, so both distance texts
        // share one format.
        runOnUiThread(() -> mHazardDistance.setText(LocationUtils.getDistanceWithUnits(distance.distanceMeters, this, true)));
    }

    @Override
    public void onHazardDetected(PoiWithDistance poiWithDistance) {
        // A new hazard hides the rating block; onHazardRateBlockVisible shows it again when the
        // service calls it.
        runOnUiThread(() -> {
            mHazard = poiWithDistance;
            mRadarView.setHazard(poiWithDistance);
            ((ImageView) findViewById(R.id.landing_hazard_icon)).setImageBitmap(PoiUtils.getIconForPoi(this, poiWithDistance.poi, true, true));
            mHazardDistance.setText(LocationUtils.getDistanceWithUnits(poiWithDistance.distanceToMeters, this, true));
            findViewById(R.id.landing_rate_block).setVisibility(View.GONE);
            mHazardBlock.setVisibility(View.VISIBLE);
        });
    }

    @Override
    public void onSeemsRadarIsNotStartedPrompt() {
        // The action goes through toggleRadar, so it still asks for location permission when that
        // is missing.
        runOnUiThread(() -> Snackbar.make(mRadarView, R.string.landing_radar_not_started, Snackbar.LENGTH_LONG)
                .setAction(R.string.landing_start_radar, v -> toggleRadar())
                .show());
    }

    @Override
    public void onNearestPoisChanged(List<Poi> poiList, GpsReading gpsReading) {
        mRadarView.setPois(poiList, gpsReading);
    }

    @Override
    public void onLocationCanBeImproved(ResolvableApiException e) {
        try {
            // Shows the system dialog that can fix location settings; if it cannot be started, the
            // error is only logged.
            e.startResolutionForResult(this, REQUEST_LOCATION);
        } catch (Exception error) {
            Log.w(TAG, "onLocationCanBeImproved", error);
        }
    }

    @Override
    public void promptToEnableNativeTTS() {
        // The positive button opens the TTS settings through PoiUtils' error-handling start, and
        // the dialog has no negative action.
        runOnUiThread(() -> Dialogs.showTTSSettingDialog(this, (dialog, which) -> PoiUtils.startActivityWithErrorHandling(
                this, PoiUtils.getTTSSettingsIntent(), PoiUtils.IntentFallbackTarget.TTS_SETTINGS), null));
    }

    @Override
    public void onHazardRateBlockVisible() {
        runOnUiThread(() -> findViewById(R.id.landing_rate_block).setVisibility(View.VISIBLE));
    }

    // ---- LandingUIListener (drawer and POI filter) ----

    @Override
    public void onPoiFilterOpen() {
        // Switches from the settings drawer to the filter drawer instead of showing both.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        mDrawerLayout.openDrawer(GravityCompat.END);
    }

    @Override
    public void onPoiFilterSettingsChanged() {
        // The service re-applies the new filter. While unbound the change is not forwarded.
        if (mBinder != null) mBinder.onPoiFilterSettingsChanged();
    }

    @Override
    public void onSettingsInDrawerChanged(SettingType settingType) {
        // Any drawer setting may be the full-screen one, so the button and window flags are
        // recomputed on every change.
        onRadarStateChanged();
    }

    /**
     * The detector service follows the stored unit by itself.
     */
    @Override
    public void onSpeedUnitChanged() {
        // Redraws right away so the new unit shows without waiting for the next fix.
        mRadarView.invalidateSpeedUnit();
        mRadarView.invalidate();
    }

    // ---- RadarView.PoiListener: details with rate, edit and delete ----

    @Override
    public void onPoiDetailClicked(final Poi poi) {
        // Item order matters: the click handler maps index 0 and 1 to like and dislike, 2 to edit
        // and 3 to delete.
        String[] actions = {getString(R.string.poi_message_like), getString(R.string.poi_message_dislike),
                getString(R.string.landing_edit_poi), getString(R.string.bt_delete_poi)};
        // Kept in mPoiDialog so the radar can close it through onPoiDetailClosed.
        mPoiDialog = new AlertDialog.Builder(this)
                .setIcon(PoiUtils.getIconForPoiTypeValue(poi.mType, false))
                .setTitle(PoiUtils.getPoiTypeStringRes(poi.mType))
                .setItems(actions, (dialog, which) -> {
                    if (which < 2) {
                        // For example, which == 1 sends Rating.DISLIKE for this POI's id, with the
                        // online flag taken from the POI's type.
                        ServerRatingPoiService.start(this, poi.mId, which == 0 ? Rating.LIKE : Rating.DISLIKE, PoiUtils.isOnlinePoiType(poi));
                    } else if (which == 2) {
                        editPoi(poi);
                    } else {
                        deletePoi(poi);
                    }
                })
                .show();
    }

    @Override
    public void onPoiDetailClosed() {
        // Null until the first details dialog has been shown.
        if (mPoiDialog != null) {
            mPoiDialog.dismiss();
        }
    }

    /**
     * The add and edit forms share one layout; each shows its own set of directions.
     */
    private View createPoiForm(Poi poi) {
        // Inflated without a parent because the form is placed into a dialog by showPoiForm.
        View form = getLayoutInflater().inflate(R.layout.landing_poi_form, null);
        Spinner typeSpinner = form.findViewById(R.id.landing_poi_type);
        Spinner speedSpinner = form.findViewById(R.id.landing_speed_limit);
        PoiTypeSpinnerAdapter typeAdapter = new PoiTypeSpinnerAdapter(this);
        SpeedLimitAdapter speedAdapter = new SpeedLimitAdapter(this);
        typeSpinner.setAdapter(typeAdapter);
        speedSpinner.setAdapter(speedAdapter);
        // A null poi means the add form with the add direction controls; otherwise the edit radio
        // group is shown instead.
        form.findViewById(poi == null ? R.id.landing_add_directions : R.id.landing_edit_directions).setVisibility(View.VISIBLE);
        if (poi != null) {
            // Preselects the POI's current type and speed so that an unchanged OK keeps them.
            typeSpinner.setSelection(typeAdapter.getPosition(PoiType.get(poi.mType)));
            speedSpinner.setSelection(speedAdapter.getPositionForSpeedKmh(poi.mSpeedLimit));
            ((RadioGroup) form.findViewById(R.id.landing_edit_directions)).check(poi.mDirType == 2 ? R.id.rb_two_sides : R.id.rb_one_way);
            // Only a PoiDetails carries a lines bit mask; a plain Poi passes null.
            PoiHelper.fillLinesCheckbox(form, poi instanceof PoiDetails ? ((PoiDetails) poi).linesBitMask : null, null);
        }
        return form;
    }

    private PoiType readType(View form) {
        return (PoiType) ((Spinner) form.findViewById(R.id.landing_poi_type)).getSelectedItem();
    }

    /**
     * Negative speed values are clamped to 0 before takeSpeedAsKmH; for example, -1 becomes 0.
     */
    private int readSpeedKmh(View form) {
        SpeedLimit limit = (SpeedLimit) ((Spinner) form.findViewById(R.id.landing_speed_limit)).getSelectedItem();
        return SpeedDisplayUtils.takeSpeedAsKmH(this, Math.max(0, limit.getSpeedValue()));
    }

    private void showPoiForm(int titleRes, View form, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(this)
                .setTitle(titleRes)
                .setView(form)
                .setPositiveButton(R.string.button_ok, onOk)
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Adds at the current location and heading: an online hazard goes straight to the server, any
     * other POI is stored and queued for it.
     */
    private void showAddPoiForm() {
        // Adding needs a fix: with no reading yet, or a reading without a location, the add is
        // refused.
        final Location location = mLastGps == null ? null : mLastGps.location;
        if (location == null) {
            Dialogs.showAlert(this, Dialogs.DialogType.CANT_ADD_POI);
            return;
        }
        final View form = createPoiForm(null);
        showPoiForm(R.string.landing_add_poi, form, (dialog, which) -> {
            PoiType type = readType(form);
            // The dialog has already closed when OK runs, so a missing type only shows a toast and
            // the user must open the form again.
            if (type == PoiType.NO_SELECTED) {
                toast(R.string.landing_choose_poi_type);
                return;
            }
            // a negative id keeps each queued POI apart from the others and from the server's ids
            final Poi poi = PoiHelper.createNewPoiObject(-System.currentTimeMillis(), null,
                    location.getLatitude(), location.getLongitude(), type.getTypeValue(), readSpeedKmh(form),
                    PoiUtils.getDirTypeFromLayout(form.findViewById(R.id.landing_add_directions)),
                    (int) location.getBearing(), null, System.currentTimeMillis(), PoiHelper.createLinesFromView(form));
            // The application context and a copy of mBinder are captured so the worker thread
            // neither holds the activity nor sees mBinder nulled by onStop.
            final Context context = getApplicationContext();
            final SpeedCamDetectorService.LocalBinder binder = mBinder;
            new Thread(() -> {
                // Chosen by the selected type: online hazards go to OnlinePoiController, all other
                // types to ServerPoiManager.
                if (PoiUtils.isOnlinePoiType(type)) {
                    OnlinePoiController.getInstance(context).sendOnlinePoiToServer((PoiDetails) poi);
                } else {
                    ServerPoiManager.INSTANCE.addPoiToServer(context, poi);
                }
                // Re-searches afterward so the new POI appears on the radar.
                if (binder != null) binder.restartFindPoiInRadius();
            }).start();
        });
    }

    private void editPoi(final Poi poi) {
        // Checked before any form opens; without the permission only the refusal dialog shows.
        if (!UserPermissions.canUserEditPois(this)) {
            Dialogs.showCanNotEditPoiDialog(this, null);
            return;
        }
        final View form = createPoiForm(poi);
        showPoiForm(R.string.landing_edit_poi, form, (dialog, which) -> {
            PoiType type = readType(form);
            if (type == PoiType.NO_SELECTED) {
                toast(R.string.landing_choose_poi_type);
                return;
            }
            // Builds the enum constant's name from the old and new kinds; for example, a normal
            // POI changed to an online type gives NORMAL_TO_ONLINE.
            PoiEdit.PoiEditType convertType = PoiEdit.PoiEditType.valueOf((PoiUtils.isOnlinePoiType(poi) ? "ONLINE" : "NORMAL")
                    + "_TO_" + (PoiUtils.isOnlinePoiType(type) ? "ONLINE" : "NORMAL"));
            PoiHelper.DirectionType dirType = PoiUtils.getDirTypeFromEditLayout(form.findViewById(R.id.landing_edit_directions));
            // Position and creation time are kept from the original. Type, speed, direction type,
            // direction adjusted to that type, and lines come from the form, and the edit is
            // attributed to the logged-in user.
            final PoiEdit poiEdit = new PoiEdit(convertType, poi.mId, type.getTypeValue(), poi.mLat, poi.mLon, readSpeedKmh(form),
                    PoiHelper.createNativeDirType(dirType), PoiHelper.adjustDirectionByDirType(poi.mDirection, dirType),
                    BitMaskConverter.convertLinesToBitMask(PoiHelper.createLinesFromView(form)),
                    poi.creatingTS, UserPermissions.getLoggedUser(this).firebaseId);
            final Context context = getApplicationContext();
            final SpeedCamDetectorService.LocalBinder binder = mBinder;
            // Applied to the local database first, then handed to ServerPoiManager, then the radar
            // is refreshed, all off the UI thread.
            new Thread(() -> {
                PoiDatabaseHelper.editPOI(context, poiEdit);
                ServerPoiManager.INSTANCE.editPoiOnServerAddToPending(context, poiEdit);
                if (binder != null) binder.restartFindPoiInRadius();
            }).start();
        });
    }

    /**
     * The user's own POI that the server has not numbered yet is deleted locally by its local id.
     */
    private void deletePoi(final Poi poi) {
        // The user's own POIs can always be deleted; any other POI needs the delete permission.
        if (!poi.isMineOwnPoi() && !UserPermissions.canUserDeletePois(this)) {
            Dialogs.showCanNotDeletePoiDialog(this, null);
            return;
        }
        Dialogs.showConfirmPoiDeletingDialog(this, (dialog, which) -> {
            if (poi.isMineOwnPoi()) {
                // The choice between local id and server id is made again when the user confirms.
                DeletePoiService.startDeleteLocal(this, poi.getLocalId());
            } else {
                DeletePoiService.start(this, poi.mId, PoiUtils.isOnlinePoiType(poi), null);
            }
        }, null);
    }

    // ---- called by LandingUtils (options menu) and ShowcaseManager ----

    public void showSettings() {
        SettingsActivity.start(this);
    }

    /**
     * Without force the tour is only offered, and only until it has been seen once.
     */
    public void startShowCase(boolean force) {
        if (force) {
            ShowcaseManager.INSTANCE.configure(0xdd000000, 0xffffffff);
            // Each item's end action drives doShowCaseAction: after the add button the left drawer
            // opens, then the right drawer, which is hidden before the radar step, and the last
            // step records the tour as seen.
            ShowcaseManager.INSTANCE.startFullShowCase(this, new ShowcaseItem[]{
                    new ShowcaseItem(mStartStopButton, R.string.landing_showcase_start, R.string.landing_showcase_dismiss, null),
                    new ShowcaseItem(findViewById(R.id.landing_add_poi), R.string.landing_showcase_add, R.string.landing_showcase_dismiss, ShowcaseEndAction.OPEN_DRAWER_LEFT),
                    new ShowcaseItem(findViewById(R.id.landing_left_drawer), R.string.landing_showcase_settings, R.string.landing_showcase_dismiss, 500, ShowcaseEndAction.OPEN_DRAWER_RIGHT),
                    new ShowcaseItem(findViewById(R.id.landing_right_drawer), R.string.landing_showcase_filter, R.string.landing_showcase_dismiss, 500, ShowcaseEndAction.HIDE_DRAWER_RIGHT),
                    new ShowcaseItem(mRadarView, R.string.landing_showcase_radar, R.string.landing_showcase_dismiss, 500, ShowcaseEndAction.ON_SHOWCASE_FINISHED)});
        } else if (!AppPreferences.isShowCaseShowed(this)) {
            // Accepting runs the forced tour; declining marks it as seen so it is never offered
            // again.
            Dialogs.showPromptDialogAboutShowCase(this, (dialog, which) -> startShowCase(true),
                    (dialog, which) -> AppPreferences.setShowCaseShowed(this, true));
        }
    }

    public void doShowCaseAction(ShowcaseEndAction action) {
        switch (action) {
            case OPEN_DRAWER_LEFT:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            case OPEN_DRAWER_RIGHT:
                // The left drawer is closed before the right one opens, so only one drawer shows.
                mDrawerLayout.closeDrawer(GravityCompat.START);
                mDrawerLayout.openDrawer(GravityCompat.END);
                break;
            case HIDE_DRAWER_RIGHT:
                mDrawerLayout.closeDrawer(GravityCompat.END);
                break;
            case ON_SHOWCASE_FINISHED:
                // Only this action records the tour as seen; leaving partway keeps it offered.
                AppPreferences.setShowCaseShowed(this, true);
                break;
        }
    }

    public void startVideoTutorial() {
        // No package is set, so any app able to view the link may open it.
        openUri(VIDEO_TUTORIAL_URL, null);
    }

    public void showAbout() {
        new AboutDialog(this);
    }

    public void tryToGoToUpdateActivity() {
        // Without a connection, the user is offered the wireless settings instead of the updates
        // screen.
        if (NetworkUtils.haveInternet(this)) {
            UpdatesActivity.start(this);
        } else {
            NetworkUtils.showNoConnectionDialog(this,
                    (dialog, which) -> startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS)), null);
        }
    }

    public void inAppAction() {
        // Each purchase or restore creates a new BillingUtils with the shared listener, so results
        // arrive through mPurchaseListener.
        Dialogs.showBecamePremiumDialog(this,
                (dialog, which) -> new BillingUtils(this, mPurchaseListener).doJob(BillingUtils.JobType.MAKE_PAYMENT));
    }

    public void restoreInApps() {
        new BillingUtils(this, mPurchaseListener).doJob(BillingUtils.JobType.RESTORE_PURCHASES);
    }

    public void activatePromo() {
        // Reads the code from the dialog's own text field when the positive button is pressed.
        Dialogs.showActivatePromoDialog(this, (dialog, which) -> PromoActivationService.start(this,
                ((EditText) ((Dialog) dialog).findViewById(R.id.et_promo)).getText().toString()));
    }

    public void promptToUpdateTTSData() {
        // Launches the voice-data install screen through PoiUtils' error-handling start.
        PoiUtils.startActivityWithErrorHandling(this, PoiUtils.getInstallVoiceDataIntent(), PoiUtils.IntentFallbackTarget.TTS2);
    }

    /**
     * Opens Google Maps where the user is, with the tip that the radar keeps warning in the
     * background.
     */
    public void onGoogleNavigation() {
        // With no fix, the URI falls back to geo:0,0. The tip dialog is shown before Maps is
        // launched, and if Maps is not installed only a log line results.
        Location location = mLastGps == null ? null : mLastGps.location;
        Dialogs.showAlert(this, Dialogs.DialogType.GOOGLE_NAVIGATION_DIALOG);
        openUri(location == null ? "geo:0,0" : "geo:" + location.getLatitude() + "," + location.getLongitude(), GOOGLE_MAPS_PACKAGE);
    }

    public void login() {
        AuthActivity.start(this);
    }
}
