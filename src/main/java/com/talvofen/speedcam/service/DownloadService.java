/*
 * Downloads per-country POI data as zip archives, unpacks each one into a temp folder under the
 * code cache directory, parses its text file line by line into Poi objects and writes them through
 * the content resolver in chunks, reporting progress in a notification and to an InstallListener.
 * Country codes wait in a concurrent queue. addToDownloadQueue starts work only when mState is
 * IDLE, and each finish or failure polls the next code, so the queue drains country after country
 * and an empty queue stops the service. Download and install run on a single-thread executor
 * created in onCreate, while auto-update fetching runs on a thread of its own. The volatile
 * mInterrupted flag, set only by interruptDownloading, ends the line loop and silences progress.
 * Clients either bind through LocalBinder or send start intents whose extras pick interrupt,
 * auto-update or keep-alive.
 */
package com.talvofen.speedcam.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.model.Poi;

import com.talvofen.speedcam.entity.CountryDownload;
import com.talvofen.speedcam.nework.HttpDownloadUtility;
import com.talvofen.speedcam.provider.PoiDataMapper;
import com.talvofen.speedcam.provider.PoiDatabaseHelper;
import com.talvofen.speedcam.provider.SpeedCamContract.CountriesContract;
import com.talvofen.speedcam.provider.SpeedCamContract.PoisContract;
import com.talvofen.speedcam.util.CountriesUpdater;
import com.talvofen.speedcam.util.NetworkUtils;
import com.talvofen.speedcam.util.NotificationHelper;
import com.talvofen.speedcam.util.PoiUtils;
import com.talvofen.speedcam.util.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unzip.UnzipException;

public class DownloadService extends Service {
    private static final String TAG = "DownloadService";
    private static final String EXTRA_INTERRUPT = "extra_interrupt";
    private static final String EXTRA_UPDATE = "extra_update";
    private static final String EXTRA_AUTO_UPDATE = "extra_auto_update";

    /**
     * Broadcast action carried by the PendingIntent that the progress notification is built with
     * in getStopUpdateIntent.
     */
    public static final String STOP_DWNL_SERVICE_ACTION = "com.talvofen.speedcam.free.downloadservice.action.STOP";

    /**
     * Notification id used both to post progress in updateNotification and to cancel it in
     * dismissNotification.
     */
    private static final int FOREGROUND_ID = 1911;

    /**
     * Share of the 0–100 bar given to the file download: download progress maps to 0–20 and line
     * installing maps to 20–100.
     */
    private static final float DOWNLOAD_FILE_PROGRESS_RATIO = 0.2f;

    private static final String TMP_DOWNL_DIR = "tmp_download_dir";

    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();

    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mNotificationBuilder;

    private InstallListener mInstallListener;
    private ExecutorService mExecutor;
    /**
     * Written by interruptDownloading and cleared when new work is queued; read by the install
     * loop and handleOnProgress on other threads, hence volatile.
     */
    private volatile boolean mInterrupted;
    /**
     * Number of parsed POIs buffered before one bulkInsert call.
     */
    private final int BULK_INSERT_ROWS_CNT = 200;
    /**
     * BUSY from downloadAndInstall until handleFinish or a failure path sets IDLE; read by clients
     * through getState and by addToDownloadQueue to decide whether to start work.
     */
    private volatile DownloadState mState = DownloadState.IDLE;
    /**
     * Concurrent because it is offered to from client calls and the auto-update thread, and polled
     * from executor callbacks.
     */
    private Queue<String> mCountryCodesQueue = new ConcurrentLinkedQueue<>();
    /**
     * Country currently being processed; the failure callbacks and handleFinish report this value
     * rather than a parameter.
     */
    private String mCountryCode;
    /**
     * Last percent shown; handleOnProgress compares against it and handleFinish resets it to 0 for
     * the next country.
     */
    private int lastProgressUpdate = 0;


    // Listener for service updates
    public interface InstallListener {
        /**
         * Called from whichever thread raised the event, often the executor or the auto-update
         * thread, so an implementation touching UI must switch threads. progress is 0 when a
         * download starts, a percent for INSTALLING, and null for failure, interrupt and finish.
         */
        void notifyItemChanged(CountryDownload.DownloadStatus downloadStatus, String countryCode,
                               Integer progress);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running, so binding alone brings it up
     * without a start intent.
     */
    public static void bind(Context context, ServiceConnection connection) {
        Log.d(TAG, "bind");
        context.bindService(new Intent(context, DownloadService.class), connection,
                Context.BIND_AUTO_CREATE);
    }


    /**
     * Removes the user's own POIs that the helper reports as also existing among downloaded POIs
     * with the same lat, lon and type, so a freshly installed country does not show the same point
     * twice. Runs after each install, interrupted or not.
     */
    private void checkOnDuplicatesForMyOwnPois() {
        Log.i(TAG, "checkOnDuplicatesForMyOwnPois");
        List<Poi> myPoisList = PoiDatabaseHelper.getAllMyOwnPois(getApplicationContext());

        Log.i(TAG, "checkOnDuplicatesForMyOwnPois myPoisList: " + myPoisList.size());
        if (!myPoisList.isEmpty()) {
            for (Poi poi : myPoisList) {
                Log.i(TAG, "checkOnDuplicatesForMyOwnPois next poi.localId: " + poi.getLocalId() + " and poiType: " + poi.mType
                + " lat lon: " + poi.mLat + ", " + poi.mLon);
                List<Poi> similarPoisList = PoiDatabaseHelper.getNotMyPoisByLatLonType(getApplicationContext(), poi.mLat, poi.mLon, poi.mType);
                if (similarPoisList != null && similarPoisList.size() > 0) {
                    Log.i(TAG, "checkOnDuplicatesForMyOwnPois next found the same POIS (cnt: " + similarPoisList.size() + ") for poi.localId: " + poi.getLocalId());
                    // Only the user's own copy is deleted; the downloaded POIs found by the lookup
                    // stay.
                    int deleteLocalPoiRes = PoiDatabaseHelper.deletePoiByLocalId(getApplicationContext(), poi.getLocalId());
                    Log.i(TAG, "checkOnDuplicatesForMyOwnPois next deleteLocalPoiRes : " + deleteLocalPoiRes + " for localPoiID: " + poi.getLocalId());
                } else {
                    Log.i(TAG, "checkOnDuplicatesForMyOwnPois not found the same POIS around for this poi.localId: " + poi.getLocalId());
                }
            }
        }
    }

    /**
     * Parses one comma-separated line in the order localId, lat, lon, type, direction, subType,
     * speed, lastUpdate and an optional rating; tokens after the ninth are ignored. Returns null
     * on any parse exception or when lat or lon is exactly 0. Example: "7,48.1,11.5,2,90,0,50,123"
     * yields a Poi with localId 7 and no rating.
     */
    private Poi createPOIFromLine(String line) {
        Long localID = 0L;
        double poiLat = 0, poiLon = 0;
        int direction = 0, type = 0, subType = 0, speed = 0;
        long lastUpdate = 0;
        Integer rating = null;
        int idx = 0;
        // StringTokenizer treats consecutive commas as one delimiter, so an empty field shifts
        // every later value to the previous index.
        StringTokenizer st = new StringTokenizer(line, ",");
        try {
            while (st.hasMoreElements()) {
                String elem = (String) st.nextElement();
                switch (idx) {
                    case 0:
                        //local id
                        localID = Long.valueOf(elem);
                        break;
                    case 1:
                        poiLat = Double.valueOf(elem);
                        break;
                    case 2:
                        poiLon = Double.valueOf(elem);
                        break;
                    case 3:
                        type = Integer.valueOf(elem);
                        break;
                    case 4:
                        direction = Integer.valueOf(elem);
                        break;
                    case 5:
                        subType = Integer.valueOf(elem);
                        break;
                    case 6:
                        speed = Integer.valueOf(elem);
                        break;
                    case 7:
                        lastUpdate = Long.valueOf(elem);
                        break;
                    case 8:
                        rating = Integer.valueOf(elem);
                        break;
                    default:
                        break;
                }
                idx++;
            }
            if (poiLon != 0 && poiLat != 0) {
                // The constructor takes lon before lat, the reverse of the line order.
                Poi poi = new Poi(localID, poiLon, poiLat, type, speed, subType, direction, lastUpdate);
                if (null != rating) poi.setRating(rating);
                return poi;
            }
        } catch (Exception e) {
            // bad line
        }
        return null;
    }

    /**
     * Safe to call before onCreate has set the manager; cancelling an id that is not shown has no
     * effect.
     */
    private void dismissNotification() {
        Log.d(TAG, "dismissNotification");
        if (mNotifyManager != null)
            mNotifyManager.cancel(FOREGROUND_ID);
    }

    /**
     * Runs on the caller's thread to publish the starting state and an indeterminate notification,
     * then hands the network and install work to the single-thread executor.
     */
    private void downloadAndInstall(final String countryCode) {
        Log.d(TAG, "downloadAndInstall");
        this.mCountryCode = countryCode;
        mState = DownloadState.BUSY;
        if (mInstallListener != null)
            mInstallListener.notifyItemChanged(CountryDownload.DownloadStatus.DOWNLOADIND, countryCode, 0);
        mNotificationBuilder = NotificationHelper.createUpdatingNotificationBuilder(getApplicationContext(), getStopUpdateIntent(), countryCode);
        // Progress 0 makes updateNotification show an indeterminate bar until real progress
        // arrives.
        updateNotification(0);

        mExecutor.execute(() -> {
            Log.d(TAG, "downloadAndInstall run()");
            downloadAndInstallInBackground(countryCode);
        });
    }

    /**
     * File name is built as "/sc_v88_" + code + ".zip" and resolved to a full URL by NetworkUtils.
     */
    private void downloadAndInstallInBackground(final String countryCode) {
        Log.d(TAG, "downloadAndInstallInBackground");
        String path = NetworkUtils.getUrlForFileData("/sc_v88" + "_" + countryCode + ".zip");

        // tmp folder for downloaded temp files
        File cacheTmpDir = new File(ContextCompat.getCodeCacheDir(getApplicationContext()), TMP_DOWNL_DIR);
        // Creates the temp folder before the download needs it; the result is ignored because an
        // existing folder also returns false.
        cacheTmpDir.mkdirs();
        Log.d(TAG, "downloadAndInstallInBackground cacheTmpDir: " + cacheTmpDir);

        // Failure paths set IDLE without calling handleFinish, so no UPDATED is reported; they
        // dismiss the notification and go on with the next queued country, or stop the service.
        try {
            mState = DownloadState.BUSY;
            HttpDownloadUtility.downloadFile(path, cacheTmpDir, new HttpDownloadUtility.DownloadListener() {
                @Override
                public void onError() {
                    if (mInstallListener != null)
                        mInstallListener.notifyItemChanged(CountryDownload.DownloadStatus.DOWNLOAD_FAILED, mCountryCode, null);
                    mState = DownloadState.IDLE;
                    dismissNotification();
                    nextDownloadAndInstallFromQueue();
                }

                @Override
                public void onSuccess(File file) {
                    Log.d(TAG, "downloadFile onSuccess");
                    try {
                        // installDataFile throws when unzip fails or the text file is missing, so
                        // those cases end up in the catch below.
                        installDataFile(file, countryCode);
                    } catch (Exception e) {
                        Log.d(TAG, "downloadFile onSuccess but installDataFile ERROR");
                        if (mInstallListener != null) {
                            mInstallListener.notifyItemChanged(CountryDownload.DownloadStatus.DOWNLOAD_FAILED, mCountryCode, null);
                        }
                        mState = DownloadState.IDLE;
                        dismissNotification();
                        nextDownloadAndInstallFromQueue();
                    }
                }

                @Override
                public void onProgress(int progress) {
                    // Scales download percent into the first fifth of the bar: a download at 50%
                    // shows as 10.
                    handleOnProgress((int) (progress * DOWNLOAD_FILE_PROGRESS_RATIO));
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "error: ", e);
            if (mInstallListener != null)
                mInstallListener.notifyItemChanged(CountryDownload.DownloadStatus.DOWNLOAD_FAILED, mCountryCode, null);
            mState = DownloadState.IDLE;
            dismissNotification();
            nextDownloadAndInstallFromQueue();
        }
    }

    private PendingIntent getStopUpdateIntent() {
        Log.d(TAG, "getStopUpdateIntent");
        // The request code is the current time cast to int, so successive calls usually get
        // distinct PendingIntents; FLAG_CANCEL_CURRENT drops any matching earlier one.
        return PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(),
                new Intent(STOP_DWNL_SERVICE_ACTION), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Runs on its own thread from onStartCommand because it does network and database work before
     * anything is queued.
     */
    private void handleAutoUpdating() {
        Log.d(TAG, "handleAutoUpdating");
        boolean fetchResult = CountriesUpdater.fetchServerCountries(getApplicationContext());
        Log.d(TAG, "handleAutoUpdating fetchResult:" + fetchResult);
        if (!fetchResult) {
            Log.d(TAG, "handleAutoUpdating fetchResult:" + fetchResult + " - o stopping service");
            // a country still downloading keeps the service running
            if (mState == DownloadState.IDLE) {
                stopSelf();
            }
            return;
        }
        // The true flag selects the subset of countries that this method goes on to queue.
        List<CountryDownload> countriesNotUpdated = PoiDatabaseHelper.getListOfCountriesFromDB(getApplicationContext(), true);
        Log.d(TAG, "countriesNotUpdated.size: " + countriesNotUpdated.size());
        if (countriesNotUpdated.size() == 0) {
            Log.d(TAG, "handleAutoUpdating countriesNotUpdated.size() is 0 -  so stopping service");
            // a country still downloading keeps the service running
            if (mState == DownloadState.IDLE) {
                stopSelf();
            }
            return;
        }

        // then enqueue all of them into local queue
        List<String> autoCountryCodesList = new ArrayList<String>();
        for (CountryDownload nextCountry : countriesNotUpdated) {
            autoCountryCodesList.add(nextCountry.mCountryCode);
        }
        // then activate first one and the rest will be activated after finish of update of previous
        int queueSize = mCountryCodesQueue.size();
        Log.d(TAG, "handleAutoUpdating : queue size before adding: " + queueSize);
        mCountryCodesQueue.addAll(autoCountryCodesList);
        // Clears a previous interrupt so the new queued countries are not skipped by the install
        // loop.
        mInterrupted = false;
        // Only an empty queue before adding starts work here; a non-empty one is drained by the
        // finish and failure paths already in motion.
        if (queueSize == 0) {
            Log.d(TAG, "handleAutoUpdating case 1");
            nextDownloadAndInstallFromQueue();
        } else {
            Log.d(TAG, "handleAutoUpdating case 2");
            // after finish of previous update, this queue will be processed automatically
        }
    }

    /**
     * Common end of a country's run: publishes IDLE, resets progress tracking, reports the
     * outcome, then moves to the next queued code. After an interrupt the queue is already
     * cleared, so the poll finds nothing and the service stops.
     */
    private void handleFinish(boolean isInterrupted) {
        Log.d(TAG, "handleFinish isInterrupted: " + isInterrupted + " mInstallListener : " + mInstallListener
            + ", for mCountryCode: " + mCountryCode);
        mState = DownloadState.IDLE;
        lastProgressUpdate = 0;
        if (mInstallListener != null) {
            if (isInterrupted) {
                // The country row is marked INTERRUPTED here only when a listener is set; the
                // install loop also marks it when it sees the flag.
                if (!TextUtils.isEmpty(mCountryCode)) {
                    Log.d(TAG, "interruptDownloading: mark country as INTERRUPTED for country code : " + mCountryCode);
                    markCountryInterrupted(mCountryCode);
                }
                mInstallListener.notifyItemChanged(CountryDownload.DownloadStatus.INTERRUPTED, mCountryCode, null);
            }else {
                Log.d(TAG, "handleFinish notify UPDATED");
                mInstallListener.notifyItemChanged(CountryDownload.DownloadStatus.UPDATED, mCountryCode, null);
            }
        }
        Log.d(TAG, "handleFinish check queue for next update...");
        nextDownloadAndInstallFromQueue();
        dismissNotification();
    }

    /**
     * Silenced while interrupted so no progress arrives after the INTERRUPTED report.
     */
    private void handleOnProgress(int progress) {
        if (mInterrupted) {
            return;
        }
        // updating only on change from previous
        if (lastProgressUpdate + 1 < progress) {
            // Reached only when the new percent is at least two above the stored one: with 20
            // stored, 21 is dropped while 22 is shown and stored.
            lastProgressUpdate = progress;
            updateNotification(progress);
            if (mInstallListener != null) {
                Log.d(TAG, "handleOnProgress case2");
                mInstallListener.notifyItemChanged(CountryDownload.DownloadStatus.INSTALLING, mCountryCode, progress);
            }
        }
    }

    /**
     * Unzips, clears the country's downloaded POIs, parses and stores the text file in chunks of
     * BULK_INSERT_ROWS_CNT, then records version and count on the country row and deletes the temp
     * files. Throws on unzip failure or a missing text file; an interrupt makes it mark the
     * country instead of finishing.
     */
    private void installDataFile(File zippedFile, String countryCode) throws Exception {
        Log.d(TAG, "installDataFile for country: " + countryCode);
        File cacheTmpDir = new File(ContextCompat.getCodeCacheDir(getApplicationContext()), TMP_DOWNL_DIR);
        try {
            ZipUtils.zip4jUnpack(zippedFile, cacheTmpDir);
        } catch (UnzipException e) {
            Log.e(TAG, "installDataFile error ", e);
            // a text file left from an earlier run must not be installed in its place
            throw e;
        }
        // The archive must contain a file named "Speedcam_" + code + ".txt"; that is the only file
        // read.
        File poiFile = new File(cacheTmpDir, "Speedcam_" + countryCode + ".txt");

        // A failed unzip above and a missing text file here both reach onSuccess, which reports
        // DOWNLOAD_FAILED.
        int totalLines = PoiUtils.getLinesCntInFile(new FileInputStream(poiFile));
        Log.i(TAG, "totalLines:" + totalLines);

        Scanner myReader = new Scanner(poiFile);

        Log.i(TAG, "reading in buffer new POIs...");
        List<Poi> result = new ArrayList<>();
        boolean firstRow = true;
        // Stays "n/a" when the file has no lines, and is then written as the country's version.
        String country_code_and_version = "n/a";
        int totalRowsCnt = 0, poiListSize = 0;
        String nextLine;
        int bulkInsertRowsCnt = 0;

        // drop the country's downloaded POIs (not my own ones) before reinstalling
        if (totalLines > 0 && !mInterrupted) {
            // Existing data is removed only when the file has lines, so an empty file leaves the
            // country's current POIs in place.
            resetCountriesPOIs(countryCode);
        }

        // lines loop
        while (myReader.hasNextLine() && !mInterrupted) {
            nextLine = myReader.nextLine();
            // The first line is a header kept with every '#' removed, stored later as the
            // country's version; it is not parsed as a POI and not counted in totalRowsCnt.
            if (firstRow) {
                country_code_and_version = nextLine.replace("#", "");
                Log.i(TAG, "=== scanner header is: " + country_code_and_version);
                firstRow = false;
                continue;
            }

            Poi poiFromLine = createPOIFromLine(nextLine);
            if (poiFromLine != null) {
                result.add(poiFromLine);
                bulkInsertRowsCnt++;
                poiListSize++;
            } else {
                Log.w(TAG, "=== scanner poiFromLine IS NULL line: " + nextLine);
            }

            // A chunk is flushed when it reaches 200 POIs or at the last line, so the final
            // partial chunk is written; POIs buffered when the loop stops on interrupt are not
            // written.
            if (bulkInsertRowsCnt == BULK_INSERT_ROWS_CNT || !myReader.hasNextLine()) {
                Log.d(TAG, "chunkRowsCnt == BULK_INSERT_ROWS_CNT result.size: " + result.size());
                savePoisToDB(result, countryCode);
                result.clear(); // next chunk will start
                bulkInsertRowsCnt = 0;
            }

            totalRowsCnt++;
            // Maps rows into the 20–100 part of the bar: with totalLines 1000 and totalRowsCnt
            // 500, (0.5 * 0.8 + 0.2) * 100 = 60.
            int nextProgressPercent = (int) (((float) (totalRowsCnt) / totalLines * (1 - DOWNLOAD_FILE_PROGRESS_RATIO) + DOWNLOAD_FILE_PROGRESS_RATIO) * 100);
            handleOnProgress(nextProgressPercent);
        }
        myReader.close();

        if (!mInterrupted) {
            Log.d(TAG, "installDataFile: case interrupted FALSE");
            // updating installed items in countries table with statuses: "updated" and poi count
            Uri updateCountryUri = CountriesContract.CONTENT_URI;
            ContentValues values = PoiDataMapper.createContentValuesForUpdateCountry(country_code_and_version,
                    poiListSize, CountryDownload.DownloadStatus.UPDATED);
            // Country codes are matched in lower case, as in every country and POI query in this
            // service.
            int updatedRows = getContentResolver().update(updateCountryUri, values, "country_code=?", new String[]{countryCode.toLowerCase()});
            Log.i(TAG, "update country rows updatedRows:" + updatedRows);

            // Passes only the lower-cased code as an argument, with no values or selection.
            Log.i(TAG, "update country - sync date updated res: " + getContentResolver().update(CountriesContract.SYNC_DATES_CONTENT_URI, null, null, new String[]{countryCode.toLowerCase()}));

            try {
                if (zippedFile != null) {
                    boolean zipDeleted = zippedFile.delete();
                    Log.i(TAG, "d1: " + zipDeleted);
                }
                boolean poiFileDeleted = poiFile.delete();
                Log.i(TAG, "d2: " + poiFileDeleted);
            } catch (Exception e) {
                Log.e(TAG, "error222 loading POI: " + e.getMessage());
            } finally {
                // Runs in finally so the UPDATED report and the next queued country go ahead even
                // when deleting a temp file throws.
                handleFinish(false);
            }
        } else {
            Log.d(TAG, "installDataFile: case interrupted TRUE");
            // handleFinish is not called here because interruptDownloading, the only place that
            // sets the flag, already called it.
            if (!TextUtils.isEmpty(mCountryCode)) {
                Log.d(TAG, "installDataFile: mark country as INTERRUPTED for country code : " + mCountryCode);
                markCountryInterrupted(mCountryCode);
            }
        }
        checkOnDuplicatesForMyOwnPois();
    }

    /**
     * Interrupts through a start intent, so it works without a bound connection; onStartCommand
     * routes it to interruptDownloading.
     */
    public static void interrupt(Context context) {
        Log.d(TAG, "interrupt starter");
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_INTERRUPT, true);
        context.startService(intent);
    }

    private void markCountryInterrupted(String code) {
        Log.i(TAG, "markCountryInterrupted for countryCode: " + code);
        Uri updateCountryUri = CountriesContract.CONTENT_URI;
        // Clears the version and sets the POI count to 0 along with the INTERRUPTED status.
        ContentValues values = PoiDataMapper.createContentValuesForUpdateCountry(null, 0, CountryDownload.DownloadStatus.INTERRUPTED);
        int updateResult = getContentResolver().update(updateCountryUri, values, "country_code=?", new String[]{code.toLowerCase()});
        Log.i(TAG, "markCountryInterrupted for countryCode: " + code + " update res: " + updateResult);
    }

    // triggered after each finished install or by addToDownloadQueue when the service is idle
    private void nextDownloadAndInstallFromQueue() {
        Log.d(TAG, "downloadAndInstallFromQueue");
        // poll returns null if is empty
        String nextCountry = mCountryCodesQueue.poll();
        // Covers both an empty queue, where poll returns null, and an empty code; either stops the
        // service, which stays alive only while clients are still bound.
        if (TextUtils.isEmpty(nextCountry)) {
            Log.d(TAG, "downloadAndInstallFromQueue no next item to install - so stopping service");
            stopSelf();
            return;
        }
        Log.d(TAG, "downloadAndInstallFromQueue next mCurrentCountryCode to install is: " + nextCountry);
        downloadAndInstall(nextCountry);
    }

    private void resetCountriesPOIs(String code) {
        Log.i(TAG, "resetCountriesPOIs");
        Uri uri = PoisContract.CONTENT_URI;
        String selectionClause = "is_my_poi=? AND country_code=?";
        // is_my_poi=0 limits deletion to downloaded POIs, keeping the user's own ones for the
        // duplicate check after install.
        int deleteCntResult = getContentResolver().delete(uri, selectionClause, new String[]{"0", code.toLowerCase()});

        Log.i(TAG, "resetCountriesPOIs for countryCode : " + code + " is: " + deleteCntResult);

        // Marks the country NOT_UPDATED with count 0 so a run that fails after this point does not
        // leave the old status and count.
        int resetCountryRes = getContentResolver().update(
                CountriesContract.CONTENT_URI,
                PoiDataMapper.createContentValuesForUpdateCountry(null, 0,
                        CountryDownload.DownloadStatus.NOT_UPDATED),
                "country_code=?",
                new String[]{code.toLowerCase()});
        Log.i(TAG, "resetCountriesPOIs for countryCode : " + code + " resetCountryRes: " + resetCountryRes);
    }

    private void savePoisToDB(List<Poi> poisToInsert, String countryCode) {
        Log.i(TAG, "savePoisToDB");
        if (poisToInsert != null && poisToInsert.size() > 0) {
            // Passes a copy because the caller clears and reuses its buffer right after this call.
            int bulkInsertResult = getContentResolver().bulkInsert(PoisContract.BULK_INSERT_CONTENT_URI, PoiDataMapper.createContentValues(new ArrayList<>(poisToInsert), countryCode));
            Log.i(TAG, "savePoisToDB bulkInsertResult:" + bulkInsertResult);
        } else {
            Log.i(TAG, "savePoisToDB case empty list");
        }
    }

    public static void startAutoUpdate(Context context) {
        Log.d(TAG, "startAutoUpdate");
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_AUTO_UPDATE, true);
        context.startService(intent);
    }

    public static void startUpdate(Context context) {
        Log.d(TAG, "startUpdate");
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(EXTRA_UPDATE, true);
        context.startService(intent);
    }

    private void updateNotification(int progress) {
        Log.d(TAG, "updateNotification progress: " + progress);
        // indeterminate until progress is positive
        if (mNotificationBuilder != null && mNotifyManager != null) {
            // Progress 0 or below shows an indeterminate bar, as when a download starts.
            mNotificationBuilder.setProgress(100, progress, progress <= 0);
            mNotifyManager.notify(FOREGROUND_ID, mNotificationBuilder.build());
        }else{
            Log.d(TAG, "updateNotification case 2");
        }
    }

    /**
     * Callable from a bound client. The code is always queued; work starts at once only when IDLE,
     * otherwise the running country's finish or failure path polls it.
     */
    public void addToDownloadQueue(String countryCode) {
        Log.d(TAG, "addToDownloadQueue");
        mInterrupted = false;
        mCountryCodesQueue.offer(countryCode);
        Log.d(TAG, "addToDownloadQueue mCountryCodesQueue.size: " + mCountryCodesQueue.size());
        switch (mState) {
            case IDLE:
                Log.d(TAG, "addToDownloadQueue case mState = IDLE");
                // Starting the service as well as binding keeps it alive after clients unbind; the
                // EXTRA_UPDATE branch in onStartCommand does nothing else.
                startUpdate(getApplicationContext());
                nextDownloadAndInstallFromQueue();
                break;
            case BUSY:
                Log.d(TAG, "addToDownloadQueue case mState = BUSY");
                break;
        }
    }

    public void interruptDownloading() {
        Log.d(TAG, "interruptDownloading");
        mInterrupted = true;
        // Clearing the queue first makes the poll inside handleFinish find nothing, so the service
        // stops instead of starting another country.
        mCountryCodesQueue.clear();
        // Reports the interrupt at once without waiting for the background install, which stops at
        // its next loop check.
        handleFinish(true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        // Single thread, so queued downloads and installs run one after another in submission
        // order.
        mExecutor = Executors.newSingleThreadExecutor();
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        dismissNotification();
        // shutdown lets a running task finish; it does not interrupt it.
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        // A null intent comes from a system restart; START_REDELIVER_INTENT asks the system to
        // resend the last delivered intent instead if the process is killed.
        if (intent == null) {
            Log.d(TAG, "onStartCommand before stopSelf because intent == null");
            stopSelf();
            return START_REDELIVER_INTENT;
        }
        // Interrupt is checked first, so an intent carrying several extras is treated as an
        // interrupt.
        if (intent.getBooleanExtra(EXTRA_INTERRUPT, false)) {
            Log.d(TAG, "onStartCommand case EXTRA_INTERRUPT");
            interruptDownloading();
        } else if (intent.getBooleanExtra(EXTRA_AUTO_UPDATE, false)) {
            Log.d(TAG, "onStartCommand case EXTRA_AUTO_UPDATE");
            // A plain thread rather than the executor, so fetching the server list does not wait
            // behind a running install.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onStartCommand run()");
                    handleAutoUpdating();
                }
            }).start();
        } else  if (intent.getBooleanExtra(EXTRA_UPDATE, false)) {
            Log.d(TAG, "onStartCommand case EXTRA_UPDATE");
            // nothing to do: the service is only kept started
        }else {
            Log.d(TAG, "onStartCommand case default. Before stopSelf");
            // An intent with none of the known extras stops the service.
            stopSelf();
        }

        return START_REDELIVER_INTENT;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.i(TAG, "onTaskRemoved");
        // Removing the app's task cancels any running and queued downloads.
        interruptDownloading();
        super.onTaskRemoved(rootIntent);
    }

    public DownloadState getState() {
        return mState;
    }

    /**
     * Only one listener is held; setting a new one replaces the previous, and null stops the
     * reports.
     */
    public void setListener(InstallListener installListener) {
        this.mInstallListener = installListener;
    }

    /**
     * Class for clients to access.
     */
    public class LocalBinder extends Binder {
        /**
         * Returns the service object itself, so it is usable only by clients in the same process.
         */
        public DownloadService getService() {
            // Return this instance of DownloadService so clients can call public methods
            Log.d(TAG, "getService");
            return DownloadService.this;
        }
    }

    /**
     * IDLE means no country is being processed and a queued code may start at once; BUSY means one
     * is in progress.
     */
    public enum DownloadState {IDLE, BUSY}
}
