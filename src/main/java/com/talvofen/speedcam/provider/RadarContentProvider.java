/*
 * Exposes the app's SQLite tables (pois, the pending-change tables, countries, history,
 * waiting_poi and rating_history) through Android's ContentProvider interface, routing each call
 * by URI path. A static UriMatcher turns the path into an integer code, and each CRUD method
 * switches on that code to forward the caller's selection, arguments and values to the table of
 * the same name. Any path a method does not serve throws UnsupportedOperationException. The
 * database helper is created in onCreate, which the platform runs before the other callbacks.
 * Queries register their cursor for change notifications on the query URI, while only bulkInsert
 * and deletes on waiting_poi send notifications.
 */
package com.talvofen.speedcam.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.google.common.base.Joiner;
import com.talvofen.speedcam.db.RadarDatabaseHelper;
import com.talvofen.speedcam.util.PoiUtils;

/**
 * Provider for common usage in app
 */
public class RadarContentProvider extends ContentProvider {

    /**
     * Log tag shared by every log call in this provider.
     */
    private static final String TAG = RadarContentProvider.class.getSimpleName();

    public static final String AUTHORITY = "com.talvofen.speedcam.free.light.contentprovider";

    /**
     * Codes returned by the matcher. Their values only need to be distinct from each other and
     * from UriMatcher.NO_MATCH (-1).
     */
    private static final int CODE_POIS = 10;
    private static final int CODE_GET_POIS_IN_RADIUS= 30;
    private static final int CODE_PENDING_POIS = 40;
    private static final int CODE_PENDING_RATING_POIS = 50;
    private static final int CODE_PENDING_DELETE_POI = 51;
    private static final int CODE_PENDING_EDIT_POI = 52;

    /**
     * Country, history and rating codes, handled by the same switches as the poi codes.
     */
    private static final int CODE_COUNTRIES = 60;
    private static final int CODE_COUNTRIES_RAW = 65;
    private static final int CODE_COUNTRIES_SYNC_DATES = 67;
    private static final int CODE_HISTORY = 80;
    private static final int CODE_WAIT_POI = 90;
    private static final int CODE_RATING_HISTORY = 100;

    /**
     * BulkInsert use it to work with pois
     */
    private static final int CODE_BULK_INSERT_POIS = 20;

    /**
     * Shared by all instances and filled once in the static block before any callback runs.
     */
    private static final UriMatcher sUriMatcher;

    /**
     * Set in onCreate; every CRUD method reads it to open the database on each call.
     */
    private RadarDatabaseHelper mDbHelper;

    static {
        // With NO_MATCH as the root code, a path that is not registered below makes match() return
        // -1, which lands in the default branch of each switch.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // The patterns have no # or * segment, so only the bare path matches. A URI with an id
        // appended, such as the one insert returns, falls to the default branches.
        sUriMatcher.addURI(AUTHORITY, "pois", CODE_POIS);
        // Only bulkInsert accepts this path. The other methods reject it through their default
        // branches.
        sUriMatcher.addURI(AUTHORITY, "bulk_insert_pois", CODE_BULK_INSERT_POIS);
        sUriMatcher.addURI(AUTHORITY, "pois_in_radius", CODE_GET_POIS_IN_RADIUS);
        sUriMatcher.addURI(AUTHORITY, "poi_pending", CODE_PENDING_POIS);
        sUriMatcher.addURI(AUTHORITY, "rating_poi_pending", CODE_PENDING_RATING_POIS);
        sUriMatcher.addURI(AUTHORITY, "delete_poi_pending", CODE_PENDING_DELETE_POI);
        sUriMatcher.addURI(AUTHORITY, "edited_poi_pending", CODE_PENDING_EDIT_POI);
        sUriMatcher.addURI(AUTHORITY, "countries", CODE_COUNTRIES);
        sUriMatcher.addURI(AUTHORITY, "countries_raw", CODE_COUNTRIES_RAW);
        sUriMatcher.addURI(AUTHORITY, "countries_sync_dates", CODE_COUNTRIES_SYNC_DATES);
        sUriMatcher.addURI(AUTHORITY, "history", CODE_HISTORY);
        sUriMatcher.addURI(AUTHORITY, "waiting_poi", CODE_WAIT_POI);
        sUriMatcher.addURI(AUTHORITY, "rating_history", CODE_RATING_HISTORY);
    }

    /**
     * Builds an extra where clause restricting the poi types.
     * example (1, 2, 3) gives " AND (type=1 OR type=2 OR type=3) "
     * @return the where clause, empty if no types are given
     */
    private String buildFilterWhereClause(Integer[] types) {
        // For types {4, 7}, Joiner produces "4 OR type=7", giving " AND (type=4 OR type=7) ". The
        // result is appended straight after the distance test in the radius query.
        String where = "";

        // An empty array adds nothing, so the radius query then returns every type.
        if (types.length == 0) {
            return where;
        }

        where += " AND (type=" + Joiner.on(" OR type=").join(types) + ") ";

        return where;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        Log.d(TAG, "bulkInsert uri:" + uri.toString());

        // bulkInsert ignores the path of every other code, so callers must use bulk_insert_pois
        // even though the rows go into pois.
        final int match = sUriMatcher.match(uri);

        if (CODE_BULK_INSERT_POIS != match) {
            throw new UnsupportedOperationException("No match uri for bulkInsert: " + uri);
        }

        // Throws if the database cannot be opened for writing.
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();
        int rowsInserted = 0;

        // All rows are written in one transaction. setTransactionSuccessful followed by
        // endTransaction commits them together. If an exception escapes the loop, endTransaction
        // in the finally block rolls every row back.
        db.beginTransaction();
        try {
            Log.i(TAG, "RadarContentProvider values:" + values.length);
            for (ContentValues value : values) {
                // CONFLICT_REPLACE deletes any existing row with the same unique key before
                // inserting. insertWithOnConflict returns -1 on failure, so only positive ids are
                // counted: with 3 values and one failure, the result is 2.
                long _id = db.insertWithOnConflict("pois", null, value, SQLiteDatabase.CONFLICT_REPLACE);
                if (_id > 0) {
                    rowsInserted++;
                }
            }

            db.setTransactionSuccessful();
            // The notification is sent inside the try block, before endTransaction commits, and it
            // uses the bulk_insert_pois URI passed in.
            getContext().getContentResolver().notifyChange(uri, null);
        } finally {
            db.endTransaction();
        }

        return rowsInserted;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int numberDeleted;

        // A null selection deletes every row of the chosen table. The return value is the number
        // of rows removed.
        switch (sUriMatcher.match(uri)) {
            case CODE_POIS:
                numberDeleted = db.delete(
                        "pois", selection, selectionArgs);
                break;
            case CODE_PENDING_POIS:
                numberDeleted = db.delete(
                        "poi_pending", selection, selectionArgs);
                break;
            case CODE_PENDING_RATING_POIS:
                numberDeleted = db.delete(
                        "rating_poi_pending", selection, selectionArgs);
                break;
            case CODE_PENDING_EDIT_POI:
                numberDeleted = db.delete(
                        "edited_poi_pending", selection, selectionArgs);
                break;
            case CODE_PENDING_DELETE_POI:
                numberDeleted = db.delete(
                        "delete_poi_pending", selection, selectionArgs);
                break;
            case CODE_HISTORY:
                numberDeleted = db.delete(
                        "history", selection, selectionArgs);
                break;
            case CODE_WAIT_POI:
                numberDeleted = db.delete(
                        "waiting_poi", selection, selectionArgs);
                // waiting_poi is the only table whose delete notifies observers of the URI.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            // countries and countries_raw fall through to the exception, so countries rows cannot
            // be deleted here. The same applies to rating_history, countries_sync_dates,
            // pois_in_radius and bulk_insert_pois.
            case CODE_COUNTRIES_RAW:

            case CODE_COUNTRIES:
            default:
                throw new UnsupportedOperationException("No match uri to delete: " + uri);
        }

        return numberDeleted;
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, so no MIME type is reported for any path.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        // Returns null without inserting if no database is obtained.
        if (null == db)
            return null;

        long _id;

        // Most tables use CONFLICT_REPLACE, so a row with a clashing unique key is overwritten.
        // countries and waiting_poi use CONFLICT_IGNORE, which keeps the existing row instead.
        switch (sUriMatcher.match(uri)) {
            case CODE_POIS:
                _id = db.insertWithOnConflict(
                        "pois", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CODE_PENDING_POIS:
                _id = db.insertWithOnConflict(
                        "poi_pending", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CODE_PENDING_RATING_POIS:
                _id = db.insertWithOnConflict(
                        "rating_poi_pending", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CODE_PENDING_EDIT_POI:
                _id = db.insertWithOnConflict(
                        "edited_poi_pending", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CODE_PENDING_DELETE_POI:
                _id = db.insertWithOnConflict(
                        "delete_poi_pending", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CODE_COUNTRIES:
                _id = db.insertWithOnConflict(
                        "countries", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case CODE_HISTORY:
                _id = db.insertWithOnConflict(
                        "history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CODE_WAIT_POI:
                _id = db.insertWithOnConflict(
                        "waiting_poi", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                break;
            case CODE_RATING_HISTORY:
                _id = db.insertWithOnConflict(
                        "rating_history", null, values, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            default:
                throw new UnsupportedOperationException("No match uri to insert: " + uri);
        }

        return ContentUris.withAppendedId(uri, _id);
    }

    @Override
    public boolean onCreate() {

        // Only builds the helper. The database is opened later by the getReadableDatabase or
        // getWritableDatabase calls in each CRUD method.
        mDbHelper = new RadarDatabaseHelper(getContext());

        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Here's the switch statement that, given a URI, will determine what kind of request it is,
        // and query the database accordingly.
        Cursor cursor = null;

        // Returns null without querying if no database is obtained.
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        if (null == db)
            return null;

        switch (sUriMatcher.match(uri)) {

            // "waiting_poi"
            case CODE_WAIT_POI: {
                cursor = db.query("waiting_poi",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            // "pois"
            case CODE_POIS: {
                Log.d(TAG, "query CODE_POIS");
                cursor = db.query("pois",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            case CODE_PENDING_POIS: {
                cursor = db.query("poi_pending",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            case CODE_PENDING_RATING_POIS: {
                cursor = db.query("rating_poi_pending",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            case CODE_PENDING_EDIT_POI: {
                cursor = db.query("edited_poi_pending",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            case CODE_PENDING_DELETE_POI: {
                cursor = db.query("delete_poi_pending",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            // "history"
            case CODE_HISTORY: {
                Log.d(TAG, "query CODE_HISTORY");

                // The projection, selection, selectionArgs and sortOrder parameters are all
                // ignored here. The query returns every history row joined to the poi whose _id
                // equals its poi_id, and any column name shared by both tables appears twice in
                // the cursor.
                cursor = db.rawQuery(
                        " SELECT * FROM history AS a  INNER JOIN pois AS b ON a.poi_id=b._id",
                        null);

                break;
            }

            // ratings "rating_history"
            case CODE_RATING_HISTORY: {
                cursor = db.query("rating_history",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder
                );
                break;
            }

            // Get pois in radius of selection parameters
            // "pois_in_radius"
            case CODE_GET_POIS_IN_RADIUS: {
                String filterWhereClause;
                double latitude, longitude;
                double radiusKm;
                boolean excludeMyPois;

                // Parameters
                latitude = Double.parseDouble(selectionArgs[0]);
                // selectionArgs are positional. Index 0 is latitude, 1 is longitude, 2 is the
                // radius in km, 3 is the type list parsed by PoiUtils, and 4 is the exclude flag.
                // Fewer than five entries throw ArrayIndexOutOfBoundsException, and non-numeric
                // text in the first three throws NumberFormatException.
                longitude = Double.parseDouble(selectionArgs[1]);
                radiusKm = Double.parseDouble(selectionArgs[2]);
                filterWhereClause = buildFilterWhereClause(PoiUtils.createIntArrayFromString(selectionArgs[3]));
                // parseBoolean returns true only for "true" in any letter case; anything else,
                // including null, keeps the user's own pois.
                excludeMyPois = Boolean.parseBoolean(selectionArgs[4]);

                Log.d(TAG, "===========filterWhereClause:" + filterWhereClause);

                Log.d(TAG, "CODE_GET_POI_IN_RADIUS  lat:" + latitude + ", lon:"
                        + longitude + ", radiusKm:" + radiusKm
                        + ", sortOrder:" + sortOrder
                        + ", excludeMyPois: " + excludeMyPois
                );

                // Build sql statement
                StringBuilder sb = new StringBuilder();
                // The distance column is an SQL expression built by PoiDataMapper from the centre
                // point. The WHERE clause tests this alias with >= against
                // convertKmToPartialDistance(radiusKm), not against kilometres, so both
                // PoiDataMapper methods must stay on the same scale.
                sb.append("SELECT ")
                        .append("_id").append(",")
                        .append("latitude").append(",")
                        .append("longitude").append(",")
                        .append("type").append(",")
                        .append("speedlimit").append(",")
                        .append("dirtype").append(",")
                        .append("direction").append(",")
                        .append("update_datetime").append(",")
                        .append("poi_karma") .append(",")
                        .append("is_my_poi") .append(",")
                        .append("local_id").append(",")
                        .append(PoiDataMapper.buildDistanceQuery(latitude, longitude))
                        .append(" AS distance ")
                        .append(" FROM ")
                        .append("pois")
                        .append(" WHERE  distance >=")
                        .append(PoiDataMapper.convertKmToPartialDistance(radiusKm))
                        .append(excludeMyPois ? " AND is_my_poi=0" : "") // POI_MY exclude option. TRUE - exclude it
                        .append(filterWhereClause)
                        .append(sortOrder != null ? sortOrder : "");

                // With types {1, 2} and the exclude flag true, the logged SQL ends with "WHERE
                // distance >=<value> AND is_my_poi=0 AND (type=1 OR type=2) ".
                Log.d(TAG, "CODE_GET_POIS_IN_RADIUS sql : " + sb.toString());

                // Query
                cursor = db.rawQuery(sb.toString(), null);
                break;
            }

            case CODE_COUNTRIES_RAW: {
                // Binds selectionArgs[0] to the placeholder. An empty cursor means no countries
                // row has that code.
                cursor = db.rawQuery(
                        "SELECT country_code FROM countries WHERE country_code=?",
                        selectionArgs);
                break;
            }

            // "countries"
            case CODE_COUNTRIES: {
                cursor = db.query("countries",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                break;
            }

            // default exception
            default:
                throw new UnsupportedOperationException("No match uri for query: " + uri);
        }

        if (cursor != null) {
            // Registers the cursor with the resolver so a notifyChange on this URI, or on a URI
            // below it, marks the cursor's content as changed.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update sends no change notification for any path.
        final SQLiteDatabase db = mDbHelper.getWritableDatabase();

        int rowsUpdated;

        switch (sUriMatcher.match(uri)) {
            case CODE_POIS:
                // CONFLICT_REPLACE removes any row whose unique key would clash with the updated
                // values. The return value is the count of rows changed.
                rowsUpdated = db.updateWithOnConflict(
                        "pois", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CODE_COUNTRIES:
                rowsUpdated = db.updateWithOnConflict(
                        "countries", values, selection, selectionArgs, SQLiteDatabase.CONFLICT_REPLACE);
                break;
            case CODE_COUNTRIES_SYNC_DATES:
                // Copies server_update_datetime into update_datetime for the country in
                // selectionArgs[0]. The values parameter is ignored.
                db.execSQL(" UPDATE countries SET update_datetime=server_update_datetime WHERE country_code=?",
                        new Object[]{selectionArgs[0]});
                // execSQL returns no count, so 0 is reported even when a row changed.
                rowsUpdated = 0;
                break;
            case CODE_COUNTRIES_RAW:
                // Argument order is server_amount, then server_update_datetime, then country_code.
                // The values parameter is ignored on this path as well.
                db.execSQL(" UPDATE countries SET server_amount=?, server_update_datetime=? WHERE country_code=?",
                        new Object[]{selectionArgs[0], selectionArgs[1], selectionArgs[2]});
                rowsUpdated = 0;
                break;
            default:
                throw new UnsupportedOperationException("No match uri for update: " + uri);
        }

        return rowsUpdated;
    }

}
