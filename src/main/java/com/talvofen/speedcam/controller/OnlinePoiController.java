/*
 * Keeps a cache of online hazard POIs near the user and serves it, filtered by the POI types
 * enabled in settings. getOnlinePois returns the cache at once. It starts a background server
 * request only when no request is running and the user has moved at least 17 km, 5 minutes have
 * passed, or there has been no request yet. The request thread replaces the cache and records when
 * and where it asked. Every access to the synchronizedList locks on that list.
 * sendOnlinePoiToServer and resetCache clear the recorded time and place, so the next
 * getOnlinePois call asks the server again.
 */
package com.talvofen.speedcam.controller;

import android.content.Context;
import android.util.Log;

import app.model.PoiDetails;

import com.talvofen.speedcam.nework.OnlinePoiConnection;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.LocationUtils;
import com.talvofen.speedcam.util.PoiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import settings.SettingType;

import util.Pair;

public class OnlinePoiController {
    private static final String TAG = "OnlinePoiController";

    /**
     * 17000 m, that is 17 km from the point of the last request.
     */
    private static final float MIN_DISTANCE_TO_TRIG_NEW_REQUEST_TO_SERVER_METERS = 17000f;
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long REQUEST_ONLINE_POI_LIMIT_MS = 5 * 60 * 1000l;  // 5 min

    private static OnlinePoiController sInstance;

    /**
     * Both fields are written by the request thread. A zero time or a null position forces a new
     * request.
     */
    private long mLastRequestToServerTime;
    private Pair<Double, Double> mLastLatLng;
    private List<PoiDetails> mListOnlinePoi = Collections.synchronizedList(new ArrayList<PoiDetails>());

    private Context mAppContext;

    public OnlinePoiController(Context context) {
        this.mAppContext = context;
    }

    /**
     * Builds a new list holding each cached POI whose type is in the enabled types. For example,
     * with types [1, 3] and POIs of types 1, 2 and 3, it returns two POIs. A type listed twice
     * adds a matching POI twice.
     */
    private List<PoiDetails> getFilteredOnlinePois() {
        synchronized (mListOnlinePoi) {
            final Integer[] availableTypes = PoiUtils.getAllowedOnlinePoiTypesFromSettings(mAppContext);
            if(availableTypes.length != 0) {
                List<PoiDetails> result = new ArrayList<>();
                for(PoiDetails poiDetails : mListOnlinePoi) {
                    for(Integer type : availableTypes) {
                        if(poiDetails.mType == type) {
                            result.add(poiDetails);
                        }
                    }
                }
                Log.d(TAG, "getFilteredOnlinePois result.size:" + result.size());
                return result;
            } else {
                Log.d(TAG, "getFilteredOnlinePois ALL ONLINE POIS ARE DISABLED");
                return new ArrayList<>();
            }
        }
    }

    /**
     * Creates the instance lazily. Each later call replaces the stored context with the caller's
     * context.
     */
    public static OnlinePoiController getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new OnlinePoiController(context);
        } else {
            sInstance.mAppContext = context; // update context
        }

        return sInstance;
    }

    /**
     * Linear search of the cache by id; it returns null when no POI has that id or the cache is
     * empty.
     */
    public PoiDetails findOnlinePoiById(long id) {
        Log.d(TAG, "findOnlinePoiById id: " + id);
        if(mListOnlinePoi != null && !mListOnlinePoi.isEmpty()) {
            synchronized (mListOnlinePoi) {
                for(PoiDetails poi : mListOnlinePoi) {
                    if(poi.mId == id) {
                        Log.d(TAG, "findOnlinePoiById id: " + id + " FOUND!");
                        return poi;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Volatile so that the reset done by the request thread is seen by the threads that call
     * getOnlinePois.
     */
    volatile boolean onlineRequestThreadWorking = false;
    /**
     * Synchronized, so the flag check and the flag set cannot interleave between callers. The
     * result never waits for the thread, so fresh server data appears only on a later call. A
     * first call with an empty cache returns an empty list.
     */
    public synchronized List<PoiDetails> getOnlinePois(final double lat, final double lon) {
        final boolean onlinePoiEnabled = AppPreferences.isTypeOfSettingsEnabled(mAppContext, SettingType.ONLINE_HAZARDS);
        Log.d(TAG, "getOnlinePois onlinePoiEnabled:" + onlinePoiEnabled + " onlineRequestThreadWorking: " + (onlineRequestThreadWorking));
        if(onlinePoiEnabled) {
            // if last request to server was not so long or distance did not change so much - return previosly received data from server
            if(!onlineRequestThreadWorking && (mLastLatLng == null ||
                    !(LocationUtils.getDistanceBetweenMeters(lat, lon,
                            mLastLatLng.first, mLastLatLng.second)
                            < MIN_DISTANCE_TO_TRIG_NEW_REQUEST_TO_SERVER_METERS)
                            ||   mLastRequestToServerTime <= (System.currentTimeMillis() - REQUEST_ONLINE_POI_LIMIT_MS)
            )) {
                // set before the thread starts, so a second call meanwhile does not start another
                onlineRequestThreadWorking = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "getOnlinePois thread run()");
                        OnlinePoiConnection connection = new OnlinePoiConnection();
                        List<PoiDetails> res = connection.getOnlinePois(mAppContext, lat, lon);
                        Log.d(TAG, "getOnlinePois result from server size:" + (res == null ? "null" : res.size()));
                        // The time and position are recorded even when res is null. A failed
                        // request is therefore not retried until the user moves 17 km or 5 minutes
                        // pass.
                        mLastRequestToServerTime = System.currentTimeMillis();
                        mLastLatLng = new Pair<>(lat, lon);
                        // A null result keeps the previous cache instead of emptying it.
                        if(res != null) {
                            synchronized (mListOnlinePoi) {
                                mListOnlinePoi.clear();
                                mListOnlinePoi.addAll(res);
                            }
                        }
                        onlineRequestThreadWorking = false;
                    }
                }).start();

                return getFilteredOnlinePois();
            } else {
                Log.d(TAG, "getOnlinePois case from cache");
                return getFilteredOnlinePois();
            }
        } else {
            return new ArrayList<>();
        }
    }


    /**
     * Removes only the first POI with the given id and then stops iterating.
     */
    public void removeFromCache(long id) {
        boolean removeResult = false;
        synchronized (mListOnlinePoi) {
            Iterator<PoiDetails> iterator = mListOnlinePoi.iterator();
            while (iterator.hasNext()) {
                PoiDetails details = iterator.next();
                if(details.mId == id) {
                    iterator.remove();
                    removeResult = true;
                    break;
                }
            }
        }
        Log.d(TAG, removeResult ? "removeFromCache removeResult: TRUE" : "removeFromCache NOTHING TO REMOVE :(");
    }

    /**
     * The zero time and null position make the next getOnlinePois request right away. Clearing the
     * flag lets that request start even while an earlier thread is still running.
     */
    public void resetCache() {
        Log.d(TAG, "resetCache");
        mLastLatLng = null;
        mLastRequestToServerTime = 0;
        mListOnlinePoi.clear();
        onlineRequestThreadWorking = false;
    }

    // returns true if success or false if failed
    public boolean sendOnlinePoiToServer(PoiDetails poiDetails) {
        Log.d(TAG, "sendOnlinePoiToServer");
        // The upload runs on the calling thread; this method starts no thread of its own.
        OnlinePoiConnection connection = new OnlinePoiConnection();
        boolean res = connection.addOnlinePoiToServer(poiDetails, mAppContext);
        Log.d(TAG, "sendOnlinePoiToServer result:" + res);
        if(res) {
            // On success the cache is reset, so the next getOnlinePois call asks the server
            // instead of reusing old data.
            resetCache();
        }
        return res;
    }
}
