/*
 * Follows the device location through the fused location client, keeps a list of nearby points of
 * interest and alerts the driver when one is detected ahead, as a service that is both started and
 * bound. Location fixes update mMyLastLocation, which is read by two single-thread scheduled
 * executors: one reloads POIs within 3 km from the local database and an online controller every
 * 45 seconds, and the other checks that list every 2 seconds while monitoring is started. A
 * detection is written to history and may blink the flashlight, vibrate, beep and speak through a
 * text-to-speech handler thread. It is passed to a bound HazardListener, or shown in a draggable
 * system overlay that appears after the UI unbinds. Later fixes track the distance to that hazard
 * until it stops shrinking, and then rating is offered. Start and stop arrive as intents carrying
 * a launch type, and the UI reaches the running instance through LocalBinder.
 */
package com.talvofen.speedcam.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.talvofen.speedcam.LandingActivity;
import com.talvofen.speedcam.controller.OnlinePoiController;
import com.talvofen.speedcam.entity.GpsReading;
import com.talvofen.speedcam.entity.PoiWithDistance;
import com.talvofen.speedcam.entity.Rating;
import com.talvofen.speedcam.entity.SpeedUnit;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.provider.PoiDatabaseHelper;
import com.talvofen.speedcam.provider.PoiDataMapper;
import com.talvofen.speedcam.provider.SpeedCamContract;
import com.talvofen.speedcam.util.AnalyticsUtils;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.LocationUtils;
import com.talvofen.speedcam.util.NotificationHelper;
import com.talvofen.speedcam.util.PoiDetector;
import com.talvofen.speedcam.util.PoiUtils;
import com.talvofen.speedcam.util.SpeedDisplayUtils;
import com.talvofen.speedcam.util.ViewAnimations;

import app.model.Poi;
import app.permission.BackgroundPermission;
import app.permission.FineLocation;
import flashlight.FlashLightController;
import settings.SettingType;
import androidx.core.util.Pair;
import hazard.HazardDistance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SpeedCamDetectorService extends Service implements TextToSpeech.OnUtteranceCompletedListener {
    private static final String TAG = "SCService";
    /**
     * Wait of 20 s before the not-started prompt, scheduled once the speed first reaches 10 km/h
     * while monitoring is off.
     */
    private static final long TIME_DELAY_BEFORE_NOTIFY_DID_NOT_STARTED_RADAR_MS = 20000L;
    /**
     * Radius in kilometres passed to the local database query around the last fix.
     */
    private static final int CACHED_RADIUS_KM = 3;
    private static final int NOTIFICATION_ID_START_MONITORING = 544;
    /**
     * A detection within 7 s of the previous announced one is ignored, even when it is a different
     * POI.
     */
    private static final long MIN_ALLOWED_NOTIFY_PERIOD_MS = 7 * 1000;
    private static final long SHOW_WINDOW_OVERLAY_DELAY_MS = 500;
    /**
     * Fixed delay in seconds between detector runs; the first run comes 1 s after a start.
     */
    private static final long CHECKING_NEAREST_POI_PERIOD_SEC = 2L;
    /**
     * Also sets the initial delay of zero, so each restart reloads POIs at once.
     */
    private static final long FILTERED_PERIOD_SEC = 45L; // request every 45 seconds near POIs

    /**
     * Intent extra holding TYPE_START or TYPE_STOP, read by onStartCommand.
     */
    private static final String EXTRA_LAUNCH_TYPE = "launchtype";

    /**
     * When extras exist but lack this key, getInt yields 0, which matches neither case, so such an
     * intent changes nothing.
     */
    private static final int TYPE_START = 1;
    private static final int TYPE_STOP = 2;
    /**
     * Assigned only in enableLocationListener after fine location is granted, so it stays null
     * without that permission.
     */
    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Callbacks come from several threads: location and timer events from the main looper,
     * detections from the detector executor, POI lists from the reload executor, and the TTS
     * prompt from the speech thread.
     */
    public interface HazardListener {
        void onNoGPSPresent();
        void onMonitoringStarted();
        void onGpsDataComes(GpsReading gpsReading);
        void onHazardDistanceChanged(HazardDistance distance);
        void onHazardDetected(PoiWithDistance poiWithDistance);
        void onMonitoringStopped();
        void onSeemsRadarIsNotStartedPrompt();
        void onNearestPoisChanged(List<Poi> poiList, GpsReading gpsReading);
        void onLocationCanBeImproved(ResolvableApiException e);
        void promptToEnableNativeTTS();
        void onHazardRateBlockVisible();
    }

    /**
     * After rating is offered in the overlay, the alert block is hidden after 10 s.
     */
    private static final long CLEAR_ALERT_INFO_TIMEOUT_MS = 10 * 1000;
    /**
     * Preference keys for the overlay position, written on touch release and read when the overlay
     * is built.
     */
    private static final String OVERLAY_WINDOW_X_POS = "ovellay_window_x_pos";
    private static final String OVERLAY_WINDOW_Y_POS = "ovellay_window_y_pos";
    /**
     * True while a UI is bound; onUnbind clears it, so the overlay may appear.
     */
    private boolean isBounded;
    private AudioManager mAudioManager;
    private WindowManager.LayoutParams mWindowsLP;
    /**
     * Latest fix, or null before the first fix or last-known location arrives; both executors read
     * it without a lock.
     */
    private Location mMyLastLocation;
    /**
     * Only one listener is held; registering a new one replaces the old one.
     */
    private HazardListener mHazardListener;
    /**
     * Cleared and refilled by the reload task, while detection and distance tracking hold its
     * monitor as they read it.
     */
    private List<Poi> mNearestPois = Collections.synchronizedList(new ArrayList<Poi>());
    /**
     * Server ids already announced in this monitoring session; each TYPE_START clears them, so a
     * POI is announced at most once per session.
     */
    private Set<Long> mRecentDetectedPoisId = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Same as the id set, but keyed by local id, for the user's own POIs.
     */
    private Set<String> mRecentDetectedPoisMyId = Collections.synchronizedSet(new HashSet<String>());
    /**
     * first is the wall-clock time in ms of the detection and second is the hazard; both replay to
     * a new listener and distance tracking read it.
     */
    private Pair<Long, PoiWithDistance> mLastHazardPair;
    /**
     * Detector executor, replaced on every TYPE_START and shut down on TYPE_STOP.
     */
    private ScheduledExecutorService mCameraDetectorService;
    /**
     * POI reload executor, replaced on each restart.
     */
    private ScheduledExecutorService mFindPoiInRadiusService;
    /**
     * Passed to PoiDetector.detect; the preference listener keeps it current.
     */
    private boolean mCityMode;
    /**
     * Starts at 0, so the first detection always passes the 7 s gate.
     */
    private long mLastNotifyTimeMs;
    /**
     * Distance at the previous fix to the current hazard; it is null right after a detection, so
     * the next fix cannot count as having passed it.
     */
    private Float mPrevDistanceTo;
    /**
     * Non-null only while the overlay view is added to the window manager.
     */
    private View mWinOverlayView;
    private SharedPreferences mSharedPrefs;
    /**
     * Set when the prompt is posted and never cleared in this class, so the prompt is scheduled at
     * most once per service instance.
     */
    private boolean mShowRadarIsNotLaunchedRunnableFlag;
    /**
     * True from TYPE_START until TYPE_STOP.
     */
    private boolean mStarted;
    private SpeedUnit mSpeedUnit = SpeedUnit.METRIC;
    /**
     * Created in onCreate on the main thread, so everything posted to it runs on the main looper.
     */
    private Handler mHandler;
    private Vibrator mVibrator;
    /**
     * Posted with a 500 ms delay from manageOverlayNotification, which removes any pending copy
     * first.
     */
    private Runnable mShowWindowsOverlayNotifyRunnable = () -> {
        Log.d(TAG, "mShowWindowsOverlayNotifyRunnable run()");

        showWindowsOverlayNotif();
    };

    /**
     * Called on the looper passed to requestLocationUpdates.
     */
    private LocationCallback mLocationCallback = new LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            if (locationResult != null) {
                // When a result holds several fixes, only the newest is used.
                handleOnLocationChanged(locationResult.getLastLocation());
            } else {
                Log.w(TAG, " locationResult is null");
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.d(TAG, "onLocationAvailability isLocationAvailable : " + locationAvailability.isLocationAvailable());
        }
    };

    /**
     * Pattern of off and on times in ms: start at once, then three 200 ms pulses with 100 ms gaps;
     * repeat index -1 plays it once.
     */
    long[] mVibratorPattern = new long[]{0, 200, 100, 200, 100, 200, 100};

    /**
     * Stores the fix, updates hazard distance, informs the listener, re-arms the idle timer,
     * refreshes the overlay speed and may schedule the not-started prompt, in that order.
     */
    private void handleOnLocationChanged(Location location) {
        // The POI lookup skips its runs until a fix is known, so the first fix starts one at once.
        boolean firstFix = mMyLastLocation == null;
        mMyLastLocation = location;
        if (firstFix) {
            restartFindPoiInRadiusExecutor();
        }
        GpsReading gpsReading = GpsReading.from(location);

        // the detector resets the passed-hazard tracking while it holds this lock
        synchronized (mNearestPois) {
            tryToUpdateDistance();
        }

        if (mHazardListener != null) {
            mHazardListener.onGpsDataComes(gpsReading);
        }

        // While fixes keep coming, the 7 s idle timer is pushed back; if 7 s pass without a fix,
        // the listener gets a no-data reading.
        if (gpsReading.accuracy != GpsReading.GpsAccuracy.NO_DATA) {
            mHandler.removeCallbacks(mResetSpeedWhenIdleRunnable);
            mHandler.postDelayed(mResetSpeedWhenIdleRunnable, 7000L);
        }

        // The overlay views are changed on the main thread through the handler.
        notifyOverlayBlockSpeed(location);

        // 2.777778 m/s is 10 km/h
        if (mMyLastLocation != null && mMyLastLocation.hasSpeed()
                && mMyLastLocation.getSpeed() >= 2.777778f
                && !mStarted
                && !mShowRadarIsNotLaunchedRunnableFlag) {
            // The flag is set before posting, so later fast fixes do not stack more prompts.
            mShowRadarIsNotLaunchedRunnableFlag = true;
            mHandler.postDelayed(mShowRadarIsNotLaunchedRunnable, TIME_DELAY_BEFORE_NOTIFY_DID_NOT_STARTED_RADAR_MS);
        }
    }

    /**
     * ALERT_WINDOW from the moment the overlay is requested until it is hidden; the overlay
     * distance text only changes in that mode.
     */
    private UiMode mUiMode = UiMode.NORMAL;

    enum UiMode {
        NORMAL,
        ALERT_WINDOW
    }

    /**
     * Runs 7 s after the last fix that carried data, and sends a no-data reading built from that
     * stale location.
     */
    private final Runnable mResetSpeedWhenIdleRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mResetSpeedWhenIdleRunnable run() reset location to NULL");
            if (mHazardListener != null) {
                mHazardListener.onGpsDataComes(GpsReading.noData(mMyLastLocation));
            }
        }
    };

    /**
     * Started in onCreate and quit in onDestroy, which also shuts down its TTS engine.
     */
    private SpeechWorkerThread mySpeechWorkerThread;

    public SpeedCamDetectorService() {

    }

    /**
     * Handles the two launch types: start creates the detector and enters the foreground; stop
     * tears down alerts and the overlay and asks the service to stop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand flags: " + flags);
        int launchType;
        // A null intent, or one with no extras at all, is handled as a stop request.
        if (intent == null || intent.getExtras() == null) {
            Log.e(TAG, "Unexpected error: launchType is NULL");
            launchType = TYPE_STOP;
        } else {
            launchType = intent.getExtras().getInt(EXTRA_LAUNCH_TYPE);
        }

        Log.d(TAG, "onStartCommand launchType: " + launchType);

        switch (launchType) {
            case TYPE_START: {
                Log.d(TAG, "onStartCommand TYPE_START");
                // Emptying both sets lets every POI be announced again in the new session.
                mRecentDetectedPoisId.clear();
                mRecentDetectedPoisMyId.clear();
                mStarted = true;

                // a start while monitoring runs replaces the running detector
                if (mCameraDetectorService != null) {
                    // A start while monitoring is running replaces the running detector.
                    mCameraDetectorService.shutdownNow();
                }
                mCameraDetectorService = Executors.newSingleThreadScheduledExecutor();
                mCameraDetectorService.scheduleWithFixedDelay(mCameraDetectorRunnable, 1, CHECKING_NEAREST_POI_PERIOD_SEC, TimeUnit.SECONDS);

                Notification notification = NotificationHelper.monitoringStartedNotification(getApplicationContext(), getStopUpdateIntent());
                // Entering the foreground here follows the startForegroundService call made by
                // start().
                startForeground(NOTIFICATION_ID_START_MONITORING, notification);
                initVibrator();
                // Monitoring is on now, so a pending not-started prompt is dropped.
                mHandler.removeCallbacks(mShowRadarIsNotLaunchedRunnable);

                if( mHazardListener != null ) {
                    mHazardListener.onMonitoringStarted();
                } else {
                    Log.d(TAG, "onStartCommand mHazardListener is NULL");
                }
                break;
            }
            case TYPE_STOP: {
                Log.d(TAG, "onStartCommand TYPE_STOP");
                stopForeground(true);
                mStarted = false;
                NotificationHelper.removeNotifications(getApplicationContext());
                // Only the detector stops here; location updates and the POI reload keep running
                // until onDestroy.
                if (mCameraDetectorService != null) {
                    mCameraDetectorService.shutdownNow();
                }
                if( mWinOverlayView != null ) {
                    hideWindowsOverlayNotif();
                }
                if( mHazardListener != null ) {
                    mHazardListener.onMonitoringStopped();
                }

                if( mVibrator != null ) {
                    mVibrator.cancel();
                }

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    getFlashLight().stopBlink();
                }

                // The service is destroyed only once no client is still bound, so a bound UI keeps
                // it alive with monitoring off.
                stopSelf();
                break;
            }
        }

        // If the process is killed, the system restarts the service and delivers the last intent
        // again, so a start resumes monitoring.
        return START_REDELIVER_INTENT;
    }

    private LocalBinder mBinder = new LocalBinder();

    /**
     * Binder handed to clients in the same process, so they call these methods directly on the
     * service instance.
     */
    public class LocalBinder extends Binder {

        /**
         * Replaces the listener, pushes the current POI list, replays a hazard detected within the
         * last minute, and reports when GPS is off.
         */
        public void registerListener( HazardListener hazardListener) {
            Log.d(TAG, "registerListener case 1");
            mHazardListener = hazardListener;

            notifyUIOnNearestPoisChanged();

            Log.d(TAG, "registerListener case 2");
            // don't allow show rate overlay more than 1 min from last hazard
            if( mLastHazardPair != null && mLastHazardPair.first > System.currentTimeMillis() - 60 * 1000 ) {
                mHazardListener.onHazardDetected(mLastHazardPair.second);
            }
            Log.d(TAG, "registerListener before requestLocationUpdates");
            isBounded = true;
            // PoiUtils.getGPSStatus returning false triggers the no-GPS prompt on the new
            // listener.
            if( PoiUtils.getGPSStatus(getApplicationContext()) == false ) {
                if( mHazardListener != null ) {
                    mHazardListener.onNoGPSPresent();
                }
            }
        }

        /**
         * Only drops the listener and the bound flag; location updates and both executors keep
         * going.
         */
        public void unregister() {
            Log.d(TAG, "unregister");
            mHazardListener = null;

            if(!mStarted) {
                Log.d(TAG, "unregister case before removeLocationUpdates...");
            } else {
                Log.d(TAG, "unregister case service is running...");
            }
            isBounded = false;
        }

        /**
         * Reloads POIs at once and then every 45 s.
         */
        public void restartFindPoiInRadius() {
            Log.d(TAG, "restartFindPoiInRadius");
            restartFindPoiInRadiusExecutor();
        }

        /**
         * Restarts the reload so new filter settings apply at once.
         */
        public void onPoiFilterSettingsChanged() {
            Log.d(TAG, "onPoiFilterSettingsChanged");
            restartFindPoiInRadiusExecutor();
        }

        /**
         * With the pair cleared, detectedPoiExists is false, so distance tracking and replay stop.
         */
        public void clearLastHazard() {
            Log.d(TAG, "clearLastHazard");
            mLastHazardPair = null;
        }

        public boolean isRadarStarted() {
            return mStarted;
        }

        /**
         * Plays only if the speech thread is running; the beep player is built on the caller's
         * thread.
         */
        public void tryToPlayBeep() {
            Log.d(TAG, "tryToPlayBeep");
            if (mySpeechWorkerThread != null && mySpeechWorkerThread.isAlive()) {
                mySpeechWorkerThread.playNotificationBeep(getApplicationContext());
            }
        }

        public void manageOverlayWin() {
            manageOverlay();
        }
    }


    /**
     * Carries no launch type, so onStartCommand would treat it as a stop request.
     */
    public static Intent makeIntent(Context context) {
        return new Intent(context, SpeedCamDetectorService.class);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    public static Intent makeIntent(Context context, int launchType) {
        Intent intent = makeIntent(context);
        intent.putExtra(EXTRA_LAUNCH_TYPE, launchType);
        return intent;
    }

    /**
     * Action for the monitoring notification that sends TYPE_STOP back to this service.
     */
    private PendingIntent getStopUpdateIntent() {
        return PendingIntent.getService(this, NotificationHelper.STOP_MONITORING_REQUEST_CODE, makeIntent(getApplicationContext(), TYPE_STOP), PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * ContextCompat picks startForegroundService on Android O and newer and startService before
     * that.
     */
    public static void start(Context context) {
        Log.d(TAG, "start case for android O and above");
        ContextCompat.startForegroundService(context, makeIntent(context, TYPE_START));
    }

    /**
     * A plain startService is enough to deliver the stop request.
     */
    public static void stop(Context context) {
        context.startService(makeIntent(context, TYPE_STOP));
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "VVV onBind");
        return mBinder;
    }

    /**
     * Returning true makes the system call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "VVV onUnbind");
        isBounded = false;
        // manage visibility of overlay windows if allowed by settings
        manageOverlayNotification();
        // With no UI bound, the not-started prompt is no longer shown.
        mHandler.removeCallbacks(mShowRadarIsNotLaunchedRunnable);
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "VVV onRebind intent : " + intent.hasExtra("X"));
    }

    /**
     * Registers for EventBus and preference changes, builds the main handler, starts the speech
     * thread, begins location updates and the POI reload, in that order.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        EventBus.getDefault().register(this);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mCityMode = AppPreferences.isTypeOfSettingsEnabled(getApplicationContext(), SettingType.CITY_MODE);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .registerOnSharedPreferenceChangeListener(mOnChangeSharedPrefsListener);

        mHandler = new Handler();
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        mySpeechWorkerThread = new SpeechWorkerThread("SpeedCameraTTS_HandlerThread");
        mySpeechWorkerThread.start();

        mSpeedUnit = AppPreferences.getSpeedUnit(this);

        // Without fine location this returns early; the FineLocation event calls it again once
        // granted.
        enableLocationListener();

        // The first run comes at once but is skipped while no fix is known.
        restartFindPoiInRadiusExecutor();
    }

    /**
     * Requests the last-known location and then continuous high-accuracy updates, provided fine
     * location is granted.
     */
    private void enableLocationListener() {
        Log.d(TAG, "enableLocationListener");
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "enableLocationListener return because no ACCESS_FINE_LOCATION permission granted");
            return;
        }
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        // This callback is asynchronous; when it gives a location, the POI reload restarts around
        // it.
        mFusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    Log.d(TAG, "enableLocationListener mFusedLocationClient.getLastLocation() onSuccess location " + location);
                    if (location != null) {
                        mMyLastLocation = location;
                        restartFindPoiInRadiusExecutor();
                    }
                });

        Log.d(TAG, "enableLocationListener case 1 mMyLastLocation is " + mMyLastLocation);

        // The async lookup has usually not finished yet, so this reading uses the earlier
        // mMyLastLocation, possibly null.
        if( mHazardListener != null ) {
            mHazardListener.onGpsDataComes(GpsReading.from(mMyLastLocation));
        }

        // Asks for fixes every 1000 ms and accepts them as fast as every 500 ms, with high
        // accuracy.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(500);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        requestLocationUpdates(locationRequest);
    }

    /**
     * Merges local POIs within CACHED_RADIUS_KM with online POIs around the same fix into
     * mNearestPois, then informs the listener.
     */
    private final Runnable mFindPoiInRadiusRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mFindPoiInRadiusThread runned...");
            // Runs are skipped until a fix is known; the first fix restarts the task at once.
            if (mMyLastLocation == null) {
                return;
            }
            try {
                List<Poi> nearestPoisFromSqlite = PoiDatabaseHelper.getPoisInRadiusKm(getApplicationContext(), mMyLastLocation.getLatitude(), mMyLastLocation.getLongitude(), CACHED_RADIUS_KM, 0, null, false);
                // The online list is added after the local one, so a POI present in both sources
                // may appear twice.
                List<? extends Poi> nearestPoisFromOnline = OnlinePoiController.getInstance(getApplicationContext()).getOnlinePois(mMyLastLocation.getLatitude(), mMyLastLocation.getLongitude());

                Log.d(TAG, "mFindPoiInRadiusThread >>> | onlinePois size:" + nearestPoisFromOnline.size());

                // The list is emptied before refilling, so nothing from an older fix remains.
                mNearestPois.clear();
                mNearestPois.addAll(nearestPoisFromSqlite);
                if (nearestPoisFromOnline.size() > 0) {
                    mNearestPois.addAll(nearestPoisFromOnline);
                }

                Log.d(TAG, "mFindPoiInRadiusThread total mNearestPois.size:" + mNearestPois.size());
                // The listener receives the shared list itself, not a copy.
                notifyUIOnNearestPoisChanged();
            } catch (Exception e) {
                Log.e(TAG, "mFindPoiInRadiusThread error: ", e);
            }
        }
    };

    /**
     * Fires 20 s after driving speed was first seen; it does nothing if monitoring has started
     * since, and prompts and beeps only when a UI is registered.
     */
    private Runnable mShowRadarIsNotLaunchedRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "mShowRadarIsNotLaunchedRunnable run ");
            if (mStarted) {
                Log.d(TAG, "mShowRadarIsNotLaunchedRunnable run exit");
                return;
            }

            if (mHazardListener != null) {
                Log.d(TAG, "mShowRadarIsNotLaunchedRunnable run case 2");
                mHazardListener.onSeemsRadarIsNotStartedPrompt();
                mySpeechWorkerThread.playNotificationBeep(getApplicationContext());
            }
        }
    };

    /**
     * Passes the live list with a reading of the latest fix.
     */
    private void notifyUIOnNearestPoisChanged() {
        if (mHazardListener != null) {
            mHazardListener.onNearestPoisChanged(mNearestPois, GpsReading.from(mMyLastLocation));
        }
    }

    /**
     * shutdownNow interrupts any reload in progress, and the new executor loads at once and then
     * every 45 s.
     */
    private void restartFindPoiInRadiusExecutor() {
        Log.d(TAG, "restartFindPoiInRadiusExecutor");
        if (mFindPoiInRadiusService != null) {
            Log.d(TAG, "restartFindPoiInRadiusExecutor shutdownNow");
            mFindPoiInRadiusService.shutdownNow();
        }

        mFindPoiInRadiusService = Executors.newSingleThreadScheduledExecutor();
        mFindPoiInRadiusService.scheduleWithFixedDelay(mFindPoiInRadiusRunnable, 0, FILTERED_PERIOD_SEC, TimeUnit.SECONDS);
    }


    /**
     * Stops fix delivery to mLocationCallback; a failure is only printed.
     */
    protected void removeLocationUpdates() {
        Log.d(TAG, "removeLocationUpdates");
        if (mFusedLocationClient != null) {
            Log.d(TAG, "removeLocationUpdates case 2");
            try {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stops the reload executor, location updates, the foreground state, pending handler tasks,
     * preference and EventBus listeners, the speech thread and the flashlight blink.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (mFindPoiInRadiusService != null) {
            mFindPoiInRadiusService.shutdownNow();
        }
        removeLocationUpdates();
        stopForeground(true);
        mHandler.removeCallbacks(mResetSpeedWhenIdleRunnable);
        mHandler.removeCallbacks(mDismissAlertBlockRunnable);
        mHandler.removeCallbacks(mShowRadarIsNotLaunchedRunnable);

        PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .unregisterOnSharedPreferenceChangeListener(mOnChangeSharedPrefsListener);

        // quit shuts down the TTS engine before stopping the looper.
        mySpeechWorkerThread.quit();
        EventBus.getDefault().unregister(this);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FlashLightController.getInstance(this).stopBlink();
        }
        super.onDestroy();
    }

    /**
     * Runs every 2 s while started: asks PoiDetector for a POI ahead, and on a new one logs it,
     * alerts, resets distance tracking and informs the UI or overlay.
     */
    private Runnable mCameraDetectorRunnable = new Runnable() {
        @Override
        public void run() {
            // No fix yet: a throw here would cancel every later run of this executor.
            if (mMyLastLocation == null) {
                return;
            }

            // The monitor is held for the whole check, so distance tracking on location fixes
            // waits until this detection is recorded.
            synchronized (mNearestPois) {
                Poi detectedPoi = PoiDetector.detect(mNearestPois, PoiDetector.toCustomLocation(mMyLastLocation), mCityMode);
                if (detectedPoi == null) {
                    return;
                }
                // Both gates must pass: at least 7 s since the last announcement, and the POI not
                // yet announced this session.
                if (System.currentTimeMillis() - mLastNotifyTimeMs > MIN_ALLOWED_NOTIFY_PERIOD_MS
                        && !isPoiRecentlyDetected(detectedPoi)) {

                    Log.d(TAG, "NEW HAZARD DETECTED!");

                    mLastNotifyTimeMs = System.currentTimeMillis();
                    // Straight-line distance in metres from the last fix to the POI.
                    float distance = mMyLastLocation.distanceTo(
                            LocationUtils.createLocationFromPOI(detectedPoi));

                    // Every announced detection adds a history row with the POI id, distance and
                    // time.
                    getContentResolver().insert(SpeedCamContract.HistoryContract.CONTENT_URI,
                            PoiDataMapper.createContentValuesAddHistoryItem(detectedPoi.mId, distance, System.currentTimeMillis()));

                    // The POI is marked before the alerts, so later runs skip it even if an alert
                    // step fails.
                    markPoiRecentlyDetected(detectedPoi);

                    boolean isDetectedByOnlinePoi = PoiUtils.isOnlinePoiType(detectedPoi);
                    // The flashlight needs API 23 or newer, the setting enabled and a camera flash
                    // on the device.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            && AppPreferences.isTypeOfSettingsEnabled(getApplicationContext(), SettingType.USE_FLASHLIGHT_WHEN_DANGER) ) {
                        Log.d(TAG, "== case when USE_FLASHLIGHT_WHEN_DANGER");
                        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {//to detect if flash exists or not
                            Log.d(TAG, "== case when USE_FLASHLIGHT_WHEN_DANGER and FEATURE_CAMERA_FLASH");
                            getFlashLight().blink();
                        }
                    }

                    // The speak-out setting controls both vibration and the spoken alert.
                    if (AppPreferences.isTypeOfSettingsEnabled(getApplicationContext(), SettingType.SPEAK_OUT_WHEN_DANGER)) {
                        if(mVibrator != null && mVibrator.hasVibrator()) {
                            Log.d(TAG, "== case when vibrate");
                            mVibrator.vibrate(mVibratorPattern, -1);
                        }

                        // Any audio mode other than normal, for example ringing or in a call,
                        // skips the beep and speech but not the vibration.
                        if (!isInCall()) {
                            if (mySpeechWorkerThread != null) {
                                Log.d(TAG, "case mUseTTS isUseDefaultLanguage(): " + mySpeechWorkerThread.isUseDefaultLanguage());
                                // Beep and speech are queued on the speech thread, so this
                                // executor does not wait for them.
                                mySpeechWorkerThread.beepAndSpeak(getApplicationContext(), PoiUtils.performTTSText(getApplicationContext(), detectedPoi, distance, mySpeechWorkerThread.isUseDefaultLanguage()));
                            } else {
                                Log.d(TAG, "case can not speak out because mySpeechWorkerThread is NULL or no TTS supported");
                            }
                        } else {
                            Log.d(TAG, "skipped speach because IN CALL NOW");
                        }
                    }
                    PoiWithDistance poiWithDistance = new PoiWithDistance(detectedPoi, distance, isDetectedByOnlinePoi);
                    // Clearing these starts fresh distance tracking for the new hazard on the next
                    // fix.
                    mPrevDistanceTo = null;
                    passedThroughHazard = false;
                    mLastHazardPair = Pair.create(System.currentTimeMillis(), poiWithDistance);

                    // Without an overlay, only a registered listener is told; otherwise the
                    // detection is just counted as background.
                    if (mWinOverlayView == null) {
                        //foreground
                        if (mHazardListener != null) {
                            mHazardListener.onHazardDetected(poiWithDistance);
                            Log.d(TAG, "detect DETECTED_IN_FOREGROUND");
                            AnalyticsUtils.sendEvent(getApplicationContext(), "poi_category", AnalyticsUtils.AnalyticsEvent.DETECTED_IN_FOREGROUND);
                        } else {
                            //background
                            Log.d(TAG, "detect DETECTED_IN_BACKGROUND");
                            AnalyticsUtils.sendEvent(getApplicationContext(), "poi_category", AnalyticsUtils.AnalyticsEvent.DETECTED_IN_BACKGROUND);
                        }
                    } else {
                        //background with overlay
                        Log.d(TAG, "detect DETECTED_IN_BACKGROUND_OVERLAY");
                        AnalyticsUtils.sendEvent(getApplicationContext(), "poi_category", AnalyticsUtils.AnalyticsEvent.DETECTED_IN_BACKGROUND_OVERLAY);
                    }

                    // Overlay views are changed on the main thread, so filling is posted to the
                    // handler.
                    if (mWinOverlayView != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                fillAlertBlockOnOverlay(detectedPoi, distance);
                            }
                        });
                    }
                }

            }
        }
    };

    /**
     * A POI counts as already detected when its id is in the matching set, or when it has neither
     * a usable local id nor a positive server id, so such a POI is never announced.
     */
    private boolean isPoiRecentlyDetected(Poi detectedPoi) {
        if (detectedPoi == null) {
            return true;
        }
        if( detectedPoi.isMineOwnPoi() && ! TextUtils.isEmpty(detectedPoi.getLocalId()) ) {
            return mRecentDetectedPoisMyId.contains(detectedPoi.getLocalId());
        } else if( detectedPoi.mId > 0 ) {
            return mRecentDetectedPoisId.contains(detectedPoi.mId);
        } else {
            return true;
        }
    }

    /**
     * Records the POI under the same key rule as isPoiRecentlyDetected; a POI with no usable id is
     * not stored.
     */
    private void markPoiRecentlyDetected(Poi detectedPoi) {
        if (detectedPoi == null) {
            return;
        }
        if( detectedPoi.isMineOwnPoi() && ! TextUtils.isEmpty(detectedPoi.getLocalId()) ) {
            mRecentDetectedPoisMyId.add(detectedPoi.getLocalId());
        } else if( detectedPoi.mId > 0 ){
            mRecentDetectedPoisId.add(detectedPoi.mId);
        }
    }

    /**
     * Compares the audio mode against MODE_NORMAL.
     */
    private boolean isInCall() {
        return mAudioManager.getMode() != AudioManager.MODE_NORMAL;
    }

    private final Runnable mDismissAlertBlockRunnable = new Runnable() {
        @Override
        public void run() {
            dismissAlertBlock();
        }
    };

    /**
     * Plays raw resource ids from the queue one after another; run starts the first item and each
     * completion moves on to the next.
     */
    public class BeepPlayerThread extends Thread {

        private final Queue<Integer> mList;
        private MediaPlayer mMediaPlayer;

        private Context mContext;

        public BeepPlayerThread(Context context, Queue<Integer> list) {
            Log.d(TAG, "PlayThread constructor");
            mContext = context;
            mList = list;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setLooping(false);
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "PlayThread mMediaPlayer onCompletion");
                    next();
                }
            });

            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d(TAG, "PlayThread mMediaPlayer setOnPreparedListener onPrepared");
                    try {
                        mMediaPlayer.start();
                    } catch (Exception e) {
                        Log.e(TAG, "mMediaPlayer.start() error ", e);
                    }
                }
            });
        }

        @Override
        public void run() {
            next();
        }

        private void next() {
            Log.d(TAG, "next");
            try {
                // An empty queue stops and releases the player, which then cannot be used again.
                Integer resId = mList.poll();
                if (resId == null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                } else {
                    mMediaPlayer.reset();
                    // Builds an android.resource URI from the package name and the numeric
                    // resource id.
                    mMediaPlayer.setDataSource(mContext,
                            Uri.parse("android.resource://" + getPackageName()
                                    + "/raw/" + resId));


                    // prepare runs synchronously, and the prepared listener then starts playback.
                    mMediaPlayer.prepare();
                }
            } catch (Exception e) {
                Log.e(TAG, "setDataSource error: ", e);
            }
        }
    }


    /**
     * Handler thread that owns the TTS engine; mWorkerHandler is null until onLooperPrepared has
     * run on the new thread.
     */
    public class SpeechWorkerThread extends HandlerThread {
        private Handler mWorkerHandler;

        private TextToSpeech mTextToSpeech;
        private boolean mUseTTS;
        private boolean mDefaultTtsAttempted;
        private boolean useDefaultLanguage;

        public SpeechWorkerThread(String name) {
            super(name);
            Log.d(TAG, "MyWorkerThread constructor");
        }

        /**
         * Posts one task that starts the beep on its own thread and then speaks the text, unless
         * the text is empty.
         */
        public void beepAndSpeak(final Context context, final String ttsText) {
            Log.d(TAG, "beepAndSpeak text: " + ttsText);
            Runnable prepareSpeakRunnable = () -> {
                Log.d(TAG, "beepAndSpeak run");
                playMp3Beep(context);
                if (!TextUtils.isEmpty(ttsText)) {
                    speakWithTTSInternal(ttsText);
                } else {
                    Log.d(TAG, "beepAndSpeak run text is empty. Exit.");
                }
            };

            mWorkerHandler.post(prepareSpeakRunnable);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            Log.d(TAG, "onLooperPrepared");
            prepareHandler();

            // The device's default locale is tried first.
            initTTS(Locale.getDefault());
        }

        /**
         * Shuts down and drops the engine first, so a late init callback sees null and returns.
         */
        @Override
        public boolean quit() {
            Log.d(TAG, "HandlerThread quit()");
            if (mTextToSpeech != null) {
                Log.d(TAG, "MyWorkerThread before mTextToSpeech shutdown");
                mTextToSpeech.shutdown();
                mTextToSpeech = null;
            }
            return super.quit();
        }

        private void prepareHandler() {
            Log.d(TAG, "prepareHandler");

            mWorkerHandler = new Handler(getLooper());
        }

        /**
         * Creates the engine asynchronously; its status reaches handleOnTTSInited with the locale
         * that was tried.
         */
        private void initTTS(final Locale localeForTts) {

            Log.d(TAG, "initTTS for locale:" + localeForTts);

            mTextToSpeech = new TextToSpeech(getApplicationContext(), status -> {
                Log.d(TAG, "onInit status:" + status);
                handleOnTTSInited(status, localeForTts);
            });

        }

        /**
         * Speech is skipped until a supported language has been set; QUEUE_FLUSH drops any
         * utterance still pending.
         */
        private void speakWithTTSInternal(final String text) {
            if (mTextToSpeech == null || !mUseTTS) {
                Log.d(TAG, "speakWithTTSInternal. tts is " + mTextToSpeech + " , mUseTTS : " + mUseTTS);
            } else {
                mTextToSpeech.setSpeechRate(1f);
                Log.d(TAG, "tts get current locale:" + mTextToSpeech.getLanguage());
                HashMap<String, String> map = new HashMap<>();
                // Giving an utterance id makes the engine report completion to
                // onUtteranceCompleted.
                map.put("utteranceId", "1");
                map.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
                mTextToSpeech.speak(text, TextToSpeech.QUEUE_FLUSH, map);
            }
        }

        /**
         * Plays a single beep3x clip on a new player thread.
         */
        private void playMp3Beep(Context context) {
            Log.d(TAG, "playMp3Beep");
            if (context == null) {
                Log.d(TAG, "playMp3Beep context IS NULL");
                return;
            }
            Queue<Integer> queue = new LinkedList<>();
            queue.add(R.raw.beep3x);
            new BeepPlayerThread(context, queue).start();
        }

        /**
         * Turns on speech when the locale is available and otherwise falls back once to English by
         * rebuilding the engine.
         */
        private void handleOnTTSInited(int status, Locale locale) {
            Log.d(TAG, "tts: handleOnTTSInited with status: " + status);

            // A null engine means quit already ran, so nothing is set up.
            if (mTextToSpeech == null) {
                Log.d(TAG, "tts: handleOnTTSInited exit because mTextToSpeech == null");
                return;
            }
            if (status == TextToSpeech.SUCCESS) {
                mTextToSpeech.setOnUtteranceCompletedListener(SpeedCamDetectorService.this);
                Log.d(TAG, "tts:  tts engine has initialized");
                Log.d(TAG, "tts:  tts try to use locale:" + locale.toString());
                int isLangAvailableResult = mTextToSpeech.isLanguageAvailable(locale);
                // LANG_NOT_SUPPORTED and LANG_MISSING_DATA leave mUseTTS false, which leads to the
                // English fallback below.
                switch (isLangAvailableResult) {
                    case TextToSpeech.LANG_NOT_SUPPORTED:
                        Log.d(TAG, "tts: TTS NOT SUPPORTED");
                        break;
                    case TextToSpeech.LANG_MISSING_DATA:
                        Log.d(TAG, "tts: TTS MISSING_DATA");
                        break;
                    case TextToSpeech.LANG_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_AVAILABLE:
                    case TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE:
                        Log.d(TAG, "tts: TTS SUPPORTED localeForTts.getLanguage(): " + locale.getLanguage());
                        mUseTTS = true;
                        try {
                            mTextToSpeech.setLanguage(locale);
                        } catch (Exception e) {
                            if (mHazardListener != null) {
                                mHazardListener.promptToEnableNativeTTS();
                            }
                        }
                        break;
                }

                // Only one retry: if the default locale is unsupported, English is tried; if
                // English also fails, mUseTTS stays false and speech is skipped.
                if ((!mUseTTS) && !mDefaultTtsAttempted) {
                    Log.d(TAG, "tts: TTS. Try to use default TTS EN...");
                    mDefaultTtsAttempted = true;
                    // Set before English is known to work; the detector passes it to
                    // performTTSText when building the text.
                    useDefaultLanguage = true;
                    mTextToSpeech.shutdown();
                    initTTS(Locale.ENGLISH);
                }

            } else {
                Log.w(TAG, "tts: FAILED");
            }
        }

        /**
         * Plays the beep_55 clip on a new player thread, starting from whatever thread called
         * this.
         */
        public void playNotificationBeep(Context context) {
            Log.d(TAG, "playNotificationBeep");
            if (context == null) {
                Log.d(TAG, "playNotificationBeep context IS NULL");
                return;
            }
            Queue<Integer> queue = new LinkedList<>();
            queue.add(R.raw.beep_55);
            new BeepPlayerThread(context, queue).start();
        }

        public boolean isUseDefaultLanguage() {
            return useDefaultLanguage;
        }
    }

    /**
     * Only logs the utterance id.
     */
    @Override
    public void onUtteranceCompleted(String s) {
        Log.d(TAG, "tts: onUtteranceCompleted e: " + s);

    }

    /**
     * Keeps mCityMode and mSpeedUnit current when their preference keys change.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mOnChangeSharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.d(TAG, "onSharedPreferenceChanged key:" + key);
            if (SettingType.CITY_MODE.name().equals(key)) {
                mCityMode = AppPreferences.isTypeOfSettingsEnabled(getApplicationContext(), SettingType.CITY_MODE);
            } else if (key.equals("speed_unit")) {
                mSpeedUnit = AppPreferences.getSpeedUnit(getApplicationContext());
            }
        }
    };

    /**
     * Moves the overlay by drag once the finger has travelled far enough, and saves the position
     * on release.
     */
    private View.OnTouchListener mWinOverlayOnTouchListener = new View.OnTouchListener() {
        public boolean touchConsumedByMove;
        private int recButtonLastX, recButtonLastY;
        public int recButtonFirstX, recButtonFirstY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (mWinOverlayView == null) {
                return false;
            }

            // Totals use the positions from earlier events, before this event updates them.
            int totalDeltaX = recButtonLastX - recButtonFirstX;
            int totalDeltaY = recButtonLastY - recButtonFirstY;

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Records the start point and shrinks the view to 90% as press feedback.
                    recButtonLastX = (int) event.getRawX();
                    recButtonLastY = (int) event.getRawY();
                    recButtonFirstX = recButtonLastX;
                    recButtonFirstY = recButtonLastY;
                    mWinOverlayView.setScaleX(0.9f);
                    mWinOverlayView.setScaleY(0.9f);
                    break;
                case MotionEvent.ACTION_UP:
                    mWinOverlayView.setScaleX(1.0f);
                    mWinOverlayView.setScaleY(1.0f);
                    // The final position is applied and saved, so the next overlay opens at the
                    // same place.
                    getWindowManager().updateViewLayout(mWinOverlayView, mWindowsLP);

                    Log.d(TAG, "save to prefs");
                    mSharedPrefs.edit()
                            .putInt(OVERLAY_WINDOW_X_POS, mWindowsLP.x)
                            .putInt(OVERLAY_WINDOW_Y_POS, mWindowsLP.y)
                            .apply();
                    break;
                case MotionEvent.ACTION_MOVE:
                    int deltaX = ((int) event.getRawX()) - recButtonLastX;
                    int deltaY = ((int) event.getRawY()) - recButtonLastY;
                    recButtonLastX = (int) event.getRawX();
                    recButtonLastY = (int) event.getRawY();

                    // Dragging starts once the total offset from the down point reaches 5 px on
                    // either axis; for example a down at (100,100) and last point (103,106) gives
                    // 6 ≥ 5, so the window moves.
                    if( Math.abs(totalDeltaX) >= 5 || Math.abs(totalDeltaY) >= 5 ) {
                        // Only a one-finger gesture moves the window.
                        if ( event.getPointerCount() == 1) {
                            mWindowsLP.x += deltaX;
                            mWindowsLP.y += deltaY;
                            touchConsumedByMove = true;
                            getWindowManager().updateViewLayout(mWinOverlayView, mWindowsLP);
                        } else {
                            touchConsumedByMove = false;
                        }
                    } else {
                        touchConsumedByMove = false;
                    }
                    break;
                default:
                    break;
            }
            // Returning true once dragging has started keeps the view's own touch handling from
            // treating the gesture as a press.
            return touchConsumedByMove;
        }
    };

    /**
     * Sets NORMAL mode and removes the overlay window if one is attached.
     */
    private void hideWindowsOverlayNotif() {
        Log.d(TAG, "hideWindowsOverlayNotif");
        mUiMode = UiMode.NORMAL;
        if (mWinOverlayView != null) {
            getWindowManager().removeView(mWinOverlayView);
        }
        mWinOverlayView = null;
        mWindowsLP = null;
    }

    /**
     * Reveals the rating buttons only while the overlay is showing in alert mode.
     */
    private void showAlertBlockOnOverlay() {
        Log.d(TAG, "showAlertBlockOnOverlay");
        if (mWinOverlayView != null && mUiMode == UiMode.ALERT_WINDOW) {

            mWinOverlayView.findViewById(R.id.like_disike_block).setVisibility(View.VISIBLE);
            mWinOverlayView.findViewById(R.id.aboveLikeBlockDivider).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the alert block and cancels its pending timed dismissal.
     */
    private void dismissAlertBlock() {
        Log.d(TAG, "dismissAlertBlock");

        if (mWinOverlayView != null) {
            mWinOverlayView.findViewById(R.id.appeared_block).setVisibility(View.GONE);
        }
        mHandler.removeCallbacks(mDismissAlertBlockRunnable);
    }

    /**
     * Rating buttons send a like or dislike for the last hazard; the show button opens
     * LandingActivity.
     */
    private final View.OnClickListener mOverlayBtClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rating_down_bt:
                    Log.d(TAG, " sent command RATING DOWN");
                    ratePoi(Rating.DISLIKE);
                    break;
                case R.id.rating_up_bt:
                    Log.d(TAG, " sent command RATING UP");
                    ratePoi(Rating.LIKE);
                    break;
                case R.id.show:
                    Log.d(TAG, " sent command SHOW LandingActivity");
                    LandingActivity.start(getApplicationContext());
                    break;
            }
        }
    };


    /**
     * Sets alert mode and attaches the overlay window once; if a window already exists, it is kept
     * as is.
     */
    private void showWindowsOverlayNotif() {
        Log.d(TAG, "showWindowsOverlayNotif");

        mUiMode = UiMode.ALERT_WINDOW;

        if (mWinOverlayView != null) {
            return;
        }
        mWindowsLP = new WindowManager.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // The window type set above is replaced per version, with application overlay on Android O
        // and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mWindowsLP.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mWindowsLP.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }
        // With CENTER gravity, x and y are offsets from the screen centre, so the default of 0,0
        // centres the window.
        mWindowsLP.x = mSharedPrefs.getInt(OVERLAY_WINDOW_X_POS, 0);
        mWindowsLP.y = mSharedPrefs.getInt(OVERLAY_WINDOW_Y_POS, 0);
        mWindowsLP.gravity = Gravity.CENTER;
        mWindowsLP.windowAnimations = android.R.style.Animation_Translucent;

        mWinOverlayView = View.inflate(getApplicationContext(), R.layout.system_overlay_window, null);

        View showActivityButton = mWinOverlayView.findViewById(R.id.show);
        ViewAnimations.applyOnTouchAnimation(showActivityButton);

        showActivityButton.setOnClickListener(mOverlayBtClickListener);
        mWinOverlayView.setOnTouchListener(mWinOverlayOnTouchListener);
        getWindowManager().addView(mWinOverlayView, mWindowsLP);
    }

    /**
     * Shows the hazard's limit icon, type icon and distance, and keeps the rating block hidden
     * until the hazard is passed.
     */
    private void fillAlertBlockOnOverlay(final Poi poi, float distance) {
        // Cancels an earlier timed dismissal, so it cannot hide this new alert.
        mHandler.removeCallbacks(mDismissAlertBlockRunnable);

        if (mWinOverlayView == null || mWindowsLP == null) {
            return;
        }
        mWinOverlayView.findViewById(R.id.appeared_block).setVisibility(View.VISIBLE);

        ((ImageView) mWinOverlayView.findViewById(R.id.speed_limit_4_danger)).
                setImageBitmap(SpeedDisplayUtils.getIconForSpeedLimitValue(getApplicationContext(), poi.mSpeedLimit, false));
        ((ImageView) mWinOverlayView.findViewById(R.id.notification_icon)).setImageResource(PoiUtils.getIconForPoiTypeValue(poi.mType, false));
        ((TextView) mWinOverlayView.findViewById(R.id.distance_to_danger)).setText(LocationUtils.getDistanceWithUnits(distance, getApplicationContext(), true));

        mWinOverlayView.findViewById(R.id.like_disike_block).setVisibility(View.GONE);
        mWinOverlayView.findViewById(R.id.aboveLikeBlockDivider).setVisibility(View.GONE);

        Button ratingUpButton = mWinOverlayView.findViewById(R.id.rating_up_bt);
        Button ratingDownButton = mWinOverlayView.findViewById(R.id.rating_down_bt);
        ViewAnimations.applyOnTouchAnimation(ratingUpButton);
        ViewAnimations.applyOnTouchAnimation(ratingDownButton);
        ratingUpButton.setOnClickListener(mOverlayBtClickListener);
        ratingDownButton.setOnClickListener(mOverlayBtClickListener);
    }

    /**
     * Schedules the overlay only when overlay drawing is allowed, no UI is bound, monitoring is
     * on, the setting is enabled and, on Android Q and newer, background location is granted;
     * otherwise it hides the overlay.
     */
    private void manageOverlayNotification() {
        Log.d(TAG, "manageOverlayNotification  isBounded " + isBounded);

        // Without overlay permission on API 23 and newer this returns early and leaves any
        // existing overlay as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(getApplicationContext())) {
            Log.d(TAG, "manageOverlayNotification SYSTEM_ALERT_WINDOW permission is disabled for API >=23");
            return;
        }

        boolean showNotif = !isBounded;
        if (!mStarted) {
            Log.d(TAG, "manageOverlayNotification set showNotif to FALSE because isStarted = FALSE");
            showNotif = false;
        }

        if (!AppPreferences.isTypeOfSettingsEnabled(getApplicationContext(), SettingType.ENABLE_OVERLAY_SCREEN)) {
            Log.d(TAG, "manageOverlayNotification set showNotif to FALSE because this feature DISABLED in settings");
            showNotif = false;
        }

        boolean grantedBeingInBg = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            grantedBeingInBg = ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

            Log.d(TAG, "manageOverlayNotification case ACCESS_BACKGROUND_LOCATION is grantedBeingInBg " + grantedBeingInBg);
        }
        Log.d(TAG, "manageOverlayNotification case 0 showNotif " + showNotif + " and grantedBeingInBg " + grantedBeingInBg);
        // Example: monitoring on and UI unbound, but background location denied on Android Q,
        // hides the overlay.
        if (showNotif && grantedBeingInBg) {
            Log.d(TAG, "manageOverlayNotification case 1");
            mHandler.removeCallbacks(mShowWindowsOverlayNotifyRunnable);
            mHandler.postDelayed(mShowWindowsOverlayNotifyRunnable, SHOW_WINDOW_OVERLAY_DELAY_MS);

        } else {
            Log.d(TAG, "manageOverlayNotification case 2");
            mHandler.removeCallbacks(mShowWindowsOverlayNotifyRunnable);
            hideWindowsOverlayNotif();
        }
    }

    /**
     * Reloads POIs and then re-evaluates whether the overlay should be shown.
     */
    public void manageOverlay() {
        Log.d(TAG, "manageOverlay");
        restartFindPoiInRadiusExecutor();
        manageOverlayNotification();
    }

    /**
     * Delivered on the main thread, so location updates requested here use the main looper.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFineLocationGranted(FineLocation event) {
        Log.d(TAG, "onFineLocationGranted isGranted " + event.getGranted());
        enableLocationListener();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBackgroundPermissionGranted(BackgroundPermission event) {
        Log.d(TAG, "onBackgroundPermissionGranted isGranted " + event.getGranted());
        manageOverlay();
    }

    /**
     * Fixes arrive on the calling thread's looper; mFusedLocationClient must already be set, which
     * enableLocationListener does just before.
     */
    @SuppressLint({"MissingPermission", "RestrictedApi"})
    private void requestLocationUpdates(LocationRequest request) {
        Log.d(TAG, "requestLocationUpdates");
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "requestLocationUpdates exit because no permission ALLOWED");
            return;
        }
        mFusedLocationClient.requestLocationUpdates(request, mLocationCallback, Looper.myLooper());
    }

    /**
     * Tells the listener rating is open and, in alert mode, shows the rating block and hides it
     * after 10 s.
     */
    private void allowToRate() {
        Log.d(TAG, "allowToRate");
        if (mHazardListener != null) {
            mHazardListener.onHazardRateBlockVisible();
        }

        if (mUiMode == UiMode.ALERT_WINDOW) {
            mHandler.postDelayed(mDismissAlertBlockRunnable, CLEAR_ALERT_INFO_TIMEOUT_MS);
            showAlertBlockOnOverlay();
        }
    }

    /**
     * Set once the hazard is passed and cleared on each new detection, so each hazard is rated at
     * most once.
     */
    private boolean passedThroughHazard;

    /**
     * Reports the distance to the last hazard on every fix until it stops decreasing; for example
     * 300, 180, 60 and then 75 m reports 0 at the fourth fix, offers rating and ignores later
     * fixes.
     */
    private void tryToUpdateDistance() {
        if(passedThroughHazard) {
            return;
        }

        if (!detectedPoiExists()) {
            return;
        }

        float distanceToMeters = mMyLastLocation.distanceTo(LocationUtils.createLocationFromPOI(mLastHazardPair.second.poi));

        // the distance stopped decreasing: the hazard has been passed
        if( mPrevDistanceTo != null && distanceToMeters >= mPrevDistanceTo ) {
            Log.d(TAG, "tryToUpdateDistance newDistanceTo >= mPrevDistanceTo");
            mLastHazardPair.second.distanceToMeters = 0;
            allowToRate();
            distanceToMeters = 0;
            passedThroughHazard = true;
            mPrevDistanceTo = distanceToMeters;
        } else {
            mPrevDistanceTo = distanceToMeters;
        }

        notifyDistanceToHazard(distanceToMeters);
    }

    /**
     * True when a hazard with a POI is being tracked.
     */
    private boolean detectedPoiExists() {
        return mLastHazardPair != null && mLastHazardPair.second != null && mLastHazardPair.second.poi != null;
    }

    /**
     * Updates the overlay text in alert mode and reports the distance to the listener with the POI
     * id and its source.
     */
    private void notifyDistanceToHazard(float distance) {
        switch (mUiMode) {

            case ALERT_WINDOW: {
                if (mWinOverlayView != null && mWindowsLP != null) {
                    String distanceFormatted = LocationUtils.getDistanceWithUnits(distance, getApplicationContext(), true);
                    ((TextView) mWinOverlayView.findViewById(R.id.distance_to_danger)).setText(distanceFormatted);
                }
                break;
            }

            case NORMAL:
            default:
                break;
        }

        if (mLastHazardPair != null) {
            HazardDistance hazardDistance = new HazardDistance(mLastHazardPair.second.poi.mId, mLastHazardPair.second.isOnlinePoi, distance);
            if( mHazardListener != null ) {
                mHazardListener.onHazardDistanceChanged(hazardDistance);
            }
        } else {
            Log.w(TAG, "tryToUpdateDistance mLastHazardPair is NULL. Exit");
        }
    }

    /**
     * Sends a rating only for a POI with a positive server id, and hides the alert block either
     * way.
     */
    private void ratePoi( Rating rating ) {
        if(detectedPoiExists() && mLastHazardPair.second.poi.mId > 0 ) {
            ServerRatingPoiService.start(this, mLastHazardPair.second.poi.mId, rating, PoiUtils.isOnlinePoiType(mLastHazardPair.second.poi));
        }
        dismissAlertBlock();
    }

    /**
     * Posted to the main thread, since it changes overlay views; a null location shows a speed of
     * 0.
     */
    private void notifyOverlayBlockSpeed(final Location location) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if( mWinOverlayView == null ) {
                    return;
                }
                TextView tv = mWinOverlayView.findViewById(R.id.speed_value);
                final String[] speedAndUnits = SpeedDisplayUtils.createSpeedAndUnit(location == null? 0 : location.getSpeed(), getApplicationContext());
                tv.setText(speedAndUnits[0] + " " + speedAndUnits[1]);
            }
        });
    }

    /**
     * Flashlight control is used only on API 23 and newer.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private FlashLightController getFlashLight() {
        return FlashLightController.getInstance(getApplicationContext());
    }

    /**
     * Fetched on each TYPE_START; it stays null until the first start, so alerts skip vibration
     * until then.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void initVibrator() {
        mVibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        Log.d(TAG, "initVibrator >>");
    }
}
