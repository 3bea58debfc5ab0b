/*
 * Receives Firebase Cloud Messaging data messages, drops them when the user has turned push
 * notifications off, and otherwise maps the data_type entry to an FcmType. Each message is logged
 * to analytics and then sent to a handler that either posts a notification through
 * NotificationHelper or starts FcmActivity with the payload. A token refresh restarts the initial
 * ads permit job.
 */
package com.talvofen.speedcam.fb;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talvofen.speedcam.util.AnalyticsUtils;
import com.talvofen.speedcam.util.NotificationHelper;

import fcm.FcmType;

import jobs.AdsPermitJobScheduler;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived");

        // Reads the default shared preferences; when the key has never been stored, pushes are
        // allowed.
        boolean allowPushes = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("key_get_push_notifications", true);
        Log.d(TAG, "onMessageReceived allowPushes: " + allowPushes);

        if (allowPushes) {
            handleDataMessage(remoteMessage);
        } else {
            Log.w(TAG, "onMessageReceived allowPushes settings is disabled in settings");
        }
    }

    /**
     * Returns UNKNOWN when the key is missing or empty. Otherwise valueOf must match an enum
     * constant name exactly, including case; any other string, such as lowercase, throws and is
     * caught as UNKNOWN.
     */
    private FcmType getType(Map<String, String> payload) {
        Log.d(TAG, "getType");
        if (payload == null || !payload.containsKey("data_type")) {
            return FcmType.UNKNOWN;
        }

        String strType = payload.get("data_type");

        try {
            if (!TextUtils.isEmpty(strType)) {
                Log.d(TAG, "getType is: " + strType);
                return FcmType.valueOf(strType);
            }
        } catch (Exception e) {
            Log.e(TAG, "getType error", e);
            return FcmType.UNKNOWN;
        }
        return FcmType.UNKNOWN;
    }

    private void handleDataMessage(RemoteMessage remoteMessage) {
        Log.d(TAG, "handleDataMessage remoteMessage.hashCode(): " + remoteMessage.hashCode());
        // A message with no data entries is dropped here before any analytics event is sent.
        Map<String, String> params = remoteMessage.getData();
        if (params == null || params.isEmpty()) {
            Log.d(TAG, "params is NULL or empty. Exit");
            return;
        }
        Log.d(TAG, "size: " + params.size());

        FcmType fcmType = getType(params);
        if (fcmType == null) {
            Log.d(TAG, "handleDataMessage eit because fcmType is NULL");
            return;
        }

        // Sent for every typed message, including UNKNOWN, before the switch; the event name is
        // PUSH_NOTIF followed by an underscore and the type name.
        AnalyticsUtils.sendEvent(getApplicationContext(),
                AnalyticsUtils.PUSH_CATEGORY,
                AnalyticsUtils.AnalyticsEvent.PUSH_NOTIF + "_" + fcmType.name()
        );

        switch (fcmType) {
            case SHOW_INFO_MESSAGE: {
                Log.d(TAG, "handleDataMessage type:  SHOW_INFO_MESSAGE");
                showInfoMessage(params);
                break;
            }
            case RATING_CHANGED: {
                Log.d(TAG, "handleDataMessage type:  RATING_CHANGED");
                handleRatingChanged(params);
                break;
            }
            // All four global top thresholds share one handler, which gets the exact type so the
            // notification can tell them apart.
            case RATED_TO_TOP_50:
            case RATED_TO_TOP_100:
            case RATED_TO_TOP_500:
            case RATED_TO_TOP_1000:
                handleRatedInTop(fcmType, params);
                break;
            // Same grouping for the per-country top thresholds.
            case RATED_TO_COUNTRIES_50_TOP:
            case RATED_TO_COUNTRIES_100_TOP:
            case RATED_TO_COUNTRIES_500_TOP:
            case RATED_TO_COUNTRIES_1000_TOP:
                handleRatedInCountryTop(fcmType, params);
                break;

            case YOUR_POI_PROCESSED:
                handleYourPoiProcessed(params);
                break;
            // Already counted in analytics above; nothing else is done.
            case UNKNOWN: {
                Log.d(TAG, "handleDataMessage type:  UNKNOWN");
                break;
            }
        }
    }

    /**
     * P type has value [YOUR_POI_PROCESSED] indicate that our POI was processed
     * if this has key with [processed_pois_cnt]
     */
    private void handleYourPoiProcessed(Map<String, String> params) {
        // The count is passed on as the raw string from the payload, with no numeric parsing here.
        Log.d(TAG, "handleYourPoiProcessed");
        if (params == null || !params.containsKey("processed_pois_cnt")) {
            Log.d(TAG, "handleYourPoiProcessed skipped because needed params are not found");
            return;
        }
        String processedPoisCnt = params.get("processed_pois_cnt");
        Log.d(TAG, "handleYourPoiProcessed param processedPoisCnt: " + processedPoisCnt);

        NotificationHelper.notifyYourPoisProcessed(getApplicationContext(), processedPoisCnt);
    }

    private void handleRatedInCountryTop(FcmType fcmType, Map<String, String> params) {
        Log.d(TAG, "handleRatedInCountryTop");
        // Only the country code key is checked; when p_rating is absent, get returns null and that
        // null is what reaches NotificationHelper.
        if (params == null || !params.containsKey("country_code_iso_2_letters")) {
            return;
        }

        String countryCode = params.get("country_code_iso_2_letters");
        String newRatingPos = params.get("p_rating");
        Log.d(TAG, "handleRatedInCountryTop countryCode: " + countryCode
                + " fcmType: " + fcmType + ", rating: " + newRatingPos);

        NotificationHelper.notifyRatedInCountryTop(getApplicationContext(), fcmType, countryCode, newRatingPos);
    }

    private void handleRatedInTop(FcmType fcmType, Map<String, String> params) {
        Log.d(TAG, "handleRatedInTop fcmType: " + fcmType);
        String rating;
        // Requires p_rating; messages without it produce no notification.
        if (params == null || !params.containsKey("p_rating")) {
            Log.d(TAG, "handleRatedInTop skipped because needed params are not found");
            return;
        }
        rating = params.get("p_rating");
        Log.d(TAG, "handleRatedInTop param rating: " + rating);

        NotificationHelper.notifyRatedToTop(getApplicationContext(), fcmType, rating);
    }

    private void handleRatingChanged(Map<String, String> params) {
        Log.d(TAG, "handleRatingChanged");
        // Same p_rating requirement as handleRatedInTop; the value is forwarded unparsed.
        if (params == null || !params.containsKey("p_rating")) {
            Log.d(TAG, "handleRatingChanged skipped because needed params are not found");
            return;
        }
        String newRating = params.get("p_rating");
        Log.d(TAG, "handleRatingChanged param newRating: " + newRating);

        NotificationHelper.notifyYourRatingChanged(getApplicationContext(), newRating);
    }

    private void showInfoMessage(Map<String, String> params) {
        Log.d(TAG, "showInfoMessage");
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service context
        // rather than an activity. The foreground flag is always true here, so FcmActivity hides
        // its go-to-app button.
        Intent intent = new Intent(getApplicationContext(), FcmActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(FcmActivity.EXTRA_FROM_FOREGROUND, true);

        // pass every push data entry on to the activity as an extra
        for (Map.Entry<String, String> e : params.entrySet()) {
            Log.d(TAG, "showInfoMessage ket next: " + e.getKey() + ", value: " + e.getValue());
            intent.putExtra(e.getKey(), e.getValue());
        }

        startActivity(intent);
    }

    @Override
    public void onNewToken(String token) {
        // The new token value is not stored here; a refresh only triggers the initial ads permit
        // job with true.
        super.onNewToken(token);
        Log.d(TAG, "Refreshed token");
        AdsPermitJobScheduler.startInitialJob(getApplicationContext(), true);
    }

}
