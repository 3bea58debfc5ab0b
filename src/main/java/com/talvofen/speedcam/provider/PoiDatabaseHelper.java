/*
 * Static helpers that read and write POIs, rating history, pending edits, waiting POIs and country
 * download records through the app's ContentResolver, using the URIs in SpeedCamContract. Rows are
 * converted both ways by PoiDataMapper: write methods build ContentValues with it, and read
 * methods walk a cursor and map each row. There is no instance state, so every method takes a
 * Context or a ContentResolver. Most reads catch exceptions, log them and fall back to null, false
 * or the rows read so far. getPoisInRadiusKm is the only synchronized method, so radius queries
 * run one at a time on the class lock.
 */
package com.talvofen.speedcam.provider;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.talvofen.speedcam.entity.CountryDownload;
import com.talvofen.speedcam.entity.Rating;
import com.talvofen.speedcam.util.PoiUtils;

import app.model.Poi;
import app.model.PoiEdit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class PoiDatabaseHelper {
    private static final String TAG = "XXX_DatabaseHelper";

    /**
     * Delegates with createLocalId false, so the inserted POI gets no local id and the mapper is
     * told it is not an own POI.
     */
    public static Uri addNewPOI(Context context, Poi poi) {
        Log.d(TAG, "addNewPOI");
        return addNewPOIExt(context, poi, false);
    }

    /**
     * When createLocalId is true, a random UUID string becomes the row's local id, and
     * deletePoiByLocalId can later match it through local_id. The flag and the id go to the mapper
     * together, so the id is null whenever the flag is false. Returns the URI from the insert,
     * which is also only logged here.
     */
    public static Uri addNewPOIExt(Context context, Poi poi, boolean createLocalId) {
        Log.d(TAG, "addNewPOI ext");
        String id = null;
        if (createLocalId) {
            // only own POIs get a local id
            id = UUID.randomUUID().toString();
        }
        final ContentResolver contentResolver = context.getContentResolver();
        Uri result = contentResolver.insert(SpeedCamContract.PoisContract.CONTENT_URI,
                PoiDataMapper.createContentValuesForPOI(poi, "-", createLocalId, id));
        Log.d(TAG, "addNewPOI for isMyPoi: " + createLocalId + ", newLocalId: " + id);
        Log.d(TAG, "addNewPOI result:" + result);
        return result;
    }

    /**
     * Stores a karma value for a POI keyed by its id and online flag; getRatingHistory reads it
     * back using the same pair.
     */
    public static Uri addToRatingHistory(Context context, long poiId, boolean isOnlinePoi, int karma,
        long updateTime) {
        final ContentResolver contentResolver = context.getContentResolver();
        Uri result = contentResolver.insert(SpeedCamContract.RatingHistoryContract.CONTENT_URI,
                PoiDataMapper.createContentValuesForRatingHistory(poiId, isOnlinePoi, karma, updateTime));
        Log.d(TAG, "addToRatingHistory result:" + result);
        return result;
    }

    /**
     * A null id gives a null where clause, so the provider receives no row filter at all. A
     * non-null id is concatenated into the clause as a number, for example 42 gives "_id=42".
     */
    public static void deletePoi(Context ctx, Long id) {
        Log.d(TAG, "deletePoi for id:" + id);
        final ContentResolver contentResolver = ctx.getContentResolver();
        String whereStr = id == null ? null : "_id=" + id;
        int deletedRows = contentResolver.delete(SpeedCamContract.PoisContract.CONTENT_URI,
                whereStr, null);
        Log.d(TAG, "deletePoi deleted rows:" + deletedRows);
    }

    /**
     * Unlike deletePoi, the id is bound as a selection argument, and the number of deleted rows is
     * returned to the caller.
     */
    public static int deletePoiByLocalId(Context ctx, String localId) {
        Log.d(TAG, "deletePoiByLocalId for localId:" + localId);
        final ContentResolver contentResolver = ctx.getContentResolver();
        int deletedRows = contentResolver.delete(SpeedCamContract.PoisContract.CONTENT_URI,
                "local_id=?",
                new String[] {
                    localId
                });
        Log.d(TAG, "deletePoiByLocalId deleted rows:" + deletedRows);
        return deletedRows;
    }

    /**
     * Updates the rows whose _id equals poiEdit.poi_id with the values the mapper builds from the
     * edit. The updated count is only logged, so a missing row goes unnoticed by callers.
     */
    public static void editPOI(Context ctx, PoiEdit poiEdit) {
        Log.d(TAG, "editPOI");
        final ContentResolver contentResolver = ctx.getContentResolver();
        int updatedRows = contentResolver.update(
                SpeedCamContract.PoisContract.CONTENT_URI,
                PoiDataMapper.createContentValuesForEditedPOI(poiEdit),
                "_id=?",
                new String[] {
                    String.valueOf(poiEdit.poi_id)
                });
        Log.d(TAG, "editPOI updatedRows: " + updatedRows);
    }

    /**
     * Returns null when the cursor is null, when no row matches, or when the query or mapping
     * throws. Only the first row is used, and it is mapped with createFullPOIFromCursor over
     * POIS_MAIN_COLUMNS rather than the lighter createPoiFromCursor used by the list methods.
     */
    public static Poi getPoiById(ContentResolver cr, long poiId) {
        Log.d(TAG, "getPoiById id: " + poiId);
        Poi poi = null;
        Cursor c = null;
        try {
            c = cr.query(SpeedCamContract.PoisContract.CONTENT_URI,
                    SpeedCamContract.PoisContract.POIS_MAIN_COLUMNS,
                    "_id=?",
                    new String[] {
                        String.valueOf(poiId)
                    }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    poi = PoiDataMapper.createFullPOIFromCursor(c);
                }
                c.close();
            }

        } catch (Exception e) {
            Log.e(TAG, "error ", e);
        } finally {
            if (c != null)
                c.close();
        }
        return poi;
    }

    /**
     * Returns true only when at least one POI row has this country code. A null or empty code
     * returns false without any query, and any exception also yields false.
     */
    public static boolean checkIfDatabaseExistsForCountry(ContentResolver cr, String country_code) {
        Log.w(TAG, "checkIfDatabaseExistsForCountry countryCode is: " + country_code);
        Cursor cursor = null;
        boolean result = false;
        try {

            if (TextUtils.isEmpty(country_code)) {
                Log.w(TAG, "checkIfDatabaseExistsForCountry countryCode is empty!");
                result = false;
            } else {
                // The order string ends in LIMIT 1, so a provider that places it after ORDER BY
                // returns at most one row and the count check stays cheap.
                String order = "country_code DESC LIMIT 1";
                String selection = "country_code=?";
                cursor = cr.query(SpeedCamContract.PoisContract.CONTENT_URI, null, selection,
                        new String[] {
                            country_code
                        }, order);
                if (cursor != null) {
                    Log.d(TAG, "checkIfDatabaseExistsForCountry cursor.getCount() " + cursor.getCount());
                    result = cursor.getCount() > 0;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error ", e);
            result = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Same check as checkIfDatabaseExistsForCountry but with no selection, so any POI row counts.
     * The boxed Boolean is never null here, because result starts false and only a count
     * comparison replaces it.
     */
    public static Boolean checkIfAnyPoiExistsInDatabase(ContentResolver cr) {
        Cursor cursor = null;
        boolean result = false;
        try {

            String order = "country_code DESC LIMIT 1";
            cursor = cr.query(SpeedCamContract.PoisContract.CONTENT_URI, null, null,
                    null, order);
            if (cursor != null) {
                Log.d(TAG, "checkIfAnyPoiExistsInDatabase cursor.getCount() " + cursor.getCount());
                result = cursor.getCount() > 0;
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "error ", e);
            result = false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return result;
    }

    /**
     * Matches POIs at exactly this latitude, longitude and type that are not own POIs
     * (is_my_poi=0). The doubles are bound as their Java string form, so 52.5 is sent as "52.5",
     * and the match depends on the stored text comparing equal. A null cursor gives an empty list.
     */
    public static List<Poi> getNotMyPoisByLatLonType(Context context, double lat, double lon, int type) {
        Log.d(TAG, "getNotMyPoisByLatLonType");
        List<Poi> result = new ArrayList<Poi>();
        final ContentResolver contentResolver = context.getContentResolver();
        String query = "latitude=? "
                + " AND " + "longitude=? "
                + " AND " + "type=? "
                + " AND " + "is_my_poi=0";
        Cursor cursor = contentResolver.query(SpeedCamContract.PoisContract.CONTENT_URI, null, query, new String[] {
                "" + lat, "" + lon, "" + type
        }, null);
        if (cursor == null) {
            Log.d(TAG, "getNotMyPoisByLatLonType cursor is NULL");
            return result;
        }
        try {
            // On an empty cursor moveToFirst leaves it after the last row, so the loop does not
            // run. Rows that PoiDataMapper maps to null are skipped. An exception mid-loop keeps the
            // POIs already read.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Poi poi = PoiDataMapper.createPoiFromCursor(cursor);
                if (poi != null) {
                    result.add(poi);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "getNotMyPoisByLatLonType error:", e);
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Collects every own POI (is_my_poi=1) with the same loop as the other list readers. A null
     * cursor or an exception part way through returns the empty list or the POIs read so far.
     */
    public static List<Poi> getAllMyOwnPois(Context context) {
        List<Poi> res = new LinkedList<Poi>();
        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(SpeedCamContract.PoisContract.CONTENT_URI, null, "is_my_poi=1", null, null);
        if (cursor == null) {
            Log.d(TAG, "getPoisInRadiusKm cursor is NULL");
            return res;
        }
        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Poi poi = PoiDataMapper.createPoiFromCursor(cursor);
                if (poi != null) {
                    res.add(poi);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "getPoisInRadiusKm error:", e);
        } finally {
            cursor.close();
        }
        Log.d(TAG, "getPOIWithinRadius() result size is = " + res.size());
        return res;
    }

    /**
     * Radius lookup on GET_IN_RADIUS_CONTENT_URI with a null selection, so the provider reads its
     * inputs from the argument array by position: latitude, longitude, radius in km, type filter,
     * and the exclude flag. A null filter is replaced by the types allowed in the settings, and an
     * empty filter returns an empty list without querying.
     */
    public static synchronized List<Poi> getPoisInRadiusKm(Context context, double lat, double lon,
        double radiusKm, int limit, Integer[] filter, boolean excludeMyPois) {

        List<Poi> res = new LinkedList<Poi>();

        if (filter == null) {
            filter = PoiUtils.getAllowedNonOnlinePoiTypesFromSettings(context);
        }

        if (filter.length == 0) {
            Log.d(TAG, "nothing to show because all types are disabled. Exit.");
            return res;
        } else {
            Log.d(TAG, "need filter because filter size is:" + filter.length);
        }

        // A limit of zero or less leaves the sort order null, so no ordering or row cap is
        // requested.
        String sortOrder = null;
        if (limit > 0) {
            // This string carries its own ORDER BY keyword, for example limit 20 gives " ORDER BY
            // update_datetime DESC LIMIT 20", so the newest POIs are kept when the limit applies.
            sortOrder = " ORDER BY update_datetime DESC"
                    + " LIMIT " + limit;
        }

        // Arrays.toString turns a filter of {1, 3} into "[1, 3]", and excludeMyPois becomes "true"
        // or "false"; the provider has to parse both from these exact forms.
        String[] queryParams = new String[] {
                Double.valueOf(lat).toString(), Double.valueOf(lon).toString(),
                Double.valueOf(radiusKm).toString(), Arrays.toString(filter), String.valueOf(excludeMyPois)
        };

        final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(SpeedCamContract.PoisContract.GET_IN_RADIUS_CONTENT_URI, null,
                null,
                queryParams, sortOrder);

        if (cursor == null) {
            Log.d(TAG, "getPoisInRadiusKm cursor is NULL");
            return res;
        }

        try {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Poi poi = PoiDataMapper.createPoiFromCursor(cursor);
                if (poi != null) {
                    res.add(poi);
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
            Log.e(TAG, "getPoisInRadiusKm error:", e);
        } finally {
            cursor.close();
        }
        Log.d(TAG, "getPOIWithinRadius() result size is = " + res.size());
        return res;
    }

    /**
     * Deletes pending edits only where both the POI id and the edit convert type match, and
     * returns the deleted count. A null type is bound as the text "null" by String.valueOf.
     */
    public static int deletePendingEditPoi(Context context, long poiId, String editConvertType) {
        Log.d(TAG, "deletePendingEditPoi");
        final ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.delete(SpeedCamContract.EditedPoiPendingContract.CONTENT_URI,
                "poi_id=?" + " AND "
                        + "edit_convert_type=?",
                new String[] {
                        String.valueOf(poiId), String.valueOf(editConvertType)
                });
    }

    /**
     * Reads poi_karma from the first history row for this POI id and online flag; the flag is
     * written into the clause as 1 or 0. The value stays null when the cursor is null, no row
     * exists, or the query throws, and that null is passed to Rating.fromValue.
     */
    public static Rating getRatingHistory(Context context, long poiId, boolean isOnlinePoi) {
        Log.d(TAG, "getRatingHistory ");
        Integer results = null;

        Cursor cursor = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(
                    SpeedCamContract.RatingHistoryContract.CONTENT_URI,
                    new String[] {
                        "poi_karma"
                    },
                    "poi_id=" + poiId + " AND "
                            + "is_online_poi" + "=" + (isOnlinePoi ? 1 : 0),
                    null, null);

            if (cursor != null && cursor.moveToFirst()) {
                final int karmaColumnIndex = cursor
                        .getColumnIndex("poi_karma");
                results = cursor.getInt(karmaColumnIndex);
            }
        } catch (Exception e) {
            Log.e(TAG, "checkIsWaitPoiExists error ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "getRatingHistory result:" + (results == null ? " null" : results));
        return Rating.fromValue(results);
    }

    /**
     * Returns the row count of the waiting-POI table: 0 when it is empty, and null when the cursor
     * is null or the query throws, so callers must handle null.
     */
    public static Integer getWaitPoiCount(Context context) {
        Log.d(TAG, "checkIsWaitPoiExists");
        Integer results = null;

        Cursor cursor = null;
        try {
            final ContentResolver contentResolver = context.getContentResolver();
            cursor = contentResolver.query(SpeedCamContract.WaitingPoiContract.CONTENT_URI,
                    null, null, null, null);

            if (cursor != null) {
                results = cursor.getCount();
                cursor.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "checkIsWaitPoiExists error ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return results;
    }

    /**
     * Same where-clause rule as deletePoi: a null id sends no filter, and any other id is
     * concatenated into "_id=".
     */
    public static void deleteWaitingPoi(Context context, Long id) {
        Log.d(TAG, "deleteWaitingPoi");
        final ContentResolver contentResolver = context.getContentResolver();
        String whereStr = id == null ? null : "_id=" + id;
        final int deletedRows = contentResolver.delete(SpeedCamContract.WaitingPoiContract.CONTENT_URI,
                whereStr, null);
        Log.d(TAG, "deleteWaitingPoi deleted rows:" + deletedRows);
    }

    /**
     * Returns country download records sorted by country name. With onlyForUpdating false the
     * selection is null, so every country is listed. Unlike the POI readers there is no try block
     * here, and each mapped row is added even when the mapper returns null.
     */
    public static List<CountryDownload> getListOfCountriesFromDB(Context context,
        boolean onlyForUpdating) {
        Log.i(TAG, "getListOfCountriesFromDB onlyForUpdating: " + onlyForUpdating);
        List<CountryDownload> result = new LinkedList<CountryDownload>();
        String query = null;
        if (onlyForUpdating) {
            // Selects countries whose local amount or update time differs from the server's, that
            // already hold POIs (amount>0), and whose status is not NOT_UPDATED. For example,
            // amount 120 with server_amount 130 is selected, while amount 0 is never selected.
            query = "( amount<>server_amount"
                    + " OR update_datetime<>"
                    + "server_update_datetime ) " + " AND "
                    + "amount>0"
                    + " AND status<> '"
                    + CountryDownload.DownloadStatus.NOT_UPDATED.name() + "'";
        }
        Log.i(TAG, "selection: " + query);

        final ContentResolver contentResolver = context.getContentResolver();
        Cursor c = contentResolver.query(SpeedCamContract.CountriesContract.CONTENT_URI,
                SpeedCamContract.CountriesContract.COUNTRIES_MAIN_COLUMNS,
                query, null,
                "country_name ASC");
        if (c != null) {
            c.moveToFirst();

            while (!c.isAfterLast()) {
                CountryDownload country = PoiDataMapper.createUpdatesCountryFromCursor(c);
                result.add(country);
                c.moveToNext();
            }
            c.close();
        }
        return result;
    }
}
