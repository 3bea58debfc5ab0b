/*
 * Pulls the country list from the server and mirrors it into the countries content provider,
 * blocking until every country has been written. For each country it queries the provider by the
 * lower-cased country code. If any row comes back, it updates that row's POI count and last-update
 * time; otherwise it inserts a new row that also carries the name. A static flag, set on entry and
 * cleared in a finally block, makes a call that finds a fetch already under way return true
 * without doing anything.
 */
package com.talvofen.speedcam.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.talvofen.speedcam.nework.RemoteConnection;
import com.talvofen.speedcam.provider.PoiDataMapper;
import com.talvofen.speedcam.provider.SpeedCamContract;

import app.model.CountryList;

import java.util.Locale;

public class CountriesUpdater {

    private static final String TAG = "UpdatesHelper";

    /**
     * True only between entry and the finally block of fetchServerCountries, so an early return or
     * exception cannot leave it set.
     */
    private static boolean sCountriesFetchingIsRunning;

    /**
     * The blocking call, need to call from the not UI thread.
     */
    public synchronized static boolean fetchServerCountries(Context context) {
        Log.d(TAG, "fetchServerCountries");
        // Reports success rather than failure, so the caller treats a skipped call the same as a
        // completed one.
        if (sCountriesFetchingIsRunning) {
            Log.d(TAG, "fetchServerCountries exit because is running");
            return true;
        }
        sCountriesFetchingIsRunning = true;
        try {
            // ObtainCountries
            RemoteConnection connection = new RemoteConnection();
            // A null list means the fetch failed; false is returned before any provider row is
            // touched.
            CountryList countryList = connection.getServerCountries();
            if (countryList == null) {
                return false;
            }

            Log.d(TAG, "fetchServerCountries countryList.countries.size: " + countryList.countries.size());
            for (CountryList.Country country : countryList.countries) {
                boolean countryExist = false;

                // Locale.ROOT keeps the lowercasing independent of the device language, so the
                // same code is stored and matched on every device.
                String countryCode = country.countryCode.toLowerCase(Locale.ROOT);

                // The selection is null and the code goes only into the selection arguments, so
                // how rows are matched to the code is decided by the provider for RAW_CONTENT_URI.
                Cursor cursor = context.getContentResolver().query(
                        SpeedCamContract.CountriesContract.RAW_CONTENT_URI,
                        null, null, new String[] { countryCode }, null);

                if (cursor != null) {
                    try {
                        // On an empty cursor, isAfterLast is already true after moveToFirst, so
                        // the loop never runs and the country counts as new; any row at all marks
                        // it as existing.
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            cursor.moveToNext();
                            countryExist = true;
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "refreshCountriesTask error in doInBackground ", e);
                    } finally {
                        cursor.close();
                    }
                }

                if (countryExist) {
                    // The three arguments are positional: POI count, last-update time, then the
                    // code that picks the row. The stored country name is not changed on update.
                    context.getContentResolver().update(
                            SpeedCamContract.CountriesContract.RAW_CONTENT_URI,
                            null,
                            null,
                            new String[] {
                                    String.valueOf(country.poiCount),
                                    String.valueOf(country.lastUpdateTime),
                                    countryCode
                            });
                } else {
                    // insert
                    Log.d(TAG, "fetchServerCountries insert new case");
                    // Inserts go through CONTENT_URI, not the raw URI used for the query and the
                    // update.
                    context.getContentResolver().insert(
                            SpeedCamContract.CountriesContract.CONTENT_URI,
                            PoiDataMapper.createContentValuesForInsertNewCountry(
                                    countryCode,
                                    country.countryName,
                                    country.poiCount,
                                    country.lastUpdateTime
                            ));
                }
            }

            return true;
        } finally {
            sCountriesFetchingIsRunning = false;
        }
    }
}
