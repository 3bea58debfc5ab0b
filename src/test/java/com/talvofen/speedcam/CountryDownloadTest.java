/*
 * Runs UpdatesActivity and DownloadService against StandInServer with the app's real POI database.
 * The test filters and taps countries, waits on the stored status and the service state, and
 * compares the installed rows with what the server serves. The cases: a user POI that duplicates a
 * served camera is removed after the install; a country whose file is missing fails on its row
 * without a notification and installs once the file is served; a large country shows the
 * Installing label and progress updates; and the auto-update reinstalls the changed country but
 * not the unchanged one, even after that country's local rows were deleted.
 */
package com.talvofen.speedcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.talvofen.speedcam.adapter.UpdatesAdapter;
import com.talvofen.speedcam.entity.CountryDownload;
import com.talvofen.speedcam.light.R;
import com.talvofen.speedcam.provider.PoiDatabaseHelper;
import com.talvofen.speedcam.provider.SpeedCamContract.PoisContract;
import com.talvofen.speedcam.service.DownloadService;
import com.talvofen.speedcam.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import app.model.Poi;
import standin.server.StandInServer;

/** Installing a country's POI file from UpdatesActivity, then the auto-update the splash starts. */
@RunWith(RobolectricTestRunner.class)
public class CountryDownloadTest {
    static {
        // Started once for the class, before any test builds the activity; the test resets it
        // first.
        StandInServer.start();
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void installsTappedCountryKeepsOwnPoisAndAutoUpdatesChangedOnly() throws Exception {
        StandInServer.reset();
        // One created service is bound for the activity, so the activity and the test's state
        // checks use the same instance.
        DownloadService service = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, DownloadService.class), service.onBind(null));
        // the user's own POIs: one elsewhere, one where the server now has the same camera
        PoiDatabaseHelper.addNewPOIExt(app, new Poi(0, 10.0, 50.0, 1, 50, 0, 0, 0), true);
        PoiDatabaseHelper.addNewPOIExt(app, new Poi(0, 13.3777, 52.5163, 1, 50, 0, 90, 0), true);
        // a large country, and one whose file the file server does not have
        StandInServer.putCountry("it", "Italy");
        // 1200 POIs, latitudes 41.000 to 42.199 in steps of 0.001, so the install runs long enough
        // for the Installing label to show.
        for (int i = 0; i < 1200; i++) StandInServer.addCountryPoi("it", 41.0 + i / 1000.0, 12.5, 1, 50, 0);
        StandInServer.putCountry("es", "Spain");
        StandInServer.setFileServed("es", false);

        UpdatesActivity activity = Robolectric.buildActivity(UpdatesActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list1);
        waitFor(() -> list.getAdapter().getItemCount() == 5); // de, es, fr, it, nl from the server's list
        // Filtering by "ger" leaves only Germany's row.
        activity.onQueryTextChange("ger");
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        row(list, "Germany").performClick();
        // Done means both: the stored status is UPDATED and the service is idle again.
        waitFor(() -> status("de") == CountryDownload.DownloadStatus.UPDATED
                && service.getState() == DownloadService.DownloadState.IDLE);
        // The amount text starts with the count, so "3 " means three POIs; the space keeps a count
        // like 30 from matching.
        waitFor(() -> amountText(list, "Germany").startsWith("3 "));

        assertPoisAsServed("de");
        // the own POI that the server now holds is dropped as a duplicate, after the install
        waitFor(() -> count("-") < 2);
        Cursor own = app.getContentResolver().query(PoisContract.CONTENT_URI, null, "is_my_poi=1", null, null);
        assertEquals(1, own.getCount());
        own.moveToFirst();
        // The POI left is the one at latitude 50, so the one removed was the duplicate.
        assertEquals(50.0, own.getDouble(own.getColumnIndex("latitude")), 0);
        own.close();

        activity.onQueryTextChange("");
        waitFor(() -> list.getAdapter().getItemCount() == 5);
        row(list, "Netherlands").performClick();
        waitFor(() -> status("nl") == CountryDownload.DownloadStatus.UPDATED
                && service.getState() == DownloadService.DownloadState.IDLE);
        waitFor(() -> amountText(list, "Netherlands").startsWith("1 ")); // the list reloaded after the install

        // the missing file shows on its row, which is tapped again once the server has the file
        row(list, "Spain").performClick();
        // The failed download shows its status text in place of the count.
        waitFor(() -> app.getString(R.string.status_download_failed).equals(amountText(list, "Spain"))
                && service.getState() == DownloadService.DownloadState.IDLE);
        // The failure leaves no notification.
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        StandInServer.setFileServed("es", true);
        row(list, "Spain").performClick();
        waitFor(() -> status("es") == CountryDownload.DownloadStatus.UPDATED
                && service.getState() == DownloadService.DownloadState.IDLE);
        // Spain has no POIs on the server, so its count reads 0.
        waitFor(() -> amountText(list, "Spain").startsWith("0 "));
        // the large country's row shows "Installing…" before its count
        Set<String> shown = new HashSet<>();
        row(list, "Italy").performClick();
        // Records each text the row shows while polling. shown.add(...) && false is always false,
        // so only the "1200 " count ends the wait.
        waitFor(() -> shown.add(amountText(list, "Italy")) && false || amountText(list, "Italy").startsWith("1200 "));
        assertTrue(shown.toString(), shown.contains(app.getString(R.string.status_installing)));
        // each new progress value of one status reaches the row
        DownloadService.InstallListener listener = (DownloadService.InstallListener) DrawerSettingsTest.field(activity, "mInstallListener");
        listener.notifyItemChanged(CountryDownload.DownloadStatus.INSTALLING, "it", 40);
        listener.notifyItemChanged(CountryDownload.DownloadStatus.INSTALLING, "it", 60);
        shadowOf(Looper.getMainLooper()).idle();
        // The row info holds 60, the later of the two values, so both updates of the same status
        // arrived, in order.
        assertEquals(60, (int) ((UpdatesAdapter) list.getAdapter()).getCountryRowInfo("it").second.getInstallProgress());

        // de changes on the server; nl stays as served, its local rows removed to see if it is re-installed
        StandInServer.addCountryPoi("de", 52.52, 13.40, 2, 30, 45);
        // Deletes nl's rows on the device only, so a reinstall would show as rows coming back.
        app.getContentResolver().delete(PoisContract.CONTENT_URI, "country_code=?", new String[]{"nl"});
        activity.findViewById(R.id.update_automatically).performClick();
        assertTrue(AppPreferences.isAutoUpdatingDatabasesEnabled(app));
        // Cleared so that getNextStartedService returns the auto-update intent.
        shadowOf(app).clearStartedServices();
        DownloadService.startAutoUpdate(app); // as SplashActivity does with the setting on
        Intent started = shadowOf(app).getNextStartedService();
        // Runs the service for that intent by hand; stopping itself marks the end of the update.
        DownloadService auto = Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(auto).isStoppedBySelf());

        assertPoisAsServed("de");
        // nl stays empty: its data on the server did not change, so it was not reinstalled.
        assertEquals(0, count("nl"));
    }

    private void assertPoisAsServed(String cc) {
        List<JsonObject> served = StandInServer.countryPois(cc);
        Map<Long, JsonObject> byId = new HashMap<>();
        // Served POIs keyed by mId, which must match the row's _id.
        for (JsonObject p : served) byId.put(p.get("mId").getAsLong(), p);
        Cursor c = app.getContentResolver().query(PoisContract.CONTENT_URI, null,
                "country_code=? AND is_my_poi=0", new String[]{cc}, null);
        assertEquals(served.size(), c.getCount());
        while (c.moveToNext()) {
            JsonObject p = byId.get(c.getLong(c.getColumnIndex("_id")));
            assertEquals(p.get("mLat").getAsDouble(), c.getDouble(c.getColumnIndex("latitude")), 0);
            assertEquals(p.get("mLon").getAsDouble(), c.getDouble(c.getColumnIndex("longitude")), 0);
            assertEquals(p.get("mType").getAsInt(), c.getInt(c.getColumnIndex("type")));
            assertEquals(p.get("mSpeedLimit").getAsInt(), c.getInt(c.getColumnIndex("speedlimit")));
            assertEquals(p.get("mDirection").getAsInt(), c.getInt(c.getColumnIndex("direction")));
        }
        c.close();
        // The amount stored in the country list must equal the served count as well.
        for (CountryDownload country : PoiDatabaseHelper.getListOfCountriesFromDB(app, false)) {
            if (country.mCountryCode.equals(cc)) assertEquals(served.size(), country.mAmount);
        }
    }

    private static String amountText(RecyclerView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.amount)).getText().toString();
    }

    private int count(String cc) {
        Cursor c = app.getContentResolver().query(PoisContract.CONTENT_URI, null, "country_code=?", new String[]{cc}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    private CountryDownload.DownloadStatus status(String cc) {
        for (CountryDownload country : PoiDatabaseHelper.getListOfCountriesFromDB(app, false)) {
            if (country.mCountryCode.equals(cc)) return country.getStatus();
        }
        return null;
    }

    /** The laid-out row that shows the country's name. */
    private static View row(RecyclerView list, String name) {
        // Measures and lays out at 1080x1920 so the RecyclerView has child rows; only rows laid
        // out in this area are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.contentEquals(((TextView) row.findViewById(R.id.country)).getText())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 30 s limit. The condition is checked after idling, so UI updates that were posted are
        // seen.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
