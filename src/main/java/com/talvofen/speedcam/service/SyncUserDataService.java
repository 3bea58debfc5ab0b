/*
 * Pushes the stored user profile to the app's server, together with the signed-in Firebase user's
 * ID token. start puts a SyncMode into the intent. onStartCommand stores it in mMode and, when a
 * Firebase user exists, requests a fresh ID token. The token callback starts a background thread
 * that runs handleSyncUserOnServer. That method may first refresh the settings, time zone and app
 * version fields, then sends the profile and saves the user the server returns. Each path that
 * begins with an intent ends in handleFinish, which broadcasts ACTION_SYNC_FINISHED with a success
 * flag and stops the service.
 */
package com.talvofen.speedcam.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.talvofen.speedcam.nework.AuthConnection;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.PoiUtils;

import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.model.User;

public class SyncUserDataService extends Service {
    private static final String TAG = "SyncUserDataService";

    /**
     * Local broadcast sent by handleFinish whenever a sync ends; it carries
     * EXTRA_RESULT_IS_SUCCESS.
     */
    public static final String ACTION_SYNC_FINISHED = "com.talvofen.speedcam.action.SyncUserDataFinished";
    public static final String EXTRA_RESULT_IS_SUCCESS = "extra_result_is_success";

    public enum SyncMode {
        /**
         * Sync user settings to Speed CAM server + firebase user token
         */
        SYNC_USER_SETTINGS,
        /**
         * Send user firebase token to SpeedCam server (to register or to update only)
         */
        UPDATE_USER
    }

    private static final String EXTRA_MODE = "extra_mode";


    private FirebaseAuth mFireBaseAuth;
    /**
     * Written in onStartCommand and read later when the sync thread runs. A start that arrives
     * before an earlier token callback has fired overwrites it, so that earlier sync runs with the
     * newer mode.
     */
    private SyncMode mMode;




    /**
     * getIdToken(true) forces a token refresh instead of reusing a cached one. A successful task
     * with a null result still proceeds, passing a null token. An unsuccessful task and the
     * failure listener both report failure.
     */
    private void getUserTokenAndHandleThisService(FirebaseUser firebaseUser) {
        Log.d(TAG, "getUserTokenAndHandleThisService");
        firebaseUser.getIdToken(true).addOnCompleteListener((task) -> {
                    Log.d(TAG, "onComplete: user.getToken " + task.isSuccessful());
                    if (task.isSuccessful()) {
                        Log.d(TAG, "onComplete: user.getToken case task.isSuccessful = TRUE");
                        final String idToken = task.getResult() == null ? null : task.getResult().getToken();


                        Log.d(TAG, "onComplete. Starting network calls in new thread...");
                        // Network calls must not run on the main thread
                        new Thread(() -> {
                            Log.d(TAG, "new thread run(). Calling handleSyncUserOnServer()...");
                            handleSyncUserOnServer(idToken, mMode == SyncMode.SYNC_USER_SETTINGS);
                        }).start();



                    } else {
                        Log.d(TAG, "user.getToken case task.isSuccessful = FALSE");
                        handleFinish(false);
                    }
                }
        ).addOnFailureListener((exception) -> {
                    Log.e(TAG, "getUserTokenAndHandleThisService onFailure", exception);
                    handleFinish(false);
                }
        );
    }



    /**
     * Called from the main thread and from the sync thread. stopSelf() with no start id stops the
     * service even if later start requests are still pending.
     */
    private void handleFinish(boolean isSuccess) {
        Log.d(TAG, "handleFinish. Before stopSelf()");
        // send broadcast about finish
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_SYNC_FINISHED)
                .putExtra(EXTRA_RESULT_IS_SUCCESS, isSuccess));
        stopSelf();
    }

    @WorkerThread
    private void handleSyncUserOnServer(@Nullable String firebaseToken, boolean syncUserSettings) {
        Log.d(TAG, "handleSyncUserOnServer updateSettings: " + syncUserSettings);
        User userProfile = AppPreferences.getUserProfile(this);
        boolean success = false;
        if (userProfile != null) {
            Log.d(TAG, "handleSyncUserOnServer userProfile is OK");
            userProfile.setFirebaseToken(firebaseToken);
            // UPDATE_USER, or a null mode, skips this block, so only the token on the stored
            // profile changes before sending.
            if (syncUserSettings) {
                userProfile.setUserSettings(AppPreferences.performUserProfileFromSettings(getApplicationContext()));
                // The raw offset ignores daylight saving. It is sent both in milliseconds and in
                // whole hours, and the hours are truncated: 19800000 ms becomes 5, not 5.5.
                userProfile.timeZoneOffsets(TimeZone.getDefault().getRawOffset(),
                        (int) TimeUnit.HOURS.convert(TimeZone.getDefault().getRawOffset(), TimeUnit.MILLISECONDS));

                userProfile.setAppVer(PoiUtils.getAppVersion(getApplicationContext()));
                Log.d(TAG, "userProfile getAppVer:" + userProfile.appVer);
            }

            AuthConnection authConnection = new AuthConnection();
            // The response, not the locally edited copy, is what gets saved; a null response
            // leaves the stored profile untouched.
            User userFromServer = authConnection.authUser(userProfile, getApplicationContext(), true);
            if (userFromServer != null) {
                Log.d(TAG, "handleSyncUserOnServer: response userFromServer != null. " +
                        "Saving to shared prefs it...");

                AppPreferences.saveUserProfile(getApplicationContext(), userFromServer);

                success = true;
            } else {
                Log.d(TAG, "handleSyncUserOnServer: response userFromServer is null. Exit ");
            }
        } else {
            Log.d(TAG, "handleSyncUserOnServer exit because userProfile is NULL or userProfile.syncUserSettings is FALSE");
        }
        handleFinish(success);
    }


    public static void start(Context context, SyncMode mode) {
        Log.d(TAG, "start");
        Intent intent = new Intent(context, SyncUserDataService.class);
        intent.putExtra(EXTRA_MODE, mode);

        context.startService(intent);
    }

    // On Service started
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        if (intent != null) {

            // getSerializableExtra returns null if no mode was put in; that mode then fails the
            // SYNC_USER_SETTINGS check and behaves like UPDATE_USER.
            mMode = (SyncMode) intent.getSerializableExtra(EXTRA_MODE);
            Log.d(TAG, "onStartCommand mMode: " + mMode);
            mFireBaseAuth = FirebaseAuth.getInstance();

            FirebaseUser firebaseUser = mFireBaseAuth.getCurrentUser();
            if (firebaseUser == null) {
                Log.d(TAG, "onStartCommand: Exit because current firebaseUser is NULL. Stopping service");
                handleFinish(false);
            } else {
                Log.d(TAG, "onStartCommand: firebaseUser is OK");
                getUserTokenAndHandleThisService(firebaseUser);
            }
        } else {
            Log.d(TAG, "onStartCommand intent IS NULL. Exit");
            stopSelf(startId);
        }

        // With START_STICKY the system may restart the service with a null intent. That case has
        // no work to do, so the service stops without a finish broadcast.
        return START_STICKY;
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through startService.
        return null;
    }


}
