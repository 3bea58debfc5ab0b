/*
 * Starts the app's background server calls: device registration with the messaging token, purchase
 * restoring, secure-token fetching and the ads configuration. Each is queued on one shared
 * single-thread executor, so queued jobs run one at a time in the order they were queued. The
 * results and the times of the calls go into AppPreferences, where later jobs read them; for
 * example, the token fetch reads the ads id. startInitialJob queues its send only when the
 * messaging token arrives, so jobs started in the meantime can run before it.
 */
package jobs;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talvofen.speedcam.inapp.BillingUtils;
import com.talvofen.speedcam.keystore.KeystoreCipher;
import com.talvofen.speedcam.nework.AdsPermitConnection;
import com.talvofen.speedcam.nework.RemoteConnection;
import com.talvofen.speedcam.nework.TokenConnection;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.PoiUtils;

import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ads.AdConfig;
import adsrequest.AdsPermitRequest;
import app.model.AppInfo;
import app.model.AuthToken;

/**
 * Runs the app's server jobs one after another on a background thread and stores their results
 * in AppPreferences.
 */
public class AdsPermitJobScheduler {
    private static final String TAG = "AdsPermitJobScheduler";
    private static final String PLATFORM = "Android";
    /**
     * 24 h in ms (86,400,000). An unforced call 23 h after the last successful send is skipped,
     * and one 25 h after it runs.
     */
    private static final long FREQUENCY_DEVICE_TOKEN_MS = 24L * 60 * 60 * 1000;

    /**
     * One worker thread, so jobs from the different start methods wait for each other and never
     * overlap.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * Sends the device id and the messaging token to the server; unless forced (a new token), at
     * most once a day.
     */
    public static void startInitialJob(final Context context, boolean force) {
        Log.d(TAG, "startInitialJob force: " + force);
        // Only a successful send updates the stored time, so after a failed send the next call
        // tries again.
        if (!force && System.currentTimeMillis() - AppPreferences.getLastTimeSendingDeviceToken(context) < FREQUENCY_DEVICE_TOKEN_MS) {
            Log.d(TAG, "startInitialJob Exit. Because FREQUENCY_DEVICE_TOKEN_MS is not reached.");
            return;
        }
        // The token arrives asynchronously, and the server job is only queued from this listener.
        // A failed token task queues nothing and stores nothing.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.d(TAG, "startInitialJob no messaging token");
                return;
            }
            final String fcm = task.getResult();
            // Stored before the send, so it is kept even if the send fails.
            AppPreferences.setFcm(context, fcm);
            sExecutor.execute(() -> {
                // The ads id is created once and reused afterwards. The send reads it back from
                // the preferences, as startTokenFetchingJob does.
                if (TextUtils.isEmpty(AppPreferences.getAdsId(context))) {
                    AppPreferences.setAdsId(context, UUID.randomUUID().toString());
                }
                // TimeZone.getRawOffset gives the zone's UTC offset in ms without daylight saving.
                boolean sent = new RemoteConnection().sendDeviceIdToServer(context,
                        AppPreferences.getAdsId(context), fcm, TimeZone.getDefault().getRawOffset());
                if (sent) {
                    AppPreferences.setLastTimeSendingDeviceToken(context, System.currentTimeMillis());
                }
            });
        });
    }

    /**
     * Restores the in-app purchases, which turns the ads off or on again.
     */
    public static void startInAppCheckJob(final Context context) {
        Log.d(TAG, "startInAppCheckJob");
        // Only the two restore callbacks log; the three purchase callbacks do nothing here.
        sExecutor.execute(() -> new BillingUtils(context, new BillingUtils.PurchaseListener() {
            @Override
            public void onPaidSuccess() {
            }

            @Override
            public void onPaidSuccessAlreadyOwned() {
            }

            @Override
            public void onPaidFailed() {
            }

            @Override
            public void onPurchasingRestoringFinishing(boolean hasAnyPurchase) {
                Log.d(TAG, "startInAppCheckJob hasAnyPurchase: " + hasAnyPurchase);
            }

            @Override
            public void onPurchasingRestoringError() {
                Log.d(TAG, "startInAppCheckJob restoring error");
            }
        }).doJob(BillingUtils.JobType.RESTORE_PURCHASES));
    }

    /**
     * Fetches the secure token that signs the calls and stores it encrypted.
     */
    public static void startTokenFetchingJob(final Context context) {
        Log.d(TAG, "startTokenFetchingJob");
        // The time is stored before the job is queued, so it is set even when the fetch fails or
        // returns no token.
        AppPreferences.setLastTimeSecureTokenAPI(context, System.currentTimeMillis());
        sExecutor.execute(() -> {
            AuthToken authToken = new TokenConnection().perform(new AppInfo(PoiUtils.getAppVersion(context),
                    AppPreferences.getAdsId(context), PLATFORM), context);
            // A null answer or an empty token leaves the token already stored in place.
            if (authToken != null && !TextUtils.isEmpty(authToken.token)) {
                AppPreferences.saveEncodedToken(context, KeystoreCipher.encrypt(context, authToken.token));
            }
        });
    }

    /**
     * Fetches the ads configuration for the country and stores it with the time of the call.
     */
    public static void startAdsPermitJob(final Context context, final String countryCode) {
        Log.d(TAG, "startAdsPermitJob countryCode: " + countryCode);
        sExecutor.execute(() -> {
            AdConfig adConfig = new AdsPermitConnection().performAdsPermit(new AdsPermitRequest(countryCode), context);
            // A failed call keeps the previous config, but the call time below is still stored, so
            // a failure counts as a call.
            if (adConfig != null) {
                AppPreferences.setAdsPermitPrefs(context, adConfig);
            }
            AppPreferences.setLastTimeCallingAdsPermitApi(context, System.currentTimeMillis());
        });
    }
}
