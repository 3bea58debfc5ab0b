/*
 * Queues user changes to speed-camera POIs (new POIs, ratings, deletions and edits) in four
 * pending tables through the content resolver, and pushes each queue to the server with
 * RemoteConnection. Every public entry point inserts one pending row and then flushes the matching
 * queue; checkPending flushes all four. A row leaves its queue only after the server call for it
 * returns true, so failed sends are retried on a later flush. New POIs that lack a country code
 * are geocoded on a background thread first, and the shared id set keeps a flush from starting a
 * second thread for the same row.
 */
package com.talvofen.speedcam.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talvofen.speedcam.nework.RemoteConnection;
import com.talvofen.speedcam.provider.PoiDataMapper;
import com.talvofen.speedcam.provider.SpeedCamContract;
import com.talvofen.speedcam.provider.PoiDatabaseHelper;
import com.talvofen.speedcam.util.PoiUtils;
import com.talvofen.speedcam.util.UserPermissions;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import app.model.Poi;
import app.model.PoiEdit;
import app.model.PoiRating;
import app.model.PoiReport;
import app.model.User;

/**
 * Single enum constant, so every caller shares the same in-flight id set and queue logic.
 */
public enum ServerPoiManager {

    INSTANCE;

    public static final String TAG = "ServerPoiManager";

    /** Pending POIs whose geocode-and-send thread is still running. */
    private final Set<Long> mSendingPoiIds = Collections.synchronizedSet(new HashSet<Long>());

    /**
     * The flush sends every queued rating, not only the one just inserted, so earlier ratings that
     * failed are retried here too.
     */
    public void addPoiRatingPendingToServer(Context context, long poi_id, int rating) {
        ContentValues contentValues = PoiDataMapper.createContentValuesForRatingPoiToServer(poi_id, rating);
        Uri insertedUri = context.getContentResolver().insert(SpeedCamContract.RatingPoiPendingContract.CONTENT_URI,
                contentValues);
        Log.d(TAG, "addPoiRatingPendingToServer insertToDb result " + (insertedUri == null ? " null " : insertedUri.getLastPathSegment()));
        tryToSendPendingRatingPOI(context);
    }

    /**
     * Two writes happen before the flush: the pending row that drives the upload, and a copy in
     * the main POI table stamped with the current time. The POI therefore shows locally even if
     * the upload fails.
     */
    public void addPoiToServer(Context context, Poi poi) {
        Log.d(TAG, "addPoiToServer");
        ContentValues contentValues = PoiDataMapper.createContentValuesForPOIToServer(poi);
        Uri insertedUri = context.getContentResolver().insert(SpeedCamContract.PoiPendingContract.CONTENT_URI, contentValues);
        Log.d(TAG, "addPoiToServer result: " + insertedUri);

        // insert to main pois table
        poi.setUpdateDateTime(System.currentTimeMillis());
        PoiDatabaseHelper.addNewPOIExt(context, poi, true);

        // Runs after both inserts so the new pending row is part of this flush.
        tryToSendPendingPOIs(context);
    }

    /**
     * This method will add deletePOI command to the queue DeletePoiPendingContract.CONTENT_URI
     * if there are some deleting poiReport exist in DB they will be send to server as well
     * @param poi_id long POI id
     * @param is_online_poi whether the POI is an online one
     * @param reason reason for the deletion
     */
    public void deletePoiFromServerAddToPending(Context context, long poi_id, boolean is_online_poi, String reason) {
        // Nothing is queued unless the logged-in user exists, has a firebaseId, is not disabled
        // and has canDeletePois; otherwise the request is only logged and no flush runs.
        Log.d(TAG, "deletePoiFromServerAddToPending");
        User user = UserPermissions.getLoggedUser(context);
        if(user != null && user.firebaseId != null && !user.disabled && (user.canDeletePois)) {
            ContentValues deletePoiData =
                    PoiDataMapper.createContentValuesForDeletePoiPending(poi_id, is_online_poi, user.firebaseId, reason);
            Uri insertedUri =
                    context.getContentResolver().insert(SpeedCamContract.DeletePoiPendingContract.CONTENT_URI, deletePoiData);
            Log.d(TAG, "deletePoiFromServerAddToPending insert result: " + insertedUri);
            // Flushes the whole deletion queue, including requests left over from earlier failed
            // sends.
            tryToSendPendingDeletingPOIs(context);
        } else {
            Log.d(TAG, "deletePoiFromServerAddToPending FALSE because user profile is not present or disabled of has not any right for delete POIs");
        }
    }

    /**
     * This method will add editPOI command to the queue EditedPoiPendingContract.CONTENT_URI
     * if there are some edited POIs exist in DB they will be send to server as well
     */
    public void editPoiOnServerAddToPending(Context context, PoiEdit poiEdit) {
        // Same gate as deletion but on canEditPois; the user's firebaseId is stored with the edit
        // row so it can be sent later without a logged-in user.
        Log.d(TAG, "editPoiOnServerAddToPending");
        User user = UserPermissions.getLoggedUser(context);
        if(user != null && user.firebaseId != null && !user.disabled && (user.canEditPois)) {
            ContentValues editPoiData = PoiDataMapper.createContentValuesForEditingPoiPending(poiEdit, user.firebaseId);
            Uri insertedUri = context.getContentResolver().insert(
                    SpeedCamContract.EditedPoiPendingContract.CONTENT_URI, editPoiData);
            Log.d(TAG, "editPoiOnServerAddToPending insert result: " + insertedUri);
            tryToSendEditedPOIs(context);
        } else {
            Log.d(TAG, "editPoiOnServerAddToPending FALSE because user profile is not present or disabled or can not edit permissions");
        }
    }

    /**
     * The four flushes run one after another on the caller's thread. The only work handed off is
     * geocoding for POIs without a country code.
     */
    public void checkPending(Context context) {
        Log.d(TAG, "checkPending");
        tryToSendPendingPOIs(context);
        tryToSendPendingRatingPOI(context);
        tryToSendPendingDeletingPOIs(context);
        tryToSendEditedPOIs(context);
    }

    /**
     * Sends the POIs queued for the server.
     */
    public void tryToSendPendingPOIs(final Context context) {
        // Rows are copied into a list and the cursor is closed before any network call. A query
        // failure is logged and leaves the list empty, so nothing is sent.
        Log.d(TAG, "tryToSendPendingPOI");
        List<Poi> pendingPois = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SpeedCamContract.PoiPendingContract.CONTENT_URI,
                    SpeedCamContract.PoiPendingContract.POI_PENDING_MAIN_COLUMNS, null, null, null);
            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    Poi poi = PoiDataMapper.createPendingPOIFromCursor(cursor);
                    pendingPois.add(poi);
                }
            } else {
                Log.w(TAG, "tryToSendPendingPOIs cursor is NULL");
            }
        } catch (Exception e) {
            Log.e(TAG, "tryToSendPendingPOIs error in tryToSendPendingPOIs ", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        // Rows with a country code are sent at once on this thread. Rows without one go to the
        // geocode thread, but only if their id was not already in the in-flight set.
        if (!pendingPois.isEmpty()) {
            Log.d(TAG, "pendingPois.size is " + pendingPois.size());
            for (Poi poi : pendingPois) {
                if (!TextUtils.isEmpty(poi.countryCode)) {
                    sendToServer(poi, context);
                } else if (mSendingPoiIds.add(poi.mId)) {
                    // The row stays queued until its send succeeds, so a POI whose background
                    // thread is still running is skipped here rather than sent again.
                    getCountryCodeAndSendPoiAsync(poi, context);
                }
            }
        } else {
            Log.d(TAG, "pendingPois list is EMPTY");
        }
    }

    /**
     * This method will try send all rated POIs to server.
     * Each rating sent successfully is removed from the queue {@link com.talvofen.speedcam.provider.SpeedCamContract.RatingPoiPendingContract#CONTENT_URI URI}
     */
    public void tryToSendPendingRatingPOI(final Context context) {
        // Unlike the other flushes, the cursor stays open while the sends run. Any exception
        // during reading or sending is logged and ends the flush, and ratings later in the list
        // wait for the next call.
        Log.d(TAG, "tryToSendPendingRatingPOI");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SpeedCamContract.RatingPoiPendingContract.CONTENT_URI, SpeedCamContract.RatingPoiPendingContract.RATING_POI_PENDING_MAIN_COLUMNS, null, null, null);
            if (cursor != null) {
                // moveToFirst on an empty cursor leaves it after the last row, so the while loop
                // is skipped and the empty-list branch is logged.
                cursor.moveToFirst();

                List<PoiRating> pendingRatingPois = new LinkedList<>();
                while (!cursor.isAfterLast()) {
                    PoiRating poi = PoiDataMapper.createPendingRatingPOIFromCursor(cursor);
                    pendingRatingPois.add(poi);
                    cursor.moveToNext();
                }
                if (!pendingRatingPois.isEmpty()) {
                    Log.d(TAG, "tryToSendPendingRatingPOI pendingRatingPois.size is " + pendingRatingPois.size());
                    for (PoiRating poiRating: pendingRatingPois) {
                        RemoteConnection remoteConnection = new RemoteConnection();
                        boolean send_result = remoteConnection.sendRatingPOIToURL(poiRating, context);
                        if (send_result) {
                            // The selection matches on poi_id only, so every queued rating row for
                            // that POI is removed. For example, if POI 7 has one queued row, a
                            // true result removes that row, while a false result keeps it for the
                            // next flush.
                            int numberOfRowsToBeDeleted = context.getContentResolver().delete(SpeedCamContract.RatingPoiPendingContract.CONTENT_URI,
                                "poi_id=" + poiRating.poi_id, null);
                            Log.d(TAG, "tryToSendPendingRatingPOI deletePendingRatingToServerPoi id:" + poiRating.poi_id + " deleted mNumber of rows: " + numberOfRowsToBeDeleted);
                        }
                    }
                } else {
                    Log.d(TAG, "tryToSendPendingRatingPOI pendingRatingPois list is EMPTY");
                }
            } else {
                Log.d(TAG, "tryToSendPendingRatingPOI cursor is null. Exit from method");
            }
        } catch (Exception e) {
            Log.e(TAG, "tryToSendPendingRatingPOI error 111 ", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * If POI sent successfully it will be removed from DB
     */
    public void tryToSendPendingDeletingPOIs(final Context context) {
        // Follows the same read-then-send pattern as tryToSendPendingPOIs: the cursor is closed
        // before the server calls, and query errors only empty the list.
        Log.d(TAG, "tryToSendPendingDeletingPOIs");
        List<PoiReport> pendingPois = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver()
                                        .query(SpeedCamContract.DeletePoiPendingContract.CONTENT_URI,
                                        SpeedCamContract.DeletePoiPendingContract.MAIN_COLUMNS,
                                        null, null, null);
            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    PoiReport poi = PoiDataMapper.createPendingDeletingPOIFromCursor(cursor);
                    pendingPois.add(poi);
                }
            } else {
                Log.w(TAG, "tryToSendPendingDeletingPOIs cursor is NULL");
            }
        } catch (Exception e) {
            Log.e(TAG, "tryToSendPendingDeletingPOIs error ", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        if (!pendingPois.isEmpty()) {
            Log.d(TAG, "tryToSendPendingDeletingPOIs pendingPois.size is " + pendingPois.size());
            for (PoiReport poiReport : pendingPois) {
                boolean deleteResult = new RemoteConnection().deletePoiOnServer(poiReport, context);
                Log.d(TAG, "tryToSendPendingRatingPOI deleteResult on server: " + deleteResult);
                if (deleteResult) {
                    // Matches on both poi_id and is_online_poi (stored as 1 or 0). An online POI 5
                    // and an offline POI 5 are separate queue rows, and deleting one leaves the
                    // other.
                    int numberOfDeletedRows = context.getContentResolver()
                                    .delete(SpeedCamContract.DeletePoiPendingContract.CONTENT_URI,
                                            "poi_id=? AND is_online_poi=?",
                                            new String[] { String.valueOf(poiReport.poiId), String.valueOf(poiReport.isOnlinePoi ? 1 : 0) });
                    Log.d(TAG, "tryToSendPendingRatingPOI deleteResult: " + numberOfDeletedRows);
                }
            }
        } else {
            Log.d(TAG, "tryToSendPendingDeletingPOIs pendingPois list is EMPTY");
        }
    }


    public void tryToSendEditedPOIs(final Context context) {
        // Reads all pending edits first, then sends each one with editPoiOnServer. Query errors
        // are caught and logged; the send loop sits outside that try.
        Log.d(TAG, "tryToSendEditedPOIs");
        List<PoiEdit> pendingPois = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(SpeedCamContract.EditedPoiPendingContract.CONTENT_URI,
                         SpeedCamContract.EditedPoiPendingContract.EDITED_POI_PENDING_MAIN_COLUMNS,
                         null, null, null);
            if (cursor != null) {
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    PoiEdit poi = PoiDataMapper.createPendingEditingPOIFromCursor(cursor);
                    Log.d(TAG, "poiEditFromDB: " + poi);
                    pendingPois.add(poi);
                }
            } else {
                Log.w(TAG, "tryToSendEditedPOIs cursor is NULL");
            }
        } catch (Exception e) {
            Log.e(TAG, "tryToSendEditedPOIs error ", e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        if (!pendingPois.isEmpty()) {
            Log.d(TAG, "tryToSendEditedPOIs pendingPois.size is " + pendingPois.size());
            for (PoiEdit poiEdit : pendingPois) {
                // remove from DB if successful
                boolean editPoiOnServer = new RemoteConnection().editPoiOnServer(poiEdit, context);
                Log.d(TAG, "tryToSendEditedPOIs editPoiOnServer result: " + editPoiOnServer);
                if (editPoiOnServer) {
                    // The helper removes the pending edit by POI id together with the convertType
                    // name, so several kinds of edits queued for one POI are removed one at a
                    // time.
                    int deleteResult =
                            PoiDatabaseHelper.deletePendingEditPoi(context, poiEdit.poi_id, poiEdit.convertType.name());
                    Log.d(TAG, "tryToSendEditedPOIs deleteResult: " + deleteResult);
                }
            }
        } else {
            Log.d(TAG, "tryToSendPendingDeletingPOIs pendingPois list is EMPTY");
        }
    }

    /**
     * The caller has already added poi.mId to the in-flight set. This thread must remove it when
     * it finishes, or the row could never be retried.
     */
    private void getCountryCodeAndSendPoiAsync(final Poi poi, Context context) {
        // set country code and send
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking geocoder lookup from the stored latitude and longitude, which is
                    // why it runs on a separate thread instead of the flushing one.
                    String countryCode = PoiUtils.getCountryCodeUsingGeocoder(context, poi.mLat, poi.mLon);
                    if (!TextUtils.isEmpty(countryCode)) {
                        // Lowercased only when non-empty. An empty or null result is passed
                        // through unchanged and the POI is still sent with it.
                        countryCode = countryCode.toLowerCase();
                    }
                    // The copy keeps mId, which sendToServer uses to delete the pending row, and
                    // takes the geocoded country code in place of the empty one.
                    Poi newPoi = new Poi(poi.mId, countryCode, poi.mLon, poi.mLat, poi.mType, poi.mSpeedLimit, poi.mDirType, poi.mDirection, poi.comment,
                        poi.creatingTS);
                    sendToServer(newPoi, context);
                } catch (IOException e) {
                    Log.e(TAG, "getCountryCodeUsingGeocoder() error:" + e.getMessage());
                    e.printStackTrace();
                } finally {
                    // Runs on success, failure or exception, so the id always leaves the in-flight
                    // set once this thread ends.
                    mSendingPoiIds.remove(poi.mId);
                }
            }
        }).start();
    }

    /**
     * Shared by the direct path and the geocode thread. The pending row is located by poi.mId,
     * which is the pending table's _id read from the cursor.
     */
    private void sendToServer(Poi poi, Context context) {
        RemoteConnection remoteConnection = new RemoteConnection();
        boolean send_result = remoteConnection.addPOIToServer(poi, context);
        Log.d(TAG, "sendToServer send_result = " + send_result);
        // On a false result the row stays in the pending table and is picked up again by the next
        // tryToSendPendingPOIs.
        if (send_result) {
            // the POI reached the server, so drop it from the pending queue
            int deletedRows = context.getContentResolver().delete(SpeedCamContract.PoiPendingContract.CONTENT_URI, "_id=" + poi.mId, null);
            Log.d(TAG, "sendToServer deletePendingToServerPoi id:" + poi.mId + " deleted rows: " + deletedRows);
        }
    }
}
