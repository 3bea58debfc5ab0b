/*
 * Creates and upgrades the SQLite schema of the speed camera database through SQLiteOpenHelper. A
 * fresh install gets the complete current schema from recreateScheme, and a downgrade reuses that
 * same method. An upgrade builds a map from each starting version to a one-step migration, then
 * walks the versions from the old one up to the new one, running each step it finds. Some steps
 * catch and log their SQL errors so the following steps still run; the others let the exception
 * escape onUpgrade.
 */
package com.talvofen.speedcam.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

/**
 * SQLiteOpenHelper decides which callback runs by comparing the stored user_version with
 * DATABASE_VERSION, and updates the stored version after the callback returns.
 */
public class RadarDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Raising this number without adding a map entry keyed by the previous value would upgrade the
     * stored version and run no step for that jump.
     */
    private static final int DATABASE_VERSION = 9;
    private static final String TAG = "RadarSQLiteOpenHelper";

    /**
     * Keyed by the version a step starts from, so key 6 holds the 6 to 7 step; it is rebuilt on
     * every onUpgrade call.
     */
    private HashMap<Integer, Runnable> mMigratingMap;

    /**
     * Each Runnable captures the database handed to this call, so the map must be rebuilt for each
     * onUpgrade rather than reused with an older handle.
     */
    private void initDBMigrationMap(final SQLiteDatabase database) {
        Log.d(TAG, "initDBMigrationMap");

        mMigratingMap = new HashMap<>();

        mMigratingMap.put(1, new Runnable() {
            @Override
            public void run() {
                migrationFrom1To2(database);
            }
        });
        mMigratingMap.put(2, new Runnable() {
            @Override
            public void run() {
                migrationFrom2To3(database);
            }
        });

        mMigratingMap.put(3, new Runnable() {
            @Override
            public void run() {
                migrationFrom3To4(database);
            }
        });

        mMigratingMap.put(4, new Runnable() {
            @Override
            public void run() {
                migrationFrom4To5(database);
            }
        });

        mMigratingMap.put(5, new Runnable() {
            @Override
            public void run() {
                migrationFrom5To6(database);
            }
        });

        mMigratingMap.put(6, new Runnable() {
            @Override
            public void run() {
                migrationFrom6To7(database);
            }
        });

        mMigratingMap.put(7, new Runnable() {
            @Override
            public void run() {
                migrationFrom7To8(database);
            }
        });

        mMigratingMap.put(8, new Runnable() {
            @Override
            public void run() {
                migrationFrom8To9(database);
            }
        });
    }

    private void migrationFrom1To2(SQLiteDatabase database) {
        Log.d(TAG, "migrationFrom1To2");
        // IF NOT EXISTS makes this step harmless if the table is already present.
        final String CREATE_TABLE_WAITING_POI = "CREATE TABLE IF NOT EXISTS waiting_poi ("
                + "_id INTEGER PRIMARY KEY, "
                + "latitude REAL NOT NULL, "
                + "longitude REAL NOT NULL, "
                + "direction INTEGER, "
                + "country_code TEXT, "
                + "comment TEXT, "
                + "creatingTS DATE );";
        database.execSQL(CREATE_TABLE_WAITING_POI);
        Log.d(TAG, "migrationFrom1To2 DONE");
    }

    private void migrationFrom2To3(SQLiteDatabase database) {
        Log.d(TAG, "migrationFrom2To3");
        // Not wrapped in try, so if pois already has this column the SQL error propagates out of
        // onUpgrade and the whole upgrade fails.
        final String updatePOITable = "ALTER TABLE pois ADD COLUMN update_datetime DATE ";
        database.execSQL(updatePOITable);
        Log.d(TAG, "migrationFrom2To3 DONE");
    }

    private void migrationFrom3To4(SQLiteDatabase database) {
        Log.d(TAG, "migrationFrom3To4");
        // poi_id is the primary key, so at most one rating row exists per POI id.
        final String CREATE_TABLE_RATING_HISTORY = "CREATE TABLE IF NOT EXISTS rating_history"
                + " (poi_id INTEGER PRIMARY KEY, "
                + "is_online_poi BOOLEAN NOT NULL, "
                + "poi_karma INTEGER NOT NULL, "
                + "update_datetime DATE "
                + ");";
        database.execSQL(CREATE_TABLE_RATING_HISTORY);

        // This second statement is unguarded, so a failure here aborts the upgrade even though
        // rating_history was already created.
        final String updateCountriesTable = "ALTER TABLE countries ADD COLUMN server_update_datetime DATE ";
        database.execSQL(updateCountriesTable);

        Log.d(TAG, "migrationFrom3To4 DONE");
    }

    private void migrationFrom4To5(SQLiteDatabase database) {
        Log.d(TAG, "migrationFrom4To5");
        // The table already has a comment column here, which is why the 6 to 7 step's ALTER can
        // fail and is caught there.
        final String CREATE_TABLE_DELETE_PENDING_POI = "CREATE TABLE IF NOT EXISTS delete_poi_pending"
                + " (poi_id INTEGER NOT NULL, "
                + "is_online_poi BOOLEAN NOT NULL, "
                + "user_id TEXT NOT NULL, "
                + "comment TEXT "
                + "); ";
        database.execSQL(CREATE_TABLE_DELETE_PENDING_POI);

        // The unique index allows one pending delete per (poi_id, is_online_poi) pair; a second
        // insert for the same pair fails unless the caller picks a replace or ignore conflict
        // strategy.
        final String CREATE_INDEX_DELETE_PENDING_POI = "CREATE UNIQUE INDEX IF NOT EXISTS delete_poi_pending_unique ON "
                + "delete_poi_pending ("
                + "poi_id, "
                + "is_online_poi);";
        database.execSQL(CREATE_INDEX_DELETE_PENDING_POI);
        Log.d(TAG, "migrationFrom4To5 DONE");
    }

    private void migrationFrom5To6(SQLiteDatabase database) {
        Log.d(TAG, "migrationFrom5To6");

        // A failing ALTER, for example when the column already exists, is only logged so that
        // later steps still run.
        try {
            final String updatePOITable = "ALTER TABLE pois ADD COLUMN poi_karma INTEGER ";
            database.execSQL(updatePOITable);
        } catch (Exception e) {
            Log.d(TAG, "migrationFrom5To6 error: ",e);
        }
        Log.d(TAG, "migrationFrom5To6 DONE");
    }

    private void migrationFrom6To7(SQLiteDatabase database) {
        Log.d(TAG, "migrationFrom6To7");
        try {
            // Where the 4 to 5 step created delete_poi_pending with comment already, this ALTER
            // hits a duplicate column and the error is only logged.
            final String updateDeletePOIPendingTable = "ALTER TABLE delete_poi_pending ADD COLUMN comment TEXT ";
            database.execSQL(updateDeletePOIPendingTable);
        } catch (Exception e) {
            Log.d(TAG, "migrationFrom6To7 error: ",e);
        }
        Log.d(TAG, "migrationFrom6To7 DONE");
    }


    private void migrationFrom7To8(SQLiteDatabase database) {
        Log.d(TAG, "migrationFrom7To8");
        final String CREATE_TABLE_EDIT_POI_PENDING = "CREATE TABLE IF NOT EXISTS edited_poi_pending"
                + " (_id INTEGER PRIMARY KEY, "
                + "poi_id INTEGER NOT NULL, "
                + "latitude REAL NOT NULL, "
                + "longitude REAL NOT NULL, "
                + "type INTEGER, "
                + "speedlimit INTEGER, "
                + "dirtype INTEGER, "
                + "direction INTEGER, "

                + "edit_convert_type TEXT, "
                + "lines_bitmap INTEGER NULL, "
                + "user_id TEXT, "

                + " creatingTS DATE" + ");";

        database.execSQL(CREATE_TABLE_EDIT_POI_PENDING);

        // At most one pending edit per POI for each edit_convert_type value.
        final String CREATE_INDEX_EDIT_POI_PENDING = "CREATE UNIQUE INDEX IF NOT EXISTS edited_poi_pending_unique ON "
                + "edited_poi_pending ("
                + "poi_id, "
                + "edit_convert_type);";
        database.execSQL(CREATE_INDEX_EDIT_POI_PENDING);

        Log.d(TAG, "migrationFrom7To8 DONE");
    }

    private void migrationFrom8To9(SQLiteDatabase database) {
        Log.d(TAG, "migrationFrom8To9");
        try {
            final String updatePOITable = "ALTER TABLE pois ADD COLUMN local_id TEXT ";
            database.execSQL(updatePOITable);
            final String updatePOITable2 = "ALTER TABLE pois ADD COLUMN is_my_poi INTEGER DEFAULT 0";
            database.execSQL(updatePOITable2);
            // recreate table
            final String dropTableSQL = "DROP TABLE IF EXISTS pois";
            database.execSQL(dropTableSQL);
            database.execSQL("CREATE TABLE IF NOT EXISTS pois (local_id TEXT, _id INTEGER, country_code TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, type INTEGER, speedlimit INTEGER, dirtype INTEGER, direction INTEGER, coslat REAL NOT NULL, coslng REAL NOT NULL, sinlat REAL NOT NULL, sinlng REAL NOT NULL, update_datetime DATE, poi_karma INTEGER, is_my_poi INTEGER DEFAULT 0 );");
            // countries is emptied along with pois.
            final String clearCountriesTableSQL = "DELETE FROM countries";
            database.execSQL(clearCountriesTableSQL);
        } catch (Exception e) {
            Log.d(TAG, "migrationFrom8To9 error: ", e);
        }

        Log.d(TAG, "migrationFrom8To9 finished success!");
    }

    /**
     * Builds the full version 9 schema in one go, so fresh installs never run the migrations.
     * countries, history, poi_pending and rating_poi_pending are created only here. Every
     * statement uses IF NOT EXISTS, so on an existing database only missing tables and indexes are
     * added and existing tables keep their columns.
     */
    private void recreateScheme(SQLiteDatabase database) {
        Log.d(TAG, "recreateScheme");
        database.execSQL("CREATE TABLE IF NOT EXISTS pois (local_id TEXT, _id INTEGER, country_code TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, type INTEGER, speedlimit INTEGER, dirtype INTEGER, direction INTEGER, coslat REAL NOT NULL, coslng REAL NOT NULL, sinlat REAL NOT NULL, sinlng REAL NOT NULL, update_datetime DATE, poi_karma INTEGER, is_my_poi INTEGER DEFAULT 0 );");
        database.execSQL("CREATE TABLE IF NOT EXISTS countries (country_code TEXT PRIMARY KEY, country_name TEXT, version TEXT, amount INTEGER DEFAULT 0, server_amount INTEGER DEFAULT 0, status TEXT, update_datetime DATE, server_update_datetime DATE );");
        database.execSQL("CREATE TABLE IF NOT EXISTS history (history_id INTEGER PRIMARY KEY, poi_id INTEGER, distance_to REAL NOT NULL, update_datetime DATE );");
        database.execSQL("CREATE TABLE IF NOT EXISTS poi_pending (_id INTEGER PRIMARY KEY, latitude REAL NOT NULL, longitude REAL NOT NULL, type INTEGER, speedlimit INTEGER, dirtype INTEGER, direction INTEGER, country_code TEXT, comment TEXT, creatingTS DATE );");
        database.execSQL("CREATE TABLE IF NOT EXISTS rating_poi_pending (poi_id INTEGER PRIMARY KEY , poi_karma INTEGER );");
        database.execSQL("CREATE TABLE IF NOT EXISTS waiting_poi (_id INTEGER PRIMARY KEY, latitude REAL NOT NULL, longitude REAL NOT NULL, direction INTEGER, country_code TEXT, comment TEXT, creatingTS DATE );");
        database.execSQL("CREATE TABLE IF NOT EXISTS rating_history (poi_id INTEGER PRIMARY KEY, is_online_poi BOOLEAN NOT NULL, poi_karma INTEGER NOT NULL, update_datetime DATE );");
        database.execSQL("CREATE TABLE IF NOT EXISTS delete_poi_pending (poi_id INTEGER NOT NULL, is_online_poi BOOLEAN NOT NULL, user_id TEXT NOT NULL, comment TEXT ); ");
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS delete_poi_pending_unique ON delete_poi_pending (poi_id, is_online_poi);");
        database.execSQL("CREATE TABLE IF NOT EXISTS edited_poi_pending (_id INTEGER PRIMARY KEY, poi_id INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, type INTEGER, speedlimit INTEGER, dirtype INTEGER, direction INTEGER, edit_convert_type TEXT, lines_bitmap INTEGER NULL, user_id TEXT,  creatingTS DATE);");
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS edited_poi_pending_unique ON edited_poi_pending (poi_id, edit_convert_type);");

        Log.d(TAG, "recreateScheme DONE");
    }

    public RadarDatabaseHelper(Context context) {
        // The file name and DATABASE_VERSION together pick the database file and the version that
        // triggers onCreate, onUpgrade or onDowngrade.
        super(context, "speedcam_db18", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "initial creating tables");
        recreateScheme(db);
    }

    /**
     * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade; here the
     * newer schema is left in place and only missing tables are created.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onDowngrade oldVersion oldVersion: " + oldVersion + ", newVersion: " + newVersion);
        recreateScheme(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade");

        initDBMigrationMap(db);

        Log.d(TAG, "onUpgrade oldVer: " + oldVersion + ", newVer: " + newVersion);

        if (mMigratingMap == null && !mMigratingMap.isEmpty()) {
            Log.d(TAG, "onUpgrade case mMigratingMap is NULL or empty");
            recreateScheme(db);
        } else {
            // Example with oldVersion 6 and newVersion 9: keys 6, 7 and 8 run in that order (6 to
            // 7, 7 to 8, 8 to 9), then verFrom reaches 9 and the loop stops.
            Log.d(TAG, "onUpgrade  case 1");
            // run each step migration from the old version up to the new one
            int verFrom = oldVersion;
            while (verFrom < newVersion) {
                // A version with no entry is skipped silently and the walk moves on to the next
                // key.
                Runnable r = mMigratingMap.get(verFrom);
                if (r != null) {
                    Log.d(TAG, "onUpgrade  case 1.1 for oldVer:" + verFrom);
                    r.run();
                }
                verFrom++;
            }
        }
    }
}
