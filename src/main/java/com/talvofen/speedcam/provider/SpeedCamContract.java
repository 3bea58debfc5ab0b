/*
 * Defines the content provider's authority and, for each table, its URI path, column names, CREATE
 * statement and common projections. PoiDataMapper keys its ContentValues and cursor reads by these
 * constants, so a column renamed here changes both the schema and the mapping. The literal names
 * in PoiDataMapper.buildDistanceQuery, however, must be edited by hand. Tables with a unique index
 * have a separate CREATE_TABLE_UNIQUE_INDEX statement that must run after their SQL_CREATE. Some
 * paths, such as the radius and bulk-insert ones, name URIs rather than tables.
 */
package com.talvofen.speedcam.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Holds only constants and nested contract classes. Each nested class's CONTENT_URI is BASE_URI
 * with that class's PATH appended.
 */
public class SpeedCamContract {
    /**
     * Must equal the authority the provider is registered under, or URIs built from it resolve to
     * no provider.
     */
    private static final String AUTHORITY =
            "com.talvofen.speedcam.free.light.contentprovider";

    /**
     * The content scheme plus the authority, with no path; every URI in this class extends it.
     */
    private static final Uri BASE_URI = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
            .authority(AUTHORITY)
            .build();

    //////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////Pois contract //////////////////////////////
    public static final class PoisContract {

        /**
         * Both the table name used in SQL_CREATE and the path of CONTENT_URI.
         */
        public static final String PATH = "pois";
        /**
         * This path and BULK_INSERT_PATH name URIs only; no table is created under either name
         * here.
         */
        public static final String GET_IN_RADIUS_PATH = "pois_in_radius";
        public static final String BULK_INSERT_PATH = "bulk_insert_pois";

        /**
         * Plain INTEGER with no primary key or unique constraint, so the schema itself does not
         * keep ids distinct. createContentValuesForPOI fills it from poi.mId.
         */
        public static final String _ID = "_id";
        /**
         * Nullable TEXT; pois converted by createContentValues get null.
         */
        public static final String LOCAL_ID = "local_id";

        public static final String COUNTRY_CODE = "country_code";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String TYPE = "type";
        public static final String SPEEDLIMIT = "speedlimit";
        public static final String DIRTYPE = "dirtype";
        public static final String DIRECTION = "direction";
        /**
         * The four trig columns are NOT NULL and filled by createContentValuesForPOI, so every
         * insert must include them. buildDistanceQuery refers to them by literal name.
         */
        public static final String COS_LAT = "coslat";
        public static final String SIN_LAT = "sinlat";
        public static final String COS_LNG = "coslng";
        public static final String SIN_LNG = "sinlng";
        /**
         * Declared as DATE, which SQLite gives NUMERIC affinity, so the long values written by the
         * mapper are kept as integers.
         */
        public static final String UPDATE_DATETIME = "update_datetime";
        public static final String POI_KARMA = "poi_karma";
        /**
         * Defaults to 0 when an insert omits it; the mapper writes 0 or 1.
         */
        public static final String IS_MY_POI = "is_my_poi";

        /**
         * country_code, latitude, longitude and the four trig columns are NOT NULL, so inserts
         * missing any of them fail.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + PATH + " ("
                + LOCAL_ID + " TEXT, "
                + _ID + " INTEGER, "
                + COUNTRY_CODE + " TEXT NOT NULL, "
                + LATITUDE + " REAL NOT NULL, "
                + LONGITUDE + " REAL NOT NULL, "
                + TYPE+" INTEGER, "
                + SPEEDLIMIT+" INTEGER, "
                + DIRTYPE+" INTEGER, "
                + DIRECTION+" INTEGER, "
                + COS_LAT+" REAL NOT NULL, "
                + COS_LNG+" REAL NOT NULL, "
                + SIN_LAT+" REAL NOT NULL, "
                + SIN_LNG+" REAL NOT NULL, "
                + UPDATE_DATETIME+" DATE, "
                + POI_KARMA+" INTEGER, "
                + IS_MY_POI + " INTEGER DEFAULT 0 "

                + ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);
        public static final Uri GET_IN_RADIUS_CONTENT_URI = Uri.withAppendedPath(BASE_URI, GET_IN_RADIUS_PATH);
        public static final Uri BULK_INSERT_CONTENT_URI = Uri.withAppendedPath(BASE_URI, BULK_INSERT_PATH);

        /**
         * Exactly the columns createFullPOIFromCursor reads. It lacks country_code, is_my_poi,
         * local_id and poi_karma, so createPoiFromCursor needs a wider projection.
         */
        public static final String[] POIS_MAIN_COLUMNS = new String[]{
                _ID, LATITUDE, LONGITUDE,
                TYPE, SPEEDLIMIT, DIRTYPE, DIRECTION,
                UPDATE_DATETIME
        };

    }

    //////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////Countries contract //////////////////////////////////
    public static final class CountriesContract {

        /**
         * Only PATH is created as a table; PATH_RAW and PATH_SYNC_DATES name URIs only.
         */
        public static final String PATH = "countries";
        public static final String PATH_RAW = "countries_raw";
        public static final String PATH_SYNC_DATES = "countries_sync_dates";

        /**
         * Primary key, so the table holds at most one row per country code.
         */
        public static final String COUNTRY_CODE = "country_code";
        public static final String COUNTRY_NAME = "country_name";
        public static final String VERSION = "version";
        public static final String AMOUNT = "amount";
        public static final String SERVER_AMOUNT = "server_amount";
        /**
         * Holds a DownloadStatus constant name; a null or unknown value makes the cursor reader
         * throw.
         */
        public static final String STATUS = "status";
        public static final String UPDATE_DATETIME = "update_datetime";
        public static final String SERVER_UPDATE_DATETIME = "server_update_datetime";

        /**
         * version has no default, so it stays NULL until createContentValuesForUpdateCountry sets
         * it. Both amount columns default to 0.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + PATH + " ("
                + COUNTRY_CODE + " TEXT PRIMARY KEY, "
                + COUNTRY_NAME + " TEXT, "
                + VERSION + " TEXT, "
                + AMOUNT + " INTEGER DEFAULT 0, "
                + SERVER_AMOUNT + " INTEGER DEFAULT 0, "
                + STATUS + " TEXT, "
                + UPDATE_DATETIME + " DATE, "
                + SERVER_UPDATE_DATETIME + " DATE "

                + ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);
        public static final Uri RAW_CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH_RAW);
        public static final Uri SYNC_DATES_CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH_SYNC_DATES);

        /**
         * All eight columns, which is the projection createUpdatesCountryFromCursor expects.
         */
        public static final String[] COUNTRIES_MAIN_COLUMNS = new String[]{
                COUNTRY_CODE, COUNTRY_NAME, VERSION, AMOUNT, SERVER_AMOUNT, STATUS, UPDATE_DATETIME, SERVER_UPDATE_DATETIME
        };

    }

    //////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////history contract //////////////////////////////

    /**
     * Keeps record of the detection history
     * save poi id and distance
     */
    public static final class HistoryContract {

        public static final String PATH = "history";

        /**
         * INTEGER PRIMARY KEY makes this the rowid alias, so inserts without it get a new id from
         * SQLite.
         */
        public static final String HISTORY_ID = "history_id";
        /**
         * Links to pois._id by value only; the schema declares no foreign key.
         */
        public static final String POI_ID = "poi_id";
        public static final String DISTANCE_TO = "distance_to";
        public static final String UPDATE_DATETIME = "update_datetime";

        /**
         * distance_to is NOT NULL; the mapper always writes it from a primitive float.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + PATH + " ("
                + HISTORY_ID + " INTEGER PRIMARY KEY, "
                + POI_ID + " INTEGER, "
                + DISTANCE_TO + " REAL NOT NULL, "
                + UPDATE_DATETIME+" DATE "
                + ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

    }


    //////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////Pending POI contract //////////////////////////////////
    public static final class PoiPendingContract {

        public static final String PATH = "poi_pending";

        public static final String _ID = "_id";
        public static final String COUNTRY_CODE = "country_code";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String TYPE = "type";
        public static final String SPEEDLIMIT = "speedlimit";
        public static final String DIRTYPE = "dirtype";
        public static final String DIRECTION = "direction";
        public static final String COMMENT = "comment";
        /**
         * The name creatingTS is shared with waiting_poi and edited_poi_pending.
         */
        public static final String CREATING_TIMESTAMP = "creatingTS";

        /**
         * _id is the INTEGER PRIMARY KEY, but the mapper sets it from the poi's id, so an insert
         * with an id already present conflicts.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + PATH + " ("
                + _ID + " INTEGER PRIMARY KEY, "
                + LATITUDE + " REAL NOT NULL, "
                + LONGITUDE + " REAL NOT NULL, "
                + TYPE+" INTEGER, "
                + SPEEDLIMIT+" INTEGER, "
                + DIRTYPE+" INTEGER, "
                + DIRECTION+" INTEGER, "
                + COUNTRY_CODE + " TEXT, "
                + COMMENT + " TEXT, "
                + CREATING_TIMESTAMP + " DATE "
                + ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

        /**
         * Matches the columns createPendingPOIFromCursor reads.
         */
        public static final String[] POI_PENDING_MAIN_COLUMNS = new String[]{
                _ID, COUNTRY_CODE, LATITUDE, LONGITUDE,
                TYPE, SPEEDLIMIT, DIRTYPE, DIRECTION,
                COMMENT, CREATING_TIMESTAMP
        };
    }

    //////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////Rating POI Pending contract //////////////////////////////////
    /**
     * Keeps record of rating that need to be send to server
     */
    public static final class RatingPoiPendingContract {

        public static final String PATH = "rating_poi_pending";

        public static final String POI_ID = "poi_id";
        public static final String POI_KARMA = "poi_karma";

        /**
         * poi_id as primary key allows one pending rating per poi. A repeat insert conflicts
         * unless the insert itself resolves conflicts.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + PATH + " ("
                + POI_ID + " INTEGER PRIMARY KEY , "
                + POI_KARMA+" INTEGER "
                + ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

        /**
         * Both columns, as createPendingRatingPOIFromCursor reads them.
         */
        public static final String[] RATING_POI_PENDING_MAIN_COLUMNS = new String[]{
                POI_ID, POI_KARMA
        };
    }

    //////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////Delete POI Pending contract //////////////////////////////////
    /**
     * Keeps record of deleting pois
     */
    public static final class DeletePoiPendingContract {

        public static final String PATH = "delete_poi_pending";

        public static final String POI_ID = "poi_id";
        public static final String IS_ONLINE_POI = "is_online_poi";
        public static final String USER_ID = "user_id";
        public static final String COMMENT = "comment";


        /**
         * Refers to the table, so it has to run after SQL_CREATE. It allows one pending deletion
         * per poi id and online flag.
         */
        public static final String CREATE_TABLE_UNIQUE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS "
                + PATH + "_unique ON " + PATH + " ("
                + POI_ID + ", "
                + IS_ONLINE_POI
                + ");";
        /**
         * BOOLEAN here holds the integers 0 and 1 written by the mapper, and user_id is NOT NULL.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + PATH + " ("
                + POI_ID + " INTEGER NOT NULL, "
                + IS_ONLINE_POI+" BOOLEAN NOT NULL, "
                + USER_ID+" TEXT NOT NULL, "
                + COMMENT+" TEXT "
                + "); ";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

        /**
         * The columns createPendingDeletingPOIFromCursor reads.
         */
        public static final String[] MAIN_COLUMNS = new String[]{
                POI_ID, IS_ONLINE_POI, USER_ID, COMMENT
        };

    }

    /**
     * Keeps ratings in history
     */
    public static final class RatingHistoryContract {

        public static final String PATH = "rating_history";

        public static final String POI_ID = "poi_id";
        public static final String IS_ONLINE_POI = "is_online_poi";
        public static final String POI_KARMA = "poi_karma";
        public static final String UPDATE_DATETIME = "update_datetime";

        /**
         * Keyed by poi_id alone, unlike delete_poi_pending, whose unique index pairs poi_id with
         * is_online_poi.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + PATH + " ("
                + POI_ID + " INTEGER PRIMARY KEY, "
                + IS_ONLINE_POI + " BOOLEAN NOT NULL, "
                + POI_KARMA+" INTEGER NOT NULL, "
                + UPDATE_DATETIME + " DATE "
                + ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);
    }

    /**
     * Keeps record of POIs that waiting to be sent to server
     */
    public static final class WaitingPoiContract {

        public static final String PATH = "waiting_poi";

        public static final String _ID = "_id";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String DIRECTION = "direction";
        public static final String COUNTRY_CODE = "country_code";
        public static final String COMMENT = "comment";
        public static final String CREATING_TIMESTAMP = "creatingTS";

        /**
         * _id is supplied by createContentValuesForWaitPoi rather than generated.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + PATH + " ("
                + _ID + " INTEGER PRIMARY KEY, "
                + LATITUDE + " REAL NOT NULL, "
                + LONGITUDE + " REAL NOT NULL, "
                + DIRECTION + " INTEGER, "
                + COUNTRY_CODE + " TEXT, "
                + COMMENT + " TEXT, "
                + CREATING_TIMESTAMP + " DATE "
                + ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);
    }

    /**
     * Keeps record of poi edits pending
     */
    public static final class EditedPoiPendingContract {

        public static final String PATH = "edited_poi_pending";

        public static final String _ID = "_id";
        public static final String POI_ID = "poi_id";
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String TYPE = "type";
        public static final String SPEEDLIMIT = "speedlimit";
        public static final String DIRTYPE = "dirtype";
        public static final String DIRECTION = "direction";
        public static final String EDIT_CONVERT_TYPE ="edit_convert_type";
        /**
         * Nullable; the mapper omits it when there is no bitmap and reads NULL back as null.
         */
        public static final String LINES_BITMAP = "lines_bitmap";
        public static final String USER_ID = "user_id";
        public static final String CREATING_TIMESTAMP = "creatingTS";

        /**
         * Runs after SQL_CREATE and allows one pending edit per poi for each edit kind.
         */
        public static final String CREATE_TABLE_UNIQUE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS "
                + PATH + "_unique ON " + PATH + " ("
                + POI_ID + ", "
                + EDIT_CONVERT_TYPE
                + ");";

        /**
         * _id is the rowid alias that SQLite assigns, because the mapper does not write it.
         * edit_convert_type holds a PoiEditType name.
         */
        public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + PATH + " ("
                + _ID + " INTEGER PRIMARY KEY, "
                + POI_ID + " INTEGER NOT NULL, "
                + LATITUDE + " REAL NOT NULL, "
                + LONGITUDE + " REAL NOT NULL, "
                + TYPE + " INTEGER, "
                + SPEEDLIMIT + " INTEGER, "
                + DIRTYPE + " INTEGER, "
                + DIRECTION + " INTEGER, "
                + EDIT_CONVERT_TYPE + " TEXT, "
                + LINES_BITMAP + " INTEGER NULL, "
                + USER_ID + " TEXT,  "
                + CREATING_TIMESTAMP + " DATE"
                + ");";

        public static final Uri CONTENT_URI = Uri.withAppendedPath(BASE_URI, PATH);

        /**
         * Includes _id, which createPendingEditingPOIFromCursor does not read; the other eleven
         * columns match what it reads.
         */
        public static final String[] EDITED_POI_PENDING_MAIN_COLUMNS = new String[]{
                _ID, POI_ID, LATITUDE, LONGITUDE,
                TYPE, SPEEDLIMIT, DIRTYPE, DIRECTION,
                EDIT_CONVERT_TYPE, LINES_BITMAP, USER_ID, CREATING_TIMESTAMP
        };
    }

}
