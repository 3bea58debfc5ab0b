/*
 * Checks rules of the data layer against the Robolectric content resolver and StandInServer. The
 * tests cover how pending rows map to and from ContentValues and which URIs and operations the
 * provider refuses. They also cover how a radius query filters by distance and chosen types, how
 * downloads and address lookups behave when files or servers fail, how the secure token is
 * requested and used, and how user settings survive a round trip through a profile. Each test
 * writes its data through the resolver, AppPreferences or StandInServer and reads it back through
 * the code under test. The static initializer starts StandInServer before any test, and the token
 * test resets it first.
 */
package com.talvofen.speedcam.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static com.talvofen.speedcam.ProfileTest.await;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.google.gson.Gson;
import com.talvofen.speedcam.ProfileTest;
import com.talvofen.speedcam.controller.ServerPoiManager;
import com.talvofen.speedcam.keystore.KeystoreCipher;
import com.talvofen.speedcam.nework.HttpDownloadUtility;
import com.talvofen.speedcam.provider.SpeedCamContract.CountriesContract;
import com.talvofen.speedcam.provider.SpeedCamContract.DeletePoiPendingContract;
import com.talvofen.speedcam.provider.SpeedCamContract.EditedPoiPendingContract;
import com.talvofen.speedcam.provider.SpeedCamContract.PoisContract;
import com.talvofen.speedcam.provider.SpeedCamContract.RatingPoiPendingContract;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.NetworkUtils;
import com.talvofen.speedcam.util.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.crypto.CryptoUtils;
import app.model.Poi;
import app.model.PoiEdit;
import app.model.PoiReport;
import app.model.PoiType;
import app.model.User;
import app.model.UserSettings;
import settings.SettingType;
import standin.server.StandInServer;
import unzip.UnzipException;

/** The rules of the content provider, its mapper and helper, the network utilities and the secure calls. */
@RunWith(RobolectricTestRunner.class)
public class DataAndNetworkRulesTest {

    static {
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All provider calls in these tests go through this resolver, so they pass through the
     * provider registered for these content URIs.
     */
    private final ContentResolver cr = app.getContentResolver();

    /**
     * Returns a cursor moved to its first row and fails on an empty result. The caller is left
     * holding an open cursor.
     */
    private Cursor first(Uri uri) {
        Cursor c = cr.query(uri, null, null, null, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /**
     * Counts the rows at the URI, and try-with-resources closes the cursor afterwards.
     */
    private int rows(Uri uri) {
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void pendingRowsReadBackAsWrittenAndUnknownUrisAreRefused() {
        // one pending rating per POI: a second rating replaces the first
        cr.insert(RatingPoiPendingContract.CONTENT_URI, PoiDataMapper.createContentValuesForRatingPoiToServer(7, -1));
        // Both ratings are for POI 7. One remaining row with rating 1 shows that the second rating
        // replaced the first instead of adding a row.
        cr.insert(RatingPoiPendingContract.CONTENT_URI, PoiDataMapper.createContentValuesForRatingPoiToServer(7, 1));
        assertEquals(1, rows(RatingPoiPendingContract.CONTENT_URI));
        assertEquals(1, PoiDataMapper.createPendingRatingPOIFromCursor(first(RatingPoiPendingContract.CONTENT_URI)).rating);

        cr.insert(DeletePoiPendingContract.CONTENT_URI, PoiDataMapper.createContentValuesForDeletePoiPending(8, true, "u1", "gone"));
        // The report reads back the online flag, POI id, user and comment exactly as they were
        // written.
        PoiReport report = PoiDataMapper.createPendingDeletingPOIFromCursor(first(DeletePoiPendingContract.CONTENT_URI));
        assertTrue(report.isOnlinePoi);
        assertEquals("8 u1 gone", report.poiId + " " + report.userId + " " + report.comment);

        // The edit carries user "x" as its last argument, but the row is written for "u1". The
        // read-back differs only there, so the mapper stores the user passed to it and not the
        // edit's own.
        PoiEdit edit = new PoiEdit(PoiEdit.PoiEditType.ONLINE_TO_NORMAL, 9, 2, 52.5, 13.4, 30, 1, 180, 5, 6L, "x");
        cr.insert(EditedPoiPendingContract.CONTENT_URI, PoiDataMapper.createContentValuesForEditingPoiPending(edit, "u1"));
        PoiEdit editRead = PoiDataMapper.createPendingEditingPOIFromCursor(first(EditedPoiPendingContract.CONTENT_URI));
        assertEquals(edit.toString().replace("'x'", "'u1'"), editRead.toString());

        Uri unknown = Uri.parse("content://" + RadarContentProvider.AUTHORITY + "/nothing");
        // Besides the unknown path, the refused operations include bulk insert on the plain POI
        // URI, which is not the BULK_INSERT_CONTENT_URI used below, and delete on the countries
        // table.
        List<Runnable> refused = Arrays.asList(
                () -> cr.insert(unknown, new ContentValues()),
                () -> cr.query(unknown, null, null, null, null),
                () -> cr.update(unknown, new ContentValues(), null, null),
                () -> cr.delete(unknown, null, null),
                () -> cr.bulkInsert(PoisContract.CONTENT_URI, new ContentValues[0]),
                () -> cr.delete(CountriesContract.CONTENT_URI, null, null));
        // Each call must throw UnsupportedOperationException. The AssertionError from fail is not
        // caught here, and any other exception fails the test as well.
        for (Runnable call : refused) {
            try {
                call.run();
                fail("accepted");
            } catch (UnsupportedOperationException expected) {
                // refused
            }
        }
    }

    /**
     * Builds a POI whose constructor takes longitude before latitude, with speed limit 50,
     * direction type 1, direction 90 and the id reused as its update time. These are the values
     * that are read back below.
     */
    private static Poi poi(long id, double lat, double lon, int type) {
        return new Poi(id, lon, lat, type, 50, 1, 90, id);
    }

    @Test
    public void radiusQueryKeepsItsBoundsAndTheTypesChosenInSettings() {
        // around (50, 10) within 10 km: 8.9 km north, 8.6 km east and west, the user's own 8.9 km south; 11.1 km north is out
        cr.bulkInsert(PoisContract.BULK_INSERT_CONTENT_URI, PoiDataMapper.createContentValues(Arrays.asList(
                poi(1, 50.08, 10.0, 1), poi(2, 50.0, 10.12, 2), poi(3, 50.1, 10.0, 1), poi(4, 50.0, 9.88, 102)), "de"));
        // POI 5 is added through the helper as the user's own POI with a rating, not through the
        // bulk insert for country "de".
        Poi own = poi(5, 49.92, 10.0, 1);
        own.setRating(2);
        PoiDatabaseHelper.addNewPOIExt(app, own, true);
        // SPEED_BUMP is deselected after the inserts, so the query has to filter by type at read
        // time.
        AppPreferences.setPoiTypeSelected(app, PoiType.SPEED_BUMP, false);

        // Queries within 10 km of latitude 50, longitude 10. POI 3 at 50.1 falls outside by
        // distance, while POI 4, as near as POI 2, is not expected; that absence is the
        // deselected-type case.
        List<Poi> around = PoiDatabaseHelper.getPoisInRadiusKm(app, 50, 10, 10, 0, null, false);
        List<Long> ids = new ArrayList<>();
        for (Poi p : around) ids.add(p.mId);
        // The ids are sorted so the check does not depend on the order of the query's rows.
        Collections.sort(ids);
        assertEquals(Arrays.asList(1L, 2L, 5L), ids);
        for (Poi p : around) {
            if (p.mId == 2) {
                assertEquals(50.0, p.mLat, 0);
                assertEquals(10.12, p.mLon, 0);
                // For POI 2 the string reads: type 2, speed limit 50, direction type 1, direction
                // 90, update time 2 taken from its id, and not the user's own.
                assertEquals("2 50 1 90 2 false", p.mType + " " + p.mSpeedLimit + " " + p.mDirType + " " + p.mDirection
                        + " " + p.updateDateTime + " " + p.isMineOwnPoi());
            } else if (p.mId == 5) {
                // Through the query the own POI keeps its own flag, has a local id and keeps its
                // rating of 2.
                assertTrue(p.isMineOwnPoi() && p.getLocalId() != null && p.getRating() == 2);
            }
        }
    }

    @Test
    public void downloadsFailCleanlyAndAddressesFallBackToThePrimaryServer() throws Exception {
        File corrupt = new File(app.getCacheDir(), "corrupt.zip");
        Files.write(corrupt.toPath(), "not a zip".getBytes());
        try {
            // Bytes that are not a zip archive must end in UnzipException rather than an empty or
            // partial unpack.
            ZipUtils.zip4jUnpack(corrupt, app.getCacheDir());
            fail("unpacked");
        } catch (UnzipException expected) {
            // reported to the installer
        }

        List<String> calls = new ArrayList<>();
        String missing = "/sc_v88_zz.zip";
        String fileServer = NetworkUtils.FILE_DATA_SERVER_PRIMARY;
        // A file path maps onto the primary file server by plain concatenation.
        assertEquals(fileServer + missing, NetworkUtils.getUrlForFileData(missing));
        // For a file the server does not hold, the listener must get exactly one error call and no
        // progress or success calls.
        HttpDownloadUtility.downloadFile(fileServer + missing, app.getCacheDir(), new HttpDownloadUtility.DownloadListener() {
            @Override
            public void onProgress(int percent) {
                calls.add("progress");
            }

            @Override
            public void onSuccess(File downloadedFile) {
                calls.add("success");
            }

            @Override
            public void onError() {
                calls.add("error");
            }
        });
        assertEquals(Collections.singletonList("error"), calls);

        // the file moved to a host that takes the connection and never answers: probe and download give up
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // A loopback server socket on a free port, with a backlog of 50, completes connections but
        // never accepts or answers them, so clients wait until their own timeouts.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String moved = "://localhost:" + silent.getLocalPort() + "/sc_v88_fr.zip";
            // With the file moved to the silent host over https, the address lookup still returns
            // the primary path, and does so within the 30-second bound on get().
            StandInServer.setFileMovedTo("fr", "https" + moved);
            assertEquals(fileServer + "/sc_v88_fr.zip",
                    worker.submit(() -> NetworkUtils.getUrlForFileData("/sc_v88_fr.zip")).get(30, TimeUnit.SECONDS));
            StandInServer.setFileMovedTo("fr", "http" + moved);
            // Over http the download must end in SocketTimeoutException, which get() wraps in
            // ExecutionException. A normal return reaches fail, whose AssertionError is not caught
            // below.
            worker.submit(() -> {
                HttpDownloadUtility.downloadFile(fileServer + "/sc_v88_fr.zip", app.getCacheDir(), null);
                return null;
            }).get(30, TimeUnit.SECONDS);
            fail("downloaded");
        } catch (ExecutionException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof SocketTimeoutException);
        } finally {
            // The move is cleared and the worker is stopped even when an assertion fails, so later
            // tests do not see the moved file or a live thread.
            StandInServer.setFileMovedTo("fr", null);
            worker.shutdownNow();
        }

        // no server answers: the primary addresses are used
        ProxySelector network = ProxySelector.getDefault();
        // Every connection is sent through a proxy at localhost port 1, and the test expects no
        // server to answer through it. The previous selector is restored in finally because the
        // default selector is shared by the whole JVM.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
            }
        });
        try {
            assertEquals(fileServer + "/sc_v88_de.zip", NetworkUtils.getUrlForFileData("/sc_v88_de.zip"));
            assertEquals(NetworkUtils.APP_SERVER + "/api/countries",
                    NetworkUtils.getUrlForEndPoint(NetworkUtils.Endpoint.ACTION_GET_COUNTRIES_V51));
        } finally {
            ProxySelector.setDefault(network);
        }
    }

    @Test
    public void missingTokenIsAskedOnceAMinuteThenSignsAndRefusedCallsLeaveTheQueues() throws Exception {
        // The server state is reset and the stored secure token is dropped, so the test starts
        // without a token.
        StandInServer.reset();
        ProfileTest.forgetSecureToken();
        // The last token request is set 30 s in the past. Encryption gives null and the timestamp
        // stays untouched, because a minute has not yet passed.
        long recent = System.currentTimeMillis() - 30000;
        AppPreferences.setLastTimeSecureTokenAPI(app, recent);
        assertNull(CryptoUtils.encryptHttpHeaderValue(app, "7Android"));
        assertEquals(recent, AppPreferences.getLastTimeSecureTokenAPI(app));
        // Moving the timestamp back another 31 s makes it 61 s old, past the minute. Encryption
        // still gives null, but the timestamp is renewed, showing that a new request went out.
        AppPreferences.setLastTimeSecureTokenAPI(app, recent - 31000);
        assertNull(CryptoUtils.encryptHttpHeaderValue(app, "7Android"));
        assertTrue(AppPreferences.getLastTimeSecureTokenAPI(app) > recent);
        // The token arrives in the background, so await polls until the encoded token is stored.
        await(() -> AppPreferences.getEncodedToken(app) != null);
        byte[] signed = CryptoUtils.encryptHttpHeaderValue(app, "7Android");
        // The signed header value decrypts back to its plain text with the token that
        // KeystoreCipher unwraps.
        assertEquals("7Android", CryptoUtils.decryptString(signed,
                KeystoreCipher.decrypt(app, AppPreferences.getEncodedToken(app))));

        // the server refuses the edit (no right there) and knows no such POI to delete: both leave the queues
        AppPreferences.saveUserProfile(app, new User("u1", "Ann", null, 0, null, null, null, null,
                true, true, null, false, false));
        // The server knows user u1, and served is the id of the first POI it holds for "de".
        StandInServer.addUser("u1", "Ann", 0, "de", false, true);
        long served = StandInServer.countryPois("de").get(0).get("mId").getAsLong();
        // The edit asks for speed limit 60 on that POI, and the delete targets id 999999.
        ServerPoiManager.INSTANCE.editPoiOnServerAddToPending(app,
                new PoiEdit(PoiEdit.PoiEditType.NORMAL_TO_NORMAL, served, 1, 52.5, 13.3, 60, 1, 180, null, 0L, "u1"));
        ServerPoiManager.INSTANCE.deletePoiFromServerAddToPending(app, 999999, false, null);
        // Each request reached the server exactly once, and neither is left in its pending table
        // after the refusal.
        assertEquals(1, StandInServer.received(StandInServer.Kind.POI_EDIT).size());
        assertEquals(1, StandInServer.received(StandInServer.Kind.POI_DELETE).size());
        assertEquals(0, rows(EditedPoiPendingContract.CONTENT_URI) + rows(DeletePoiPendingContract.CONTENT_URI));
        // The server's POI keeps its speed limit of 50, so the edit was not applied.
        assertEquals(50, StandInServer.countryPois("de").get(0).get("mSpeedLimit").getAsInt());
    }

    @Test
    public void userSettingsGoToTheProfileAndComeBack() {
        AppPreferences.setTypeOfSettingsState(app, SettingType.CITY_MODE, true);
        AppPreferences.setTypeOfSettingsState(app, SettingType.ONLINE_HAZARDS, false);
        AppPreferences.setScreenBrightness(app, 0.4f);
        AppPreferences.setNightModeEnabled(app, true);
        AppPreferences.setAutoUpdatingDatabasesEnabled(app, true);
        AppPreferences.setPoiTypeSelected(app, PoiType.SPEED_BUMP, false);
        UserSettings settings = AppPreferences.performUserProfileFromSettings(app);

        // another device: everything else, then the profile's settings applied after the server's JSON
        AppPreferences.setTypeOfSettingsState(app, SettingType.CITY_MODE, false);
        AppPreferences.setTypeOfSettingsState(app, SettingType.ONLINE_HAZARDS, true);
        AppPreferences.setScreenBrightness(app, 1f);
        AppPreferences.setNightModeEnabled(app, false);
        AppPreferences.setAutoUpdatingDatabasesEnabled(app, false);
        AppPreferences.setPoiTypeSelected(app, PoiType.SPEED_BUMP, true);
        // ACCIDENT is deselected only after the snapshot was taken, so the value it holds in the
        // snapshot is what is expected back.
        AppPreferences.setPoiTypeSelected(app, PoiType.ACCIDENT, false);
        User user = new User("u1", "Ann", null, null, null, null, null, 0, 0, null);
        user.userSettings = settings;
        // The user goes through Gson to JSON and back, so the settings are applied from a
        // deserialized copy, as they would be from a server response.
        AppPreferences.applyUserProfileSettings(app, new Gson().fromJson(new Gson().toJson(user), User.class));

        // Every value set before the snapshot comes back and overrides the value set in between.
        assertTrue(AppPreferences.isTypeOfSettingsEnabled(app, SettingType.CITY_MODE));
        assertFalse(AppPreferences.isTypeOfSettingsEnabled(app, SettingType.ONLINE_HAZARDS));
        assertEquals(0.4f, AppPreferences.getScreenBrightness(app), 0);
        assertTrue(AppPreferences.isNightModeEnabled(app));
        assertTrue(AppPreferences.isAutoUpdatingDatabasesEnabled(app));
        assertFalse(AppPreferences.isPoiTypeSelected(app, PoiType.SPEED_BUMP));
        assertTrue(AppPreferences.isPoiTypeSelected(app, PoiType.ACCIDENT));
        // The hazards filter built from the applied settings equals the one in the snapshot.
        assertArrayEquals(settings.hazardsFilter, AppPreferences.performUserProfileFromSettings(app).hazardsFilter);
    }
}
