/*
 * Converts between the app's model objects and the rows of the provider tables defined in
 * SpeedCamContract, in both directions. Writer methods fill ContentValues keyed by contract column
 * names for inserts and updates. Reader methods rebuild Poi, PoiEdit, PoiRating, PoiReport,
 * DetectionRecord, CountryDownload and PoiRecord objects from the cursor's current row without
 * moving the cursor. Readers mirror their writers or a contract projection, so a column renamed in
 * the contract changes both sides at once. The POI writer also stores per-row sines and cosines of
 * latitude and longitude, which are the inputs of the SQL distance expression from
 * buildDistanceQuery; convertKmToPartialDistance gives the matching value for a radius in
 * kilometres.
 */
package com.talvofen.speedcam.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.talvofen.speedcam.entity.CountryDownload;
import com.talvofen.speedcam.entity.DetectionRecord;
import com.talvofen.speedcam.entity.PoiRecord;
import com.talvofen.speedcam.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

import app.model.Poi;
import app.model.PoiEdit;
import app.model.PoiRating;
import app.model.PoiReport;

/**
 * Maps core (geo related) data
 * pois, history items, countries etc.
 */
public class PoiDataMapper {
    /**
     * Log tag for the single debug log call in createPendingEditingPOIFromCursor.
     */
    private static final String TAG = "d";

    /**
     * Converts degrees to radians: 180 gives Math.PI and 90 gives Math.PI / 2. The stored trig
     * columns and buildDistanceQuery both go through this method, so both sides of the distance
     * expression use the same conversion.
     */
    public static double deg2rad(double degree)
    {
        return degree * Math.PI / 180;
    }

    /**
     * Builds a full pois-table row. countryCode must be non-null because that column is NOT NULL,
     * while localId may be null because LOCAL_ID is a plain TEXT column. The caller decides
     * ownership; createContentValues always passes false and null.
     */
    public static ContentValues createContentValuesForPOI(Poi poi, String countryCode, boolean isMineOwnPoi, String localId){

        ContentValues cv = new ContentValues();
        cv.put(SpeedCamContract.PoisContract._ID, poi.mId);
        cv.put(SpeedCamContract.PoisContract.COUNTRY_CODE, countryCode);
        cv.put(SpeedCamContract.PoisContract.LATITUDE, poi.mLat);
        cv.put(SpeedCamContract.PoisContract.LONGITUDE, poi.mLon );
        cv.put(SpeedCamContract.PoisContract.TYPE, poi.mType );
        cv.put(SpeedCamContract.PoisContract.SPEEDLIMIT,  poi.mSpeedLimit);
        cv.put(SpeedCamContract.PoisContract.DIRTYPE, poi.mDirType );
        cv.put(SpeedCamContract.PoisContract.DIRECTION, poi.mDirection );

        // Precomputed for the distance query
        cv.put(SpeedCamContract.PoisContract.COS_LAT, Math.cos(deg2rad(poi.mLat)));
        // These four values are the per-row factors of the spherical law of cosines, and
        // buildDistanceQuery supplies the other point's factors, so any change to how they are
        // computed must be made there too. For a poi at latitude 0 and longitude 90, the stored
        // values are coslat 1, sinlat 0, coslng about 0 and sinlng 1.
        cv.put(SpeedCamContract.PoisContract.SIN_LAT, Math.sin(deg2rad(poi.mLat)));
        cv.put(SpeedCamContract.PoisContract.COS_LNG, Math.cos(deg2rad(poi.mLon)));
        cv.put(SpeedCamContract.PoisContract.SIN_LNG, Math.sin(deg2rad(poi.mLon)));

        cv.put(SpeedCamContract.PoisContract.UPDATE_DATETIME, poi.updateDateTime);

        // The value from getRating is stored as poi_karma and restored through setRating in
        // createPoiFromCursor.
        cv.put(SpeedCamContract.PoisContract.POI_KARMA, poi.getRating() );

        // Stored as 1 or 0, and createPoiFromCursor treats only 1 as true.
        cv.put(SpeedCamContract.PoisContract.IS_MY_POI, isMineOwnPoi ? 1 : 0);
        cv.put(SpeedCamContract.PoisContract.LOCAL_ID, localId);

        return cv;
    }

    /**
     * Builds a row for an outgoing poi. The PoisContract keys used here have the same strings as
     * PoiPendingContract's columns, and COMMENT and CREATING_TIMESTAMP exist only there, so the
     * values match the poi_pending layout. No trig, karma or ownership columns are written. The
     * _id comes from poi.mId and poi_pending declares it INTEGER PRIMARY KEY, so two pois with the
     * same mId cannot both be inserted.
     */
    public static ContentValues createContentValuesForPOIToServer(Poi poi) {
        ContentValues cv = new ContentValues();
        cv.put(SpeedCamContract.PoisContract._ID, poi.mId);
        cv.put(SpeedCamContract.PoisContract.COUNTRY_CODE, poi.countryCode);
        cv.put(SpeedCamContract.PoiPendingContract.COMMENT, poi.comment);

        cv.put(SpeedCamContract.PoisContract.LATITUDE, poi.mLat);
        cv.put(SpeedCamContract.PoisContract.LONGITUDE, poi.mLon );
        cv.put(SpeedCamContract.PoisContract.TYPE, poi.mType );
        cv.put(SpeedCamContract.PoisContract.SPEEDLIMIT, poi.mSpeedLimit);
        cv.put(SpeedCamContract.PoisContract.DIRTYPE, poi.mDirType);
        cv.put(SpeedCamContract.PoisContract.DIRECTION, poi.mDirection );

        cv.put(SpeedCamContract.PoiPendingContract.CREATING_TIMESTAMP, poi.creatingTS);

        return cv;
    }

    /**
     * poi_id is the primary key of rating_poi_pending, so a second row for the same id conflicts
     * on insert.
     */
    public static ContentValues createContentValuesForRatingPoiToServer(long poi_id, int poi_karma) {
        ContentValues cv = new ContentValues();
        cv.put(SpeedCamContract.RatingPoiPendingContract.POI_ID, poi_id);
        cv.put(SpeedCamContract.RatingPoiPendingContract.POI_KARMA, poi_karma);
        return cv;
    }

    /**
     * Reads the current row. The cursor must include poi_id and poi_karma, for example through
     * RATING_POI_PENDING_MAIN_COLUMNS.
     */
    public static PoiRating createPendingRatingPOIFromCursor(Cursor cursor) {
        PoiRating poiRating = new PoiRating(
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.RatingPoiPendingContract.POI_ID)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.RatingPoiPendingContract.POI_KARMA))
        );

        return poiRating;
    }

    /**
     * isOnlinePoi becomes 1 or 0 for the BOOLEAN column. rating_history is keyed by poi_id alone,
     * so the online flag does not make two rows with the same poi_id distinct.
     */
    public static ContentValues createContentValuesForRatingHistory(long poi_id, boolean isOnlinePoi, int poi_karma, long updateDateTime) {
        ContentValues cv = new ContentValues();
        cv.put(SpeedCamContract.RatingHistoryContract.POI_ID, poi_id);
        cv.put(SpeedCamContract.RatingHistoryContract.IS_ONLINE_POI, (isOnlinePoi) ? 1 : 0);
        cv.put(SpeedCamContract.RatingHistoryContract.POI_KARMA, poi_karma);
        cv.put(SpeedCamContract.RatingHistoryContract.UPDATE_DATETIME, updateDateTime);
        return cv;
    }

    /**
     * Reads exactly the columns of POIS_MAIN_COLUMNS, so it works on cursors queried with that
     * projection and on joins that carry those names. Longitude is passed before latitude; keep
     * that order in step with the Poi constructor when editing.
     */
    public static Poi createFullPOIFromCursor(Cursor cursor) {
        Poi poi = new Poi(
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.PoisContract._ID)),
                cursor.getDouble(cursor.getColumnIndex(SpeedCamContract.PoisContract.LONGITUDE)),
                cursor.getDouble(cursor.getColumnIndex(SpeedCamContract.PoisContract.LATITUDE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.TYPE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.SPEEDLIMIT)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.DIRTYPE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.DIRECTION)),
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.PoisContract.UPDATE_DATETIME)) // Update DateTime
        );
        return poi;
    }

    /**
     * Reads a full pois row, including ownership, local id and karma, so the projection must go
     * beyond POIS_MAIN_COLUMNS. A null cursor yields null, but an empty or exhausted cursor is not
     * checked here, so position it on a row first.
     */
    public static Poi createPoiFromCursor(Cursor cursor) {
        Poi poi;

        if (cursor == null) {
            return null;
        }

        poi = new Poi(
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.PoisContract._ID)),
                cursor.getDouble(cursor.getColumnIndex(SpeedCamContract.PoisContract.LONGITUDE)),
                cursor.getDouble(cursor.getColumnIndex(SpeedCamContract.PoisContract.LATITUDE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.TYPE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.SPEEDLIMIT)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.DIRTYPE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.DIRECTION)),
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.PoisContract.UPDATE_DATETIME))
        );
        // Only the value 1 marks the poi as the user's own, which matches what
        // createContentValuesForPOI writes.
        poi.setMineOwnPoi(cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.IS_MY_POI)) == 1);
        poi.setLocalId(cursor.getString(cursor.getColumnIndex(SpeedCamContract.PoisContract.LOCAL_ID)));
        poi.setRating(cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.POI_KARMA)));
        return poi;
    }

    /**
     * Reads a poi_pending row as written by createContentValuesForPOIToServer, for cursors using
     * POI_PENDING_MAIN_COLUMNS. The PoisContract names resolve to identical poi_pending column
     * names.
     */
    public static Poi createPendingPOIFromCursor(Cursor cursor) {
        Poi poi = new Poi(
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.PoisContract._ID)),
                cursor.getString(cursor.getColumnIndex(SpeedCamContract.PoisContract.COUNTRY_CODE)),
                cursor.getDouble(cursor.getColumnIndex(SpeedCamContract.PoisContract.LONGITUDE)),
                cursor.getDouble(cursor.getColumnIndex(SpeedCamContract.PoisContract.LATITUDE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.TYPE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.SPEEDLIMIT)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.DIRTYPE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.PoisContract.DIRECTION)),
                cursor.getString(cursor.getColumnIndex(SpeedCamContract.PoiPendingContract.COMMENT)),
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.PoiPendingContract.CREATING_TIMESTAMP))
        );
        return poi;
    }

    /**
     * history_id is left out so that SQLite assigns it, because HISTORY_ID is an INTEGER PRIMARY
     * KEY.
     */
    public static ContentValues createContentValuesAddHistoryItem(long poiId, float distanceTo, long updateDateTime) {
        ContentValues cv = new ContentValues();
        cv.put(SpeedCamContract.HistoryContract.POI_ID, poiId);
        cv.put(SpeedCamContract.HistoryContract.DISTANCE_TO, distanceTo);
        cv.put(SpeedCamContract.HistoryContract.UPDATE_DATETIME, updateDateTime);

        return cv;
    }

    /**
     * The cursor row must hold the history columns and also the POIS_MAIN_COLUMNS poi columns that
     * createFullPOIFromCursor reads from the same row. That means it expects a history query
     * joined with pois.
     */
    public static DetectionRecord createHistoryItemFromCursor(Cursor cursor) {
        DetectionRecord historyItem = new DetectionRecord(
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.HistoryContract.HISTORY_ID)),
                createFullPOIFromCursor(cursor),
                cursor.getFloat(cursor.getColumnIndex(SpeedCamContract.HistoryContract.DISTANCE_TO)),
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.HistoryContract.UPDATE_DATETIME))
        );

        return historyItem;
    }

    /**
     * Reverses createContentValuesForDeletePoiPending. is_online_poi counts as true only when it
     * is 1.
     */
    public static PoiReport createPendingDeletingPOIFromCursor(Cursor cursor) {
        PoiReport poiReport = new PoiReport(
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.DeletePoiPendingContract.POI_ID)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.DeletePoiPendingContract.IS_ONLINE_POI)) == 1,
                cursor.getString(cursor.getColumnIndex(SpeedCamContract.DeletePoiPendingContract.USER_ID)),
                cursor.getString(cursor.getColumnIndex(SpeedCamContract.DeletePoiPendingContract.COMMENT))
        );
        return poiReport;
    }

    /**
     * user_id is NOT NULL in the table, so a null userID makes the insert fail. The unique index
     * on poi_id and is_online_poi allows one pending deletion per pair.
     */
    public static ContentValues createContentValuesForDeletePoiPending(long poi_id, boolean isOnlinePoi, String userID, String comment) {
        ContentValues cv = new ContentValues();
        cv.put(SpeedCamContract.DeletePoiPendingContract.POI_ID, poi_id);
        cv.put(SpeedCamContract.DeletePoiPendingContract.IS_ONLINE_POI, (isOnlinePoi?1:0));
        cv.put(SpeedCamContract.DeletePoiPendingContract.USER_ID, userID);
        cv.put(SpeedCamContract.DeletePoiPendingContract.COMMENT, comment);

        return cv;
    }

    /**
     * Unlike the history writer, this copies the id from the record, so the waiting_poi primary
     * key comes from the caller. cursorToWaitPoi reads the same seven columns back.
     */
    public static ContentValues createContentValuesForWaitPoi(PoiRecord poiRecord) {
        ContentValues cv = new ContentValues();
        cv.put(SpeedCamContract.WaitingPoiContract._ID, poiRecord.id);
        cv.put(SpeedCamContract.WaitingPoiContract.LATITUDE, poiRecord.lat);
        cv.put(SpeedCamContract.WaitingPoiContract.LONGITUDE, poiRecord.lon);
        cv.put(SpeedCamContract.WaitingPoiContract.DIRECTION, poiRecord.direction);
        cv.put(SpeedCamContract.WaitingPoiContract.COUNTRY_CODE, poiRecord.countryCode);
        cv.put(SpeedCamContract.WaitingPoiContract.COMMENT, poiRecord.comment);
        cv.put(SpeedCamContract.WaitingPoiContract.CREATING_TIMESTAMP, poiRecord.creatingTS);

        return cv;
    }

    /**
     * Converts a batch for bulk insertion: every poi shares one countryCode, is marked as not the
     * user's own and gets no local id. An empty list gives an empty array, and a null list throws
     * at the loop.
     */
    public static ContentValues[] createContentValues(List<Poi> pois, String countryCode){
        List<ContentValues> dataList = new ArrayList<>();
        for (Poi poi : pois) {
            dataList.add( createContentValuesForPOI(poi, countryCode, false, null));
        }

        return dataList.toArray(new ContentValues[0]);
    }

    /**
     * Builds the spherical cosine expression for the distance between the given point
     * and a poi row, based on the precomputed coslat, coslng, sinlat and sinlng columns.
     */
    public static String buildDistanceQuery(double latitude, double longitude){
        // These are the same trig factors as the stored columns, computed once for the query point
        // and inlined as literals.
        double lat_cos = Math.cos(deg2rad(latitude));
        double lat_sin = Math.sin(deg2rad(latitude));
        double lng_cos = Math.cos(deg2rad(longitude));
        double lng_sin = Math.sin(deg2rad(longitude));
        // The string is cos(lat)*coslat*(coslng*cos(lng)+sinlng*sin(lng))+sin(lat)*sinlat. The
        // bracket equals the cosine of the longitude difference, so the whole value is the cosine
        // of the central angle between the points. It is 1 when the points coincide and falls
        // toward -1 as they move apart, so a larger value means nearer. The column names are
        // literals and must stay equal to PoisContract's COS_LAT, COS_LNG, SIN_LAT and SIN_LNG.
        return  "("
                + "" + lat_cos + "" + "*" + "coslat"+"*(coslng*" + lng_cos + "+sinlng*" + lng_sin + ")+" + lat_sin + ""
                + "*sinlat)";
    }

    /**
     * Converts km to partial value based on earth radius (6371 km)
     */
    public static double convertKmToPartialDistance(double km) {
        // Turns a radius into the cosine of the matching central angle, the same quantity
        // buildDistanceQuery yields. A row therefore lies within km when that expression is at
        // least this value. km 0 gives 1, and the result falls as km grows, reaching 0 at a
        // quarter of the earth's circumference.
        return Math.cos(km / LocationUtils.EARTH_RADIUS_KM);
    }

    /**
     * Only type, speed limit, direction type and direction are set. An update with these values
     * leaves position, id, trig columns, karma and ownership unchanged.
     */
    public static ContentValues createContentValuesForEditedPOI(PoiEdit poiEdit) {
        ContentValues values = new ContentValues();
        values.put(SpeedCamContract.PoisContract.TYPE, poiEdit.type);
        values.put(SpeedCamContract.PoisContract.SPEEDLIMIT, poiEdit.speedLimit);
        values.put(SpeedCamContract.PoisContract.DIRTYPE, poiEdit.dirType);
        values.put(SpeedCamContract.PoisContract.DIRECTION, poiEdit.direction);

        return values;
    }

    /**
     * convertType is stored by enum name and read back with valueOf, so renaming a PoiEditType
     * constant makes older rows unreadable. The unique index on poi_id and edit_convert_type
     * allows one pending edit of each kind per poi. _id is not set, so SQLite assigns it.
     */
    public static ContentValues createContentValuesForEditingPoiPending(PoiEdit poiEdit, String userId) {
        ContentValues values = new ContentValues();
        values.put(SpeedCamContract.EditedPoiPendingContract.EDIT_CONVERT_TYPE, poiEdit.convertType.name());
        values.put(SpeedCamContract.EditedPoiPendingContract.POI_ID, poiEdit.poi_id);
        values.put(SpeedCamContract.EditedPoiPendingContract.LATITUDE, poiEdit.lat);
        values.put(SpeedCamContract.EditedPoiPendingContract.LONGITUDE, poiEdit.lon);
        values.put(SpeedCamContract.EditedPoiPendingContract.TYPE, poiEdit.type);
        values.put(SpeedCamContract.EditedPoiPendingContract.SPEEDLIMIT, poiEdit.speedLimit);
        values.put(SpeedCamContract.EditedPoiPendingContract.DIRTYPE, poiEdit.dirType);
        values.put(SpeedCamContract.EditedPoiPendingContract.DIRECTION, poiEdit.direction);
        values.put(SpeedCamContract.EditedPoiPendingContract.USER_ID, userId);
        values.put(SpeedCamContract.EditedPoiPendingContract.CREATING_TIMESTAMP, poiEdit.creatingTS);

        // A null bitmap is left out of the values rather than stored. An insert then leaves the
        // nullable column NULL, and createPendingEditingPOIFromCursor maps it back to null.
        if (poiEdit.linesBitMap != null) {
            values.put(SpeedCamContract.EditedPoiPendingContract.LINES_BITMAP, poiEdit.linesBitMap);
        }

        return values;
    }

    public static PoiEdit createPendingEditingPOIFromCursor(Cursor cursor) {
        Log.d(TAG, "createPendingEditingPOIFromCursor");
        // valueOf throws for a null or unknown edit_convert_type. The isNull check stops a NULL
        // lines_bitmap from being read as a number, so null survives the round trip.
        PoiEdit poiEdit = new PoiEdit(
                PoiEdit.PoiEditType.valueOf(cursor.getString(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.EDIT_CONVERT_TYPE))),
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.POI_ID)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.TYPE)),
                cursor.getDouble(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.LATITUDE)),
                cursor.getDouble(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.LONGITUDE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.SPEEDLIMIT)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.DIRTYPE)),
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.DIRECTION)),
                cursor.isNull(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.LINES_BITMAP)) ? null : cursor.getInt(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.LINES_BITMAP)),
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.CREATING_TIMESTAMP)) ,
                cursor.getString(cursor.getColumnIndex(SpeedCamContract.EditedPoiPendingContract.USER_ID))
        );

        return poiEdit;
    }

    /////// Countries /////////////
    public static ContentValues createContentValuesForInsertNewCountry(String countryCode, String countryName, int serverAmount, long updateDateTime) {
        // A new country starts as NOT_UPDATED with both timestamps equal to updateDateTime.
        // version and amount are not written, so version is NULL and amount takes its default of
        // 0.
        ContentValues values = new ContentValues();
        values.put(SpeedCamContract.CountriesContract.COUNTRY_CODE, countryCode);
        values.put(SpeedCamContract.CountriesContract.COUNTRY_NAME, countryName);
        values.put(SpeedCamContract.CountriesContract.SERVER_AMOUNT, serverAmount);
        values.put(SpeedCamContract.CountriesContract.STATUS, CountryDownload.DownloadStatus.NOT_UPDATED.name());
        values.put(SpeedCamContract.CountriesContract.UPDATE_DATETIME, updateDateTime);
        values.put(SpeedCamContract.CountriesContract.SERVER_UPDATE_DATETIME, updateDateTime);

        return values;
    }

    /**
     * Updates only version, amount and status. The status is written by name, matching what
     * createUpdatesCountryFromCursor parses.
     */
    public static ContentValues createContentValuesForUpdateCountry(String version, int amount, CountryDownload.DownloadStatus downloadStatus) {
        ContentValues values = new ContentValues();
        values.put(SpeedCamContract.CountriesContract.VERSION, version);
        values.put(SpeedCamContract.CountriesContract.AMOUNT, amount);
        values.put(SpeedCamContract.CountriesContract.STATUS, downloadStatus.name());

        return values;
    }

    /**
     * Expects the COUNTRIES_MAIN_COLUMNS projection. A null or unknown STATUS makes valueOf throw.
     */
    public static CountryDownload createUpdatesCountryFromCursor(Cursor cursor) {
        // Columns are found by name, so the order of COUNTRIES_MAIN_COLUMNS does not matter; only
        // that all eight are present.
        CountryDownload countryDownload = new CountryDownload(
                cursor.getString(cursor.getColumnIndex(SpeedCamContract.CountriesContract.COUNTRY_CODE)), // countryCode,
                cursor.getString(cursor.getColumnIndex(SpeedCamContract.CountriesContract.COUNTRY_NAME)), // countryName,
                cursor.getString(cursor.getColumnIndex(SpeedCamContract.CountriesContract.VERSION)), // version,
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.CountriesContract.AMOUNT)), // amount,
                cursor.getInt(cursor.getColumnIndex(SpeedCamContract.CountriesContract.SERVER_AMOUNT)), // serverAmount,
                CountryDownload.DownloadStatus.valueOf(cursor.getString(cursor.getColumnIndex(SpeedCamContract.CountriesContract.STATUS))),
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.CountriesContract.UPDATE_DATETIME) ),  // updateDateTime
                cursor.getLong(cursor.getColumnIndex(SpeedCamContract.CountriesContract.SERVER_UPDATE_DATETIME) )  // serverUpdateDateTime
        );

        return countryDownload;
    }

    /**
     * Reverses createContentValuesForWaitPoi, including the caller-assigned id. The row needs all
     * seven waiting_poi columns.
     */
    public static PoiRecord cursorToWaitPoi(Cursor cursor) {
        PoiRecord poiRecord = new PoiRecord(
                cursor.getLong(cursor.getColumnIndex( SpeedCamContract.WaitingPoiContract._ID )),
                cursor.getDouble(cursor.getColumnIndex( SpeedCamContract.WaitingPoiContract.LATITUDE )),
                cursor.getDouble(cursor.getColumnIndex( SpeedCamContract.WaitingPoiContract.LONGITUDE )),
                cursor.getInt(cursor.getColumnIndex( SpeedCamContract.WaitingPoiContract.DIRECTION )),
                cursor.getString(cursor.getColumnIndex( SpeedCamContract.WaitingPoiContract.COUNTRY_CODE )),
                cursor.getString(cursor.getColumnIndex( SpeedCamContract.WaitingPoiContract.COMMENT )),
                cursor.getLong(cursor.getColumnIndex( SpeedCamContract.WaitingPoiContract.CREATING_TIMESTAMP ))
        );

        return poiRecord;
    }
}
