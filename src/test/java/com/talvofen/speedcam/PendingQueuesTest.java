/*
 * Exercises the four local pending tables (added, rated, deleted and edited POIs) and the POI
 * details dialog against StandInServer, with every geocoded point placed in Germany. Going offline
 * swaps the default ProxySelector for one that records each requested path and routes every
 * connection to port 1 on localhost, and makes the shadow ConnectivityManager report no active
 * network; the connectivity broadcast then tells the app. The first test queues one item of each
 * kind offline, waits until all four paths were tried, brings the network back and waits for the
 * tables to empty, checking what the server received. The second test drives the details dialog as
 * a user who may edit but not delete.
 */
package com.talvofen.speedcam;

import static com.talvofen.speedcam.ProfileTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.talvofen.speedcam.adapter.PoiTypeSpinnerAdapter;
import com.talvofen.speedcam.controller.ServerPoiManager;
import com.talvofen.speedcam.entity.Rating;
import com.talvofen.speedcam.export.util.BitMaskConverter;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.provider.PoiDataMapper;
import com.talvofen.speedcam.provider.PoiDatabaseHelper;
import com.talvofen.speedcam.provider.SpeedCamContract;
import com.talvofen.speedcam.service.DeletePoiService;
import com.talvofen.speedcam.service.ServerRatingPoiService;
import com.talvofen.speedcam.service.SpeedCamDetectorService;
import com.talvofen.speedcam.util.AppPreferences;
import com.talvofen.speedcam.util.PoiHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import app.model.Poi;
import app.model.PoiEdit;
import app.model.PoiType;
import app.model.User;
import standin.server.StandInServer;
import standin.server.StandInServer.Kind;

/** The four pending queues and the POI details' rights, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PendingQueuesTest.GermanGeocoder.class)
public class PendingQueuesTest {

    static {
        // Runs once, when the class loads, before any setUp or test.
        StandInServer.start();
    }

    /** The platform geocoder needs a backend; this one places every point in Germany. */
    @Implements(Geocoder.class)
    public static class GermanGeocoder {
        /**
         * Reports a geocoder as present, so the app goes on to ask it for addresses.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            // Every lookup, whatever the coordinates or maximum, returns one address with country
            // code DE; the POI added offline is later expected on the server with countryCode
            // "de".
            Address address = new Address(Locale.GERMANY);
            address.setCountryCode("DE");
            return Collections.singletonList(address);
        }
    }

    /** Without a network every connection fails; the paths it was asked for are kept. */
    private static final List<String> TRIED = new CopyOnWriteArrayList<>();
    /**
     * Static and shared by both tests; select records each path even though the connection is
     * bound to fail.
     */
    private static final ProxySelector NO_NETWORK = new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
            TRIED.add(uri.getPath());
            // Port 1 on localhost is expected to refuse connections, so every request through this
            // proxy fails as it would without a network.
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
        }

        // Left empty: a failure is seen only through the path select recorded.
        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
        }
    };

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default selector is captured when the test object is created, before any test swaps it;
     * tearDown restores it, so a failing test does not leave the next test offline.
     */
    private final ProxySelector network = ProxySelector.getDefault();
    private NetworkInfo connected;

    @Before
    public void setUp() throws Exception {
        StandInServer.reset();
        ProfileTest.fetchSecureToken(app);
        // The network info is captured while the network is up, so network(true) can restore that
        // same info later.
        connected = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(network);
    }

    private void signIn(boolean canEdit, boolean canDelete) {
        AppPreferences.saveUserProfile(app, new User("u1", "Ann", null, 0, null, null, null, null,
                canEdit, canDelete, null, false, false));
        // The same edit and delete rights are set in the app's profile and on the server.
        StandInServer.addUser("u1", "Ann", 0, "de", canEdit, canDelete);
    }

    /** Switches the network and tells the application, as the platform's connectivity broadcast does. */
    private void network(boolean up) {
        ProxySelector.setDefault(up ? network : NO_NETWORK);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up ? connected : null);
        // The receiver runs on the main looper, so idling it delivers the broadcast before this
        // method returns.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(app.getMainLooper()).idle();
    }

    private int rows(Uri uri) {
        // The cursor is closed by try-with-resources; the count covers every row, with no
        // selection.
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private int pending() {
        // 0 means every queue has been sent; one item of each kind queued offline gives 4.
        return rows(SpeedCamContract.PoiPendingContract.CONTENT_URI) + rows(SpeedCamContract.RatingPoiPendingContract.CONTENT_URI)
                + rows(SpeedCamContract.DeletePoiPendingContract.CONTENT_URI) + rows(SpeedCamContract.EditedPoiPendingContract.CONTENT_URI);
    }

    private long serverPoi(int index) {
        // The id of the index-th POI the server holds for de, so the server must already have at
        // least three.
        return StandInServer.countryPois("de").get(index).get("mId").getAsLong();
    }

    private void runService(Class<? extends android.app.Service> service) {
        // The next started intent is taken from the shadow application and used to build the
        // service, which then runs onStartCommand with flags 0 and start id 1; under Robolectric
        // starting a service only records the intent, so without this the service would never run.
        Robolectric.buildService(service, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    @Test
    public void queuedWhileOfflineReachServerWhenNetworkIsBack() throws Exception {
        signIn(true, true);
        // Three different server POIs, one each for rating, editing and deleting, so the requests
        // do not touch the same POI.
        long rated = serverPoi(0), edited = serverPoi(1), deleted = serverPoi(2);
        network(false);

        // a camera facing the oncoming traffic, added as the add-POI form builds it
        Poi poi = PoiHelper.createNewPoiObject(-1L, null, 52.52, 13.40, PoiType.STATIC_CAMERA.getTypeValue(), 50,
                PoiHelper.DirectionType.TOWARDS_DRIVING, 90, null, 1L, new BitMaskConverter.TextLine[0]);
        ServerPoiManager.INSTANCE.addPoiToServer(app, poi);
        ServerRatingPoiService.start(app, rated, Rating.LIKE, false);
        runService(ServerRatingPoiService.class);
        DeletePoiService.start(app, deleted, false, null);
        runService(DeletePoiService.class);
        ServerPoiManager.INSTANCE.editPoiOnServerAddToPending(app,
                new PoiEdit(PoiEdit.PoiEditType.NORMAL_TO_NORMAL, edited, 1, 52.5, 13.3, 60, 1, 180, null, 0L, "u1"));
        // Waiting until all four paths were requested means every send was tried and failed before
        // the tables are counted.
        await(() -> TRIED.containsAll(List.of("/api/poi/add", "/api/poi/rate", "/api/poi/delete", "/api/poi/edit")));
        // One queued row per table.
        assertEquals(4, pending());

        network(true);
        ServerPoiManager.INSTANCE.checkPending(app); // a second flush while the first one's geocoding sends run
        // Polled, because the queued sends run off the main thread once the network is back.
        await(() -> pending() == 0);
        assertEquals(1, StandInServer.received(Kind.POI_ADD).size());
        JsonObject added = StandInServer.received(Kind.POI_ADD).get(0);
        assertEquals(52.52, added.get("mLat").getAsDouble(), 1e-9);
        assertEquals(13.40, added.get("mLon").getAsDouble(), 1e-9);
        // A camera set to 90 degrees facing the oncoming traffic reaches the server as 270, which
        // is 90 + 180.
        assertEquals(270, added.get("mDirection").getAsInt());
        // The country comes from GermanGeocoder's DE, lower-cased on the way.
        assertEquals("de", added.get("countryCode").getAsString());
        assertEquals(rated, StandInServer.received(Kind.POI_RATE).get(0).get("poi_id").getAsLong());
        // The 60 comes from the speed limit given in the queued PoiEdit.
        assertEquals(60, StandInServer.received(Kind.POI_EDIT).get(0).get("speedLimit").getAsInt());
        // The deleted POI is no longer among the server's de POIs.
        assertTrue(StandInServer.countryPois("de").stream().noneMatch(p -> p.get("mId").getAsLong() == deleted));
    }

    /** From the details: no delete without the right; "change direction" turns the POI round. */
    @Test
    public void poiDetailsFollowUserRights() throws Exception {
        // May edit but not delete.
        signIn(true, false);
        SpeedCamDetectorService detector = Robolectric.buildService(SpeedCamDetectorService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SpeedCamDetectorService.class), detector.onBind(null));
        LandingActivity activity = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // Uses a real server POI's id and stores it locally with country de, so both the edit
        // request and the local lookup find it.
        Poi poi = new Poi(serverPoi(0), 13.3777, 52.5163, PoiType.STATIC_CAMERA.getTypeValue(), 50, 1, 90, 0);
        app.getContentResolver().insert(SpeedCamContract.PoisContract.CONTENT_URI,
                PoiDataMapper.createContentValuesForPOI(poi, "de", false, null));

        activity.onPoiDetailClicked(poi);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.message_confirm_you_can_not_delete_poi),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        // the edit form refuses a POI of no type, as the add form does
        activity.onPoiDetailClicked(poi);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) form.findViewById(R.id.landing_poi_type)).setSelection(
                ((PoiTypeSpinnerAdapter) ((Spinner) form.findViewById(R.id.landing_poi_type)).getAdapter()).getPosition(PoiType.NO_SELECTED));
        // With no type selected, the positive button only raises the toast; idle lets it show
        // before it is read.
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.landing_choose_poi_type), ShadowToast.getTextOfLatestToast());

        activity.onPoiDetailClicked(poi);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        form = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioGroup) form.findViewById(R.id.landing_edit_directions)).check(R.id.rb_change_direction);
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> !StandInServer.received(Kind.POI_EDIT).isEmpty());
        await(() -> rows(SpeedCamContract.EditedPoiPendingContract.CONTENT_URI) == 0); // the edit's thread is done with the database
        // Exactly one edit reached the server, so the form did not also send through the pending
        // queue.
        assertEquals(1, StandInServer.received(Kind.POI_EDIT).size());
        assertEquals(270, StandInServer.received(Kind.POI_EDIT).get(0).get("direction").getAsInt());
        // and in the local database, where the radar reads it
        assertEquals(270, PoiDatabaseHelper.getPoiById(app.getContentResolver(), poi.mId).mDirection);
        // Drains every service started during the test; none may be DeletePoiService, so no delete
        // was started even though the dialog offered one.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertNotEquals(DeletePoiService.class.getName(), started.getComponent().getClassName());
        }
    }
}
