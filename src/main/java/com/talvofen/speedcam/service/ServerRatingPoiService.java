/*
 * Records a user's like or dislike of a point of interest. start packs the id, the rating's
 * integer value and an online flag into an intent, and onHandleIntent unpacks them on the
 * IntentService worker thread. Each rating is first written to the local rating history with the
 * current time and then routed by the flag. An online POI is rated directly over the network and
 * removed from the online POI cache. Any other POI is queued as a pending rating for the server.
 * Both branches log an analytics event in which value 1 counts as a like.
 */
package com.talvofen.speedcam.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talvofen.speedcam.controller.OnlinePoiController;
import com.talvofen.speedcam.controller.ServerPoiManager;
import com.talvofen.speedcam.entity.Rating;
import com.talvofen.speedcam.nework.OnlinePoiConnection;
import com.talvofen.speedcam.provider.PoiDatabaseHelper;
import com.talvofen.speedcam.util.AnalyticsUtils;

import app.model.OnlinePoiRating;

/**
 * Lint is suppressed because TAG is longer than the 23 characters lint accepts for log tags.
 */
@SuppressLint("LongLogTag")
public class ServerRatingPoiService extends IntentService {

    private static final String TAG = "XXX_ServerRatingPoiService";

    private static final String EXTRA_POI_ID = "EXTRA_POI_ID";
    private static final String EXTRA_RATING = "EXTRA_RATING";
    private static final String EXTRA_IS_ONLINE_POI = "EXTRA_IS_ONLINE_POI";

    /**
     * Only the rating's integer value travels in the intent, so rating must be non-null here;
     * onHandleIntent reads it back with getInt.
     */
    public static void start(Context context, long poiId, Rating rating, boolean isOnlinePoi) {
        context.startService(
                new Intent(context, ServerRatingPoiService.class)
                        .putExtra(EXTRA_POI_ID, poiId)
                        .putExtra(EXTRA_RATING, rating.getRatingValue())
                        .putExtra(EXTRA_IS_ONLINE_POI, isOnlinePoi)
        );
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    public ServerRatingPoiService() {
        super("ServerPoiService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The id and rating are read without explicit defaults, so a missing key yields 0 for
        // either; the online flag defaults to false.
        long poiID = intent.getExtras().getLong(EXTRA_POI_ID);
        int ratingValue = intent.getExtras().getInt(EXTRA_RATING);
        boolean isOnlinePoi = intent.getExtras().getBoolean(EXTRA_IS_ONLINE_POI, false);

        Log.d(TAG, "onHandleIntent poiId:" + poiID
                + ", ratingValue:" + ratingValue
                + ", isOnlinePoi:" + isOnlinePoi);

        // save to local DB
        PoiDatabaseHelper.addToRatingHistory(getApplicationContext(),
                poiID,
                isOnlinePoi,
                ratingValue,
                System.currentTimeMillis());
        // The history row is already written at this point, so it remains even if the network call
        // or the queueing below fails.
        if (isOnlinePoi) {
            Log.d(TAG, "onHandleIntent case online poi");
            OnlinePoiConnection onlinePoiConnection = new OnlinePoiConnection();

            // The call blocks this worker thread; the cache entry for poiID is removed only after
            // the call returns.
            onlinePoiConnection.rateOnlinePoi(new OnlinePoiRating(poiID, ratingValue), getApplicationContext());

            // remove from cache
            OnlinePoiController.getInstance(getApplicationContext())
                    .removeFromCache(poiID);
            // A value of 1 maps to the liked event; 0 or any other value maps to disliked.
            AnalyticsUtils.sendEvent(getApplicationContext(),
                    "poi_category",
                    ratingValue == 1 ? AnalyticsUtils.AnalyticsEvent.ONLINE_POI_LIKED :
                            AnalyticsUtils.AnalyticsEvent.ONLINE_POI_DISLIKED);
        } else {
            Log.d(TAG, "onHandleIntent case NON online poi");
            // A failure while queueing is logged and swallowed, and the analytics event is then
            // skipped; the local history row stays.
            try {
                ServerPoiManager.INSTANCE.addPoiRatingPendingToServer(getApplicationContext(),
                        poiID, ratingValue);
                AnalyticsUtils.sendEvent(getApplicationContext(),
                        "poi_category",
                        ratingValue == 1 ? AnalyticsUtils.AnalyticsEvent.POI_LIKED :
                                AnalyticsUtils.AnalyticsEvent.POI_DISLIKED);
            } catch (Exception e) {
                Log.e(TAG, "sendPoisRating error:", e);
            }
        }


    }


}
